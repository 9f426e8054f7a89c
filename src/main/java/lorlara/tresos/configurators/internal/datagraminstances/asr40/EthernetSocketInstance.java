/*
 * Models Ethernet sockets in three forms behind one abstract contract. Legacy sockets wrap a
 * socket connection that sits in a bundle. Static sockets wrap a generic entity whose attributes
 * are looked up by name through ParameterRetrieverAR44. Service sockets are built from a local
 * address, either a remote address or an index, and a set of service instances. The base class
 * gives default runtime checks: a port counts as set at runtime when its address is null or has no
 * TP port, and an IP address when EthernetInfoCollector reports it as dynamic. The legacy form
 * replaces these four checks with rules that depend on its role.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISoConnIpduIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.LegacySoConnIpduIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ServiceSoConnIpduIdentifier;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances.AbstractServiceInstance;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnectionBundle;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnectionIpduIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.RuntimeAddressConfigurationEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Each subclass supplies the channel, the addresses, the role, the PDU collection parameters and
 * the PDU identifiers. The mangled name handed to the constructor becomes this instance's name.
 */
public abstract class EthernetSocketInstance extends AbstractDatagramInstance {
  /**
   * Built from a bundled socket connection with explicit local and remote addresses. The
   * constructor throws IllegalArgumentException when the client or server port is missing or is
   * shared with static socket connections.
   */
  public static class LegacyEthernetSocketInstance extends EthernetSocketInstance {
    private final ISocketConnection m_socket;
    private final ISocketAddress m_localAddress;
    private final ISocketAddress m_remoteAddress;
    private final String m_mangledNameOfBundle;
    
    public LegacyEthernetSocketInstance(
      ISocketConnection socket,
      ISocketAddress localAddress,
      ISocketAddress remoteAddress,
      INameMangler nm
    ) {
      super(nm.getMangledName(socket), nm);
      m_socket = socket;
      m_localAddress = localAddress;
      m_remoteAddress = remoteAddress;
      // The bundle's mangled name is computed once here and returned as-is by
      // getMangledNameOfBundle.
      m_mangledNameOfBundle = nm.getMangledName(m_socket.getSocketConnectionBundle());
      
      // check for required elements of a socket
      if (!socket.isClientPortValid()) {
        throw new IllegalArgumentException(
            "Socket " + SystemModelAdaptor.getASPath(socket) + " must have its clientPort configured!");
      }
      // The client port address must have zero static socket connections; any count above zero
      // rejects the socket.
      if (getNumberOfStaticSocketConnectionsOfAddress(socket.getClientPort()) != 0) {
        throw new IllegalArgumentException(
            "Socket " + SystemModelAdaptor.getASPath(socket) + " refers to a SocketAddress "
                + "that contains StaticSocketConntections!");
      }
      ISocketConnectionBundle bundle = socket.getSocketConnectionBundle();
      // The same two checks are applied to the bundle's server port as to the socket's client
      // port.
      if (!bundle.isServerPortValid()) {
        throw new IllegalArgumentException(
            "SocketConnectionBundle " + SystemModelAdaptor.getASPath(socket) + " must have its serverPort configured!");
      }
      if (getNumberOfStaticSocketConnectionsOfAddress(bundle.getServerPort()) != 0) {
        throw new IllegalArgumentException(
            "SocketConnectionBundle " + SystemModelAdaptor.getASPath(socket) + " refers to a SocketAddress "
                + "that contains StaticSocketConntections!");
      }
    }
    
    @Override
    public String getInstanceSuffix() {
      return "";
    }

    @Override
    public IEthernetPhysicalChannel getPhysicalChannel() {
      return m_socket.getSocketConnectionBundle().getSoAdConfig().getEthernetPhysicalChannel();
    }

    private boolean isRuntimePortConfigurationValid() {
      return m_socket.isRuntimePortConfigurationValid();
    }
    
    private RuntimeAddressConfigurationEnum getRuntimePortConfiguration() {
      return m_socket.getRuntimePortConfiguration();
    }
    
