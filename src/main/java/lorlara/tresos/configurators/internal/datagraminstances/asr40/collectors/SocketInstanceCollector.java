/*
 * Builds the Ethernet socket instances of one ECU instance from three sources and derives the PDU
 * instances of each socket. createEthernetSocketsOfEcuInstance appends, in order, the legacy
 * instances from SoAd socket connection bundles on the ECU's Ethernet channels, then the
 * service-model instances, then the instances from static socket connections of the ECU's
 * application endpoints. The service path groups services by local address. For each address it
 * splits the services by static remote address, then creates numbered instances that carry every
 * service and one instance per static remote. createPduInstancesOfSocketInst checks each
 * identifier's PDU against the channel's rx and tx sets and the triggering direction, and creates
 * IN and/or OUT instances through a SocketContainment. All methods are static and share no state.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.AbstractServiceInstance;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.ServiceCollector;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnectionBundle;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Stateless holder of static factory methods; nothing is cached between calls, so each call
 * rebuilds its instances from the system model.
 */
public class SocketInstanceCollector {

    /**
     * Create the pdu instances for the given {@link IPdu} and {@link EthernetSocketInstance}.
     * @param pdu
     * @param dir
     * @param ch
     * @param socketInst
     * @param pci
     * @param scpi
     * @return
     */
    private static Collection<AbstractPduInstance> 
    createEthernetPduInstances(IPdu pdu, 
                               CommunicationDirectionType dir, 
                               IPhysicalChannel ch, 
                               EthernetSocketInstance socketInst,
                               DatagramInstanceCollector.PduInstCreationInfo pci,
                               SocketContainment.ISoConnIpduIdentifier scpi) {
        // The containment ties the created PDU instances to this socket instance, direction and
        // identifier, so the same PDU gets distinct instances per socket and direction.
        final SocketContainment socketContainment = new SocketContainment(socketInst, dir, scpi);
        return InstanceCollector.createPduInstances(pdu, socketContainment, dir, ch, pci);
    }

    public static LinkedList<EthernetSocketInstance> createEthernetSocketsOfEcuInstance(IEcuInstance ecuInst, ISystem system, INameMangler nm) {
        LinkedList<EthernetSocketInstance> ret = new LinkedList<EthernetSocketInstance>();
        // The cluster filter keeps only Ethernet clusters, but the result is typed as plain
        // IPhysicalChannel, so the loop below still checks and casts each channel.
        Collection<IPhysicalChannel> physChns = GenericCollector.getPhysicalChannelsOfECUInstance(ecuInst, system, (clst -> clst instanceof IEthernetCluster));
        // The ECU's connectors are computed once and passed down; they decide which end of a
        // socket connection counts as local.
        Collection<? extends ICommunicationConnector> connsOfEcu = 
                TopologyCollector.getCommunicationConnectorsOfECUInstance(ecuInst);
        
        for(IPhysicalChannel physChn: physChns) {
            if(physChn instanceof IEthernetPhysicalChannel) {
                IEthernetPhysicalChannel ethChn = (IEthernetPhysicalChannel) physChn;
                ret.addAll(createEthernetSocketsOfEthernetPhysicalChn(nm, ethChn, connsOfEcu));
            }
        }
        // Order of the returned list is legacy channel instances first, then service-model
        // instances, then static-socket instances; LinkedList keeps this append order.
        ret.addAll(createEthernetSocketInstancesFromServiceModel(ecuInst, system, nm));
        ret.addAll(createEthernetSocketsFromStaticSockets(ecuInst, system, nm));
        return ret;
    }
    
    private static Collection<EthernetSocketInstance> 
        createEthernetSocketInstancesFromServiceModel(IEcuInstance ecuInst,
                                                      ISystem system,
                                                      INameMangler nm) {
        Collection<EthernetSocketInstance> ret = new ArrayList<EthernetSocketInstance>();
        // Only services returned by this collector for the system and ECU are considered; an ECU
        // without services contributes no instances here.
        ServiceCollector sc = new ServiceCollector(system, ecuInst);
        Map<ISocketAddress, Collection<AbstractServiceInstance>> 
            servicesGroupedByLocalAddrs = groupServicesByLocalAddresses(sc.getServices());
        // The grouping map is a LinkedHashMap, so socket instances are created in the order local
        // addresses were first met among the services.
        for(Map.Entry<ISocketAddress, Collection<AbstractServiceInstance>> entry: 
            servicesGroupedByLocalAddrs.entrySet()) {
            ret.addAll(createSocketInstancesForLocalAddressAndServices(entry.getKey(), 
                                                                       entry.getValue(),
                                                                       nm));
        }
        return ret;
    }

