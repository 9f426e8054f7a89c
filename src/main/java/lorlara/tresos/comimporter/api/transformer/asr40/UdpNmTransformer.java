/*
 * Builds the UdpNm configuration for one ECU from a system model. It collects the ECU's NM
 * clusters and nodes on Ethernet bus types, writes one channel container per VLAN of each cluster,
 * and skips VLANs whose node has no NM PDUs. It then fills the global container with ECU-level
 * flags, user-data support, the PN reset time and partial-networking settings. One
 * DatagramInstanceCollector and one PncHelper are shared by every channel export. Problems are
 * reported through the inherited status collection, not thrown.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.UdpNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.UdpNmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IUdpNmCluster;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Transformer for creating UdpNm configuration from a system model.
 */
public class UdpNmTransformer extends AbstractV2ComTransformer {

  public UdpNmTransformer() {
    // The module name handed to the base transformer.
    super("UdpNm");
  }

  @Override
  public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
      Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext,
      INameMangler nameMangler) throws APIException {
    // The global container and the channel list are created before the emptiness check, so they
    // remain in the data context even when only the nothing-to-import status is added.
    DCtxt globalConfigList = dataContext.ctr.nsAddCtrLst("UdpNmGlobalConfig");
    DCtxt globalConfig = globalConfigList.ctr.nsAddCtr("IDENTIFIABLE",
        "UdpNmGlobalConfig");
    DCtxt channelConfigList = globalConfig.ctr.nsAddCtrLst("UdpNmChannelConfig");
    boolean addInstanceSuffix = isAddInstanceSuffixOptionSet();

    LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> udpNmClusters = NmInfoCollector
        .getNmClustersAndNodesOfEcuInstance(ecuInstance, systemModel,
            NmInfoCollector.ETHERNET_BUS_TYPES);
    if (udpNmClusters.isEmpty()) {
      addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("UdpNmCluster"));
      return;
    }
    DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel,
        nameMangler, m_status);
    // User-data support is required if the collector reports it for Ethernet clusters, or if any
    // collected cluster takes part in PNC. The flag is only written later, as
    // UdpNmComUserDataSupport in the global container.
    boolean userDataSupportRequired = dic.isNmUserDataSupportRequiredForBusType(IEthernetCluster.class)
        || NmInfoCollector.isAnyNmClusterParticipatingInPNC(udpNmClusters.keySet());

    PncHelper pncHelper = new PncHelper(systemModel, ecuInstance);

    // this will export all VLAN channels at same level!
    for (INmCluster udpNmCluster : udpNmClusters.keySet()) {
      // VLANs of all clusters land in one flat channel list, each container named by its mangled
      // VLAN, so the cluster boundary is not kept in the output.
      for (IEthernetPhysicalChannel vlan : NmInfoCollector
          .getVLANsOfUdpNmCluster((IUdpNmCluster) udpNmCluster)) {
        exportChannelConfig(udpNmCluster, vlan, channelConfigList, nameMangler, addInstanceSuffix,
            pncHelper, dic);
      }
    }
    // Global settings are written after all channels are exported; the PNC global part comes last
    // and reuses the same PncHelper.
    exportGlobalConfig(globalConfig, ecuInstance, udpNmClusters, userDataSupportRequired);
    exportGlobalConfigPnc(globalConfig, pncHelper);
  }

  private void exportGlobalConfig(DCtxt globalConfig, IEcuInstance ecu,
      LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> udpNmClusters,
      boolean userDataSupportRequired) {
    // UdpNmGlobalConfig
    LinkedHashSet<INmEcu> nmEcus = NmInfoCollector.getNmEcusOfNmClusters(udpNmClusters);
    // Global parameters are taken only from the first NM ECU in insertion order. The others are
    // just handed to the consistency checker, so with two NM ECUs whose NmCycletimeMainFunction
    // differ, the first one's value is written.
    if (nmEcus.size() > 0) {
      INmEcu firstNmEcu = nmEcus.iterator().next();
      ParameterTransformer ptEcu = new ParameterTransformer(firstNmEcu, globalConfig);
      ptEcu.setBooleanParam("NmUserDataEnabled", "UdpNmUserDataEnabled", m_status);
      ptEcu.setBooleanParam("NmRemoteSleepIndEnabled", "UdpNmRemoteSleepIndEnabled", m_status);
      ptEcu.setBooleanParam("NmBusSynchronizationEnabled", "UdpNmBusSynchronizationEnabled",
          m_status);
      ptEcu.setBooleanParam("NmPduRxIndicationEnabled", "UdpNmPduRxIndicationEnabled", m_status);
      ptEcu.setBooleanParam("NmStateChangeIndEnabled", "UdpNmStateChangeIndEnabled", m_status);
      ptEcu.setBooleanParam("NmComControlEnabled", "UdpNmComControlEnabled", m_status);
      // The ECU's NmCycletimeMainFunction becomes UdpNmMainFunctionPeriod as a float.
      ptEcu.setFloatParam("NmCycletimeMainFunction", "UdpNmMainFunctionPeriod", m_status);

      exportPassiveModeEnabled(firstNmEcu, udpNmClusters, globalConfig);

      ParameterConsistencyChecker.checkConsistency(nmEcus,
          new String[] { "NmUserDataEnabled", "NmRemoteSleepIndEnabled",
              "NmBusSynchronizationEnabled", "NmPassiveModeEnabled", "NmPduRxIndicationEnabled",
              "NmStateChangeIndEnabled", "NmComControlEnabled", "NmCycletimeMainFunction" },
          m_status);
    }
    // UdpNmComUserDataSupport
    globalConfig.var.nsAddBool("BOOLEAN", "UdpNmComUserDataSupport", userDataSupportRequired);

    // When the ECU has no valid PN reset time, null is handed to the setter instead of a value.
    BigDecimal pnResetTime = ecu.isPnResetTimeValid() ? BigDecimal.valueOf(ecu.getPnResetTime())
        : null;
    ParameterSetter.setBigDecimal(pnResetTime, globalConfig, "UdpNmPnResetTime", true, m_status);
  }

  /**
   * The ECU-level passive-mode value wins. Only when it is not valid is the value derived from the
   * nodes, and if that also yields null, UdpNmPassiveModeEnabled is not written at all.
   */
  private void exportPassiveModeEnabled(INmEcu firstNmEcu,
      LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> udpNmClusters, DCtxt globalConfig) {
    // passive mode specified either at ecu instance level or at node level
    if (firstNmEcu.isNmPassiveModeEnabledValid()) {
      globalConfig.var.nsAddBool("BOOLEAN", "UdpNmPassiveModeEnabled",
          firstNmEcu.getNmPassiveModeEnabled());
    } else {
      Boolean nmPassiveModeEnableFromNodes = NmInfoCollector
          .getNmPassiveModeEnableFromNodes(udpNmClusters);
      if (nmPassiveModeEnableFromNodes != null) {
        globalConfig.var.nsAddBool("BOOLEAN", "UdpNmPassiveModeEnabled",
            nmPassiveModeEnableFromNodes);
      }
    }
  }

  private void exportGlobalConfigPnc(DCtxt globalConfig, PncHelper pncHelper) {
    // Filter mask bytes are computed from the Ethernet filter data mask values; null means there
    // is no mask to export.
    int[] pncFilterMaskByte = pncHelper
        .getPnFilterMaskByte(pncHelper.getEthernetFilterDataMaskValues());

    // PNC global parameters appear if at least one PNC-enabled UdpNm cluster exists or a filter
    // mask was found; either condition alone is enough.
    boolean exportPNCParameters = pncHelper.isPncEnabledUdpNmClusterPresent()
        || pncFilterMaskByte != null;

    if (exportPNCParameters) {
      // The EIRA Rx reference always points at the EcuC PDU with the fixed name UdpNmPnEiraRxNSdu,
      // not at a name derived from the model.
      RefHelper.addRefWithValue(globalConfig, "UdpNmPnEiraRxNSduRef",
          RefHelper.getEcuCPduReference("UdpNmPnEiraRxNSdu", getOptionsMap()));

      globalConfig.var.nsAddBool("BOOLEAN", "UdpNmPnEiraCalcEnabled", true);
      DCtxt pnInfo = globalConfig.ctr.nsAddCtr("IDENTIFIABLE", "UdpNmPnInfo");
      PncHelper.exportPncVectorParam("UdpNmPnInfoOffset", "pncVectorOffset", pnInfo,
          pncHelper.getPNCVectorOffset(), m_status);
      PncHelper.exportPncVectorParam("UdpNmPnInfoLength", "pncVectorLength", pnInfo,
          pncHelper.getPNCVectorLength(), m_status);
      // Without a mask, a PNC-enabled setup still gets UdpNmPnInfo with offset and length, but no
      // filter mask bytes.
      if (pncFilterMaskByte != null) {
        pncHelper.exportFilterMaskByte(pnInfo, "UdpNm", pncFilterMaskByte);
      }
    }
  }

  private void exportChannelConfig(INmCluster udpNmCluster, IEthernetPhysicalChannel vlan,
                                   DCtxt channelConfigList, INameMangler nameMangler,
                                   boolean addInstanceSuffix,
                                   PncHelper pncHelper,
                                   DatagramInstanceCollector dic) {
    // The VLAN is skipped, with no container and no status, when the collector has no node and PDU
    // data for it or the node carries no NM PDUs.
    UdpNmPduInstanceAdapter.UdpNmNodeAndPduInstances nmNodePduInsts = dic.getUdpNmNodeAndPduInstsForVLAN(vlan);
    if (nmNodePduInsts == null || !NmInfoCollector.nmNodeHasNmPdus(nmNodePduInsts.m_nmNode)) {
      return;
    }
    String channelConfigName = nameMangler.getMangledName(vlan);
    DCtxt channelConfig = channelConfigList.ctr.nsAddCtr("IDENTIFIABLE",
        channelConfigName);
    
    AbstractPduInstance rxNmPduInstance = nmNodePduInsts.m_rxPduInst;
    AbstractPduInstance txNmPduInstance = nmNodePduInsts.m_txPduInst;

    // Timing parameters and the immediate-transmission count are read from the cluster, so every
    // VLAN of one cluster gets the same values.
    ParameterTransformer ptClst = new ParameterTransformer(udpNmCluster, channelConfig);
    ptClst.setFloatParam("NmNetworkTimeout", "UdpNmTimeoutTime", m_status);
    ptClst.setFloatParam("NmWaitBusSleepTime", "UdpNmWaitBusSleepTime", m_status);
    ptClst.setFloatParam("NmRepeatMessageTime", "UdpNmRepeatMessageTime", m_status);
    ptClst.setFloatParam("NmRemoteSleepIndicationTime", "UdpNmRemoteSleepIndTime", m_status);
    ptClst.setFloatParam("NmMsgCycleTime", "UdpNmMsgCycleTime", m_status);
    ptClst.setFloatParam("NmMessageTimeoutTime", "UdpNmMsgTimeoutTime", m_status);
    ptClst.setFloatParam("NmImmediateNmCycleTime", "UdpNmImmediateNmCycleTime", m_status);
    ptClst.setIntParam("NmImmediateNmTransmissions", "UdpNmImmediateNmTransmissions", m_status);

    // This stays null when no node is present, and the three flag helpers below are then called
    // with a null ECU.
    INmEcu nmEcu = null;

    INmNode nmNode = nmNodePduInsts.m_nmNode;
    if (nmNode != null) {
      nmEcu = nmNode.getNmIfEcu();
      ParameterTransformer ptNode = new ParameterTransformer(nmNode, channelConfig);
      ptNode.setIntParam("NmNodeId", "UdpNmNodeId", m_status);
      ptNode.setFloatParam("NmMsgCycleOffset", "UdpNmMsgCycleOffset", m_status);
    }

    // Each flag is resolved from the cluster together with the node's ECU.
    ParameterSetter.setBool(NmInfoCollector.getNmNodeDetectionEnabled(udpNmCluster, nmEcu),
        channelConfig, "UdpNmNodeDetectionEnabled", false, m_status);
    ParameterSetter.setBool(NmInfoCollector.getNmNodeIdEnabled(udpNmCluster, nmEcu), channelConfig,
        "UdpNmNodeIdEnabled", false, m_status);
    ParameterSetter.setBool(NmInfoCollector.getNmRepeatMsgIndEnabled(udpNmCluster, nmEcu),
        channelConfig, "UdpNmRepeatMsgIndEnabled", false, m_status);

    // The ComM network handle reference is built from the same mangled VLAN name as the channel
    // container, which ties this UdpNm channel to the ComM channel of that VLAN.
    RefHelper.addRefWithValue(channelConfig, "UdpNmComMNetworkHandleRef",
        RefHelper.getComMNetworkHandleReference(nameMangler.getMangledName(vlan), getOptionsMap()));

    // Positions come from the cluster, with -1 when not valid. For example, a valid NID position
    // of 1 gives UDPNM_PDU_BYTE_1, while an invalid one (-1) or any position above 1 gives
    // UDPNM_PDU_OFF.
    channelConfig.var.nsAddValue("ENUMERATION", "UdpNmPduNidPosition",
        getPduByteEnum(getNidPosition(udpNmCluster)));
    channelConfig.var.nsAddValue("ENUMERATION", "UdpNmPduCbvPosition",
        getPduByteEnum(getCbvPosition(udpNmCluster)));

    // A missing Rx NM PDU adds a warning but the channel is still exported; a missing Tx NM PDU is
    // accepted silently.
    if (rxNmPduInstance != null) {
      exportNmPdu(channelConfig, addInstanceSuffix, rxNmPduInstance);
      // The user-data PDU is looked up per NM PDU instance; a null result means no user-data
      // container is written for that direction.
      exportUserDataPdu(channelConfig,
          dic.getNmUserDataPduInstanceForPduInstance(rxNmPduInstance), addInstanceSuffix);
    } else {
      addStatus(UdpNmModelTransformerOperationStatus.WARNING_NO_RX_NMPDU(channelConfigName));
    }
    if (txNmPduInstance != null) {
      exportNmPdu(channelConfig, addInstanceSuffix, txNmPduInstance);
      exportUserDataPdu(channelConfig,
          dic.getNmUserDataPduInstanceForPduInstance(txNmPduInstance), addInstanceSuffix);
    }

    exportPncParameters(pncHelper, channelConfig, vlan, udpNmCluster, nameMangler);
  }

  /**
   * -1 marks an absent position so that getPduByteEnum maps it to UDPNM_PDU_OFF.
   */
  private long getNidPosition(INmCluster nmClst) {
    IUdpNmCluster udpNmClst = (IUdpNmCluster) nmClst;
    return udpNmClst.isNmNidPositionValid() ? udpNmClst.getNmNidPosition() : -1;
  }

  private long getCbvPosition(INmCluster nmClst) {
    IUdpNmCluster udpNmClst = (IUdpNmCluster) nmClst;
    return udpNmClst.isNmCbvPositionValid() ? udpNmClst.getNmCbvPosition() : -1;
  }

  private void exportPncParameters(PncHelper pncHelper, DCtxt channelConfig,
                                   IEthernetPhysicalChannel vlan, INmCluster udpNmCluster,
                                   INameMangler nm) {
    // The handle is null when the helper has no PNC channel for this VLAN.
    PncHelper.AbstractPNCChannelHandle hnd = pncHelper.getPNCChannelHandleForEthernetPhysChn(vlan);
    // PN is enabled either by a PNC handle for the VLAN or by PNC participation on the cluster.
    // UdpNmPnEnabled is always written, as false when neither holds.
    boolean pnEnabled = hnd != null || NmInfoCollector.isPNCParticipationActivated(udpNmCluster);
    
    channelConfig.var.nsAddBool("BOOLEAN", "UdpNmPnEnabled", pnEnabled);

    // ERA settings need both a PNC handle and an ECU that receives ERA PDUs; PNC participation on
    // the cluster alone does not produce them.
    if (hnd != null && hnd.isEcuReceivingEraPDUs()) {
      RefHelper.addRefWithValue(channelConfig, "UdpNmPnEraRxNSduRef",
          RefHelper.getEcuCPduReference(hnd.getEraPduName(nm), getOptionsMap()));
      channelConfig.var.nsAddBool("BOOLEAN", "UdpNmPnEraCalcEnabled", true);
    }
  }
  
  private void exportUserDataPdu(DCtxt channelConfig,
      NmUserDataPduInstance nmUserDataPduInstance, boolean addInstanceSuffix) {
    boolean userDataSupportRequired = (nmUserDataPduInstance != null);
    if (userDataSupportRequired) {
      String dir = getDirString(nmUserDataPduInstance);
      // The direction string builds names such as UdpNmUserDataRxPdu for the container and
      // UdpNmRxUserDataPduRef for its reference.
      DCtxt refWrapper = channelConfig.ctr.nsAddCtr("IDENTIFIABLE",
          "UdpNmUserData" + dir + "Pdu");
      RefHelper.addRefWithValue(refWrapper, "UdpNm" + dir + "UserDataPduRef",
          RefHelper.getEcuCPduReference(nmUserDataPduInstance.getInstanceName(addInstanceSuffix),
              getOptionsMap()));
    }
  }

  private void exportNmPdu(DCtxt channelConfig, boolean addInstanceSuffix,
      AbstractPduInstance nmPduInst) {
    String ctrBaseName = "UdpNm" + getDirString(nmPduInst) + "Pdu";
    String pduInstName = nmPduInst.getInstanceName(addInstanceSuffix);

    // Rx PDUs go into a UdpNmRxPdu list, one container per instance name, so several Rx PDUs can
    // coexist. A Tx PDU gets a single UdpNmTxPdu container directly under the channel.
    DCtxt nmPduCtrParent = (nmPduInst.getDirection() == CommunicationDirectionType.IN
        ? channelConfig.ctr.nsAddCtrLst(ctrBaseName)
        : channelConfig);
    DCtxt pduCtr = nmPduCtrParent.ctr.nsAddCtr("IDENTIFIABLE",
        nmPduInst.getDirection() == CommunicationDirectionType.IN ? pduInstName : ctrBaseName);
    RefHelper.addRefWithValue(pduCtr, ctrBaseName + "Ref",
        RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
  }

  private String getDirString(AbstractPduInstance pduInst) {
    // Any direction other than IN is treated as Tx.
    return pduInst.getDirection().equals(CommunicationDirectionType.IN) ? "Rx" : "Tx";
  }

  /**
   * Only byte positions 0 and 1 are representable; every other value, including the -1 sentinel,
   * switches the field off.
   */
  private String getPduByteEnum(long nmFieldBytePos) {
    if (nmFieldBytePos == 0) {
      return "UDPNM_PDU_BYTE_0";
    } else if (nmFieldBytePos == 1) {
      return "UDPNM_PDU_BYTE_1";
    } else {
      return "UDPNM_PDU_OFF";
    }
  }

}
