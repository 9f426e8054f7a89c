/*
 * Runs the Lin, asr42.Lin, LinIf, LinSM and LinTp jobs through Launcher on the shared LIN
 * description for ECU1, then matches exact output lines of the form "path = value" and the status
 * lines of each run. Other tests call the LIN helpers directly: PID parity, the fixed frame SDU
 * bytes of node configuration entries, and the consistency check of parameter values over objects
 * of a SystemDescription database. Variant descriptions go into the JUnit temp directory, either
 * with lines appended by JobsTests.withLines or with a header line inserted at the top. The
 * helpers add each finding as a child of the APIOperationStatus they are given, so one status
 * object collects the reports of several calls.
 */
package lorlara.tresos.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lorlara.tresos.host.JobsTests.hasStatus;
import static lorlara.tresos.host.JobsTests.withLines;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlara.tresos.configurators.internal.transformer.helpers.LinInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.LinInfoCollector;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.ITresosDB;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IAssignNad;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinUnconditionalFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ISaveConfigurationEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlave;

public class LinJobsTest
{
  /**
   * The description every test starts from; tests that need changes write a modified copy into
   * their temp directory instead of editing this file.
   */
  private static final Path LIN = Paths.get("src/test/resources/descriptions/lin.txt");

  /**
   * Prefixes of exported parameter paths, completed by each assertion; the Lin and LinIf channels
   * share the short name LinChn1 under different module paths.
   */
  private static final String LIN_CHN1 = "/Lin/LinGlobalConfig/LinGlobalConfig/LinChannel/LinChn1";

  private static final String LINIF_CHN1 = "/LinIf/LinIfGlobalConfig/LinIfGlobalConfig/LinIfChannel/LinChn1";

  private static final String LINIF_CHN2 = "/LinIf/LinIfGlobalConfig/LinIfGlobalConfig/LinIfChannel/LinChn2";

  /**
   * This prefix has no trailing slash, so every use appends a path that starts with one.
   */
  private static final String LINTP = "/LinTp/LinTpGlobalConfig/LinTpGlobalConfig";


  @Test
  public void lin() throws Exception
  {
    Launcher.Run run = Launcher.run("Lin", LIN, "ECU1");
    List<String> lines = run.configLines();
    // baudrate in bit/s, speed in kbit/s
    assertTrue(lines.contains(LIN_CHN1 + "/LinChannelBaudRate = 19200"));
    assertTrue(lines.contains("/Lin/LinGlobalConfig/LinGlobalConfig/LinChannel/LinChn2/LinChannelBaudRate = 10000"));
    // The status line is compared whole, severity word included, so any change to the wording or
    // to the reported channel count fails the test.
    assertTrue(run.statusLines().contains("ERROR LINTRANSFORMER_1: The LIN cluster LinBus3 has the wrong number of channels: 2."));
  }

  @Test
  public void asr42LinWithoutGlobalConfigListFrom421(@TempDir Path dir) throws Exception
  {
    // The lines are copied into an ArrayList so that add(0, ...) can put the module header before
    // the first line; JobsTests.withLines can only append at the end.
    List<String> text = new ArrayList<>(Files.readAllLines(LIN));
    text.add(0, "module Lin 4.2.1");
    Path file = Files.write(dir.resolve("lin421.txt"), text);
    // With the 4.2.1 header the asr42.Lin job drops the repeated LinGlobalConfig segment from its
    // paths.
    List<String> lines = Launcher.run("asr42.Lin", file, "ECU1").configLines();
    assertTrue(lines.contains("/Lin/LinGlobalConfig/LinChannel/LinChn1/LinChannelBaudRate = 19200"));
    // Checking the absence as well guards against the job writing both path forms.
    assertFalse(lines.contains(LIN_CHN1 + "/LinChannelBaudRate = 19200"));
  }

