/*
 * Runs the TcpIp, SoAd, SomeIpTp, Sd, UdpNm and DoIP jobs through Launcher.run on text system
 * descriptions for a chosen ECU, then checks single lines of the written configuration and of the
 * status report. Each job test asserts exact lines, so a changed path, value format or reference
 * target fails the test. Some tests also check that a line or a status is absent, which pins down
 * which element draws a message. Other tests call static helpers directly: the parsers of service
 * instance ids and minor versions, IP netmask and multicast checks, the ordering and rounding of
 * SD timers, and DoIP address rules.
 */
package lorlara.tresos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lorlara.tresos.host.JobsTests.hasStatus;
import static lorlara.tresos.host.JobsTests.withLines;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector.DoIpTpConnectionInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdTimer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.ServiceCollector;
import lorlara.tresos.tresosdb.api.model.ITresosDB;
import lorlara.tresos.tresosdb.api.model.v2.factory.TresosDBFactory;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IDoIpLogicAddress;

/**
 * The IP stack and service jobs (TcpIp, SoAd, Sd, UdpNm, SomeIpTp, DoIP) run as the host runs them, and the
 * rules of the helpers they rest on.
 */
public class IpJobsTest
{
  /**
   * Base description for the TcpIp, SoAd and SomeIpTp runs, and the starting text that
   * sdLegacyServiceInstances extends with extra lines.
   */
  private static final Path IP = Paths.get("src/test/resources/descriptions/ip.txt");

  /**
   * Read only by the sd test.
   */
  private static final Path SD = Paths.get("src/test/resources/descriptions/sd.txt");

  private static final Path UDPNM = Paths.get("src/test/resources/descriptions/udpnm.txt");

  private static final Path DOIP = Paths.get("src/test/resources/descriptions/doip.txt");

  /**
   * JUnit injects a fresh directory for each test; only sdLegacyServiceInstances writes into it,
   * through withLines.
   */
  @TempDir
  Path m_tmp;

  /**
   * VLAN1 of the same ECU gets IPv4 and VLAN2 gets IPv6, so one run covers both address families,
   * IPsec, TCP and UDP settings.
   */
  @Test
  public void tcpIp() throws Exception
  {
    Launcher.Run run = Launcher.run("TcpIp", IP, "ECU1");
    List<String> config = run.configLines();
    String cfg = "/TcpIp/TcpIpConfig/";
    assertTrue(config.contains(cfg + "TcpIpCtrl/CC1_VLAN1/TcpIpIpVXCtrl = (choice) TcpIpIpV4Ctrl"));
    assertTrue(config.contains(cfg + "TcpIpCtrl/CC1_VLAN2/TcpIpIpVXCtrl = (choice) TcpIpIpV6Ctrl"));
    assertTrue(config.contains(cfg + "TcpIpLocalAddr/NEP1/TcpIpStaticIpAddressConfig/TcpIpStaticIpAddress = 192.168.1.10"));
    // The netmask is written as a prefix length, not in dotted form.
    assertTrue(config.contains(cfg + "TcpIpLocalAddr/NEP1/TcpIpStaticIpAddressConfig/TcpIpNetmask = 24"));
    assertTrue(config.contains(cfg + "TcpIpLocalAddr/NEP1/TcpIpAddrAssignment/TcpIpAddrAssignment_TCPIP_STATIC/TcpIpAssignmentPriority = 1"));
    assertTrue(config.contains(cfg + "TcpIpLocalAddr/NEP2/TcpIpDomainType = TCPIP_AF_INET6"));
    assertTrue(config.contains(cfg + "TcpIpLocalAddr/NEP2/TcpIpStaticIpAddressConfig/TcpIpDefaultRouter = fd00::1"));
    assertTrue(config.contains(cfg + "TcpIpIpSecConfig/TcpIpIpSecConnections/SCON_RuleEsp_NEPR1/TcpIpIpSecRemoteAddrConfig"
      + "/TcpIpIpSecRemoteSingleAddress/TcpIpIpSecRemoteAddr = 192.168.1.20"));
    assertTrue(config.contains(cfg + "TcpIpIpSecConfig/TcpIpIpSecSecurityAssociationCommonCfg/SASS_RuleEsp"
      + "/TcpIpIpSecSecurityAssociationProtocol = ESP"));
    assertTrue(config.contains(cfg + "TcpIpTcpConfig/TcpIpTcpKeepAliveEnabled = true"));
    assertTrue(config.contains(cfg + "TcpIpUdpConfig/TcpIpUdpTtl = 64"));
    // The CMTC_7 info about TcpIpDefaultRouter must name NEP1 and must not name NEP2, which has
    // its router fd00::1 set.
    assertTrue(hasStatus(run, "INFO CMTC_7", "TcpIpDefaultRouter", "TcpIpLocalAddr/NEP1/"));
    assertFalse(hasStatus(run, "INFO CMTC_7", "TcpIpDefaultRouter", "TcpIpLocalAddr/NEP2/"));
  }

