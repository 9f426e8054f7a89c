/*
 * Builds service discovery application endpoints from the socket connection groups of one Ethernet
 * channel and an optional controller, and exposes them through the SdInstanceHelper interfaces.
 * createSdEntities keeps the groups that SdInstanceHelper.isSoAdSoConnGroupBelongingToVLANAndCC
 * accepts and wraps each one in a SocketAddressAndBundle. It then pairs each UDP bundle with at
 * most one matching TCP bundle and turns every pair or leftover bundle into a LegacyAppEndpoint.
 * Each endpoint merges UDP and TCP provided and consumed service instances that share service id,
 * instance id and major version. Those instances in turn merge their event handlers or consumed
 * event groups by event group id, and the UDP side is preferred wherever a single value has to be
 * chosen. Two maps from service key to instance name are shared by all endpoints of one call, so a
 * key that an earlier bundle already claimed is reported as not unique and the later instance is
 * left out.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalCollectorOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEventHandler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IInitialSdDelayConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IProvidedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IRequestResponseDelay;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ISdClientConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ISdServerConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Has no fields of its own; createSdEntities is the static entry point, and all state lives in the
 * nested objects it builds.
 */
public class LegacySdInstanceFactory
{

  /**
   * Value key for a service instance made of service id, instance id, major version and transport,
   * where -1 marks an invalid instance id or major version. Equality covers all four fields, so
   * the same ids on UDP and on TCP give two different keys. makeUdpServiceKey and
   * makeTcpServiceKey flip only the transport, which is how the counterpart on the other transport
   * is looked up.
   */
  private static class ServiceKey
  {
    private final long    m_serviceId;

    private final long    m_instanceId;

    private final long    m_majorVersion;

    /**
     * True for keys built from a UDP bundle. hasCommonServiceAndServiceInstanceIds builds both
     * sides with true, so this flag drops out of that comparison.
     */
    private final boolean m_isUdp;

    public ServiceKey(long serviceId, long instanceId, long majorVersion, boolean isUdp)
    {
      m_serviceId = serviceId;
      m_instanceId = instanceId;
      m_majorVersion = majorVersion;
      m_isUdp = isUdp;
    }

    /**
     * Copies the three ids of the other key and replaces only the transport flag.
     */
    private ServiceKey(ServiceKey other, boolean isUdp)
    {
      this(other.m_serviceId, other.m_instanceId, other.m_majorVersion, isUdp);
    }

    public static ServiceKey makeUdpServiceKey(ServiceKey other)
    {
      return new ServiceKey(other, true);
    }

    public static ServiceKey makeTcpServiceKey(ServiceKey other)
    {
      return new ServiceKey(other, false);
    }

    /**
     * Compares all four fields by value; any object that is not a ServiceKey, including null,
     * gives false.
     */
    @Override
    public boolean equals(Object other)
    {
      boolean ret = false;
      if (other instanceof ServiceKey) {
        ServiceKey otherServiceKey = (ServiceKey) other;
        ret = m_serviceId == otherServiceKey.m_serviceId
            && m_instanceId == otherServiceKey.m_instanceId
            && m_majorVersion == otherServiceKey.m_majorVersion
            && m_isUdp == otherServiceKey.m_isUdp;
      }
      return ret;
    }

    /**
     * Hashes the same four fields that equals compares, so keys behave correctly in the
     * LinkedHashMap and LinkedHashSet lookups below.
     */
    @Override
    public int hashCode()
    {
      return Objects.hash(m_serviceId, m_instanceId, m_majorVersion, m_isUdp);
    }
  }

  /**
   * Wraps one socket connection group. Protocol, port, network endpoint and application endpoints
   * are all read from the group's local address, and the client or server role comes from the
   * group itself. getMatchingTcpSocketAddressAndBundle compares instances of this type pairwise to
   * decide which UDP and TCP bundles belong together.
   */
  private static class SocketAddressAndBundle
  {

    private final SoAdSocketCollector.SoAdSoConnGroup m_soAdSoConnGroup;

    public SocketAddressAndBundle(SoAdSocketCollector.SoAdSoConnGroup soConnGroup)
    {
      m_soAdSoConnGroup = soConnGroup;
    }

    private INetworkEndpoint getNetworkEndPoint()
    {
      return getSocketAddress().getNetworkEndPoint();
    }

    /**
     * Kept boxed so that an absent port stays null, which hasMatchingPort treats as a value of its
     * own.
     */
    private Long getPortNumber()
    {
      return getSocketAddress().getPort();
    }

    public SoAdSocketCollector.SoAdSoConnGroup getSoConnGroup()
    {
      return m_soAdSoConnGroup;
    }

    /**
     * Compared against "Udp" and "Tcp" when bundles are split and paired; any other value ends up
     * with the non-UDP bundles.
     */
    public String getProtocolName()
    {
      return getSocketAddress().getProtocol();
    }

    public boolean isServer()
    {
      return m_soAdSoConnGroup.isServer();
    }

    public SoAdSocketCollector.SocketAddress getSocketAddress()
    {
      return m_soAdSoConnGroup.getLocalAddress();
    }

    /**
     * Collects the application endpoint of each individual ISocketAddress behind the local
     * address, skipping those whose endpoint is not valid. The list can hold the same endpoint
     * more than once if several socket addresses share it.
     */
    private Collection<IApplicationEndpoint> getApplicationEndPoints()
    {
      Collection<IApplicationEndpoint> ret = Collections.emptyList();
      ret = new LinkedList<IApplicationEndpoint>();
      for (ISocketAddress sa : getSocketAddress().getAllSAs()) {
        if (sa.isApplicationEndpointValid()) {
          ret.add(sa.getApplicationEndpoint());
        }
      }
      return ret;
    }

    /**
     * Returns the keys of provided instances first and the keys of consumed instances last, all
     * built with the given transport flag. Instances without a valid service id produce no key.
     * The sets drop duplicates, including duplicates that come from different endpoints.
     */
    private Pair<Set<ServiceKey>, Set<ServiceKey>> getServiceKeys(boolean isUdp)
    {
      Set<ServiceKey> psiServiceKeys = new LinkedHashSet<>();
      Set<ServiceKey> csiServiceKeys = new LinkedHashSet<>();
      for (IApplicationEndpoint aep : getApplicationEndPoints()) {
        // getting  psis
        for (IProvidedServiceInstance psi : aep.getProvidedServiceInstances().values()) {
          ServiceKey psiServiceKey = getServiceKey(psi, isUdp);
          if (psiServiceKey != null) {
            psiServiceKeys.add(psiServiceKey);
          }
        }
        // getting csis
        for (IConsumedServiceInstance csi : aep.getConsumedServiceInstances().values()) {
          ServiceKey csiServiceKey = getServiceKey(csi, isUdp);
          if (csiServiceKey != null) {
            csiServiceKeys.add(csiServiceKey);
          }
        }
      }
      return new Pair<>(psiServiceKeys, csiServiceKeys);
    }


    /**
     * Builds the key from the provided instance's own ids and the major version in its server
     * config. A missing config or an invalid major version gives -1, and an invalid service id
     * gives null. Example: service id 10, no valid instance id and major version 1 over UDP give
     * the key (10, -1, 1, true).
     */
    private static ServiceKey getServiceKey(IProvidedServiceInstance psi, boolean isUdp)
    {
      ServiceKey ret = null;
      Pair<Long, Long> serviceIdInstId = getServiceAndServiceInstanceId(psi);
      if (serviceIdInstId != null) {
        long majorVersion = -1;
        if (psi.getSdServerConfig() != null && psi.getSdServerConfig().isServerServiceMajorVersionValid()) {
          majorVersion = psi.getSdServerConfig().getServerServiceMajorVersion();
        }
        long serviceId = serviceIdInstId.getFirst();
        // A null second element is also mapped to -1, the same value used for an invalid instance
        // id.
        long instanceId = (serviceIdInstId.getLast() != null) ? serviceIdInstId.getLast() : -1;
        ret = new ServiceKey(serviceId, instanceId, majorVersion, isUdp);
      }
      return ret;
    }

    /**
     * Takes the service and instance ids from the provided instance that the consumer references,
     * but the major version from the consumer's own client config. A consumer and the provider it
     * points to therefore get different keys when their major versions differ. A consumer that
     * references no provided instance gives null.
     */
    private static ServiceKey getServiceKey(IConsumedServiceInstance csi, boolean isUdp)
    {

      ServiceKey ret = null;
      Pair<Long, Long>
      serviceIdInstId = getServiceAndServiceInstanceId(csi.getProvidedServiceInstance());
      if (serviceIdInstId != null) {
        long majorVersion = -1;
        if (csi.getSdClientConfig() != null && csi.getSdClientConfig().isClientServiceMajorVersionValid()) {
          majorVersion = csi.getSdClientConfig().getClientServiceMajorVersion();
        }
        long serviceId = serviceIdInstId.getFirst();
        long instanceId = (serviceIdInstId.getLast() != null) ? serviceIdInstId.getLast() : -1;
        ret = new ServiceKey(serviceId, instanceId, majorVersion, isUdp);
      }
      return ret;
    }

    /**
     * Returns null for a null instance or for one without a valid service id. Otherwise it pairs
     * the service id with the instance id, or with -1 when the instance id is not valid.
     */
    private static Pair<Long, Long> getServiceAndServiceInstanceId(IProvidedServiceInstance psi)
    {
      Pair<Long, Long> ret = null;
      if (psi != null && psi.isServiceIdentifierValid()) {
        Long serviceId = psi.isServiceIdentifierValid()
            ? psi.getServiceIdentifier()
            : -1L;
        Long instId = psi.isInstanceIdentifierValid() ? psi.getInstanceIdentifier() : -1L;

        ret = new Pair<>(serviceId, instId);
      }
      return ret;
    }

    /**
     * Compares by reference, not with equals. A null endpoint on this side never matches, not even
     * another null.
     */
    public boolean isNetworkEndPointIdentical(SocketAddressAndBundle other)
    {
      return getNetworkEndPoint() != null && getNetworkEndPoint() == other.getNetworkEndPoint();
    }

    public boolean isClientServerRoleIdentical(SocketAddressAndBundle other)
    {
      // Both groups must be servers, or both must be clients.
      return isServer() == other.isServer();
    }

