package lorlara.tresos.configurators.internal.transformer.asr40;

/**
 * Allows to centralize all module type strings. We can grep module type in
 * one place.
 */
public interface IModuleConstants {

    String ECUC_PDU_COL = "EcucPduCollection"; //$NON-NLS-1$
    String COM_CONFIG = "ComConfig"; //$NON-NLS-1$

    String MODULE_TYPE_ECUC = "EcuC";   //$NON-NLS-1$
    String MODULE_TYPE_PDUR = "PduR"; //$NON-NLS-1$
    String MODULE_TYPE_COM = "Com";   //$NON-NLS-1$
    String MODULE_TYPE_CANIF = "CanIf"; //$NON-NLS-1$
    String MODULE_TYPE_CAN = "Can"; //$NON-NLS-1$
    String MODULE_TYPE_DLT = "Dlt"; //$NON-NLS-1$
    String MODULE_TYPE_FIM = "FiM"; //$NON-NLS-1$
    String MODULE_TYPE_FRIF = "FrIf"; //$NON-NLS-1$
    String MODULE_TYPE_FR = "Fr"; //$NON-NLS-1$
    String MODULE_TYPE_LIN = "Lin"; //$NON-NLS-1$
    String MODULE_TYPE_LINIF = "LinIf"; //$NON-NLS-1$
    String MODULE_TYPE_ETH = "Eth"; //$NON-NLS-1$
    String MODULE_TYPE_ETHIF = "EthIf"; //$NON-NLS-1$
    String MODULE_TYPE_SOAD = "SoAd"; //$NON-NLS-1$
    String MODULE_TYPE_STBM = "StbM"; //$NON-NLS-1$
    String MODULE_TYPE_ETHTSYN = "EthTSyn"; //$NON-NLS-1$
    String SOAD_MULTI_CONFIG = "SoAdConfig"; //$NON-NLS-1$
    String SOAD_CONNECTION_GROUP_PREFIX = "CG"; //$NON-NLS-1$
    String SOAD_ROUTING_GROUP_PREFIX = "RG"; //$NON-NLS-1$
    String MODULE_TYPE_TCPIP = "TcpIp"; //$NON-NLS-1$
    String MODULE_TYPE_LDCOM = "LdCom"; //$NON-NLS-1$
    String MODULE_TYPE_COMM = "ComM"; //$NON-NLS-1$
    String COMM_CONFIGSET = "ComMConfigSet"; //$NON-NLS-1$
    String MODULE_TYPE_ETHSWT = "EthSwt"; //$NON-NLS-1$
    String MODULE_TYPE_DEM = "Dem"; //$NON-NLS-1$
    String MODULE_TYPE_DCM = "Dcm"; //$NON-NLS-1$
    String MODULE_TYPE_IPDUM = "IpduM"; //$NON-NLS-1$
    String MODULE_TYPE_J1939NM = "J1939Nm"; //$NON-NLS-1$
    String MODULE_TYPE_J1939RM = "J1939Rm"; //$NON-NLS-1$
    String MODULE_TYPE_TLS = "Tls"; //$NON-NLS-1$
    String MODULE_TYPE_DOIP = "DoIP"; //$NON-NLS-1$
}
