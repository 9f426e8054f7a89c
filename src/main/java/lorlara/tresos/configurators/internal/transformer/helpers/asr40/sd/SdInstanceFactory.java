/*
 * Builds service discovery endpoint views from the socket connection info of one Ethernet channel
 * and an optional controller. createSdEntities is the entry point. It collects service socket
 * instances from the connection groups that pass the VLAN/controller filter, inverts them into a
 * map from service instance to socket-instance/group pairs, and picks one non-multicast UDP pair
 * and one TCP pair per instance. Each consumed or provided instance is then wrapped in an adapter
 * that implements the SdInstanceHelper interfaces. Two address lookup maps are built once per call
 * and passed into the adapter constructors, which use them to resolve multicast groups and
 * connections for event groups and event handlers.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance.ServiceEthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISocketAdapterRoutingGroup;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.PduAndSocketConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConn;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConnGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper.IAppEndpoint;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper.IConsumedEventGrp;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper.IConsumedServiceInst;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper.IEventHndlr;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper.IProvidedServiceInst;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper.ISdClientCfg;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper.ISdServerCfg;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper.ISomeIpServiceVer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.AbstractServiceInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.ConsumedEventGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.ConsumedServiceInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.EventHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.ProvidedServiceInstance;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IInitialSdDelayConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IRequestResponseDelay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Stateless factory: createSdEntities is its only non-private member, and every nested class is a
 * private adapter created by it.
 */
public class SdInstanceFactory {

  /**
   * Endpoint produced by createSdEntities. As built there, one of the two service-instance
   * collections holds a single element and the other is empty. Either socket group may be null
   * when no matching protocol pair was found. The collections are stored and returned as given, so
   * a list from Arrays.asList or Collections.emptyList cannot be extended by callers.
   */
  private static class ServiceAppEndpoint implements SdInstanceHelper.IAppEndpoint {

    private final Collection<SdInstanceHelper.IProvidedServiceInst> m_PSIs;
    private final Collection<SdInstanceHelper.IConsumedServiceInst> m_CSIs;
    private final SoAdSoConnGroup m_udpSocketGroup;
    private final SoAdSoConnGroup m_tcpSocketGroup;

    public ServiceAppEndpoint(Collection<SdInstanceHelper.IProvidedServiceInst> psis,
        Collection<SdInstanceHelper.IConsumedServiceInst> csis, SoAdSoConnGroup udpSocketGroup,
        SoAdSoConnGroup tcpSocketGroup) {
      m_PSIs = psis;
      m_CSIs = csis;
      m_udpSocketGroup = udpSocketGroup;
      m_tcpSocketGroup = tcpSocketGroup;
    }

    @Override
    public Collection<IProvidedServiceInst> getProvidedServiceInstances() {
      return m_PSIs;
    }

    @Override
    public Collection<IConsumedServiceInst> getConsumedServiceInstances() {
      return m_CSIs;
    }

    @Override
    public SoAdSoConnGroup getUdpSocketGroup() {
      return m_udpSocketGroup;
    }

    @Override
    public SoAdSoConnGroup getTcpSocketGroup() {
      return m_tcpSocketGroup;
    }

  }

  /**
   * Client timer view of a consumed service instance. Find-related values are read from the timer
   * entity on every call rather than cached. The subscribe retry values are fixed to 0 and
   * reported as invalid, because they only come from the event-group config.
   */
  private static class ServiceSdClientCfg implements SdInstanceHelper.ISdClientCfg {

    private final IEntity m_csiCfg;

    public ServiceSdClientCfg(IEntity csiCfg) {
      m_csiCfg = csiCfg;
    }

    /**
     * Returns 0 when ServiceFindTimeToLive is absent, so an explicit 0 and a missing value look
     * the same here; isTtlValid is what tells them apart.
     */
    @Override
    public long getTtl() {
      Long defaultVal = Long.valueOf(0);
      Optional<Long> optTtl = new ParameterRetrieverAR44<Long>().getAttribute(m_csiCfg,
          "ServiceFindTimeToLive");
      return optTtl.orElse(defaultVal).longValue();
    }

    @Override
    public boolean isTtlValid() {
      return new ParameterRetrieverAR44<Long>().getAttribute(m_csiCfg, "ServiceFindTimeToLive")
          .isPresent();
    }

    @Override
    public IRequestResponseDelay getRequestResponseDelay() {
      // Not part of CSI.
      return null;
    }

    /**
     * Null when the timer entity has no InitialFindBehavior attribute; callers must check before
     * use.
     */
    @Override
    public IInitialSdDelayConfig getInitialFindBehavior() {
      return new ParameterRetrieverAR44<IInitialSdDelayConfig>()
          .getAttribute(m_csiCfg, "InitialFindBehavior").orElse(null);
    }