    /**
     * Two absent ports count as matching, while one absent and one present port do not. Example:
     * 5000 and 5000 match, but null and 5000 do not.
     */
    public boolean hasMatchingPort(SocketAddressAndBundle other)
    {
      Long portNumber = getPortNumber();
      Long otherPortNumber = other.getPortNumber();
      return (portNumber == null && otherPortNumber == null)
          || (portNumber != null && portNumber.equals(otherPortNumber));
    }

    /**
     * Both sides build their keys with the UDP flag, so only the ids and the major version are
     * compared. The result is true when the bundles share at least one provided key or at least
     * one consumed key; a key provided on one side and consumed on the other does not count.
     * Example: UDP provides (10,1,1) and TCP provides (10,1,1) and (20,1,1), so the provided
     * intersection holds one key and the result is true.
     */
    public boolean hasCommonServiceAndServiceInstanceIds(SocketAddressAndBundle other)
    {
      boolean isUdp = true;
      Pair<Set<ServiceKey>, Set<ServiceKey>> serviceKeys = getServiceKeys(isUdp);
      Pair<Set<ServiceKey>, Set<ServiceKey>> otherServiceKeys = other.getServiceKeys(isUdp);
      Set<ServiceKey> psiServiceKeys =
          intersect(serviceKeys.getFirst(), otherServiceKeys.getFirst());
      Set<ServiceKey> csiServiceKeys =
          intersect(serviceKeys.getLast(), otherServiceKeys.getLast());
      return psiServiceKeys.size() + csiServiceKeys.size() > 0;
    }

    /**
     * Copies the first set before retainAll so that neither input is changed; the result keeps the
     * order of the first set.
     */
    private Set<ServiceKey> intersect(Set<ServiceKey> first, Set<ServiceKey> last)
    {
      Set<ServiceKey> ret = new LinkedHashSet<>(first);
      ret.retainAll(last);
      return ret;
    }

    @Override
    public String toString()
    {
      return "SocketAddress : " + getSocketAddress().getShortName()
          + ", Bundle: " + m_soAdSoConnGroup.getMangledName();
    }

  }

  //-------------------------------------------
  // Setting the AppEndpoint
  //--------------------------------------------

  public static class LegacyAppEndpoint implements SdInstanceHelper.IAppEndpoint
  {

    /**
     * Null when the endpoint has no UDP bundle; the TCP field below is null when a UDP bundle
     * found no matching TCP bundle. getMergedApplicationEndPoints always sets at least one of the
     * two.
     */
    private final SocketAddressAndBundle                                        m_socketAddrAndBundleUdp;

    private final SocketAddressAndBundle                                        m_socketAddrAndBundleTcp;

    /**
     * Built once in the constructor. Each entry stands for a UDP instance, a TCP instance, or a
     * pair of them that share a key.
     */
    private final Collection<SdInstanceHelper.IProvidedServiceInst> m_psis;

    private final Collection<SdInstanceHelper.IConsumedServiceInst> m_csis;

    /**
     * The bundle fields must be assigned before the merges run, because the merge methods read
     * them. foundPSIsWithKeys and foundCSIsWithKeys are maps owned by the caller, and this
     * constructor adds to them. Building endpoints in a different order therefore changes which of
     * two duplicate instances gets reported.
     */
    public LegacyAppEndpoint(SocketAddressAndBundle socketAddrAndBundleUdp,
                             SocketAddressAndBundle socketAddrAndBundleTcp,
                             LinkedHashMap<SoAdSocketCollector.SocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
                             localAddrToSoConnGroup,
                             Map<ServiceKey, String> foundPSIsWithKeys,
                             Map<ServiceKey, String> foundCSIsWithKeys,
                             APIOperationStatus status)
    {
      m_socketAddrAndBundleUdp = socketAddrAndBundleUdp;
      m_socketAddrAndBundleTcp = socketAddrAndBundleTcp;
      // Re-keys the map from merged local addresses to every individual ISocketAddress behind
      // them. Event handlers and consumed event groups are looked up by those individual
      // addresses.
      LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
      expandedSocketAddrToSocketConnectionGrpMap = expandSocketAddressToSocketConnectionGroup(
          localAddrToSoConnGroup);
      m_psis = getMergedProvidedServiceInstances(expandedSocketAddrToSocketConnectionGrpMap,
                                                 foundPSIsWithKeys, status);
      m_csis = getMergedConsumedServiceInstances(expandedSocketAddrToSocketConnectionGrpMap,
                                                 foundCSIsWithKeys, status);
    }

    /**
     * If two merged addresses share an individual ISocketAddress, the group that comes later wins
     * for that key.
     */
    private LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
    expandSocketAddressToSocketConnectionGroup(LinkedHashMap<SoAdSocketCollector.SocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup)
    {
      LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> ret = new LinkedHashMap<>();
      for (SoAdSocketCollector.SocketAddress mergedSocketAddr : localAddrToSoConnGroup.keySet()) {
        SoAdSocketCollector.SoAdSoConnGroup soAdSoConnGrp = localAddrToSoConnGroup.get(mergedSocketAddr);
        for (ISocketAddress sa : mergedSocketAddr.getAllSAs()) {
          ret.put(sa, soAdSoConnGrp);
        }
      }
      return ret;
    }

    @Override
    public Collection<SdInstanceHelper.IProvidedServiceInst> getProvidedServiceInstances()
    {
      return m_psis;
    }

    @Override
    public Collection<SdInstanceHelper.IConsumedServiceInst> getConsumedServiceInstances()
    {
      return m_csis;
    }

    @Override
    public SoAdSocketCollector.SoAdSoConnGroup getUdpSocketGroup()
    {
      // Null when the endpoint has no UDP bundle.
      return m_socketAddrAndBundleUdp != null
          ? m_socketAddrAndBundleUdp.getSoConnGroup()
          : null;
    }

    @Override
    public SoAdSocketCollector.SoAdSoConnGroup getTcpSocketGroup()
    {
      return m_socketAddrAndBundleTcp != null
          ? m_socketAddrAndBundleTcp.getSoConnGroup()
          : null;
    }

    /**
     * Union of the routing groups reached by every route of every socket connection of both
     * bundles, UDP first. LegacyEventHndlr uses it to limit unicast routing groups to this
     * endpoint.
     */
    private LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup> getRoutingGroupsOfLocalSAddr()
    {
      LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup> ret = new LinkedHashSet<>();
      ret.addAll(getRoutingGroupsOfBundle(m_socketAddrAndBundleUdp));
      ret.addAll(getRoutingGroupsOfBundle(m_socketAddrAndBundleTcp));
      return ret;
    }

    /**
     * A missing bundle adds nothing, so a TCP-only or UDP-only endpoint still works.
     */
    private LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup> getRoutingGroupsOfBundle(SocketAddressAndBundle socketAddrAndBundle)
    {
      LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup> ret = new LinkedHashSet<>();
      if (socketAddrAndBundle != null) {
        for (SoAdSocketCollector.SoAdSoConn conn : socketAddrAndBundle.getSoConnGroup().getSoConns()) {
          for (SoAdSocketCollector.PduAndSocketConnInfo info : conn.getAllRoutes()) {
            SocketContainment.ISoConnIpduIdentifier scii = info.getSoConnIpduIdentifier();
            ret.addAll(scii.getRoutingGroups());
          }
        }
      }
      return ret;
    }

    /**
     * UDP instances are keyed with the UDP flag and TCP instances without it, so the TCP partner
     * of a UDP key is found by flipping the flag. Each UDP key gives one merged instance, with its
     * TCP partner or with null, and TCP keys whose UDP form is absent give TCP-only instances.
     * Example: the UDP key (10,1,1,true) and the TCP keys (10,1,1,false) and (20,1,1,false) give
     * two instances, and the first of them has both sides.
     */
    private Collection<SdInstanceHelper.IProvidedServiceInst> getMergedProvidedServiceInstances(LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup,
        Map<ServiceKey, String> foundPSIsWithKeys, APIOperationStatus status)
    {
      LinkedHashMap<ServiceKey, SdInstanceHelper.IProvidedServiceInst> ret = new LinkedHashMap<>();
      LinkedHashMap<ServiceKey, IProvidedServiceInstance>
      psisUdp = getProvidedServiceInstsFromSocketAddrAndBundle(m_socketAddrAndBundleUdp,
                                                               foundPSIsWithKeys, true, status);
      LinkedHashMap<ServiceKey, IProvidedServiceInstance>
      psisTcp = getProvidedServiceInstsFromSocketAddrAndBundle(m_socketAddrAndBundleTcp,
                                                               foundPSIsWithKeys, false, status);

      // Computed once and shared by all provided instances, and through them by all event
      // handlers, of this endpoint.
      LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup> rgsOfSAddr =
          getRoutingGroupsOfLocalSAddr();
      // merge
      for (ServiceKey udpServiceKey : psisUdp.keySet()) {
        IProvidedServiceInstance psiUdp = psisUdp.get(udpServiceKey);
        // A TCP instance paired here is met again in the TCP loop below, and the containsKey check
        // there keeps it from being added a second time.
        IProvidedServiceInstance psiTcp = psisTcp.get(ServiceKey.makeTcpServiceKey(udpServiceKey));
        ret.put(udpServiceKey, new LegacyProvidedServiceInst(psiUdp, psiTcp, rgsOfSAddr,
                                                             localAddrToSoConnGroup));
      }
      for (ServiceKey tcpServiceKey : psisTcp.keySet()) {
        // Paired entries are stored under their UDP key, so the TCP key has to be flipped before
        // it is tested.
        if (!ret.containsKey(ServiceKey.makeUdpServiceKey(tcpServiceKey))) {
          ret.put(tcpServiceKey, new LegacyProvidedServiceInst(null,
                  psisTcp.get(tcpServiceKey), rgsOfSAddr,
                  localAddrToSoConnGroup));
        }
      }
      // The UDP-derived entries come first, then the TCP-only ones, each in the order they were
      // found.
      return ret.values();
    }

