/*
 * Runs the Ethernet and time-base jobs through Launcher.run on text system descriptions for ECU1,
 * then checks the configuration lines and status lines each run produces. The last three tests
 * also call EthernetInfoCollector and GlobalTimeDomainCollector directly, on objects found in a
 * SystemDescription loaded from the same files. Variant descriptions come from withLines, which
 * takes the per-test temporary directory m_tmp and one extra line such as a module version.
 * Configuration lines have the form path = value, with references written as '-> ASPath:' and
 * containers as '(container)'. So presence checks are exact list membership, and absence checks
 * use startsWith, contains or matches on the path.
 */
package lorlara.tresos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lorlara.tresos.host.JobsTests.hasStatus;
import static lorlara.tresos.host.JobsTests.withLines;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GlobalTimeDomainCollector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortScheduler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;

/**
 * The Ethernet driver and time jobs (Eth, EthIf, EthSM, EthSwt, EthTSyn, StbM) run as the host runs them,
 * and the rules of the helpers they rest on.
 */
public class EthJobsTest
{
  /**
   * Shared by the Eth, asr42.Eth, EthIf, EthSM and EthSwt runs, by the Eth version variants and by
   * the MTU, scheduler and MAC checks, so a change to its contents affects all of these tests.
   */
  private static final Path ETH = Paths.get("src/test/resources/descriptions/eth.txt");

  /**
   * Read unchanged by ethTSyn and as the base of the EthTSyn 4.4.0 variant in moduleVersionRules.
   */
  private static final Path ETHTSYN = Paths.get("src/test/resources/descriptions/ethtsyn.txt");

  /**
   * Used by the StbM job, by the direct GlobalTimeDomainCollector checks and by an EthTSyn run
   * that must keep only the Ethernet domain.
   */
  private static final Path STBM = Paths.get("src/test/resources/descriptions/stbm.txt");

  /**
   * Port prefix under Switch1; the port name and the parameter path follow it directly.
   */
  private static final String ETHSWT_PORT = "/EthSwt/EthSwtConfig/Switch1/EthSwtPort/";

  /**
   * JUnit sets this field before each test, and withLines takes it as the place for the variant
   * descriptions it builds.
   */
  @TempDir
  Path m_tmp;

  @Test
  public void eth() throws Exception
  {
    // The arguments are the job name, the description file and the short name of the ECU being
    // configured.
    Launcher.Run run = Launcher.run("Eth", ETH, "ECU1");
    List<String> config = run.configLines();
    String ctrl = "/Eth/EthConfigSet/EthConfigSet/EthCtrlConfig/";
    assertTrue(config.contains(ctrl + "EthCtrl1/EthCtrlRxBufLenByte = 1522"));
    assertTrue(config.contains(ctrl + "EthCtrl1/EthCtrlTxBufLenByte = 1600"));
    assertTrue(config.contains(ctrl + "EthCtrl1/EthCtrlPhyAddress = 02:00:00:00:00:01"));
    assertTrue(config.contains(ctrl + "EthCtrl2/EthCtrlTxBufLenByte = 4096"));
    // EthCtrl2 gets a transmit buffer but no physical address line, because its address is
    // rejected with the warning checked below.
    assertFalse(config.stream().anyMatch(l -> l.startsWith(ctrl + "EthCtrl2/EthCtrlPhyAddress")));
    // The fragment ends in a space so that, with hasStatus matching message text, it reads as a
    // five-group address and not the start of a six-group one; isValidMACAddress rejects five
    // groups.
    assertTrue(hasStatus(run, "WARNING ETHTRANSFORMER_1", "02:00:00:00:00 ", "EthCtrl2"));
  }

