/*
 * Gathers the Service Discovery data for one ECU on one Ethernet VLAN, optionally narrowed to one
 * communication controller. The constructor builds the socket connection info once and passes it
 * to three calculations: the SD host name, the SD PDU instances, and the application endpoints,
 * which combine legacy and newer SD entities. The getters return these stored results. The retry
 * queries walk the tree of endpoint, consumed service instance, consumed event group and client
 * config, and report a value only when every event group agrees on it. The nested interfaces are
 * the read-only shapes of those SD entities.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISocketAdapterRoutingGroup;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConn;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConnGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdPduInstanceCollector.SdPduInstances;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IInitialSdDelayConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IRequestResponseDelay;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class SdInstanceHelper {
    /**
     * VLAN against which network endpoints and socket groups are matched. It is read by the host
     * name and SD PDU calculations, so it is assigned first in the constructor.
     */
    private final IEthernetPhysicalChannel m_ch;
    private final String m_sdInstanceHostName;
    private final SdPduInstanceCollector.SdPduInstances m_sdPduInstances;
    /**
     * Endpoint collection that holds the legacy entities followed by the newer ones. It is later
     * streamed by the retry queries.
     */
    private final Collection<IAppEndpoint> m_applicationEndPoints;
    
    public SdInstanceHelper(
            ISystem systemModel, 
            IEcuInstance ecu,
            Optional<IEthernetCommunicationController> cc, 
            IEthernetPhysicalChannel ch, 
            DatagramInstanceCollector dic, 
            INameMangler nm,
            APIOperationStatus status) {
        m_ch = ch;
        // The same socket connection info is shared by the host name, PDU and endpoint
        // calculations, so all three see one consistent set of socket groups.
        SoConnInfo soConnInfo = SoAdSocketCollector.getSoConnInfo(dic, nm, APIOperationStatus.getOkStatus());
        m_sdInstanceHostName = calculateSdInstanceHostName(soConnInfo, ecu, cc);
        // Runs after m_ch is assigned, because calculateSdPduInstances reads the field rather than
        // taking the channel as a parameter.
        m_sdPduInstances = calculateSdPduInstances(soConnInfo, systemModel, ecu, cc);
        // The legacy factory's collection becomes the stored collection, and the newer entities
        // are appended to it. Iteration therefore yields the legacy entries first.
        m_applicationEndPoints = LegacySdInstanceFactory.createSdEntities(soConnInfo, ch, cc, status);
        m_applicationEndPoints.addAll(SdInstanceFactory.createSdEntities(soConnInfo, ch, cc));        
    }

    /**
     * Yields a retry maximum only if all consumed event groups carry the same one. For example,
     * values 3 and 3 collapse to {3} and return 3, while 3 and null give a set of size 2 and
     * return null. No event groups gives an empty set and returns null.
     */
    public Long getConsistentSubscribeEventGroupRetryMaxValue() {
        List<Pair<Long, Double>> subscribeEGRetryVals = getSubscribeEventGroupRetryMaxRetryDelayValues();
        
        // LinkedHashSet accepts null, so an invalid or missing setting counts as its own distinct
        // value. If all entries are null, the set is {null} and the result is still null.
        Set<Long> retryMaxVals = new LinkedHashSet<Long>(subscribeEGRetryVals.stream().map(vals -> vals.getFirst()).collect(Collectors.toList()));
        
        return retryMaxVals.size() == 1 ? retryMaxVals.iterator().next() : null;
    }

    /**
     * Works the same way as the retry maximum, applied to the second element of each pair. For
     * example, delays 0.5 and 0.5 return 0.5, while 0.5 and 1.0 return null.
     */
    public Double getConsistentSubscribeEventGroupRetryDelayValue() {
        List<Pair<Long, Double>> subscribeEGRetryVals = getSubscribeEventGroupRetryMaxRetryDelayValues();
        
        Set<Double> retryDelayVals = new LinkedHashSet<Double>(subscribeEGRetryVals.stream().map(vals -> vals.getLast()).collect(Collectors.toList()));
        
        return retryDelayVals.size() == 1 ? retryDelayVals.iterator().next() : null;
    }

    /**
     * Produces one pair per consumed event group across all endpoints, so event groups with
     * identical settings still yield separate entries. Duplicates are collapsed only by the
     * callers.
     */
    private List<Pair<Long, Double>> getSubscribeEventGroupRetryMaxRetryDelayValues() {
        return m_applicationEndPoints.stream()
                .flatMap(aep -> aep.getConsumedServiceInstances().stream())
                .flatMap(csi -> csi.getConsumedEventGroups().stream())
                .map(ceg -> ceg.getSdClientConfig())
                .map(cfg -> getSubscribeRetryMaxRetryDelay(cfg))
                .collect(Collectors.toList());
    }

    /**
     * Reads each value only when its validity flag is set, and otherwise leaves that half of the
     * pair null. A null config yields (null, null), which still takes part in the consistency
     * check.
     */
    private static Pair<Long, Double> getSubscribeRetryMaxRetryDelay(ISdClientCfg cfg) {
        Pair<Long, Double> ret = new Pair<Long, Double>(null, null);
        if (cfg != null) {
            Long retryMax = cfg.isSubscribeEventGroupRetryMaxValid() ?
                    cfg.getSubscribeEventGroupRetryMax() :
                    null;
            Double retryDelay = cfg.isSubscribeEventGroupRetryDelayValid() ? 
                    cfg.getSubscribeEventGroupRetryDelay():
                    null;
            ret = new Pair<Long, Double>(
                    retryMax, 
                    retryDelay
            );
        }
        return ret;
    }

    public Collection<IAppEndpoint> getApplicationEndPoints() {
        return m_applicationEndPoints;
    }
    
    public SdPduInstances getSdPduInstances() {
        return m_sdPduInstances;
    }
    
    /**
     * A socket connection group qualifies only if its local address lies on the given VLAN and,
     * when a controller is given, belongs to that controller.
     */
    public static boolean isSoAdSoConnGroupBelongingToVLANAndCC(SoAdSoConnGroup soConnGrp, IEthernetPhysicalChannel vlan, Optional<IEthernetCommunicationController> cc) {
        return belongsToVLAN(soConnGrp, vlan) && isAssociatedWithCC(soConnGrp, cc);
    }

    private static boolean belongsToVLAN(SoAdSoConnGroup inst, IEthernetPhysicalChannel vlan) {
        // Compares by object identity, so the VLAN must be the same model instance, not just an
        // equal one.
        return vlan == inst.getLocalAddress().getVLAN();
    }
    
    private static boolean isAssociatedWithCC(SoAdSoConnGroup inst, Optional<IEthernetCommunicationController> cc) {
        // An absent controller places no restriction, so any group on the VLAN is accepted.
        return cc.isPresent() ? belongsToCC(inst, cc.get()) : true;
    }
    
    /**
     * The check is true as soon as any one of the local address's socket addresses belongs to the
     * controller.
     */
    private static boolean belongsToCC(SoAdSoConnGroup inst, IEthernetCommunicationController cc) {
        boolean ret = false;
        for (ISocketAddress sa : inst.getLocalAddress().getAllSAs()) {
            if (EthernetInfoCollector.isSocketAddressOfEthernetCC(sa, cc)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    private SdPduInstanceCollector.SdPduInstances calculateSdPduInstances(
            SoConnInfo soConnInfo,
            ISystem systemModel,
            IEcuInstance ecu,
            Optional<IEthernetCommunicationController> cc) {
        return SdPduInstanceCollector.getSdPduInstancesOfEcuInSocketInsts(
                ecu, 
                systemModel, 
                m_ch, 
                cc,
                soConnInfo);
    }
    
    public String getSdInstanceHostName() {
        return m_sdInstanceHostName;
    }

    private String calculateSdInstanceHostName(SoConnInfo soConnInfo, IEcuInstance ecu, Optional<IEthernetCommunicationController> cc) {
        // procedure to determine the SD instance host name:
        //   1. go through all network endpoints of the Ethernet connectors associated with the ECU, filter for NEPs that
        //      are available on the current ethernet VLAN and collect their fully qualified domain names
        //   2. if no domain name was found by step 1, the domain names are collected from the network endpoints of
        //      all local socket addresses (restricted to the given controller, if any)
        // a host name is only returned if exactly one domain name was found
        Collection<? extends ICommunicationConnector> connectorsOfEcu = TopologyCollector.getCommunicationConnectorsOfECUInstance(ecu);
        // The LinkedHashSet removes duplicate names. Two endpoints that share one domain name
        // still count as one, and that name is returned.
        LinkedHashSet<String> domainNames = new LinkedHashSet<String>();
        for (ICommunicationConnector connOfEcu : connectorsOfEcu) {
            if (connOfEcu instanceof IEthernetCommunicationConnector) {
                for (INetworkEndpoint nepOfEcuConn : EthernetInfoCollector.getNetworkEndpoints((IEthernetCommunicationConnector) connOfEcu)) {
                    // Keeps only endpoints that are also registered on this VLAN. The check is a
                    // membership test against the values of the channel's endpoint map.
                    if (m_ch.getNetworkEndpoints().values().contains(nepOfEcuConn)) {
                        if (nepOfEcuConn.isFullyQualifiedDomainNameValid()) {
                            domainNames.add(nepOfEcuConn.getFullyQualifiedDomainName());
                        }
                    }
                }
            }
        }
        // The fallback runs only when the connector-based search found no name at all. Results
        // from the two sources are never mixed.
        if (domainNames.isEmpty()) {
            Collection<ISocketAddress> localSocketAddrs = new LinkedList<ISocketAddress>();
            for (SoAdSoConnGroup grp : soConnInfo.getSoConnGroups()) {
                // Collects socket addresses from every socket connection group, without a VLAN
                // check, before the optional controller filter.
                localSocketAddrs.addAll(grp.getLocalAddress().getAllSAs());
            }
            // now filter for the socket addresses that are assigned to this CC instance
            if (cc.isPresent()) {
                final IEthernetCommunicationController controller = cc.get();
                // Replaces the list with only the socket addresses that belong to the given
                // controller.
                localSocketAddrs = AbstractInstanceFilter.apply(
                        new AbstractInstanceFilter<ISocketAddress>() {
                            @Override
                            public boolean retainInst(ISocketAddress inst) {
                                return EthernetInfoCollector.isSocketAddressOfEthernetCC(inst, controller);
                            }
                        },
                        localSocketAddrs);
            }
            // now step through all these socket addresses, get the NEP of the socket address and check the domain
            for (ISocketAddress localSocketAddr : localSocketAddrs) {
                INetworkEndpoint nepOfSocketAddress = EthernetInfoCollector.getNepOfSocketAddress(localSocketAddr);
                // A socket address without a network endpoint is skipped and contributes no name.
                if (nepOfSocketAddress != null) {
                    if (nepOfSocketAddress.isFullyQualifiedDomainNameValid()) { //TODO maybe also check validity of addressLSBII3
                        domainNames.add(nepOfSocketAddress.getFullyQualifiedDomainName());
                    }
                }
            }
        }
        // Two or more distinct names are treated as ambiguous and give null, and so does finding
        // none.
        return domainNames.size() == 1 ?  domainNames.iterator().next() : null;
    }
    
    /**
     * Each value getter in these interfaces is paired with an is...Valid flag. The subscribe retry
     * values in ISdClientCfg are read only when their flag is set, as
     * getSubscribeRetryMaxRetryDelay shows.
     */
    public static interface ISomeIpServiceVer {
        long getMinorVersion();
        boolean isMinorVersionValid();
    }
    
    public static interface IEventHndlr {
        Long getEventGroupId();
        
        Set<ITagWithOptionalValue> getCapabilityRecords();
        
        Collection<ISocketAdapterRoutingGroup> getMulticastRoutingGroups();
        
        Pair<Collection<ISocketAdapterRoutingGroup>, Collection<ISocketAdapterRoutingGroup>> getUdpUnicastRoutingGroups();
        
        Pair<Collection<ISocketAdapterRoutingGroup>, Collection<ISocketAdapterRoutingGroup>> getTcpUnicastRoutingGroups();
        
        Pair<SoAdSoConnGroup, SoAdSoConn> getMulticastEventSoConnAndGroup();
        
        String getMangledName(INameMangler nameMangler);
        
        long getMulticastThreshold();

        boolean isMulticastThresholdValid();
        
        ISdServerCfg getSdServerConfig();
    }
    
    public static interface IProvidedServiceInst {
        Set<ITagWithOptionalValue> getCapabilityRecords();
        
        Collection<IEventHndlr> getEventHandlers();

        ISocketAdapterRoutingGroup getMethodActivationRoutingGroup();
        
        String getMangledName(INameMangler nameMangler);

        ISdServerCfg getSdServerConfig();
        
        long getServiceIdentifier();
       
        boolean isServiceIdentifierValid();

        long getInstanceIdentifier();

        boolean isInstanceIdentifierValid();

        long getMajorVersion();

        boolean isMajorVersionValid();

        long getMinorVersion();

        boolean isMinorVersionValid();

        boolean getAutoAvailable();
 
        boolean isAutoAvailableValid();
    }
    
    public static interface IConsumedEventGrp {
        
        Long getEventGroupId();
        
        Set<ITagWithOptionalValue> getCapabilityRecords();

        Collection<ISocketAdapterRoutingGroup> getMulticastRGs();
        
        Collection<ISocketAdapterRoutingGroup> getUdpActivationRGs();

        Collection<ISocketAdapterRoutingGroup> getTcpActivationRGs();
        
        List<SoAdSoConnGroup> getMulticastEventSoAdSocketConnectionGroups();
        
        ISdClientCfg	getSdClientConfig();
        
        String getMangledName(INameMangler nameMangler);

        boolean getAutoRequire();

        boolean isAutoRequireValid();
    }
    
    /**
     * Its consumed event groups are the level the retry queries read the client config from.
     */
    public static interface IConsumedServiceInst {
        Set<ITagWithOptionalValue> getCapabilityRecords();
        
        Set<IConsumedEventGrp> getConsumedEventGroups();

        ISocketAdapterRoutingGroup getMethodActivationRoutingGroup();

        String getMangledName(INameMangler nameMangler);

        long getServiceIdentifier();

        boolean isServiceIdentifierValid();

        long getInstanceIdentifier();

        boolean isInstanceIdentifierValid();

        long getMajorVersion();

        boolean isMajorVersionValid();

        long getMinorVersion();

        boolean isMinorVersionValid();

        ISdClientCfg getSdClientConfig();

        boolean getAutoRequire();

        boolean isAutoRequireValid();

        String getVersionDrivenFindBehavior();

        boolean isVersionDrivenFindBehaviorValid();

        Set<ISomeIpServiceVer> getBlockedVersions();
    }
    
    /**
     * The root of each SD entity tree held by the helper. The retry queries descend from here
     * through the consumed service instances.
     */
    public static interface IAppEndpoint {
        Collection<IProvidedServiceInst> getProvidedServiceInstances();
        
        Collection<IConsumedServiceInst> getConsumedServiceInstances();
        
        SoAdSoConnGroup getUdpSocketGroup();
        
        SoAdSoConnGroup getTcpSocketGroup();
    }

    public static interface ISdServerCfg {
        double getOfferCyclicDelay();

        boolean isOfferCyclicDelayValid();

        long getTtl();

        boolean isTtlValid();

        IRequestResponseDelay getRequestResponseDelay();

        IInitialSdDelayConfig getInitialOfferBehavior();
    }
    
    /**
     * The subscribe retry maximum and delay here feed the consistency getters of the helper.
     */
    public static interface ISdClientCfg {
        long getTtl();

        boolean isTtlValid();

        IRequestResponseDelay getRequestResponseDelay();

        IInitialSdDelayConfig getInitialFindBehavior();
        
        long getSubscribeEventGroupRetryMax();
        
        boolean isSubscribeEventGroupRetryMaxValid();
        
        double getSubscribeEventGroupRetryDelay();
        
        boolean isSubscribeEventGroupRetryDelayValid();
    }
}
