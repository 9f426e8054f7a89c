/*
 * Runs the Com, PduR, LdCom, IpduM, EcuC, ComM, Nm and EcuM jobs on text descriptions for ECU1,
 * and checks their config lines and statuses the same way the CAN tests do. Several descriptions
 * serve more than one module: nm.txt drives ComM, Nm, EcuM and the EcuC PNC lengths, pdur.txt
 * drives PduR and EcuC, and ldcom.txt drives LdCom and Com. The last three tests call helpers
 * directly: ComTxProp for signal group transfer properties, IpduMInfoCollector for selector field
 * positions, and PncHelper for PNC identifier offsets and bounds. Their expectations match numbers
 * seen in the job runs, such as the PNC vector of two bytes at byte 2.
 */
package lorlara.tresos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lorlara.tresos.host.JobsTests.hasStatus;
import static lorlara.tresos.host.JobsTests.withLines;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComTxProp;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IpduMInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.TransferPropertyEnum;

public class ComJobsTest
{
  /**
   * The paths are relative to the working directory; Launcher.run reads each file as a text
   * description of the system.
   */
  private static final Path COM = Paths.get("src/test/resources/descriptions/com.txt");

  private static final Path PDUR = Paths.get("src/test/resources/descriptions/pdur.txt");

  private static final Path LDCOM = Paths.get("src/test/resources/descriptions/ldcom.txt");

  private static final Path IPDUM = Paths.get("src/test/resources/descriptions/ipdum.txt");

  private static final Path ECUC = Paths.get("src/test/resources/descriptions/ecuc.txt");

  private static final Path NM = Paths.get("src/test/resources/descriptions/nm.txt");

  /**
   * Prefix with the doubled ComConfig segment; the IPdu, signal, signal group, gateway mapping and
   * time base containers follow it.
   */
  private static final String COM_CFG = "/Com/ComConfig/ComConfig/";

  /**
   * Routing path lines continue with the path name, then PduRSrcPdu or PduRDestPdu.
   */
  private static final String PDUR_PATH = "/PduR/PduRRoutingTables/PduRRoutingTables/PduRRoutingTable/PduRRoutingTable/PduRRoutingPath/";

  private static final String LDCOM_PDU = "/LdCom/LdComConfig/LdComIPdu/";

  private static final String IPDUM_CFG = "/IpduM/IpduMConfig/IpduMConfig/";

  /**
   * Unlike COM_CFG, this prefix has no doubled segment: each PDU name follows directly.
   */
  private static final String ECUC_PDU = "/EcuC/EcucPduCollection/Pdu/";

  private static final String COMM_SET = "/ComM/ComMConfigSet/ComMConfigSet/";

  private static final String NM_CHN = "/Nm/NmChannelConfig/";

  /**
   * Each wake-up source below this prefix is named ECUM_WKSOURCE_ followed by a PNC or channel
   * name.
   */
  private static final String ECUM_WKS = "/EcuM/EcuMConfiguration/EcuM_Config_0/EcuMCommonConfiguration/EcuMWakeupSource/";