  /**
   * CGBundle1 is the UDP connection group and CGSocketConnection the TCP one; the prefixes udp and
   * tcp keep the paths short.
   */
  @Test
  public void soAd() throws Exception
  {
    Launcher.Run run = Launcher.run("SoAd", IP, "ECU1");
    List<String> config = run.configLines();
    String cfg = "/SoAd/SoAdConfig/SoAdConfig/";
    String udp = cfg + "SoAdSocketConnectionGroup/CGBundle1/";
    String tcp = cfg + "SoAdSocketConnectionGroup/CGSocketConnection/";
    assertTrue(config.contains(udp + "SoAdSocketLocalPort = 30501"));
    assertTrue(config.contains(udp + "SoAdSocketProtocol/SoAdSocketUdp/SoAdSocketnPduUdpTxBufferMin = 1400"));
    assertTrue(config.contains(udp + "SoAdSocketConnection/UdpCon1/SoAdSocketRemoteAddress/SoAdSocketRemotePort = 30502"));
    assertTrue(config.contains(tcp + "SoAdSocketProtocol/SoAdSocketTcp/SoAdSocketTcpInitiate = true"));
    // The keep-alive time is written as a decimal, 7200.0, not as an integer.
    assertTrue(config.contains(tcp + "SoAdSocketProtocol/SoAdSocketTcp/SoAdSocketTcpKeepAliveTime = 7200.0"));
    assertTrue(config.contains(tcp + "SoAdSocketConnection/SocketConnection/SoAdSocketRemoteAddress/SoAdSocketRemoteIpAddress = fd00::20"));
    assertTrue(config.contains(cfg + "SoAdPduRoute/PRPdu1/SoAdPduRouteDest/CGBundle1_257/SoAdTxUdpTriggerMode = TRIGGER_ALWAYS"));
    // PRPdu3 collects its PDUs queued, unlike the trigger mode checked for PRPdu1 just above.
    assertTrue(config.contains(cfg + "SoAdPduRoute/PRPdu3/SoAdTxPduCollectionSemantics = SOAD_COLLECT_QUEUED"));
    assertTrue(config.contains(cfg + "SoAdSocketRoute/SRCGBundle1_258/SoAdSocketRouteDest/Pdu2/SoAdRxPduRef"
      + " = -> ASPath:/EcuC/EcuC/EcucPduCollection/Pdu2"));
    assertTrue(config.contains(cfg + "SoAdRoutingGroup/RGRgTrigger/SoAdRoutingGroupTxTriggerable = true"));
    // RGRgActivation is only required to exist as a container here; none of its parameters are
    // checked.
    assertTrue(config.contains(cfg + "SoAdRoutingGroup/RGRgActivation = (container)"));
    // The SOADTRANSFORMER_6 warning is tied to Bundle2 on VLAN2 only, so Bundle1 must stay free of
    // it.
    assertTrue(hasStatus(run, "WARNING SOADTRANSFORMER_6", "/Net/ETH/VLAN2/Bundle2"));
    assertFalse(hasStatus(run, "WARNING SOADTRANSFORMER_6", "/Net/ETH/VLAN1/Bundle1"));
  }

