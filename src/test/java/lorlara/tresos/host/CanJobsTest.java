/*
 * Checks the CAN-related jobs end to end. Each test runs one module's job through Launcher.run on
 * a text description for ECU1, then asserts on the config lines it produced and on the statuses it
 * reported. A config line has one of three forms: "path = value", "path = (container)", or a value
 * that is a "-> ASPath:" reference. Some tests use a description file as it is; others pass it to
 * withLines together with extra lines and a temporary directory, so one base file serves several
 * variants. The string constants are shared path prefixes of those lines. The last test calls the
 * CanInfoCollector helpers and CanHohInfo directly, on frame triggerings built in an in-memory
 * database.
 */
package lorlara.tresos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lorlara.tresos.host.JobsTests.hasStatus;
import static lorlara.tresos.host.JobsTests.withLines;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CanInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CanInfoCollector.CanHohInfo;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.ITresosDB;
import lorlara.tresos.tresosdb.api.model.v2.factory.TresosDBFactory;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanAdressingModeType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanFrameRxBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanFrameTxBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.IRxIdentifierRange;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;

public class CanJobsTest
{
  /**
   * The path is relative, so it resolves against the working directory. Tests must therefore run
   * from the project directory. This file feeds the Can, asr42.Can, CanIf, CanSM and CanNm runs.
   */
  private static final Path CAN = Paths.get("src/test/resources/descriptions/can.txt");

  private static final Path CANTP = Paths.get("src/test/resources/descriptions/cantp.txt");

  private static final Path CANTSYN = Paths.get("src/test/resources/descriptions/cantsyn.txt");

  /**
   * Prefix up to the controller list; config lines continue with the controller name and a
   * parameter path. It has the doubled CanConfigSet segment, so the asr42 and 4.2.1 runs, which
   * drop that segment, spell out their own shorter prefix.
   */
  private static final String CAN_CTRL = "/Can/CanConfigSet/CanConfigSet/CanController/";

  private static final String CAN_HOH = "/Can/CanConfigSet/CanConfigSet/CanHardwareObject/";

  /**
   * Sits between a controller name and its baud rate parameters, including the nested CAN FD
   * container.
   */
  private static final String BR_CFG = "/CanControllerBaudrateConfig/CanControllerBaudrateConfig/";

  private static final String CANIF_INIT = "/CanIf/CanIfInitCfg/CanIfInitCfg/";

  private static final String CANNM_CHN = "/CanNm/CanNmGlobalConfig/CanNmGlobalConfig/CanNmChannelConfig/";

  private static final String CANTP_CHN = "/CanTp/CanTpConfig/CanTpConfig/CanTpChannel/";

  /**
   * Unlike the other prefixes, this one has no doubled container segment: the time domain name
   * follows directly.
   */
  private static final String CANTSYN_TD = "/CanTSyn/CanTSynGlobalTimeDomain/";



