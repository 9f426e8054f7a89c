/*
 * Runs the host's Launcher on stored description files for the Dcm, Dem, FiM, Dlt and Xcp modules,
 * with ECU name ECU1, and checks the configuration lines and status lines it returns. Each
 * configuration line has the form of a slash-separated container path, then " = ", then a value, a
 * "-> ASPath:" reference or "(container)". The helpers match these lines either exactly or by
 * prefix, and status lines are checked only for the presence of a message code. One test builds
 * variants of the dem and dcm descriptions with JobsTests.withLines in a temporary directory.
 * Tests share no state, and each starts its own run.
 */
package lorlara.tresos.host;

import static lorlara.tresos.host.JobsTests.withLines;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagnostics and logging jobs (Dcm, Dem, FiM, Dlt, Xcp) run as the host runs them.
 */
class DiagJobsTest
{
  /**
   * The path is relative to the working directory, so the tests find the descriptions only when
   * run from the project root. It ends in a slash because file names are appended by plain string
   * concatenation.
   */
  private static final String DESCRIPTIONS = "src/test/resources/descriptions/";

  /**
   * Prefix of the Dcm config set container, as with DEM and FIM below. Each prefix ends in a slash
   * so that child container names can be appended directly, as in DCM + "DcmDsp/...".
   */
  private static final String DCM = "/Dcm/DcmConfigSet/DcmConfigSet/";

  private static final String DEM = "/Dem/DemConfigSet/DemConfigSet/";

  private static final String FIM = "/FiM/FiMConfigSet/FiMConfigSet/";

  /**
   * Runs one module's job on a file under DESCRIPTIONS. The ECU name ECU1 passed here is what
   * dltJob later finds as DltEcuId.
   */
  private static Launcher.Run run(String module, String file) throws Exception
  {
    return Launcher.run(module, Paths.get(DESCRIPTIONS + file), "ECU1");
  }

  /**
   * Needs an exact whole-line match, so the value, the spaces around the equals sign and any
   * reference prefix must all agree. The failure message is built only when the assertion fails.
   */
  private static void assertLine(List<String> lines, String line)
  {
    assertTrue(lines.contains(line), () -> "missing: " + line);
  }

  /**
   * The code must sit between a space and a colon. So a line holding " DCMTRANSFORMER_19:"
   * satisfies code DCMTRANSFORMER_19 but not DCMTRANSFORMER_1, because after "_1" comes "9" rather
   * than ":". Both codes are checked in this class.
   */
  private static void assertStatus(Launcher.Run run, String code)
  {
    assertTrue(run.statusLines().stream().anyMatch(l -> l.contains(" " + code + ":")), () -> "no status " + code + " in " + run.statusLines());
  }

  /**
   * A prefix test, used with assertFalse to show that nothing at all, children included, was
   * written under a container. A prefix such as ".../XcpPdu/AppData" would also exclude a sibling
   * named AppDataX.
   */
  private static boolean hasPathStartingWith(List<String> lines, String path)
  {
    return lines.stream().anyMatch(l -> l.startsWith(path));
  }

  @Test
  void dcmJob() throws Exception
  {
    Launcher.Run run = run("Dcm", "dcm.txt");
    List<String> config = run.configLines();
    String sessions = DCM + "DcmDsp/DcmDspSession/DcmDspSession/DcmDspSessionRow/";
    assertLine(config, sessions + "DefaultSession/DcmDspSessionLevel = 1");
    assertLine(config, sessions + "ExtendedSession/DcmDspSessionForBoot = DCM_OEM_BOOT");
    assertLine(config, DCM + "DcmDsp/DcmDspSecurity/DcmDspSecurityRow/Level1/DcmDspSecurityDelayTimeOnBoot = 2.5");
    assertLine(config, DCM + "DcmDsp/DcmDspDid/DcmDspDid_Temperature/DcmDspDidIdentifier = 62477");
    assertLine(config, DCM + "DcmDsp/DcmDspRoutine/CheckRoutine/DcmDspRequestResultsRoutineSupported = true");
    String services = DCM + "DcmDsd/DcmDsdServiceTable/UdsServices/DcmDsdService/";
    assertLine(config, services + "DiagnosticEcuReset/DcmDsdSubService/SOFT_RESET/DcmDsdSubServiceId = 3");
    String row = DCM + "DcmDsl/DcmDslProtocol/DcmDslProtocolRow/UdsOnCan/";
    assertLine(config, row + "DcmDslProtocolID = DCM_UDS_ON_CAN");
    assertLine(config, row + "DcmDslProtocolPriority = 5");
    // One path runs through protocol row, connection, main connection and Rx channel, so nested
    // containers keep their full chain of names in the output.
    assertLine(config, row + "DcmDslConnection/TesterA_Main/DcmDslMainConnection/DcmDslProtocolRx/Diag_FuncReq/DcmDslProtocolRxAddrType = DCM_FUNCTIONAL_TYPE");
    assertStatus(run, "DCMTRANSFORMER_19");
  }

