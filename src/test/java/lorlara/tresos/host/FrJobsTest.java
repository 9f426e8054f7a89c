/*
 * Runs the FlexRay jobs (Fr, FrIf, FrSM, FrNm, FrTp, FrArTp, FrTSyn) through Launcher.run on text
 * descriptions for ECU1 and checks exact configuration and status lines. Several tests also pin
 * the number of status lines, so any new message breaks them. Description variants are written by
 * the tests into JUnit temporary directories with Files.write. The later tests build small models
 * in a fresh ITresosDB through create, then check the rules of FlexRayInfoCollectorGeneric,
 * FlexRayInfoCollector and NmInfoCollector directly. bccr and nodes build the argument and
 * expected-value shapes those helpers use.
 */
package lorlara.tresos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance.SlotBCCR;
import lorlara.tresos.configurators.internal.transformer.helpers.FlexRayInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.FlexRayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.ITresosDB;
import lorlara.tresos.tresosdb.api.model.v2.factory.TresosDBFactory;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IReferrable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication.IFlexrayAbsolutelyScheduledTiming;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication.IFlexrayFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.FlexrayChannelName;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.CycleRepetitionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICycleCounter;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICycleRepetition;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;

public class FrJobsTest
{
  private static final Path FR = Paths.get("src/test/resources/descriptions/fr.txt");

  private static final Path FRIF = Paths.get("src/test/resources/descriptions/frif.txt");

  private static final Path FRNM = Paths.get("src/test/resources/descriptions/frnm.txt");

  private static final Path FRTP = Paths.get("src/test/resources/descriptions/frtp.txt");

  private static final Path FRARTP = Paths.get("src/test/resources/descriptions/frartp.txt");

  private static final Path FRTSYN = Paths.get("src/test/resources/descriptions/frtsyn.txt");

  /**
   * In the default Fr output FrMultipleConfiguration appears twice; the 4.2.1 test checks the
   * single-segment form against this prefix.
   */
  private static final String FR_CTRL = "/Fr/FrMultipleConfiguration/FrMultipleConfiguration/FrController";

  private static final String FRIF_CFG = "/FrIf/FrIfConfig/FrIfConfig";

  private static final String FRNM_CHN = "/FrNm/FrNmChannelConfig/FrNmChannelConfig/FrNmChannel";

  private static final String FRTP_CFG = "/FrTp/FrTpMultipleConfig/FrTpMultipleConfig";

  /**
   * Unlike the other prefixes, the FrArTp path has no doubled configuration segment.
   */
  private static final String FRARTP_CHN = "/FrArTp/FrArTpMultipleConfig/FrArTpChannel";

  private static final String FRTSYN_GTD = "/FrTSyn/FrTSynGlobalTimeDomain";


  /**
   * The casts matter because Pair equality compares boxed values, and an Integer never equals a
   * Short, so expected sets built with ints would not match the helpers' results.
   */
  private static Pair<Short, Short> bccr(int bc, int cr)
  {
    return new Pair<>((short) bc, (short) cr);
  }

  /**
   * members alternates attribute name and value, for example "SlotID", 7L; an odd count reads past
   * the array end and throws, and a non-String name fails the cast. name may be null, as for the
   * cycle objects below.
   */
  private static <T extends IEntity> T create(ITresosDB db, Class<T> type, String name, Object... members)
  {
    T e = db.create(type, name, null);
    for (int i = 0; i < members.length; i += 2)
    {
      // Each attribute is set in the order given.
      db.set(e, (String) members[i], members[i + 1]);
    }
    return e;
  }