    private static Collection<EthernetSocketInstance>
            createSocketInstancesForLocalAddressAndServices(ISocketAddress localAddress,
                                                            Collection<AbstractServiceInstance> services,
                                                            INameMangler nm) {
        final Collection<EthernetSocketInstance> ret = new ArrayList<EthernetSocketInstance>();
        final ParameterRetrieverAR44<Long> mnocRetriever = new ParameterRetrieverAR44<Long>();
        // Read from the local address's application endpoint; an empty Optional means no numbered
        // instances unless the multicast rule below applies, while an explicit 0 also yields none.
        Optional<Long> maxNumbersOfConnections = mnocRetriever.getAttribute(localAddress.getApplicationEndpoint(), "MaxNumberOfConnections");
        // The local protocol name is used to keep only remote addresses of the same protocol when
        // splitting static and dynamic remotes.
        final String protocol = EthernetInfoCollector.getProtocolName(localAddress);
        final Pair<Map<ISocketAddress, Collection<AbstractServiceInstance>>,
                   Collection<AbstractServiceInstance>> servicesForStaticAndDynamicRemoteAddrSocketInsts = 
                getServicesForSocketInstWithStaticAndDynamicRemoteAddresses(services, protocol);
        // Example: a multicast local address whose services have no matching static remote, at
        // least one service, and MaxNumberOfConnections absent or 0 gets the value 1, so exactly
        // one numbered instance is created below.
        if(EthernetInfoCollector.isMulticastAddress(localAddress) && 
           servicesForStaticAndDynamicRemoteAddrSocketInsts.getFirst().isEmpty() && 
          !servicesForStaticAndDynamicRemoteAddrSocketInsts.getLast().isEmpty() && 
           maxNumbersOfConnections.orElse(0L) == 0L) {
            // a multicast local address without static remote addresses gets one socket instance
            maxNumbersOfConnections = Optional.of(1L);
        }
        
        if(maxNumbersOfConnections.isPresent()) { 
            long numSocketInsts = maxNumbersOfConnections.get();
            // Instances are indexed 0 to n-1. MaxNumberOfConnections 3 gives indices 0, 1 and 2,
            // and each carries the full service collection from the pair's second element.
            for(long i=0;i<numSocketInsts;i++) {
                ret.add(new EthernetSocketInstance.ServiceEthernetSocketInstance(localAddress,
                                                               i,
                                                               servicesForStaticAndDynamicRemoteAddrSocketInsts.getLast(),
                                                               nm));
            }
        }
        
        // One extra instance per distinct static remote address, carrying only the services that
        // reference that remote.
        for(Map.Entry<ISocketAddress, Collection<AbstractServiceInstance>> staticEntry: 
            servicesForStaticAndDynamicRemoteAddrSocketInsts.getFirst().entrySet()) {
            ret.add(new EthernetSocketInstance.ServiceEthernetSocketInstance(
                    localAddress, staticEntry.getKey(), staticEntry.getValue(), nm));
        }
        return ret;
    }

    private static Pair<Map<ISocketAddress, Collection<AbstractServiceInstance>>,
                        Collection<AbstractServiceInstance>> 
            getServicesForSocketInstWithStaticAndDynamicRemoteAddresses(Collection<AbstractServiceInstance> services,
                                                                        String protocolOfLocalAddress) {
        final Collection<AbstractServiceInstance> dynamicRemote = new ArrayList<>();
        final Map<ISocketAddress, Collection<AbstractServiceInstance>> staticRemoteAddressesAndServices = 
                new LinkedHashMap<>();

        // Returns a pair whose first element maps each static remote address to its services and
        // whose second holds every input service.
        for(AbstractServiceInstance service: services) {
            final Collection<ISocketAddress> remoteAddressesForService = 
                    getStaticRemoteAddressesOfProtocol(service, protocolOfLocalAddress);
            // Every service is added here regardless of static remotes, so a service with static
            // remotes appears both in the numbered instances and in each of its static-remote
            // instances.
            dynamicRemote.add(service);
            if(!remoteAddressesForService.isEmpty()) {
                for(ISocketAddress remoteAddressForService: remoteAddressesForService) {
                    Collection<AbstractServiceInstance> servicesForStaticRemoteAddress = null;
                    // Get-or-create on the map. Two services naming the same remote share one
                    // entry, and a service listing the same remote twice is added twice to that
                    // entry's list.
                    if(staticRemoteAddressesAndServices.containsKey(remoteAddressForService)) {
                        servicesForStaticRemoteAddress = staticRemoteAddressesAndServices.get(remoteAddressForService);
                    } else {
                        servicesForStaticRemoteAddress = new ArrayList<>();
                        staticRemoteAddressesAndServices.put(remoteAddressForService, servicesForStaticRemoteAddress);
                    }
                    servicesForStaticRemoteAddress.add(service);
                    
                }
            }
        }

        return new Pair<>(staticRemoteAddressesAndServices, dynamicRemote);
    }