  @Test
  public void com() throws Exception
  {
    Launcher.Run run = Launcher.run("Com", COM, "ECU1");
    List<String> lines = run.configLines();
    String tx1 = COM_CFG + "ComIPdu/PDPduTx1/";
    assertTrue(lines.contains(tx1 + "ComIPduDirection = SEND"));
    assertTrue(lines.contains(tx1 + "ComTxIPdu/ComTxIPduUnusedAreasDefault = 255"));
    assertTrue(lines.contains(tx1 + "ComTxIPdu/ComMinimumDelayTime = 0.02"));
    // PDPduTx1 is MIXED with a 0.1 period, while PDPduTx2 is PERIODIC; both are checked under
    // ComTxModeTrue.
    assertTrue(lines.contains(tx1 + "ComTxIPdu/ComTxModeTrue/ComTxMode/ComTxModeMode = MIXED"));
    assertTrue(lines.contains(tx1 + "ComTxIPdu/ComTxModeTrue/ComTxMode/ComTxModeTimePeriod = 0.1"));
    assertTrue(lines.contains(COM_CFG + "ComIPdu/PDPduTx2/ComTxIPdu/ComTxModeTrue/ComTxMode/ComTxModeMode = PERIODIC"));
    assertTrue(lines.contains(COM_CFG + "ComIPdu/PDPduRx/ComIPduDirection = RECEIVE"));
    assertTrue(lines.contains(COM_CFG + "ComIPdu/PDPduRx/ComIPduSignalProcessing = DEFERRED"));
    // I-PDU groups of the ECU instance, the contained groups referencing their parent
    assertTrue(lines.contains(tx1 + "ComIPduGroupRef/0 = -> ASPath:/Com/Com/ComConfig/TxPdus"));
    // Group refs form a list indexed from 0: a transmit PDU refers to TxPdus, and RxPdus refers to
    // its parent, AllPdus.
    assertTrue(lines.contains(COM_CFG + "ComIPduGroup/RxPdus/ComIPduGroupGroupRef/0 = -> ASPath:/Com/Com/ComConfig/AllPdus"));
    // signals: position, byte order, size, type, init value, transfer property, timeouts
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigA/ComSignalInitValue = 5"));
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigA/ComSignalEndianness = LITTLE_ENDIAN"));
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigA/ComTransferProperty = TRIGGERED_ON_CHANGE"));
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigB/ComBitPosition = 23"));
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigB/ComSignalEndianness = BIG_ENDIAN"));
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigB/ComSignalType = UINT16"));
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigB/ComSignalInitValue = 300"));
    // Both timeouts and the invalid-data action are checked on the receiving signal SigRxA.
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigRxA/ComTimeout = 0.5"));
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigRxA/ComFirstTimeout = 0.25"));
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigRxA/ComDataInvalidAction = NOTIFY"));
    // signal groups with their group signals
    assertTrue(lines.contains(COM_CFG + "ComSignalGroup/GRSigGrp1/ComTransferProperty = PENDING"));
    // Group signals are nested under their group and keep their plain names, without the SG
    // prefix.
    assertTrue(lines.contains(COM_CFG + "ComSignalGroup/GRSigGrp1/ComGroupSignal/SigC/ComBitPosition = 32"));
    assertTrue(lines.contains(COM_CFG + "ComSignalGroup/GRSigGrp2/ComGroupSignal/SigD/ComTransferProperty = TRIGGERED_ON_CHANGE"));
    // signal gateway
    assertTrue(lines.contains(COM_CFG + "ComGwMapping/GMSigRxA/ComGwSource/ComGwSignal/ComGwSignalRef = -> ASPath:/Com/Com/ComConfig/SGSigRxA"));
    assertTrue(lines.contains(COM_CFG + "ComGwMapping/GMSigRxA/ComGwDestination/SigB/ComGwSignal/ComGwSignalRef = -> ASPath:/Com/Com/ComConfig/SGSigB"));
    assertTrue(lines.contains(COM_CFG + "ComGwMapping/GMSigRxB/ComGwDestination/SigA/ComGwSignal/ComGwSignalRef = -> ASPath:/Com/Com/ComConfig/SGSigA"));
    assertTrue(lines.contains(COM_CFG + "ComTimeBase/ComTxTimeBase = 0.01"));
    assertTrue(lines.contains("/Com/ComGeneral/ComEnableMDTForCyclicTransmission = true"));
    // SigRxB has no packing byte order
    assertFalse(lines.stream().anyMatch(l -> l.startsWith(COM_CFG + "ComSignal/SGSigRxB/ComSignalEndianness")));
    // Without a byte order no endianness line is written, and a CMTC_7 status names the signal's
    // container instead.
    assertTrue(hasStatus(run, "CMTC_7", "ComSignalEndianess at " + COM_CFG + "ComSignal/SGSigRxB"));
  }