    private boolean isRuntimeIpAddressConfigurationValid() {
      return m_socket.isRuntimeIpAddressConfigurationValid();
    }
    
    private RuntimeAddressConfigurationEnum getRuntimeIpAddressConfiguration() {
      return m_socket.getRuntimeIpAddressConfiguration();
    }
    
    private boolean isClientPortFromConnectionRequestValid() {
      return m_socket.isClientPortFromConnectionRequestValid();
    }
    
    private boolean getClientPortFromConnectionRequest() {
      return m_socket.getClientPortFromConnectionRequest();
    }
    
    private boolean isClientIpAddrFromConnectionRequestValid() {
      return m_socket.isClientIpAddrFromConnectionRequestValid();
    }
    
    private boolean getClientIpAddrFromConnectionRequest() {
      return m_socket.getClientIpAddrFromConnectionRequest();
    }

    @Override
    public boolean isPduCollectionMaxBufferSizeValid() {
      return m_socket.isPduCollectionMaxBufferSizeValid();
    }

    @Override
    public long getPduCollectionMaxBufferSize() {
      return m_socket.getPduCollectionMaxBufferSize();
    }

    @Override
    public boolean isPduCollectionTimeoutValid() {
      return SystemModelAdaptor.getPduCollectionTimeout(m_socket).isPresent();
    }

    @Override
    public double getPduCollectionTimeout() {
      // Optional.get throws NoSuchElementException when no timeout exists, so
      // isPduCollectionTimeoutValid must be checked first.
      return SystemModelAdaptor.getPduCollectionTimeout(m_socket).get();
    }

    @Override
    public ISocketAddress getLocalAddress() {
      return m_localAddress;
    }

    @Override
    public ISocketAddress getRemoteAddress() {
      return m_remoteAddress;
    }

    @Override
    public boolean isLocalRoleServer() {
      // This is a reference comparison. The socket is a server only when its local address is the
      // exact object configured as the bundle's server port.
      return m_socket.getSocketConnectionBundle().getServerPort() == m_localAddress;
    }

    @Override
    public boolean isShortLabelValid() {
      return m_socket.isShortLabelValid();
    }

    @Override
    public String getShortLabel() {
      return m_socket.getShortLabel();
    }

    @Override
    public String getPathToBundle() {
      return SystemModelAdaptor.getASPath(m_socket.getSocketConnectionBundle());
    }

    @Override
    public String getMangledNameOfBundle() {
      return m_mangledNameOfBundle;
    }

    @Override
    public boolean isHeaderIdAndPduTriggeringProcessedOnAllSocketsOfSoConnGroup(Long headerId, IPduTriggering pt) {
      boolean ret = false;
      // check if a ISocketConnectionIpduIdentifier which uses the header id and pdu triggering exists
      // IMPORTANT: This architecture element is legacy!
      // Get the socket connection bundle associated to the socket connection instance. This is required since the
      // header id and the pdu triggering is specified on the bundle and not on the socket connection itself.
      ISocketConnectionBundle soConnBundle = m_socket.getSocketConnectionBundle();
      // Only the bundle's identifiers are searched, not the socket's own. The first entry with a
      // valid header id equal to headerId and the identical triggering object returns true. A null
      // headerId never matches, because equals(null) is false.
      for (ISocketConnectionIpduIdentifier scii : soConnBundle.getPdus()) {
        if (scii.isHeaderIdValid() && scii.getHeaderId().equals(headerId) && (scii.getPduTriggering() == pt)) {
          ret = true;
          break;
        }
      }
      return ret;
    }

    @Override
    public Collection<ISoConnIpduIdentifier> getSoConnIPduIdents() {
      // The socket's own identifiers come first, followed by the bundle's. The LinkedHashSet drops
      // entries present in both while keeping that order, and each entry is then wrapped as a
      // LegacySoConnIpduIdentifier.
      LinkedHashSet<ISocketConnectionIpduIdentifier> scPduIdents= new LinkedHashSet<>(m_socket.getPdus());
      scPduIdents.addAll(m_socket.getSocketConnectionBundle().getPdus());
      return scPduIdents.stream().map(scii -> new LegacySoConnIpduIdentifier(scii)).collect(Collectors.toList());
    }

