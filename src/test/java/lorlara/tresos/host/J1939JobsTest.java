/*
 * Runs the J1939Nm, J1939Tp, J1939Rm and J1939Dcm jobs through Launcher.run on two text
 * descriptions, mostly for ECU1, and checks lines of the written configuration and of the status
 * report. The string constants hold the configuration roots of each module and the prefix of an
 * EcuC PDU reference, which the assertions put in front of the paths they expect. Several tests
 * use withLines to add lines to a description, to turn off address claiming or add a second
 * channel, and then check which containers go away and which status is reported. Two tests call
 * the J1939Helper bit decoders and OrderedGrouper directly.
 */
package lorlara.tresos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lorlara.tresos.host.JobsTests.hasStatus;
import static lorlara.tresos.host.JobsTests.withLines;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlara.tresos.configurators.internal.transformer.helpers.OrderedGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;

public class J1939JobsTest
{
  /**
   * Description shared by the Tp, Rm and Dcm runs; the Nm runs use J1939NM instead.
   */
  private static final Path J1939 = Paths.get("src/test/resources/descriptions/j1939.txt");

  private static final Path J1939NM = Paths.get("src/test/resources/descriptions/j1939nm.txt");

  private static final String NM_CFG = "/J1939Nm/J1939NmConfigSet/J1939NmConfigSet/";

  private static final String TP_CFG = "/J1939Tp/J1939TpConfiguration/J1939TpConfiguration/";

  private static final String RM_CFG = "/J1939Rm/J1939RmConfigSet/J1939RmConfigSet/";

  private static final String DCM_CFG = "/J1939Dcm/J1939DcmConfigSet/J1939DcmConfigSet/";

  /**
   * Ends with a slash, so a PDU short name can be added directly to form a full reference value.
   */
  private static final String ECUC_PDU = "-> ASPath:/EcuC/EcuC/EcucPduCollection/";


  /**
   * Checks whether any line starts with prefix; the tests use it to assert that a whole container
   * and its parameters are missing, where an exact contains match would need the full line.
   */
  private static boolean hasLineStartingWith(List<String> lines, String prefix)
  {
    return lines.stream().anyMatch(l -> l.startsWith(prefix));
  }


  /**
   * Channel A uses address arbitration and channel B does not; the nodes differ in their NAME
   * fields and preferred addresses.
   */
  @Test
  public void j1939Nm() throws Exception
  {
    Launcher.Run run = Launcher.run("J1939Nm", J1939NM, "ECU1");
    List<String> lines = run.configLines();
    String chA = NM_CFG + "J1939NmChannel/NmJ1939A/";
    String chB = NM_CFG + "J1939NmChannel/NmJ1939B/";
    assertTrue(lines.contains(chA + "J1939NmChannelUsesAddressArbitration = true"));
    assertTrue(lines.contains(chB + "J1939NmChannelUsesAddressArbitration = false"));
    assertTrue(lines.contains(chA + "J1939NmComMNetworkHandleRef = -> ASPath:/ComM/ComM/ComMConfigSet/J1939A"));
    assertTrue(lines.contains(chA + "J1939NmTxPdu/J1939NmTxPduRef = " + ECUC_PDU + "AddrClaim_TxA"));
    assertTrue(lines.contains(chB + "J1939NmRxPdu/J1939NmRxPduRef = " + ECUC_PDU + "AddrClaim_RxB"));
    String nodeA = NM_CFG + "J1939NmNode/NmNode_A/";
    String nodeB = NM_CFG + "J1939NmNode/NmNode_B/";
    assertTrue(lines.contains(nodeA + "J1939NmNodeNameArbitraryAddressCapable = true"));
    assertTrue(lines.contains(nodeB + "J1939NmNodeNameArbitraryAddressCapable = false"));
    assertTrue(lines.contains(nodeA + "J1939NmNodeNameIdentityNumber = 123456"));
    assertTrue(lines.contains(nodeB + "J1939NmNodeNameManufacturerCode = 701"));
    assertTrue(lines.contains(nodeB + "J1939NmNodeNameVehicleSystemInstance = 5"));
    assertTrue(lines.contains(nodeA + "J1939NmNodePreferredAddress = 33"));
    assertTrue(lines.contains(nodeB + "J1939NmNodePreferredAddress = 50"));
    // The node refers to its channel through a list, so the reference path ends in the index /0.
    assertTrue(lines.contains(nodeB + "J1939NmNodeChannelRef/0 = -> ASPath:/J1939Nm/J1939Nm/J1939NmConfigSet/NmJ1939B"));
    // the J1939 NM cluster on the plain CAN cluster
    assertFalse(hasLineStartingWith(lines, NM_CFG + "J1939NmChannel/NmCAN3/"));
    // NmCAN3 is skipped, and J1939NMTRANSFORMER_1 must name its NM cluster.
    assertTrue(hasStatus(run, "J1939NMTRANSFORMER_1", "/Net/NmConfig/NmCAN3"));
  }

