package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstanceIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISoConnIpduIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISocketAdapterRoutingGroup;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.LegacySocketAdapterRoutingGroup;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.generated.operationstatus.SoAdModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.instancefilter.asr40.DefaultPduInstanceComparator;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.ServiceCollector;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEventHandler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IProvidedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ITcpTp;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ITcpUdpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposePdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Analyzes the topology and grouping of socket connections for SocketAdapter
 */
public class SoAdSocketCollector {

  /**
   * An empty Optional of this type means the routing groups give no decision.
   */
  private enum SdRouteRequirement {
    SD_REQUIRES_BUNDLE_ROUTE, SD_REQUIRES_SOCKET_ROUTE
  }

  /**
   * Only static members and nested classes are used.
   */
  private SoAdSocketCollector() {
    // not to be used
  }

  /**
   * A general-purpose PDU matching the "DoIP" info maps to FALSE; every other PDU maps to TRUE. A
   * FALSE result keeps a PDU from becoming a bundle route through isBundleRoute.
   */
  private static final SoAdPduTypeVisitor<Boolean> PDU_INFO_TO_FANOUT_VISITOR =
      new SoAdPduTypeVisitor<>(Arrays.asList(//
          new Pair<>(//
              new SoAdPduTypeVisitor.PduInfo(IGeneralPurposePdu.class, "DoIP", null), //
              Boolean.FALSE)),
          Boolean.TRUE);

  /**
   * Meaningful only after setBundleRoutes has marked the routes. Negated with
   * AbstractInstanceFilter.not, it selects the bundle routes instead.
   */
  private static final AbstractInstanceFilter<PduAndSocketConnInfo> FILTER_NO_BUNDLE_ROUTE =
      new AbstractInstanceFilter<PduAndSocketConnInfo>() {
        @Override
        public boolean retainInst(PduAndSocketConnInfo inst) {
          return !inst.isBundleRoute;
        }
      };

  /**
   * Small proxy for socketAddress
   */
  public static class SocketAddress {
    /**
     * Duplicate-free and in insertion order. The single-address getters read only the first
     * element, so the order in which addresses were collected matters.
     */
    private final Collection<ISocketAddress> sas;
    // Whether this is the remote address of a local multicast event-only address
    private final boolean isRemoteForAudiLocalMulticastEventOnlyAddress;

    public static SocketAddress create(ISocketAddress sa,
        boolean isRemoteForAudiLocalMulticastEventOnlyAddress) {
      // A null address yields an instance with no ISocketAddress; that instance counts as dynamic
      // and gets the short name "DynamicAddress".
      return sa == null ? new SocketAddress(isRemoteForAudiLocalMulticastEventOnlyAddress)
          : new SocketAddress(sa, isRemoteForAudiLocalMulticastEventOnlyAddress);
    }

    public static SocketAddress create(Collection<ISocketAddress> sas,
        boolean isRemoteForAudiLocalMulticastEventOnlyAddress) {
      return new SocketAddress(sas, isRemoteForAudiLocalMulticastEventOnlyAddress);
    }

    private SocketAddress(ISocketAddress sa, boolean isRemoteForAudiLocalMulticastEventOnlyAddress) {
      this(Arrays.asList(sa), isRemoteForAudiLocalMulticastEventOnlyAddress);
    }

    private SocketAddress(boolean isRemoteForAudiLocalMulticastEventOnlyAddress) {
      this(Collections.emptyList(), isRemoteForAudiLocalMulticastEventOnlyAddress);
    }

    private SocketAddress(Collection<ISocketAddress> otherSAs,
        boolean isRemoteForAudiLocalMulticastEventOnlyAddress) {
      // Copying into a LinkedHashSet drops duplicate ISocketAddresses while keeping the order of
      // the first occurrences.
      sas = new LinkedHashSet<>(otherSAs);
      this.isRemoteForAudiLocalMulticastEventOnlyAddress = isRemoteForAudiLocalMulticastEventOnlyAddress;
    }

    public Collection<ISocketAddress> getAllSAs() {
      return sas;
    }

    public IEthernetPhysicalChannel getVLAN() {
      return getValueOfFirstSocketAddressOrDefault(
          sa -> sa.getSoAdConfig().getEthernetPhysicalChannel(), null);
    }

    public String getProtocol() {
      return getValueOfFirstSocketAddressOrDefault(
          sa -> EthernetInfoCollector.getProtocolName(sa), null);
    }

    /**
     * With several ISocketAddresses and more than one distinct IP, null is returned, and equals
     * then treats this address as different from any other instance.
     */
    public String getIPAddress() {
      if (isRemoteForAudiLocalMulticastEventOnlyAddress) {
        Set<String> ipAddrsOfAudiRemoteAddrs =
            new LinkedHashSet<>(sas.stream().map(sa -> EthernetInfoCollector.getStaticIpAddress(sa))
                .collect(Collectors.toList()));
        // In case of a remote address of a local multicast event-only address, we use the IP
        // address as a decision criterion to distinguish between different such remote addresses.
        // If for all addresses forming such a remote address there is only one IP address, we
        // return this IP address. Otherwise we suppress this criterion by returning null here.
        return ipAddrsOfAudiRemoteAddrs.size() == 1 ? ipAddrsOfAudiRemoteAddrs.iterator().next()
            : null;
      }
      return getValueOfFirstSocketAddressOrDefault(
          sa -> EthernetInfoCollector.getStaticIpAddress(sa), null);
    }

    public Long getPort() {
      if (isRemoteForAudiLocalMulticastEventOnlyAddress) {
        Set<Long> portsOfAudiRemoteAddrs = new LinkedHashSet<>(sas.stream()
            .map(sa -> EthernetInfoCollector.getTpPort(sa)).collect(Collectors.toList()));
        // In case of a remote address of a local multicast event-only address, we use the port
        // number as a decision criterion to distinguish between different such remote addresses.
        // If for all addresses forming such a remote address there is only one port number, we
        // return this port number. Otherwise we suppress this criterion by returning null here.
        return portsOfAudiRemoteAddrs.size() == 1 ? portsOfAudiRemoteAddrs.iterator().next() : null;
      }
      return getValueOfFirstSocketAddressOrDefault(//
          sa -> EthernetInfoCollector.getTpPort(sa), null);
    }

    public ITcpUdpConfig getTcpUdpConfig() {
      return getValueOfFirstSocketAddressOrDefault(
          sa -> EthernetInfoCollector.getTcpUdpConfig(sa), null);
    }

    public Long getSocketFramePriority(Collection<IProvidedServiceInstance> psis,
        Collection<IConsumedEventGroup> cegs) {
      return getValueOfFirstSocketAddressOrDefault(//
          sa -> EthernetInfoCollector.getSocketFramePriority(sa, psis, cegs), null);
    }

    public INetworkEndpoint getNetworkEndPoint() {
      return getValueOfFirstSocketAddressOrDefault(//
          sa -> EthernetInfoCollector.getNepOfSocketAddress(sa), null);
    }

    /**
     * An empty address is never multicast.
     */
    public boolean isMulticastAddress() {
      return getValueOfFirstSocketAddressOrDefault(
          sa -> EthernetInfoCollector.isMulticastAddress(sa), Boolean.FALSE);
    }

    public String getShortName() {
      return getValueOfFirstSocketAddressOrDefault(//
          sa -> sa.getShortName(), "DynamicAddress");
    }

    /**
     * Compares by identity, and only against the first ISocketAddress.
     */
    public boolean representsISocketAddress(ISocketAddress addr) {
      return getValueOfFirstSocketAddressOrDefault(sa -> sa == addr, Boolean.FALSE);
    }

    /**
     * Check if this {@link SocketAddress} is created from sockets belonging to the given optional
     * CC and the given VLAN.
     *
     * @param optEthCC an (optional) {@link IEthernetCommunicationController}
     * @param vlan The {@link IEthernetPhysicalChannel} on which the sockets are allocated
     * @return whether the address is on the given VLAN and, if a CC is given, belongs to this CC
     */
    public boolean isSocketAddressOfCCAndVLAN(Optional<IEthernetCommunicationController> optEthCC,
        IEthernetPhysicalChannel vlan) {
      boolean ret = false;
      IEthernetPhysicalChannel vlanOfSocketAddress = this.getVLAN();
      IEthernetCommunicationController ethCC = optEthCC.orElse(null);
      // The VLAN is compared by identity. An empty address has a null VLAN, so it only matches a
      // null vlan. An empty optional skips the controller check.
      ret = vlanOfSocketAddress == vlan && (ethCC == null || isSocketAddressOfEthernetCC(ethCC));
      return ret;
    }

    private boolean isSocketAddressOfEthernetCC(IEthernetCommunicationController ethCC) {
      return getValueOfFirstSocketAddressOrDefault(
          sa -> EthernetInfoCollector.isSocketAddressOfEthernetCC(sa, ethCC), Boolean.FALSE);
    }