    private static Collection<ISocketAddress> getStaticRemoteAddressesOfProtocol(AbstractServiceInstance service,
                                                                                 String protocolOfLocalAddress) {
        final Collection<ISocketAddress> ret = new ArrayList<>();
        // Unicast remotes come first, then event multicast remotes, gathered into a new list so
        // that adding to it leaves the service's own collections untouched.
        final Collection<ISocketAddress> remoteAddresses = new ArrayList<>(service.getRemoteUnicastAddresses());
        remoteAddresses.addAll(service.getRemoteEventMulticastAddresses());
        for(ISocketAddress remoteAddress: remoteAddresses) {
            final String remoteProtocol = EthernetInfoCollector.getProtocolName(remoteAddress);
            // A null protocol matches only a null protocol. A non-null local protocol matches by
            // equals, so a remote with a null protocol is excluded then, and a null local protocol
            // excludes remotes that have one.
            if(protocolOfLocalAddress == null && remoteProtocol == null) {
                ret.add(remoteAddress);
            } else if(protocolOfLocalAddress != null && 
                      protocolOfLocalAddress.equals(remoteProtocol)) {
                ret.add(remoteAddress);
            }
        }
        return ret;
    }

    private static List<EthernetSocketInstance> 
        createEthernetSocketsFromStaticSockets(IEcuInstance ecuInst, 
                                               ISystem system,
                                               INameMangler nm) {
        final List<EthernetSocketInstance> ret = new LinkedList<>();
        final Collection<IApplicationEndpoint> localAEPs = 
                EthernetInfoCollector.getApplicationEndpointsOfEcuInstance(system, ecuInst);
        
        for(IApplicationEndpoint localAEP: localAEPs) {
            final ISocketAddress localSA = localAEP.getSocketAddress();
            EthernetInfoCollector.getStaticSocketsOfSocketAddress(localSA);
            
            // Each static socket entity found for the endpoint's socket address yields one
            // StaticEthernetSocketInstance; endpoints without static sockets add nothing.
            for(IEntity soConnStatic: EthernetInfoCollector.getStaticSocketsOfSocketAddress(localSA)) {
                ret.add(new EthernetSocketInstance.StaticEthernetSocketInstance(soConnStatic, nm));
            }
        }
        return ret;
    }

    /**
     * Groups {@link AbstractServiceInstance}s by its (local) {@link ISocketAddress}es
     * @param asis
     * @return
     */
    private static Map<ISocketAddress, Collection<AbstractServiceInstance>> 
        groupServicesByLocalAddresses(Collection<AbstractServiceInstance> asis) {
        final Map<ISocketAddress, Collection<AbstractServiceInstance>> ret = new LinkedHashMap<>();
        for(AbstractServiceInstance asi: asis) {
            // A service with several local addresses is listed under each of them, so it can
            // contribute to several socket instances.
            for(ISocketAddress sa: getLocalAddressesOfService(asi)) {
                Collection<AbstractServiceInstance> asiList = null;
                // Get-or-create per local address; the LinkedHashMap keeps first-seen key order
                // for the caller's iteration.
                if(ret.containsKey(sa)) {
                    asiList = ret.get(sa);
                } else {
                    asiList = new LinkedList<>();
                    ret.put(sa, asiList);
                }
                asiList.add(asi);
            }
        }
        return ret;
    }

    /**
     * Returns the local {@link ISocketAddress}es of an {@link AbstractServiceInstance asi}
     * @param asi
     * @return
     */
    private static Collection<ISocketAddress> getLocalAddressesOfService(AbstractServiceInstance asi) {
        // Unicast addresses precede event multicast addresses in the result; the list is a new
        // copy of the unicast collection.
        final Collection<ISocketAddress> ret = new ArrayList<>(asi.getLocalUnicastAddresses());
        ret.addAll(asi.getLocalEventMulticastAddresses());
        return ret;
    }