  @Test
  public void j1939Tp() throws Exception
  {
    // ECU1 sends ConnA with CMDT and receives ConnB as BAM, so ConnA becomes a Tx channel and
    // ConnB an Rx channel.
    Launcher.Run run = Launcher.run("J1939Tp", J1939, "ECU1");
    List<String> lines = run.configLines();
    String tx = TP_CFG + "J1939TpTxChannel/ConnA/";
    String rx = TP_CFG + "J1939TpRxChannel/ConnB/";
    assertTrue(lines.contains(tx + "J1939TpTxProtocolType = J1939TP_PROTOCOL_CMDT"));
    assertTrue(lines.contains(rx + "J1939TpRxProtocolType = J1939TP_PROTOCOL_BAM"));
    assertTrue(lines.contains(tx + "J1939TpTxCancellationSupport = true"));
    assertTrue(lines.contains(rx + "J1939TpRxDynamicBlockCalculation = true"));
    assertTrue(lines.contains(tx + "J1939TpTxSa = 33"));
    assertTrue(lines.contains(tx + "J1939TpTxDa = 128"));
    assertTrue(lines.contains(rx + "J1939TpRxSa = 144"));
    assertTrue(lines.contains(rx + "J1939TpRxDa = 50"));
    assertTrue(lines.contains(tx + "J1939TpTxMaxPacketsPerBlock = 16"));
    assertTrue(lines.contains(rx + "J1939TpRxDynamicBufferRatio = 50"));
    assertTrue(lines.contains(rx + "J1939TpRxPacketsPerBlock = 4"));
    // the connection management N-PDUs: the sent one as CM, the received one as flow control
    assertTrue(lines.contains(tx + "J1939TpTxCmNPdu/J1939TpTxCmNPduRef = " + ECUC_PDU + "TpCm_TxA_418152481T"));
    assertTrue(lines.contains(tx + "J1939TpRxFcNPdu/J1939TpRxFcNPduRef = " + ECUC_PDU + "TpCm_RxA_418128256R"));
    assertTrue(lines.contains(tx + "J1939TpTxDtNPdu/J1939TpTxDtNPduRef = " + ECUC_PDU + "TpDt_TxA_418086945T"));
    assertTrue(lines.contains(rx + "J1939TpRxCmNPdu@SHORT-NAME = TpCm_RxB_418185104R"));
    // The Rx channel ConnB gets no Tx flow control N-PDU.
    assertFalse(hasLineStartingWith(lines, rx + "J1939TpTxFcNPdu"));
    // PGs: PGN, direct N-PDU, N-SDUs (the lower layer of requestable Com PDUs), dynamic length from the signals
    assertTrue(lines.contains(tx + "J1939TpTxPg/Pg_65226/J1939TpTxPgPGN = 65226"));
    assertTrue(lines.contains(tx + "J1939TpTxPg/Pg_65226/J1939TpTxDirectNPdu/J1939TpTxDirectNPduRef = " + ECUC_PDU + "Dm01_Direct_419351073T"));
    assertTrue(lines.contains(tx + "J1939TpTxPg/Pg_65226/J1939TpTxNSdu/Dm01/J1939TpTxNSduRef = " + ECUC_PDU + "Dm01"));
    // Pg_65226 gets no dynamic length line at all, while Pg_65260 gets true and the received
    // Pg_65259 gets false.
    assertFalse(hasLineStartingWith(lines, tx + "J1939TpTxPg/Pg_65226/J1939TpTxPgDynLength"));
    assertTrue(lines.contains(tx + "J1939TpTxPg/Pg_65260/J1939TpTxNSdu/Vin_LL/J1939TpTxNSduRef = " + ECUC_PDU + "Vin_LL"));
    // Of the Vin PDUs only the lower layer Vin_LL becomes an N-SDU; no N-SDU named Vin may exist.
    assertFalse(hasLineStartingWith(lines, tx + "J1939TpTxPg/Pg_65260/J1939TpTxNSdu/Vin/"));
    assertTrue(lines.contains(tx + "J1939TpTxPg/Pg_65260/J1939TpTxPgDynLength = true"));
    assertTrue(lines.contains(rx + "J1939TpRxPg/Pg_65259/J1939TpRxPgDynLength = false"));
    assertTrue(lines.contains(rx + "J1939TpRxPg/Pg_65242/J1939TpRxDirectNPdu@SHORT-NAME = SoftId_Direct_419355280R"));
    assertTrue(lines.contains(rx + "J1939TpRxPg/Pg_65242/J1939TpRxNSdu/SoftId/J1939TpRxNSduRef = " + ECUC_PDU + "SoftId"));
    // a PG without PGN is named by its index
    assertTrue(lines.contains(tx + "J1939TpTxPg/Pg_Idx_0/J1939TpTxNSdu/Config_LL/J1939TpTxNSduRef = " + ECUC_PDU + "Config_LL"));
    // The connection configuration TpCfgC draws J1939TPTRANSFORMER_1.
    assertTrue(hasStatus(run, "J1939TPTRANSFORMER_1", "/Net/TpCfgC"));
  }

