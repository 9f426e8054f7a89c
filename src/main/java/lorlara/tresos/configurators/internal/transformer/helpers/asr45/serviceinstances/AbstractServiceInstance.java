/*
 * Holds the shared state of a service instance read from the system model: its local and remote
 * unicast socket addresses, an optional method-activation routing group and whether it acts as
 * server. The constructor reads the addresses through SystemModelAdaptor and rejects instances
 * whose local addresses point at application endpoints that themselves carry service instances.
 * Only after that check does it build the routing group from the collected identifier map.
 * getSoConnIPduIdentifiersForLocalAddress combines the method-activation group with event routing
 * groups supplied by subclasses, filtered by the address's protocol. Identifier and version values
 * are read by attribute name through ParameterRetrieverAR44, and subclasses supply the instance
 * identifier, minor version and event data.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IAbstractServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractServiceInstance {

	protected final IAbstractServiceInstance asi;
	protected final Collection<ISocketAddress> localUnicastAddresses;
	protected final Collection<ISocketAddress> remoteUnicastAddresses;
	/**
	 * Empty when the adaptor finds no method activation routing group for the service instance;
	 * the field is public and also returned by getMethodActivationRoutingGroup.
	 */
	public final Optional<ServiceSocketAdapterRoutingGroup> methodActivationRoutingGroup; 
	private final boolean isServer;

	public AbstractServiceInstance(IAbstractServiceInstance asi,
			boolean isServer,
			Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
		this.asi = asi;
		this.isServer = isServer;
		this.localUnicastAddresses = SystemModelAdaptor.getLocalUnicastAddresses(asi);
		this.remoteUnicastAddresses = SystemModelAdaptor.getRemoteUnicastAddresses(asi);
		// The check runs before the routing group is created, so a rejected instance never reaches
		// createMethodActivationRoutingGroup.
		if (areSocketAddressesContainingServices(localUnicastAddresses)) {
			throw new IllegalArgumentException("Service instance " + SystemModelAdaptor.getASPath(asi) +
					" refers to local SocketAddress elements that in turn contain Service instances!");
		}
		this.methodActivationRoutingGroup = createMethodActivationRoutingGroup(asi, collectedSCIIs);
	}
	
	public boolean isServer() {
		return isServer;
	}

	public Optional<ServiceSocketAdapterRoutingGroup> getMethodActivationRoutingGroup() {
		return methodActivationRoutingGroup;
	}

	/**
	 * For a unicast local address the result holds the method-activation identifiers plus those of
	 * getEventRoutingGroups. For a multicast address it holds only those of
	 * getEventRoutingGroupsForLocalMulticastAddress, which is empty unless a subclass overrides
	 * it. Every group is filtered by the address's protocol name.
	 */
	public Collection<SocketContainment.ISoConnIpduIdentifier> getSoConnIPduIdentifiersForLocalAddress(ISocketAddress localAddress) {
		String protocol = EthernetInfoCollector.getProtocolName(localAddress);
		boolean isLocalAddressMulticast = EthernetInfoCollector.isMulticastAddress(localAddress);
		
		Collection<SocketContainment.ISoConnIpduIdentifier> ret = new ArrayList<>();
		if (!isLocalAddressMulticast  && methodActivationRoutingGroup.isPresent()) {
			ret.addAll(getSoConnIPduIdentifiersOfRoutingGroupForProtocol(methodActivationRoutingGroup.get(), protocol));
		}
		
		Collection<ServiceSocketAdapterRoutingGroup> eventRoutingGroups = isLocalAddressMulticast ? 
													getEventRoutingGroupsForLocalMulticastAddress() : 
													getEventRoutingGroups();
		for (ServiceSocketAdapterRoutingGroup rg : eventRoutingGroups) {
			ret.addAll(getSoConnIPduIdentifiersOfRoutingGroupForProtocol(rg, protocol));
		}
		
		return ret;
	}

	public IAbstractServiceInstance getASRAbstractServiceInstance() {
		return asi;
	}

	public Collection<ISocketAddress> getLocalUnicastAddresses() {
		return this.localUnicastAddresses;
	}

	public Collection<ISocketAddress> getRemoteUnicastAddresses() {
		return this.remoteUnicastAddresses;
	}

	public abstract Collection<ServiceSocketAdapterRoutingGroup> getEventRoutingGroups();
	/**
	 * The default contributes nothing, so a multicast local address yields an empty result unless
	 * a subclass supplies groups here.
	 */
	protected Collection<ServiceSocketAdapterRoutingGroup> getEventRoutingGroupsForLocalMulticastAddress() {
		return Collections.emptyList();
	}

	public abstract Collection<ISocketAddress> getLocalEventMulticastAddresses();

	public abstract Collection<ISocketAddress> getRemoteEventMulticastAddresses();

	/**
	 * Returns 0 when the attribute is absent; isServiceIdentifierValid tells a stored 0 apart from
	 * a missing value.
	 */
	public long getServiceIdentifier() {
		return getLongAttribute("ServiceIdentifier", 0);
	}
	
	public boolean isServiceIdentifierValid() {
		return isLongAttributeValid("ServiceIdentifier");
	}
	
	public abstract long getInstanceIdentifier();
	public abstract boolean isInstanceIdentifierValid();

	public long getMajorVersion() {
		return getLongAttribute("MajorVersion", 0);
	}
	
	public boolean isMajorVersionValid() {
		return isLongAttributeValid("MajorVersion");
	}

	/**
	 * An absent attribute gives an empty list rather than null.
	 */
	public Collection<ITagWithOptionalValue> getCapabilityRecords() {
		Optional<Collection<ITagWithOptionalValue>> val = new ParameterRetrieverAR44<Collection<ITagWithOptionalValue>>
			().getAttribute(asi, "CapabilityRecords");
		return val.orElse(Collections.emptyList());
	}
	
	public abstract long getMinorVersion();
	public abstract boolean isMinorVersionValid();

	/**
	 * Maps each application endpoint in the named set attribute to its socket address, keeping the
	 * set's iteration order. The Optional is unwrapped with get(), so the attribute must be
	 * present or NoSuchElementException is thrown.
	 */
	protected Collection<ISocketAddress> retrieveUnicastAddresses(String addressFieldName) {
		Optional<Set<? extends IApplicationEndpoint>> optLocalAddresses = 
			new ParameterRetrieverAR44<Set<? extends IApplicationEndpoint>>().getAttribute(asi, addressFieldName);
		return optLocalAddresses.get().stream().map(aep -> aep.getSocketAddress()).collect(Collectors.toList());
	}
	
	protected long getLongAttribute(String attributeName, long defaultValue) {
		Optional<Long> val = new ParameterRetrieverAR44<Long>().getAttribute(asi, attributeName);
		return val.orElse(defaultValue);
	}
	
	/**
	 * Only presence is checked; the value itself is never read.
	 */
	protected boolean isLongAttributeValid(String attributeName) {
		return new ParameterRetrieverAR44<>().getAttribute(asi, attributeName).isPresent();
	}
	
	/**
	 * Matching uses case-sensitive equals. Protocol "Tcp" yields only TCP identifiers, "Udp" only
	 * UDP identifiers, null yields both, and any other name yields an empty list.
	 */
	private static Collection<SocketContainment.ISoConnIpduIdentifier> getSoConnIPduIdentifiersOfRoutingGroupForProtocol(
			ServiceSocketAdapterRoutingGroup rg, String protocol) {
		Collection<SocketContainment.ISoConnIpduIdentifier> ret = new ArrayList<>();
		if (protocol == null || "Tcp".equals(protocol)) {
			ret.addAll(rg.getTcpIPduIdentifiers());
		}
		if (protocol == null || "Udp".equals(protocol)) {
			ret.addAll(rg.getUdpIPduIdentifiers());
		}
		
		return ret;
	}
	
	/**
	 * The Optional from the adaptor is handed to the ServiceSocketAdapterRoutingGroup constructor
	 * unchanged. The result is empty exactly when the adaptor finds no routing group entity.
	 */
	private Optional<ServiceSocketAdapterRoutingGroup> createMethodActivationRoutingGroup(
			IAbstractServiceInstance abstractServiceInstance, Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
		Optional<ServiceSocketAdapterRoutingGroup> ret = Optional.empty();
		Optional<IEntity> methodActRG = SystemModelAdaptor.getMethodActivationRoutingGroupOfAbstractServiceInstance(abstractServiceInstance);
		
		if (methodActRG.isPresent()) {
			ret = Optional.of(new ServiceSocketAdapterRoutingGroup(methodActRG, collectedSCIIs));
		}
		
		return ret;
	}

	/**
	 * Returns true at the first address whose application endpoint consumes or provides at least
	 * one service instance. Addresses without an endpoint are skipped, and an empty collection
	 * gives false.
	 */
	private boolean areSocketAddressesContainingServices(Collection<ISocketAddress> addrs) {
		boolean ret = false;
		for (ISocketAddress addr : addrs) {
			IApplicationEndpoint aep = addr.getApplicationEndpoint();
			if (aep != null) {
				if ((aep.getConsumedServiceInstances().size() + aep.getProvidedServiceInstances().size()) > 0) {
					ret = true;
					break;
				}
			}
		}
		return ret;
		
	}
	
}