  @Test
  void dcmDerivesSecurityLevelsDataTypesTesterAddressesAndAuthenticationTimeout() throws Exception
  {
    Launcher.Run run = run("Dcm", "dcm.txt");
    List<String> config = run.configLines();
    // the security level is the request seed id n of 2n-1
    assertLine(config, DCM + "DcmDsp/DcmDspSecurity/DcmDspSecurityRow/Level1/DcmDspSecurityLevel = 1");
    assertLine(config, DCM + "DcmDsp/DcmDspSecurity/DcmDspSecurityRow/Level3/DcmDspSecurityLevel = 3");
    // data type and size from the base type and the number of elements
    assertLine(config, DCM + "DcmDsp/DcmDspData/VinData/DcmDspDataType = UINT8_N");
    // 136 equals 17 times 8. The Dem run reports its Vin data element with data size 17.
    assertLine(config, DCM + "DcmDsp/DcmDspData/VinData/DcmDspDataSize = 136");
    assertLine(config, DCM + "DcmDsp/DcmDspData/TempData/DcmDspDataType = SINT16");
    // the tester is the sender of a request, or the receiver of a response the ECU sends
    String conns = DCM + "DcmDsl/DcmDslProtocol/DcmDslProtocolRow/UdsOnCan/DcmDslConnection/";
    assertLine(config, conns + "TesterA_Main/DcmDslMainConnection/DcmDslProtocolRxTesterSourceAddr = 241");
    assertLine(config, conns + "TesterB_Main/DcmDslMainConnection/DcmDslProtocolRxTesterSourceAddr = 242");
    assertLine(config, conns + "TesterC_Main/DcmDslMainConnection/DcmDslProtocolRxTesterSourceAddr = 243");
    // This code differs from DCMTRANSFORMER_19 of dcmJob only by a trailing digit, so it is told
    // apart only by the colon that assertStatus requires.
    assertStatus(run, "DCMTRANSFORMER_1");
    // the shortest authentication timeout wins, and that is reported
    assertLine(config, DCM + "DcmDsp/DcmDspAuthentication/DcmDspAuthenticationDefaultSessionTimeOut = 3.0");
    assertStatus(run, "DCMTRANSFORMER_30");
  }

  @Test
  void demJob() throws Exception
  {
    Launcher.Run run = run("Dem", "dem.txt");
    List<String> config = run.configLines();
    assertLine(config, DEM + "DemDTCClass/DtcOverTemp/DemUdsDTC = 1193046");
    assertLine(config, DEM + "DemDTCClass/DtcUnderVolt/DemDTCSeverity = DEM_DTC_SEV_MAINTENANCE_ONLY");
    assertLine(config, DEM + "DemEventParameter/EvUnderVolt/DemEventKind = DEM_EVENT_KIND_BSW");
    assertLine(config, DEM + "DemEventParameter/EvOverTemp/DemEventClass/DemEventSignificance = DEM_EVENT_SIGNIFICANCE_FAULT");
    assertLine(config, DEM + "DemEventParameter/EvUnderVolt/DemEventClass/DemEventDestination = DEM_DTC_ORIGIN_MIRROR_MEMORY");
    assertLine(config, "/Dem/DemGeneral/DemOperationCycle/OcPower/DemOperationCycleType = DEM_OPCYC_POWER");
    assertLine(config, "/Dem/DemGeneral/DemEnableCondition/EcEngineRunning/DemEnableConditionStatus = false");
    assertLine(config, "/Dem/DemGeneral/DemGroupOfDTC/DEM_DTC_GROUP_CHASSIS/DemGroupDTCs = 4194304");
    assertStatus(run, "DEMTRANSFORMER_10");
  }