  @Test
  public void linIf() throws Exception
  {
    Launcher.Run run = Launcher.run("LinIf", LIN, "ECU1");
    List<String> lines = run.configLines();
    String frames = LINIF_CHN1 + "/LinIfFrame";
    // 80 is 0x50, the protected identifier that protectedIdentifierParity expects for message id
    // 0x10.
    assertTrue(lines.contains(frames + "/TxFrame1/LinIfPid = 80"));
    assertTrue(lines.contains(frames + "/TxFrame1/LinIfChecksumType = ENHANCED"));
    assertTrue(lines.contains(frames + "/TxFrame1/LinIfPduDirection/LinIfTxPdu/LinIfUserTxUL = PDUR"));
    assertTrue(lines.contains(frames + "/RxFrame2/LinIfPduDirection/LinIfRxPdu/LinIfRxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/RxPdu2"));
    assertTrue(lines.contains(frames + "/EvtFrame/LinIfFrameType = EVENT_TRIGGERED"));
    assertTrue(lines.contains(frames + "/EvtFrame/LinIfSubstitutionFrames/RxFrame2/LinIfFramePriority = 1"));
    assertTrue(lines.contains(frames + "/SporFrame/LinIfLength = 4"));
    assertTrue(lines.contains(frames + "/MasterReq/LinIfFrameType = MRF"));
    assertTrue(lines.contains(frames + "/Normal2/LinIfFrameType = ASSIGN_NAD"));
    String normal = LINIF_CHN1 + "/LinIfScheduleTable/Normal";
    assertTrue(lines.contains(normal + "/LinIfRunMode = RUN_CONTINUOUS"));
    assertTrue(lines.contains(LINIF_CHN1 + "/LinIfScheduleTable/Collision/LinIfResumePosition = START_FROM_BEGINNING"));
    // The collision resolving reference of the Normal table's first entry points at the Collision
    // table of the same channel.
    assertTrue(lines.contains(normal + "/LinIfEntry/Entry1/LinIfCollisionResolvingRef = -> ASPath:/LinIf/LinIf/LinIfGlobalConfig/LinChn1/Collision"));
    assertTrue(lines.contains(LINIF_CHN1 + "/LinIfNodeType/LinIfMaster/LinIfNodeResponseTolerance = 30.0"));
    assertTrue(lines.contains(LINIF_CHN1 + "/LinIfSlave/SlaveIdent1/LinIfConfiguredNad = 3"));
    assertTrue(lines.contains(LINIF_CHN1 + "/LinIfSlave/LinSlaveConfig/LinIfConfiguredNad = 9"));
    String slave = LINIF_CHN2 + "/LinIfNodeType/LinIfSlave";
    assertTrue(lines.contains(slave + "/LinIfNodeConfigurationIdentification/LinIfInitialNAD = 7"));
    assertTrue(lines.contains(slave + "/LinIfResponseErrorSignal = -> ASPath:/Com/Com/ComConfig/SGRespErrSig"));
    // Compared whole; the same code LINIFTRANSFORMER_30 is what
    // fixedFrameSduBytesOfConfigurationEntries expects from the helper for a SAVE_CONFIGURATION
    // entry.
    assertTrue(run.statusLines().contains("ERROR LINIFTRANSFORMER_30: Could not calculate the fixed frame SDU bytes of the"
      + " SAVE_CONFIGURATION frame in the schedule table Normal at the position 3."));
    // Only the code is checked; hasStatus also accepts it after a severity word, as in "ERROR
    // LINIFTRANSFORMER_31: ...".
    assertTrue(hasStatus(run, "LINIFTRANSFORMER_31"));
  }

  @Test
  public void linIfUnassignFrameIdSendsPid40(@TempDir Path dir) throws Exception
  {
    // The appended lines add schedule table Config on ch1 with an unassign entry at position 0 and
    // an assign entry at position 1, both for slave configuration id1 and frame triggering ft1
    // with the same message id.
    Path file = withLines(dir, LIN,
      "st3 = ILinScheduleTable Config in ch1",
      "st3.linPhysicalChannel = ch1",
      "st3.tableEntrys = e6, e7",
      "e6 = IUnassignFrameId E6 in st3",
      "e6.linScheduleTable = st3",
      "e6.assignedLinSlaveConfig = id1",
      "e6.unassignedFrameTriggering = ft1",
      "e6.messageId = 0x1234",
      "e6.positionInTable = 0",
      "e7 = IAssignFrameId E7 in st3",
      "e7.linScheduleTable = st3",
      "e7.assignedLinSlaveConfig = id1",
      "e7.assignedFrameTriggering = ft1",
      "e7.messageId = 0x1234",
      "e7.positionInTable = 1");
    List<String> lines = Launcher.run("LinIf", file, "ECU1").configLines();
    String frames = LINIF_CHN1 + "/LinIfFrame";
    // Byte 7 is the last of the eight fixed SDU bytes, indices 0 to 7, as in the eight-element
    // arrays of fixedFrameSduBytesOfConfigurationEntries.
    String byte7 = "/LinIfFixedFrameSdu/LinIfFixedFrameSduByte/LinIfFixedFrameSduByte_7/LinIfFixedFrameSduByteVal = ";
    // unassign sends PID 0x40, assign the PID of TxFrame1 (0x50)
    assertTrue(lines.contains(frames + "/Config0/LinIfFrameType = UNASSIGN"));
    // The assertions pair Config0 with the unassign entry at position 0 and Config1 with the
    // assign entry at position 1; 64 is 0x40 and 80 is 0x50.
    assertTrue(lines.contains(frames + "/Config0" + byte7 + "64"));
    assertTrue(lines.contains(frames + "/Config1" + byte7 + "80"));
  }