  /**
   * The sender and receiver channels have different separation times (0.002 and 0.001), which
   * shows that each channel takes its own value.
   */
  @Test
  public void someIpTp() throws Exception
  {
    Launcher.Run run = Launcher.run("SomeIpTp", IP, "ECU1");
    List<String> config = run.configLines();
    String chn = "/SomeIpTp/SomeIpTpChannel/";
    assertTrue(config.contains(chn + "TpSduTx/SomeIpTpNPduSeparationTime = 0.002"));
    assertTrue(config.contains(chn + "TpSduTx/SomeIpTpRxTimeoutTime = 0.5"));
    assertTrue(config.contains(chn + "TpSduTx/SomeIpTpTxNSdu/TpSduTx/SomeIpTpTxNPdu/SomeIpTpTxNPduRef"
      + " = -> ASPath:/EcuC/EcuC/EcucPduCollection/TpNPduTx"));
    assertTrue(config.contains(chn + "TpSduRx/SomeIpTpNPduSeparationTime = 0.001"));
    assertTrue(config.contains(chn + "TpSduRx/SomeIpTpRxNSdu/TpSduRx/SomeIpTpRxNPdu/SomeIpTpRxNPduRef"
      + " = -> ASPath:/EcuC/EcuC/EcucPduCollection/TpNPduRx"));
    // For ECU1 the job must report nothing at all, so any new status line breaks this test.
    assertTrue(run.statusLines().isEmpty());

    // ECU2 takes part in no SOME/IP-TP connection
    assertTrue(hasStatus(Launcher.run("SomeIpTp", IP, "ECU2"), "WARNING CMTC_8", "SomeIpTpConnection"));
  }

  /**
   * The same SD instance VLAN1 holds two server services, two client services, their event
   * handlers and consumed event groups, and the timers they share.
   */
  @Test
  public void sd() throws Exception
  {
    Launcher.Run run = Launcher.run("Sd", SD, "ECU1");
    List<String> config = run.configLines();
    String inst = "/Sd/SdConfig/SdConfig/SdInstance/VLAN1/";
    assertTrue(config.contains(inst + "SdInstanceHostname = ecu1.vehicle.local"));
    assertTrue(config.contains(inst + "SdInstanceTxPdu/SdTxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/SdTx"));
    assertTrue(config.contains(inst + "SdServerService/SrvA/SdServerServiceId = 4660"));
    assertTrue(config.contains(inst + "SdServerService/SrvB/SdServerServiceInstanceId = 2"));
    assertTrue(config.contains(inst + "SdServerService/SrvA/SdEventHandler/EhA/SdEventHandlerUdp/SdEventActivationRef"
      + " = -> ASPath:/SoAd/SoAd/SoAdConfig/RGRgEhA"));
    assertTrue(config.contains(inst + "SdServerService/SrvB/SdEventHandler/EhB/SdEventHandlerUdp/SdEventTriggeringRef"
      + " = -> ASPath:/SoAd/SoAd/SoAdConfig/RGRgEhB"));
    assertTrue(config.contains(inst + "SdClientService/CliC/SdClientServiceInstanceId = 16"));
    // CliD has instance id 65535 and minor version 31, while CliC has instance id 16.
    assertTrue(config.contains(inst + "SdClientService/CliD/SdClientServiceInstanceId = 65535"));
    assertTrue(config.contains(inst + "SdClientService/CliD/SdClientServiceMinorVersion = 31"));
    assertTrue(config.contains(inst + "SdClientService/CliC/SdConsumedEventGroup/CegC/SdConsumedEventGroupId = 5"));
    assertTrue(config.contains(inst + "SdClientService/CliD/SdClientServiceUdpRef = -> ASPath:/SoAd/SoAd/SoAdConfig/CGSACli_SAR"));
    // the equal timers of SrvA and SrvB make one
    String timer1 = " = -> ASPath:/Sd/Sd/SdConfig/VLAN1/SdServerTimer1";
    assertTrue(config.contains(inst + "SdServerService/SrvA/SdServerServiceTimerRef" + timer1));
    assertTrue(config.contains(inst + "SdServerService/SrvB/SdServerServiceTimerRef" + timer1));
    assertTrue(config.contains(inst + "SdServerTimer/SdServerTimer1/SdServerTimerOfferCyclicDelay = 2.0"));
    // No SdServerTimer3 may be written, so the timer count must not grow when equal timers are
    // merged.
    assertFalse(config.stream().anyMatch(l -> l.startsWith(inst + "SdServerTimer/SdServerTimer3")));
    assertTrue(config.contains(inst + "SdSubscribeEventgroupRetryDelay = 0.5"));
    // The retry maximum is left out of the configuration, and the run reports this as CMTC_7 info
    // for instance VLAN1.
    assertFalse(config.stream().anyMatch(l -> l.startsWith(inst + "SdSubscribeEventgroupRetryMax")));
    assertTrue(hasStatus(run, "INFO CMTC_7", "SdSubscribeEventgroupRetryMax", "SdInstance/VLAN1"));
  }