  @Test
  public void j1939Rm() throws Exception
  {
    // Rm channels and nodes are named after the J1939 clusters with a J1939RmChannel_ or
    // J1939RmNode_ prefix.
    Launcher.Run run = Launcher.run("J1939Rm", J1939, "ECU1");
    List<String> lines = run.configLines();
    String chA = RM_CFG + "J1939RmChannel/J1939RmChannel_J1939A/";
    String chB = RM_CFG + "J1939RmChannel/J1939RmChannel_J1939B/";
    // request and acknowledgement PDUs by PGN and direction
    assertTrue(lines.contains(chA + "J1939RmRqstRxPdu/J1939RmRqstRxPduRef = " + ECUC_PDU + "Rqst_RxA_417997184R"));
    assertTrue(lines.contains(chA + "J1939RmRqstTxPdu/J1939RmRqstTxPduRef = " + ECUC_PDU + "Rqst_TxA_418053921T"));
    assertTrue(lines.contains(chA + "J1939RmAckmRxPdu/J1939RmAckmRxPduRef = " + ECUC_PDU + "Ackm_RxA_417866112R"));
    assertTrue(lines.contains(chA + "J1939RmAckmTxPdu/J1939RmAckmTxPduRef = " + ECUC_PDU + "Ackm_TxA_417922849T"));
    assertTrue(lines.contains(chB + "J1939RmRqstRxPdu@SHORT-NAME = Rqst_RxB_418001552R"));
    // J1939B only receives requests, so its channel has no request Tx PDU.
    assertFalse(hasLineStartingWith(lines, chB + "J1939RmRqstTxPdu"));
    String nodeA = RM_CFG + "J1939RmNode/J1939RmNode_J1939A/";
    String nodeB = RM_CFG + "J1939RmNode/J1939RmNode_J1939B/";
    assertTrue(lines.contains(nodeA + "J1939RmNmNodeRef = -> ASPath:/J1939Nm/J1939Nm/J1939NmConfigSet/NmNode_A"));
    // no address claiming on J1939B: no NM node
    assertFalse(hasLineStartingWith(lines, nodeB + "J1939RmNmNodeRef"));
    // Com user: requestable PDUs (IF) and SDUs of requestable PGs (TP), with upper and lower layer PDU
    String vin = nodeA + "J1939RmUser/J1939RmUser_Com/J1939RmComIPdu/Vin/";
    assertTrue(lines.contains(vin + "ComIPduType = ComIPdu_TP"));
    assertTrue(lines.contains(vin + "J1939RmComIPduPGN = 65260"));
    assertTrue(lines.contains(vin + "J1939RmComIPduSA = 33"));
    assertTrue(lines.contains(vin + "J1939RmComIPduDA = 128"));
    // The lower layer PDU container is named from the PDU with an LO prefix, Vin_LL giving
    // LOVin_LL.
    assertTrue(lines.contains(vin + "J1939RmLowerComIPdu@SHORT-NAME = LOVin_LL"));
    assertTrue(lines.contains(vin + "J1939RmLowerComIPdu/J1939RmLowerComIPduRef = " + ECUC_PDU + "Vin_LL"));
    assertTrue(lines.contains(vin + "J1939RmUpperComIPdu/J1939RmUpperComIPduRef = " + ECUC_PDU + "Vin"));
    String engTemp = nodeA + "J1939RmUser/J1939RmUser_Com/J1939RmComIPdu/EngTemp_419360289T/";
    assertTrue(lines.contains(engTemp + "ComIPduType = ComIPdu_IF"));
    assertTrue(lines.contains(engTemp + "J1939RmComIPduPGN = 65262"));
    // EngTemp is sent as a single frame (ComIPdu_IF) and has destination address 0.
    assertTrue(lines.contains(engTemp + "J1939RmComIPduDA = 0"));
    assertTrue(lines.contains(engTemp + "J1939RmUpperComIPdu/J1939RmUpperComIPduRef = " + ECUC_PDU + "EngTemp_419360289T"));
    // data page 1, PDU1 format: the PGN has the data page and no destination, which is the DA
    String propA2 = nodeB + "J1939RmUser/J1939RmUser_Com/J1939RmComIPdu/PropA2_435130418T/";
    // 126720 is 0x1EF00: bit 16 is the data page, and the PDU format 0xEF is below 240, so the
    // destination 144 is taken from the CAN id and not from the PGN.
    assertTrue(lines.contains(propA2 + "J1939RmComIPduPGN = 126720"));
    assertTrue(lines.contains(propA2 + "J1939RmComIPduDA = 144"));
    assertTrue(lines.contains(propA2 + "J1939RmComIPduSA = 50"));
    // J1939Nm user for the requestable address claimed PDU, J1939Dcm user with the PGNs of its DMs
    assertTrue(lines.contains(nodeA + "J1939RmUser/J1939RmUser_J1939Nm/J1939RmUserPGN/0 = 60928"));
    assertTrue(lines.contains(nodeA + "J1939RmUser/J1939RmUser_J1939Dcm/J1939RmUserType = J1939RM_USER_J1939DCM"));
    assertTrue(lines.contains(nodeA + "J1939RmUser/J1939RmUser_J1939Dcm/J1939RmUserPGN/0 = 65226"));
    assertTrue(lines.contains(nodeA + "J1939RmUser/J1939RmUser_J1939Dcm/J1939RmUserPGN/1 = 65230"));
    assertFalse(hasLineStartingWith(lines, nodeB + "J1939RmUser/J1939RmUser_J1939Nm"));
    assertFalse(hasLineStartingWith(lines, nodeB + "J1939RmUser/J1939RmUser_J1939Dcm"));
    // The trailing space after Config lets only the element named Config match, not longer names
    // such as Config_LL.
    assertTrue(hasStatus(run, "CMTC_7", "J1939RmComIPduPGN at " + nodeA + "J1939RmUser/J1939RmUser_Com/J1939RmComIPdu/Config "));
  }