  @Test
  public void linSM() throws Exception
  {
    Launcher.Run run = Launcher.run("LinSM", LIN, "ECU1");
    List<String> lines = run.configLines();
    String chn = "/LinSM/LinSMConfigSet/LinSMConfigSet/LinSMChannel";
    assertTrue(lines.contains(chn + "/LinBus1/LinSMSchedule/Normal/LinSMScheduleIndexRef = -> ASPath:/LinIf/LinIf/LinIfGlobalConfig/LinChn1/Normal"));
    assertTrue(lines.contains(chn + "/LinBus1/LinSMSchedule/Collision/LinSMScheduleIndexRef = -> ASPath:/LinIf/LinIf/LinIfGlobalConfig/LinChn1/Collision"));
    assertTrue(lines.contains(chn + "/LinBus2/LinSMComMNetworkHandleRef = -> ASPath:/ComM/ComM/ComMConfigSet/LinBus2"));
    // No line ending in "= (list)" may appear for LinBus2's schedules.
    assertFalse(lines.contains(chn + "/LinBus2/LinSMSchedule = (list)"));
    // LinSM reports nothing on this description, although the Lin job reports the LinBus3 error on
    // the same file.
    assertTrue(run.statusLines().isEmpty());
  }

  @Test
  public void linTp() throws Exception
  {
    Launcher.Run run = Launcher.run("LinTp", LIN, "ECU1");
    List<String> lines = run.configLines();
    assertTrue(lines.contains(LINTP + "/LinTpRxNSdu/DiagResp1/LinTpRxNSduNad = 10"));
    assertTrue(lines.contains(LINTP + "/LinTpRxNSdu/DiagResp2/LinTpRxNSduNad = 11"));
    assertTrue(lines.contains(LINTP + "/LinTpRxNSdu/DiagResp1/LinTpDl = 62"));
    assertTrue(lines.contains(LINTP + "/LinTpRxNSdu/DiagResp2/LinTpNcr = 2.0"));
    assertTrue(lines.contains(LINTP + "/LinTpTxNSdu/DiagReq1/LinTpTxNSduNad = 10"));
    assertTrue(lines.contains(LINTP + "/LinTpTxNSdu/DiagReq2/LinTpNas = 0.7"));
    assertTrue(lines.contains(LINTP + "/LinTpTxNSdu/DiagReq1/LinTpTxNSduTpChannelRef = -> ASPath:/LinTp/LinTp/LinTpGlobalConfig/LinChn1"));
    assertTrue(lines.contains(LINTP + "/LinTpChannelConfig/LinChn1/LinTpDropNotRequestedNad = true"));
    assertTrue(lines.contains(LINTP + "/LinTpMaxNumberOfRespPendingFrames = 3"));
    // DiagReq2 gets no NAD line at all; the same SDU draws the multiple-receiver warning checked
    // next.
    assertFalse(lines.stream().anyMatch(l -> l.startsWith(LINTP + "/LinTpTxNSdu/DiagReq2/LinTpTxNSduNad")));
    assertTrue(run.statusLines().contains("WARNING LINTPTRANSFORMER_1: The SDU " + LINTP
      + "/LinTpTxNSdu/DiagReq2 has multiple receivers but no multicast connection."));
  }

  @Test
  public void protectedIdentifierParity()
  {
    // The expected values follow the LIN protected identifier rule: bits 0 to 5 keep the id, bit 6
    // is ID0^ID1^ID2^ID4, bit 7 is the inverse of ID1^ID3^ID4^ID5. Example 0x13 (bits 0, 1, 4):
    // bit 6 = 1^1^0^1 = 1, bit 7 = not(1^0^1^0) = 1, so 0x13 | 0xC0 = 0xD3.
    assertEquals(0x80, LinInfoCollectorGeneric.getPidFromMessageId(0x00));
    assertEquals(0xC1, LinInfoCollectorGeneric.getPidFromMessageId(0x01));
    assertEquals(0x50, LinInfoCollectorGeneric.getPidFromMessageId(0x10));
    assertEquals(0xD3, LinInfoCollectorGeneric.getPidFromMessageId(0x13));
    assertEquals(0x3C, LinInfoCollectorGeneric.getPidFromMessageId(0x3C));
    // 0x3D differs from 0x3C only in bit 0, which flips bit 6: 0x3C stays 0x3C, 0x3D becomes 0x3D
    // | 0x40 = 0x7D.
    assertEquals(0x7D, LinInfoCollectorGeneric.getPidFromMessageId(0x3D));
  }