  @Test
  public void can() throws Exception
  {
    // The Run holds both the produced config lines and the job's statuses; hasStatus reads the
    // statuses by code and a piece of text.
    Launcher.Run run = Launcher.run("Can", CAN, "ECU1");
    List<String> lines = run.configLines();
    // baud rate in kbit/s from the cluster's baud rate (CAN1) or speed (CAN2)
    assertTrue(lines.contains(CAN_CTRL + "CanCtrl1" + BR_CFG + "CanControllerBaudRate = 500"));
    assertTrue(lines.contains(CAN_CTRL + "CanCtrl2" + BR_CFG + "CanControllerBaudRate = 250"));
    assertTrue(lines.contains(CAN_CTRL + "CanCtrl1" + BR_CFG + "CanControllerSeg1 = 13"));
    assertTrue(lines.contains(CAN_CTRL + "CanCtrl2" + BR_CFG + "CanControllerSeg2 = 4"));
    // Only CanCtrl1 is checked for CAN FD data rate and transceiver delay offset; the 4.4.0 run in
    // canFollowsTheModuleVersion expects the offset to disappear.
    assertTrue(lines.contains(CAN_CTRL + "CanCtrl1" + BR_CFG + "CanControllerFdBaudrateConfig/CanControllerFdBaudRate = 2000"));
    assertTrue(lines.contains(CAN_CTRL + "CanCtrl1" + BR_CFG + "CanControllerFdBaudrateConfig/CanControllerTrcvDelayCompensationOffset = 150"));
    assertTrue(lines.contains(CAN_CTRL + "CanCtrl2/CanControllerId = 1"));
    assertTrue(lines.contains(CAN_CTRL + "CanCtrl1/CanFilterMask/AcceptAllExt/CanFilterMaskValue = 0"));
    // one hardware object per addressing mode, direction and CAN FD; rx objects numbered first
    assertTrue(lines.contains(CAN_HOH + "HOH_1_CanCtrl1/CanIdType = EXTENDED"));
    assertTrue(lines.contains(CAN_HOH + "HOH_1_CanCtrl1/CanObjectType = RECEIVE"));
    // The number in a hardware object's name comes from CanHohInfo.getName and is not its
    // CanObjectId: HOH_1_CanCtrl1 is object 0.
    assertTrue(lines.contains(CAN_HOH + "HOH_1_CanCtrl1/CanObjectId = 0"));
    assertTrue(lines.contains(CAN_HOH + "HOH_4_CanCtrl2/CanObjectType = TRANSMIT"));
    assertTrue(lines.contains(CAN_HOH + "HOH_4_CanCtrl2/CanObjectId = 4"));
    // Reference values double the module name (/Can/Can/...), unlike the line paths, which start
    // with a single /Can.
    assertTrue(lines.contains(CAN_HOH + "HOH_3_CanCtrl2/CanFilterMaskRef = -> ASPath:/Can/Can/CanConfigSet/CanCtrl2/AcceptAllExt"));
    // The status is matched by its code plus a text naming the parameter and the container path of
    // CanCtrl2.
    assertTrue(hasStatus(run, "CMTC_7", "CanControllerSyncJumpWidth at " + CAN_CTRL + "CanCtrl2"));
  }

  @Test
  public void asr42CanImportsConfigSetAsSingleContainer() throws Exception
  {
    // Same description as can(), but run through the asr42 job: the config set is one container,
    // so paths lose the second CanConfigSet segment.
    Launcher.Run run = Launcher.run("asr42.Can", CAN, "ECU1");
    List<String> lines = run.configLines();
    assertTrue(lines.contains("/Can/CanConfigSet = (container)"));
    assertTrue(lines.contains("/Can/CanConfigSet/CanController/CanCtrl1" + BR_CFG + "CanControllerBaudRate = 500"));
    // Without this check, emitting both the container and the list form would still pass the test.
    assertFalse(lines.contains("/Can/CanConfigSet = (list)"));
    // This status text is matched without a path, so only the parameter name has to appear,
    // whatever the shorter path form looks like.
    assertTrue(hasStatus(run, "CMTC_7", "CanControllerSyncJumpWidth"));
  }

  @Test
  public void canFollowsTheModuleVersion(@TempDir Path dir) throws Exception
  {
    // 4.2.1: hardware filters instead of filter masks, CAN FD padding of the controller
    List<String> lines = Launcher.run("Can", withLines(dir, CAN, "module Can 4.2.1"), "ECU1").configLines();
    // From 4.2.1 on, the config set is addressed without the doubled CanConfigSet as well.
    String hoh = "/Can/CanConfigSet/CanHardwareObject/";
    assertTrue(lines.contains(hoh + "HOH_1_CanCtrl1/CanHwFilter/CanHwFilter/CanHwFilterMask = 0"));
    assertTrue(lines.contains(hoh + "HOH_1_CanCtrl1/CanFdPaddingValue = 204"));
    // CanCtrl2's HOH_1 must get no padding value at all, so padding depends on the controller and
    // not only on the object kind.
    assertFalse(lines.stream().anyMatch(l -> l.startsWith(hoh + "HOH_1_CanCtrl2/CanFdPaddingValue")));
    // No line anywhere may mention CanFilterMask, so the masks checked in can() must be replaced
    // entirely by hardware filters.
    assertFalse(lines.stream().anyMatch(l -> l.contains("CanFilterMask")));
    assertTrue(lines.contains("/Can/CanConfigSet/CanController/CanCtrl1" + BR_CFG
      + "CanControllerFdBaudrateConfig/CanControllerTrcvDelayCompensationOffset = 150"));

    // 4.4.0: baud rates as float, no transceiver delay compensation offset
    lines = Launcher.run("Can", withLines(dir, CAN, "module Can 4.4.0"), "ECU1").configLines();
    // With 4.4.0 the same baud rates are written as floats: 250 becomes 250.0, and the FD rate
    // 2000 becomes 2000.0.
    assertTrue(lines.contains("/Can/CanConfigSet/CanController/CanCtrl2" + BR_CFG + "CanControllerBaudRate = 250.0"));
    assertTrue(lines.contains("/Can/CanConfigSet/CanController/CanCtrl1" + BR_CFG
      + "CanControllerFdBaudrateConfig/CanControllerFdBaudRate = 2000.0"));
    assertFalse(lines.stream().anyMatch(l -> l.contains("CanControllerTrcvDelayCompensationOffset")));
  }