  @Test
  public void j1939Dcm() throws Exception
  {
    Launcher.Run run = Launcher.run("J1939Dcm", J1939, "ECU1");
    List<String> lines = run.configLines();
    String nodeA = DCM_CFG + "J1939DcmNode/J1939DcmNode_J1939A/";
    String nodeB = DCM_CFG + "J1939DcmNode/J1939DcmNode_J1939B/";
    // Only the channel of J1939B is checked for its ComM channel reference.
    assertTrue(lines.contains(DCM_CFG + "J1939DcmChannel/J1939DcmChannel_J1939B/J1939DcmComMChannelRef = -> ASPath:/ComM/ComM/ComMConfigSet/J1939B"));
    assertTrue(lines.contains(nodeA + "J1939DcmNodeRmUserRef = -> ASPath:/J1939Rm/J1939Rm/J1939RmConfigSet/J1939RmNode_J1939A/J1939RmUser_J1939Dcm"));
    assertTrue(lines.contains(nodeA + "J1939DcmNmNodeRef = -> ASPath:/J1939Nm/J1939Nm/J1939NmConfigSet/NmNode_A"));
    // J1939B has no NM node, so its Dcm node carries no NM node reference, just as in the Rm job.
    assertFalse(hasLineStartingWith(lines, nodeB + "J1939DcmNmNodeRef"));
    // DM1 by TP (PGN of its PG), DM5 sent and DM13 received in single frames (PGN of the CAN id)
    String support = "J1939DcmDiagnosticMessageSupport/";
    assertTrue(lines.contains(nodeA + support + "Dm01/J1939DcmDmxSupport = J1939DCM_DM01_SUPPORT"));
    assertTrue(lines.contains(nodeA + support + "Dm01/J1939DcmTxPdu/J1939DcmTxPduRef = " + ECUC_PDU + "Dm01"));
    assertTrue(lines.contains(nodeA + support + "Dm05_419352097T/J1939DcmDmxSupport = J1939DCM_DM05_SUPPORT"));
    assertTrue(lines.contains(nodeB + support + "Dm13_417333136R/J1939DcmDmxSupport = J1939DCM_DM13_SUPPORT"));
    assertTrue(lines.contains(nodeB + support + "Dm13_417333136R/J1939DcmRxPdu/J1939DcmRxPduRef = " + ECUC_PDU + "Dm13_417333136R"));
    assertTrue(lines.contains(nodeB + support + "Dm13_417333136R/J1939DcmDiagnosticMessageSupportChannelRef = -> ASPath:/J1939Dcm"
      + "/J1939Dcm/J1939DcmConfigSet/J1939DcmChannel_J1939B"));
    // a single-frame DM1 has no DMx support
    assertTrue(lines.contains(nodeB + support + "Dm01_B_419351090T/J1939DcmTxPdu@SHORT-NAME = Dm01_B_419351090T"));
    assertFalse(hasLineStartingWith(lines, nodeB + support + "Dm01_B_419351090T/J1939DcmDmxSupport"));
    // The trailing space limits the CMTC_7 match to the element Dm01_B_419351090T itself.
    assertTrue(hasStatus(run, "CMTC_7", "J1939DcmDmxSupport at " + nodeB + support + "Dm01_B_419351090T "));
  }