    /**
     * Follows the same merge as for provided instances. No routing groups are passed here because
     * LegacyConsumedServiceInst reads its own from the instances.
     */
    private Collection<SdInstanceHelper.IConsumedServiceInst> getMergedConsumedServiceInstances(LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup,
        Map<ServiceKey, String> foundCSIsWithKeys, APIOperationStatus status)
    {
      LinkedHashMap<ServiceKey, SdInstanceHelper.IConsumedServiceInst> ret = new LinkedHashMap<>();
      LinkedHashMap<ServiceKey, IConsumedServiceInstance>
      csisUdp = getConsumedServiceInstsFromSocketAddrAndBundle(m_socketAddrAndBundleUdp,
                                                               foundCSIsWithKeys, true, status);
      LinkedHashMap<ServiceKey, IConsumedServiceInstance>
      csisTcp = getConsumedServiceInstsFromSocketAddrAndBundle(m_socketAddrAndBundleTcp,
                                                               foundCSIsWithKeys, false, status);

      // merge
      for (ServiceKey udpserviceKey : csisUdp.keySet()) {
        IConsumedServiceInstance csiUdp = csisUdp.get(udpserviceKey);
        IConsumedServiceInstance csiTcp = csisTcp.get(ServiceKey.makeTcpServiceKey(udpserviceKey));
        ret.put(udpserviceKey, new LegacyConsumedServiceInst(csiUdp, csiTcp, localAddrToSoConnGroup));
      }
      for (ServiceKey tcpServiceKey : csisTcp.keySet()) {
        if (!ret.containsKey(ServiceKey.makeUdpServiceKey(tcpServiceKey))) {
          ret.put(tcpServiceKey, new LegacyConsumedServiceInst(null,
                  csisTcp.get(tcpServiceKey), localAddrToSoConnGroup));
        }
      }
      return ret.values();
    }

    /**
     * Walks every provided instance of every application endpoint of the bundle, and a null bundle
     * gives an empty map. The first instance to claim a key keeps it in both the result and the
     * shared map. Any later instance with the same key, from this bundle or from a later bundle of
     * the same createSdEntities call, is reported with SERVICE_KEY_NOT_UNIQUE and left out.
     */
    private LinkedHashMap<ServiceKey, IProvidedServiceInstance> getProvidedServiceInstsFromSocketAddrAndBundle(SocketAddressAndBundle socketAddrBundle,
        Map<ServiceKey, String> foundPSIsWithKeys, boolean isUdp, APIOperationStatus status)
    {
      LinkedHashMap<ServiceKey, IProvidedServiceInstance> ret = new LinkedHashMap<>();
      for (IApplicationEndpoint aep  : getApplicationEndPointsFromSocketAddrAndBundle(
            socketAddrBundle)) {
        for (IProvidedServiceInstance psi : aep.getProvidedServiceInstances().values()) {
          // TODO: make keys unique
          ServiceKey serviceKey = SocketAddressAndBundle.getServiceKey(psi, isUdp);
          if (serviceKey != null) {
            if (foundPSIsWithKeys.containsKey(serviceKey)) {
              String otherServiceName = foundPSIsWithKeys.get(serviceKey);
              // The status names the rejected instance first and the instance already registered
              // under the key second.
              status.addStatus(InternalCollectorOperationStatus.SERVICE_KEY_NOT_UNIQUE(
                                 psi.getShortName(),
                                 otherServiceName,
                                 serviceKey.m_serviceId,
                                 serviceKey.m_instanceId,
                                 serviceKey.m_majorVersion));
            } else {
              ret.put(serviceKey, psi);
              foundPSIsWithKeys.put(serviceKey, psi.getShortName());
            }
          }
        }
      }
      return ret;
    }

    /**
     * Only consumers connected to this bundle's socket connection group are keyed. getSoConnGroup
     * is reached only inside the loop, and the loop runs only for a non-null bundle.
     */
    private LinkedHashMap<ServiceKey, IConsumedServiceInstance> getConsumedServiceInstsFromSocketAddrAndBundle(SocketAddressAndBundle socketAddrBundle,
        Map<ServiceKey, String> foundCSIsWithKeys, boolean isUdp, APIOperationStatus status)
    {
      LinkedHashMap<ServiceKey, IConsumedServiceInstance> ret = new LinkedHashMap<>();
      for (IApplicationEndpoint aep  : getApplicationEndPointsFromSocketAddrAndBundle(
            socketAddrBundle)) {
        for (IConsumedServiceInstance csi : aep.getConsumedServiceInstances().values()) {
          // TODO: check for validity
          if (isCSIConnected(csi, socketAddrBundle.getSoConnGroup())) {
            // TODO: make keys unique
            ServiceKey serviceKey = SocketAddressAndBundle.getServiceKey(csi, isUdp);
            if (serviceKey != null) {
              if (foundCSIsWithKeys.containsKey(serviceKey)) {
                String otherServiceName = foundCSIsWithKeys.get(serviceKey);
                status.addStatus(InternalCollectorOperationStatus.SERVICE_KEY_NOT_UNIQUE(
                                   csi.getShortName(),
                                   otherServiceName,
                                   serviceKey.m_serviceId,
                                   serviceKey.m_instanceId,
                                   serviceKey.m_majorVersion));
              } else {
                ret.put(serviceKey, csi);
                foundCSIsWithKeys.put(serviceKey, csi.getShortName());
              }
            }
          }
        }
      }

      return ret;
    }

    private Collection<IApplicationEndpoint> getApplicationEndPointsFromSocketAddrAndBundle(SocketAddressAndBundle socketAddrBundle)
    {
      Collection<IApplicationEndpoint> ret = Collections.emptyList();
      if (socketAddrBundle != null) {
        ret = socketAddrBundle.getApplicationEndPoints();
      }
      return ret;
    }

    /**
     * Checks whether the socket address of the application endpoint of the consumer's provided
     * instance is among the remote addresses of the group's connections. When the consumer
     * references no provided instance, the lookup is done for null.
     */
    private boolean isCSIConnected(IConsumedServiceInstance csi,
                                   SoAdSocketCollector.SoAdSoConnGroup group)
    {
      // if there is no consumed service instance, it means that we have to assume that
      // the CSI connection is not yet defined and therefore the application endpoint
      // is still of relevance
      if (csi != null) {
        return getRemoteAddresses(group).contains(getPSISocketAddress(csi));
      }
      return true;
    }

    /**
     * Expands each connection's remote address into all of its ISocketAddress forms and drops
     * duplicates.
     */
    private Set<ISocketAddress> getRemoteAddresses(SoAdSocketCollector.SoAdSoConnGroup group)
    {
      LinkedHashSet<ISocketAddress> ret = new LinkedHashSet<>();
      for (SoAdSocketCollector.SoAdSoConn  conn : group.getSoConns()) {
        ret.addAll(conn.getRemoteAddress().getAllSAs());
      }
      return ret;
    }

    /**
     * Null when the consumer references no provided instance.
     */
    private ISocketAddress getPSISocketAddress(IConsumedServiceInstance csi)
    {
      IProvidedServiceInstance psi = csi.getProvidedServiceInstance();
      return psi != null
          ? psi.getApplicationEndpoint().getSocketAddress() : null;
    }

    @Override
    public String toString()
    {
      return "Udp: " + ((m_socketAddrAndBundleUdp != null)
                        ? m_socketAddrAndBundleUdp.getSocketAddress().getShortName()
                        : "<null>")
             + "Tcp : " + ((m_socketAddrAndBundleTcp != null)
                           ? m_socketAddrAndBundleTcp.getSocketAddress().getShortName()
                           : "<null>");
    }
  }

  //-------------------------------------------
  // Setting the psis
  //--------------------------------------------