  @Test
  public void sdLegacyServiceInstances() throws Exception
  {
    // a service instance aggregated by the application endpoint of a socket bundle, as before ASR 4.5
    Path legacy = withLines(m_tmp, IP,
      "aep1.providedServiceInstances = lpsi",
      "lpsi = IProvidedServiceInstance LegacySrv in aep1",
      "lpsi.serviceIdentifier = 0x5678",
      "lpsi.instanceIdentifier = 3",
      "lpsi.applicationEndpoint = aep1",
      "lpsi.sdServerConfig = lsc",
      "lpsi.routingGroups = rg1",
      "lpsi.eventHandlerMap = leh",
      "leh = IEventHandler LegacyEh in lpsi",
      "leh.providedServiceInstance = lpsi",
      "leh.routingGroups = rg2",
      "lsc = ISdServerConfig LegacySrvCfg in lpsi",
      "lsc.serverServiceMajorVersion = 1",
      "lsc.serverServiceMinorVersion = 2",
      "lsc.ttl = 3");
    // The job is run on the extended description; the status report is not checked here.
    List<String> config = Launcher.run("Sd", legacy, "ECU1").configLines();
    String srv = "/Sd/SdConfig/SdConfig/SdInstance/VLAN1/SdServerService/LegacySrv/";
    // 22136 is the decimal form of the serviceIdentifier 0x5678 given above.
    assertTrue(config.contains(srv + "SdServerServiceId = 22136"));
    assertTrue(config.contains(srv + "SdServerServiceMajorVersion = 1"));
    assertTrue(config.contains(srv + "SdServerServiceMinorVersion = 2"));
    assertTrue(config.contains(srv + "SdServerServiceUdpRef = -> ASPath:/SoAd/SoAd/SoAdConfig/CGBundle1"));
    // The routing group of the instance ends up as the activation reference of the provided
    // methods, and the group of the event handler as its event activation reference.
    assertTrue(config.contains(srv + "SdProvidedMethods/SdServerServiceActivationRef = -> ASPath:/SoAd/SoAd/SoAdConfig/RGRgTrigger"));
    assertTrue(config.contains(srv + "SdEventHandler/LegacyEh/SdEventHandlerUdp/SdEventActivationRef"
      + " = -> ASPath:/SoAd/SoAd/SoAdConfig/RGRgActivation"));
    // The ttl of 3 from the server config LegacySrvCfg shows up in SdServerTimer1.
    assertTrue(config.contains("/Sd/SdConfig/SdConfig/SdInstance/VLAN1/SdServerTimer/SdServerTimer1/SdServerTimerTTL = 3"));
  }