    @Override
    public boolean isLocalIPSetAtRuntime() {
      // A server's local IP is never set at runtime. A client's local IP is set at runtime only
      // when its runtime IP configuration is SD.
      boolean isLocalRoleClient = !isLocalRoleServer();
      return isLocalRoleClient && isClientIPAddressSetAtRuntime();
    }
    
    @Override
    public boolean isRemoteIPSetAtRuntime() {
      boolean isLocalRoleClient = !isLocalRoleServer();
      // For a client, the remote IP follows the SD runtime IP configuration. For a server, it is
      // learned from the connection request, which requires the flag to be set and a non-multicast
      // remote address.
      return isLocalRoleClient ? isClientIPAddressSetAtRuntime() : isServerIPAddressSetAtRuntime();
    }

    @Override
    public boolean isLocalPortSetAtRuntime() {
      // The local port of a client-side socket is set at runtime,
      // if its local address is a multicast address and the port is configured via SD
      boolean ecuIsClient = !isLocalRoleServer();
      boolean isEcuLocalAddressMulticastAddress = EthernetInfoCollector.isMulticastAddress(m_localAddress);
      // An invalid runtime port configuration counts as not SD, so the result is false.
      boolean isRuntimePortConfigurationSD = (isRuntimePortConfigurationValid())
        ? (RuntimeAddressConfigurationEnum.SD == getRuntimePortConfiguration())
        : false;
        
      return ecuIsClient && isEcuLocalAddressMulticastAddress && isRuntimePortConfigurationSD;
    }

    @Override
    public boolean isRemotePortSetAtRuntime() {
      boolean isLocalRoleClient = !isLocalRoleServer();
      // This mirrors isRemoteIPSetAtRuntime: clients use the SD port configuration, and servers
      // use the client-port-from-connection-request flag.
      return isLocalRoleClient
          ? isClientPortSetAtRuntime()
          : isServerPortSetAtRuntime();
    }
    
    private boolean isClientPortSetAtRuntime() {
      return isRuntimePortConfigurationValid()  ?
          (RuntimeAddressConfigurationEnum.SD == getRuntimePortConfiguration()) :
          false;
    }
    
    private boolean isServerPortSetAtRuntime() {
      // An invalid flag gives false. A valid flag still yields false when the remote address is
      // multicast.
      return isClientPortFromConnectionRequestValid()
        ? (getClientPortFromConnectionRequest() && !EthernetInfoCollector.isMulticastAddress(m_remoteAddress))
        : false;
    }
    
    private boolean isClientIPAddressSetAtRuntime() {
      return isRuntimeIpAddressConfigurationValid()  ?
          (RuntimeAddressConfigurationEnum.SD == getRuntimeIpAddressConfiguration()) :
          false;
    }
    
    private boolean isServerIPAddressSetAtRuntime() {
      return isClientIpAddrFromConnectionRequestValid()
        ? (getClientIpAddrFromConnectionRequest() && !EthernetInfoCollector.isMulticastAddress(m_remoteAddress))
        : false;
    }
    
    private int getNumberOfStaticSocketConnectionsOfAddress(ISocketAddress sa) {
      // Counts the static sockets that refer to the given address; the constructor requires this
      // count to be 0.
      return EthernetInfoCollector.getStaticSocketsOfSocketAddress(sa).size();
    }
    
    @Override
    public IEntity getEntity() {
      return m_socket;
    }
  }
  
  /**
   * Wraps a static socket entity with no bundle. Most values are read as named attributes of the
   * entity or of its SocketAddress.
   */
  public static class StaticEthernetSocketInstance extends EthernetSocketInstance {
    private final static String TCP_ROLE_LISTEN = "LISTEN";
    
    private final IEntity staticSocket;
    