  @Test
  public void comSignalTypesInitValuesAndFilters(@TempDir Path dir) throws Exception
  {
    // SigRxA: 64 bits, filtered NEW-IS-DIFFERENT; SigRxB: a float implementation data type with decimal limits;
    // SigB: a byte array filled with the rule argument 0
    List<String> lines = Launcher.run("Com", withLines(dir, COM,
      "pduRx.length = 16", "sigRxA.length = 64", "sigRxA.dataTypePolicy = LEGACY", "spInA.dataFilter = dfNew",
      "dfNew = IDataFilter DfNew", "dfNew.dataFilterType = NEWISDIFFERENT",
      "sigRxB.length = 32", "sigRxB.networkRepresentationProps = ddpF", "ddpF = ISwDataDefProps DdpF",
      "ddpF.implementationDataType = idtF", "idtF = IImplementationDataType float32 in pkg", "idtF.category = VALUE",
      "idtF.swDataDefProps = ddpC", "ddpC = ISwDataDefProps DdpC", "ddpC.dataConstr = dcF", "dcF = IDataConstr DcF in pkg",
      "dcF.dataConstrRules = rF", "rF = IDataConstrRule RF", "rF.internalConstrs = icF", "icF = IInternalConstrs IcF",
      "icF.lowerLimit = -3.4E38", "icF.lowerLimitIntervalType = CLOSED", "icF.upperLimit = 3.4E38", "icF.upperLimitIntervalType = CLOSED",
      "sigB.iSignalType = ARRAY", "sigB.networkRepresentationProps = ddp8", "sigB.initValue = arr0",
      "arr0 = IArrayValueSpecification Arr0", "arr0.elements = rb0", "rb0 = IApplicationRuleBasedValueSpecification Rb0",
      "rb0.swValueCont = cont0", "cont0 = IRuleBasedValueCont Cont0", "cont0.ruleBasedValues = rbv0",
      "rbv0 = IRuleBasedValueSpecification Rbv0", "rbv0.rule = FILL_UNTIL_END", "rbv0.arguments = args0",
      "args0 = IRuleArguments Args0", "args0.vs = 0"), "ECU1").configLines();
    // 18446744073709551615 is 2^64 − 1, which sets all 64 bits of SigRxA, the length given above.
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigRxA/ComFilter/ComFilterMask = 18446744073709551615"));
    // FLOAT32 is reached through the chain ddpF, idtF, ddpC, dcF, rF, icF, which ends in the float
    // limits ±3.4E38.
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigRxB/ComSignalType = FLOAT32"));
    // FILL_UNTIL_END repeats the argument 0 across the array, written here as two space-separated
    // values.
    assertTrue(lines.contains(COM_CFG + "ComSignal/SGSigB/ComSignalInitValue = 0 0"));
  }

  @Test
  public void pduR() throws Exception
  {
    Launcher.Run run = Launcher.run("PduR", PDUR, "ECU1");
    List<String> lines = run.configLines();
    // The gateway routes PduGwA_16R to PduGwA_32T; the routing path keeps the source PDU's name.
    String gwA = PDUR_PATH + "PduGwA_16R/";
    assertTrue(lines.contains(gwA + "PduRSrcPdu/PduRSrcPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/PduGwA_16R"));
    assertTrue(lines.contains(gwA + "PduRDestPdu/PduGwA_32T_D/PduRDestPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/PduGwA_32T"));
    assertTrue(lines.contains(gwA + "PduRDestPdu/PduGwA_32T_D/PduRTpThreshold = 6"));
    String defVal = gwA + "PduRDestPdu/PduGwA_32T_D/PduRDefaultValue/PduRDefaultValueElement/";
    // Default value elements are numbered _0, _1 and so on; element 0 holds 170, and element 1
    // sits at byte 1.
    assertTrue(lines.contains(defVal + "PduRDefaultValueElement_0/PduRDefaultValueElement = 170"));
    assertTrue(lines.contains(defVal + "PduRDefaultValueElement_1/PduRDefaultValueElementBytePosition = 1"));
    // No element _20 is written: its position 20 exceeds the PDU length 12, which the
    // PDURTRANSFORMER_13 status at the end reports.
    assertFalse(lines.stream().anyMatch(l -> l.startsWith(defVal + "PduRDefaultValueElement_20")));
    // routed and received locally: two destinations
    assertTrue(lines.contains(PDUR_PATH + "PduGwB_17R/PduRDestPdu/PduGwB_17R_D = (container)"));
    // Destination containers take the destination PDU's name plus _D, so a locally received PDU
    // gets its own name with _D.
    assertTrue(lines.contains(PDUR_PATH + "PduGwB_17R/PduRDestPdu/PduGwB_33T_D = (container)"));
    assertTrue(lines.contains(PDUR_PATH + "PduLocTx_34T/PduRDestPdu/PduLocTx_34T_D = (container)"));
    String groups = "/PduR/PduRRoutingTables/PduRRoutingTables/PduRRoutingPathGroup/";
    // Group refs are matched only by index and by the ending of the referenced path.
    assertTrue(lines.stream().anyMatch(l -> l.startsWith(groups + "RoutedPdus/PduRDestPduRef/1 = ") && l.endsWith("/PduGwB_33T_D")));
    assertTrue(lines.stream().anyMatch(l -> l.startsWith(groups + "LocalPdus/PduRDestPduRef/0 = ") && l.endsWith("/PduLocTx_34T_D")));
    assertTrue(hasStatus(run, "PDURTRANSFORMER_13", "position 20 of PtA2 exceeds the PDU length 12"));
  }