  /**
   * Both channels take their node ids, PDU references and partial network flags from the UDPNM
   * description; VLAN2 disables partial networking.
   */
  @Test
  public void udpNm() throws Exception
  {
    Launcher.Run run = Launcher.run("UdpNm", UDPNM, "ECU1");
    List<String> config = run.configLines();
    String chn = "/UdpNm/UdpNmGlobalConfig/UdpNmGlobalConfig/UdpNmChannelConfig/";
    // one channel per VLAN, though both UdpNm clusters belong to the same Ethernet cluster
    assertTrue(config.contains(chn + "VLAN1/UdpNmNodeId = 17"));
    assertTrue(config.contains(chn + "VLAN1/UdpNmTimeoutTime = 2.0"));
    assertTrue(config.contains(chn + "VLAN1/UdpNmPduNidPosition = UDPNM_PDU_BYTE_0"));
    assertTrue(config.contains(chn + "VLAN1/UdpNmRxPdu/NmRx1/UdpNmRxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/NmRx1"));
    assertTrue(config.contains(chn + "VLAN1/UdpNmPnEnabled = true"));
    assertTrue(config.contains(chn + "VLAN2/UdpNmNodeId = 18"));
    assertTrue(config.contains(chn + "VLAN2/UdpNmMsgCycleTime = 0.5"));
    assertTrue(config.contains(chn + "VLAN2/UdpNmTxPdu/UdpNmTxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/NmTx2"));
    assertTrue(config.contains(chn + "VLAN2/UdpNmPnEnabled = false"));
    // The main function period and the PN reset time are global, written once and outside any
    // channel.
    assertTrue(config.contains("/UdpNm/UdpNmGlobalConfig/UdpNmGlobalConfig/UdpNmMainFunctionPeriod = 0.01"));
    assertTrue(config.contains("/UdpNm/UdpNmGlobalConfig/UdpNmGlobalConfig/UdpNmPnResetTime = 2.5"));
    // NmCycletimeMainFunction draws a CONFIGURATOR_INTERNAL_10 warning in this run.
    assertTrue(hasStatus(run, "WARNING CONFIGURATOR_INTERNAL_10", "NmCycletimeMainFunction"));
  }

  /**
   * One DoIP interface, DoIpIf, carries TCP, UDP announcement and target address connections,
   * testers, routing activations and channels.
   */
  @Test
  public void doIp() throws Exception
  {
    Launcher.Run run = Launcher.run("DoIP", DOIP, "ECU1");
    List<String> config = run.configLines();
    String itf = "/DoIP/DoIPConfigSet/DoIPInterface/DoIpIf/";
    assertTrue(config.contains(itf + "DoIPMaxTesterConnections = 2"));
    assertTrue(config.contains(itf + "DoIPGeneralInactivityTime = 300.0"));
    assertTrue(config.contains(itf + "DoIPConnections/DoIPTcpConnection/VLAN1_SAT1Tcp/DoIPSoAdTcpRxPdu/DoIPSoAdTcpRxPduRef"
      + " = -> ASPath:/EcuC/EcuC/EcucPduCollection/DoIpRx1"));
    assertTrue(config.contains(itf + "DoIPConnections/DoIPTcpConnection/VLAN1_SAT2Tcp/DoIPSoAdTcpTxPdu/DoIPSoAdTcpTxPduRef"
      + " = -> ASPath:/EcuC/EcuC/EcucPduCollection/DoIpTx2"));
    assertTrue(config.contains(itf + "DoIPConnections/DoIPUdpVehicleAnnouncementConnection/VLAN1_SABcUdpVehicleAnnouncement"
      + "/DoIPSoAdUdpVehicleAnnouncementTxPdu/DoIPSoAdUdpVehicleAnnouncementTxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DoIpAnnounce"));
    assertTrue(config.contains(itf + "DoIPConnections/DoIPTargetAddress/DoIPTargetAddress_4097/DoIPTargetAddressValue = 4097"));
    assertTrue(config.contains(itf + "DoIPTester/DoIPTester_3712/DoIPTesterSA = 3712"));
    // Tester 3712 has a second routing activation, RaOem at index 1, and tester 3713 must have
    // none there.
    assertTrue(config.contains(itf + "DoIPTester/DoIPTester_3712/DoIPRoutingActivationRef/1"
      + " = -> ASPath:/DoIP/DoIP/DoIPConfigSet/DoIpIf/RaOem"));
    assertFalse(config.stream().anyMatch(l -> l.startsWith(itf + "DoIPTester/DoIPTester_3713/DoIPRoutingActivationRef/1")));
    assertTrue(config.contains(itf + "DoIPRoutingActivation/RaDefault/DoIPTargetAddressRef/0"
      + " = -> ASPath:/DoIP/DoIP/DoIPConfigSet/DoIpIf/DoIPConnections/DoIPTargetAddress_4097"));
    assertTrue(config.contains(itf + "DoIPChannel/DiagTester1/DoIPPduRRxPdu/DoIPPduRRxPduRef = -> ASPath:/EcuC/EcuC/EcucPduCollection/DiagReq1"));
    // DiagTester2Rsp refers to tester 3713 and is the one channel that draws DOIPTRANSFORMER_1;
    // DiagTester1 must not draw it.
    assertTrue(config.contains(itf + "DoIPChannel/DiagTester2Rsp/DoIPChannelSARef"
      + " = -> ASPath:/DoIP/DoIP/DoIPConfigSet/DoIpIf/DoIPTester_3713"));
    assertTrue(hasStatus(run, "WARNING DOIPTRANSFORMER_1", "DiagTester2Rsp"));
    assertFalse(hasStatus(run, "WARNING DOIPTRANSFORMER_1", "DiagTester1"));
  }