    /**
     * This getter and the next three are constant: retry max and delay are 0 and always flagged
     * invalid for a service-level client config.
     */
    @Override
    public long getSubscribeEventGroupRetryMax() {
      return 0;
    }

    @Override
    public boolean isSubscribeEventGroupRetryMaxValid() {
      return false;
    }

    @Override
    public double getSubscribeEventGroupRetryDelay() {
      return 0.0;
    }

    @Override
    public boolean isSubscribeEventGroupRetryDelayValid() {
      return false;
    }

  }

  /**
   * Client timer view of a consumed event group, behind the same interface as the service-level
   * config but filled from the other side. TTL comes from "TimeToLive" instead of
   * "ServiceFindTimeToLive", and a request-response delay and subscribe retry values are
   * available. Initial find behavior is not.
   */
  private static class ServiceSdConsumedEventGroupCfg implements SdInstanceHelper.ISdClientCfg {

    private final IEntity m_cegCfg;

    public ServiceSdConsumedEventGroupCfg(IEntity cegCfg) {
      m_cegCfg = cegCfg;
    }

    /**
     * Missing TimeToLive yields 0; pair with isTtlValid to tell a missing value from an explicit
     * 0.
     */
    @Override
    public long getTtl() {
      Long defaultVal = Long.valueOf(0);
      Optional<Long> optTtl = new ParameterRetrieverAR44<Long>().getAttribute(m_cegCfg,
          "TimeToLive");
      return optTtl.orElse(defaultVal).longValue();
    }

    @Override
    public boolean isTtlValid() {
      return new ParameterRetrieverAR44<Long>().getAttribute(m_cegCfg, "TimeToLive").isPresent();
    }

    /**
     * Null when the CEG timer entity carries no RequestResponseDelay.
     */
    @Override
    public IRequestResponseDelay getRequestResponseDelay() {
      return new ParameterRetrieverAR44<IRequestResponseDelay>()
          .getAttribute(m_cegCfg, "RequestResponseDelay").orElse(null);
    }

    @Override
    public IInitialSdDelayConfig getInitialFindBehavior() {
      // Not part of CEG.
      return null;
    }

    /**
     * Falls back to 0L when SubscribeEventgroupRetryMax is absent. For example, an entity without
     * the attribute gives 0 here and false from isSubscribeEventGroupRetryMaxValid.
     */
    @Override
    public long getSubscribeEventGroupRetryMax() {
      long ret = 0L;

      Optional<Long> optSubscribeEGRetryMax = new ParameterRetrieverAR44<Long>()
          .getAttribute(m_cegCfg, "SubscribeEventgroupRetryMax");
      if (optSubscribeEGRetryMax.isPresent()) {
        ret = optSubscribeEGRetryMax.get().longValue();
      }
      return ret;
    }

    @Override
    public boolean isSubscribeEventGroupRetryMaxValid() {
      return new ParameterRetrieverAR44<Long>()
          .getAttribute(m_cegCfg, "SubscribeEventgroupRetryMax").isPresent();
    }

    /**
     * Same pattern as the retry max, with a double: an absent SubscribeEventgroupRetryDelay gives
     * 0.0 and an invalid flag.
     */
    @Override
    public double getSubscribeEventGroupRetryDelay() {
      double ret = 0;

      Optional<Double> optSubscribeEGRetryDelay = new ParameterRetrieverAR44<Double>()
          .getAttribute(m_cegCfg, "SubscribeEventgroupRetryDelay");
      if (optSubscribeEGRetryDelay.isPresent()) {
        ret = optSubscribeEGRetryDelay.get().doubleValue();
      }
      return ret;
    }

    @Override
    public boolean isSubscribeEventGroupRetryDelayValid() {
      return new ParameterRetrieverAR44<Double>()
          .getAttribute(m_cegCfg, "SubscribeEventgroupRetryDelay").isPresent();
    }

  }

  /**
   * Adapter over a ConsumedEventGroup. The timer config and the multicast connection group are
   * resolved once, at construction. Identifiers and routing groups are delegated to the wrapped
   * group on each call.
   */
  private static class ServiceConsumedEventGrp implements SdInstanceHelper.IConsumedEventGrp {

    private final ConsumedEventGroup m_ceg;
    private final ISdClientCfg m_cegCfg;
    private final List<SoAdSoConnGroup> m_multicastSoConnGroups;