  @Test
  public void canIf() throws Exception
  {
    Launcher.Run run = Launcher.run("CanIf", CAN, "ECU1");
    List<String> lines = run.configLines();
    String rx = CANIF_INIT + "CanIfRxPduCfg/";
    String tx = CANIF_INIT + "CanIfTxPduCfg/";
    // Tx and rx PDU containers sit under separate lists, rx and tx, and are named after the PDU.
    assertTrue(lines.contains(tx + "Pdu_A/CanIfTxPduCanId = 256"));
    assertTrue(lines.contains(tx + "Pdu_A/CanIfTxPduCanIdType = STANDARD_CAN"));
    assertTrue(lines.contains(tx + "Pdu_C/CanIfTxPduCanIdType = STANDARD_FD_CAN"));
    // Pdu_C, a standard-id CAN FD PDU, is buffered in HOH_4_CanCtrl2, the transmit object whose
    // CanObjectType and id can() checks.
    assertTrue(lines.contains(tx + "Pdu_C/CanIfTxPduBufferRef = -> ASPath:/CanIf/CanIf/CanIfInitCfg/HOH_4_CanCtrl2"));
    assertTrue(lines.contains(rx + "Pdu_B/CanIfRxPduCanId = 33488897"));
    // Rx id types spell out NO_FD for a classic extended frame, while the classic tx type above is
    // plain STANDARD_CAN.
    assertTrue(lines.contains(rx + "Pdu_B/CanIfRxPduCanIdType = EXTENDED_NO_FD_CAN"));
    assertTrue(lines.contains(rx + "Pdu_B/CanIfRxPduDlc = 8"));
    assertTrue(lines.contains(rx + "Pdu_B/CanIfRxPduUserRxIndicationUL = PDUR"));
    // the DLC is only set when the PDU fills the frame
    assertFalse(lines.stream().anyMatch(l -> l.startsWith(rx + "Pdu_D/CanIfRxPduDlc")));
    // the rx NM PDU gets the CAN id range of the NM node
    assertTrue(lines.contains(rx + "NmPdu_Rx1/CanIfRxPduCanIdRange/CanIfRxPduCanIdRangeLowerCanId = 1280"));
    // Ids are written in decimal: canIfRxNmPduCanIdRange sets a node's upper id as 0x51F and reads
    // back 1311.
    assertTrue(lines.contains(rx + "NmPdu_Rx1/CanIfRxPduCanIdRange/CanIfRxPduCanIdRangeUpperCanId = 1407"));
    assertTrue(lines.contains(rx + "NmPdu_Rx1/CanIfRxPduUserRxIndicationUL = CAN_NM"));
    // CanCtrl2 gets its own container under CanIfCtrlDrvCfg; canSM() references this container
    // from its controller entry.
    assertTrue(lines.contains("/CanIf/CanIfCtrlDrvCfg/CanIfCtrlDrvCfg/CanIfCtrlCfg/CanCtrl2 = (container)"));
    // Pdu_E turns up in a CMTC_7 status for its CanIfTxPduCanId, with the full tx PDU path in the
    // text.
    assertTrue(hasStatus(run, "CMTC_7", "CanIfTxPduCanId at " + tx + "Pdu_E"));
  }