  /**
   * The parsers return Long.MAX_VALUE for anything they reject, so that value marks failure, not a
   * real id.
   */
  @Test
  public void serviceInstanceIdsAndVersionsFromText()
  {
    assertEquals(10L, ServiceCollector.getInstanceIdFromString("10"));
    assertEquals(31L, ServiceCollector.getInstanceIdFromString("0x1F"));
    // With a leading zero the text is read as octal, so "017" gives 15.
    assertEquals(15L, ServiceCollector.getInstanceIdFromString("017"));
    assertEquals(0L, ServiceCollector.getInstanceIdFromString("0"));
    assertEquals(ServiceCollector.ANY_SERVICE_INSTANCE_ID, ServiceCollector.getInstanceIdFromString("ALL"));
    assertEquals(ServiceCollector.ANY_MINOR_VERSION, ServiceCollector.getMinorVersionNumberFromString("ANY"));
    // above the range of an instance id, but a valid minor version
    assertEquals(Long.MAX_VALUE, ServiceCollector.getInstanceIdFromString("0x10000"));
    assertEquals(0x10000L, ServiceCollector.getMinorVersionNumberFromString("0x10000"));
    // neither decimal (leading zero) nor octal, and no number
    assertEquals(Long.MAX_VALUE, ServiceCollector.getInstanceIdFromString("09"));
    // The keyword match is case sensitive: "ANY" gives ANY_MINOR_VERSION, while "any" fails, and
    // so does null.
    assertEquals(Long.MAX_VALUE, ServiceCollector.getMinorVersionNumberFromString("any"));
    assertEquals(Long.MAX_VALUE, ServiceCollector.getMinorVersionNumberFromString(null));
  }

  @Test
  public void ipAddressRules()
  {
    assertEquals(Integer.valueOf(24), EthernetInfoCollector.convertIPV4NetmaskToCIDR("255.255.255.0"));
    assertEquals(Integer.valueOf(31), EthernetInfoCollector.convertIPV4NetmaskToCIDR("255.255.255.254"));
    assertEquals(Integer.valueOf(0), EthernetInfoCollector.convertIPV4NetmaskToCIDR("0.0.0.0"));
    assertNull(EthernetInfoCollector.convertIPV4NetmaskToCIDR("255.0.255.0"));
    assertTrue(EthernetInfoCollector.isStaticMulticastAddress("224.0.0.1"));
    assertTrue(EthernetInfoCollector.isStaticMulticastAddress("239.255.255.255"));
    assertFalse(EthernetInfoCollector.isStaticMulticastAddress("240.0.0.1"));
    assertFalse(EthernetInfoCollector.isStaticMulticastAddress("223.1.1.1"));
    assertFalse(EthernetInfoCollector.isStaticMulticastAddress("239.1.1"));
    // For IPv6, ff02::1 counts as multicast and the unique local fd00::1 does not; null gives
    // false and no exception.
    assertTrue(EthernetInfoCollector.isStaticMulticastAddress("ff02::1"));
    assertFalse(EthernetInfoCollector.isStaticMulticastAddress("fd00::1"));
    assertFalse(EthernetInfoCollector.isStaticMulticastAddress(null));
  }