  @Test
  public void ldCom() throws Exception
  {
    Launcher.Run run = Launcher.run("LdCom", LDCOM, "ECU1");
    List<String> lines = run.configLines();
    assertTrue(lines.contains(LDCOM_PDU + "LdTx1/LdComIPduDirection = LDCOM_SEND"));
    assertTrue(lines.contains(LDCOM_PDU + "LdTx1/LdComApiType = LDCOM_IF"));
    assertTrue(lines.contains(LDCOM_PDU + "LdTx2/LdComSystemTemplateSignalRef = -> ASPath:/Net/LdTx2/MapSigT2"));
    assertTrue(lines.contains(LDCOM_PDU + "LdRx1/LdComIPduDirection = LDCOM_RECEIVE"));
    assertTrue(lines.contains(LDCOM_PDU + "LdRx2/LdComPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/LdRx2"));
    // cyclic timing: no LdCom PDU
    assertFalse(lines.contains(LDCOM_PDU + "ComTx = (container)"));
    // CONFIGURATOR_COLLECTOR_4 is matched only by the name FtEmpty in its text.
    assertTrue(hasStatus(run, "CONFIGURATOR_COLLECTOR_4", "FtEmpty"));
  }

  @Test
  public void ipduM() throws Exception
  {
    Launcher.Run run = Launcher.run("IpduM", IPDUM, "ECU1");
    List<String> lines = run.configLines();
    String txReq = IPDUM_CFG + "IpduMTxPathway/TXP_MuxTx/IpduMTxRequest/";
    assertTrue(lines.contains(txReq + "IpduMTxTriggerMode = STATIC_OR_DYNAMIC_PART_TRIGGER"));
    assertTrue(lines.contains(txReq + "IpduMIPduUnusedAreasDefault = 255"));
    // The transmit side checks the selector field length, the receive side its position; both are
    // 4.
    assertTrue(lines.contains(txReq + "IpduMSelectorFieldPosition/IpduMSelectorFieldLength = 4"));
    assertTrue(lines.contains(txReq + "IpduMTxDynamicPart/DynTxB/IpduMTxSelectorValue = 2"));
    // big endian segment from bit 31 over 16 bits: little endian bits 24..39
    assertTrue(lines.contains(txReq + "IpduMTxDynamicPart/DynTxA/IpduMSegment/IpduMSegment_0/IpduMSegmentPosition = 24"));
    // Only the end of the initial dynamic part's reference is compared, so the path before /DynTxA
    // is left open.
    assertTrue(lines.stream().anyMatch(l -> l.startsWith(txReq + "IpduMInitialDynamicPart = ") && l.endsWith("/DynTxA")));
    assertTrue(lines.contains(txReq + "IpduMTxStaticPart/IpduMSegment/IpduMSegment_0/IpduMSegmentLength = 16"));
    String rxInd = IPDUM_CFG + "IpduMRxPathway/RXP_MuxRx/IpduMRxIndication/";
    // The doubled name is the container followed by the parameter of the same name.
    assertTrue(lines.contains(rxInd + "IpduMSelectorFieldPosition/IpduMSelectorFieldPosition = 4"));
    assertTrue(lines.contains(rxInd + "IpduMRxDynamicPart/DynRxA/IpduMRxSelectorValue = 3"));
    // container PDUs and their contained PDUs
    assertTrue(lines.contains("/IpduM/IpduMGeneral/IpduMHeaderByteOrder = IPDUM_BIG_ENDIAN"));
    assertTrue(lines.contains(IPDUM_CFG + "IpduMContainerTxPdu/ContTx/IpduMContainerHeaderSize = IPDUM_HEADERTYPE_SHORT"));
    assertTrue(lines.contains(IPDUM_CFG + "IpduMContainerTxPdu/ContTx/IpduMContainerTxSizeThreshold = 12"));
    assertTrue(lines.contains(IPDUM_CFG + "IpduMContainerRxPdu/ContRx/IpduMContainerRxAcceptContainedPdu = IPDUM_ACCEPT_CONFIGURED"));
    assertTrue(lines.contains(IPDUM_CFG + "IpduMContainedTxPdu/CtdTx1/IpduMContainedPduHeaderId = 17"));
    // CtdTx1 collects QUEUED and CtdTx2 LAST_IS_BEST, so both collection semantics are covered.
    assertTrue(lines.contains(IPDUM_CFG + "IpduMContainedTxPdu/CtdTx1/IpduMContainedTxPduCollectionSemantics = IPDUM_COLLECT_QUEUED"));
    assertTrue(lines.contains(IPDUM_CFG + "IpduMContainedTxPdu/CtdTx2/IpduMContainedTxPduCollectionSemantics = IPDUM_COLLECT_LAST_IS_BEST"));
    assertTrue(lines.contains(IPDUM_CFG + "IpduMContainedRxPdu/CtdRx2/IpduMContainedPduHeaderId = 4098"));
    // CtdTx2 gets a CMTC_7 status for IpduMContainedTxPduTrigger.
    assertTrue(hasStatus(run, "CMTC_7", "IpduMContainedTxPduTrigger at " + IPDUM_CFG + "IpduMContainedTxPdu/CtdTx2"));
  }

