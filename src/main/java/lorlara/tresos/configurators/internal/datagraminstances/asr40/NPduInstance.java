package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;

/**
 * Wrapper class for N-PDUInstances
 */
public class NPduInstance extends PduInstance {

    /**
     * Constructor
     * 
     * @param containment the containment of this N-PDU Instance
     * @param pdu the n-pdu that this instance wraps
     * @param nm the name mangler that is used to determine the name of this instance
     */
    public NPduInstance(AbstractContainment containment, INPdu pdu, INameMangler nm) {
        super(containment, pdu, nm.getMangledName(pdu), nm);
    }
}