  @Test
  public void canIfRxNmPduCanIdRange(@TempDir Path dir) throws Exception
  {
    // Prefix of the rx NM PDU fed by the NM node; both runs below check lines under it.
    String nmPdu = CANIF_INIT + "CanIfRxPduCfg/NmPdu_Rx1/";
    // the NM node's range ends below the id of the received NM PDU: reported, the node's range is kept
    Launcher.Run run = Launcher.run("CanIf", withLines(dir, CAN, "nmr1.upperCanId = 0x51F"), "ECU1");
    // The lower end 1280 stays as in canIf(); the upper end becomes the 0x51F set above, which is
    // 1311, one below the received NM PDU's id 1312.
    assertTrue(run.configLines().contains(nmPdu + "CanIfRxPduCanIdRange/CanIfRxPduCanIdRangeLowerCanId = 1280"));
    assertTrue(run.configLines().contains(nmPdu + "CanIfRxPduCanIdRange/CanIfRxPduCanIdRangeUpperCanId = 1311"));
    // The status gives the PDU's ids as lower:upper, here 1312:1312 for a single id, and the
    // node's range as 1280:1311.
    assertTrue(hasStatus(run, "CANIFTRANSFORMER_10", "1312:1312 of the received NM PDUs exceeds the range 1280:1311"));

    // an NM node without range: the id of the received NM PDU
    run = Launcher.run("CanIf", withLines(dir, CAN, "nmr0 = ICanNmRangeConfig NoRange in nmn1", "nmn1.nmRangeConfig = nmr0"), "ECU1");
    // Without a node range, a single CanIfRxPduCanId carries the PDU's own id, and no range
    // container is written.
    assertTrue(run.configLines().contains(nmPdu + "CanIfRxPduCanId = 1312"));
    assertFalse(run.configLines().stream().anyMatch(l -> l.startsWith(nmPdu + "CanIfRxPduCanIdRange")));
    // With no range to exceed, the run raises no CANIFTRANSFORMER_10 status.
    assertFalse(hasStatus(run, "CANIFTRANSFORMER_10", ""));
  }

  @Test
  public void canSM() throws Exception
  {
    Launcher.Run run = Launcher.run("CanSM", CAN, "ECU1");
    List<String> lines = run.configLines();
    String network = "/CanSM/CanSMConfiguration/CanSMConfiguration/CanSMManagerNetwork/";
    // Each manager network is named after its cluster and refers to the ComM channel of the same
    // name.
    assertTrue(lines.contains(network + "CAN1/CanSMComMNetworkHandleRef = -> ASPath:/ComM/ComM/ComMConfigSet/CAN1"));
    assertTrue(lines.contains(network + "CAN2/CanSMController/CanCtrl2/CanSMControllerId = -> ASPath:/CanIf/CanIf/CanIfCtrlDrvCfg/CanCtrl2"));
    assertTrue(lines.contains(network + "CAN1/CanSMBorCounterL1ToL2 = 5"));
    assertTrue(lines.contains(network + "CAN2/CanSMBorTimeL1 = 0.02"));
    assertTrue(lines.contains(network + "CAN1/CanSMBorTimeL2 = 0.1"));
    // CAN2 has its L1 time set but gets a CMTC_7 status for L2, while CAN1's L2 time is 0.1.
    assertTrue(hasStatus(run, "CMTC_7", "CanSMBorTimeL2 at " + network + "CAN2"));
  }