  @Test
  public void ecuC() throws Exception
  {
    Launcher.Run run = Launcher.run("EcuC", ECUC, "ECU1");
    List<String> lines = run.configLines();
    assertTrue(lines.contains(ECUC_PDU + "PduTxA/PduLength = 6"));
    assertTrue(lines.contains(ECUC_PDU + "PduTxB/PduLength = 2"));
    assertTrue(lines.contains(ECUC_PDU + "PduTxB/SysTPduToFrameMappingRef = -> ASPath:/Net/FrameTx/MapTxB"));
    assertTrue(lines.contains(ECUC_PDU + "PduRx/PduLength = 4"));
    // PduNoLen still gets its container, but no length line; CMTC_7 names its container path.
    assertTrue(lines.contains(ECUC_PDU + "PduNoLen = (container)"));
    assertTrue(hasStatus(run, "CMTC_7", "PduLength at " + ECUC_PDU + "PduNoLen"));
  }

  @Test
  public void comM() throws Exception
  {
    Launcher.Run run = Launcher.run("ComM", NM, "ECU1");
    List<String> lines = run.configLines();
    assertTrue(lines.contains("/ComM/ComMGeneral/ComMPncPrepareSleepTimer = 1.5"));
    assertTrue(lines.contains("/ComM/ComMGeneral/ComMPncGatewayEnabled = true"));
    assertTrue(lines.contains(COMM_SET + "ComMPncEnabled = true"));
    assertTrue(lines.contains(COMM_SET + "ComMChannel/CAN1/ComMBusType = COMM_BUS_TYPE_CAN"));
    // CAN1, CAN2 and CAN3 carry FULL, PASSIVE and NONE; nm() shows that CAN3 gets no Nm channel.
    assertTrue(lines.contains(COMM_SET + "ComMChannel/CAN1/ComMNetworkManagement/ComMNmVariant = FULL"));
    assertTrue(lines.contains(COMM_SET + "ComMChannel/CAN2/ComMNetworkManagement/ComMNmVariant = PASSIVE"));
    assertTrue(lines.contains(COMM_SET + "ComMChannel/CAN3/ComMNetworkManagement/ComMNmVariant = NONE"));
    assertTrue(lines.contains(COMM_SET + "ComMChannel/CAN1/ComMPncGatewayType = COMM_GATEWAY_TYPE_ACTIVE"));
    // ComM users on the channels of their ComManagementMappings
    assertTrue(lines.contains(COMM_SET + "ComMChannel/CAN1/ComMUserPerChannel/UserA = (container)"));
    assertTrue(lines.contains(COMM_SET + "ComMChannel/CAN2/ComMUserPerChannel/UserB = (container)"));
    // UserA must not appear on CAN2, so users are placed per mapping and are not copied to every
    // channel.
    assertFalse(lines.contains(COMM_SET + "ComMChannel/CAN2/ComMUserPerChannel/UserA = (container)"));
    // PNC identifiers relative to the PNC vector (byte 2) for ComM 4.0.3
    assertTrue(lines.contains(COMM_SET + "ComMPnc/ComMPnc_1/ComMPncId = 1"));
    assertTrue(lines.contains(COMM_SET + "ComMPnc/ComMPnc_3/ComMPncId = 3"));
    // ComMChannelPerPnc is a list; the second entry of ComMPnc_2 ends with CAN2.
    assertTrue(lines.stream().anyMatch(l -> l.startsWith(COMM_SET + "ComMPnc/ComMPnc_2/ComMChannelPerPnc/1 = ") && l.endsWith("/CAN2")));
    // ERA and EIRA signals are told apart by ComMPncComSignalKind; the ERA signal's name carries
    // the channel NmCAN1.
    assertTrue(lines.contains(COMM_SET + "ComMPnc/ComMPnc_1/ComMPncComSignal/SGNmCAN1NmPnEraRxNSdu/ComMPncComSignalKind = ERA"));
    assertTrue(lines.contains(COMM_SET + "ComMPnc/ComMPnc_1/ComMPncComSignal/SGCanNmPnEiraRxNSdu/ComMPncComSignalKind = EIRA"));
    // PNC 40 lies outside the vector's bits 16..31 and is reported as CMTC_12 (compare
    // isPNCIdWithinPNCVectorBoundaries below).
    assertTrue(hasStatus(run, "CMTC_12", "PNC identifier 40"));
  }