    /**
     * m_cegCfg stays null when the system model has no client timer config for this CEG. The
     * multicast group becomes a one-element fixed-size list, or an immutable empty list when null
     * was passed. Neither list may be modified by callers.
     */
    public ServiceConsumedEventGrp(ConsumedEventGroup ceg, SoAdSoConnGroup multicastSoConnGroup) {
      m_ceg = ceg;
      Optional<IEntity> optSdCEGTimerCfg =
          SystemModelAdaptor.getSdClientTimerConfigOfCEG(m_ceg.getASRConsumedEventGroup());
      m_cegCfg = (optSdCEGTimerCfg.isPresent()
          ? new ServiceSdConsumedEventGroupCfg(optSdCEGTimerCfg.get())
          : null);
      m_multicastSoConnGroups = (multicastSoConnGroup != null)
          ? Arrays.asList(multicastSoConnGroup)
          : Collections.emptyList();
    }

    @Override
    public Long getEventGroupId() {
      return m_ceg.getEventGroupId();
    }

    /**
     * Event groups built here never carry capability records; the set is the shared immutable
     * empty set.
     */
    @Override
    public Set<ITagWithOptionalValue> getCapabilityRecords() {
      return Collections.emptySet();
    }

    @Override
    public Collection<ISocketAdapterRoutingGroup> getMulticastRGs() {
      return m_ceg.getMulticastRGs();
    }

    @Override
    public Collection<ISocketAdapterRoutingGroup> getUdpActivationRGs() {
      return m_ceg.getUdpActivationRGs();
    }

    @Override
    public Collection<ISocketAdapterRoutingGroup> getTcpActivationRGs() {
      return m_ceg.getTcpActivationRGs();
    }

    @Override
    public List<SoAdSoConnGroup> getMulticastEventSoAdSocketConnectionGroups() {
      return m_multicastSoConnGroups;
    }

    @Override
    public ISdClientCfg getSdClientConfig() {
      return m_cegCfg;
    }

    /**
     * The name is computed from the underlying model element, not from this wrapper.
     */
    @Override
    public String getMangledName(INameMangler nm) {
      return nm.getMangledName(m_ceg.getASRConsumedEventGroup());
    }

    @Override
    public boolean getAutoRequire() {
      return m_ceg.getAutoRequire();
    }

    @Override
    public boolean isAutoRequireValid() {
      return m_ceg.isAutoRequireValid();
    }

  }

  /**
   * Adapter over a ConsumedServiceInstance. Its event-group adapters are built eagerly in the
   * constructor from the local-address lookup map, so the map is only needed during construction.
   * Its client timer config is also fixed then.
   */
  private static class ServiceConsumedServiceInst implements SdInstanceHelper.IConsumedServiceInst {

    private final ConsumedServiceInstance m_csi;
    private final Set<IConsumedEventGrp> m_cegs;
    private final ISdClientCfg m_clientCfg;


    /**
     * m_csi must be assigned before the timer lookup below, which reads it through the field.
     */
    public ServiceConsumedServiceInst(ConsumedServiceInstance csi,
        Map<ISocketAddress, SoAdSoConnGroup> soConnGroupsByLocalSocketAddress) {
      m_csi = csi;
      m_cegs = createConsumedEventGroups(csi, soConnGroupsByLocalSocketAddress);

      // getting sd client config
      Optional<IEntity> optSdClientTimerCfg =
          SystemModelAdaptor.getSdClientTimerConfigOfCSI(m_csi.getASRAbstractServiceInstance());
      m_clientCfg = (optSdClientTimerCfg.isPresent())
          ? new ServiceSdClientCfg(optSdClientTimerCfg.get())
          : null;

    }

    /**
     * Keeps the order of csi.getConsumedEventGroups(). ServiceConsumedEventGrp does not override
     * equals, so the LinkedHashSet compares by identity and every group gets its own entry.
     */
    private Set<IConsumedEventGrp> createConsumedEventGroups(ConsumedServiceInstance csi,
        Map<ISocketAddress, SoAdSoConnGroup> soConnGroupsByLocalSocketAddress) {
      Set<IConsumedEventGrp> ret = new LinkedHashSet<IConsumedEventGrp>();

      for (ConsumedEventGroup ceg : csi.getConsumedEventGroups()) {
        SoAdSoConnGroup multicastSoConnGroup =
            getMulticastSoConnGroupForConsumedEventGroup(ceg, soConnGroupsByLocalSocketAddress);
        ret.add(new ServiceConsumedEventGrp(ceg, multicastSoConnGroup));
      }

      return ret;
    }

