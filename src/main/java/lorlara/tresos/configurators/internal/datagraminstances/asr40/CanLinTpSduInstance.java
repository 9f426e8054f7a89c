package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

/**
 * Base class for CAN and LIN TP SDU instances.
 */
public abstract class CanLinTpSduInstance extends TpSduInstance {

    protected NPduInstance m_dataNPduInstance = null;
    protected NPduInstance m_fcNPduInstance = null;

    protected CanLinTpSduInstance(CommunicationDirectionType connectionDir,
            IPhysicalChannel chn, IPdu sdu,
            int numberOfPhysChnsOfConnsOfSdu,
            SduInstance authSduInstance, INameMangler nm) {

        // the channel name is only used if the SDU's connections use more
        // than one physical channel
        super(connectionDir, chn, sdu, numberOfPhysChnsOfConnsOfSdu > 1 ?
                nm.getMangledName(chn) : "", authSduInstance, nm);
    }

    /**
     * @return data N-PDU instance, optionally {@code null}
     */
    public NPduInstance getDataNPduInstance() {
        return m_dataNPduInstance;
    }

    /**
     * @return FlowControl N-PDU instance, optionally {@code null}
     */
    public NPduInstance getFcNPduInstance() {
        return m_fcNPduInstance;
    }

    /**
     * Retrieves the N-PDU matching the given direction.
     * @param dir       direction the corresponding N-PDU must have
     * @param dataPdu   data N-PDU
     * @param fcPdu     FlowControl N-PDU
     * @return dataPdu if dir is the direction of the TP connection,
     *         otherwise fcPdu
     */
    protected INPdu getNPduForDir(CommunicationDirectionType dir, INPdu dataPdu, INPdu fcPdu) {
        INPdu nPdu = null;
        if (getDirection() == dir) {
            nPdu = dataPdu;
        } else {
            nPdu = fcPdu;
        }
        return nPdu;
    }

}