  @Test
  public void ethConfigSchema43() throws Exception
  {
    // The asr42.Eth job writes the egress/ingress layout: there is no doubled EthConfigSet
    // segment, and each controller has EthCtrlConfigEgress and EthCtrlConfigIngress containers.
    Launcher.Run run = Launcher.run("asr42.Eth", ETH, "ECU1");
    List<String> config = run.configLines();
    String egress = "/Eth/EthConfigSet/EthCtrlConfig/EthCtrl1/EthCtrlConfigEgress/";
    assertTrue(config.contains(egress + "EthCtrlConfigEgressFifo/Fifo_Fifo2/EthCtrlConfigEgressFifoBufLenByte = 1600"));
    assertTrue(config.contains(egress + "EthCtrlConfigShaper/Shaper_Shaper1/EthCtrlConfigShaperIdleSlope = 1000"));
    // The reference targets use a different path from the configuration lines
    // (/Eth/Eth/EthConfigSet/EthCtrl1/...), and the fifo, shaper and scheduler names get the
    // prefixes Fifo_, Shaper_ and Sched_.
    assertTrue(config.contains(egress + "EthCtrlConfigShaper/Shaper_Shaper1/EthCtrlConfigShaperPredecessorFifoRef = -> ASPath:/Eth/Eth/"
      + "EthConfigSet/EthCtrl1/EthCtrlConfigEgress/Fifo_Fifo2"));
    assertTrue(config.contains(egress + "EthCtrlConfigScheduler/Sched_Sched2/EthCtrlConfigSchedulerAlgorithm = ETHSWT_SCHEDULER_WEIGHTED_ROUND_ROBIN"));
    // The last scheduler reference names Sched2, the same element whose algorithm is checked just
    // above.
    assertTrue(config.contains(egress + "EthCtrlConfigEgressLastSchedulerRef = -> ASPath:/Eth/Eth/"
      + "EthConfigSet/EthCtrl1/EthCtrlConfigEgress/Sched_Sched2"));
    // The ingress fifo takes 1522, the receive buffer length that eth() sees as
    // EthCtrlRxBufLenByte.
    assertTrue(config.contains("/Eth/EthConfigSet/EthCtrlConfig/EthCtrl1/EthCtrlConfigIngress/EthCtrlConfigIngressFifo/"
      + "EthCtrlConfigIngressFifo/EthCtrlConfigIngressFifoBufLenByte = 1522"));
    // no coupling port queues: the transmit buffer length makes the one egress fifo
    assertTrue(config.contains("/Eth/EthConfigSet/EthCtrlConfig/EthCtrl2/EthCtrlConfigEgress/EthCtrlConfigEgressFifo/"
      + "EthCtrlConfigEgressFifo/EthCtrlConfigEgressFifoBufLenByte = 4096"));
    // The same address warning as in eth(); here only the controller name is matched.
    assertTrue(hasStatus(run, "WARNING ETHTRANSFORMER_1", "EthCtrl2"));
  }

  @Test
  public void ethIf() throws Exception
  {
    Launcher.Run run = Launcher.run("EthIf", ETH, "ECU1");
    List<String> config = run.configLines();
    String set = "/EthIf/EthIfConfigSet/";
    // 0.5 and 2.0 are doubles printed by the job; a change to integer output would break these
    // exact matches.
    assertTrue(config.contains("/EthIf/EthIfGeneral/EthIfSwitchOffPortTimeDelay = 0.5"));
    assertTrue(config.contains("/EthIf/EthIfGeneral/EthIfPortStartupActiveTime = 2.0"));
    assertTrue(config.contains(set + "EthIfPhysController/EthCtrl2/EthIfEthCtrlRef = -> ASPath:/Eth/Eth/EthConfigSet/EthCtrl2"));
    // Each EthIf controller is named from its Ethernet controller and its VLAN channel, joined by
    // '_'.
    assertTrue(config.contains(set + "EthIfController/EthCtrl1_Vlan1/EthIfVlanId = 10"));
    assertTrue(config.contains(set + "EthIfController/EthCtrl2_Vlan2/EthIfVlanId = 20"));
    // The Vlan2 controller points to a switch port group instead of a switch.
    assertTrue(config.contains(set + "EthIfController/EthCtrl2_Vlan2/EthIfSwitchRefOrPortGroupRef = -> ASPath:/EthIf/EthIf/"
      + "EthIfConfigSet/VLANSwtPortGrp_Vlan2"));
    assertTrue(config.contains(set + "EthIfSwitch/Switch1/EthIfSwitchRef = -> ASPath:/EthSwt/EthSwt/Switch1"));
    // The suffixes /0 and /1 are list indices, so SwPort2 must be the second port reference of the
    // Vlan1 group.
    assertTrue(config.contains(set + "EthIfSwitchPortGroup/VLANSwtPortGrp_Vlan1/EthIfPortRef/1 = -> ASPath:/EthSwt/EthSwt/Switch1/SwPort2"));
    // PNC port groups take their name from the PNC identifier, here 17.
    assertTrue(config.contains(set + "EthIfSwitchPortGroup/PNCSwtPortGrp_17/EthIfPortRef/0 = -> ASPath:/EthSwt/EthSwt/Switch1/SwPort1"));
    // Pnc2 (of SwPort2) has no PNC identifier
    assertEquals(1, config.stream().filter(l -> l.matches(".*/PNCSwtPortGrp_[^/]* = \\(container\\)")).count());
    // Only the error code is matched, so the message text can change without breaking this test.
    assertTrue(hasStatus(run, "ERROR ETHIFTRANSFORMER_3"));
  }

