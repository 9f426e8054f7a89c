package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;

/**
 * Wrapper class for creating instances for the NmComUserData PDUs (which are special N PDUs derived from an Nm PDU instance)
 */
public class NmUserDataPduInstance extends PduInstance {
    /**
     * Suffix to NmPluginPduInstName_NmComUserData
     */
    private static final String NM_USER_DATA_PDU_SHORTNAME_SUFFIX = "_NmComUserData";

    private final Long m_nonUserDataLengthBytes;

    /**
     * Constructor
     * 
     * @param nmPduInst the AbstractPduInstance for the nm Pdu
     * @param nm the name mangler
     * @param nonUserDataLengthBytes the byte length of all fields for a Nm NmUserDataPdu that are not user data (i.e. Source Node ID plus Control Bit Vector
     *            length)
     */
    public NmUserDataPduInstance(AbstractPduInstance nmPduInst, INameMangler nm, Long nonUserDataLengthBytes) {
        super(nmPduInst.getContainment(), nmPduInst.getPdu(), nmPduInst.getMangledName() + NM_USER_DATA_PDU_SHORTNAME_SUFFIX, nm);
        m_nonUserDataLengthBytes = nonUserDataLengthBytes;
    }

    /**
     * Returns the length of ALL non-user data fields in this NmUserDataPdu
     * 
     * @return the byte size of all non-user data fields (i.e. Source Node ID plus Control Bit Vector length) or null
     */
    public Long getNonUserDataLengthBytes() {
        return m_nonUserDataLengthBytes;
    }

}