  @Test
  public void sdTimersOrderAndMatch()
  {
    // All timers below share the value 1 and differ in one field at a time, so each comparison
    // tests a single field.
    BigDecimal d = BigDecimal.ONE;
    SdTimer timer = new SdTimer(d, d, d, 3L, null, d, d, 5L);
    assertEquals(0, timer.compareTo(new SdTimer(d, d, d, 3L, null, d, d, 5L)));
    // an unset value sorts before a set one, in any field
    assertTrue(new SdTimer(null, d, d, 3L, null, d, d, 5L).compareTo(timer) < 0);
    // The last field decides these two cases: null sorts below 5, and 5 sorts below 6.
    assertTrue(timer.compareTo(new SdTimer(d, d, d, 3L, null, d, d, null)) > 0);
    assertTrue(timer.compareTo(new SdTimer(d, d, d, 3L, null, d, d, 6L)) < 0);
    // The fifth field, null here and TEN in the other timer, must still make the comparison
    // non-zero.
    assertNotEquals(0, timer.compareTo(new SdTimer(d, d, d, 3L, BigDecimal.TEN, d, d, 5L)));
    // timer values are rounded to milliseconds
    assertEquals(new BigDecimal("0.123"), SdTimer.createBigDecimalIfValid(0.12345, true));
    assertEquals(new BigDecimal("0.124"), SdTimer.createBigDecimalIfValid(0.1236, true));
    assertNull(SdTimer.createBigDecimalIfValid(0.1, false));
  }

  @Test
  public void doIpAddresses()
  {
    // Functional addresses cover 0xE000 to 0xEFFF inclusive; 0xDFFF and 0xF000 sit just outside on
    // either side.
    assertFalse(DoIPConnectionInfoCollector.isFunctionalAddress(0xDFFFL));
    assertTrue(DoIPConnectionInfoCollector.isFunctionalAddress(0xE000L));
    assertTrue(DoIPConnectionInfoCollector.isFunctionalAddress(0xEFFFL));
    assertFalse(DoIPConnectionInfoCollector.isFunctionalAddress(0xF000L));

    // connection infos match by the address values, not by the address elements
    ITresosDB db = TresosDBFactory.getInstance().createDatabase();
    IDoIpLogicAddress tester = address(db, "Tester", 0x0E80L);
    IDoIpLogicAddress testerCopy = address(db, "TesterCopy", 0x0E80L);
    IDoIpLogicAddress ecu = address(db, "Ecu", 0x1001L);
    IDoIpLogicAddress unset = db.create(IDoIpLogicAddress.class, "Unset", null);
    DoIpTpConnectionInfo info = new DoIpTpConnectionInfo(tester, ecu, null);
    assertEquals(info, new DoIpTpConnectionInfo(testerCopy, ecu, null));
    assertEquals(info.hashCode(), new DoIpTpConnectionInfo(testerCopy, ecu, null).hashCode());
    // Equality depends on direction: swapping source and target gives an unequal info.
    assertNotEquals(info, new DoIpTpConnectionInfo(ecu, tester, null));
    assertNotEquals(info, new DoIpTpConnectionInfo(unset, ecu, null));
    // An address element without a value counts the same as no element at all, yet it differs from
    // one with a value.
    assertEquals(new DoIpTpConnectionInfo(unset, ecu, null), new DoIpTpConnectionInfo(null, ecu, null));
    assertEquals(Arrays.asList(0x0E80L, 0x1001L), Arrays.asList(info.getSourceAddressValue(), info.getTargetAddressValue()));
  }

  /**
   * Creates an address element named name in db and sets its Address attribute to value, which is
   * what the connection info compares.
   */
  private static IDoIpLogicAddress address(ITresosDB db, String name, long value)
  {
    IDoIpLogicAddress ret = db.create(IDoIpLogicAddress.class, name, null);
    db.set(ret, "Address", Long.valueOf(value));
    return ret;
  }


}