  @Test
  public void nm() throws Exception
  {
    Launcher.Run run = Launcher.run("Nm", NM, "ECU1");
    List<String> lines = run.configLines();
    // NmCAN1 is not passive, while NmCAN2 is passive, matching the FULL and PASSIVE ComM variants
    // in comM().
    assertTrue(lines.contains(NM_CHN + "NmCAN1/NmPassiveModeEnabled = false"));
    assertTrue(lines.contains(NM_CHN + "NmCAN2/NmPassiveModeEnabled = true"));
    assertTrue(lines.contains(NM_CHN + "NmCAN1/NmSynchronizingNetwork = true"));
    assertTrue(lines.contains(NM_CHN + "NmCAN2/NmChannelSleepMaster = true"));
    // the cluster's setting before the NM ECU's
    assertTrue(lines.contains(NM_CHN + "NmCAN1/NmRepeatMsgIndEnabled = false"));
    assertTrue(lines.contains(NM_CHN + "NmCAN2/NmNodeIdEnabled = true"));
    assertTrue(lines.contains(NM_CHN + "NmCAN1/NmComMChannelRef = -> ASPath:/ComM/ComM/ComMConfigSet/CAN1"));
    assertTrue(lines.contains(NM_CHN + "NmCAN1/NmActiveCoordinator = true"));
    // the node's coordinator cluster index before the coordinator's index
    assertTrue(lines.contains(NM_CHN + "NmCAN1/NmCoordClusterIndex = 1"));
    assertTrue(lines.contains(NM_CHN + "NmCAN2/NmCoordClusterIndex = 3"));
    assertTrue(lines.contains(NM_CHN + "NmCAN2/NmShutdownDelayTimer = 0.2"));
    assertTrue(lines.contains(NM_CHN + "NmCAN1/NmBusType/NmStandardBusNmConfig/NmStandardBusType = NM_BUSNM_CANNM"));
    assertTrue(lines.contains("/Nm/NmGlobalConfig/NmGlobalProperties/NmCycletimeMainFunction = 0.01"));
    assertTrue(lines.contains("/Nm/NmGlobalConfig/NmGlobalFeatures/NmGlobalCoordinatorTime = 2.5"));
    assertTrue(lines.contains("/Nm/NmGlobalConfig/NmGlobalFeatures/NmCarWakeUpRxEnabled = true"));
    assertFalse(lines.contains(NM_CHN + "NmCAN3 = (container)"));
    // NmCAN3 gets no channel container, and a CMTC_6 status names it; its ComM variant is NONE in
    // comM().
    assertTrue(hasStatus(run, "CMTC_6", "NmCAN3"));
  }