  @Test
  void demLinksEventsToCyclesRecordsAndObdCodes() throws Exception
  {
    List<String> config = run("Dem", "dem.txt").configLines();
    String event = DEM + "DemEventParameter/EvOverTemp/";
    // operation cycles only where events refer to them; the aging cycle of the trouble code props
    assertFalse(hasPathStartingWith(config, "/Dem/DemGeneral/DemOperationCycle/OcWarmUp"));
    assertLine(config, event + "DemEventClass/DemAgingCycleRef = -> ASPath:/Dem/Dem/DemGeneral/DEM_AGCYCLE_OCWARMUP");
    assertLine(config, event + "DemEventClass/DemAgingCycleCounterThreshold = 40");
    assertLine(config, event + "DemEventClass/DemIndicatorAttribute/CiMil/DemIndicatorHealingCycleRef = -> ASPath:/Dem/Dem/DemGeneral/OcIgnition");
    // freeze frame record numbers, data sizes of the data elements (elements x base type bytes)
    assertLine(config, "/Dem/DemGeneral/DemFreezeFrameRecNumClass/DiagnosticFrezeFrameRecNumClass_0/DemFreezeFrameRecordNumber/1 = 2");
    assertLine(config, "/Dem/DemGeneral/DemDataElementClass/DemExternalCSDataElementClass_Vin/DemExternalCSDataElementClass/DemDataElementDataSize = 17");
    assertLine(config, "/Dem/DemGeneral/DemDataElementClass/DemInternalDataElementClass_OccCounter/DemInternalDataElementClass/DemInternalDataElement = DEM_OCCCTR");
    // an OBD code mapped to a UDS code goes into its DTC class and event, another one gets its own class
    assertLine(config, DEM + "DemDTCClass/DtcOverTemp/DemObdDTC = 1056");
    assertLine(config, event + "DemEventClass/DemEventOBDReadinessGroup = DEM_OBD_RDY_CAT");
    assertLine(config, DEM + "DemDTCClass/ObdMisfire/DemObdDTC = 768");
    assertLine(config, "/Dem/DemGeneral/DemSupportedObdUdsDtcSeparation = true");
    assertLine(config, "/Dem/DemGeneral/DemMILIndicatorRef = -> ASPath:/Dem/Dem/DemGeneral/Mil");
    // "(container)" marks a container with no value of its own. Both an OBD and a UDS client are
    // written here, next to the separation flag set to true.
    assertLine(config, "/Dem/DemGeneral/DemClient/DemClientOBD = (container)");
    assertLine(config, "/Dem/DemGeneral/DemClient/DemClientUDS = (container)");
  }

  @Test
  void oneBitBaseTypeTakesOneByte(@TempDir Path dir) throws Exception
  {
    // The same 1-bit base type declaration goes into both variants. Each withLines call gets the
    // same temp dir and its own base description.
    String bit = "bt1 = ISwBaseType boolean in pkg";
    // the Dem data element Temp of a freeze frame DID, on a 1-bit base type
    Path dem = withLines(dir, Paths.get(DESCRIPTIONS + "dem.txt"), bit, "bt1.baseTypeSize = 1",
      "sdp1 = ISwDataDefProps Sdp1 in pkg", "sdp1.baseType = bt1", "de2.swDataDefProps = sdp1");
    // The Temp data element, on the 1-bit base type through sdp1, is expected with data size 1
    // rather than 0, as the test name states.
    List<String> config = Launcher.run("Dem", dem, "ECU1").configLines();
    assertLine(config, "/Dem/DemGeneral/DemDataElementClass/DemExternalCSDataElementClass_Temp/DemExternalCSDataElementClass/DemDataElementDataSize = 1");
    // the Dcm data of a PID read by service 0x01 and mapped to a sender-receiver port
    Path dcm = withLines(dir, Paths.get(DESCRIPTIONS + "dcm.txt"), bit, "bt1.baseTypeSize = 1",
      "sdp1 = ISwDataDefProps Sdp1 in pkg", "sdp1.baseType = bt1",
      "st.serviceInstances = scDef, scExt, saL1, saL3, erHard, erSoft, erWarm, rdVin, rdTemp, wdTemp, rcErase, rcCheck, auCfg, auDe, rqPid",
      "dcs.elements = didVin, didTemp, rtErase, rtCheck, swmPid",
      "rqPid = IDiagnosticRequestCurrentPowertrainData ReadPid in st", "rqPid.pid = pid",
      "pid = IDiagnosticParameterIdentifier PidFlag in dcs", "pid.dataElements = parPid",
      "parPid = IDiagnosticParameter ParPid in pid", "parPid.dataElement = dePid",
      "dePid = IDiagnosticDataElement PidFlagData in parPid", "dePid.swDataDefProps = sdp1", "dePid.maxNumberOfElements = 1",
      "swmPid = IDiagnosticServiceSwMapping MapPid in dcs", "swmPid.diagnosticDataElement = dePid",
      "swmPid.mappedFlatSwcServiceDependency = sdPid", "sdPid = ISwcServiceDependency DepPid in pkg",
      "sdPid.assignedPorts = rbpaPid", "rbpaPid = IRoleBasedPortAssignment AssignPid in sdPid", "rbpaPid.portPrototype = portPid",
      "portPid = IPortPrototype PidPort in pkg", "portPid.interface = srPid", "srPid = ISenderReceiverInterface PidIf in pkg");
    // The added lines chain a current-powertrain-data request to PID PidFlag, its parameter and
    // data element on sdp1 with at most one element. They also chain a service mapping through a
    // service dependency and port assignment to a port on a sender-receiver interface.
    // serviceInstances and dcs.elements are restated with rqPid and swmPid appended, so the new
    // objects are listed with the others.
    config = Launcher.run("Dcm", dcm, "ECU1").configLines();
    // As in the Dem case, one element of the 1-bit type is expected to give size 1.
    assertLine(config, DCM + "DcmDsp/DcmDspPid/DcmDspPid_PidFlag/DcmDspPidData/DcmDspPidData_PidFlag_0/DcmDspPidDataSize = 1");
  }