    public StaticEthernetSocketInstance(IEntity staticSocket, INameMangler nm) {
      super(nm.getMangledName(staticSocket), nm);
      this.staticSocket = staticSocket;
    }
    
    @Override
    public String getInstanceSuffix() {
      return "";
    }

    @Override
    public IEthernetPhysicalChannel getPhysicalChannel() {
      // The channel comes from the SoAd configuration of the local socket address.
      return getLocalAddress().getSoAdConfig().getEthernetPhysicalChannel();
    }

    @Override
    public boolean isPduCollectionMaxBufferSizeValid() {
      return getPduCollectionMaxBufferSizeInternal().isPresent();
    }

    @Override
    public long getPduCollectionMaxBufferSize() {
      // Optional.get throws NoSuchElementException when the attribute is absent, so
      // isPduCollectionMaxBufferSizeValid must be checked first.
      return getPduCollectionMaxBufferSizeInternal().get();
    }
    
    private Optional<Long> getPduCollectionMaxBufferSizeInternal() {
      // PduCollectionMaxBufferSize is an attribute of the staticSocket's localAddress
      return new ParameterRetrieverAR44<Long>().getAttribute(getLocalAddress(), "PduCollectionMaxBufferSize");
    }

    @Override
    public boolean isPduCollectionTimeoutValid() {
      return getPduCollectionTimeoutInternal().isPresent();
    }

    @Override
    public double getPduCollectionTimeout() {
      // Optional.get throws NoSuchElementException when the timeout attribute is absent.
      return getPduCollectionTimeoutInternal().get();
    }
    
    private Optional<Double> getPduCollectionTimeoutInternal() {
      // PduCollectionTimeout is an attribute of the staticSocket's localAddress
      return new ParameterRetrieverAR44<Double>().getAttribute(getLocalAddress(), "PduCollectionTimeout");
    }

    @Override
    public ISocketAddress getLocalAddress() {
      // SocketAddress is a mandatory attribute of the staticSocket,
      // this means that its value must be present.
      return new ParameterRetrieverAR44<ISocketAddress>()
           .getAttribute(staticSocket, "SocketAddress").get();
    }

    @Override
    public ISocketAddress getRemoteAddress() {
      // Returns null when the adaptor finds no remote address. The inherited remote-port check
      // then reports the port as set at runtime.
      return SystemModelAdaptor.getRemoteSocketAddressOfStaticSocketConnection(staticSocket).orElse(null);
    }

    @Override
    public boolean isLocalRoleServer() {
      Optional<String> tcpRole = ParameterRetrieverAR44.getEnumValueAsString(staticSocket, "TcpRole");
      // A missing TcpRole, or any value other than LISTEN, makes the socket a client.
      return tcpRole.isPresent() && TCP_ROLE_LISTEN.equals(tcpRole.get());
    }

    @Override
    public boolean isShortLabelValid() {
      // Always reported valid. getShortLabel still throws NoSuchElementException if ShortName is
      // absent.
      return true;
    }

    @Override
    public String getShortLabel() {
      return new ParameterRetrieverAR44<String>().getAttribute(staticSocket, "ShortName").get();
    }

    @Override
    public String getPathToBundle() {
      // The staticSocket isn't contained by a socketConnectionBundle.
      return "";
    }

    @Override
    public String getMangledNameOfBundle() {
      // The staticSocket isn't contained by a socketConnectionBundle, so its own mangled name is used.
      return getMangledName();
    }

    @Override
    public boolean isHeaderIdAndPduTriggeringProcessedOnAllSocketsOfSoConnGroup(Long headerId, IPduTriggering pt) {
      // The staticSocket isn't contained by a socketConnectionBundle.
      return false;
    }