  @Test
  public void ethSM() throws Exception
  {
    Launcher.Run run = Launcher.run("EthSM", ETH, "ECU1");
    List<String> config = run.configLines();
    // The ComM network handle is named after the VLAN channel.
    assertTrue(config.contains("/EthSM/EthSMNetwork/Vlan1/EthSMComMNetworkHandleRef = -> ASPath:/ComM/ComM/ComMConfigSet/Vlan1"));
    assertTrue(config.contains("/EthSM/EthSMNetwork/Vlan1/EthSMEthIfControllerRef = -> ASPath:/EthIf/EthIf/EthIfConfigSet/EthCtrl1_Vlan1"));
    assertTrue(config.contains("/EthSM/EthSMNetwork/Vlan2/EthSMEthIfControllerRef = -> ASPath:/EthIf/EthIf/EthIfConfigSet/EthCtrl2_Vlan2"));
    // EthSM checks nothing of the description: no status
    assertEquals(List.of(), run.statusLines());
  }

  @Test
  public void ethSwt() throws Exception
  {
    // All port checks below share ETHSWT_PORT, so they cover only the ports of Switch1.
    Launcher.Run run = Launcher.run("EthSwt", ETH, "ECU1");
    List<String> config = run.configLines();
    assertTrue(config.contains(ETHSWT_PORT + "SwPort1/EthSwtPortRole = ETHSWT_HOST_PORT"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort2/EthSwtPortPhysicalLayerType = ETHSWT_PORT_1000BASE_T"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort2/EthSwtPortMacLayerType = ETHSWT_PORT_MAC_LAYER_TYPE_XGMII"));
    // In the output the MAC groups are joined by '-', while the warning below quotes an address
    // with ':'.
    assertTrue(config.contains(ETHSWT_PORT + "SwPort2/EthSwtPortPredefinedMacAddresses/0 = 01-00-5E-00-00-02"));
    // The index 1 means traffic class 3 is the second entry of SwFifo2's assignment list.
    assertTrue(config.contains(ETHSWT_PORT + "SwPort1/EthSwtPortEgress/EthSwtPortFifo/SwFifo2/EthSwtPortFifoTrafficClassAssignment/1 = 3"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort1/EthSwtPortEgress/EthSwtPortShaper/SwShaper2/EthSwtPortShaperIdleSlope = 12000"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort1/EthSwtPortEgress/EthSwtPortScheduler/SwSched/EthSwtPortSchedulerAlgorithm = "
      + "ETHSWT_SCHEDULER_DEFICIT_ROUND_ROBIN"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort1/EthSwtPortIngress/EthSwtPriorityRegeneration/Regen2/"
      + "EthSwtPriorityRegenerationRegeneratedPriority = 6"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort1/EthSwtPortIngress/EthSwtPriorityTrafficClassAssignment/Tc2_7/"
      + "EthSwtPriorityTrafficClassAssignmentTrafficClass = 3"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort2/EthSwtPortIngress/EthSwtPortTrafficClassAssignment = 2"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort2/EthSwtPortIngress/EthSwtPortIngressVlanModification = 20"));
    assertTrue(config.contains(ETHSWT_PORT + "SwPort2/EthSwtPortVlanMembership/EthSwtPortVlanMembership_20/"
      + "EthSwtPortVlanForwardingType = ETHSWT_NOT_SENT"));
    // A five-group address for SwPort2 gives warning 3; the trailing space again marks the end of
    // the value.
    assertTrue(hasStatus(run, "WARNING ETHSWTTRANSFORMER_3", "01:00:5E:00:00 ", "SwPort2"));
    // Warning 4 ties traffic class 3 to SwFifo2, the fifo whose assignment list holds that class.
    assertTrue(hasStatus(run, "WARNING ETHSWTTRANSFORMER_4", "traffic class 3 ", "SwFifo2"));
  }