    /**
     * Create the legacy {@link EthernetSocketInstance}s of the given Ethernet channel
     * @param nm
     * @param ethChn
     * @param connsOfEcu
     * @return created {@link EthernetSocketInstance}s
     */
    private static LinkedList<EthernetSocketInstance> createEthernetSocketsOfEthernetPhysicalChn(INameMangler nm, IEthernetPhysicalChannel ethChn, Collection<? extends ICommunicationConnector> connsOfEcu) {
        LinkedList<EthernetSocketInstance> ret = new LinkedList<EthernetSocketInstance>();
        // Channels without a SoAd configuration contribute no legacy instances.
        ISoAdConfig cfg = ethChn.getSoAdConfig();
        if(cfg != null) {
            for(ISocketConnectionBundle bundle:
                SystemModelAdaptor.getSocketConnectionBundles(cfg)) {

                for(ISocketConnection socketConnection: bundle.getBundledConnections()) {
                    ISocketAddress serverPort = bundle.getServerPort();
                    ISocketAddress clientPort = socketConnection.getClientPort();
                    // A connection is kept only if its server port or its client port is attached
                    // to one of the ECU's connectors; connections touching neither end are
                    // skipped.
                    if(EthernetInfoCollector.isSocketAddressConnectedToEcu(connsOfEcu, serverPort) ||
                            EthernetInfoCollector.isSocketAddressConnectedToEcu(connsOfEcu, clientPort)) {
                        // When both ends are attached to the ECU, the server port wins. Example:
                        // server and client both connected gives local = server port and remote =
                        // client port.
                        ISocketAddress localAddress = 
                                EthernetInfoCollector.isSocketAddressConnectedToEcu(connsOfEcu, serverPort) 
                                    ? serverPort : clientPort;
                        // Reference comparison picks the opposite end, so remote is always the
                        // port not chosen as local.
                        ISocketAddress remoteAddress = (localAddress == serverPort) ? clientPort : serverPort;
                        ret.add(new EthernetSocketInstance.LegacyEthernetSocketInstance(socketConnection, localAddress, remoteAddress, nm));
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Creates the pdu instances of a socket instance
     * @param socketInst
     * @param pci
     * @return
     */
    public static LinkedList<AbstractPduInstance>
        createPduInstancesOfSocketInst(EthernetSocketInstance socketInst, 
                                                  DatagramInstanceCollector.PduInstCreationInfo pci) {
        LinkedList<AbstractPduInstance> ret = new LinkedList<AbstractPduInstance>();
        final IPhysicalChannel chn = socketInst.getPhysicalChannel();
        final ChannelPortInfoCollector.ChannelPortInfo cpi = pci.cpi;
        // The rx and tx PDU sets of the socket's channel come from the shared channel port info
        // and gate which directions are considered.
        final Set<IPdu> rxPdusOfChn = cpi.getRxPdusOfChannel(chn);
        final Set<IPdu> txPdusOfChn = cpi.getTxPdusOfChannel(chn);

        // Each socket-connection PDU identifier is checked independently, so one socket can yield
        // instances for many PDUs.
        for(SocketContainment.ISoConnIpduIdentifier scpi: socketInst.getSoConnIPduIdents()) {
            final IPdu pdu = getPduOfSocketConnectionIPduIdentifier(scpi);
            // A PDU that appears in both sets and passes the triggering check for both directions
            // gets both an IN and an OUT instance.
            if(rxPdusOfChn.contains(pdu) && 
               containsPduTriggeringOfDirection(cpi, scpi, CommunicationDirectionType.IN)) {
                ret.addAll(createEthernetPduInstances(pdu, CommunicationDirectionType.IN, chn, socketInst, pci, scpi));
            }
            if(txPdusOfChn.contains(pdu) && 
               containsPduTriggeringOfDirection(cpi, scpi, CommunicationDirectionType.OUT)) {
                ret.addAll(createEthernetPduInstances(pdu, CommunicationDirectionType.OUT, chn, socketInst, pci, scpi));
            }
        }
        return ret;
    }

    /**
     * Checks if the {@link IPduTriggering} referenced in a socket connection ipdu identifier
     * is in the given channel port information for the given direction;
     * true if no triggering is referenced
     * @param cpi
     * @param scii
     * @param dir
     * @return
     */
    private static boolean 
            containsPduTriggeringOfDirection(ChannelPortInfoCollector.ChannelPortInfo cpi,
                                             SocketContainment.ISoConnIpduIdentifier scii,
                                             CommunicationDirectionType dir) {
        boolean ret = false;
        final IPduTriggering pt = scii.getPduTriggering();
        // Without a referenced triggering the check passes for any direction, leaving only the
        // channel's rx and tx sets to decide.
        if(pt == null) {
            ret = true;
        } else {
            final IPdu pdu = pt.getIPdu();
            final IPhysicalChannel ch = pt.getPhysicalChannel();
            // The lookup uses the triggering's own PDU and channel, so a triggering not registered
            // for this direction in the port info is rejected.
            ret = cpi.getPduTriggeringsOfPduChannelAndDir(pdu, ch, dir).contains(pt);
        }
        return ret;
    }

    // prefers the pdu of the referenced triggering, falls back to the directly referenced pdu
    private static IPdu getPduOfSocketConnectionIPduIdentifier(SocketContainment.ISoConnIpduIdentifier scpi) {
        IPdu ret = null;
        final IPduTriggering trg = scpi.getPduTriggering();
        if(trg != null) {
            ret = trg.getIPdu(); 
        }
        // Also covers a triggering that is present but has no PDU; the result is null only when
        // both sources give none.
        if(ret == null) {
            ret = scpi.getPdu();
        }
        return ret;
    }

}