  @Test
  void fimJob() throws Exception
  {
    Launcher.Run run = run("FiM", "fim.txt");
    List<String> config = run.configLines();
    assertLine(config, FIM + "FiMFID/DiagnosticFunctionIdentifier_FidPump = (container)");
    // The two inhibitions carry different masks, FIM_TESTED_AND_FAILED here and FIM_LAST_FAILED
    // for the voltage source of the pump.
    assertLine(config, FIM + "FiMInhibitionConfiguration/DiagnosticFunctionIdentifierInhibit_InhHeater/FiMInhInhibitionMask = FIM_TESTED_AND_FAILED");
    assertLine(config, FIM + "FiMInhibitionConfiguration/DiagnosticFunctionIdentifierInhibit_InhPump_SrcVolt/FiMInhInhibitionMask = FIM_LAST_FAILED");
    assertLine(config, FIM + "FiMSummaryEventId/FimEventGroup_GrpPower = (container)");
    assertStatus(run, "FIMTRANSFORMER_4");
  }

  @Test
  void fimResolvesInhibitSourcesThroughAliasesAndMappings() throws Exception
  {
    Launcher.Run run = run("FiM", "fim.txt");
    List<String> config = run.configLines();
    String inh = FIM + "FiMInhibitionConfiguration/DiagnosticFunctionIdentifierInhibit_";
    // alias event -> its actual Dem event
    assertLine(config, inh + "InhHeater/FiMInhEventId/FiMInhRefChoice/FiMInhChoiceDemRef/FiMInhEventRef = -> ASPath:/Dem/Dem/DemConfigSet/EvOverTemp");
    // alias event group -> its actual event group
    assertLine(config, inh + "InhPump_SrcPower/FiMInhEventId/FiMInhRefChoice/FiMInhChoiceSumRef/FiMInhSumRef = -> ASPath:/FiM/FiM/FiMConfigSet/FimEventGroup_GrpPower");
    // an inhibit source event mapping -> its event
    assertLine(config, inh + "InhPump_SrcVolt/FiMInhEventId/FiMInhRefChoice/FiMInhChoiceDemRef/FiMInhEventRef = -> ASPath:/Dem/Dem/DemConfigSet/EvUnderVolt");
    // The event mapping gives both the Dem event above and the FID the inhibition belongs to.
    assertLine(config, inh + "InhPump_SrcVolt/FiMInhFunctionIdRef = -> ASPath:/FiM/FiM/FiMConfigSet/DiagnosticFunctionIdentifier_FidPump");
    // the events of a group feed its summary event
    assertLine(config, FIM + "FiMEventSummary/FimEventSummary_EvUnderVolt/FiMOutputSumEventRef = -> ASPath:/FiM/FiM/FiMConfigSet/FimEventGroup_GrpPower");
    // Checks the code and the alias name in the same status line. It does not use assertStatus, so
    // here the code need not be followed by a colon.
    assertTrue(run.statusLines().stream().anyMatch(l -> l.contains("FIMTRANSFORMER_2") && l.contains("AliasSpare")));
  }