  @Test
  public void ethTSyn() throws Exception
  {
    Launcher.Run run = Launcher.run("EthTSyn", ETHTSYN, "ECU1");
    List<String> config = run.configLines();
    String td1 = "/EthTSyn/EthTSynGlobalTimeDomain/EthTd1/";
    String td2 = "/EthTSyn/EthTSynGlobalTimeDomain/EthTd2/";
    // Master settings sit under the port named after the time domain EthTd1, in the role container
    // EthTSynGlobalTimeMaster.
    String master = td1 + "EthTSynPortConfig/EthTd1/EthTSynPortRole/EthTSynGlobalTimeMaster/";
    assertTrue(config.contains("/EthTSyn/EthTSynGeneral/EthTSynMessageCompliance = true"));
    assertTrue(config.contains("/EthTSyn/EthTSynGeneral/EthTSynDestPhyAddr = 01:80:C2:00:00:0E"));
    assertTrue(config.contains(td2 + "EthTSynGlobalTimeDomainId = 4"));
    assertTrue(config.contains(td1 + "EthTSynGlobalTimeFollowUpDataIDList/EthTSynGlobalTimeFollowUpDataIDListElement/Element_1/"
      + "EthTSynGlobalTimeFollowUpDataIDListValue = 12"));
    // 1.0E-4 is how Java prints the double 0.0001, so this line also fixes the number format.
    assertTrue(config.contains(td1 + "EthTSynPortConfig/EthTd1/EthTSynPdelayConfig/EthTSynGlobalTimePropagationDelay = 1.0E-4"));
    // Switch port configurations are named after the switch port and refer to it in EthSwt.
    assertTrue(config.contains(td1 + "EthTSynPortConfig/SwPort1/EthTSynSwitchManagementEthSwitchPortRef = -> ASPath:/EthSwt/EthSwt/Switch1/SwPort1"));
    assertTrue(config.contains(td1 + "EthTSynPortConfig/SwPort1/EthTSynPdelayConfig/EthTSynGlobalTimeTxPdelayReqPeriod = 2.0"));
    // EthTd2 refers to the EthIf controller for EthCtrl1 on Vlan2.
    assertTrue(config.contains(td2 + "EthTSynPortConfig/EthTd2/EthTSynGlobalTimeEthIfRef = -> ASPath:/EthIf/EthIf/EthIfConfigSet/EthCtrl1_Vlan2"));
    assertTrue(config.contains(master + "EthTSynGlobalTimeTxCrcSecured = CRC_SUPPORTED"));
    assertTrue(config.contains(master + "EthTSynGlobalTimeTxPeriod = 0.125"));
    assertTrue(config.contains(master + "EthTSynCrcTimeFlagsTxSecured/EthTSynCrcSequenceId = true"));
    assertTrue(config.contains(master + "EthTSynTLVFollowUpStatusSubTLV = false"));
    assertTrue(config.contains(td2 + "EthTSynPortConfig/EthTd2/EthTSynPortRole/EthTSynGlobalTimeSlave/EthTSynGlobalTimeFollowUpTimeout = 0.25"));
    // CMTC_7 is the info that a parameter could not be set from the description, here
    // EthTSynRxCrcValidated on EthTd2.
    assertTrue(hasStatus(run, "INFO CMTC_7", "EthTSynRxCrcValidated", "EthTd2"));
  }