    /**
     * Returns the connection group whose local address equals the CEG's first multicast address.
     * It returns null when the CEG has no multicast addresses or no group uses that address
     * locally. For example, with multicast addresses [A, B] and a map containing only B, the
     * result is null, because only A is looked up.
     */
    private SoAdSoConnGroup getMulticastSoConnGroupForConsumedEventGroup(ConsumedEventGroup ceg,
        Map<ISocketAddress, SoAdSoConnGroup> soConnGroupsByLocalSocketAddress) {
      SoAdSoConnGroup ret = null;

      Collection<ISocketAddress> multicastAddrsOfCEG = ceg.getMulticastAddresses();
      if (!multicastAddrsOfCEG.isEmpty()) {
        ret = soConnGroupsByLocalSocketAddress.get(multicastAddrsOfCEG.iterator().next());
        // assuming now that only 1 multicast address is configured per CEG
      }

      return ret;
    }

    /**
     * Builds a new LinkedHashSet on every call, so changes made by a caller do not reach the
     * wrapped instance's records.
     */
    @Override
    public Set<ITagWithOptionalValue> getCapabilityRecords() {
      return new LinkedHashSet<ITagWithOptionalValue>(m_csi.getCapabilityRecords());
    }

    @Override
    public Set<IConsumedEventGrp> getConsumedEventGroups() {
      return m_cegs;
    }

    /**
     * Null when the instance has no method activation routing group.
     */
    @Override
    public ISocketAdapterRoutingGroup getMethodActivationRoutingGroup() {
      return m_csi.getMethodActivationRoutingGroup().orElse(null);
    }

    @Override
    public String getMangledName(INameMangler nm) {
      return nm.getMangledName(m_csi.getASRAbstractServiceInstance());
    }

    @Override
    public long getServiceIdentifier() {
      return m_csi.getServiceIdentifier();
    }

    @Override
    public boolean isServiceIdentifierValid() {
      return m_csi.isServiceIdentifierValid();
    }

    @Override
    public long getInstanceIdentifier() {
      return m_csi.getInstanceIdentifier();
    }

    @Override
    public boolean isInstanceIdentifierValid() {
      return m_csi.isInstanceIdentifierValid();
    }

    @Override
    public long getMajorVersion() {
      return m_csi.getMajorVersion();
    }

    @Override
    public boolean isMajorVersionValid() {
      return m_csi.isMajorVersionValid();
    }

    @Override
    public long getMinorVersion() {
      return m_csi.getMinorVersion();
    }

    @Override
    public boolean isMinorVersionValid() {
      return m_csi.isMinorVersionValid();
    }

    @Override
    public ISdClientCfg getSdClientConfig() {
      return m_clientCfg;
    }

    @Override
    public boolean getAutoRequire() {
      return m_csi.getAutoRequire();
    }

    @Override
    public boolean isAutoRequireValid() {
      return m_csi.isAutoRequireValid();
    }

    @Override
    public String getVersionDrivenFindBehavior() {
      return m_csi.getVersionDrivenFindBehavior();
    }

    @Override
    public boolean isVersionDrivenFindBehaviorValid() {
      return m_csi.isVersionDrivenFindBehaviorValid();
    }

    @Override
    public Set<ISomeIpServiceVer> getBlockedVersions() {
      return m_csi.getBlockedVersions();
    }
  }

  /**
   * Server timer view of a provided service instance. Offer delay, offer TTL, request-response
   * delay and initial offer behavior are each read from the timer entity on every call.
   */
  private static class ServiceSdServerCfg implements SdInstanceHelper.ISdServerCfg {

    private final IEntity m_psiCfg;

    public ServiceSdServerCfg(IEntity psiCfg) {
      m_psiCfg = psiCfg;
    }

    /**
     * Defaults to 0.0 when OfferCyclicDelay is absent; isOfferCyclicDelayValid distinguishes that
     * from an explicit 0.0.
     */
    @Override
    public double getOfferCyclicDelay() {
      Double defaultVal = Double.valueOf(0.0);
      Optional<Double> val = new ParameterRetrieverAR44<Double>().getAttribute(m_psiCfg,
          "OfferCyclicDelay");
      return val.orElse(defaultVal).doubleValue();
    }

    @Override
    public boolean isOfferCyclicDelayValid() {
      return new ParameterRetrieverAR44<Double>().getAttribute(m_psiCfg, "OfferCyclicDelay")
          .isPresent();
    }

    /**
     * Reads ServiceOfferTimeToLive, falling back to 0 when it is absent.
     */
    @Override
    public long getTtl() {
      Long defaultVal = Long.valueOf(0);
      Optional<Long> optTtl = new ParameterRetrieverAR44<Long>().getAttribute(m_psiCfg,
          "ServiceOfferTimeToLive");
      return optTtl.orElse(defaultVal).longValue();
    }