  @Test
  void dltJob() throws Exception
  {
    Launcher.Run run = run("Dlt", "dlt.txt");
    List<String> config = run.configLines();
    String channels = "/Dlt/DltConfigSet/DltConfigSet/DltLogOutput/DltLogOutput/DltLogChannel/";
    assertLine(config, channels + "LogMain/DltLogChannelId = MAIN");
    assertLine(config, channels + "LogDiag/DltLogChannelThreshold = DLT_LOG_VERBOSE");
    assertLine(config, channels + "LogDiag/DltTxPdu/DltTxPduIdRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DltLogDiag");
    assertLine(config, "/Dlt/DltSwc/Engine/DltSwcContext/Ignition/DltSwcContextId = IGN");
    // The value is the ECU name given to Launcher.run by the run helper.
    assertLine(config, "/Dlt/DltMultipleConfigurationContainer/DltProtocol/DltEcuId = ECU1");
    assertLine(config, "/Dlt/DltMultipleConfigurationContainer/DltPduConfig/DltRxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DltControl");
    // The expected status code comes from the collector, not from a transformer.
    assertStatus(run, "CONFIGURATOR_COLLECTOR_22");
  }

  @Test
  void dltAssignsChannelsToApplicationsThroughContextsAndFallsBackPerPdu() throws Exception
  {
    List<String> config = run("Dlt", "dlt.txt").configLines();
    String assignments = "/Dlt/DltConfigSet/DltConfigSet/DltLogOutput/DltLogOutput/DltLogChannelAssignment/";
    assertLine(config, assignments + "Assignment_LogMain_Engine = (container)");
    assertLine(config, assignments + "Assignment_LogMain_Brake = (container)");
    assertLine(config, assignments + "Assignment_LogDiag_Engine = (container)");
    // LogDiag serves Engine but not Brake, while LogMain serves both. So assignments are made per
    // channel and application pair, not as a full cross product.
    assertFalse(hasPathStartingWith(config, assignments + "Assignment_LogDiag_Brake"));
    // without a DLT configuration: one log channel per sent DLT PDU, here in the R22-11 layout
    List<String> fallback = run("Dlt", "dlt-r2211.txt").configLines();
    // The fallback layout has single DltConfigSet and DltLogOutput segments where the dlt.txt
    // output repeats them, so its paths are written out instead of sharing a prefix. The channel
    // name is built from the PDU name DltLog.
    assertLine(fallback, "/Dlt/DltConfigSet/DltLogOutput/DltLogChannel/DltLogChannel_DltLog_0T/DltTxPdu/DltTxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DltLog");
    assertLine(fallback, "/Dlt/DltConfigSet/DltRxPdu/DltCtl/DltRxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DltCtl");
    // In this layout no DltMultipleConfigurationContainer is written at all.
    assertFalse(hasPathStartingWith(fallback, "/Dlt/DltMultipleConfigurationContainer"));
  }

  @Test
  void xcpJob() throws Exception
  {
    Launcher.Run run = run("Xcp", "xcp.txt");
    List<String> config = run.configLines();
    String pdus = "/Xcp/XcpConfig/XcpConfig/XcpPdu/";
    // The XcpCmd PDU becomes an Rx PDU and XcpRes a Tx PDU, each referring to the EcuC PDU of the
    // same name.
    assertLine(config, pdus + "XcpCmd/XcpRxPdu/XcpRxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/XcpCmd");
    assertLine(config, pdus + "XcpRes/XcpTxPdu/XcpTxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/XcpRes");
    assertStatus(run, "CONFIGURATOR_COLLECTOR_4");
  }

  @Test
  void xcpTakesOnlyLocalXcpPdus() throws Exception
  {
    List<String> config = run("Xcp", "xcp.txt").configLines();
    // Only the XCP command and response PDUs are taken. No container, nor any child of one, is
    // written for AppData or XcpRouted.
    assertFalse(hasPathStartingWith(config, "/Xcp/XcpConfig/XcpConfig/XcpPdu/AppData"));
    assertFalse(hasPathStartingWith(config, "/Xcp/XcpConfig/XcpConfig/XcpPdu/XcpRouted"));
  }
}
