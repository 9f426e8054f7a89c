/*
 * Turns the Ethernet global time domains of one ECU in a system model into an EthTSyn
 * configuration tree. doTransform gathers every global time domain of the ECU and keeps only the
 * Ethernet ones; if none remain, it records a nothing-to-import status and writes nothing.
 * Otherwise it writes one general container, derived from all domains of the ECU, and then one
 * container per Ethernet domain. Each domain container holds the domain id, a StbM time base
 * reference, follow-up data IDs, port configurations and master or slave role data. The module
 * release version decides where frame priority, debounce time and the EthIf reference are placed.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.BusTSynIdList;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GlobalTimeDomainCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortDetails;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IGlobalTimeCouplingPortProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.GlobalTimeCrcSupportEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IAbstractGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth.EthGlobalTimeMessageFormatEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth.IEthGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth.IEthGlobalTimeManagedCouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth.IGlobalTimeEthMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth.IGlobalTimeEthSlave;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class EthTSynTransformer extends AbstractV2ComTransformer
{
  /**
   * Built from the Ethernet master, slave and connector types; doTransform hands it to
   * getBusTypeGlobalTimeDomains to choose which domains get their own container.
   */
  private static final GlobalTimeDomainCollector.IGlobalTimeFilter GT_FILTER;

  /**
   * Default for getManagedCouplingPortsOfTimeDomain when a domain has no Ethernet props, so its
   * loop runs zero times instead of iterating null.
   */
  private static final Collection<IEthGlobalTimeManagedCouplingPort> EMPTY_CPL_PORTS;

  /**
   * Translates the master's CRC support value into the literal written for
   * EthTSynGlobalTimeTxCrcSecured; a value missing from the map makes getTxCRCSecuredEnum return
   * null, which is reported as an unset parameter.
   */
  private static final LinkedHashMap<GlobalTimeCrcSupportEnum, String> TX_CRC_SECURED_MAP;

  static
  {
    GT_FILTER = new GlobalTimeDomainCollector.GlobalTimeDomainFilter(IGlobalTimeEthMaster.class, IGlobalTimeEthSlave.class, IEthernetCommunicationConnector.class);

    EMPTY_CPL_PORTS = Collections.emptyList();

    TX_CRC_SECURED_MAP = setupTxCRCSecuredMap();
  }

  /**
   * Exactly two CRC support constants are mapped; any other constant has no literal.
   */
  private static LinkedHashMap<GlobalTimeCrcSupportEnum, String> setupTxCRCSecuredMap()
  {
    LinkedHashMap<GlobalTimeCrcSupportEnum, String> ret = new LinkedHashMap<>();
    ret.put(GlobalTimeCrcSupportEnum.CRCSUPPORTED, "CRC_SUPPORTED");
    ret.put(GlobalTimeCrcSupportEnum.CRCNOTSUPPORTED, "CRC_NOT_SUPPORTED");
    return ret;
  }

  public EthTSynTransformer()
  {
    super("EthTSyn");
  }

  /**
   * Reads only from the system model and writes into dataContext; problems are recorded as
   * statuses rather than thrown by the code shown here.
   */
  @Override
  public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm)
    throws APIException
  {
    // Includes domains of every bus type, because the general container and the target-to-source
    // lookup consider all of them, not only Ethernet ones.
    Collection<IGlobalTimeDomain> allGtDomains = GlobalTimeDomainCollector.getGlobalTimeDomainsOfEcu(systemModel, ecuInstance);
    // A domain with no entry here gets null from get, and exportGlobalTimeDomain then points its
    // StbM reference at its own name.
    LinkedHashMap<IGlobalTimeDomain, IGlobalTimeDomain> tgtToSrcGtDomains = GlobalTimeDomainCollector.getTgtToSrcGlobalTimeDomains(ecuInstance, systemModel, allGtDomains);
    Collection<IGlobalTimeDomain> gtDomains = GlobalTimeDomainCollector.getBusTypeGlobalTimeDomains(ecuInstance, allGtDomains, GT_FILTER);
    if (!gtDomains.isEmpty())
    {
      // Resolved once per call and shared by every domain, where it selects the legacy or the
      // newer parameter layout.
      ModuleVersion modRelVer = ModuleSpecVersionHelper.getModuleReleaseVersion("EthTSyn", modules, ModuleSpecVersionHelper.VERSION_4_2_2);

      // Written before any domain container, using all domains of the ECU rather than only the
      // Ethernet subset.
      exportEthTSynGeneral(dataContext, allGtDomains);

      // Switch ports are computed once and reused, because they depend only on the ECU and not on
      // the domain.
      Set<ICouplingPort> couplingPortsOfEcuSwitches = getPortsOfSwitchesOfEcuInstance(ecuInstance);

      // One list container holds every per-domain container, each named by the name mangler.
      DCtxt timeBaseList = dataContext.ctr.nsAddCtrLst("EthTSynGlobalTimeDomain");
      for (IGlobalTimeDomain gtDomain : gtDomains)
        exportGlobalTimeDomain(ecuInstance, systemModel, gtDomain, tgtToSrcGtDomains.get(gtDomain), timeBaseList, couplingPortsOfEcuSwitches, modRelVer, nm);
    }
    else
    {
      addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("ethernet global time domain"));
    }
  }

  /**
   * Returns an address only when every domain that sets DestinationPhysicalAddress agrees on one
   * value and that value passes the MAC check. Values are upper-cased before collection, so the
   * same address in lower and upper case counts as one entry. If no domain sets it, or two
   * distinct values appear, the result is empty.
   */
  private Optional<String> getDestPhyAddr(Collection<IGlobalTimeDomain> allGtDomains) {
    Optional<String> ret = Optional.empty();
    Set<String> collectedDestPhyAddrs = new LinkedHashSet<>();
    for (IGlobalTimeDomain gtDomain : allGtDomains) {
      // Non-Ethernet domains fall back to Optional.empty and are skipped, like domains without the
      // attribute.
      Optional<String> destPhyAddr = getTimeDomainEthernetPropsAttribute(gtDomain, p -> new ParameterRetrieverAR44<String>().getAttribute(p, "DestinationPhysicalAddress"), Optional.<String>empty());
      if (destPhyAddr.isPresent()) {
        collectedDestPhyAddrs.add(destPhyAddr.get().toUpperCase());
      }
    }
    // Only a single, valid address common to all domains is exported
    if (collectedDestPhyAddrs.size() == 1) {
      String destPhyAddr = collectedDestPhyAddrs.iterator().next();
      if (EthernetInfoCollector.isValidMACAddress(destPhyAddr)) {
        ret = Optional.of(destPhyAddr);
      }
    }
    return ret;
  }

  /**
   * Adds the general container whenever at least one Ethernet domain exists. A missing compliance
   * value is reported, but a missing destination address is silently left out.
   */
  private void exportEthTSynGeneral(DCtxt dataContext, Collection<IGlobalTimeDomain> allGtDomainsOfEcu)
  {
    DCtxt ethTSynGenCtr = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "EthTSynGeneral");

    // Null when the domains disagree on the message format or none of them sets one.
    Boolean msgCompliance = isMessageIEEE802Dot1Compliant(allGtDomainsOfEcu);
    if (msgCompliance != null)
      ethTSynGenCtr.var.nsAddBool("BOOLEAN", "EthTSynMessageCompliance", msgCompliance);
    else
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthTSynMessageCompliance", ethTSynGenCtr.getPath()));

    Optional<String> optDestPhysicalAddress = getDestPhyAddr(allGtDomainsOfEcu);
    if (optDestPhysicalAddress.isPresent())
      ethTSynGenCtr.var.nsAddString("STRING", "EthTSynDestPhyAddr", optDestPhysicalAddress.get());
  }

  private void exportGlobalTimeDomain(IEcuInstance ecu, ISystem sys, IGlobalTimeDomain gtDomain, IGlobalTimeDomain srcGtDomain, DCtxt timeBaseList, Set<ICouplingPort> couplingPortsOfEcuSwitches, ModuleVersion modRelVer, INameMangler nm)
  {
    // The mangled name is both the container name and the fallback target of the StbM reference.
    String timeBaseName = nm.getMangledName(gtDomain);
    DCtxt timeBaseCtr = timeBaseList.ctr.nsAddCtr("IDENTIFIABLE", timeBaseName);

    // An invalid id becomes null and is handed to the setter together with m_status.
    Long domainId = gtDomain.isDomainIdValid() ? Long.valueOf(gtDomain.getDomainId()) : null;
    ParameterSetter.setLong(domainId, timeBaseCtr, "EthTSynGlobalTimeDomainId", false, m_status);

    // Reference is the StbM configuration path, a slash, then the mangled name of the source
    // domain if one is mapped, else this domain's own name; for example, with path P and no
    // source, domain Tb1 gives P/Tb1.
    StringBuilder b = new StringBuilder(RefHelper.getConfigPath("StbM", getOptionsMap()));
    b.append('/').append(srcGtDomain != null ? nm.getMangledName(srcGtDomain) : timeBaseName);
    RefHelper.addRefWithValue(timeBaseCtr, "EthTSynSynchronizedTimeBaseRef", b.toString());

    exportFupDataIdList(timeBaseCtr, gtDomain);

    // Null when the ECU is neither master nor slave of the domain; every later lookup built on it
    // then yields empty or null.
    ICommunicationConnector connOfEcuInTimeDomain = getCommunicationConnectorOfEcuInTimeDomain(ecu, gtDomain);
    // Ports of the Ethernet controller behind the connector; used to find the managed port that
    // belongs to the ECU's own controller.
    Set<ICouplingPort> couplingPortsOfConnOfEcuCC = getPortsOfEthernetControllerOfCommunicationConnector(connOfEcuInTimeDomain);

    // Null when no attached channel contains the connector; in that case no EthIf reference is
    // written anywhere for this domain.
    String ethIfCtrNameOfConn = getEthIfCtrNameOfConn(connOfEcuInTimeDomain, ecu, sys, nm);

    // Before 4.4.0 the frame priority, debounce time and EthIf reference belong to each port configuration
    boolean isLegacySchema = ModuleSpecVersionHelper.compareModuleVersions(modRelVer, ModuleSpecVersionHelper.VERSION_4_4_0) < 0;

    // Returns the container that receives the master and slave roles: the first port configuration
    // under the legacy schema, otherwise the domain container itself.
    DCtxt ethTSynEcuPortCfgCtr = exportEthTSynPortConfigs(timeBaseCtr, timeBaseName, ethIfCtrNameOfConn, gtDomain, couplingPortsOfEcuSwitches, couplingPortsOfConnOfEcuCC, isLegacySchema, nm);

    // Each role is looked up on its own and written only when the ECU has that role with an
    // Ethernet type.
    exportGlobalTimeMaster(gtDomain, ecu, ethTSynEcuPortCfgCtr, nm);
    exportGlobalTimeSlave(gtDomain, ecu, ethTSynEcuPortCfgCtr, nm);
  }

  /**
   * Adds the follow-up data ID list only when the Ethernet props carry a non-empty list; otherwise
   * nothing is added and no status is recorded.
   */
  private void exportFupDataIdList(DCtxt timeBaseCtr, IGlobalTimeDomain gtDomain)
  {
    // Yields null both for non-Ethernet props and for an empty list; the list is fetched a second
    // time to build BusTSynIdList.
    BusTSynIdList fupIdList = getTimeDomainEthernetPropsAttribute(gtDomain, p -> SystemModelAdaptor.getFupDataIdList(p).size() > 0 ? new BusTSynIdList(SystemModelAdaptor.getFupDataIdList(p)) : null);

    if (fupIdList != null)
    {
      DCtxt fupIDCtr = timeBaseCtr.ctr.nsAddCtr("IDENTIFIABLE", "EthTSynGlobalTimeFollowUpDataIDList");
      DCtxt fupIDCtrLst = fupIDCtr.ctr.nsAddCtrLst("EthTSynGlobalTimeFollowUpDataIDListElement");
      BusTSynIdList.export(fupIDCtrLst, "EthTSynGlobalTimeFollowUpDataIDListIndex", "EthTSynGlobalTimeFollowUpDataIDListValue", fupIdList);
    }
  }

  /**
   * Always adds one port configuration named after the time base, plus one per managed switch port
   * of the ECU. For example, with two managed switch ports under the legacy schema, three port
   * configurations each receive priority, debounce and EthIf data. Under the newer schema the same
   * three are created, and those values are written once on the domain container.
   */
  private DCtxt exportEthTSynPortConfigs(DCtxt timeBaseCtr, String timeBaseName, String ethIfCtrNameOfConn, IGlobalTimeDomain gtDomain, Set<ICouplingPort> couplingPortsOfEcuSwitches, Set<ICouplingPort> couplingPortsOfConnOfEcuCC, boolean isLegacySchema, INameMangler nm)
  {
    DCtxt portConfigCtrLst = timeBaseCtr.ctr.nsAddCtrLst("EthTSynPortConfig");

    // Only managed ports that belong to the ECU's own controller count, and only the first of them
    // is used for the time-base port configuration.
    LinkedList<IEthGlobalTimeManagedCouplingPort> managedCplPortsOfConnOfEcuCC = getManagedCouplingPortsOfTimeDomain(couplingPortsOfConnOfEcuCC, gtDomain);
    IEthGlobalTimeManagedCouplingPort managedCplPortOfConnOfEcuCC = managedCplPortsOfConnOfEcuCC.isEmpty() ? null : managedCplPortsOfConnOfEcuCC.iterator().next();

    LinkedList<IEthGlobalTimeManagedCouplingPort> managedCplPortsOfEcuSwitches = getManagedCouplingPortsOfTimeDomain(couplingPortsOfEcuSwitches, gtDomain);

    // Created even when no managed port was found; it then has a name but no Pdelay configuration.
    DCtxt portCtr = exportEthTSynPortConfig(portConfigCtrLst, timeBaseName, managedCplPortOfConnOfEcuCC);

    // This choice places the shared parameters and also fixes the container returned to the
    // caller.
    DCtxt portOrGTDCtr = isLegacySchema ? portCtr : timeBaseCtr;
    exportEthTSynPortOrEthTSynGlobalTimeParams(portOrGTDCtr, gtDomain, ethIfCtrNameOfConn);

    // Switch port configurations are named after their coupling ports and so do not collide with
    // the time-base configuration.
    for (IEthGlobalTimeManagedCouplingPort managedCplPort : managedCplPortsOfEcuSwitches)
    {
      DCtxt cplPortCtr = exportEthTSynPortConfigForManagedCplPort(portConfigCtrLst, managedCplPort, nm);
      if (isLegacySchema)
        exportEthTSynPortOrEthTSynGlobalTimeParams(cplPortCtr, gtDomain, ethIfCtrNameOfConn);
    }

    return portOrGTDCtr;
  }

  /**
   * Adds the switch port reference, whose path comes from EthernetInfoCollector, on top of the
   * ordinary port configuration.
   */
  private DCtxt exportEthTSynPortConfigForManagedCplPort(DCtxt portConfigCtrLst, IEthGlobalTimeManagedCouplingPort managedCplPort, INameMangler nm)
  {
    ICouplingPort cp = managedCplPort.getCouplingPort();
    String cplPortCtrName = nm.getMangledName(cp);

    DCtxt ret = exportEthTSynPortConfig(portConfigCtrLst, cplPortCtrName, managedCplPort);
    String ethSwtPortPath = EthernetInfoCollector.getSwtPortPath(cp, getOptionsMap(), nm);
    RefHelper.addRefWithValue(ret, "EthTSynSwitchManagementEthSwitchPortRef", ethSwtPortPath);
    return ret;
  }

  /**
   * Null when the port has no details, no global time props or an invalid propagation delay.
   */
  private BigDecimal getEthTSynPropagationDelayFromCouplingPort(ICouplingPort port)
  {
    BigDecimal ret = null;

    ICouplingPortDetails cpd = port.getCouplingPortDetails();
    if (cpd != null)
    {
      IGlobalTimeCouplingPortProps gtcpp = cpd.getGlobalTimeProps();
      if ((gtcpp != null) && (gtcpp.isPropagationDelayValid()))
        ret = BigDecimal.valueOf(gtcpp.getPropagationDelay());
    }
    return ret;
  }

  /**
   * With a null managed port, only the empty named container is added.
   */
  private DCtxt exportEthTSynPortConfig(DCtxt portConfigCtrLst, String portConfigName, IEthGlobalTimeManagedCouplingPort managedCplPort)
  {
    DCtxt portConfigCtr = portConfigCtrLst.ctr.nsAddCtr("IDENTIFIABLE", portConfigName);

    if (managedCplPort != null)
    {
      ICouplingPort cp = managedCplPort.getCouplingPort();

      DCtxt pDelayConfigCtr = portConfigCtr.ctr.nsAddCtr("IDENTIFIABLE", "EthTSynPdelayConfig");

      // An invalid period becomes null rather than a default number.
      BigDecimal pdelayReqPeriod = managedCplPort.isPdelayRequestPeriodValid() ? BigDecimal.valueOf(managedCplPort.getPdelayRequestPeriod()) : null;
      ParameterSetter.setBigDecimal(pdelayReqPeriod, pDelayConfigCtr, "EthTSynGlobalTimeTxPdelayReqPeriod", false, m_status);

      // Value and validity flag are passed separately, so an invalid flag can be told apart from a
      // false value.
      ParameterSetter.setbool(managedCplPort.getPdelayResponseEnabled(), managedCplPort.isPdelayResponseEnabledValid(), pDelayConfigCtr, "EthTSynGlobalTimePdelayRespEnable", m_status);

      ParameterSetter.setBigDecimal(getEthTSynPropagationDelayFromCouplingPort(cp), pDelayConfigCtr, "EthTSynGlobalTimePropagationDelay", false, m_status);

      // The attribute arrives through the AR44 retriever as an untyped Optional and is read as a
      // Double.
      Optional optDelayLatencyThreshold = new ParameterRetrieverAR44().getAttribute(managedCplPort, "PdelayLatencyThreshold");
      // BigDecimal.valueOf(double) uses the shortest decimal string of the double, so 0.001 stays
      // 0.001 instead of its long binary expansion.
      BigDecimal delayLatencyThreshold = optDelayLatencyThreshold.isPresent() ? BigDecimal.valueOf(((Double)optDelayLatencyThreshold.get()).doubleValue()) : null;
      ParameterSetter.setBigDecimal(delayLatencyThreshold, pDelayConfigCtr, "EthTSynPdelayLatencyThreshold", false, m_status);

      // Same Double-to-BigDecimal path as the latency threshold above.
      Optional optDelayRespAndRespFollowUpTimeout = new ParameterRetrieverAR44().getAttribute(managedCplPort, "PdelayRespAndRespFollowUpTimeout");
      BigDecimal delayRespAndRespFollowUpTimeout = optDelayRespAndRespFollowUpTimeout.isPresent() ? BigDecimal.valueOf(((Double)optDelayRespAndRespFollowUpTimeout.get()).doubleValue()) : null;
      ParameterSetter.setBigDecimal(delayRespAndRespFollowUpTimeout, pDelayConfigCtr, "EthTSynPdelayRespAndRespFollowUpTimeout", false, m_status);
    }

    return portConfigCtr;
  }

  /**
   * Writes the values that belong to a port configuration under the legacy schema and to the
   * domain container under the newer schema.
   */
  private void exportEthTSynPortOrEthTSynGlobalTimeParams(DCtxt ethTSynPortOrGTD, IGlobalTimeDomain gtDomain, String ethIfCtrNameOfConn)
  {
    // Null when the props are not Ethernet or the VLAN priority is flagged invalid.
    Long vlanPrio = getTimeDomainEthernetPropsAttribute(gtDomain, p -> p.isVlanPriorityValid() ? Long.valueOf(p.getVlanPriority()) : null);

    ParameterSetter.setLong(vlanPrio, ethTSynPortOrGTD, "EthTSynFramePrio", true, m_status);

    BigDecimal gtdDebounceTime = gtDomain.isDebounceTimeValid() ? BigDecimal.valueOf(gtDomain.getDebounceTime()) : null;
    ParameterSetter.setBigDecimal(gtdDebounceTime, ethTSynPortOrGTD, "EthTSynGlobalTimeDebounceTime", true, m_status);

    // The EthIf reference is skipped when no channel was found for the connector.
    if (ethIfCtrNameOfConn != null)
      exportEthIfCtrRef(ethTSynPortOrGTD, ethIfCtrNameOfConn);
  }

  /**
   * Keeps the domain's managed coupling ports whose port is in the given set, in the order the
   * props list them; membership relies on the ports' equals and hashCode.
   */
  private LinkedList<IEthGlobalTimeManagedCouplingPort> getManagedCouplingPortsOfTimeDomain(Set<ICouplingPort> couplingPortsOfEcu, IGlobalTimeDomain gtDomain)
  {
    LinkedList<IEthGlobalTimeManagedCouplingPort> ret = new LinkedList<>();

    for (IEthGlobalTimeManagedCouplingPort managedCouplingPort : getTimeDomainEthernetPropsAttribute(gtDomain, p -> p.getManagedCouplingPorts(), EMPTY_CPL_PORTS))
    {
      ICouplingPort managedPort = managedCouplingPort.getCouplingPort();
      if (couplingPortsOfEcu.contains(managedPort))
        ret.add(managedCouplingPort);
    }

    return ret;
  }

  /**
   * Ports of all switches of the ECU; the LinkedHashSet drops a port seen twice and keeps
   * first-seen order.
   */
  private Set<ICouplingPort> getPortsOfSwitchesOfEcuInstance(IEcuInstance ecu)
  {
    Set<ICouplingPort> ret = new LinkedHashSet<>();
    for (ICouplingElement ce : EthernetInfoCollector.getSwitchesOfEcu(ecu))
      ret.addAll(ce.getCouplingPorts().values());

    return ret;
  }

  private Set<ICouplingPort> getPortsOfEthernetControllerOfCommunicationConnector(ICommunicationConnector conn)
  {
    IEthernetCommunicationController ethCC = getEthCCOfConn(conn);
    // Without an Ethernet controller an empty set is returned, so no managed port matches.
    return ethCC != null ? new LinkedHashSet<>(SystemModelAdaptor.getCouplingPortsOfEthernetCC(ethCC)) : Collections.emptySet();
  }

  /**
   * Variant that returns null when the domain has no Ethernet props.
   */
  private <T> T getTimeDomainEthernetPropsAttribute(IGlobalTimeDomain gtDomain, Function<IEthGlobalTimeDomainProps, T> accessor)
  {
    return getTimeDomainEthernetPropsAttribute(gtDomain, accessor, null);
  }

  /**
   * Applies the accessor only when the domain's props are Ethernet props; otherwise, including
   * null props, it returns the default. A null result from the accessor itself is returned as is.
   */
  private <T> T getTimeDomainEthernetPropsAttribute(IGlobalTimeDomain gtDomain, Function<IEthGlobalTimeDomainProps, T> accessor, T defaultVal)
  {
    T ret = defaultVal;
    IAbstractGlobalTimeDomainProps props = GlobalTimeDomainCollector.getGlobalTimeDomainPropertyOfGlobalTimeDomain(gtDomain);
    if ((props instanceof IEthGlobalTimeDomainProps))
      ret = accessor.apply((IEthGlobalTimeDomainProps)props);

    return ret;
  }

  /**
   * The master's connector takes precedence; the slave is asked only when the ECU is not master of
   * the domain.
   */
  private ICommunicationConnector getCommunicationConnectorOfEcuInTimeDomain(IEcuInstance ecu, IGlobalTimeDomain gtDomain)
  {
    ICommunicationConnector ret = null;
    IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector.getGlobalTimeMasterOfEcuInTimeDomain(gtDomain, ecu);
    if (gtMaster != null)
    {
      ret = gtMaster.getCommunicationConnector();
    }
    else
    {
      IGlobalTimeSlave gtSlave = GlobalTimeDomainCollector.getGlobalTimeSlaveOfEcuInTimeDomain(gtDomain, ecu);
      if (gtSlave != null)
        ret = gtSlave.getCommunicationConnector();
    }

    return ret;
  }

  private void exportGlobalTimeSlave(IGlobalTimeDomain gtDomain, IEcuInstance ecu, DCtxt timeBaseCtr, INameMangler nm)
  {
    IGlobalTimeSlave gtSlave = GlobalTimeDomainCollector.getGlobalTimeSlaveOfEcuInTimeDomain(gtDomain, ecu);
    // Nothing is written when the ECU has no slave role here or the slave is not the Ethernet
    // type.
    if ((gtSlave instanceof IGlobalTimeEthSlave))
    {
      IGlobalTimeEthSlave gtEthSlave = (IGlobalTimeEthSlave)gtSlave;

      DCtxt slaveCtr = createEthTSynPortRoleCtr(timeBaseCtr, "EthTSynGlobalTimeSlave");

      // Null when the CRC validation value cannot be translated; that case is reported instead of
      // writing the enumeration.
      String crcValidation = GlobalTimeDomainCollector.getCRCValidationEnumString(gtEthSlave.getCrcValidated());
      if (crcValidation != null)
        slaveCtr.var.nsAddValue("ENUMERATION", "EthTSynRxCrcValidated", crcValidation);
      else
        addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthTSynRxCrcValidated", slaveCtr.getPath()));

      BigDecimal fupTimeoutVal = gtEthSlave.isFollowUpTimeoutValueValid() ? BigDecimal.valueOf(gtEthSlave.getFollowUpTimeoutValue()) : null;
      ParameterSetter.setBigDecimal(fupTimeoutVal, slaveCtr, "EthTSynGlobalTimeFollowUpTimeout", false, m_status);

      // Slave and master call the same CRC flags export and differ only in the container name.
      exportEthTSynCrcFlags(slaveCtr, gtDomain, "EthTSynCrcFlagsRxValidated", nm);
    }
  }

  /**
   * Nothing is written unless the ECU's master in this domain is the Ethernet type.
   */
  private void exportGlobalTimeMaster(IGlobalTimeDomain gtDomain, IEcuInstance ecu, DCtxt timeBaseCtr, INameMangler nm)
  {
    IGlobalTimeMaster gtMaster = GlobalTimeDomainCollector.getGlobalTimeMasterOfEcuInTimeDomain(gtDomain, ecu);
    if ((gtMaster instanceof IGlobalTimeEthMaster))
    {
      IGlobalTimeEthMaster gtEthMaster = (IGlobalTimeEthMaster)gtMaster;

      String txCRCSecuredEnum = getTxCRCSecuredEnum(gtEthMaster);

      BigDecimal cyclicMsgResumeTime = getCyclicMsgResumeTime(gtEthMaster);
      BigDecimal globalTimeTxPeriod = getGlobalTimeTxPeriod(gtEthMaster);

      DCtxt masterCtr = createEthTSynPortRoleCtr(timeBaseCtr, "EthTSynGlobalTimeMaster");
      // The resume time may be null when flagged invalid; the setter decides how null is handled.
      ParameterSetter.setBigDecimal(cyclicMsgResumeTime, masterCtr, "EthTSynCyclicMsgResumeTime", true, m_status);
      if (txCRCSecuredEnum != null)
        masterCtr.var.nsAddValue("ENUMERATION", "EthTSynGlobalTimeTxCrcSecured", txCRCSecuredEnum);
      else
        addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("EthTSynGlobalTimeTxCrcSecured", masterCtr.getPath()));

      ParameterSetter.setBigDecimal(globalTimeTxPeriod, masterCtr, "EthTSynGlobalTimeTxPeriod", false, m_status);

      // Master CRC flags use the container name for secured transmission.
      exportEthTSynCrcFlags(masterCtr, gtDomain, "EthTSynCrcTimeFlagsTxSecured", nm);

      // TLV flags exist only for the master.
      exportEthTSynTLVFlags(masterCtr, gtEthMaster);
    }
  }

  /**
   * Leaves out all four sub-TLV flags, without any status, when SubTlvConfig is absent; each flag
   * that is missing when the config exists is reported.
   */
  private void exportEthTSynTLVFlags(DCtxt masterCtr, IGlobalTimeEthMaster gtEthMaster)
  {
    Optional optSubTlvConfig = new ParameterRetrieverAR44().getAttribute(gtEthMaster, "SubTlvConfig");
    if (optSubTlvConfig.isPresent())
    {
      IEntity subTlvConfig = (IEntity)optSubTlvConfig.get();

      exportEthTSynFlag(subTlvConfig, masterCtr, "OfsSubTlv", "EthTSynTLVFollowUpOFSSubTLV");
      exportEthTSynFlag(subTlvConfig, masterCtr, "StatusSubTlv", "EthTSynTLVFollowUpStatusSubTLV");
      exportEthTSynFlag(subTlvConfig, masterCtr, "TimeSubTlv", "EthTSynTLVFollowUpTimeSubTLV");
      exportEthTSynFlag(subTlvConfig, masterCtr, "UserDataSubTlv", "EthTSynTLVFollowUpUserDataSubTLV");
    }
  }

  /**
   * Reads the props straight from the domain instead of through GlobalTimeDomainCollector, and
   * adds nothing unless they are Ethernet props that carry CrcFlags.
   */
  private void exportEthTSynCrcFlags(DCtxt masterOrSlaveCtr, IGlobalTimeDomain gtDomain, String crcFlagCtrName, INameMangler nm)
  {
    IAbstractGlobalTimeDomainProps gtdProps = gtDomain.getGlobalTimeDomainProps();
    if ((gtdProps instanceof IEthGlobalTimeDomainProps))
    {
      IEthGlobalTimeDomainProps ethGtdProps = (IEthGlobalTimeDomainProps)gtdProps;

      Optional optEthTSynCrcFlags = new ParameterRetrieverAR44().getAttribute(ethGtdProps, "CrcFlags");
      if (optEthTSynCrcFlags.isPresent())
      {
        IEntity ethTSynCrcFlags = (IEntity)optEthTSynCrcFlags.get();

        // The flags container gets the mangled domain name as its short name attribute.
        DCtxt crcFlagsCtr = ShortNameHelper.createCtrWithSnAttr(masterOrSlaveCtr, crcFlagCtrName, nm.getMangledName(gtDomain));

        exportEthTSynFlag(ethTSynCrcFlags, crcFlagsCtr, "CrcCorrectionField", "EthTSynCrcCorrectionField");
        exportEthTSynFlag(ethTSynCrcFlags, crcFlagsCtr, "CrcDomainNumber", "EthTSynCrcDomainNumber");
        exportEthTSynFlag(ethTSynCrcFlags, crcFlagsCtr, "CrcMessageLength", "EthTSynCrcMessageLength");
        exportEthTSynFlag(ethTSynCrcFlags, crcFlagsCtr, "CrcPreciseOriginTimestamp", "EthTSynCrcPreciseOriginTimestamp");
        exportEthTSynFlag(ethTSynCrcFlags, crcFlagsCtr, "CrcSequenceId", "EthTSynCrcSequenceId");
        exportEthTSynFlag(ethTSynCrcFlags, crcFlagsCtr, "CrcSourcePortIdentity", "EthTSynCrcSourcePortIdentity");
      }
    }
  }

  /**
   * Writes the flag as a boolean, reading the retrieved value as a Boolean; an absent attribute is
   * reported against the target container's path.
   */
  private void exportEthTSynFlag(IEntity ethTSynCrcFlags, DCtxt flagCtr, String systemModelFlagName, String ethTSynFlagName)
  {
    Optional optFlag = new ParameterRetrieverAR44().getAttribute(ethTSynCrcFlags, systemModelFlagName);
    if (optFlag.isPresent())
      flagCtr.var.nsAddBool("BOOLEAN", ethTSynFlagName, ((Boolean)optFlag.get()).booleanValue());
    else
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(ethTSynFlagName, flagCtr.getPath()));
  }

  private String getTxCRCSecuredEnum(IGlobalTimeEthMaster gtEthMaster)
  {
    // Null when the CRC secured value is invalid or has no entry in the map.
    return gtEthMaster.isCrcSecuredValid() ? TX_CRC_SECURED_MAP.get(gtEthMaster.getCrcSecured()) : null;
  }

  private BigDecimal getGlobalTimeTxPeriod(IGlobalTimeEthMaster gtEthMaster)
  {
    // The sync period becomes the transmit period; it is null when flagged invalid.
    return gtEthMaster.isSyncPeriodValid() ? BigDecimal.valueOf(gtEthMaster.getSyncPeriod()) : null;
  }

  private BigDecimal getCyclicMsgResumeTime(IGlobalTimeEthMaster gtEthMaster)
  {
    // Null when the immediate resume time is flagged invalid.
    return gtEthMaster.isImmediateResumeTimeValid() ? BigDecimal.valueOf(gtEthMaster.getImmediateResumeTime()) : null;
  }

  /**
   * Selects the role in the EthTSynPortRole choice, then adds and returns a container with the
   * same name as the role under that choice.
   */
  private DCtxt createEthTSynPortRoleCtr(DCtxt parentCtr, String role)
  {
    DCtxt chcCtr = parentCtr.chc.nsAddChc("IDENTIFIABLE", "EthTSynPortRole", role);
    return chcCtr.ctr.nsAddCtr("IDENTIFIABLE", role);
  }

  /**
   * Null when the connector has no Ethernet controller or no attached channel of that controller
   * contains the connector.
   */
  private String getEthIfCtrNameOfConn(ICommunicationConnector conn, IEcuInstance ecu, ISystem sys, INameMangler nm)
  {
    String ret = null;

    // May be null; the channel lookup then returns null as well.
    IEthernetCommunicationController ethCC = getEthCCOfConn(conn);

    IEthernetPhysicalChannel ethPhysChn = getEthIfChannelOfEthCCAndConn(ecu, sys, ethCC, conn);
    if (null != ethPhysChn)
      ret = EthernetInfoCollector.getEthIfCCName(ethCC, ethPhysChn, nm);

    return ret;
  }

  /**
   * A null connector or a non-Ethernet controller both give null.
   */
  private IEthernetCommunicationController getEthCCOfConn(ICommunicationConnector conn)
  {
    IEthernetCommunicationController ret = null;
    if (conn != null)
    {
      ICommunicationController cc = conn.getCommController();
      if ((cc instanceof IEthernetCommunicationController)) {
        ret = (IEthernetCommunicationController)cc;
      }
    }

    return ret;
  }

  /**
   * Returns the first channel attached to the controller whose connectors include this connector,
   * or null when there is none.
   */
  private IEthernetPhysicalChannel getEthIfChannelOfEthCCAndConn(IEcuInstance ecu, ISystem sys, IEthernetCommunicationController ethCC, ICommunicationConnector conn)
  {
    IEthernetPhysicalChannel ret = null;

    if (ethCC != null)
    {
      // First attached channel that also contains the connector
      for (IEthernetPhysicalChannel ethChn : EthernetInfoCollector.getAttachedEthChnsOfEthCC(sys, ecu, ethCC))
      {
        if (!SystemModelAdaptor.getCommConnectorsOfPhysChannel(ethChn).contains(conn))
          continue;
        ret = ethChn;

        break;
      }

    }

    return ret;
  }

  /**
   * Writes nothing when no EthIf controller name is known.
   */
  private void exportEthIfCtrRef(DCtxt parentCtr, String ethIfCCName)
  {
    if (ethIfCCName != null)
      RefHelper.addRefWithValue(parentCtr, "EthTSynGlobalTimeEthIfRef", EthernetInfoCollector.getEthIfCtrlRef(ethIfCCName, getOptionsMap()));
  }

  /**
   * Returns true when every domain that sets a message format uses IEEE802_1AS, false when all of
   * them share one other format, and null when none set one or two formats differ. Non-Ethernet
   * domains add nothing to the set.
   */
  private Boolean isMessageIEEE802Dot1Compliant(Collection<IGlobalTimeDomain> gtDomainsOfEcu)
  {
    Boolean ret = null;

    Set<EthGlobalTimeMessageFormatEnum> gtMsgFormatEnums = new LinkedHashSet<>();
    for (IGlobalTimeDomain gtDomainOfEcu : gtDomainsOfEcu)
    {
      EthGlobalTimeMessageFormatEnum msgFormat = getTimeDomainEthernetPropsAttribute(gtDomainOfEcu, p -> p.getMessageCompliance());

      if (msgFormat != null)
        gtMsgFormatEnums.add(msgFormat);
    }
    // Only decidable when all domains agree on one message format
    if (gtMsgFormatEnums.size() == 1)
      ret = Boolean.valueOf(EthGlobalTimeMessageFormatEnum.IEEE802_1AS == gtMsgFormatEnums.iterator().next());

    return ret;
  }
}