    @Override
    public boolean isTtlValid() {
      return new ParameterRetrieverAR44<Long>().getAttribute(m_psiCfg, "ServiceOfferTimeToLive")
          .isPresent();
    }

    @Override
    public IRequestResponseDelay getRequestResponseDelay() {
      return new ParameterRetrieverAR44<IRequestResponseDelay>()
          .getAttribute(m_psiCfg, "RequestResponseDelay").orElse(null);
    }

    /**
     * Null when the entity has no InitialOfferBehavior.
     */
    @Override
    public IInitialSdDelayConfig getInitialOfferBehavior() {
      return new ParameterRetrieverAR44<IInitialSdDelayConfig>()
          .getAttribute(m_psiCfg, "InitialOfferBehavior").orElse(null);
    }

  }

  /**
   * Server timer view for an event handler: only RequestResponseDelay is read from the entity. The
   * offer delay and TTL are fixed at 0 and flagged invalid, and the initial offer behavior is
   * always null.
   */
  private static class ServiceEventHandlerCfg implements SdInstanceHelper.ISdServerCfg {

    private final IEntity m_ehCfg;

    public ServiceEventHandlerCfg(IEntity ehCfg) {
      m_ehCfg = ehCfg;
    }

    @Override
    public double getOfferCyclicDelay() {
      return 0.0;
    }

    @Override
    public boolean isOfferCyclicDelayValid() {
      return false;
    }

    @Override
    public long getTtl() {
      return 0L;
    }

    @Override
    public boolean isTtlValid() {
      return false;
    }

    @Override
    public IRequestResponseDelay getRequestResponseDelay() {
      return new ParameterRetrieverAR44<IRequestResponseDelay>()
          .getAttribute(m_ehCfg, "RequestResponseDelay").orElse(null);

    }

    @Override
    public IInitialSdDelayConfig getInitialOfferBehavior() {
      return null;
    }

  }

  /**
   * Adapter over an EventHandler. The timer config is resolved in the constructor. The multicast
   * connection passed in may be null, which getMulticastEventSoConnAndGroup turns into a null
   * result.
   */
  private static class ServiceEventHndlr implements SdInstanceHelper.IEventHndlr {

    private final EventHandler m_eh;
    private final ISdServerCfg m_ehCfg;
    private final SoAdSoConn m_multicastSoConn;

    /**
     * m_ehCfg is null when getSdServerEgTimingConfig finds no timing entity for the handler.
     */
    public ServiceEventHndlr(EventHandler eh, SoAdSoConn multicastSoConn) {
      m_eh = eh;
      Optional<IEntity> optSdEHTimerCfg =
          SystemModelAdaptor.getSdServerEgTimingConfig(m_eh.getASREventHandler());
      m_ehCfg = (optSdEHTimerCfg.isPresent()
          ? new ServiceEventHandlerCfg(optSdEHTimerCfg.get())
          : null);
      m_multicastSoConn = multicastSoConn;
    }

    @Override
    public Long getEventGroupId() {
      return m_eh.getEventGroupId();
    }

    /**
     * Event handlers built here never carry capability records.
     */
    @Override
    public Set<ITagWithOptionalValue> getCapabilityRecords() {
      return Collections.emptySet();
    }

    @Override
    public Collection<ISocketAdapterRoutingGroup> getMulticastRoutingGroups() {
      return m_eh.getMulticastRoutingGroups();
    }

    @Override
    public Pair<Collection<ISocketAdapterRoutingGroup>,
        Collection<ISocketAdapterRoutingGroup>> getUdpUnicastRoutingGroups() {
      return m_eh.getUdpUnicastRoutingGroups();
    }

    @Override
    public Pair<Collection<ISocketAdapterRoutingGroup>,
        Collection<ISocketAdapterRoutingGroup>> getTcpUnicastRoutingGroups() {
      return m_eh.getTcpUnicastRoutingGroups();
    }

    /**
     * Returns null, not an empty pair, when there is no multicast connection. Otherwise the pair's
     * first element is the connection's own group, so both halves always agree.
     */
    @Override
    public Pair<SoAdSoConnGroup, SoAdSoConn> getMulticastEventSoConnAndGroup() {
      Pair<SoAdSoConnGroup, SoAdSoConn> ret = null;

      if (m_multicastSoConn != null) {
        ret = new Pair<>(m_multicastSoConn.getSoConnGroup(), m_multicastSoConn);
      }

      return ret;
    }

    @Override
    public String getMangledName(INameMangler nm) {
      return nm.getMangledName(m_eh.getASREventHandler());
    }