  @Test
  public void fr() throws Exception
  {
    // The same description gives two controllers with different channels and timing, so each check
    // names which controller it covers.
    Launcher.Run run = Launcher.run("Fr", FR, "ECU1");
    List<String> lines = run.configLines();
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl1/FrPChannels = FR_CHANNEL_AB"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl2/FrPChannels = FR_CHANNEL_B"));
    // microtick duration 200 ns and 25 ns, samples per microtick 2 and 1
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl1/FrPdMicrotick = T200NS"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl2/FrPdMicrotick = T25NS"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl1/FrPSamplesPerMicrotick = N2SAMPLES"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl2/FrPSamplesPerMicrotick = N1SAMPLES"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl1/FrPKeySlotId = 5"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl1/FrPSecondKeySlotId = 6"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl1/FrPWakeupChannel = FR_CHANNEL_B"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl2/FrPOffsetCorrectionStart = 3000"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl2/FrPPayloadLengthDynMax = 64"));
    assertTrue(lines.contains(FR_CTRL + "/FrCtrl2/FrAbsoluteTimer/FrAbsoluteTimer = (container)"));
    // The message quotes the full controller path, so a change to FR_CTRL or the wording breaks
    // this check.
    assertTrue(run.statusLines().contains("INFO CMTC_7: Could not set the parameter FrPKeySlotId at " + FR_CTRL
      + "/FrCtrl2 from the system description."));
    // The warning names only the rejected value, not the controller it belongs to.
    assertTrue(run.statusLines().contains("WARNING CMTC_13: The parameter FrPWakeupChannel has the invalid value FR_CHANNEL_A."));
  }

  @Test
  public void asr42FrWithoutMultipleConfigurationListFrom421(@TempDir Path dir) throws Exception
  {
    // The module line goes to index 0, so it comes before every other line of the copy.
    List<String> text = new ArrayList<>(Files.readAllLines(FR));
    text.add(0, "module Fr 4.2.1");
    Path file = Files.write(dir.resolve("fr421.txt"), text);
    // The asr42.Fr job with a 4.2.1 module line writes FrMultipleConfiguration once; the second
    // assertion makes sure the doubled form is not also present.
    List<String> lines = Launcher.run("asr42.Fr", file, "ECU1").configLines();
    assertTrue(lines.contains("/Fr/FrMultipleConfiguration/FrController/FrCtrl1/FrPKeySlotId = 5"));
    assertFalse(lines.contains(FR_CTRL + "/FrCtrl1/FrPKeySlotId = 5"));
  }

  @Test
  public void frIf() throws Exception
  {
    Launcher.Run run = Launcher.run("FrIf", FRIF, "ECU1");
    List<String> lines = run.configLines();
    // FrCluster1 and FrCluster2 differ in bit time source, channels and controller, so each checks
    // a different derivation.
    String clst1 = FRIF_CFG + "/FrIfCluster/FrCluster1";
    String clst2 = FRIF_CFG + "/FrIfCluster/FrCluster2";
    // bit time 100 ns given, 200 ns from the speed of 5000 kbit/s
    assertTrue(lines.contains(clst1 + "/FrIfGdBit = T100NS"));
    assertTrue(lines.contains(clst2 + "/FrIfGdBit = T200NS"));
    assertTrue(lines.contains(clst1 + "/FrIfGdSampleClockPeriod = T12_5NS"));
    assertTrue(lines.contains(clst2 + "/FrIfGdSampleClockPeriod = T25NS"));
    assertTrue(lines.contains(clst1 + "/FrIfGChannels = FR_CHANNEL_AB"));
    assertTrue(lines.contains(clst2 + "/FrIfGChannels = FR_CHANNEL_A"));
    assertTrue(lines.contains(clst1 + "/FrIfGMacroPerCycle = 5000"));
    assertTrue(lines.contains(clst1 + "/FrIfController/FrCtrl1/FrIfFrCtrlRef = -> ASPath:/Fr/Fr/FrMultipleConfiguration/FrCtrl1"));
    // Frame1 in static slot 5 on both channels: one triggering on channel AB
    String ft1 = clst1 + "/FrIfController/FrCtrl1/FrIfFrameTriggering/tFrame1_5AB0104T";
    // The merged triggering gets the combined channel value FRIFCHANNEL_AB, and the absence check
    // below shows no B-only triggering is left.
    assertTrue(lines.contains(ft1 + "/FrIfChannel = FRIF_CHANNEL_AB"));
    assertTrue(lines.contains(ft1 + "/FrIfBaseCycle = 1"));
    assertTrue(lines.contains(ft1 + "/FrIfCycleRepetition = 4"));
    assertFalse(lines.stream().anyMatch(l -> l.contains("tFrame1_5B")));
    // Frame2 is received on channel B only, with cycle repetition 64, message id 12 and an LSdu
    // length of 32.
    String ft2 = clst1 + "/FrIfController/FrCtrl1/FrIfFrameTriggering/tFrame2_70B0364R";
    assertTrue(lines.contains(ft2 + "/FrIfChannel = FRIF_CHANNEL_B"));
    assertTrue(lines.contains(ft2 + "/FrIfCycleRepetition = 64"));
    assertTrue(lines.contains(ft2 + "/FrIfMessageId = 12"));
    assertTrue(lines.contains(ft2 + "/FrIfLSduLength = 32"));
    assertTrue(lines.contains(clst2 + "/FrIfController/FrCtrl2/FrIfFrameTriggering/tFrame3_3A0001T/FrIfSlotId = 3"));
    // The PDU placement inside fFrame1: offset 2 and update bit offset 11.
    String pdus = FRIF_CFG + "/FrIfFrameStructure/fFrame1/FrIfPdusInFrame/pPduTx";
    assertTrue(lines.contains(pdus + "/FrIfPduOffset = 2"));
    assertTrue(lines.contains(pdus + "/FrIfPduUpdateBitOffset = 11"));
    // Received PDUs are indicated to PDUR.
    assertTrue(lines.contains(FRIF_CFG + "/FrIfPdu/pPduRx/FrIfPduDirection/FrIfRxPdu/FrIfUserRxIndicationUL = PDUR"));
    assertTrue(run.statusLines().contains("INFO CMTC_7: Could not set the parameter FrIfPayloadPreamble at " + clst2
      + "/FrIfController/FrCtrl2/FrIfFrameTriggering/tFrame3_3A0001T from the system description."));
    // Exactly one status line: the payload preamble of Frame3 is the only value the description
    // lacks.
    assertEquals(1, run.statusLines().size());
  }

  @Test
  public void frSM() throws Exception
  {
    // FrSM reads the FrIf description, so its clusters are the same as in frIf.
    Launcher.Run run = Launcher.run("FrSM", FRIF, "ECU1");
    List<String> lines = run.configLines();
    String clst = "/FrSM/FrSMConfig/FrSMConfig/FrSMCluster";
    assertTrue(lines.contains(clst + "/FrCluster1/FrSMFrIfClusterRef = -> ASPath:/FrIf/FrIf/FrIfConfig/FrCluster1"));
    assertTrue(lines.contains(clst + "/FrCluster2/FrSMComMNetworkHandleRef = -> ASPath:/ComM/ComM/ComMConfigSet/FrCluster2"));
    // the CAN cluster of the ECU is no FrSM cluster
    assertFalse(lines.stream().anyMatch(l -> l.contains("CanCluster")));
    // FrSM reports nothing for this description.
    assertTrue(run.statusLines().isEmpty());
  }

  @Test
  public void frNm() throws Exception
  {
    Launcher.Run run = Launcher.run("FrNm", FRNM, "ECU1");
    List<String> lines = run.configLines();
    String ids1 = FRNM_CHN + "/NmCluster1/FrNmChannelIdentifiers";
    String ids2 = FRNM_CHN + "/NmCluster2/FrNmChannelIdentifiers";
    // The channel handle of an NM cluster refers to the FrIf cluster.
    assertTrue(lines.contains(ids1 + "/FrNmChannelHandle = -> ASPath:/FrIf/FrIf/FrIfConfig/FrCluster1"));
    assertTrue(lines.contains(ids1 + "/FrNmNodeId = 21"));
    assertTrue(lines.contains(ids2 + "/FrNmNodeId = 22"));
    assertTrue(lines.contains(ids1 + "/FrNmTxPdu/NmPduTx1/FrNmTxPduContainsData = true"));
    assertTrue(lines.contains(ids1 + "/FrNmRxPdu/NmPduRx1/FrNmRxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/NmPduRx1"));
    assertTrue(lines.contains(ids2 + "/FrNmRxPdu/NmPduRx2/FrNmRxPduContainsData = true"));
    // Only NmCluster2 is checked for schedule variant 2 and the car wake-up position.
    assertTrue(lines.contains(ids2 + "/FrNmPduScheduleVariant = FRNM_PDU_SCHEDULE_VARIANT_2"));
    // car wake-up bit position 13: byte 1, bit 5
    assertTrue(lines.contains(ids2 + "/FrNmCarWakeUpBitPosition = 5"));
    assertTrue(lines.contains(ids2 + "/FrNmCarWakeUpBytePosition = 1"));
    assertTrue(lines.contains(FRNM_CHN + "/NmCluster1/FrNmChannelTiming/FrNmDataCycle = FRNM_CYCLE_VALUE_4"));
    assertTrue(lines.contains(FRNM_CHN + "/NmCluster2/FrNmChannelTiming/FrNmVotingCycle = FRNM_CYCLE_VALUE_16"));
    // ready sleep time 20 ms = 4 cycles of 5 ms = 2 repetitions of 2 cycles: count 2 - 1
    assertTrue(lines.contains(FRNM_CHN + "/NmCluster1/FrNmChannelTiming/FrNmReadySleepCnt = 1"));
    // NmCluster2 gets no ready sleep count, because its count is not an integer; the warning below
    // reports this.
    assertFalse(lines.stream().anyMatch(l -> l.startsWith(FRNM_CHN + "/NmCluster2/FrNmChannelTiming/FrNmReadySleepCnt")));
    String features = "/FrNm/FrNmGlobalConfig/FrNmGlobalFeatures";
    // These global features come from the description as a whole, not from one cluster.
    assertTrue(lines.contains(features + "/FrNmDualChannelPduEnable = true"));
    assertTrue(lines.contains(features + "/FrNmRepeatMessageBitEnabled = true"));
    assertTrue(lines.contains(features + "/FrNmControlBitVectorEnabled = true"));
    assertTrue(lines.contains(features + "/FrNmPnResetTime = 2.5"));
    assertTrue(lines.contains("/FrNm/FrNmGlobalConfig/FrNmGlobalProperties/FrNmMainAcrossFrCycle = true"));
    assertTrue(run.statusLines().contains("WARNING FRNMTRANSFORMER_11: The ready sleep count in " + FRNM_CHN
      + "/NmCluster2/FrNmChannelTiming is not an integer."));
    // The non-integer ready sleep count is the only status.
    assertEquals(1, run.statusLines().size());
  }

  @Test
  public void frTp() throws Exception
  {
    Launcher.Run run = Launcher.run("FrTp", FRTP, "ECU1");
    List<String> lines = run.configLines();
    // Connections are numbered in order from _0, so adding or joining connections shifts these
    // names.
    String conn0 = FRTP_CFG + "/FrTpConnection/FrTpConnection_0";
    String conn1 = FRTP_CFG + "/FrTpConnection/FrTpConnection_1";
    assertTrue(lines.contains(conn0 + "/FrTpConCtrlRef = -> ASPath:/FrTp/FrTp/FrTpMultipleConfig/ConnCtrl1"));
    assertTrue(lines.contains(conn0 + "/FrTpTxSdu/FrTpTxSduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DiagReq"));
    // Local address 16 and remote address 32 of the request connection.
    assertTrue(lines.contains(conn0 + "/FrTpLa = 16"));
    assertTrue(lines.contains(conn0 + "/FrTpRa = 32"));
    assertTrue(lines.contains(conn1 + "/FrTpRxSdu/FrTpRxSduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DiagResp"));
    assertTrue(lines.contains(conn1 + "/FrTpRa = 32"));
    // Connection controls keep their own names, with acknowledge types FRTP_ACK_WITH_RT and
    // FRTP_NO.
    assertTrue(lines.contains(FRTP_CFG + "/FrTpConnectionControl/ConnCtrl1/FrTpAckType = FRTP_ACK_WITH_RT"));
    assertTrue(lines.contains(FRTP_CFG + "/FrTpConnectionControl/ConnCtrl2/FrTpAckType = FRTP_NO"));
    assertTrue(lines.contains(FRTP_CFG + "/FrTpConnectionControl/ConnCtrl2/FrTpSCexp = 3"));
    // Pools are named after the PDU traffic they carry with a _Tx or _Rx suffix.
    assertTrue(lines.contains(FRTP_CFG + "/FrTpTxPduPool/PoolReqData_Tx/FrTpTxPdu/NPdu1 = (container)"));
    assertTrue(lines.contains(FRTP_CFG + "/FrTpRxPduPool/PoolRespData_Rx/FrTpRxPdu/NPdu3 = (container)"));
    assertTrue(lines.contains("/FrTp/FrTpGeneral/FrTpMainFuncCycle = 0.005"));
    assertTrue(lines.contains("/FrTp/FrTpGeneral/FrTpTransmitCancellation = true"));
    // conn1 has two receivers and no multicast connection: it gets the warning and loses its local
    // address, as the last check shows.
    assertTrue(run.statusLines().contains("WARNING FRTPTRANSFORMER_1: The SDU " + conn1
      + " has multiple receivers but no multicast connection."));
    assertFalse(lines.stream().anyMatch(l -> l.startsWith(conn1 + "/FrTpLa")));
  }

  @Test
  public void frTpJoinsDirectAndReversedConnection(@TempDir Path dir) throws Exception
  {
    // ECU2 answers ECU1 alone, with the connection control and bandwidth limitation of the request
    List<String> text = new ArrayList<>();
    // Only lines equal to these three exact texts are replaced; every other line is copied. If the
    // file text changes, the copy stays the same and the assertions below fail.
    for (String line : Files.readAllLines(FRTP))
    {
      // One receiver, the request's connection control and bandwidth limitation make the response
      // the reverse of the request.
      text.add(line.equals("conn2.receivers = node1, node3") ? "conn2.receivers = node1"
        : line.equals("conn2.tpConnectionControl = ctl2") ? "conn2.tpConnectionControl = ctl1"
        : line.equals("conn2.bandwidthLimitation = false") ? "conn2.bandwidthLimitation = true" : line);
    }
    // Files.write returns the path it wrote, which goes straight to the run.
    Launcher.Run run = Launcher.run("FrTp", Files.write(dir.resolve("frtp-pair.txt"), text), "ECU1");
    List<String> lines = run.configLines();
    String conn0 = FRTP_CFG + "/FrTpConnection/FrTpConnection_0";
    assertTrue(lines.contains(conn0 + "/FrTpTxSdu/FrTpTxSduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DiagReq"));
    assertTrue(lines.contains(conn0 + "/FrTpRxSdu/FrTpRxSduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DiagResp"));
    // The response is joined into FrTpConnection_0, so there is no second connection container.
    assertFalse(lines.contains(FRTP_CFG + "/FrTpConnection/FrTpConnection_1 = (container)"));
    // the pools of both connections: flow control of the request and data of the response received
    String rxPool = lines.stream().filter(l -> l.startsWith(conn0 + "/FrTpRxPduPoolRef")).findFirst().get();
    // The line found is the reference '.../FrTpRxPduPoolRef = -> ASPath:.../Name'; the last '/'
    // falls inside the value, so the substring is the pool's short name. get() throws if there is
    // no reference.
    String rxPoolName = rxPool.substring(rxPool.lastIndexOf('/') + 1);
    assertTrue(lines.contains(FRTP_CFG + "/FrTpRxPduPool/" + rxPoolName + "/FrTpRxPdu/NPdu2 = (container)"));
    assertTrue(lines.contains(FRTP_CFG + "/FrTpRxPduPool/" + rxPoolName + "/FrTpRxPdu/NPdu3 = (container)"));
    // With the response joined, the multicast warning of frTp is gone.
    assertTrue(run.statusLines().isEmpty());
  }

  @Test
  public void frArTp() throws Exception
  {
    Launcher.Run run = Launcher.run("FrArTp", FRARTP, "ECU1");
    List<String> lines = run.configLines();
    String chn0 = FRARTP_CHN + "/FrArTpChannel_0";
    String chn1 = FRARTP_CHN + "/FrArTpChannel_1";
    assertTrue(lines.contains(chn0 + "/FrArTpAckType = FRARTP_ACK_WITH_RT"));
    // The two channels differ in address type (FRARTP_TB and FRARTP_OB) and in the values checked
    // below.
    assertTrue(lines.contains(chn0 + "/FrArTpAdrType = FRARTP_TB"));
    assertTrue(lines.contains(chn1 + "/FrArTpAdrType = FRARTP_OB"));
    assertTrue(lines.contains(chn0 + "/FrArTpLm = FRARTP_ISO"));
    assertTrue(lines.contains(chn1 + "/FrArTpMaxWft = 9"));
    // request and response between the same addresses form one connection
    String connA = chn0 + "/FrArTpConnection/ConnReqA";
    assertTrue(lines.contains(connA + "/FrArTpTxSdu/FrArTpTxSduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/ReqA"));
    assertTrue(lines.contains(connA + "/FrArTpRxSdu/FrArTpRxSduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/RespA"));
    // ConnReqA holds both the request and the response SDU, with local address 17 and remote
    // address 34.
    assertTrue(lines.contains(connA + "/FrArTpLa = 17"));
    assertTrue(lines.contains(connA + "/FrArTpRa = 34"));
    // The response does not form a connection of its own.
    assertFalse(lines.contains(chn0 + "/FrArTpConnection/ConnRespA = (container)"));
    String connC = chn1 + "/FrArTpConnection/ConnReqC";
    // ConnReqC on the second channel has multiple receivers, with remote address 127.
    assertTrue(lines.contains(connC + "/FrArTpMultRec = true"));
    assertTrue(lines.contains(connC + "/FrArTpRa = 127"));
    assertTrue(lines.contains(chn0 + "/FrArTpPdu/ArNPdu1/FrArTpPduDirection = FRARTP_TX"));
    assertTrue(lines.contains(chn1 + "/FrArTpPdu/ArNPdu4/FrArTpPduDirection = FRARTP_RX"));
    // ArNPdu3 does not appear on channel 0.
    assertFalse(lines.contains(chn0 + "/FrArTpPdu/ArNPdu3 = (container)"));
    // FrArTpLm is left unset on channel 1 only; channel 0 gets FRARTP_ISO.
    assertTrue(run.statusLines().contains("INFO CMTC_7: Could not set the parameter FrArTpLm at " + chn1
      + " from the system description."));
    // The only status line is the missing FrArTpLm.
    assertEquals(1, run.statusLines().size());
  }

  @Test
  public void frTSyn() throws Exception
  {
    Launcher.Run run = Launcher.run("FrTSyn", FRTSYN, "ECU1");
    List<String> lines = run.configLines();
    String gtd1 = FRTSYN_GTD + "/FrTimeDomain1";
    String gtd2 = FRTSYN_GTD + "/FrTimeDomain2";
    // Domain id 3 and network segment id 8 come from different domains.
    assertTrue(lines.contains(gtd1 + "/FrTSynGlobalTimeDomainId = 3"));
    assertTrue(lines.contains(gtd2 + "/FrTSynGlobalTimeNetworkSegmentId = 8"));
    // the time of domain 1 comes through the gateway from domain 2
    assertTrue(lines.contains(gtd1 + "/FrTSynSynchronizedTimeBaseRef = -> ASPath:/StbM/StbM/FrTimeDomain2"));
    // Both domains refer to the StbM time base of FrTimeDomain2.
    assertTrue(lines.contains(gtd2 + "/FrTSynSynchronizedTimeBaseRef = -> ASPath:/StbM/StbM/FrTimeDomain2"));
    String master = gtd1 + "/FrTSynGlobalTimeMaster";
    // '@SHORT-NAME' lines give a container's short name, here the master's name FrMaster1.
    assertTrue(lines.contains(master + "@SHORT-NAME = FrMaster1"));
    assertTrue(lines.contains(master + "/FrTSynGlobalTimeTxCrcSecured = CRC_SUPPORTED"));
    assertTrue(lines.contains(master + "/FrTSynGlobalTimeTxPeriod = 0.1"));
    assertTrue(lines.contains(master + "/FrTSynGlobalTimeMasterPdu/FrTSynGlobalTimePduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/TimeSyncPdu1"));
    // Domain 1 is master here, so it gets no slave container.
    assertFalse(lines.contains(gtd1 + "/FrTSynGlobalTimeSlave = (container)"));
    String slave = gtd2 + "/FrTSynGlobalTimeSlave";
    assertTrue(lines.contains(slave + "/FrTSynGlobalTimeSlavePdu/FrTSynGlobalTimePduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/TimeSyncPdu2"));
    assertTrue(lines.contains(slave + "/FrTSynGlobalTimeSequenceCounterJumpWidth = 6"));
    String ofs = gtd1 + "/FrTSynGlobalTimeOfsDataIDList/FrTSynGlobalTimeOfsDataIDListElement/Element_2";
    // Element_2 carries its own index 2 and the value 13.
    assertTrue(lines.contains(ofs + "/FrTSynGlobalTimeOfsDataIDListIndex = 2"));
    assertTrue(lines.contains(ofs + "/FrTSynGlobalTimeOfsDataIDListValue = 13"));
    assertTrue(lines.contains(gtd2 + "/FrTSynGlobalTimeSyncDataIDList/FrTSynGlobalTimeSyncDataIDListElement/Element_3"
      + "/FrTSynGlobalTimeSyncDataIDListValue = 34"));
    // Domain 2 gets no offset data ID list.
    assertFalse(lines.contains(gtd2 + "/FrTSynGlobalTimeOfsDataIDList = (container)"));
    // The slave cannot take FrTSynRxCrcValidated from the description; that is the only status.
    assertTrue(run.statusLines().contains("INFO CMTC_7: Could not set the parameter FrTSynRxCrcValidated at " + slave
      + " from the system description."));
    assertEquals(1, run.statusLines().size());
  }

  @Test
  public void cycleRepetitionsReduceToEqualSlots()
  {
    // (bc, cr) and (bc + cr/2, cr) become (bc, cr/2), down to every cycle
    Set<Pair<Short, Short>> in = new LinkedHashSet<>(Arrays.asList(bccr(1, 4), bccr(3, 4), bccr(0, 8), bccr(4, 8),
      bccr(2, 8), bccr(6, 8), bccr(5, 16)));
    // Trace: (1,4)+(3,4) gives (1,2); (0,8)+(4,8) gives (0,4); (2,8)+(6,8) gives (2,4);
    // (0,4)+(2,4) gives (0,2); (0,2)+(1,2) gives (0,1). (5,16) stays because (13,16) is missing.
    // Set equality ignores order.
    assertEquals(new LinkedHashSet<>(Arrays.asList(bccr(0, 1), bccr(5, 16))), FlexRayInfoCollectorGeneric.reduceBCCRList(in));
    // cycles that do not complete each other stay
    Set<Pair<Short, Short>> apart = new LinkedHashSet<>(Arrays.asList(bccr(1, 4), bccr(2, 4), bccr(0, 2)));
    // No pair has its partner: (1,4) would need (3,4), (0,2) would need (1,2), and (2,4) would
    // need (0,4). So all three stay, even though (2,4) falls on cycles of (0,2).
    assertEquals(apart, FlexRayInfoCollectorGeneric.reduceBCCRList(apart));
    // sawtooth bit 7 is the first monotone bit of byte 0, sawtooth bit 12 the monotone bit 11
    assertEquals(0, FlexRayInfoCollectorGeneric.getMonotoneFromSawtooth(7));
    // All three values fit 8 * (s / 8) + 7 - s % 8: 12 is byte 1, bit 4, so 8 + 3 = 11.
    assertEquals(7, FlexRayInfoCollectorGeneric.getMonotoneFromSawtooth(0));
    assertEquals(11, FlexRayInfoCollectorGeneric.getMonotoneFromSawtooth(12));
  }

  @Test
  public void slotsAndCyclesOfFrameTriggering()
  {
    // A fresh in-memory database per test, so objects from other tests cannot leak in.
    ITresosDB db = TresosDBFactory.getInstance().createDatabase();
    ICycleRepetition cr1 = create(db, ICycleRepetition.class, null, "BaseCycle", 1L, "CycleRepetition", CycleRepetitionType.CYCLEREPETITION4);
    ICycleRepetition cr3 = create(db, ICycleRepetition.class, null, "BaseCycle", 3L, "CycleRepetition", CycleRepetitionType.CYCLEREPETITION4);
    // A base cycle of 64 is outside the cycles 0 to 63 that the expected (9, 64) below implies.
    ICycleRepetition outOfRange = create(db, ICycleRepetition.class, null, "BaseCycle", 64L, "CycleRepetition",
      CycleRepetitionType.CYCLEREPETITION1);
    ICycleCounter counter = create(db, ICycleCounter.class, null, "CycleCounter", 9L);
    // Five timings: slot 7 twice, slot 8 with a fixed cycle counter, slot 9 with the base cycle
    // out of range, and one timing with no SlotID.
    IFlexrayFrameTriggering ft = create(db, IFlexrayFrameTriggering.class, "Ft", "AbsolutelyScheduledTimings", Arrays.asList(
      create(db, IFlexrayAbsolutelyScheduledTiming.class, null, "SlotID", 7L, "CommunicationCycle", cr1),
      create(db, IFlexrayAbsolutelyScheduledTiming.class, null, "SlotID", 7L, "CommunicationCycle", cr3),
      create(db, IFlexrayAbsolutelyScheduledTiming.class, null, "SlotID", 8L, "CommunicationCycle", counter),
      create(db, IFlexrayAbsolutelyScheduledTiming.class, null, "SlotID", 9L, "CommunicationCycle", outOfRange),
      create(db, IFlexrayAbsolutelyScheduledTiming.class, null, "CommunicationCycle", cr1)));
    Map<Long, Set<Pair<Short, Short>>> expected = new LinkedHashMap<>();
    // Slot 7's (1,4) and (3,4) reduce to (1,2), the same rule as reduceBCCRList.
    expected.put(7L, new LinkedHashSet<>(Arrays.asList(bccr(1, 2))));
    // The cycle counter 9 becomes a single cycle out of 64.
    expected.put(8L, new LinkedHashSet<>(Arrays.asList(bccr(9, 64))));
    // Slot 9 keeps its key with an empty set, and the timing with no SlotID gets no key; map
    // equality ignores insertion order.
    expected.put(9L, new LinkedHashSet<>());
    assertEquals(expected, FlexRayInfoCollector.getSlotBCCRMapFromFlexRayFrameTriggering(ft));
  }

  @Test
  public void frameInstancesMergeOnlyOnOtherChannelWithSameTriggeringAttributes()
  {
    ITresosDB db = TresosDBFactory.getInstance().createDatabase();
    // The mangler casts each id to IReferrable and uses its short name, so any id passed must be
    // referrable.
    INameMangler nm = id -> ((IReferrable) id).getShortName();
    IFrame frame = create(db, IFrame.class, "Frame");
    IFlexrayPhysicalChannel chA = create(db, IFlexrayPhysicalChannel.class, "ChA", "ChannelName", FlexrayChannelName.CHANNELA);
    IFlexrayPhysicalChannel chB = create(db, IFlexrayPhysicalChannel.class, "ChB", "ChannelName", FlexrayChannelName.CHANNELB);
    IFlexrayPhysicalChannel noName = create(db, IFlexrayPhysicalChannel.class, "ChX");
    // The one slot shared by all instances except the last one below, which changes only its last
    // two arguments.
    SlotBCCR slot = new SlotBCCR(5, 0, 1);
    List<SlotBCCR> slots = Arrays.asList(slot);
    IFlexrayFrameTriggering ftA = create(db, IFlexrayFrameTriggering.class, "FtA", "Frame", frame, "PhysicalChannel", chA, "MessageId", 3L);
    IFlexrayFrameTriggering ftB = create(db, IFlexrayFrameTriggering.class, "FtB", "Frame", frame, "PhysicalChannel", chB, "MessageId", 3L);
    IFlexrayFrameTriggering ftA2 = create(db, IFlexrayFrameTriggering.class, "FtA2", "Frame", frame, "PhysicalChannel", chA, "MessageId", 3L);
    IFlexrayFrameTriggering ftB4 = create(db, IFlexrayFrameTriggering.class, "FtB4", "Frame", frame, "PhysicalChannel", chB, "MessageId", 4L);
    CommunicationDirectionType out = CommunicationDirectionType.OUT;
    FlexrayFrameInstance a = new FlexrayFrameInstance(ftA, out, slots, nm);
    // Same frame, message id, direction and slot on the other channel: mergeable.
    assertTrue(FlexRayInfoCollector.areMergeableFrameInstsOnSlotBCCR(a, new FlexrayFrameInstance(ftB, out, slots, nm), slot));
    // The same channel A blocks merging even with equal attributes.
    assertFalse(FlexRayInfoCollector.areMergeableFrameInstsOnSlotBCCR(a, new FlexrayFrameInstance(ftA2, out, slots, nm), slot));
    // Message id 4 against 3 blocks merging.
    assertFalse(FlexRayInfoCollector.areMergeableFrameInstsOnSlotBCCR(a, new FlexrayFrameInstance(ftB4, out, slots, nm), slot));
    // Direction IN against OUT blocks merging.
    assertFalse(FlexRayInfoCollector.areMergeableFrameInstsOnSlotBCCR(a,
      new FlexrayFrameInstance(ftB, CommunicationDirectionType.IN, slots, nm), slot));
    // A different slot list blocks merging.
    assertFalse(FlexRayInfoCollector.areMergeableFrameInstsOnSlotBCCR(a,
      new FlexrayFrameInstance(ftB, out, Arrays.asList(new SlotBCCR(5, 1, 2)), nm), slot));
    assertEquals(FlexRayInfoCollector.FLEXRAY_CHANNEL_B, FlexRayInfoCollector.getChannelId(chB));
    // A channel with no ChannelName gets -1.
    assertEquals(-1, FlexRayInfoCollector.getChannelId(noName));
  }

  @Test
  public void nmSettingsOfClusterEcuAndNodes()
  {
    ITresosDB db = TresosDBFactory.getInstance().createDatabase();
    // The ECU enables node detection and disables node id; only cluster C1 sets its own node
    // detection, to false.
    INmEcu nmEcu = create(db, INmEcu.class, "NmEcu", "NmNodeDetectionEnabled", true, "NmNodeIdEnabled", false);
    IFlexrayNmCluster overrides = create(db, IFlexrayNmCluster.class, "C1", "NmNodeDetectionEnabled", false);
    IFlexrayNmCluster unset = create(db, IFlexrayNmCluster.class, "C2");
    // the cluster's value comes before the ECU's, the ECU's stands in for a missing one
    assertEquals(Boolean.FALSE, NmInfoCollector.getNmNodeDetectionEnabled(overrides, nmEcu));
    // C2 sets nothing, so both of the ECU's values come through.
    assertEquals(Boolean.TRUE, NmInfoCollector.getNmNodeDetectionEnabled(unset, nmEcu));
    assertEquals(Boolean.FALSE, NmInfoCollector.getNmNodeIdEnabled(unset, nmEcu));
    // With no cluster value and a null ECU, the result is null, not false.
    assertNull(NmInfoCollector.getNmNodeDetectionEnabled(unset, null));

    // passive mode: false if any node says false, true only if all nodes say true
    INmNode on = create(db, IFlexrayNmNode.class, "On", "NmPassiveModeEnabled", true);
    INmNode off = create(db, IFlexrayNmNode.class, "Off", "NmPassiveModeEnabled", false);
    INmNode undefined = create(db, IFlexrayNmNode.class, "Undefined");
    // Cases: all true gives TRUE; any false gives FALSE even next to an unset node; true with an
    // unset node and no false gives null.
    assertEquals(Boolean.TRUE, NmInfoCollector.getNmPassiveModeEnableFromNodes(nodes(overrides, on, on)));
    assertEquals(Boolean.FALSE, NmInfoCollector.getNmPassiveModeEnableFromNodes(nodes(overrides, on, undefined, off)));
    assertNull(NmInfoCollector.getNmPassiveModeEnableFromNodes(nodes(overrides, on, undefined)));
  }

  private static LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nodes(INmCluster clst, INmNode... nodes)
  {
    // One cluster maps to its nodes in the order given; repeated nodes collapse in the set, so
    // (on, on) holds one node.
    LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> ret = new LinkedHashMap<>();
    ret.put(clst, new LinkedHashSet<>(Arrays.asList(nodes)));
    return ret;
  }
}