  @Test
  public void j1939HelperReadsTheExtendedCanId()
  {
    // PDU2 format (PF >= 240): the PS is the group extension, part of the PGN; no destination address
    assertEquals(0xFEEEL, J1939Helper.getPGNFromExtendedCanId(0x18FEEE21L));
    assertEquals(0x21L, J1939Helper.getSAFromExtendedCanId(0x18FEEE21L));
    assertEquals(0L, J1939Helper.getDAFromExtendedCanId(0x18FEEE21L));
    // PDU1 format (PF < 240): the PS is the destination address, not part of the PGN
    assertEquals(0xEA00L, J1939Helper.getPGNFromExtendedCanId(0x18EA2180L));
    assertEquals(0x21L, J1939Helper.getDAFromExtendedCanId(0x18EA2180L));
    assertEquals(0x80L, J1939Helper.getSAFromExtendedCanId(0x18EA2180L));
    // the data page is bit 16 of the PGN; the priority is not part of it
    assertEquals(0x1EF00L, J1939Helper.getPGNFromExtendedCanId(0x19EF9032L));
    assertEquals(0x1F801L, J1939Helper.getPGNFromExtendedCanId(0x0DF80121L));
    assertEquals(0x90L, J1939Helper.getDAFromExtendedCanId(0x19EF9032L));
  }