  @Test
  public void stbM() throws Exception
  {
    Launcher.Run run = Launcher.run("StbM", STBM, "ECU1");
    List<String> config = run.configLines();
    String tb = "/StbM/StbMSynchronizedTimeBase/";
    assertTrue(config.contains(tb + "CanTd1/StbMSynchronizedTimeBaseIdentifier = 1"));
    assertTrue(config.contains(tb + "CanTd1/StbMSyncLossTimeout = 1.5"));
    assertTrue(config.contains(tb + "CanTd1/StbMIsSystemWideGlobalTimeMaster = true"));
    assertTrue(config.contains(tb + "CanTd1/StbMTimeCorrection/StbMOffsetCorrectionJumpThreshold = 0.001"));
    assertTrue(config.contains(tb + "CanTd1/StbMTimeCorrection/StbMRateCorrectionsPerMeasurementDuration = 4"));
    assertTrue(config.contains(tb + "CanTd3/StbMTimeLeapFutureThreshold = 0.01"));
    assertTrue(config.contains(tb + "CanTd3/StbMTimeLeapPastThreshold = 0.02"));
    assertTrue(config.contains(tb + "CanTd3/StbMTimeValidation/StbMTimeValidationRecordTableBlockCount = 7"));
    // An offset time base refers to its StbM base CanTd1 instead of carrying its own settings.
    assertTrue(config.contains(tb + "OffsetTd5/StbMOffsetTimeBase = -> ASPath:/StbM/StbM/CanTd1"));
    // The master attribute could not be set for OffsetTd5, so the run reports CMTC_7.
    assertTrue(hasStatus(run, "INFO CMTC_7", "StbMIsSystemWideGlobalTimeMaster", "OffsetTd5"));
  }

  /**
   * EthernetInfoCollector: the connector's MTU wins over the controller's; the first predecessor of a scheduler
   * gets the highest order; MAC addresses take ':' or '-' and six groups.
   */
  @Test
  public void ethernetInfoCollectorRules() throws Exception
  {
    // Loads the same ETH file the jobs read, so the values here match what the job tests see.
    SystemDescription desc = new SystemDescription(ETH);
    IEthernetCommunicationController ctrl1 = desc.find(IEthernetCommunicationController.class, "EthCtrl1");
    IEthernetCommunicationController ctrl2 = desc.find(IEthernetCommunicationController.class, "EthCtrl2");
    IEthernetPhysicalChannel vlan1 = desc.find(IEthernetPhysicalChannel.class, "Vlan1");
    IEthernetPhysicalChannel vlan2 = desc.find(IEthernetPhysicalChannel.class, "Vlan2");
    // EthCtrl1 on Vlan1 and EthCtrl2 on Vlan2 take the MTU of their connector, 1500 and 1200.
    assertEquals(Long.valueOf(1500), EthernetInfoCollector.getMaximumTransmissionUnit(ctrl1, vlan1));
    assertEquals(Long.valueOf(1200), EthernetInfoCollector.getMaximumTransmissionUnit(ctrl2, vlan2));
    // EthCtrl1 has no connector on Vlan2: its own MTU
    assertEquals(Long.valueOf(1500), EthernetInfoCollector.getMaximumTransmissionUnit(ctrl1, vlan2));

    ICouplingPortScheduler sched = desc.find(ICouplingPortScheduler.class, "SwSched2");
    // With 10 and 10 as arguments, the two predecessors of SwSched2 come out as 20 and 10, the
    // first listed with the higher value.
    assertEquals("[SwShaper2=20, SwSched=10]", EthernetInfoCollector.getCplPortSchedulerPredecessorsWithPriority(sched, 10L, 10L)
      .stream().map(p -> p.getFirst().getShortName() + "=" + p.getLast())
      .collect(Collectors.toList()).toString());

    // Mixed-case hex digits with ':' separators pass.
    assertTrue(EthernetInfoCollector.isValidMACAddress("0a:1B:2c:3D:4e:5F"));
    assertTrue(EthernetInfoCollector.isValidMACAddress("01-00-5E-00-00-02"));
    // Five groups or a non-hex digit such as G fail.
    assertFalse(EthernetInfoCollector.isValidMACAddress("01:00:5E:00:00"));
    assertFalse(EthernetInfoCollector.isValidMACAddress("01:00:5E:00:00:0G"));
  }