  @Test
  public void canNm() throws Exception
  {
    Launcher.Run run = Launcher.run("CanNm", CAN, "ECU1");
    List<String> lines = run.configLines();
    assertTrue(lines.contains(CANNM_CHN + "NmCAN1/CanNmTimeoutTime = 2.0"));
    assertTrue(lines.contains(CANNM_CHN + "NmCAN2/CanNmMsgCycleTime = 0.6"));
    assertTrue(lines.contains(CANNM_CHN + "NmCAN2/CanNmNodeId = 18"));
    // On the checked channels, both the node id and the control bit vector sit at byte 0.
    assertTrue(lines.contains(CANNM_CHN + "NmCAN1/CanNmPduNidPosition = CANNM_PDU_BYTE_0"));
    assertTrue(lines.contains(CANNM_CHN + "NmCAN2/CanNmPduCbvPosition = CANNM_PDU_BYTE_0"));
    // node id enabled: from the NM ECU, as the NM clusters do not say
    assertTrue(lines.contains(CANNM_CHN + "NmCAN2/CanNmNodeIdEnabled = true"));
    // Rx PDU references point into the EcuC PDU collection, by the PDU's name.
    assertTrue(lines.contains(CANNM_CHN + "NmCAN1/CanNmRxPdu/NmPdu_Rx1/CanNmRxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/NmPdu_Rx1"));
    // Lines ending in @SHORT-NAME give a container's name; NmCAN2's Tx PDU container is NmPdu_Tx2.
    assertTrue(lines.contains(CANNM_CHN + "NmCAN2/CanNmTxPdu@SHORT-NAME = NmPdu_Tx2"));
    assertTrue(lines.contains("/CanNm/CanNmGlobalConfig/CanNmGlobalConfig/CanNmMainFunctionPeriod = 0.01"));
    // car wake-up bit position 20: byte 2, bit 4
    assertTrue(lines.contains(CANNM_CHN + "NmCAN2/CanNmCarWakeUpBytePosition = 2"));
    // The split is 20 / 8 = 2 with a remainder of 4.
    assertTrue(lines.contains(CANNM_CHN + "NmCAN2/CanNmCarWakeUpBitPosition = 4"));
    // NmCAN2's missing Rx NM PDU shows up twice: once in the CanNm job's own status, and once as
    // CMTC_7 for CanNmRxPduRef.
    assertTrue(hasStatus(run, "CANNMTRANSFORMER_6", "NmCAN2 has no Rx NM PDU"));
    assertTrue(hasStatus(run, "CMTC_7", "CanNmRxPduRef at " + CANNM_CHN + "NmCAN2"));
  }

  @Test
  public void canTp() throws Exception
  {
    Launcher.Run run = Launcher.run("CanTp", CANTP, "ECU1");
    List<String> lines = run.configLines();
    String req = CANTP_CHN + "TpChn_Phys/CanTpRxNSdu/Diag_Req/";
    String rsp = CANTP_CHN + "TpChn_Resp/CanTpTxNSdu/Diag_Resp/";
    assertTrue(lines.contains(CANTP_CHN + "TpChn_Phys/CanTpChannelMode = CANTP_MODE_FULL_DUPLEX"));
    assertTrue(lines.contains(CANTP_CHN + "TpChn_Resp/CanTpChannelMode = CANTP_MODE_HALF_DUPLEX"));
    assertTrue(lines.contains(req + "CanTpRxNPdu/CanTpRxNPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/NPdu_Req"));
    // The flow-control N-PDU container is named after the N-SDU, followed by _NPdu_FcReq.
    assertTrue(lines.contains(req + "CanTpTxFcNPdu@SHORT-NAME = Diag_Req_NPdu_FcReq"));
    assertTrue(lines.contains(req + "CanTpRxPaddingActivation = CANTP_ON"));
    assertTrue(lines.contains(req + "CanTpBs = 8"));
    assertTrue(lines.contains(req + "CanTpNar = 0.07"));
    assertTrue(lines.contains(rsp + "CanTpRxFcNPdu/CanTpRxFcNPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/NPdu_FcResp"));
    // The response N-SDU uses extended addressing, which is why it has the target and source
    // address lines checked next.
    assertTrue(lines.contains(rsp + "CanTpTxAddressingFormat = CANTP_EXTENDED"));
    // extended addressing: target and source address from the receiver's and transmitter's TP addresses
    assertTrue(lines.contains(rsp + "CanTpNTa/CanTpNTa = 241"));
    assertTrue(lines.contains(rsp + "CanTpNSa/CanTpNSa = 16"));
    assertTrue(lines.contains(rsp + "CanTpNas = 0.06"));
    assertTrue(lines.contains("/CanTp/CanTpConfig/CanTpConfig/CanTpMainFunctionPeriod = 0.005"));
    // The substring drops rsp's trailing slash, because status texts name the container path
    // without it.
    assertTrue(hasStatus(run, "CMTC_7", "CanTpTxPaddingActivation at " + rsp.substring(0, rsp.length() - 1)));
  }