    @Override
    public long getMulticastThreshold() {
      return m_eh.getMulticastThreshold();
    }

    @Override
    public boolean isMulticastThresholdValid() {
      return m_eh.isMulticastThresholdValid();
    }

    @Override
    public ISdServerCfg getSdServerConfig() {
      return m_ehCfg;
    }

  }

  /**
   * Adapter over a ProvidedServiceInstance. Event-handler adapters and the server timer config are
   * built once, in the constructor. Identifiers, versions and auto-available flags are delegated
   * to the wrapped instance on every call.
   */
  private static class ServiceProvidedServiceInst implements SdInstanceHelper.IProvidedServiceInst {

    private final ProvidedServiceInstance m_psi;
    private final Collection<IEventHndlr> m_ehs;
    private final ISdServerCfg m_serverCfg;

    public ServiceProvidedServiceInst(ProvidedServiceInstance psi,
        Map<ISocketAddress, SoAdSoConn> soConnsByRemoteAddress) {
      m_psi = psi;
      m_ehs = createEventHandlers(psi, soConnsByRemoteAddress);
      Optional<IEntity> optSdServerTimerCfg =
          SystemModelAdaptor.getSdServerTimerConfig(psi.getASRAbstractServiceInstance());
      m_serverCfg = (optSdServerTimerCfg.isPresent()
          ? new ServiceSdServerCfg(optSdServerTimerCfg.get())
          : null);
    }

    /**
     * The list is presized to the handler count and keeps the order in which the instance returns
     * its handlers.
     */
    private Collection<IEventHndlr> createEventHandlers(ProvidedServiceInstance psi,
        Map<ISocketAddress, SoAdSoConn> soConnsByRemoteAddress) {
      Collection<IEventHndlr> ret = new ArrayList<IEventHndlr>(psi.getEventHandlers().size());

      for (EventHandler eh : psi.getEventHandlers()) {
        SoAdSoConn multicastSoConn = getMulticastSoConnForEventHandler(eh, soConnsByRemoteAddress);
        ret.add(new ServiceEventHndlr(eh, multicastSoConn));
      }

      return ret;
    }

    /**
     * Looks up the handler's multicast address among the connections' remote addresses. It yields
     * null when the handler has no multicast address or no connection was registered under it.
     */
    private SoAdSoConn getMulticastSoConnForEventHandler(EventHandler eh,
        Map<ISocketAddress, SoAdSoConn> soConnsByRemoteAddress) {
      SoAdSoConn ret = null;

      Optional<ISocketAddress> multicastAddrOfEH = eh.getMulticastAddress();
      if (multicastAddrOfEH.isPresent()) {
        ret = soConnsByRemoteAddress.get(multicastAddrOfEH.get());
      }

      return ret;
    }

    /**
     * Returns a fresh copy on each call, as the consumed-instance adapter does.
     */
    @Override
    public Set<ITagWithOptionalValue> getCapabilityRecords() {
      return new LinkedHashSet<ITagWithOptionalValue>(m_psi.getCapabilityRecords());
    }

    @Override
    public Collection<IEventHndlr> getEventHandlers() {
      return m_ehs;
    }

    /**
     * Null when no method activation routing group is configured.
     */
    @Override
    public ISocketAdapterRoutingGroup getMethodActivationRoutingGroup() {
      return m_psi.getMethodActivationRoutingGroup().orElse(null);
    }


    @Override
    public String getMangledName(INameMangler nm) {
      return nm.getMangledName(m_psi.getASRAbstractServiceInstance());
    }

    @Override
    public ISdServerCfg getSdServerConfig() {
      return m_serverCfg;
    }

    @Override
    public long getServiceIdentifier() {
      return m_psi.getServiceIdentifier();
    }

    @Override
    public boolean isServiceIdentifierValid() {
      return m_psi.isServiceIdentifierValid();
    }

    @Override
    public long getInstanceIdentifier() {
      return m_psi.getInstanceIdentifier();
    }

    @Override
    public boolean isInstanceIdentifierValid() {
      return m_psi.isInstanceIdentifierValid();
    }

    @Override
    public long getMajorVersion() {
      return m_psi.getMajorVersion();
    }

    @Override
    public boolean isMajorVersionValid() {
      return m_psi.isMajorVersionValid();
    }

    @Override
    public long getMinorVersion() {
      return m_psi.getMinorVersion();
    }

    @Override
    public boolean isMinorVersionValid() {
      return m_psi.isMinorVersionValid();
    }

    @Override
    public boolean getAutoAvailable() {
      return m_psi.getAutoAvailable();
    }