  @Test
  public void fixedFrameSduBytesOfConfigurationEntries() throws Exception
  {
    // SystemDescription loads the same file the jobs read, so the helpers work on the same objects
    // the jobs see.
    SystemDescription desc = new SystemDescription(LIN);
    // One status is shared by all three helper calls, so each later assertion sees what the
    // earlier calls added.
    APIOperationStatus status = APIOperationStatus.getOkStatus();

    // the slave configuration gives the initial NAD, supplier and function id
    IAssignNad fromSlaveConfig = desc.find(IAssignNad.class, null);
    // Byte by byte: NAD 4, PCI 6, service id 0xB0, supplier id 0x0022 and function id 0x0011 each
    // low byte first, new NAD 6.
    assertArrayEquals(new long[] {4, 6, 0xB0, 0x22, 0, 0x11, 0, 6}, LinInfoCollector.getFixedFrameSduBytes(fromSlaveConfig, status));
    assertEquals("ASSIGN_NAD", LinInfoCollector.getLinIfFrameType(fromSlaveConfig));

    // without a slave configuration the slave and its connector (initial NAD) are used; ids split low byte first
    ITresosDB db = desc.getDatabase();
    // Created without name or parent; only the two attributes set below feed the helper.
    IAssignNad fromSlave = db.create(IAssignNad.class, null, null);
    db.set(fromSlave, "AssignedController", desc.find(ILinSlave.class, "LinSlave1"));
    db.set(fromSlave, "NewNad", 0x1FFL);
    // Initial NAD 7 from the connector, supplier 0x5678 and function 0x1234 low byte first; NewNad
    // 0x1FF keeps only its low byte 0xFF.
    assertArrayEquals(new long[] {7, 6, 0xB0, 0x78, 0x56, 0x34, 0x12, 0xFF}, LinInfoCollector.getFixedFrameSduBytes(fromSlave, status));
    // Both calls above produced bytes, so nothing has been added to the shared status yet.
    assertTrue(status.isAbsolutelyOk());

    // a slave without a configured NAD: no bytes, reported
    ISaveConfigurationEntry save = desc.find(ISaveConfigurationEntry.class, null);
    // null, not an empty array, marks bytes that could not be computed.
    assertNull(LinInfoCollector.getFixedFrameSduBytes(save, status));
    // Exactly one child: the earlier calls added nothing and this call added a single report.
    assertEquals(Arrays.asList("LINIFTRANSFORMER_30"), status.getChilds().stream().map(APIOperationStatus::getCode).toList());
  }

  @Test
  public void consistencyOfParameterValues() throws Exception
  {
    SystemDescription desc = new SystemDescription(LIN);
    ITresosDB db = desc.getDatabase();
    ILinUnconditionalFrame tx = desc.find(ILinUnconditionalFrame.class, "TxFrame1");
    ILinUnconditionalFrame rx = desc.find(ILinUnconditionalFrame.class, "RxFrame2");
    // Twin gets FrameLength 2, the value the first check shows TxFrame1 already has; NoLength gets
    // no FrameLength at all.
    ILinUnconditionalFrame twin = db.create(ILinUnconditionalFrame.class, "Twin", null);
    db.set(twin, "FrameLength", 2L);
    ILinUnconditionalFrame noLength = db.create(ILinUnconditionalFrame.class, "NoLength", null);
    // The checked names are database attribute names, the same string that db.set uses above.
    String[] length = {"FrameLength"};

    APIOperationStatus same = APIOperationStatus.getOkStatus();
    ParameterConsistencyChecker.checkConsistency(Arrays.asList(tx, twin), length, same);
    assertTrue(same.isAbsolutelyOk());

    // each value that differs from the first one is reported, a missing one too
    APIOperationStatus differing = APIOperationStatus.getOkStatus();
    ParameterConsistencyChecker.checkConsistency(Arrays.asList(tx, rx, twin), length, differing);
    // RxFrame2's length differs from TxFrame1's while Twin matches it, so the three objects yield
    // exactly one report.
    assertEquals(1, differing.getChilds().size());
    assertEquals("CONFIGURATOR_INTERNAL_10", differing.getChilds().get(0).getCode());
    APIOperationStatus missing = APIOperationStatus.getOkStatus();
    // Here the first object is the one lacking the value; the pair still yields a single report.
    ParameterConsistencyChecker.checkConsistency(Arrays.asList(noLength, tx), length, missing);
    assertEquals(1, missing.getChilds().size());
  }
}