  private static class LegacyProvidedServiceInst
    implements SdInstanceHelper.IProvidedServiceInst
  {

    /**
     * Groups event handlers by the id of the first of their consumed event groups that has a valid
     * id; a handler with no such group is given null as its group. Example: consumed event groups
     * whose ids are invalid, 5 and 7 put the handler under 5.
     */
    private static final AbstractInstanceGrouper<Long, IEventHandler> GRP_BY_EVT_GRP_ID
      = new AbstractInstanceGrouper<Long, IEventHandler>() {
      @Override
      public Long getGroup(IEventHandler inst)
      {
        Long ret = null;
        for (IConsumedEventGroup ceg : inst.getConsumedEventGroups()) {
          if (ceg.isEventGroupIdentifierValid()) {
            return ceg.getEventGroupIdentifier();
          }
        }
        return ret;
      }
    };

    /**
     * At least one of these two is non-null, and every method that goes through pickFirstValid
     * relies on that.
     */
    public final IProvidedServiceInstance           m_psiUdp;

    public final IProvidedServiceInstance           m_psiTcp;

    private final LinkedList<SdInstanceHelper.IEventHndlr> m_eventHandlers;

    private final SdInstanceHelper.ISdServerCfg            m_serverCfg;


    /**
     * Both instances are assigned before createSdServerCfg runs, because it reads them through
     * pickFirstValid.
     */
    public LegacyProvidedServiceInst(IProvidedServiceInstance psiUdp,
                                     IProvidedServiceInstance psiTcp,
                                     LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup>
                                     rgsOfSAddr,
                                     LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
                                     localAddrToSoConnGroup)
    {
      m_psiUdp = psiUdp;
      m_psiTcp = psiTcp;
      m_serverCfg = createSdServerCfg();
      m_eventHandlers = createEventHandlers(psiUdp, psiTcp, rgsOfSAddr, localAddrToSoConnGroup);
    }

    /**
     * Takes the server config of the UDP instance when there is one, otherwise that of the TCP
     * instance. If the UDP instance exists but has no config, the result is null even when the TCP
     * instance has one.
     */
    private SdInstanceHelper.ISdServerCfg createSdServerCfg()
    {
      ISdServerConfig cfg = pickFirstValid().getSdServerConfig();
      return (cfg != null) ? new LegacySdServerCfg(cfg) : null;
    }

    /**
     * Chooses by a null check only: the UDP instance if it is present, otherwise the TCP one.
     */
    private IProvidedServiceInstance pickFirstValid()
    {
      return (m_psiUdp != null) ? m_psiUdp : m_psiTcp;
    }

    /**
     * Union of the server config records of both sides, UDP first; records that are equal appear
     * only once.
     */
    @Override
    public LinkedHashSet<ITagWithOptionalValue> getCapabilityRecords()
    {
      LinkedHashSet<ITagWithOptionalValue> ret = new LinkedHashSet<>();
      ret.addAll(getCapabilityRecordsFromProvidedServiceInstance(m_psiUdp));
      ret.addAll(getCapabilityRecordsFromProvidedServiceInstance(m_psiTcp));
      return ret;
    }

    @Override
    public Collection<SdInstanceHelper.IEventHndlr> getEventHandlers()
    {
      return m_eventHandlers;
    }

    /**
     * For each event group id on the UDP side, only the first UDP handler and the first TCP
     * handler with that id are used, and further handlers under the same id are ignored. Ids found
     * only on the TCP side then get TCP-only handlers. Example: UDP ids {5, 7} and TCP ids {7, 9}
     * give handlers for 5 (UDP only), 7 (both) and 9 (TCP only).
     */
    private LinkedList<SdInstanceHelper.IEventHndlr> createEventHandlers(IProvidedServiceInstance psiUdp,
        IProvidedServiceInstance psiTcp,
        LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup> rgsOfSAddr,
        LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup)
    {
      LinkedList<SdInstanceHelper.IEventHndlr> ret = new LinkedList<>();
      // getting all the event handlers of the udp and tcp psi's, grouped by event group id
      Map<Long, Collection<IEventHandler>> ehsUdp = getEventHandlers(psiUdp);
      Map<Long, Collection<IEventHandler>> ehsTcp = getEventHandlers(psiTcp);
      // trying to assemble the tcp and udp event handler
      for (Long eventGroupId : ehsUdp.keySet()) {
        Collection<IEventHandler> ehsUdpId = ehsUdp.get(eventGroupId);
        // Starting from an empty list lets an id missing on the TCP side lead to a null TCP
        // handler with no special case.
        Collection<IEventHandler> ehsTcpId = Collections.emptyList();
        if (ehsTcp.containsKey(eventGroupId)) {
          ehsTcpId = ehsTcp.get(eventGroupId);
        }
        IEventHandler ehUdp = ehsUdpId.iterator().next();
        IEventHandler ehTcp = ehsTcpId.isEmpty() ? null : ehsTcpId.iterator().next();

        ret.add(new LegacyEventHndlr(eventGroupId,
                                     ehUdp, ehTcp,
                                     rgsOfSAddr,
                                     localAddrToSoConnGroup));
      }
      for (Long eventGroupId : ehsTcp.keySet()) {
        if (!ehsUdp.containsKey(eventGroupId)) {
          IEventHandler ehTcp = ehsTcp.get(eventGroupId).iterator().next();
          ret.add(new LegacyEventHndlr(eventGroupId, null, ehTcp,
                                       rgsOfSAddr, localAddrToSoConnGroup));
        }
      }
      return ret;
    }

    /**
     * A null instance gives an empty map. Otherwise the handlers from SystemModelAdaptor are
     * deduplicated and grouped with GRP_BY_EVT_GRP_ID.
     */
    private Map<Long, Collection<IEventHandler>> getEventHandlers(IProvidedServiceInstance psi)
    {
      Map<Long, Collection<IEventHandler>> ret = Collections.emptyMap();
      if (psi != null) {
        ret = AbstractInstanceGrouper.group(GRP_BY_EVT_GRP_ID,
                                            new LinkedHashSet<>(SystemModelAdaptor.getEventHandlers(
                                                  psi)));
      }
      return ret;
    }

    /**
     * Falls back to TCP only when the UDP instance yields no routing group at all; the result is
     * null when neither side has any.
     */
    @Override
    public SocketContainment.ISocketAdapterRoutingGroup getMethodActivationRoutingGroup()
    {
      Set<SocketContainment.ISocketAdapterRoutingGroup> udpRGs = getRoutingGroups(m_psiUdp);
      Set<SocketContainment.ISocketAdapterRoutingGroup> tcpRGs = getRoutingGroups(m_psiTcp);

      // the first routing group of udp, otherwise of tcp, is used for the method activation
      Set<SocketContainment.ISocketAdapterRoutingGroup>
      activationRgs = !udpRGs.isEmpty() ? udpRGs : tcpRGs;
      return activationRgs.isEmpty()
          ? null : activationRgs.iterator().next();
    }

    /**
     * Wraps the instance's routing groups as socket adapter routing groups; a null instance gives
     * an empty set.
     */
    private Set<SocketContainment.ISocketAdapterRoutingGroup> getRoutingGroups(IProvidedServiceInstance psi)
    {
      Set<SocketContainment.ISocketAdapterRoutingGroup> ret = new LinkedHashSet<>();
      if (psi != null) {
        ret.addAll(SocketContainment.LegacySocketAdapterRoutingGroup
                   .createSocketAdapterRoutingGroups(psi.getRoutingGroups()));
      }
      return ret;
    }


    /**
     * Returns the config's record set itself, or an empty set when the instance or its server
     * config is missing.
     */
    private Set<? extends ITagWithOptionalValue> getCapabilityRecordsFromProvidedServiceInstance(
      IProvidedServiceInstance psi)
    {
      if (psi != null) {
        ISdServerConfig serverCfg = psi.getSdServerConfig();
        if (serverCfg != null) {
          return serverCfg.getCapabilityRecords();
        }
      }
      return Collections.emptySet();
    }

    @Override
    public String toString()
    {
      return "Udp : " + (m_psiUdp != null ? m_psiUdp.getShortName() : "<null>")
             + " Tcp: " + (m_psiTcp != null ? m_psiTcp.getShortName() : "<null>");
    }

    /**
     * Mangles the name of the preferred instance, so a merged pair is named after its UDP side.
     */
    @Override
    public String getMangledName(INameMangler nm)
    {
      return nm.getMangledName(pickFirstValid());
    }

    @Override
    public SdInstanceHelper.ISdServerCfg getSdServerConfig()
    {
      return m_serverCfg;
    }

    /**
     * Returns 0 for an invalid id; isServiceIdentifierValid is what tells an invalid id apart from
     * a real 0.
     */
    @Override
    public long getServiceIdentifier()
    {
      IProvidedServiceInstance psi = pickFirstValid();
      return psi.isServiceIdentifierValid() ? psi.getServiceIdentifier() : 0L;
    }

    @Override
    public boolean isServiceIdentifierValid()
    {
      return pickFirstValid().isServiceIdentifierValid();
    }

    @Override
    public long getInstanceIdentifier()
    {
      IProvidedServiceInstance psi = pickFirstValid();
      return psi.isInstanceIdentifierValid() ? psi.getInstanceIdentifier() : 0L;
    }

    @Override
    public boolean isInstanceIdentifierValid()
    {
      return pickFirstValid().isInstanceIdentifierValid();
    }


    /**
     * Reads the major version from the server config of the preferred instance. The result is 0
     * when that config is absent or holds no valid major version.
     */
    @Override
    public long getMajorVersion()
    {
      ISdServerConfig srvCfg = getServerConfig();
      return isMajorVersionValid() ? srvCfg.getServerServiceMajorVersion() : 0L;
    }

    @Override
    public boolean isMajorVersionValid()
    {
      ISdServerConfig srvCfg = getServerConfig();
      return srvCfg != null && srvCfg.isServerServiceMajorVersionValid();
    }

    /**
     * Works the same way as the major version, using the minor version and its own validity flag.
     */
    @Override
    public long getMinorVersion()
    {
      ISdServerConfig srvCfg = getServerConfig();
      return isMinorVersionValid() ? srvCfg.getServerServiceMinorVersion() : 0L;
    }

    @Override
    public boolean isMinorVersionValid()
    {
      ISdServerConfig srvCfg = getServerConfig();
      return srvCfg != null && srvCfg.isServerServiceMinorVersionValid();
    }

    private ISdServerConfig getServerConfig()
    {
      return pickFirstValid().getSdServerConfig();
    }

    /**
     * Returns a fixed false, and isAutoAvailableValid below also returns false.
     */
    @Override
    public boolean getAutoAvailable()
    {
      return false;
    }

    @Override
    public boolean isAutoAvailableValid()
    {
      return false;
    }

  } // end of class LegacyProvidedServiceInst

  //
  // consumed event group
  //