  /**
   * GlobalTimeDomainCollector: sub domains stand for their abstract domain, a gatewayed domain for its source
   * domain; the master attribute of an abstract domain is only set when its sub domains' masters agree; the
   * Ethernet filter keeps the Ethernet domains only.
   */
  @Test
  public void globalTimeDomainCollectorRules() throws Exception
  {
    SystemDescription desc = new SystemDescription(STBM);
    // The system is looked up with a null short name.
    ISystem sys = desc.find(ISystem.class, null);
    IEcuInstance ecu = desc.find(IEcuInstance.class, "ECU1");
    Collection<IGlobalTimeDomain> domains = GlobalTimeDomainCollector.getGlobalTimeDomainsOfEcu(sys, ecu);
    // The names are in collection order: the abstract domain AbsTd6 comes last, after its sub
    // domains FrTd2 and FrTd7.
    assertEquals("[CanTd1, FrTd2, CanTd3, EthTd4, OffsetTd5, FrTd7, AbsTd6]", names(domains));
    // EthTd4 maps to its source CanTd3, and each sub domain maps to AbsTd6; domains that stand for
    // themselves are not keys.
    assertEquals("{EthTd4=CanTd3, FrTd2=AbsTd6, FrTd7=AbsTd6}",
      GlobalTimeDomainCollector.getTgtToSrcGlobalTimeDomains(ecu, sys, domains).entrySet().stream()
        .map(e -> e.getKey().getShortName() + "=" + e.getValue().getShortName()).collect(Collectors.joining(", ", "{", "}")));

    // both masters of the sub domains of AbsTd6 say false; ECU1 is no master of CanTd3
    List<String> config = Launcher.run("StbM", STBM, "ECU1").configLines();
    // Both sub-domain masters say false, so the abstract domain gets false.
    assertTrue(config.contains("/StbM/StbMSynchronizedTimeBase/AbsTd6/StbMIsSystemWideGlobalTimeMaster = false"));
    assertTrue(config.contains("/StbM/StbMSynchronizedTimeBase/CanTd3/StbMIsSystemWideGlobalTimeMaster = false"));
    // The space after the name matches only the container line of FrTd2 or EthTd4, so neither gets
    // a StbM time base of its own; they are covered by AbsTd6 and CanTd3.
    assertFalse(config.stream().anyMatch(l -> l.startsWith("/StbM/StbMSynchronizedTimeBase/FrTd2 ")
      || l.startsWith("/StbM/StbMSynchronizedTimeBase/EthTd4 ")));
    // The added line sets isSystemWideGlobalTimeMaster true on the description element m7, and by
    // the checks below this makes the masters under AbsTd6 disagree.
    Launcher.Run disagreeing = Launcher.run("StbM", withLines(m_tmp, STBM, "m7.isSystemWideGlobalTimeMaster = true"), "ECU1");
    // With disagreeing masters, AbsTd6 gets no StbMIsSystemWide... parameter at all.
    assertFalse(disagreeing.configLines().stream().anyMatch(l -> l.startsWith("/StbM/StbMSynchronizedTimeBase/AbsTd6/StbMIsSystemWide")));
    // CMTC_10 names both OffsetTd5 and AbsTd6 for the attribute that was left unset.
    assertTrue(hasStatus(disagreeing, "INFO CMTC_10", "StbMIsSystemWideGlobalTimeMaster", "OffsetTd5", "AbsTd6"));

    // EthTSyn: only EthTd4, synchronized with the StbM time base of its source CanTd3
    List<String> ethTSyn = Launcher.run("EthTSyn", STBM, "ECU1").configLines();
    // The pattern keeps only direct children of EthTSynGlobalTimeDomain, so the list holds one
    // container line per domain.
    assertEquals(List.of("/EthTSyn/EthTSynGlobalTimeDomain/EthTd4 = (container)"),
      ethTSyn.stream().filter(l -> l.matches("/EthTSyn/EthTSynGlobalTimeDomain/[^/]* = .*")).collect(Collectors.toList()));
    // The time base reference goes to CanTd3, the source of EthTd4, and not to EthTd4 itself.
    assertTrue(ethTSyn.contains("/EthTSyn/EthTSynGlobalTimeDomain/EthTd4/EthTSynSynchronizedTimeBaseRef = -> ASPath:/StbM/StbM/CanTd3"));
  }