    /**
     * An empty address counts as dynamic. This sends sockets without a remote address down the
     * one-SoConn-per-socket path in getSocketConnections.
     */
    public boolean isIpAddressDynamic() {
      return getValueOfFirstSocketAddressOrDefault(
          sa -> EthernetInfoCollector.isIpAddressDynamic(sa), Boolean.TRUE);

    }

    public boolean isPortNumberDynamic() {
      Long portNumber = this.getPort();
      // Both a missing port and port 0 count as dynamic.
      return portNumber == null || portNumber == 0;
    }

    // Private methods
    private ISocketAddress getFirstSocketAddressOrNull() {
      return getValueOfFirstSocketAddressOrDefault(sa -> sa, null);
    }

    /**
     * Two addresses without any ISocketAddress are equal only when they are the same instance. So
     * in a hash map every dynamic or missing address stays its own key. If the first
     * ISocketAddress objects are identical, the addresses are equal. Otherwise VLAN is compared by
     * identity and protocol, IP and port by value, and a null in any of these makes them unequal.
     */
    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }

      boolean ret = false;
      if (other instanceof SocketAddress) {
        SocketAddress otherSocketAddr = (SocketAddress) other;
        ISocketAddress thisSocketAddress = this.getFirstSocketAddressOrNull();
        ISocketAddress otherSocketAddress = otherSocketAddr.getFirstSocketAddressOrNull();

        if (thisSocketAddress == null && otherSocketAddress == null) {
          ret = false;
        } else if (thisSocketAddress == otherSocketAddress) {
          ret = true;
        } else {
          ret = this.getVLAN() == otherSocketAddr.getVLAN()
              && notNullAndEqual(this.getProtocol(), otherSocketAddr.getProtocol())
              && notNullAndEqual(this.getIPAddress(), otherSocketAddr.getIPAddress())
              && notNullAndEqual(this.getPort(), otherSocketAddr.getPort());
        }
      }