  private static class LegacyConsumedEventGrp
    implements SdInstanceHelper.IConsumedEventGrp
  {
    /**
     * Either of the two may be null; createConsumedEventGroupsForCSI passes a non-null group for
     * at least one side.
     */
    private final IConsumedEventGroup                              m_cegUdp;

    private final IConsumedEventGroup                              m_cegTcp;

    /**
     * Empty, and never null, when the matching side is absent.
     */
    private final Set<SocketContainment.ISocketAdapterRoutingGroup>      m_RGsUdp;

    private final Set<SocketContainment.ISocketAdapterRoutingGroup>      m_RGsTcp;

    /**
     * Holds zero to two groups, UDP first; see getMulticastSoConnGroups.
     */
    private final List<SoAdSocketCollector.SoAdSoConnGroup>        m_mcastRxSoConnGroups;

    private final Long                                             m_eventGroupId;

    private final LegacySdClientCfg                                m_cfg;

    //
    // filters
    //

    private static final AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>
    FILTER_ACT_UNICAST
      = new AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>() {
      // Keeps routing groups whose event group control type is unicast activation, with or without
      // trigger.
      @Override
      public boolean retainInst(SocketContainment.ISocketAdapterRoutingGroup  inst)
      {
        EventGroupControlTypeEnum
        evtGrpControlType = EthernetInfoCollector.getEventGroupControlType(inst);
        return evtGrpControlType == EventGroupControlTypeEnum.ACTIVATIONUNICAST
               || evtGrpControlType == EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST;
      }
    };

    /**
     * Keeps only routing groups whose event group control type is multicast activation.
     */
    private static final AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>
    FILTER_ACT_MULTICAST
      = new AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>() {
      @Override
      public boolean retainInst(SocketContainment.ISocketAdapterRoutingGroup  inst)
      {
        return EthernetInfoCollector.getEventGroupControlType(inst)
               == EventGroupControlTypeEnum.ACTIVATIONMULTICAST;
      }
    };


    /**
     * createSdClientCfg runs last because it reads m_cegUdp and m_cegTcp, which must already be
     * assigned.
     */
    public LegacyConsumedEventGrp(Long eventGroupId,
                                  IConsumedEventGroup cegUdp,
                                  IConsumedEventGroup cegTcp,
                                  Map<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
                                  localAddrToSoConnGroup)
    {
      m_eventGroupId = eventGroupId;
      m_cegUdp = cegUdp;
      m_cegTcp = cegTcp;
      m_RGsUdp = getRoutingGroups(cegUdp);
      m_RGsTcp = getRoutingGroups(cegTcp);
      m_mcastRxSoConnGroups = getMulticastSoConnGroups(cegUdp, cegTcp, localAddrToSoConnGroup);
      m_cfg = createSdClientCfg();
    }

    @Override
    public Long getEventGroupId()
    {
      return m_eventGroupId;
    }

    private IConsumedEventGroup pickFirstValid()
    {
      return (m_cegUdp != null) ? m_cegUdp : m_cegTcp;
    }

    /**
     * Multicast activation may come from either transport, so the routing groups of both sides are
     * merged before filtering. The unicast getters below keep the two sides apart.
     */
    @Override
    public Collection<SocketContainment.ISocketAdapterRoutingGroup> getMulticastRGs()
    {
      // merge the udp and tcp collections of RGs
      LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup>
      tmp = new LinkedHashSet<>(m_RGsUdp);
      tmp.addAll(m_RGsTcp);

      return getFilteredRGs(tmp,  FILTER_ACT_MULTICAST);
    }

    @Override
    public Collection<SocketContainment.ISocketAdapterRoutingGroup> getUdpActivationRGs()
    {
      return getFilteredRGs(m_RGsUdp, FILTER_ACT_UNICAST);
    }

    @Override
    public Collection<SocketContainment.ISocketAdapterRoutingGroup> getTcpActivationRGs()
    {
      return getFilteredRGs(m_RGsTcp, FILTER_ACT_UNICAST);
    }

    private Collection<SocketContainment.ISocketAdapterRoutingGroup>
    getFilteredRGs(Set<SocketContainment.ISocketAdapterRoutingGroup> rgs,
                   AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup> f)
    {
      return AbstractInstanceFilter.apply(f, rgs);
    }

    @Override
    public List<SoAdSocketCollector.SoAdSoConnGroup> getMulticastEventSoAdSocketConnectionGroups()
    {
      return m_mcastRxSoConnGroups;
    }

    /**
     * Union of both sides' client config records, UDP first, without duplicates.
     */
    @Override
    public Set<ITagWithOptionalValue> getCapabilityRecords()
    {
      LinkedHashSet<ITagWithOptionalValue> ret = new LinkedHashSet<>();
      ret.addAll(getCapabilityRecords(m_cegUdp));
      ret.addAll(getCapabilityRecords(m_cegTcp));
      return ret;
    }

    /**
     * Copies the records into a new set; a missing event group or config gives the shared empty
     * set.
     */
    private Set<ITagWithOptionalValue> getCapabilityRecords(IConsumedEventGroup ceg)
    {
      Set<ITagWithOptionalValue> ret = Collections.emptySet();
      if (ceg != null) {
        ISdClientConfig sdcc = ceg.getSdClientConfig();
        if (sdcc != null) {
          ret = new LinkedHashSet<>(sdcc.getCapabilityRecords());
        }
      }
      return ret;
    }

    private Set<SocketContainment.ISocketAdapterRoutingGroup> getRoutingGroups(IConsumedEventGroup ceg)
    {
      Set<SocketContainment.ISocketAdapterRoutingGroup> ret = Collections.emptySet();
      if (ceg != null) {
        ret = new LinkedHashSet<>(SocketContainment.LegacySocketAdapterRoutingGroup
                                  .createSocketAdapterRoutingGroups(ceg.getRoutingGroups()));
      }
      return ret;
    }

    /**
     * Unlike the other merged types, this one falls back to the TCP config when the UDP event
     * group exists but has none.
     */
    private LegacySdClientCfg createSdClientCfg()
    {
      ISdClientConfig udpClientCfg = m_cegUdp != null ? m_cegUdp.getSdClientConfig() : null;
      ISdClientConfig tcpClientCfg = m_cegTcp != null ? m_cegTcp.getSdClientConfig() : null;
      ISdClientConfig cfg = (udpClientCfg != null) ? udpClientCfg : tcpClientCfg;
      return (cfg != null) ? new LegacySdClientCfg(cfg) : null;
    }

    @Override
    public SdInstanceHelper.ISdClientCfg getSdClientConfig()
    {
      return m_cfg;
    }

    /**
     * Adds the UDP group and then the TCP group, each only if it is found. If both event groups
     * resolve to the same group, that group is listed twice.
     */
    private List<SoAdSocketCollector.SoAdSoConnGroup>
    getMulticastSoConnGroups(IConsumedEventGroup cegUdp, IConsumedEventGroup cegTcp,
                             Map<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup)
    {
      List<SoAdSocketCollector.SoAdSoConnGroup>
      ret = new LinkedList<>();
      SoAdSocketCollector.SoAdSoConnGroup
      grpUdp = getMulticastSoAdSoConnGroupOfConsumedEventGroup(cegUdp, localAddrToSoConnGroup);
      if (grpUdp != null) {
        ret.add(grpUdp);
      }
      SoAdSocketCollector.SoAdSoConnGroup
      grpTcp = getMulticastSoAdSoConnGroupOfConsumedEventGroup(cegTcp, localAddrToSoConnGroup);
      if (grpTcp != null) {
        ret.add(grpTcp);
      }
      return ret;
    }

    /**
     * Looks up the socket address of the event group's application endpoint in the expanded map
     * and keeps the group only if its local address is a multicast address. The result is null
     * when the event group is null, has no valid application endpoint, or maps to no group.
     */
    private SoAdSocketCollector.SoAdSoConnGroup getMulticastSoAdSoConnGroupOfConsumedEventGroup(IConsumedEventGroup ceg,
        Map<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup)
    {
      SoAdSocketCollector.SoAdSoConnGroup ret = null;
      if (ceg != null && ceg.isApplicationEndpointValid()) {
        SoAdSocketCollector.SoAdSoConnGroup grp = localAddrToSoConnGroup.get(
              ceg.getApplicationEndpoint().getSocketAddress());
        if (grp != null && grp.getLocalAddress().isMulticastAddress()) {
          ret = grp;
        }
      }
      return ret;
    }

    @Override
    public String getMangledName(INameMangler nm)
    {
      return nm.getMangledName(pickFirstValid());
    }

    /**
     * Returns a fixed false, and isAutoRequireValid below also returns false.
     */
    @Override
    public boolean getAutoRequire()
    {
      return false;
    }

    @Override
    public boolean isAutoRequireValid()
    {
      return false;
    }

  } // end of class LegacyConsumedEventGrp

  //
  // event handler
  //