  /**
   * ModuleSpecVersionHelper and the module versions: Eth before 4.2.1 has the EthConfigSet list, 4.2.1 not, 4.3.0
   * the egress/ingress layout; EthTSyn before 4.4.0 puts frame priority and EthIf reference on each port, from
   * 4.4.0 on the time domain.
   */
  @Test
  public void moduleVersionRules() throws Exception
  {
    // A module line of 4.2.1 removes the doubled EthConfigSet segment that the default Eth output
    // has.
    List<String> eth421 = Launcher.run("Eth", withLines(m_tmp, ETH, "module Eth 4.2.1"), "ECU1").configLines();
    assertTrue(eth421.contains("/Eth/EthConfigSet/EthCtrlConfig/EthCtrl1/EthCtrlRxBufLenByte = 1522"));
    List<String> eth430 = Launcher.run("Eth", withLines(m_tmp, ETH, "module Eth 4.3.0"), "ECU1").configLines();
    // From 4.3.0, EthCtrl2 gets an ingress fifo of 2048, and no line carries EthCtrlRxBufLenByte
    // any more.
    assertTrue(eth430.contains("/Eth/EthConfigSet/EthCtrlConfig/EthCtrl2/EthCtrlConfigIngress/EthCtrlConfigIngressFifo/"
      + "EthCtrlConfigIngressFifo/EthCtrlConfigIngressFifoBufLenByte = 2048"));
    assertFalse(eth430.stream().anyMatch(l -> l.contains("EthCtrlRxBufLenByte")));

    String td2 = "/EthTSyn/EthTSynGlobalTimeDomain/EthTd2/";
    // With no module line added, EthTSyn keeps frame priority and debounce time on each port.
    List<String> legacy = Launcher.run("EthTSyn", ETHTSYN, "ECU1").configLines();
    assertTrue(legacy.contains(td2 + "EthTSynPortConfig/EthTd2/EthTSynFramePrio = 5"));
    assertTrue(legacy.contains(td2 + "EthTSynPortConfig/EthTd2/EthTSynGlobalTimeDebounceTime = 0.02"));
    // From 4.4.0, frame priority and the EthIf reference move up to the time domain, and the port
    // no longer has EthTSynFramePrio.
    List<String> tsyn440 = Launcher.run("EthTSyn", withLines(m_tmp, ETHTSYN, "module EthTSyn 4.4.0"), "ECU1").configLines();
    assertTrue(tsyn440.contains(td2 + "EthTSynFramePrio = 5"));
    assertTrue(tsyn440.contains(td2 + "EthTSynGlobalTimeEthIfRef = -> ASPath:/EthIf/EthIf/EthIfConfigSet/EthCtrl1_Vlan2"));
    assertFalse(tsyn440.stream().anyMatch(l -> l.startsWith(td2 + "EthTSynPortConfig/EthTd2/EthTSynFramePrio")));
  }


  private static String names(Collection<IGlobalTimeDomain> domains)
  {
    // Short names in collection order, printed as a List, for example "[CanTd1, FrTd2]".
    return domains.stream().map(IGlobalTimeDomain::getShortName).collect(Collectors.toList()).toString();
  }

}