  @Test
  public void canTSyn() throws Exception
  {
    Launcher.Run run = Launcher.run("CanTSyn", CANTSYN, "ECU1");
    List<String> lines = run.configLines();
    String slave = CANTSYN_TD + "TD_Vehicle/CanTSynGlobalTimeSlave/";
    String master = CANTSYN_TD + "TD_Body/CanTSynGlobalTimeMaster/";
    assertTrue(lines.contains(CANTSYN_TD + "TD_Vehicle/CanTSynGlobalTimeDomainId = 1"));
    // Domain id and network segment id are checked on different domains; TD_Body is the gatewayed
    // one.
    assertTrue(lines.contains(CANTSYN_TD + "TD_Body/CanTSynGlobalTimeNetworkSegmentId = 6"));
    assertTrue(lines.contains(slave + "CanTSynGlobalTimeFollowUpTimeout = 0.2"));
    assertTrue(lines.contains(slave + "CanTSynGlobalTimeSlavePdu@SHORT-NAME = TSyn_Vehicle"));
    assertTrue(lines.contains(master + "CanTSynGlobalTimeTxCrcSecured = CRC_SUPPORTED"));
    assertTrue(lines.contains(master + "CanTSynGlobalTimeTxPeriod = 0.1"));
    assertTrue(lines.contains(master + "CanTSynGlobalTimeMasterPdu/CanTSynGlobalTimePduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/TSyn_Body"));
    // the gatewayed domain is synchronised with the time base of the source domain
    assertTrue(lines.contains(CANTSYN_TD + "TD_Body/CanTSynSynchronizedTimeBaseRef = -> ASPath:/StbM/StbM/TD_Vehicle"));
    // Data ID list entries are containers Element_1, Element_2 and so on; TD_Vehicle's second
    // entry holds 13.
    assertTrue(lines.contains(CANTSYN_TD + "TD_Vehicle/CanTSynGlobalTimeSyncDataIDList/CanTSynGlobalTimeSyncDataIDListElement/Element_2/CanTSynGlobalTimeSyncDataIDListValue = 13"));
    assertTrue(lines.contains(CANTSYN_TD + "TD_Body/CanTSynGlobalTimeOfnsDataIDList/CanTSynGlobalTimeOfnsDataIDListElement/Element_1/CanTSynGlobalTimeOfnsDataIDListIndex = 1"));
    // TD_Body has only the OFNS list, so no line may start with its sync data ID list path.
    assertFalse(lines.stream().anyMatch(l -> l.startsWith(CANTSYN_TD + "TD_Body/CanTSynGlobalTimeSyncDataIDList")));
    // Trimmed for the same reason as in canTp(): status texts carry no trailing slash.
    assertTrue(hasStatus(run, "CMTC_7", "CanTSynRxCrcValidated at " + slave.substring(0, slave.length() - 1)));
  }

  @Test
  public void canTSynGatewaySourceOfSubDomain(@TempDir Path dir) throws Exception
  {
    // the gatewayed TD_Body is a sub domain of an abstract domain: its source stays TD_Vehicle
    List<String> lines = Launcher.run("CanTSyn", withLines(dir, CANTSYN, "tdA = IGlobalTimeDomain TD_Abstract in pkg",
      "sys.globalTimeDomains = tdV, tdB, tdA", "tdA.subDomains = tdB"), "ECU1").configLines();
    // The expected line is the same as in canTSyn(), so the abstract parent domain added above
    // must not become TD_Body's source.
    assertTrue(lines.contains(CANTSYN_TD + "TD_Body/CanTSynSynchronizedTimeBaseRef = -> ASPath:/StbM/StbM/TD_Vehicle"));
  }