  private static class LegacyEventHndlr
    implements SdInstanceHelper.IEventHndlr
  {

    /**
     * Keeps routing groups whose event group control type is multicast activation.
     */
    private static final AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>
    FILTER_RG_MULTICAST
      = new AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>() {
      @Override
      public boolean retainInst(SocketContainment.ISocketAdapterRoutingGroup inst)
      {
        return EthernetInfoCollector.getEventGroupControlType(inst)
               == EventGroupControlTypeEnum.ACTIVATIONMULTICAST;
      }
    };

    /**
     * Keeps routing groups whose control type is unicast activation, with or without trigger.
     */
    private static final AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>
    FILTER_RG_ACT_UNICAST
      = new AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>() {
      @Override
      public boolean retainInst(SocketContainment.ISocketAdapterRoutingGroup inst)
      {
        EventGroupControlTypeEnum egct = EthernetInfoCollector.getEventGroupControlType(inst);
        return egct == EventGroupControlTypeEnum.ACTIVATIONUNICAST
               || egct == EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST;
      }
    };

    /**
     * Keeps the routing groups that EthernetInfoCollector.isTriggerRoutingGroup accepts.
     */
    private static final AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>
    FILTER_RG_TRG_UNICAST
      = new AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup>() {
      @Override
      public boolean retainInst(SocketContainment.ISocketAdapterRoutingGroup inst)
      {
        return EthernetInfoCollector.isTriggerRoutingGroup(inst);
      }
    };

    private final Long                                                    m_eventGroupId;

    private final IEventHandler                                           m_ehUdp;

    private final IEventHandler                                           m_ehTcp;

    /**
     * Routing groups of the owning endpoint's local bundles, shared by all handlers of that
     * endpoint; they are used only to limit the unicast groups.
     */
    private final LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup>
                                                                          m_rgsOfSAddr;

    /**
     * The group of the handler's local socket address, taken from the UDP handler first; null when
     * neither handler maps to a group.
     */
    private final SoAdSocketCollector.SoAdSoConnGroup                     m_eventSoConnGroup;

    private final SdInstanceHelper.ISdServerCfg                           m_serverCfg;


    /**
     * createSdServerCfg reads m_ehUdp and m_ehTcp, so it runs after both are set.
     */
    public LegacyEventHndlr(Long eventGroupId,
                            IEventHandler ehUdp, IEventHandler ehTcp,
                            LinkedHashSet<SocketContainment.ISocketAdapterRoutingGroup> rgsOfSAddr,
                            LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup)
    {
      m_eventGroupId = eventGroupId;
      m_ehUdp = ehUdp;
      m_ehTcp = ehTcp;
      m_rgsOfSAddr = rgsOfSAddr;
      // we try first to get the socket connection group of the udp socket of the ehand
      // and if that doesn't work, we use the tcp one
      SoAdSocketCollector.SoAdSoConnGroup
      evtSoConnGrpUdp = getEventSoConnGroup(ehUdp, localAddrToSoConnGroup);
      SoAdSocketCollector.SoAdSoConnGroup
      evtSoConnGrpTcp = getEventSoConnGroup(ehTcp, localAddrToSoConnGroup);
      m_eventSoConnGroup = evtSoConnGrpUdp != null ? evtSoConnGrpUdp : evtSoConnGrpTcp;
      m_serverCfg = createSdServerCfg();
    }

    @Override
    public Long getEventGroupId()
    {
      return m_eventGroupId;
    }

    /**
     * Takes the server config of the UDP handler when there is one, otherwise that of the TCP
     * handler, without falling back when the UDP handler lacks a config.
     */
    private SdInstanceHelper.ISdServerCfg createSdServerCfg()
    {
      ISdServerConfig cfg = pickFirstValid().getSdServerConfig();
      return (cfg != null) ? new LegacySdServerCfg(cfg) : null;
    }

    private IEventHandler pickFirstValid()
    {
      return m_ehUdp != null ? m_ehUdp : m_ehTcp;
    }

    private Collection<SocketContainment.ISocketAdapterRoutingGroup>
    getRoutingGroups(Collection<SocketContainment.ISocketAdapterRoutingGroup> src,
                     AbstractInstanceFilter<SocketContainment.ISocketAdapterRoutingGroup> f)
    {
      return AbstractInstanceFilter.apply(f, src);
    }

    /**
     * Merges the routing groups of both handlers and keeps the multicast activation ones. Unlike
     * the unicast getters, these are not limited to the endpoint's routing groups.
     */
    @Override
    public Collection<SocketContainment.ISocketAdapterRoutingGroup> getMulticastRoutingGroups()
    {
      Set<SocketContainment.ISocketAdapterRoutingGroup>
      src = new LinkedHashSet<>(getRoutingGroupsFromEventHandler(m_ehUdp));
      src.addAll(getRoutingGroupsFromEventHandler(m_ehTcp));
      return getRoutingGroups(src, FILTER_RG_MULTICAST);
    }

    /**
     * Returns a new LinkedHashSet for a handler, so getUnicastRoutingGroups may shrink it with
     * retainAll. For a null handler the shared empty set comes back, and retainAll finds nothing
     * to remove from it.
     */
    private Set<SocketContainment.ISocketAdapterRoutingGroup> getRoutingGroupsFromEventHandler(
      IEventHandler eh)
    {
      Set<SocketContainment.ISocketAdapterRoutingGroup> ret = Collections.emptySet();
      if (eh != null) {
        ret = new LinkedHashSet<>(SocketContainment.LegacySocketAdapterRoutingGroup
                                  .createSocketAdapterRoutingGroups(eh.getRoutingGroups()));
      }
      return ret;
    }

    //
    // unicast
    //

    @Override
    public Pair<Collection<SocketContainment.ISocketAdapterRoutingGroup>,
    Collection<SocketContainment.ISocketAdapterRoutingGroup>> getUdpUnicastRoutingGroups()
    {
      return getUnicastRoutingGroups(m_ehUdp);
    }

    @Override
    public Pair<Collection<SocketContainment.ISocketAdapterRoutingGroup>,
    Collection<SocketContainment.ISocketAdapterRoutingGroup>> getTcpUnicastRoutingGroups()
    {
      return getUnicastRoutingGroups(m_ehTcp);
    }

    /**
     * Keeps only the routing groups that also appear on the endpoint's own connections, then
     * splits them: the first element holds unicast activation groups and the last holds trigger
     * groups. Example: handler groups {A, B, C} and endpoint groups {B, C, D} leave {B, C} for
     * both filters.
     */
    private
    Pair<Collection<SocketContainment.ISocketAdapterRoutingGroup>,
    Collection<SocketContainment.ISocketAdapterRoutingGroup>> getUnicastRoutingGroups(IEventHandler eh)
    {
      Collection<SocketContainment.ISocketAdapterRoutingGroup> rgs = getRoutingGroupsFromEventHandler(eh);
      rgs.retainAll(m_rgsOfSAddr);
      return new Pair<>(getRoutingGroups(rgs, FILTER_RG_ACT_UNICAST),
                        getRoutingGroups(rgs, FILTER_RG_TRG_UNICAST));
    }

    //
    // multicast event connection
    //

    @Override
    public
    Pair<SoAdSocketCollector.SoAdSoConnGroup, SoAdSocketCollector.SoAdSoConn> getMulticastEventSoConnAndGroup()
    {
      // The result stays null unless the handler has an event group and a multicast connection in
      // it can be chosen.
      Pair<SoAdSocketCollector.SoAdSoConnGroup, SoAdSocketCollector.SoAdSoConn>
      ret = null;
      if (m_eventSoConnGroup != null) {
        SoAdSocketCollector.SoAdSoConn
        multicastSoConnOfEventHandler = getMulticastSocketConnection(m_eventSoConnGroup.getSoConns());
        if (multicastSoConnOfEventHandler != null) {
          ret = new Pair<>(m_eventSoConnGroup, multicastSoConnOfEventHandler);
        }
      }
      return ret;
    }

    /**
     * Exactly one connection with a multicast remote address is taken directly. With zero or
     * several of them, the choice falls to the socket address of the consumed event groups.
     * Example: one unicast and two multicast remote addresses lead to option 2.
     */
    private SoAdSocketCollector.SoAdSoConn getMulticastSocketConnection(Collection<SoAdSocketCollector.SoAdSoConn> soConnsOfEH)
    {
      SoAdSocketCollector.SoAdSoConn ret = null;
      // option 1 : if there is only one multicast socket connection, this one is taken
      Collection<SoAdSocketCollector.SoAdSoConn>
      multicastSoConns = soConnsOfEH.stream()
                         .filter(soConn -> soConn.getRemoteAddress().isMulticastAddress())
                         .collect(Collectors.toList());
      if (multicastSoConns.size() == 1) {
        ret = multicastSoConns.iterator().next();
      } else {
        // option 2 : the socket address of the connected consumed event groups
        // is compared with the remote addresses of the multicast socket connections
        IEventHandler eh = pickFirstValid();
        ret = getMulticastSocketConnectionByCEGsOfEventHandler(eh, multicastSoConns);
      }
      return ret;
    }

    /**
     * Needs the handler's consumed event groups to resolve to a single socket address. It keeps
     * the multicast connections whose remote address represents that address and lets
     * GenericCollector.singleOrNull pick the result.
     */
    private SoAdSocketCollector.SoAdSoConn getMulticastSocketConnectionByCEGsOfEventHandler(IEventHandler eh,
        Collection<SoAdSocketCollector.SoAdSoConn> multicastSoConns)
    {
      SoAdSocketCollector.SoAdSoConn ret = null;
      ISocketAddress multicastSocketAddressOfCEGs = getMulticastSocketAddressOfCEGsOfEventHandler(
            eh);
      if (multicastSocketAddressOfCEGs != null) {
        // we search for multicast socket addresses that fit the ones of
        // the consumed event groups
        Collection<SoAdSocketCollector.SoAdSoConn>
        filteredMCastSoConns =  multicastSoConns.stream()
                                .filter(soConn -> soConn.getRemoteAddress()
                                        .representsISocketAddress(multicastSocketAddressOfCEGs))
                                .collect(Collectors.toList());
        ret = GenericCollector.singleOrNull(filteredMCastSoConns);
      }
      return ret;
    }

    /**
     * The set removes duplicates, so several event groups behind one socket address still count as
     * one; endpoints that are null are skipped.
     */
    private ISocketAddress getMulticastSocketAddressOfCEGsOfEventHandler(IEventHandler eh)
    {
      // getting set of the socket addresses of the CEGs reachable by
      // this event handler; only a single one is taken

      Collection<ISocketAddress> collectedMCastAddrsOfCEGs = new LinkedHashSet<>();
      for (IConsumedEventGroup ceg : eh.getConsumedEventGroups()) {

        IApplicationEndpoint aepOfCEG = ceg.getApplicationEndpoint();
        if (aepOfCEG != null) {
          collectedMCastAddrsOfCEGs.add(aepOfCEG.getSocketAddress());
        }
      }

      return GenericCollector.singleOrNull(collectedMCastAddrsOfCEGs);
    }

    /**
     * Union of both handlers' server config records, UDP first, without duplicates.
     */
    @Override
    public Set<ITagWithOptionalValue> getCapabilityRecords()
    {
      LinkedHashSet<ITagWithOptionalValue> ret = new LinkedHashSet<>();
      ret.addAll(getCapabilityRecords(m_ehUdp));
      ret.addAll(getCapabilityRecords(m_ehTcp));
      return ret;
    }

    private Set<ITagWithOptionalValue> getCapabilityRecords(IEventHandler eh)
    {
      Set<ITagWithOptionalValue> ret = Collections.emptySet();
      if (eh != null) {
        ISdServerConfig sdsc = eh.getSdServerConfig();
        if (sdsc != null) {
          ret = new LinkedHashSet<>(sdsc.getCapabilityRecords());
        }
      }
      return ret;
    }

    /**
     * Uses the handler's own application endpoint when it is valid, otherwise the endpoint of its
     * provided service instance; a null handler gives null.
     */
    private ISocketAddress getLocalSocketAddressOfEventHandler(IEventHandler eh)
    {
      ISocketAddress ret = null;
      // Alternative possibility that we use the provided service instance
      if (eh != null) {
        IApplicationEndpoint aep = (eh.isApplicationEndpointValid())
            ? eh.getApplicationEndpoint() : eh.getProvidedServiceInstance().getApplicationEndpoint();
        ret = aep.getSocketAddress();
      }
      return ret;
    }


    /**
     * Looks the group up through the expanded map, which is keyed by individual socket addresses.
     */
    private SoAdSocketCollector.SoAdSoConnGroup getEventSoConnGroup(IEventHandler eh,
        LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup)
    {
      return localAddrToSoConnGroup.get(getLocalSocketAddressOfEventHandler(eh));
    }


    @Override
    public String getMangledName(INameMangler nm)
    {
      return nm.getMangledName(pickFirstValid());
    }

    /**
     * Returns 0 when the threshold is invalid; only the preferred handler decides the value.
     */
    @Override
    public long getMulticastThreshold()
    {
      return isMulticastThresholdValid() ? pickFirstValid().getMulticastThreshold() : 0L;
    }

    @Override
    public boolean isMulticastThresholdValid()
    {
      return pickFirstValid().isMulticastThresholdValid();
    }

    @Override
    public SdInstanceHelper.ISdServerCfg getSdServerConfig()
    {
      return m_serverCfg;
    }

  } // end of class LegacyEventHndlr

  //
  // consumed service instance
  //