      return ret;
    }

    @Override
    public String toString() {
      return getIPAddress() + "/" + getPort() + "/" + getProtocol();
    }

    /**
     * Built from the same four values that equals compares, with a null value counting as 0.
     * Because the terms are summed, field order does not change the result. For example, an
     * address with all four values null hashes to 17.
     */
    @Override
    public int hashCode() {
      int res = 17;
      res += 31 * getHashCodeFromValidObject(getVLAN());
      res += 31 * getHashCodeFromValidObject(getProtocol());
      res += 31 * getHashCodeFromValidObject(getIPAddress());
      res += 31 * getHashCodeFromValidObject(getPort());
      return res;
    }

    // Private methods
    private <T> boolean notNullAndEqual(T first, T last) {
      return first != null && first.equals(last);
    }

    private int getHashCodeFromValidObject(Object o) {
      return o != null ? o.hashCode() : 0;
    }

    /**
     * Scans for all services using this address and maps their routing groups to the service type.
     * 
     * @return map of routing groups using this socket's addresses to routing group service type
     */
    public Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> //
    getLegacyRoutingGroupToRoutingGroupTypeMap() {
      // Walks every ISocketAddress, not only the first, and assumes each has an application
      // endpoint. The first type recorded for a routing group wins, in this order: consumed
      // service instance, its event groups, provided service instance, then event handlers.
      Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> ret =
          new LinkedHashMap<>();
      for (ISocketAddress sa : sas) {
        final IApplicationEndpoint aep = sa.getApplicationEndpoint();
        for (IConsumedServiceInstance csi : aep.getConsumedServiceInstances().values()) {
          for (ISocketAdapterRoutingGroup rg : //
          LegacySocketAdapterRoutingGroup.createSocketAdapterRoutingGroups(//
              csi.getRoutingGroups())) {
            addTypeToRoutingGroup(rg,
                ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType.CONSUMED_SERVICE_INSTANCE,
                ret);
          }
          for (IConsumedEventGroup ceg : csi.getConsumedEventGroups().values()) {
            for (ISocketAdapterRoutingGroup rg : //
            LegacySocketAdapterRoutingGroup.createSocketAdapterRoutingGroups(//
                ceg.getRoutingGroups())) {
              addTypeToRoutingGroup(rg,
                  ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType.CONSUMED_EVENT_GROUP, ret);
            }
          }
        }

        for (IProvidedServiceInstance psi : aep.getProvidedServiceInstances().values()) {
          for (ISocketAdapterRoutingGroup rg : //
          LegacySocketAdapterRoutingGroup.createSocketAdapterRoutingGroups(//
              psi.getRoutingGroups())) {
            addTypeToRoutingGroup(rg,
                ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType.PROVIDED_SERVICE_INSTANCE,
                ret);
          }
          for (IEventHandler eh : SystemModelAdaptor.getEventHandlers(psi)) {
            for (ISocketAdapterRoutingGroup rg : //
            LegacySocketAdapterRoutingGroup.createSocketAdapterRoutingGroups(//
                eh.getRoutingGroups())) {
              addTypeToRoutingGroup(rg,
                  ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType.EVENT_HANDLER, ret);
            }
          }
        }
      }
      return ret;
    }

    private void addTypeToRoutingGroup(ISocketAdapterRoutingGroup rg,
        ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType rgType,
        Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> map) {
      // Keeps the type first recorded for a routing group.
      if (!map.containsKey(rg)) {
        map.put(rg, rgType);
      }
    }

    // Private methods

    private <T> T getValueOfFirstSocketAddressOrDefault(Function<ISocketAddress, T> f,
        T defaultValue) {
      // Only the first element is consulted; an empty address returns the given default.
      return sas.isEmpty() ? defaultValue : f.apply(sas.iterator().next());
    }
  }

  /**
   * Small proxy class to store a relation between PduInstance and Socket via PduTriggering.
   */
  public static class PduAndSocketConnInfo {
    /**
     * isBundleRoute stays false until setBundleRoutes sets it.
     */
    public final AbstractPduInstance pduInst;
    public final EthernetSocketInstance socketInst;

    /**
     * True, if this route is processed on the level of the socket connection group (bundle route)
     */
    public boolean isBundleRoute;

    public PduAndSocketConnInfo(AbstractPduInstance pduInst, EthernetSocketInstance socketInst) {
      this.pduInst = pduInst;
      this.socketInst = socketInst;
      this.isBundleRoute = false;
    }

    /**
     * Assumes the PDU's containment is a SocketContainment; otherwise getSoConnIpduIdentifier
     * returns null and this call throws NullPointerException.
     */
    private boolean isAggregatedServerRoute() {
      ISoConnIpduIdentifier scii = getSoConnIpduIdentifier();
      return socketInst.isHeaderIdAndPduTriggeringProcessedOnAllSocketsOfSoConnGroup(
          scii.getHeaderId(), scii.getPduTriggering());
    }

    private void setBundleRoute(boolean isBundleRoute) {
      this.isBundleRoute = isBundleRoute;
    }

    /**
     * Returns null unless the containment is a SocketContainment.
     */
    public ISoConnIpduIdentifier getSoConnIpduIdentifier() {
      ISoConnIpduIdentifier ret = null;
      AbstractContainment containment = pduInst.getContainment();

      if (containment instanceof SocketContainment) {
        // Get the appropriate ISoConnIpduIdentifier containing header id and routing groups
        ret = ((SocketContainment) containment).getSoConnIPduIdentifier();
      }
      return ret;
    }

    @Override
    public String toString() {
      ISoConnIpduIdentifier scii = getSoConnIpduIdentifier();
      StringBuilder b = new StringBuilder("[");
      b.append(pduInst.toString()).append(", ")//
          .append(scii.isHeaderIdValid() ? scii.getHeaderId() : "-1");
      b.append(", ").append(socketInst.toString()).append("]");
      return b.toString();
    }
  }

  /**
   * A grouping of {@link SoAdSoConn} instances
   */
  public static class SoConnInfo {
    private final LinkedList<SoAdSoConnGroup> m_soConnGroups;

    /**
     * The groups must exist before setBundleRoutes runs, because the routing-group map and the
     * bundle marks are both read from m_soConnGroups.
     */
    private SoConnInfo(DatagramInstanceCollector dic, ServiceCollector sc, INameMangler nm,
        APIOperationStatus status) {
      this.m_soConnGroups = getSoAdSoConnGroups(dic, sc, nm, status);
      setBundleRoutes();
    }

    /**
     * One group per local address. Addresses without a network endpoint are reported in the status
     * and skipped, and groups that end up with no SoConn are dropped.
     */
    private LinkedList<SoAdSoConnGroup> getSoAdSoConnGroups(DatagramInstanceCollector dic,
        ServiceCollector sc, INameMangler nm, APIOperationStatus status) {
      final LinkedList<SoAdSoConnGroup> ret = new LinkedList<>();
      Map<SocketAddress, Collection<EthernetSocketInstance>> grped =
          groupByLocalAddress(dic.getEthernetSockets());
      for (SocketAddress localAddr : grped.keySet()) {
        if (localAddr.getNetworkEndPoint() != null) {
          final Collection<EthernetSocketInstance> socketInstsByLocalAddr = grped.get(localAddr);
          // Check if we have a dynamic local IP address
          if (localAddr.isIpAddressDynamic()) {
            // group by bundle path to split dynamic usage of the IP address between different
            // paths (eg Bundle & Channel)
            Map<String, Collection<EthernetSocketInstance>> grpedByBundle =
                AbstractInstanceGrouper.group(
                    new AbstractInstanceGrouper<String, EthernetSocketInstance>() {
                      @Override
                      public String getGroup(EthernetSocketInstance inst) {
                        return inst.getPathToBundle();
                      }
                    }, socketInstsByLocalAddr);
            // Add grouped data items as SoConGroup in this case also grouped by same paths
            final int numberOfUsesOfNEP = grpedByBundle.keySet().size();
            for (String bundle : grpedByBundle.keySet()) {
              final SoAdSoConnGroup grp = new SoAdSoConnGroup(localAddr, numberOfUsesOfNEP,
                  grpedByBundle.get(bundle), nm, dic, sc);
              if (!grp.getSoConns().isEmpty()) {
                ret.add(grp);
              }
            }
          } else {
            // Add grouped data items as standard SoConGroup
            final SoAdSoConnGroup grp =
                new SoAdSoConnGroup(localAddr, 1, socketInstsByLocalAddr, nm, dic, sc);
            if (!grp.getSoConns().isEmpty()) {
              ret.add(grp);
            }
          }
        } else {
          status.addStatus(SoAdModelTransformerOperationStatus
              .LOCAL_SOCKET_ADDRESS_NO_VALID_ENDPOINT(localAddr.getShortName()));
        }
      }
      return ret;
    }

    /**
     * putAll overwrites existing entries, so a service type found on a SoConn replaces the legacy
     * type from the local address, and later groups replace earlier ones for the same routing
     * group.
     */
    private Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> //
    getRoutingGroupToRoutingGroupTypeMap() {
      final Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> ret =
          new LinkedHashMap<>();
      // Collect all routing groups from systemdesc to allow rewriting of instance routing groups
      for (SoAdSoConnGroup soConnGroup : m_soConnGroups) {
        ret.putAll(soConnGroup.getLocalAddress().getLegacyRoutingGroupToRoutingGroupTypeMap());
        for (SoAdSoConn soConn : soConnGroup.getSoConns()) {
          ret.putAll(soConn.getServiceRoutingGroupToRoutingGroupTypeMap());
        }
      }
      return ret;
    }

    /**
     * Get list of grouped sockets for each ECU
     */
    public LinkedList<SoAdSoConnGroup> getSoConnGroups() {
      return m_soConnGroups;
    }

    /**
     * Collect all routes from {@link SoAdSoConn} to {@link AbstractPduInstance} instances for
     * transmitting PDUs over socket configurations. (For PduR association of PDU &lt;-&gt; socket)
     * 
     * This function actually does not consider any bundles. This is done AFTER the results are
     * retrieved. All callers of this function have to consider bundle routes, separately.
     */
    public Map<AbstractPduInstance, LinkedList<Pair<SoAdSoConn, ISoConnIpduIdentifier>>> getTxRoutesOfSockets() {
      // Relies on the bundle marks set by setBundleRoutes in the constructor. A route is kept only
      // if its identifier is processed for the kind of the remote address (multicast or unicast).
      // PDUs comparing equal under DefaultPduInstanceComparator share one list.
      final TreeMap<AbstractPduInstance, LinkedList<Pair<SoAdSoConn, ISoConnIpduIdentifier>>> ret =
          new TreeMap<>(DefaultPduInstanceComparator.INSTANCE);
      for (SoAdSoConnGroup soConnGroup : m_soConnGroups) {
        for (SoAdSoConn soConn : soConnGroup.getSoConns()) {
          for (PduAndSocketConnInfo pduAndSoConnInfo : AbstractInstanceFilter
              .apply(FILTER_NO_BUNDLE_ROUTE, soConn.getPduRoutes())) {
            boolean isProcessed =
                isNonBundleSoConnIpduIdentSentReceivedbyRemoteAddress(
                    pduAndSoConnInfo.getSoConnIpduIdentifier(), soConn.getRemoteAddress());
            // NOTE!!!: bundle routes are marked in #setBundleRoutes()
            if (isProcessed) {
              LinkedList<Pair<SoAdSoConn, ISoConnIpduIdentifier>> list = null;
              if (ret.containsKey(pduAndSoConnInfo.pduInst)) {
                list = ret.get(pduAndSoConnInfo.pduInst);
              } else {
                list = new LinkedList<>();
                ret.put(pduAndSoConnInfo.pduInst, list);
              }
              list.add(new Pair<>(soConn, pduAndSoConnInfo.getSoConnIpduIdentifier()));
            }
          }
        }
      } /* for (final SoAdSoConnGroup soConnGroup : m_soConnGroups) */
      return ret;
    }

    /**
     * Collect all group routes from {@link SoAdSoConnGroup} to {@link AbstractPduInstance}
     * instances for transmitting PDUs over socket configurations. (For PduR association of PDU
     * &lt;-&gt; socketGroup)
     *
     * This function only considers bundle routes, since these have to be handled in a special way,
     * the non-bundle routes are handled in #getTxRoutesOfSockets().
     *
     * Note: Also ECUs with only client role create SoConnGroups. For now, the "server sockets" of
     * these groups are not configured, but it seems safer to consider these groups here as well.
     * Otherwise, bundle routes for these groups would be transformed to non-bundle routes.
     * 
     * @return map of PDU instances to the socket connection group and the identifiers of their
     *         bundle routes
     */
    public Map<AbstractPduInstance, Pair<SoAdSoConnGroup, Collection<ISoConnIpduIdentifier>>> getTxGroupRoutesOfSockets() {
      // The first group that yields a PDU owns its entry. Identifiers found later for the same PDU
      // are appended to that entry's collection, even when they come from another group. The
      // TreeMap keys PDUs by DefaultPduInstanceComparator, so PDUs comparing equal share one
      // entry.
      final TreeMap<AbstractPduInstance, Pair<SoAdSoConnGroup, Collection<ISoConnIpduIdentifier>>> ret =
          new TreeMap<>(DefaultPduInstanceComparator.INSTANCE);
      for (SoAdSoConnGroup soConnGroup : m_soConnGroups) {
        for (SoAdSoConn soConn : soConnGroup.getSoConns()) {
          for (PduAndSocketConnInfo pduAndSoConnInfo : AbstractInstanceFilter
              .apply(AbstractInstanceFilter.not(FILTER_NO_BUNDLE_ROUTE), soConn.getPduRoutes())) {
            if (!ret.containsKey(pduAndSoConnInfo.pduInst)) {
              Collection<ISoConnIpduIdentifier> sciis = new LinkedList<>();
              sciis.add(pduAndSoConnInfo.getSoConnIpduIdentifier());
              ret.put(pduAndSoConnInfo.pduInst, new Pair<>(soConnGroup, sciis));
            } else {
              Collection<ISoConnIpduIdentifier> sciis = ret.get(pduAndSoConnInfo.pduInst).getLast();
              sciis.add(pduAndSoConnInfo.getSoConnIpduIdentifier());
            }
          }
        }
      } /* for (final SoAdSoConnGroup soConnGroup : m_soConnGroups) */
      return ret;
    }

    /**
     * Whether local address is multicast address (statically configured in case of EG-only CSIs or
     * set to a dynamic multicast address by SD).
     */
    public static boolean isLocalAddressStaticMulticastOrDynamicMulticastSetBySd(
        SoAdSoConnGroup soConnGroup) {
      boolean isStaticMulticast = soConnGroup.getLocalAddress().isMulticastAddress();
      boolean isDynamicMulticastSetBySd =
          soConnGroup.getLocalTcpIpAddr().isDynamicMulticastSetBySd;
      return isStaticMulticast || isDynamicMulticastSetBySd;
    }

    /**
     * Collect all routes from {@link AbstractPduInstance} to {@link SoAdSoConn} instances for
     * receiver PDUs over socket configurations. (For PduR association of PDU &lt;-&gt; socket)
     * 
     * This function actually does not consider any bundles. This is done AFTER the results are
     * retrieved. All callers of this function have to consider bundle routes, separately.
     *
     * @return map, where the keys are pairs of {@link SoAdSoConn} and header IDs (null means no
     *         valid header ID)
     */
    public Map<Pair<SoAdSoConn, Long>, LinkedList<AbstractPduInstance>> getRxRoutesOfSockets() {
      // Each key combines a SoConn with the header ID, which is null when the identifier has no
      // valid header ID.
      final Map<Pair<SoAdSoConn, Long>, LinkedList<AbstractPduInstance>> ret = new LinkedHashMap<>();
      for (SoAdSoConnGroup soConnGroup : m_soConnGroups) {
        for (SoAdSoConn soConn : soConnGroup.getSoConns()) {
          for (PduAndSocketConnInfo pduAndSoConnInfo : AbstractInstanceFilter
              .apply(FILTER_NO_BUNDLE_ROUTE, soConn.getSocketRoutes())) {
            boolean isProcessed =
                isNonBundleSoConnIpduIdentSentReceivedbyRemoteAddress(
                    pduAndSoConnInfo.getSoConnIpduIdentifier(), soConn.getRemoteAddress());
            // NOTE!!!: bundle routes are marked in #setBundleRoutes()
            if (isProcessed) {
              ISoConnIpduIdentifier scii = pduAndSoConnInfo.getSoConnIpduIdentifier();
              Long headerId = scii.isHeaderIdValid() ? scii.getHeaderId() : null;
              final Pair<SoAdSoConn, Long> key = new Pair<>(soConn, headerId);
              LinkedList<AbstractPduInstance> list = null;
              if (ret.containsKey(key)) {
                list = ret.get(key);
              } else {
                list = new LinkedList<>();
                ret.put(key, list);
              }
              list.add(pduAndSoConnInfo.pduInst);
            }
          }
        }
      } /* for (final SoAdSoConnGroup soConnGroup : m_soConnGroups) */
      return ret;
    }

    /**
     * Collect all group routes from {@link AbstractPduInstance} to {@link SoAdSoConnGroup}
     * instances for receiver PDUs over socket configurations. (For PduR association of PDU
     * &lt;-&gt; socketGroup)
     *
     * Note: Also ECUs with only client role create SoConnGroups. For now, the "server sockets" of
     * these groups are not configured, but it seems safer to consider these groups here as well.
     * Otherwise, bundle routes for these groups would be transformed to non-bundle routes.
     *
     * @return map, where the keys are pairs of {@link SoAdSoConnGroup} and header IDs (null means
     *         no valid header ID)
     */
    public Map<Pair<SoAdSoConnGroup, Long>, TreeSet<AbstractPduInstance>> getRxBundleRoutesOfSockets() {
      // Unlike getRxRoutesOfSockets, bundle routes are not checked against the remote
      // multicast/unicast flags. The comparator-based TreeSet stores PDUs comparing equal only
      // once per group and header ID.
      final Map<Pair<SoAdSoConnGroup, Long>, TreeSet<AbstractPduInstance>> ret =
          new LinkedHashMap<>();
      for (SoAdSoConnGroup soConnGroup : m_soConnGroups) {
        for (SoAdSoConn soConn : soConnGroup.getSoConns()) {
          for (PduAndSocketConnInfo pduAndSoConnInfo : AbstractInstanceFilter
              .apply(AbstractInstanceFilter.not(FILTER_NO_BUNDLE_ROUTE), soConn.getSocketRoutes())) {
            ISoConnIpduIdentifier scii = pduAndSoConnInfo.getSoConnIpduIdentifier();
            Long headerId = scii.isHeaderIdValid() ? scii.getHeaderId() : null;
            final Pair<SoAdSoConnGroup, Long> key = new Pair<>(soConnGroup, headerId);
            TreeSet<AbstractPduInstance> tgtSet = null;
            if (ret.containsKey(key)) {
              tgtSet = ret.get(key);
            } else {
              tgtSet = new TreeSet<>(DefaultPduInstanceComparator.INSTANCE);
              ret.put(key, tgtSet);
            }
            if (!tgtSet.contains(pduAndSoConnInfo.pduInst)) {
              tgtSet.add(pduAndSoConnInfo.pduInst);
            }
          }
        }
      } /* for (final SoAdSoConnGroup soConnGroup : m_soConnGroups) */
      return ret;
    }

    /**
     * Whether the TCP configuration of the local address of any socket connection group requires
     * TCP keep-alives
     */
    public boolean needsTcpKeepAliveEnabled() {
      // Only TCP configurations are checked, and the scan stops at the first one needing
      // keep-alives.
      boolean ret = false;

      for (SoAdSoConnGroup soConnGroup : m_soConnGroups) {
        final SocketAddress addr = soConnGroup.getLocalAddress();
        final ITcpUdpConfig tuConfig = addr.getTcpUdpConfig();
        if (tuConfig instanceof ITcpTp) {
          if (EthernetInfoCollector.needsTcpKeepAlivesEnabled((ITcpTp) tuConfig)) {
            ret = true;
            break;
          }
        }
      } /* for (final SoAdSoConnGroup soConnGroup : m_soConnGroups) */
      return ret;
    }

    /**
     * Iterates over all {@link SoAdSoConnGroup#getSoConns()} and marks their bundle routes
     */
    private void setBundleRoutes() {
      // In some use cases we have to consider given routing groups for bundle routes.
      final Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> rgToRGTypeMap =
          getRoutingGroupToRoutingGroupTypeMap();
      // Topology decides first: the route is a bundle route if it is an aggregated server route on
      // a server group, or if every SoConn of the group processes it. A decision from the routing
      // groups, when present, overrides that. Example: a route found on all 3 SoConns whose
      // routing groups map only to PROVIDED_SERVICE_INSTANCE ends up as a socket route.
      for (SoAdSoConnGroup soConnGroup : m_soConnGroups) {
        boolean isServer = soConnGroup.isServer();
        for (SoAdSoConn soConn : soConnGroup.getSoConns()) {
          for (PduAndSocketConnInfo route : soConn.getAllRoutes()) {

            // && binds tighter than ||, so the server check applies only to the aggregated-server
            // part.
            boolean isBundleRoute = route.isAggregatedServerRoute() && isServer
                || isBundleRoute(soConnGroup, route);
            ISoConnIpduIdentifier scii = route.getSoConnIpduIdentifier();
            Optional<SdRouteRequirement> doRGsRequireSocketOrBundleRoute =
                doRoutingGroupsRequireBundleRoute(scii.getRoutingGroups(), rgToRGTypeMap);

            if (doRGsRequireSocketOrBundleRoute.isPresent()) {
              isBundleRoute =
                  doRGsRequireSocketOrBundleRoute.get() == SdRouteRequirement.SD_REQUIRES_BUNDLE_ROUTE;
            }

            route.setBundleRoute(isBundleRoute);
          } /* for (final PduAndSocketConnInfo route : soConn.getAllRoutes()) */
        } /* for (final SoAdSoConn soConn : soConnGroup.getSoConns()) */
      } /* for (final SoAdSoConnGroup soConnGroup : m_soConnGroups) */
    }

    /**
     * Scan for given routing groups to query for SD-handled service type. IPDUs of routing groups
     * of a provided service instance require socket routes, IPDUs of routing groups of any other
     * single service type require SoAd-bundle routes.
     * 
     * @param rgs collection of routing groups used by ISoConnIpduIdentifier
     * @param rgToRGTypeMap known map of all routing groups to their corresponding
     *        SoAdRoutingGroupServiceType types. See {@link #getRoutingGroupToRoutingGroupTypeMap()}
     * @return an {@link Optional} indicating whether the routing groups require socket routes,
     *         bundle routes or whether no decision can be made based on the routing groups
     */
    private Optional<SdRouteRequirement> doRoutingGroupsRequireBundleRoute(
        Collection<ISocketAdapterRoutingGroup> rgs,
        Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> //
        rgToRGTypeMap) {

      // Routing groups absent from the map are ignored. If no type or more than one type is found,
      // the result is empty and the topology decision stands. Examples: {CONSUMED_EVENT_GROUP}
      // gives a bundle route, {PROVIDED_SERVICE_INSTANCE} gives a socket route, and
      // {PROVIDED_SERVICE_INSTANCE, EVENT_HANDLER} gives no decision.
      Optional<SdRouteRequirement> ret = Optional.empty();
      Set<SoAdRoutingGroupServiceType> rgTypesOfRGs = new LinkedHashSet<>();

      // Collect all routing groups types required by the given routing groups
      for (ISocketAdapterRoutingGroup rg : rgs) {
        if (rgToRGTypeMap.containsKey(rg)) {
          rgTypesOfRGs.add(rgToRGTypeMap.get(rg));
        }
      }

      if (rgTypesOfRGs.size() == 1) {
        // There is only one single routing group type required by the given routing groups
        SoAdRoutingGroupServiceType rgType = rgTypesOfRGs.iterator().next();
        ret = rgType == SoAdRoutingGroupServiceType.PROVIDED_SERVICE_INSTANCE
            ? Optional.of(SdRouteRequirement.SD_REQUIRES_SOCKET_ROUTE)
            : Optional.of(SdRouteRequirement.SD_REQUIRES_BUNDLE_ROUTE);
      }
      return ret;
    }

    /**
     * Determine whether a PDU triggering is part of a bundle route, i.e. whether this route is
     * processed by more than one SoConn of a given SoConnGroup and must therefore be processed on
     * the group level.
     * 
     * @param soConnGroup a {@link SoAdSoConnGroup} containing SoConns and thus sockets that belong
     *        together. SocketRoutes can either be unique for a socket (connection exclusive) or be
     *        handled by more than the one, in this case it is a "bundle route".
     * @param socketRoute the {@link PduAndSocketConnInfo}
     */
    private boolean isBundleRoute(SoAdSoConnGroup soConnGroup, PduAndSocketConnInfo socketRoute) {
      // A group with a single SoConn never has a bundle route from topology alone; only routing
      // groups or the aggregated-server rule can make one.
      int numberOfSoConns = soConnGroup.getSoConns().size();
      return numberOfSoConns > 1//
          && getNumberOfProcessingSoConns(soConnGroup, socketRoute) == numberOfSoConns//
          && isFanOutFanInAllowedForPduType(socketRoute);
    }

    private boolean isFanOutFanInAllowedForPduType(PduAndSocketConnInfo socketRoute) {
      return PDU_INFO_TO_FANOUT_VISITOR.get(socketRoute.pduInst);
    }

    /**
     * For a given PDU triggering that is used for this {@link SoAdSoConnGroup} this method
     * determines how many socket routes of this route:trg exist in this route:trg -> soConnGroup
     * association.
     *
     * If the result equals the number of SoConns inside the group, this route:trg is processed by
     * the complete group and is thus a "bundle route"
     * 
     * @param soConnGroup a {@link SoAdSoConnGroup} containing SoConns and thus sockets that belong
     *        together. SocketRoutes can either be unique for a socket (connection exclusive) or be
     *        handled by more than the one, in this case it is a "bundle route".
     * @param socketRoute the {@link PduAndSocketConnInfo}
     */
    private int getNumberOfProcessingSoConns(SoAdSoConnGroup soConnGroup,
        PduAndSocketConnInfo socketRoute) {
      // Each SoConn is counted at most once because of the break. Routes match by header ID
      // (invalid IDs become -1) and by identity of the PDU triggering, searched among routes of
      // the same direction as the given route. Example: a triggering present on all 3 SoConns of a
      // group yields 3, which equals the group size.
      ISoConnIpduIdentifier scii = socketRoute.getSoConnIpduIdentifier();
      long headerId = getHeaderId(scii);
      IPduTriggering trg = scii.getPduTriggering();

      int processingSoConns = 0;
      for (SoAdSoConn soConn : soConnGroup.getSoConns()) {
        for (PduAndSocketConnInfo pduAndSoConnInfo2 : //
        CommunicationDirectionType.OUT == socketRoute.pduInst.getDirection()
            ? soConn.getPduRoutes() : soConn.getSocketRoutes()) {
          ISoConnIpduIdentifier scii2 = pduAndSoConnInfo2.getSoConnIpduIdentifier();
          long headerId2 = getHeaderId(scii2);
          IPduTriggering trg2 = scii2.getPduTriggering();

          if (headerId == headerId2 && trg == trg2) {
            processingSoConns++;
            break;
          }
        }
      }
      return processingSoConns;
    }

    private long getHeaderId(ISoConnIpduIdentifier scii) {
      // -1 stands for an invalid header ID, so two invalid IDs compare as equal in
      // getNumberOfProcessingSoConns.
      return scii.isHeaderIdValid() ? scii.getHeaderId() : -1;
    }

    /**
     * Local addresses are deduplicated by mangled name. A later group with the same name replaces
     * the value but keeps the position of the first one in the LinkedHashMap.
     */
    public Collection<TcpIpLocalAddr> getTcpIpLocalAddrs() {
      LinkedHashMap<String, TcpIpLocalAddr> uniqueShortNameNEPs = new LinkedHashMap<>();
      for (SoAdSoConnGroup grp : getSoConnGroups()) {
        final TcpIpLocalAddr tcpIpLocalAddr = grp.getLocalTcpIpAddr();
        uniqueShortNameNEPs.put(tcpIpLocalAddr.mangledName, tcpIpLocalAddr);
      }
      return uniqueShortNameNEPs.values();
    }

    /**
     * A multicast remote address needs the identifier's remote-multicast flag; any other remote
     * address needs its remote-unicast flag.
     */
    private boolean isNonBundleSoConnIpduIdentSentReceivedbyRemoteAddress(
        ISoConnIpduIdentifier scii, SocketAddress remoteAddress) {
      // If the remote address is multicast, processed on remote multicast must be true.
      // Otherwise processed on remote unicast must be true
      return remoteAddress.isMulticastAddress() ? scii.isProcessedForRemoteMulticast()
          : scii.isProcessedForRemoteUnicast();
    }
  }

  /**
   * {@link SoAdSoConnGroup} is a group of {@link SoAdSoConn} sharing the same local
   * {@link SocketAddress}.
   */
  public static class SoAdSoConnGroup {
    /**
     * Fixed header sizes in bytes, added to the PDU length when checking for fragmentation.
     */
    private static final long IPV4_HEADER_LENGTH = 20;
    private static final long IPV6_HEADER_LENGTH = 40;
    private static final long UDP_HEADER_LENGTH = 8;

    private final SocketAddress m_localAddress;
    private final LinkedList<SoAdSoConn> m_soAdSocketConnections;
    private final EthernetSocketInstance m_serverSocketInst;
    private final TcpIpLocalAddr m_localTcpIpAddr;
    private final Collection<IProvidedServiceInstance> psisOfLocalAddress;
    private final Collection<IConsumedEventGroup> cegsOfLocalAddress;
    private final String m_mangledName;

    /**
     * socketInsts must not be empty, and the local address must hold at least one ISocketAddress,
     * otherwise iterator().next() throws NoSuchElementException. The SoConns are built before
     * setupLocalTcpIpAddr because the dynamic-multicast check reads them. They receive this group
     * while it is still partially constructed, so their constructor must not read the group's
     * fields.
     */
    private SoAdSoConnGroup(SocketAddress localAddress, int numberOfUsesOfNEP,
        Collection<EthernetSocketInstance> socketInsts, INameMangler nm,
        DatagramInstanceCollector dic, ServiceCollector sc) {
      m_localAddress = localAddress;
      m_serverSocketInst = getFirstEthernetSocketInstHavingLocalAddressAsServerAddressBundle(//
          socketInsts);
      m_mangledName = getMangledName(m_serverSocketInst, socketInsts.iterator().next());
      final boolean isAudiLocalMulticastEventOnlyAddress =
          isAudiLocalMulticastEventOnlyAddress(localAddress);
      m_soAdSocketConnections =
          getSocketConnections(socketInsts, isAudiLocalMulticastEventOnlyAddress, dic);
      final boolean isServer = m_serverSocketInst != null;
      m_localTcpIpAddr = setupLocalTcpIpAddr(isServer, m_mangledName, m_localAddress,
          m_soAdSocketConnections, numberOfUsesOfNEP, nm);

      // All PSIs/CEGs assigned to one of the ISocketAddresses should belong to this
      // SocketAddress. So it shouldn't matter which of the ISocketAddresses of the SocketAddress
      // we pick to retrieve the PSIs/CEGs.
      final ISocketAddress localSocketAddress = m_localAddress.getAllSAs().iterator().next();
      psisOfLocalAddress = sc.getProvidedServiceInstancesOfSocketAddress(localSocketAddress);
      cegsOfLocalAddress = sc.getConsumedEventGroupsOfSocketAddress(localSocketAddress);
    }

    /**
     * Retrieve the socket frame priority of this socket group.
     */
    public Long getSocketFramePriority() {
      return m_localAddress.getSocketFramePriority(psisOfLocalAddress, cegsOfLocalAddress);
    }

    /**
     * Get the MTU of the {@link IEthernetCommunicationController}
     * 
     * @return the MTU, or null if VLAN or communication controller of the local address is unknown
     */
    private Long getMaximumTransmissionUnit(IEcuInstance ecuInstance) {
      Long ret = null;
      IEthernetPhysicalChannel vlan = m_localAddress.getVLAN();

      final IEthernetCommunicationController cc = getEthernetCCForSocketAddress(ecuInstance,
          m_localAddress.getAllSAs().iterator().next());
      if (vlan != null && cc != null) {
        ret = EthernetInfoCollector.getMaximumTransmissionUnit(cc, vlan);
      }
      return ret;
    }

    /**
     * Returns the first controller of the ECU in the address's cluster that owns the address, or
     * null if there is none. The cast assumes that cluster is an IEthernetCluster.
     */
    private IEthernetCommunicationController getEthernetCCForSocketAddress(IEcuInstance ecu,
        ISocketAddress sa) {

      IEthernetCommunicationController ret = null;

      IEthernetPhysicalChannel vlanOfAddress = sa.getSoAdConfig().getEthernetPhysicalChannel();
      IEthernetCluster clst =
          (IEthernetCluster) SystemModelAdaptor.getClusterOfPhysicalChannel(vlanOfAddress);
      for (IEthernetCommunicationController cc : EthernetInfoCollector
          .getEthernetControllersOfEcuInstanceAndCluster(ecu, clst)) {

        if (EthernetInfoCollector.isSocketAddressOfEthernetCC(sa, cc)) {
          ret = cc;
          break;
        }
      }

      return ret;
    }

    /**
     * Collect all PDU instances that process over SoCons of this {@link SoAdSoConn} collection
     * ({@link SoAdSoConnGroup}) and whose lengths exceed the frame size, so that fragmentation is
     * necessary.
     * 
     * @return collection of PDUs that require fragmentation in the context of this SoConnGroup
     */
    public Collection<AbstractPduInstance> getUdpPduInstancesThatRequireFragmentation(
        IEcuInstance ecuInstance, DatagramInstanceCollector dic) {
      final Set<AbstractPduInstance> pduInstancesExceedingFrame = new LinkedHashSet<>();

      // The local address determines the IP address domain
      TcpIpLocalAddr ecuTcpIpLocalAddr = getLocalTcpIpAddr();

      final String protocolName = m_localAddress.getProtocol();
      final EthernetInfoCollector.IPAddressDomain ipProtocol =
          EthernetInfoCollector.getAddressDomain(ecuTcpIpLocalAddr.nwEndPoint);

      Long mtuOfSoadSoAdSoConnGroup = getMaximumTransmissionUnit(ecuInstance);

      if (mtuOfSoadSoAdSoConnGroup == null
          || ipProtocol == EthernetInfoCollector.IPAddressDomain.UNDEFINED
          || !"Udp".equals(protocolName)) {
        return pduInstancesExceedingFrame;
      }

      // IP Header + UDP Header
      long headerLength = UDP_HEADER_LENGTH
          + (ipProtocol == EthernetInfoCollector.IPAddressDomain.IP_V4 ? IPV4_HEADER_LENGTH
              : IPV6_HEADER_LENGTH);

      for (final SoAdSoConn soConn : getSoConns()) {
        for (final PduAndSocketConnInfo pduAndSoConnInfo : soConn.getAllRoutes()) {
          final AbstractPduInstance pduInstance = pduAndSoConnInfo.pduInst;
          final Optional<Long> pduLenBytes = dic.getPduLengthBytes(pduInstance);

          if (pduLenBytes.isPresent()
              && (headerLength + pduLenBytes.get().longValue() > mtuOfSoadSoAdSoConnGroup)) {
            pduInstancesExceedingFrame.add(pduInstance);
          }
        }
      }

      return pduInstancesExceedingFrame;
    }

    /**
     * {@link SoAdSoConn} of this set
     */
    public LinkedList<SoAdSoConn> getSoConns() {
      return m_soAdSocketConnections;
    }

    /**
     * Human readable shortname containing the bundle and role used
     */
    public String getMangledName() {
      return m_mangledName;
    }

    /**
     * Local socket-address of these connections.
     */
    public SocketAddress getLocalAddress() {
      return m_localAddress;
    }

    /**
     * Whether local address is server, i.e. the bundle contains server-sockets
     */
    public boolean isServer() {
      return m_serverSocketInst != null;
    }

    /**
     * This socket-connection-group is a client with a single socket connection
     */
    public boolean isClientContainingSingleSoConn() {
      return !isServer() && getSoConns().size() == 1;
    }

    /**
     * Returns null when no socket has the server role, which makes this a client group.
     */
    private EthernetSocketInstance getFirstEthernetSocketInstHavingLocalAddressAsServerAddressBundle(
        Collection<EthernetSocketInstance> socketInsts) {

      EthernetSocketInstance ret = null;
      for (EthernetSocketInstance socketInst : socketInsts) {
        if (socketInst.isLocalRoleServer()) {
          // Consider the local addr of the first bundle server found as the
          // local addr of the connection group
          ret = socketInst;
          break;
        }
      }
      return ret;
    }

    private String getMangledName(EthernetSocketInstance serverSocketInst,
        EthernetSocketInstance firstSocketInst) {
      // The "CG" prefix is added to the bundle name for server groups, or to the first socket's
      // own name for client groups.
      final String mangledName = serverSocketInst != null ? serverSocketInst.getMangledNameOfBundle()
          : firstSocketInst.getMangledName();
      return "CG" + mangledName;
    }

    /**
     * One SoConn per remote address. A dynamic remote IP or port, which includes a missing remote
     * address since an empty address counts as dynamic, yields one SoConn per socket. The
     * exception is the local multicast event-only case, where the single merged remote address
     * yields one SoConn. SoConns without any IF PDU route are discarded.
     */
    private LinkedList<SoAdSoConn> getSocketConnections(
        Collection<EthernetSocketInstance> socketInsts, boolean isAudiLocalMulticastEventOnlyAddress,
        DatagramInstanceCollector dic) {
      final LinkedList<SoAdSoConn> ret = new LinkedList<>();
      final Map<SocketAddress, Collection<EthernetSocketInstance>> grped =
          groupByRemoteAddress(socketInsts, isAudiLocalMulticastEventOnlyAddress);
      for (SocketAddress remoteAddr : grped.keySet()) {
        final Collection<EthernetSocketInstance> socketInstsByRemoteAddr = grped.get(remoteAddr);

        if (!isAudiLocalMulticastEventOnlyAddress
            && (remoteAddr.isIpAddressDynamic() || remoteAddr.isPortNumberDynamic())) {
          // import strategy: override grouping
          for (EthernetSocketInstance socketInst : socketInstsByRemoteAddr) {
            SoAdSoConn soAdSoConn = new SoAdSoConn(remoteAddr, this, Arrays.asList(socketInst),
                dic);
            // The following check is based on IPDUs thus a true IPDU check is done also
            // avoiding the creation of phantom SoCon's on accidental inst's
            if (soAdSoConn.getAllRoutes().isEmpty() == false) {
              ret.add(soAdSoConn);
            }
          }
        } else {
          // regular socket grouping
          SoAdSoConn soAdSoConn = new SoAdSoConn(remoteAddr, this, socketInstsByRemoteAddr, dic);
          // The following check is based on IPDUs thus a true IPDU check is done also
          // avoiding the creation of phantom SoCon's on accidental inst's
          if (soAdSoConn.getAllRoutes().isEmpty() == false) {
            ret.add(soAdSoConn);
          }
        }
      }
      return ret;
    }

    /**
     * Scan for all header ids currently in use at this socket connection group.
     * 
     * @return set of header id's in use
     */
    public Set<Long> getUsedHeaderIds() {
      final LinkedHashSet<Long> ret = new LinkedHashSet<>();
      for (SoAdSoConn soConn : m_soAdSocketConnections) {
        ret.addAll(soConn.getUsedHeaderIds());
      }
      return ret;
    }

    // Private methods
    private TcpIpLocalAddr setupLocalTcpIpAddr(boolean isServer, String mangledNameOfSoConnGrp,
        SocketAddress localAddress, LinkedList<SoAdSoConn> soAdSocketConnections,
        int numberOfUsesOfNEP, INameMangler nm) {
      // The name is the mangled NEP name, with "_" plus the group's mangled name appended when the
      // NEP is shared or set by SD. Example: a NEP mangled to "Nep1" in group "CGBundleA" becomes
      // "Nep1_CGBundleA".
      boolean isDynamicMulticastSetBySd =
          isDynamicMulticastSetBySd(isServer, localAddress, soAdSocketConnections);
      INetworkEndpoint localNEP = localAddress.getNetworkEndPoint();
      StringBuilder b = new StringBuilder(nm.getMangledName(localNEP));
      if (numberOfUsesOfNEP > 1 || isDynamicMulticastSetBySd) {
        b.append('_').append(mangledNameOfSoConnGrp);
      }
      return new TcpIpLocalAddr(b.toString(),//
          localAddress.isMulticastAddress(),//
          localNEP,//
          isDynamicMulticastSetBySd);
    }

    /**
     * In case of dynamic multicast local addresses the IP address has to be set by SD at runtime.
     */
    private boolean isDynamicMulticastSetBySd(boolean isServer, SocketAddress localAddress,
        LinkedList<SoAdSoConn> soAdSocketConnections) {
      // isMulticastAddress is false for an empty address, so only a non-server group with a static
      // multicast local address and exactly one SoConn can qualify.
      boolean ret = false;
      // Only a client with a single SoCon (local unique address) is considered
      if (!isServer && localAddress.isMulticastAddress() && soAdSocketConnections.size() == 1) {
        ret = soAdSocketConnections.get(0).isLocalClientIPAddressSetAtRuntime();
      }
      return ret;
    }

    public TcpIpLocalAddr getLocalTcpIpAddr() {
      return m_localTcpIpAddr;
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder("SoConnGrp@");
      b.append(m_localAddress.getShortName());
      b.append(m_mangledName).append(':');
      for (final SoAdSoConn soConn : m_soAdSocketConnections) {
        b.append(soConn.toString()).append(", ");
      }
      return b.toString();
    }
  }

  /**
   * {@link SoAdSoConn} is a collection of a single remote {@link SocketAddress} where the {@link EthernetSocketInstance}
   * inside of generated SoAd container belongs to the same send/receive socket connections
   * ({@link ISoConnIpduIdentifier}) with the remote socket address ({@link ISocketAddress}).
   */
  public static class SoAdSoConn {
    private final SocketAddress m_remoteAddress;
    private final LinkedList<PduAndSocketConnInfo> m_pduAndSocketConnInfo;
    private final SoAdSoConnGroup m_soAdSoConnGroup;
    private final String m_mangledName;

    /**
     * getMangledName reads the first socket passed in, so socketInsts must not be empty.
     */
    private SoAdSoConn(SocketAddress remoteAddress, SoAdSoConnGroup soAdSoConnGroup,
        Collection<EthernetSocketInstance> socketInsts, DatagramInstanceCollector dic) {
      m_remoteAddress = remoteAddress;
      m_pduAndSocketConnInfo = getPduAndSocketConnInfo(socketInsts, dic);
      m_soAdSoConnGroup = soAdSoConnGroup;
      m_mangledName = getMangledName(socketInsts);
    }

    /**
     * Only IF PDU instances become routes. A socket without them adds nothing, and a SoConn with
     * no route at all is discarded by getSocketConnections.
     */
    private LinkedList<PduAndSocketConnInfo> getPduAndSocketConnInfo(
        Collection<EthernetSocketInstance> socketInsts, DatagramInstanceCollector dic) {
      final LinkedList<PduAndSocketConnInfo> ret = new LinkedList<>();
      for (EthernetSocketInstance socketInst : socketInsts) {
        for (final AbstractPduInstance pduInst : dic.getPduInstancesOfEthernetSocketInstance(//
            socketInst)) {
          // only IF PDU instances are considered
          if (PduInstanceIdentifier.isIfPduInstance(pduInst)) {
            ret.add(new PduAndSocketConnInfo(pduInst, socketInst));
          }
        }
      }
      return ret;
    }

    public SoAdSoConnGroup getSoConnGroup() {
      return m_soAdSoConnGroup;
    }

    /**
     * Human readable shortname containing the bundle and role used
     */
    public String getMangledName() {
      return m_mangledName;
    }

    /**
     * Uses component short label of socket connections
     */
    public boolean hasSocketConnectionValidShortLabel() {
      return getFirstSocketInstance().isShortLabelValid();
    }

    /**
     * Without the socket tree
     */
    public String getSocketConnectionBundlePath() {
      return getFirstSocketInstance().getPathToBundle();
    }

    /**
     * Instance name of the socket instance of the first route
     */
    public String getInstanceName(boolean addInstanceSuffix) {
      return getAllRoutes().iterator().next().socketInst.getInstanceName(addInstanceSuffix);
    }

    /**
     * Single remote address of this group
     */
    public SocketAddress getRemoteAddress() {
      return m_remoteAddress;
    }

    // Private methods
    private EthernetSocketInstance getFirstSocketInstance() {
      // Requires at least one route. The socket returned is the one of the first route, which can
      // differ from the first socket passed in, and that first socket is what getMangledName uses.
      return m_pduAndSocketConnInfo.iterator().next().socketInst;
    }

    /**
     * Whether remote IP address is assigned by SD
     */
    public boolean isRemoteIPAddressSetAtRuntime() {
      EthernetSocketInstance socketInst = getFirstSocketInstance();
      return socketInst.isRemoteIPSetAtRuntime();
    }

    /**
     * Whether local IP address is assigned by SD
     */
    public boolean isLocalClientIPAddressSetAtRuntime() {
      EthernetSocketInstance socketInst = getFirstSocketInstance();
      return socketInst.isLocalIPSetAtRuntime();
    }

    /**
     * Scans the routing groups of all IPDU identifiers of this socket connection and maps them to
     * their service type.
     * 
     * @return map of routing groups used by this socket connection to routing group service type
     */
    public Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> //
    getServiceRoutingGroupToRoutingGroupTypeMap() {
      // Only the first occurrence of a routing group is looked at. Groups without a service type
      // are left out, so in getRoutingGroupToRoutingGroupTypeMap they do not override a legacy
      // type.
      Map<ISocketAdapterRoutingGroup, ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType> ret =
          new LinkedHashMap<>();
      for (PduAndSocketConnInfo pduAndSoConnInfo : m_pduAndSocketConnInfo) {
        ISoConnIpduIdentifier iscii = pduAndSoConnInfo.getSoConnIpduIdentifier();
        for (ISocketAdapterRoutingGroup rg : iscii.getRoutingGroups()) {
          if (!ret.containsKey(rg)) {
            ISocketAdapterRoutingGroup.SoAdRoutingGroupServiceType rgType = rg.getServiceType();
            if (rgType != null) {
              // routing groups without service type are not processed
              ret.put(rg, rgType);
            }
          }
        }
      }
      return ret;
    }

    /**
     * Whether remote port number is assigned by SD
     */
    public boolean isRemotePortSetAtRuntime() {
      EthernetSocketInstance socketInst = getFirstSocketInstance();
      return socketInst.isRemotePortSetAtRuntime();
    }

    /**
     * Human readable shortname
     */
    private String getMangledName(Collection<EthernetSocketInstance> socketInsts) {
      return socketInsts.iterator().next().getMangledName();
    }

    /**
     * {@link AbstractPduInstance} instances using this {@link SoAdSoConn}
     */
    public Collection<PduAndSocketConnInfo> getAllRoutes() {
      return m_pduAndSocketConnInfo;
    }

    /**
     * {@link AbstractPduInstance} instances using this {@link SoAdSoConn} for sending data
     */
    private Collection<PduAndSocketConnInfo> getPduRoutes() {
      // Builds a new filtered collection on every call. Routes with a direction other than OUT or
      // IN show up in neither this list nor getSocketRoutes.
      return AbstractInstanceFilter
          .apply(new AbstractInstanceFilter<PduAndSocketConnInfo>() {
            @Override
            public boolean retainInst(PduAndSocketConnInfo inst) {
              return CommunicationDirectionType.OUT == inst.pduInst.getDirection();
            }
          }, m_pduAndSocketConnInfo);
    }

    /**
     * {@link AbstractPduInstance} instances using this {@link SoAdSoConn} for receiving data
     */
    private Collection<PduAndSocketConnInfo> getSocketRoutes() {
      return AbstractInstanceFilter
          .apply(new AbstractInstanceFilter<PduAndSocketConnInfo>() {
            @Override
            public boolean retainInst(PduAndSocketConnInfo inst) {
              return CommunicationDirectionType.IN == inst.pduInst.getDirection();
            }
          }, m_pduAndSocketConnInfo);
    }

    /**
     * Returns set of all used header id's for this group
     * 
     * @return set of header id in use
     */
    public Set<Long> getUsedHeaderIds() {
      final LinkedHashSet<Long> ret = new LinkedHashSet<>();
      for (PduAndSocketConnInfo pduAndSoConnInfo : m_pduAndSocketConnInfo) {
        ISoConnIpduIdentifier scii = pduAndSoConnInfo.getSoConnIpduIdentifier();
        if (scii.isHeaderIdValid()) {
          ret.add(scii.getHeaderId());
        }
      }
      return ret;
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder("SoConn@");
      b.append(m_remoteAddress.getShortName());
      b.append(m_mangledName).append(':');
      for (final PduAndSocketConnInfo info : m_pduAndSocketConnInfo) {
        b.append(info.toString()).append(", ");
      }
      return b.toString();
    }
  }

  /** TCP/IP information about local connected node */
  public static class TcpIpLocalAddr {
    /**
     * Used by getTcpIpLocalAddrs as the key for deduplication.
     */
    public final String mangledName;
    /** Whether this is a multicast address. */
    public final boolean isMulticast;
    /**
     * NEP containing all required IP info
     */
    public final INetworkEndpoint nwEndPoint;
    /** Whether this is a dynamic multicast address, set by SD */
    public final boolean isDynamicMulticastSetBySd;

    public TcpIpLocalAddr(String mangledName, boolean isMulticast, INetworkEndpoint nwEndPoint,
        boolean isDynamicMulticastSetBySd) {
      this.mangledName = mangledName;
      this.isMulticast = isMulticast;
      this.nwEndPoint = nwEndPoint;
      this.isDynamicMulticastSetBySd = isDynamicMulticastSetBySd;
    }
  }

  /**
   * Everything, including the bundle marking, is computed here at once.
   */
  public static SoConnInfo getSoConnInfo(DatagramInstanceCollector dic, INameMangler nm,
      APIOperationStatus status) {
    return new SoConnInfo(dic, new ServiceCollector(dic.getSystem(), dic.getEcu()), nm, status);
  }

  // Private methods
  private static Map<SocketAddress, Collection<EthernetSocketInstance>> //
  groupByLocalAddress(Collection<EthernetSocketInstance> socketInsts) {
    // Sockets without a local address are dropped. Sockets whose addresses are equal (same VLAN,
    // protocol, IP and port) share the key created for the first of them, and their
    // ISocketAddresses are collected so the key can later be replaced by a multi-address one.
    Map<SocketAddress, Collection<ISocketAddress>> saToISocketAddressMap =
        new LinkedHashMap<>();
    Map<SocketAddress, Collection<EthernetSocketInstance>> saToISocketInstMap =
        new LinkedHashMap<>();

    for (EthernetSocketInstance inst : socketInsts) {
      ISocketAddress socketAddr = inst.getLocalAddress();
      if (socketAddr != null) {
        SocketAddress sa = SocketAddress.create(socketAddr, false);

        Collection<ISocketAddress> socketAddrsOfSA = saToISocketAddressMap.containsKey(sa)
            ? saToISocketAddressMap.get(sa) : new LinkedList<>();
        socketAddrsOfSA.add(socketAddr);
        saToISocketAddressMap.put(sa, socketAddrsOfSA);

        Collection<EthernetSocketInstance> socketInstsOfSA = saToISocketInstMap.containsKey(sa)
            ? saToISocketInstMap.get(sa) : new LinkedList<>();
        socketInstsOfSA.add(inst);
        saToISocketInstMap.put(sa, socketInstsOfSA);
      }
    }
    return reCreateMultiSocketAddressesInAddressMap(saToISocketAddressMap, saToISocketInstMap,
        false);
  }

  /**
   * @param isRemoteForAudiLocalMulticastEventOnlyAddress Whether for the local addresses of the
   *        given sockets the CSIs/CEGs using these sockets contain only multicast event groups.
   */
  private static Map<SocketAddress, Collection<EthernetSocketInstance>> //
  groupByRemoteAddress(Collection<EthernetSocketInstance> socketInsts,
      boolean isRemoteForAudiLocalMulticastEventOnlyAddress) {
    Map<SocketAddress, Collection<ISocketAddress>> saToISocketAddressMap =
        new LinkedHashMap<>();
    Map<SocketAddress, Collection<EthernetSocketInstance>> saToISocketInstMap =
        new LinkedHashMap<>();
    for (EthernetSocketInstance inst : socketInsts) {
      ISocketAddress socketAddr = inst.getRemoteAddress();

      SocketAddress sa = SocketAddress.create(socketAddr,
          isRemoteForAudiLocalMulticastEventOnlyAddress);

      // Sockets without a remote address are still grouped, under an empty SocketAddress. Such
      // keys never equal each other, so each of these sockets gets its own entry, and no
      // ISocketAddress is recorded for it.
      if (socketAddr != null) {
        Collection<ISocketAddress> socketAddrsOfSA = saToISocketAddressMap.containsKey(sa)
            ? saToISocketAddressMap.get(sa) : new LinkedList<>();
        socketAddrsOfSA.add(socketAddr);
        saToISocketAddressMap.put(sa, socketAddrsOfSA);
      }

      Collection<EthernetSocketInstance> socketInstsOfSA = saToISocketInstMap.containsKey(sa)
          ? saToISocketInstMap.get(sa) : new LinkedList<>();
      socketInstsOfSA.add(inst);
      saToISocketInstMap.put(sa, socketInstsOfSA);
    }
    return reCreateMultiSocketAddressesInAddressMap(saToISocketAddressMap, saToISocketInstMap,
        isRemoteForAudiLocalMulticastEventOnlyAddress);
  }

  private static Map<SocketAddress, Collection<EthernetSocketInstance>> //
  reCreateMultiSocketAddressesInAddressMap(
      Map<SocketAddress, Collection<ISocketAddress>> saToISocketAddressMap,
      Map<SocketAddress, Collection<EthernetSocketInstance>> saToISocketInstMap,
      boolean isRemoteForAudiLocalMulticastEventOnlyAddress) {

    // In the local multicast event-only case every remote address is merged into a single key. The
    // key holds the ISocketAddress of each distinct key, which is the first one seen per address.
    // Equal addresses that arrived later and sockets without a remote address add no entry, but
    // all sockets end up under the one key.
    if (isRemoteForAudiLocalMulticastEventOnlyAddress) {
      // Create new SocketAddress containing the ISocketAddresses of all SocketAddresses
      final Collection<ISocketAddress> socketAddrs = saToISocketAddressMap.keySet().stream()
          .flatMap(s -> s.getAllSAs().stream()).collect(Collectors.toList());
      final SocketAddress audiRemoteSocketAddrForLocalMulticastOnlySocketAddr =
          SocketAddress.create(socketAddrs,
              isRemoteForAudiLocalMulticastEventOnlyAddress);

      final Collection<EthernetSocketInstance> socketInsts = saToISocketInstMap.values().stream()
          .flatMap(sis -> sis.stream()).collect(Collectors.toList());

      final Map<SocketAddress, Collection<EthernetSocketInstance>> ret =
          new LinkedHashMap<>();
      ret.put(audiRemoteSocketAddrForLocalMulticastOnlySocketAddr, socketInsts);
      return ret;
    }

    // Remove-then-put is needed because the merged key equals the old key (same first
    // ISocketAddress), and a plain put on an equal key keeps the old single-address key object.
    // Removing also moves the entry to the end of the LinkedHashMap, so merged addresses iterate
    // after unmerged ones.
    for (SocketAddress sa : saToISocketAddressMap.keySet()) {
      Collection<ISocketAddress> socketAddrs = saToISocketAddressMap.get(sa);

      if (socketAddrs.size() > 1) {
        // If the socketaddress refers to more than one socketaddress,
        // assign all sockets to the new object and delete the old extra
        // item
        SocketAddress saWithIdenticalSocketAddrs =
            SocketAddress.create(socketAddrs,
                isRemoteForAudiLocalMulticastEventOnlyAddress);

        final Collection<EthernetSocketInstance> socketInstsOfSA = saToISocketInstMap.remove(sa);

        saToISocketInstMap.put(saWithIdenticalSocketAddrs, socketInstsOfSA);
      }
    }
    return saToISocketInstMap;
  }

  /**
   * Check whether the given local address is a multicast address whose application endpoint has
   * no provided service instances and only consumed service instances without routing groups,
   * whose consumed event groups all use only multicast activation.
   */
  private static boolean isAudiLocalMulticastEventOnlyAddress(
      SocketAddress localAddress) {

    // isMulticastAddress is false when the address is empty, so the first ISocketAddress is only
    // dereferenced when one exists. The address qualifies only if there is no provided service
    // instance, at least one consumed service instance, and every consumed service instance is
    // multicast-only.
    boolean ret = false;
    if (localAddress.isMulticastAddress()) {

      final IApplicationEndpoint aep =
          localAddress.getFirstSocketAddressOrNull().getApplicationEndpoint();

      if (aep != null) {
        final Collection<IConsumedServiceInstance> multicastOnlyCSIs =
            aep.getConsumedServiceInstances().values().stream()
                .filter(csi -> isMulticastOnlyEventGroupCSI(csi)).collect(Collectors.toList());

        ret = aep.getProvidedServiceInstances().isEmpty()
            && aep.getConsumedServiceInstances().size() > 0
            && multicastOnlyCSIs.size() == aep.getConsumedServiceInstances().size();
      }
    }

    return ret;
  }

  /**
   * A consumed service instance qualifies only without routing groups of its own; one without
   * consumed event groups also qualifies.
   */
  private static boolean isMulticastOnlyEventGroupCSI(IConsumedServiceInstance csi) {
    final Collection<IConsumedEventGroup> nonMulticastOnlyCEGS =
        csi.getConsumedEventGroups().values().stream()
            .filter(ceg -> !isMulticastOnlyEventGroup(ceg)).collect(Collectors.toList());

    return csi.getRoutingGroups().size() == 0 && nonMulticastOnlyCEGS.size() == 0;
  }

  /**
   * The event group needs exactly one control type across its routing groups, and that type must
   * be ACTIVATIONMULTICAST. An event group without routing groups yields an empty set and does not
   * qualify.
   */
  private static boolean isMulticastOnlyEventGroup(IConsumedEventGroup ceg) {
    final Set<EventGroupControlTypeEnum> rgControlTypes =
        ceg.getRoutingGroups().stream().map(rg -> rg.getEventGroupControlType())
            .collect(Collectors.toCollection(LinkedHashSet::new));

    return rgControlTypes.size() == 1
        && rgControlTypes.iterator().next() == EventGroupControlTypeEnum.ACTIVATIONMULTICAST;
  }
}
