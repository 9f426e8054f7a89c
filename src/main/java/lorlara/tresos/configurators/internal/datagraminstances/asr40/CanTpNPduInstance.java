package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;

/**
 * {@link CanTpNPduInstance} represents instances of general CAN N-PDUs
 * (data/FlowControl).
 */
public final class CanTpNPduInstance extends NPduInstance
{
    private final String m_instanceSuffix;

    /**
     * The SDU instance of this N-PDU (to access name suffix data) if this
     * instance is the Tx N-PDU instance of the parent SDU instance;
     * otherwise null.
     * */
    private final CanTpSduInstance m_sduInstanceOfTxNPdu;

    /**
     * Creates a new {@link CanTpNPduInstance} for the given {@link INPdu}
     * and containment information.
     *
     * @param sduInstance the SDU instance containing this PDU
     * @param containment containment information of the CAN Tp N-PDU
     *                    instance
     * @param pdu         N-PDU to retrieve instances of                    
     * @param instanceSuffixPrefix prefix of the instance suffix
     * @param nm name mangler
     */
    public CanTpNPduInstance(CanTpSduInstance sduInstance,
            AbstractContainment containment, INPdu pdu,
            String instanceSuffixPrefix, INameMangler nm) {

        super(containment, pdu, nm);

        m_instanceSuffix = buildInstanceSuffix(instanceSuffixPrefix, super.getInstanceSuffix());

        // if this is the Tx N-PDU, set m_sduInstanceOfTxNPdu
        m_sduInstanceOfTxNPdu = (sduInstance.getTxNPdu() == pdu) ? sduInstance : null;
    }

    private String buildInstanceSuffix(String suffixPrefix, String superSuffix) {
        StringBuilder suffix = new StringBuilder(suffixPrefix);
        if (suffix.length() > 0 && !superSuffix.isEmpty()) {
            suffix.append("_");
        }
        suffix.append(superSuffix);
        return suffix.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInstanceSuffix() {

        return m_instanceSuffix + getResolveNameCollisionSuffix();
    }

    /**
     * Gives access to the name suffix data of the parent SDU if this
     * instance is the Tx N-PDU.
     * 
     * @return the SDU instance, or null if this is not the Tx N-PDU instance
     */
    public CanTpSduInstance getSduInstanceOfTxNPdu() {
        return m_sduInstanceOfTxNPdu;
    }

}