  private static class LegacyConsumedServiceInst
    implements SdInstanceHelper.IConsumedServiceInst
  {
    /**
     * At least one of the two is non-null, since the merge always passes a UDP or a TCP consumer.
     */
    public final IConsumedServiceInstance m_csiUdp;

    public final IConsumedServiceInstance m_csiTcp;

    private final Set<SdInstanceHelper.IConsumedEventGrp> m_consumedEventGroups;

    private final SdInstanceHelper.ISdClientCfg           m_cfg;


    /**
     * Groups consumed event groups by their own id, or by null when that id is invalid. Unlike the
     * handler grouper, it does not look through to other objects.
     */
    private static final
    AbstractInstanceGrouper<Long, IConsumedEventGroup> GRP_BY_EVT_GRP_ID
      = new AbstractInstanceGrouper<Long, IConsumedEventGroup>() {
      @Override
      public Long getGroup(IConsumedEventGroup inst)
      {
        return   inst.isEventGroupIdentifierValid()
                 ? Long.valueOf(inst.getEventGroupIdentifier())
                 : null;
      }
    };


    /**
     * The fields are assigned first because createSdClientCfg reads them through pickFirstValid.
     */
    public LegacyConsumedServiceInst(IConsumedServiceInstance csiUdp,
                                     IConsumedServiceInstance csiTcp,
                                     LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
                                     localAddrToSoConnGroup)
    {
      m_csiUdp = csiUdp;
      m_csiTcp = csiTcp;
      m_consumedEventGroups = createConsumedEventGroupsForCSI(csiUdp, csiTcp,
                              localAddrToSoConnGroup);
      m_cfg = createSdClientCfg();
    }

    /**
     * Uses the client config of the UDP consumer when there is one, otherwise that of the TCP
     * consumer; there is no fallback when the UDP consumer lacks a config.
     */
    private SdInstanceHelper.ISdClientCfg createSdClientCfg()
    {
      ISdClientConfig cfg = pickFirstValid().getSdClientConfig();
      return (cfg != null) ? new LegacySdClientCfg(cfg) : null;
    }

    private IConsumedServiceInstance pickFirstValid()
    {
      return (m_csiUdp != null) ? m_csiUdp : m_csiTcp;
    }

    @Override
    public LinkedHashSet<ITagWithOptionalValue> getCapabilityRecords()
    {
      // getting the tags for the tcp and udp consumed service instances
      LinkedHashSet<ITagWithOptionalValue> ret = new LinkedHashSet<>();
      ret.addAll(getCapabilityRecordsFromConsumedServiceInstance(m_csiUdp));
      ret.addAll(getCapabilityRecordsFromConsumedServiceInstance(m_csiTcp));
      return ret;
    }

    @Override
    public Set<SdInstanceHelper.IConsumedEventGrp> getConsumedEventGroups()
    {
      return m_consumedEventGroups;
    }

    /**
     * Follows the same pattern as the provided side: the first UDP and first TCP event group per
     * id are paired, then ids found only on the TCP side get TCP-only groups. Example: UDP ids {1,
     * 2} and TCP ids {2} give group 1 (UDP only) and group 2 (both).
     */
    private Set<SdInstanceHelper.IConsumedEventGrp> createConsumedEventGroupsForCSI(IConsumedServiceInstance csiUdp,
        IConsumedServiceInstance csiTcp,
        LinkedHashMap<ISocketAddress, SoAdSocketCollector.SoAdSoConnGroup> localAddrToSoConnGroup)
    {
      LinkedHashSet<SdInstanceHelper.IConsumedEventGrp> ret = new LinkedHashSet<>();
      // getting all the consumed event groups of the udp and tcp csi's
      Map<Long, Collection<IConsumedEventGroup>> udpCEGs = getConsumedEventGroups(csiUdp);
      Map<Long, Collection<IConsumedEventGroup>> tcpCEGs = getConsumedEventGroups(csiTcp);
      // trying to assemble the tcp and udp consumed event group
      for (Long evtGrpId : udpCEGs.keySet()) {
        Collection<IConsumedEventGroup> udpIdCEGs = udpCEGs.get(evtGrpId);
        Collection<IConsumedEventGroup> tcpIdCEGs = Collections.emptyList();
        if (tcpCEGs.containsKey(evtGrpId)) {
          tcpIdCEGs = tcpCEGs.get(evtGrpId);
        }
        IConsumedEventGroup udpCeg = udpIdCEGs.iterator().next();
        IConsumedEventGroup tcpCeg = tcpIdCEGs.isEmpty() ? null : tcpIdCEGs.iterator().next();

        ret.add(new LegacyConsumedEventGrp(evtGrpId,
                                           udpCeg, tcpCeg, localAddrToSoConnGroup));
      }
      for (Long evtGrpId : tcpCEGs.keySet()) {
        if (!udpCEGs.containsKey(evtGrpId)) {
          IConsumedEventGroup  tcpIdCEG = tcpCEGs.get(evtGrpId).iterator().next();
          ret.add(new LegacyConsumedEventGrp(evtGrpId, null, tcpIdCEG, localAddrToSoConnGroup));
        }
      }
      return ret;
    }

    /**
     * Deduplicates the map's values before grouping; a null consumer gives an empty map.
     */
    private Map<Long, Collection<IConsumedEventGroup>> getConsumedEventGroups(IConsumedServiceInstance csi)
    {
      Map<Long, Collection<IConsumedEventGroup>> ret = Collections.emptyMap();
      if (csi != null) {
        ret = AbstractInstanceGrouper.group(GRP_BY_EVT_GRP_ID,
                                            new LinkedHashSet<>(csi.getConsumedEventGroups()
                                                                .values()));
      }
      return ret;
    }

    /**
     * Falls back to TCP only when the UDP consumer yields no routing group; the result is null
     * when neither side has any.
     */
    @Override
    public SocketContainment.ISocketAdapterRoutingGroup getMethodActivationRoutingGroup()
    {
      Set<SocketContainment.ISocketAdapterRoutingGroup> udpRGs = getRoutingGroups(m_csiUdp);
      Set<SocketContainment.ISocketAdapterRoutingGroup> tcpRGs = getRoutingGroups(m_csiTcp);
      // the first routing group of udp, otherwise of tcp, is used for the method activation
      Set<SocketContainment.ISocketAdapterRoutingGroup>
      activationRgs = !udpRGs.isEmpty() ? udpRGs : tcpRGs;
      return activationRgs.isEmpty()
          ? null : activationRgs.iterator().next();
    }

    private Set<SocketContainment.ISocketAdapterRoutingGroup> getRoutingGroups(IConsumedServiceInstance csi)
    {
      Set<SocketContainment.ISocketAdapterRoutingGroup> ret = new LinkedHashSet<>();
      if (csi != null) {
        ret.addAll(SocketContainment.LegacySocketAdapterRoutingGroup
                   .createSocketAdapterRoutingGroups(csi.getRoutingGroups()));
      }
      return ret;
    }

    private Set<? extends ITagWithOptionalValue> getCapabilityRecordsFromConsumedServiceInstance(
      IConsumedServiceInstance csi)
    {
      if (csi != null) {
        ISdClientConfig clientCfg = csi.getSdClientConfig();
        if (clientCfg != null) {
          return csi.getSdClientConfig().getCapabilityRecords();
        }
      }
      return Collections.emptySet();
    }

    @Override
    public String toString()
    {
      return "Udp : " + (m_csiUdp != null ? m_csiUdp.getShortName() : "<null>")
             + " Tcp: " + (m_csiTcp != null ? m_csiTcp.getShortName() : "<null>");
    }

    @Override
    public String getMangledName(INameMangler nm)
    {
      return nm.getMangledName(pickFirstValid());
    }

    /**
     * The ids come from the provided instance that the preferred consumer references, and an
     * invalid id gives 0.
     */
    @Override
    public long getServiceIdentifier()
    {
      IProvidedServiceInstance psi = pickFirstValid().getProvidedServiceInstance();
      return   psi.isServiceIdentifierValid()
               ? psi.getServiceIdentifier() : 0L;
    }

    @Override
    public boolean isServiceIdentifierValid()
    {
      IProvidedServiceInstance psi = pickFirstValid().getProvidedServiceInstance();
      return psi != null && psi.isServiceIdentifierValid();
    }

    @Override
    public long getInstanceIdentifier()
    {
      IProvidedServiceInstance psi = pickFirstValid().getProvidedServiceInstance();
      return psi.isInstanceIdentifierValid()
             ? psi.getInstanceIdentifier() : 0L;
    }

    @Override
    public boolean isInstanceIdentifierValid()
    {
      IProvidedServiceInstance psi = pickFirstValid().getProvidedServiceInstance();
      return   psi != null && psi.isInstanceIdentifierValid();
    }

    @Override
    public SdInstanceHelper.ISdClientCfg getSdClientConfig()
    {
      return m_cfg;
    }

    /**
     * Major and minor versions come from the consumer's own client config, not from the provided
     * instance it references; the result is 0 when the config or the version is missing.
     */
    @Override
    public long getMajorVersion()
    {
      ISdClientConfig clientCfg = getClientConfig();
      return isMajorVersionValid() ? clientCfg.getClientServiceMajorVersion() : 0L;
    }

    @Override
    public boolean isMajorVersionValid()
    {
      ISdClientConfig clientCfg = getClientConfig();
      return clientCfg != null && clientCfg.isClientServiceMajorVersionValid();
    }

    @Override
    public long getMinorVersion()
    {
      ISdClientConfig clientCfg = getClientConfig();


      return isMinorVersionValid() ? clientCfg.getClientServiceMinorVersion() : 0L;
    }

    @Override
    public boolean isMinorVersionValid()
    {
      ISdClientConfig clientCfg = getClientConfig();
      return clientCfg != null && clientCfg.isClientServiceMinorVersionValid();
    }

    private ISdClientConfig getClientConfig()
    {
      return pickFirstValid().getSdClientConfig();
    }

    /**
     * Returns fixed answers: auto require off, no version driven find behavior, and no blocked
     * versions, with every validity flag false.
     */
    @Override
    public boolean getAutoRequire()
    {
      return false;
    }

    @Override
    public boolean isAutoRequireValid()
    {
      return false;
    }

    @Override
    public String getVersionDrivenFindBehavior()
    {
      return null;
    }

    @Override
    public boolean isVersionDrivenFindBehaviorValid()
    {
      return  false;
    }

    @Override
    public Set<SdInstanceHelper.ISomeIpServiceVer> getBlockedVersions()
    {
      return Collections.emptySet();
    }

  } // end of class LegacyConsumedServiceInst

  //
  // SdServerCfg
  //