  @Test
  public void ecuM() throws Exception
  {
    Launcher.Run run = Launcher.run("EcuM", NM, "ECU1");
    List<String> lines = run.configLines();
    // PNCs 17 and 18 are wake-up sources, PNC 19 not; the connectors on CAN1 and CAN2 create wake-up sources
    assertTrue(lines.contains(ECUM_WKS + "ECUM_WKSOURCE_ComMPnc_1/EcuMComMPNCRef = -> ASPath:/ComM/ComM/ComMConfigSet/ComMPnc_1"));
    assertTrue(lines.contains(ECUM_WKS + "ECUM_WKSOURCE_ComMPnc_2/EcuMComMPNCRef = -> ASPath:/ComM/ComM/ComMConfigSet/ComMPnc_2"));
    assertFalse(lines.contains(ECUM_WKS + "ECUM_WKSOURCE_ComMPnc_3 = (container)"));
    // Channel wake-up sources reference the ComM channel of the same name.
    assertTrue(lines.contains(ECUM_WKS + "ECUM_WKSOURCE_CAN1/EcuMComMChannelRef = -> ASPath:/ComM/ComM/ComMConfigSet/CAN1"));
    assertTrue(lines.contains(ECUM_WKS + "ECUM_WKSOURCE_CAN2/EcuMComMChannelRef = -> ASPath:/ComM/ComM/ComMConfigSet/CAN2"));
    assertFalse(lines.contains(ECUM_WKS + "ECUM_WKSOURCE_CAN3 = (container)"));
    // This is the same PNC 40 status as in comM(), since both runs read nm.txt.
    assertTrue(hasStatus(run, "CMTC_12", "PNC identifier 40"));
  }

  @Test
  public void ecuCPduLengths() throws Exception
  {
    // the longer of the PDU's length and the PduMaxLength of its gateway mapping
    List<String> lines = Launcher.run("EcuC", PDUR, "ECU1").configLines();
    // Both PDUs of gateway A get 12, the same length PduR reports as the bound for default value
    // positions.
    assertTrue(lines.contains(ECUC_PDU + "PduGwA_16R/PduLength = 12"));
    assertTrue(lines.contains(ECUC_PDU + "PduGwA_32T/PduLength = 12"));
    // PduGwB_17R keeps its length of 4.
    assertTrue(lines.contains(ECUC_PDU + "PduGwB_17R/PduLength = 4"));
    // ERA and EIRA PDUs of the PNC channels: the PNC vector length
    lines = Launcher.run("EcuC", NM, "ECU1").configLines();
    // Length 2 is the two-byte PNC vector; NmCAN2 gets no ERA PDU at all.
    assertTrue(lines.contains(ECUC_PDU + "NmCAN1NmPnEraRxNSdu/PduLength = 2"));
    assertTrue(lines.contains(ECUC_PDU + "CanNmPnEiraRxNSdu/PduLength = 2"));
    assertFalse(lines.contains(ECUC_PDU + "NmCAN2NmPnEraRxNSdu = (container)"));
  }

  @Test
  public void comLeavesLdComPdusToLdCom() throws Exception
  {
    List<String> lines = Launcher.run("Com", LDCOM, "ECU1").configLines();
    // With ldcom.txt the Com job keeps ComTx, the PDU that ldCom() finds with no LdCom container,
    // and leaves out the LdCom PDUs.
    assertTrue(lines.contains(COM_CFG + "ComIPdu/PDComTx = (container)"));
    assertFalse(lines.contains(COM_CFG + "ComIPdu/PDLdTx1 = (container)"));
    assertFalse(lines.contains(COM_CFG + "ComIPdu/PDLdRx2 = (container)"));
  }