    @Override
    public Collection<ISoConnIpduIdentifier> getSoConnIPduIdents() {
      // An empty Optional from the adaptor yields an empty list. Otherwise each entity is wrapped
      // as a ServiceSoConnIpduIdentifier.
      Collection<ISoConnIpduIdentifier> ret = Collections.emptyList();
      Optional<Collection<IEntity>> tmp = SystemModelAdaptor.getSoConnIPduIdentsOfStaticSocketConnection(staticSocket);
      if (tmp.isPresent()) {
        ret = tmp.get().stream()
                       .map(e -> new ServiceSoConnIpduIdentifier(e))
                       .collect(Collectors.toList());
      }
      return ret;
    }

    @Override
    public IEntity getEntity() {
      return staticSocket;
    }
  }
  
  /**
   * Built from a local address, either a remote address or an index, and the service instances
   * that share this socket. The server role is computed once from those instances.
   */
  public static class ServiceEthernetSocketInstance extends EthernetSocketInstance {
    private final ISocketAddress localAddress;
    private final ISocketAddress remoteAddress;
    private final Collection<AbstractServiceInstance> serviceInstances;
    private final boolean isServer;
    
    public ServiceEthernetSocketInstance(
      ISocketAddress localAddress,
      ISocketAddress remoteAddress,
      Collection<AbstractServiceInstance> serviceInstances,
      INameMangler nm
    ) {
      // The name joins the two mangled addresses. For example, "LocA" and "RemB" give "LocA_RemB".
      super(nm.getMangledName(localAddress) + "_" + nm.getMangledName(remoteAddress), nm);
      this.localAddress = localAddress;
      this.remoteAddress = remoteAddress;
      this.serviceInstances = serviceInstances;
      this.isServer = isServer(serviceInstances);
    }
    
    public ServiceEthernetSocketInstance(
      ISocketAddress localAddress,
      long index,
      Collection<AbstractServiceInstance> serviceInstances,
      INameMangler nm
    ) {
      // The index takes the place of the remote name, so "LocA" with index 2 gives "LocA_2". The
      // remote address stays null, and the inherited remote-port check therefore returns true.
      super(nm.getMangledName(localAddress) + "_" + index, nm);
      this.localAddress = localAddress;
      this.remoteAddress = null;
      this.serviceInstances = serviceInstances;
      this.isServer = isServer(serviceInstances);
    }
    
    @Override
    public String getInstanceSuffix() {
      return "";
    }

    @Override
    public IEthernetPhysicalChannel getPhysicalChannel() {
      return localAddress.getSoAdConfig().getEthernetPhysicalChannel();
    }

    @Override
    public boolean isPduCollectionMaxBufferSizeValid() {
      return getPduMaxBufferSizeInternal().isPresent();
    }

    @Override
    public long getPduCollectionMaxBufferSize() {
      // Unlike the static form, a missing attribute yields 0 instead of throwing.
      return getPduMaxBufferSizeInternal().orElse(0L);
    }

    @Override
    public boolean isPduCollectionTimeoutValid() {
      return getPduCollectionTimeoutInternal().isPresent();
    }

    @Override
    public double getPduCollectionTimeout() {
      // A missing timeout yields 0.0.
      return getPduCollectionTimeoutInternal().orElse(0.0);
    }

    @Override
    public ISocketAddress getLocalAddress() {
      return localAddress;
    }

    @Override
    public ISocketAddress getRemoteAddress() {
      return remoteAddress;
    }

    @Override
    public boolean isLocalRoleServer() {
      return isServer;
    }

    @Override
    public boolean isShortLabelValid() {
      return true;
    }

    @Override
    public String getShortLabel() {
      return localAddress.getShortName();
    }

    @Override
    public String getPathToBundle() {
      return "";
    }

    @Override
    public String getMangledNameOfBundle() {
      return getMangledName();
    }

    @Override
    public boolean isHeaderIdAndPduTriggeringProcessedOnAllSocketsOfSoConnGroup(Long headerId, IPduTriggering pt) {
      // Always true, whatever headerId and triggering are passed.
      return true;
    }