  private static class LegacySdServerCfg
    implements SdInstanceHelper.ISdServerCfg
  {
    /**
     * Wraps a server config that is never null, because the creating code only wraps non-null
     * configs. Numeric getters return 0 when their validity flag is false, and the delay objects
     * are passed through unchanged.
     */
    private final ISdServerConfig m_cfg;

    public LegacySdServerCfg(ISdServerConfig cfg)
    {
      m_cfg = cfg;
    }

    @Override
    public double getOfferCyclicDelay()
    {
      return isOfferCyclicDelayValid() ? m_cfg.getOfferCyclicDelay() : 0.0d;
    }

    @Override
    public boolean isOfferCyclicDelayValid()
    {
      return m_cfg.isOfferCyclicDelayValid();
    }

    @Override
    public long getTtl()
    {
      return isTtlValid() ? m_cfg.getTtl() : 0L;
    }

    @Override
    public boolean isTtlValid()
    {
      return m_cfg.isTtlValid();
    }

    @Override
    public IRequestResponseDelay getRequestResponseDelay()
    {
      return m_cfg.getRequestResponseDelay();
    }

    @Override
    public IInitialSdDelayConfig getInitialOfferBehavior()
    {
      return m_cfg.getInitialOfferBehavior();
    }

  } // end of class LegacySdServerCfg

  //
  // SdClientCfg
  //

  private static class LegacySdClientCfg
    implements SdInstanceHelper.ISdClientCfg
  {
    /**
     * Wraps a client config that is never null, following the same zero-when-invalid rule as the
     * server adapter.
     */
    private final ISdClientConfig m_cfg;

    public LegacySdClientCfg(ISdClientConfig cfg)
    {
      m_cfg = cfg;
    }

    @Override
    public long getTtl()
    {
      return isTtlValid() ? m_cfg.getTtl() : 0L;
    }

    @Override
    public boolean isTtlValid()
    {
      return m_cfg.isTtlValid();
    }

    @Override
    public IRequestResponseDelay getRequestResponseDelay()
    {
      return m_cfg.getRequestResponseDelay();
    }

    @Override
    public IInitialSdDelayConfig getInitialFindBehavior()
    {
      return m_cfg.getInitialFindBehavior();
    }

    /**
     * The subscribe retry settings are not read from the config; both of them report invalid with
     * a value of 0.
     */
    @Override
    public long getSubscribeEventGroupRetryMax()
    {
      return 0;
    }

    @Override
    public boolean isSubscribeEventGroupRetryMaxValid()
    {
      return false;
    }

    @Override
    public double getSubscribeEventGroupRetryDelay()
    {
      return 0;
    }

    @Override
    public boolean isSubscribeEventGroupRetryDelayValid()
    {
      return false;
    }

  } // end of class LegacySdClientCfg

  //---------
  //-- creating a sd endpoint from a pdu and a soadsoconn group
  //------

  public static Collection<SdInstanceHelper.IAppEndpoint>
  createSdEntities(SoAdSocketCollector.SoConnInfo soConnInfo,
                   IEthernetPhysicalChannel ch,
                   Optional<IEthernetCommunicationController> cc,
                   APIOperationStatus status)
  {
    // Keeps and wraps the groups for this channel and controller, then pairs and merges them into
    // endpoints. The status collects the reports about duplicate keys.
    LinkedList<SocketAddressAndBundle> socketAddrsAndBundles = getSocketAddressAndBundles(
          soConnInfo, ch, cc);
    return getMergedApplicationEndPoints(socketAddrsAndBundles, status);
  }

  //
  // from soadsoconninfo to a list with socket addresses and bundles
  //

  private static LinkedList<SocketAddressAndBundle>
  getSocketAddressAndBundles(SoAdSocketCollector.SoConnInfo soConnInfo,
                             IEthernetPhysicalChannel ch,
                             Optional<IEthernetCommunicationController> cc)
  {
    // Keeps the groups that SdInstanceHelper.isSoAdSoConnGroupBelongingToVLANAndCC accepts for the
    // channel and optional controller, in the order SoConnInfo supplies them.
    LinkedList<SocketAddressAndBundle> socketConnAndBundleList = new LinkedList<>();
    // FILTER : get only the soadsoconngroups that fit the controller and the vlan
    Collection<SoAdSocketCollector.SoAdSoConnGroup>
    soConnGroups = AbstractInstanceFilter.apply(
                     new AbstractInstanceFilter<SoAdSocketCollector.SoAdSoConnGroup>() {
                       @Override
                       public boolean retainInst(SoAdSocketCollector.SoAdSoConnGroup inst)
                       {
                         return SdInstanceHelper
                                .isSoAdSoConnGroupBelongingToVLANAndCC(inst, ch, cc);
                       }
                     },
                     soConnInfo.getSoConnGroups());
    // create a list of socket addresses and bundles
    for (SoAdSocketCollector.SoAdSoConnGroup soConnGroup : soConnGroups) {
      socketConnAndBundleList.add(new SocketAddressAndBundle(soConnGroup));
    }
    return socketConnAndBundleList;
  }


  //
  // merge the udp and tcp bundles into application endpoints
  //

  private static Collection<SdInstanceHelper.IAppEndpoint>
  getMergedApplicationEndPoints(LinkedList<SocketAddressAndBundle> socketAddrBundles,
                                APIOperationStatus status)
  {
    Collection<SdInstanceHelper.IAppEndpoint> ret = new LinkedList<>();
    // split the Udp and other socket bundles
    Pair<Collection<SocketAddressAndBundle>, Collection<SocketAddressAndBundle>>
    udpTcpOtherSocketAddrBundles = AbstractInstanceFilter.split(
                                     new AbstractInstanceFilter<SocketAddressAndBundle>() {
                                       @Override
                                       public boolean retainInst(SocketAddressAndBundle inst)
                                       {
                                         // Matches the protocol name exactly and is
                                         // case-sensitive; every other value, "Tcp" or not, goes
                                         // to the second collection.
                                         return "Udp".equals(inst.getProtocolName());
                                       }
                                     },
                                     socketAddrBundles);
    Collection<SocketAddressAndBundle>
    udpSocketAddrBundles = udpTcpOtherSocketAddrBundles.getFirst();
    Collection<SocketAddressAndBundle>
    tcpUndefSocketAddrBundles = udpTcpOtherSocketAddrBundles.getLast();

    // These maps are shared by every endpoint of this call, so a key claimed by an earlier
    // endpoint is reported when a later one reuses it. UDP bundles are processed before unmatched
    // TCP ones, so UDP claims win.
    Map<ServiceKey, String> foundPSIsWithKeys = new LinkedHashMap<>();
    Map<ServiceKey, String> foundCSIsWithKeys = new LinkedHashMap<>();

    // Built from all bundles of both transports, so lookups can find groups on either side.
    LinkedHashMap<SoAdSocketCollector.SocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
    localAddrToSoConnGroup = getLocalAddressToSoConnGroupMap(socketAddrBundles);

    // we merge pairs of udp bundles with tcp bundles, if their socket atributes allow that
    for (SocketAddressAndBundle udpSocketAddrBundle : udpSocketAddrBundles) {
      // Only non-UDP bundles that have not been matched yet are searched.
      SocketAddressAndBundle
      tcpSocketAddrBundle = getMatchingTcpSocketAddressAndBundle(udpSocketAddrBundle,
                            tcpUndefSocketAddrBundles);
      ret.add(new LegacyAppEndpoint(udpSocketAddrBundle, tcpSocketAddrBundle,
                                    localAddrToSoConnGroup,
                                    foundPSIsWithKeys, foundCSIsWithKeys, status));
      if (tcpSocketAddrBundle != null) {
        // Removing the match keeps a TCP bundle from pairing with a second UDP bundle and from
        // also becoming a TCP-only endpoint below.
        tcpUndefSocketAddrBundles.remove(tcpSocketAddrBundle);
      }
    }
    // if there are tcp bundles not assigned to any udp ones, they added directly
    for (SocketAddressAndBundle tcpSocketAddrBundle : tcpUndefSocketAddrBundles) {
      // Bundles left here include any whose protocol is neither "Udp" nor "Tcp", and all of them
      // are treated as the TCP side.
      ret.add(new LegacyAppEndpoint(null,
                                    tcpSocketAddrBundle, localAddrToSoConnGroup,
                                    foundPSIsWithKeys, foundCSIsWithKeys, status));
    }
    return ret;
  }


  //
  // remapping a list of  socket addresses and bundles to a map from local socket addresses
  // to socket bundles
  //

  private static LinkedHashMap<SoAdSocketCollector.SocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
  getLocalAddressToSoConnGroupMap(LinkedList<SocketAddressAndBundle> socketAddressAndBundles)
  {
    // Keyed by each group's local address; when two groups share an address, the later one in the
    // list overwrites the earlier.
    LinkedHashMap<SoAdSocketCollector.SocketAddress, SoAdSocketCollector.SoAdSoConnGroup>
    ret = new LinkedHashMap<>();
    for (SocketAddressAndBundle socketAddrAndBundle : socketAddressAndBundles) {
      SoAdSocketCollector.SoAdSoConnGroup
      group = socketAddrAndBundle.getSoConnGroup();
      ret.put(group.getLocalAddress(), group);
    }
    return ret;
  }

  //
  // searches the tcp bundle matching a udp bundle
  //

  private static SocketAddressAndBundle getMatchingTcpSocketAddressAndBundle(SocketAddressAndBundle udpSocketAddrAndBundle,
      Collection<SocketAddressAndBundle> tcpUndefSocketAddrBundles)
  {
    // Returns the first candidate in list order that passes every test: protocol "Tcp", the same
    // network endpoint object, the same client or server role, a matching port, and a shared
    // provided or consumed service key. The result is null when none passes. Because of
    // short-circuit evaluation, service keys are built only for candidates that pass the first
    // four checks.
    for (SocketAddressAndBundle tcpUndefSocketAddrBundle : tcpUndefSocketAddrBundles) {
      if ("Tcp".equals(tcpUndefSocketAddrBundle.getProtocolName())
          && udpSocketAddrAndBundle.isNetworkEndPointIdentical(tcpUndefSocketAddrBundle)
          && udpSocketAddrAndBundle.isClientServerRoleIdentical(tcpUndefSocketAddrBundle)
          && udpSocketAddrAndBundle.hasMatchingPort(tcpUndefSocketAddrBundle)
          && udpSocketAddrAndBundle.hasCommonServiceAndServiceInstanceIds(
            tcpUndefSocketAddrBundle)) {
        return tcpUndefSocketAddrBundle;
      }
    }
    return null;
  }

}