  @Test
  public void transferPropertyOfSignalGroup()
  {
    // One status is shared by every call below; each reporting call appends a child, so the
    // indices 0 and 1 checked later depend on the order of the calls.
    APIOperationStatus status = APIOperationStatus.getOkStatus();
    // not set at the group: PENDING, or the one non-pending property of its group signals
    assertEquals(Optional.of(ComTxProp.PENDING), ComTxProp.fromSigGrp(null,
      Stream.of(TransferPropertyEnum.PENDING), status, "Grp"));
    assertEquals(Optional.of(ComTxProp.TRIGGERED), ComTxProp.fromSigGrp(null,
      Stream.of(TransferPropertyEnum.TRIGGERED, TransferPropertyEnum.PENDING), status, "Grp"));
    // A property set on the group itself wins over pending group signals.
    assertEquals(Optional.of(ComTxProp.TRIGGERED_WITHOUT_REPETITION), ComTxProp.fromSigGrp(
      TransferPropertyEnum.TRIGGEREDWITHOUTREPETITION, Stream.of(TransferPropertyEnum.PENDING), status, "Grp"));
    // None of the three calls above reports anything.
    assertTrue(status.getChilds().isEmpty());
    // a group signal's property other than the group's
    assertEquals(Optional.empty(), ComTxProp.fromSigGrp(TransferPropertyEnum.TRIGGEREDONCHANGE,
      Stream.of(TransferPropertyEnum.TRIGGERED), status, "Grp1"));
    // The group's TRIGGEREDONCHANGE against a TRIGGERED group signal gives no result, and
    // COMTRANSFORMER_30 as the first child.
    assertEquals("COMTRANSFORMER_30", status.getChilds().get(0).getCode());
    // group signals with different properties
    assertEquals(Optional.empty(), ComTxProp.fromSigGrp(null,
      Stream.of(TransferPropertyEnum.TRIGGERED, TransferPropertyEnum.TRIGGEREDONCHANGE), status, "Grp2"));
    APIOperationStatus unsupported = status.getChilds().get(1);
    // Two differing non-pending signal properties without a group property give no result, and
    // COMTRANSFORMER_28 as the second child.
    assertEquals("COMTRANSFORMER_28", unsupported.getCode());
    // The message is also passed as the failure text, so a mismatch shows it; the trailing space
    // keeps Grp2 from matching a longer group name.
    assertTrue(unsupported.getMessage(false).contains("of the signal group Grp2 "), unsupported.getMessage(false));
  }

  @Test
  public void selectorFieldPosition()
  {
    // Little endian, start 4, length 4: bits 4..7 stay in one byte, and the pair gives the lowest
    // bit and the length.
    assertEquals(new Pair<>(4L, 4L), IpduMInfoCollector.getSelectorFieldPosition(ByteOrderEnum.MOSTSIGNIFICANTBYTELAST, 4, 4));
    // big endian: the start position is the most significant bit
    assertEquals(new Pair<>(3L, 3L), IpduMInfoCollector.getSelectorFieldPosition(ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST, 5, 3));
    // a selector field crossing a byte boundary
    assertNull(IpduMInfoCollector.getSelectorFieldPosition(ByteOrderEnum.MOSTSIGNIFICANTBYTELAST, 6, 4));
    // Little endian start 6 over 4 bits needs bits 6..9, and big endian start 3 over 8 bits runs
    // below bit 0 of its byte, so both give null. By the same counting, big endian start 5 over 3
    // bits covers bits 5, 4 and 3, giving the lowest bit 3.
    assertNull(IpduMInfoCollector.getSelectorFieldPosition(ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST, 3, 8));
  }

  @Test
  public void pncIdentifiers()
  {
    // ComM before 4.1.1 numbers the PNCs from the PNC vector's offset
    assertEquals(Long.valueOf(16), PncHelper.getSubtractFromPNCIdentifier(2L, new ModuleVersion("4.0.3")));
    assertNull(PncHelper.getSubtractFromPNCIdentifier(null, new ModuleVersion("4.0.3")));
    assertEquals(Long.valueOf(0), PncHelper.getSubtractFromPNCIdentifier(2L, new ModuleVersion("5.0.0")));
    // the bits of the PNC vector (offset and length in bytes)
    assertFalse(PncHelper.isPNCIdWithinPNCVectorBoundaries(15, 2L, 2L));
    assertTrue(PncHelper.isPNCIdWithinPNCVectorBoundaries(16, 2L, 2L));
    assertTrue(PncHelper.isPNCIdWithinPNCVectorBoundaries(31, 2L, 2L));
    assertFalse(PncHelper.isPNCIdWithinPNCVectorBoundaries(32, 2L, 2L));
    // A missing length or offset counts as within bounds, so both 40 and 3 pass.
    assertTrue(PncHelper.isPNCIdWithinPNCVectorBoundaries(40, 2L, null));
    assertTrue(PncHelper.isPNCIdWithinPNCVectorBoundaries(3, null, 2L));
  }
}