    @Override
    public boolean isAutoAvailableValid() {
      return m_psi.isAutoAvailableValid();
    }

  }

  /**
   * Returns one endpoint per service instance found on the filtered connection groups, in the
   * order the instances were first seen. Each endpoint holds exactly one consumed or one provided
   * instance. Instances that are neither kind are skipped. An empty result means no service socket
   * instance passed the VLAN/controller filter.
   */
  public static Collection<IAppEndpoint> createSdEntities(SoConnInfo soConnInfo,
      IEthernetPhysicalChannel ch, Optional<IEthernetCommunicationController> cc) {
    Collection<IAppEndpoint> ret = new ArrayList<IAppEndpoint>();

    // The two address maps are built from all groups in soConnInfo, not only the filtered ones.
    // They are shared by every adapter created in this call.
    Map<AbstractServiceInstance,
        Collection<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>>> tmp = getServiceToSocketInstanceMap(
            soConnInfo, ch, cc);
    Map<ISocketAddress, SoAdSoConnGroup> soConnGroupsByLocalSocketAddress =
        groupSoAdSoConnGroupsByLocalAddress(soConnInfo);
    Map<ISocketAddress, SoAdSoConn> soConnsByRemoteAddress =
        groupSoAdSoConnsByRemoteAddress(soConnInfo);

    for (Map.Entry<AbstractServiceInstance,
        Collection<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>>> entry : tmp.entrySet()) {
      AbstractServiceInstance asi = entry.getKey();
      Collection<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>> serviceSocketInsts =
          entry.getValue();


      // Example: for pairs [(UDP multicast, G1), (UDP unicast, G2), (TCP, G3)], the UDP lookup
      // skips G1 as multicast and yields G2, and the TCP lookup yields G3.
      Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup> udpSocketInst =
          getEthernetServiceSocketInstanceForProtocol(serviceSocketInsts, "Udp");
      Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup> tcpSocketInst =
          getEthernetServiceSocketInstanceForProtocol(serviceSocketInsts, "Tcp");

      // A missing protocol leaves that group null in the endpoint rather than failing.
      SoAdSoConnGroup udpSoConnGroup = (udpSocketInst != null) ? udpSocketInst.getLast() : null;
      SoAdSoConnGroup tcpSoConnGroup = (tcpSocketInst != null) ? tcpSocketInst.getLast() : null;

      // Consumed and provided instances get mirror-image endpoints: the list for the other kind is
      // left empty.
      if (asi instanceof ConsumedServiceInstance) {
        ConsumedServiceInstance csi = (ConsumedServiceInstance) asi;
        ret.add(new ServiceAppEndpoint(Collections.emptyList(),
            Arrays.asList(
                new ServiceConsumedServiceInst(csi, soConnGroupsByLocalSocketAddress)),
            udpSoConnGroup, tcpSoConnGroup));
      } else if (asi instanceof ProvidedServiceInstance) {
        ProvidedServiceInstance psi = (ProvidedServiceInstance) asi;
        ret.add(new ServiceAppEndpoint(
            Arrays.asList(
                new ServiceProvidedServiceInst(psi, soConnsByRemoteAddress)),
            Collections.emptyList(), udpSoConnGroup, tcpSoConnGroup));
      }
    }

    return ret;
  }

  /**
   * Maps each connection's first remote socket address to that connection, and skips connections
   * without a remote address. When two connections share that address, the later one replaces the
   * earlier value, but the key keeps its first insertion position.
   */
  private static Map<ISocketAddress, SoAdSoConn> groupSoAdSoConnsByRemoteAddress(
      SoConnInfo soConnInfo) {
    Map<ISocketAddress, SoAdSoConn> ret = new LinkedHashMap<ISocketAddress, SoAdSoConn>();

    for (SoAdSoConnGroup grp : soConnInfo.getSoConnGroups()) {
      for (SoAdSoConn soConn : grp.getSoConns()) {
        Collection<ISocketAddress> remoteSAs = soConn.getRemoteAddress().getAllSAs();
        if (!remoteSAs.isEmpty()) {
          ret.put(remoteSAs.iterator().next(), soConn);
        }
      }
    }

    return ret;
  }