  @Test
  public void canInfoCollectorRules()
  {
    // Empty in-memory database; triggerings are created by type and short name, and their
    // attributes are set by attribute name.
    ITresosDB db = TresosDBFactory.getInstance().createDatabase();
    ICanFrameTriggering std = db.create(ICanFrameTriggering.class, "Std", null);
    db.set(std, "CanAddressingMode", CanAdressingModeType.STANDARD);
    db.set(std, "Identifier", 0x120L);
    ICanFrameTriggering ranged = db.create(ICanFrameTriggering.class, "Ranged", null);
    db.set(ranged, "CanAddressingMode", CanAdressingModeType.STANDARD);
    db.set(ranged, "Identifier", 0x300L);
    // The range has no name; it only takes effect once it is attached to ranged as its
    // RxIdentifierRange.
    IRxIdentifierRange range = db.create(IRxIdentifierRange.class, null, null);
    db.set(range, "LowerCanId", 0x200L);
    db.set(range, "UpperCanId", 0x2FFL);
    db.set(ranged, "RxIdentifierRange", range);
    ICanFrameTriggering ext = db.create(ICanFrameTriggering.class, "Ext", null);
    db.set(ext, "CanAddressingMode", CanAdressingModeType.EXTENDED);
    db.set(ext, "Identifier", 0x100L);

    // an rx identifier range overrides the identifier; several triggerings span from the lowest to the highest id
    Pair<Long, Long> rangeOfRanged = CanInfoCollector.getCanIdRangeOfCanFT(ranged);
    // The range 0x200..0x2FF replaces ranged's own identifier 0x300, which even lies outside it.
    assertEquals(Long.valueOf(0x200L), rangeOfRanged.getFirst());
    assertEquals(Long.valueOf(0x2FFL), rangeOfRanged.getLast());
    // Span of std 0x120, ranged 0x200..0x2FF and ext 0x100: the lowest id, 0x100, comes from the
    // extended ext, and the highest, 0x2FF, from the range's upper end, not from ranged's
    // identifier 0x300.
    Pair<Long, Long> span = CanInfoCollector.getCanIdRangeOfCanFTs(Arrays.asList(std, ranged, ext));
    assertEquals(Long.valueOf(0x100L), span.getFirst());
    assertEquals(Long.valueOf(0x2FFL), span.getLast());
    // An empty list still yields a pair, but its first element is null.
    assertEquals(null, CanInfoCollector.getCanIdRangeOfCanFTs(Collections.emptyList()).getFirst());

    // std and ranged are both STANDARD; std together with the EXTENDED ext counts as inconsistent.
    assertTrue(CanInfoCollector.areCanIdTypesConsistent(Arrays.asList(std, ranged)));
    assertFalse(CanInfoCollector.areCanIdTypesConsistent(Arrays.asList(std, ext)));

    // unset frame behaviours are CAN 2.0
    assertEquals(CanFrameRxBehaviorEnum.CAN20, CanInfoCollector.getFrameRxBehavior(std));
    assertEquals(CanFrameTxBehaviorEnum.CAN20, CanInfoCollector.getFrameTxBehavior(std));

    // hardware objects: rx ones do not depend on CAN FD, no addressing mode means standard
    assertEquals("HOH_0", new CanHohInfo(null, CommunicationDirectionType.IN, CanFrameRxBehaviorEnum.CANFD).getName());
    assertEquals("HOH_1", new CanHohInfo(CanAdressingModeType.EXTENDED, CommunicationDirectionType.IN, null).getName());
    assertEquals("HOH_2", new CanHohInfo(CanAdressingModeType.STANDARD, CommunicationDirectionType.OUT, null).getName());
    // Transmit objects start at HOH_2; extended CAN FD transmit is HOH_5, and canIf() shows a
    // standard FD transmit PDU buffered in HOH_4.
    assertEquals("HOH_5", new CanHohInfo(CanAdressingModeType.EXTENDED, CommunicationDirectionType.OUT, CanFrameTxBehaviorEnum.CANFD).getName());
    // Receive objects report the type Hrh, and transmit objects the CanObjectType TRANSMIT, as in
    // the lines checked by can().
    assertEquals("Hrh", new CanHohInfo(CanAdressingModeType.EXTENDED, CommunicationDirectionType.IN, null).getHohType());
    assertEquals("TRANSMIT", new CanHohInfo(CanAdressingModeType.EXTENDED, CommunicationDirectionType.OUT, null).getCanObjectType());

    // The flag is read from the map under CanCanIfBufferAssignment: DefaultBufAssignment gives
    // true, None gives false.
    assertTrue(CanInfoCollector.createDefaultBufAss(Collections.singletonMap("CanCanIfBufferAssignment", "DefaultBufAssignment")));
    assertFalse(CanInfoCollector.createDefaultBufAss(Collections.singletonMap("CanCanIfBufferAssignment", "None")));
  }
}