    @Override
    public Collection<ISoConnIpduIdentifier> getSoConnIPduIdents() {
      // Concatenates the identifiers of every service instance for the local address in iteration
      // order. Duplicates are not removed.
      Collection<ISoConnIpduIdentifier> ret = new ArrayList<>();
      
      for (AbstractServiceInstance serviceInstance : serviceInstances) {
        ret.addAll(serviceInstance.getSoConnIPduIdentifiersForLocalAddress(localAddress));
      }
      
      return ret;
    }
    
    public Collection<AbstractServiceInstance> getServiceInstances() {
      return serviceInstances;
    }
    
    // the socket is a server only if all of its service instances are servers
    private boolean isServer(Collection<AbstractServiceInstance> srvInsts) {
      // Counts the server instances and compares the count with the size. Two servers out of three
      // gives 2 != 3, so the socket is a client. An empty collection gives 0 == 0, so the socket
      // is a server.
      long numberServerServices = srvInsts.stream()
          .filter(si -> si.isServer())
          .count();
      return numberServerServices == srvInsts.size();
    }
    
    /** Get the value of PduCollectionMaxBufferSize configuration parameter of the local address of this socket. */
    private Optional<Long> getPduMaxBufferSizeInternal() {
      return new ParameterRetrieverAR44<Long>().getAttribute(localAddress, "PduCollectionMaxBufferSize");
    }
    
    /** Get the value of PduCollectionTimeout configuration parameter of the local address of this socket. */
    private Optional<Double> getPduCollectionTimeoutInternal() {
      return new ParameterRetrieverAR44<Double>().getAttribute(localAddress, "PduCollectionTimeout");
    }

    @Override
    public IEntity getEntity() {
      // Service sockets return null because they have no single backing model entity.
      return null;
    }
  }
  
  public EthernetSocketInstance(String mangledName, INameMangler nm) {
    super(mangledName, nm);
  }

  @Override
  public abstract String getInstanceSuffix();
  public abstract IEthernetPhysicalChannel getPhysicalChannel();

  public abstract boolean isPduCollectionMaxBufferSizeValid();
  public abstract long getPduCollectionMaxBufferSize();

  public abstract boolean isPduCollectionTimeoutValid();
  public abstract double getPduCollectionTimeout();
  
  public abstract ISocketAddress getLocalAddress();
  public abstract ISocketAddress getRemoteAddress();
  
  public abstract boolean isLocalRoleServer();
  
  public abstract boolean isShortLabelValid();
  public abstract String getShortLabel();
  
  public abstract String getPathToBundle();
  public abstract String getMangledNameOfBundle();
  
  // check if a ISocketConnectionIpduIdentifier which uses the header id and pdu triggering exists
  public abstract boolean isHeaderIdAndPduTriggeringProcessedOnAllSocketsOfSoConnGroup(Long headerId, IPduTriggering pt);
  
  public abstract Collection<ISoConnIpduIdentifier> getSoConnIPduIdents();
  
  public abstract IEntity getEntity();
  
  /**
   * The default used by the static and service forms, which the legacy form overrides with
   * role-based rules.
   */
  public boolean isLocalIPSetAtRuntime() {
    return isIPAddressSetAtRuntime(getLocalAddress());
  }
  
  public boolean isRemoteIPSetAtRuntime() {
    return isIPAddressSetAtRuntime(getRemoteAddress());
  }

  public boolean isLocalPortSetAtRuntime() {
    return isPortOfAddressSetAtRuntime(getLocalAddress());
  }

  public boolean isRemotePortSetAtRuntime() {
    return isPortOfAddressSetAtRuntime(getRemoteAddress());
  }
  
  private boolean isPortOfAddressSetAtRuntime(ISocketAddress address) {
    // A null address, or one without a TP port, counts as not configured. The port is then
    // reported as set at runtime: for example, a null remote address gives setAtConfigTime false
    // and a result of true.
    boolean setAtConfigTime = (address != null)
        ? (EthernetInfoCollector.getTpPort(address) != null)
        : false;
    return !setAtConfigTime;
  }
  
  private boolean isIPAddressSetAtRuntime(ISocketAddress address) {
    return EthernetInfoCollector.isIpAddressDynamic(address);
  }
}