  @Test
  public void j1939NmClustersWithoutAddressClaimingAreLeftOut(@TempDir Path dir) throws Exception
  {
    // With address claiming turned off on nmc2, channel B and node B are both left out and channel
    // A stays.
    Launcher.Run run = Launcher.run("J1939Nm", withLines(dir, J1939NM, "nmc2.addressClaimEnabled = false"), "ECU1");
    List<String> lines = run.configLines();
    assertTrue(lines.contains(NM_CFG + "J1939NmChannel/NmJ1939A = (container)"));
    assertFalse(hasLineStartingWith(lines, NM_CFG + "J1939NmChannel/NmJ1939B"));
    assertFalse(hasLineStartingWith(lines, NM_CFG + "J1939NmNode/NmNode_B"));

    // none left: nothing to import
    run = Launcher.run("J1939Nm", withLines(dir, J1939NM, "nmc1.addressClaimEnabled = false", "nmc2.addressClaimEnabled = false",
      "nmc3.addressClaimEnabled = false"), "ECU1");
    assertFalse(hasLineStartingWith(run.configLines(), NM_CFG));
    // When no cluster is left, no line under the NM root is written and CMTC_8 names
    // J1939NmCluster instead.
    assertTrue(hasStatus(run, "CMTC_8", "J1939NmCluster"));
  }

  @Test
  public void j1939TpConnectionsByChannelAndDirection(@TempDir Path dir) throws Exception
  {
    // seen from ECU2, ConnA is received and ConnB sent
    List<String> lines = Launcher.run("J1939Tp", J1939, "ECU2").configLines();
    assertTrue(lines.contains(TP_CFG + "J1939TpRxChannel/ConnA/J1939TpRxProtocolType = J1939TP_PROTOCOL_CMDT"));
    assertTrue(lines.contains(TP_CFG + "J1939TpRxChannel/ConnA/J1939TpRxSa = 33"));
    assertTrue(lines.contains(TP_CFG + "J1939TpTxChannel/ConnB/J1939TpTxProtocolType = J1939TP_PROTOCOL_BAM"));
    assertFalse(hasLineStartingWith(lines, TP_CFG + "J1939TpTxChannel/ConnA"));

    // a J1939 cluster with two channels gives its connections no channel
    Launcher.Run run = Launcher.run("J1939Tp", withLines(dir, J1939, "ch2x = ICanPhysicalChannel J1939B_Ch2 in j2"), "ECU1");
    assertFalse(hasLineStartingWith(run.configLines(), TP_CFG + "J1939TpRxChannel/ConnB"));
    assertTrue(run.configLines().contains(TP_CFG + "J1939TpTxChannel/ConnA/J1939TpTxSa = 33"));
    assertTrue(hasStatus(run, "J1939TPTRANSFORMER_1", "/Net/TpCfgB"));
  }

  @Test
  public void orderedGrouperKeepsTheOrderOfTheKeys()
  {
    // Groups by the first letter; keys keep the order of their first appearance, c then a then b,
    // and each list keeps the order of its stream elements.
    Map<String, List<String>> groups = Stream.of("c1", "a1", "b1", "a2", "c2")
      .collect(OrderedGrouper.groupingBy(s -> s.substring(0, 1)));
    assertEquals(Arrays.asList("c", "a", "b"), new ArrayList<>(groups.keySet()));
    assertEquals(Arrays.asList("c1", "c2"), groups.get("c"));
    // The second overload also maps each element: "a1" and "a2" give 1 and 2 under key a.
    Map<String, List<Integer>> mapped = Stream.of("c1", "a1", "b1", "a2", "c2")
      .collect(OrderedGrouper.groupingBy(s -> s.substring(0, 1), s -> Integer.valueOf(s.substring(1))));
    assertEquals(Arrays.asList("c", "a", "b"), new ArrayList<>(mapped.keySet()));
    assertEquals(Arrays.asList(1, 2), mapped.get("a"));
  }
}