  /**
   * Inverts the socket-instance list into a map from service instance to every pair that serves
   * it. A pair serving two instances is added under both keys. The LinkedHashMap keeps instances
   * in first-seen order, which fixes the order of createSdEntities' result.
   */
  private static Map<AbstractServiceInstance,
      Collection<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>>> getServiceToSocketInstanceMap(
          SoConnInfo soConnInfo, IEthernetPhysicalChannel ch,
          Optional<IEthernetCommunicationController> cc) {
    Map<AbstractServiceInstance, Collection<Pair<ServiceEthernetSocketInstance,
        SoAdSoConnGroup>>> ret =
            new LinkedHashMap<AbstractServiceInstance, Collection<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>>>();

    for (Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup> serviceSocketInstAndSoConnGroup : getServiceSocketInstances(
        soConnInfo, ch, cc)) {
      ServiceEthernetSocketInstance serviceSocketInst = serviceSocketInstAndSoConnGroup.getFirst();

      for (AbstractServiceInstance serviceInst : serviceSocketInst.getServiceInstances()) {
        Collection<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>> socketInstsOfService = null;
        // The list is created on the first sighting of an instance, so later pairs for the same
        // instance append to it.
        if (ret.containsKey(serviceInst)) {
          socketInstsOfService = ret.get(serviceInst);
        } else {
          socketInstsOfService = new ArrayList<>();
          ret.put(serviceInst, socketInstsOfService);
        }
        socketInstsOfService.add(serviceSocketInstAndSoConnGroup);
      }
    }
    return ret;
  }

  /**
   * Indexes connection groups by their first local socket address. Groups without a local address
   * are skipped. A later group with the same address replaces the earlier one.
   */
  private static Map<ISocketAddress, SoAdSoConnGroup> groupSoAdSoConnGroupsByLocalAddress(
      SoConnInfo soConnInfo) {
    Map<ISocketAddress, SoAdSoConnGroup> ret = new LinkedHashMap<>();

    for (SoAdSoConnGroup soAdSoConnGroup : soConnInfo.getSoConnGroups()) {
      Collection<ISocketAddress> socketAddrs = soAdSoConnGroup.getLocalAddress().getAllSAs();

      if (!socketAddrs.isEmpty()) {
        // assuming there is only one SocketAddress in the collection
        ret.put(socketAddrs.iterator().next(), soAdSoConnGroup);
      }
    }

    return ret;
  }

  /**
   * Returns the first pair whose local address matches the protocol name by case-sensitive
   * String.equals and is not multicast. It returns null when none matches. Iteration follows the
   * insertion order of the list built in getServiceToSocketInstanceMap, so that order decides
   * which pair wins.
   */
  private static Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup> getEthernetServiceSocketInstanceForProtocol(
      Collection<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>> serviceSocketInsts,
      String protocol) {
    Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup> ret = null;

    for (Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup> serviceSocketInstAndSoConnGroup : serviceSocketInsts) {
      ServiceEthernetSocketInstance serviceSocketInst = serviceSocketInstAndSoConnGroup.getFirst();
      ISocketAddress localAddress = serviceSocketInst.getLocalAddress();

      if (protocol.equals(EthernetInfoCollector.getProtocolName(localAddress))
          && !EthernetInfoCollector.isMulticastAddress(localAddress)) {
        // assume there is 1 socket instance per protocol
        ret = serviceSocketInstAndSoConnGroup;
        break;
      }
    }

    return ret;
  }

  /**
   * Walks every route of every connection in the groups accepted by
   * isSoAdSoConnGroupBelongingToVLANAndCC. It keeps one pair of service socket instance and owning
   * group per route. The LinkedHashSet keeps only one of any pairs that Pair.equals treats as
   * equal, in first-seen order.
   */
  private static Set<Pair<ServiceEthernetSocketInstance,
      SoAdSoConnGroup>> getServiceSocketInstances(SoConnInfo soConnInfo, IEthernetPhysicalChannel ch,
          Optional<IEthernetCommunicationController> cc) {
    Set<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>> ret =
        new LinkedHashSet<Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup>>();

    for (SoAdSoConnGroup grp : soConnInfo.getSoConnGroups()) {
      if (SdInstanceHelper.isSoAdSoConnGroupBelongingToVLANAndCC(grp, ch, cc)) {
        for (SoAdSoConn soConn : grp.getSoConns()) {
          for (PduAndSocketConnInfo pduAndSoConnInfo : soConn.getAllRoutes()) {
            // Routes whose socket instance is not a ServiceEthernetSocketInstance add nothing,
            // since only service sockets carry service instances.
            if (pduAndSoConnInfo.socketInst instanceof ServiceEthernetSocketInstance) {

              ServiceEthernetSocketInstance serviceSocketInst =
                  (ServiceEthernetSocketInstance) pduAndSoConnInfo.socketInst;

              Pair<ServiceEthernetSocketInstance, SoAdSoConnGroup> serviceSocketInstAndSoConnGroup =
                  new Pair<>(serviceSocketInst, grp);
              ret.add(serviceSocketInstAndSoConnGroup);
            }
          }
        }
      }
    }

    return ret;
  }

}
