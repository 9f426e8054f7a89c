/*
 * Wraps one consumed event group from the system model together with the routing groups and
 * multicast socket addresses it refers to. Both are resolved once in the constructor through
 * SystemModelAdaptor. Each routing group entity is turned into a ServiceSocketAdapterRoutingGroup
 * built from the shared identifier map. The routing groups are then split by event group control
 * type into multicast activation groups and unicast activation groups that carry UDP or TCP
 * identifiers. The event group identifier and the auto-require flag are read on demand through
 * ParameterRetrieverAR44.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ConsumedEventGroup {
	
	/**
	 * These control types count as unicast activation for the UDP and TCP filters;
	 * ACTIVATIONMULTICAST is matched separately in getMulticastRGs.
	 */
	private static final Set<EventGroupControlTypeEnum> ACTIVATION_RG_ENUMS = new LinkedHashSet<>(
		     Arrays.asList(
		    		 EventGroupControlTypeEnum.ACTIVATIONUNICAST,
		    		 EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST));

	private final IConsumedEventGroup ceg;
	private final Collection<ServiceSocketAdapterRoutingGroup> routingGroups;
	private final Collection<ISocketAddress> multicastAddresses;

	public ConsumedEventGroup(IConsumedEventGroup ceg, 
			Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
		this.ceg = ceg;
		this.routingGroups = createRoutingGroups(ceg, collectedSCIIs);
		this.multicastAddresses = createEventMulticastAddresses(ceg);
	}
	
	public Collection<ServiceSocketAdapterRoutingGroup> getRoutingGroups() {
		return this.routingGroups;
	}
	
	public Collection<ISocketAddress> getMulticastAddresses() {
		return this.multicastAddresses;
	}

	/**
	 * Returns null rather than a default when the attribute is absent, so callers must check for
	 * null before unboxing.
	 */
	public Long getEventGroupId() {
		Optional<Long> val = new ParameterRetrieverAR44<Long>().getAttribute(ceg, "EventGroupIdentifier");
		return val.orElse(null);
	}
	
	public Collection<SocketContainment.ISocketAdapterRoutingGroup> getMulticastRGs() {
		Collection<SocketContainment.ISocketAdapterRoutingGroup> ret = new ArrayList<>();
		// The filtered groups are copied into a new list, so callers that change the result leave
		// routingGroups untouched.
		ret.addAll(this.routingGroups.stream().
			filter(rg -> {return rg.getEventGroupControlType() == EventGroupControlTypeEnum.ACTIVATIONMULTICAST;}).
			collect(Collectors.toList()));
		return ret;
	}
	
	/**
	 * A group is kept only if its control type is in ACTIVATION_RG_ENUMS and it has at least one
	 * UDP identifier. A group with both UDP and TCP identifiers therefore appears here and in
	 * getTcpActivationRGs.
	 */
	public Collection<SocketContainment.ISocketAdapterRoutingGroup> getUdpActivationRGs() {
		return this.routingGroups.stream().
				filter(rg -> isRoutingGroupOfType(rg, rg.getUdpIPduIdentifiers())).
				collect(Collectors.toList());
	}
	public Collection<SocketContainment.ISocketAdapterRoutingGroup> getTcpActivationRGs() {
		return this.routingGroups.stream().
				filter(rg -> isRoutingGroupOfType(rg, rg.getTcpIPduIdentifiers())).
				collect(Collectors.toList());
	}
	
	private Collection<ISocketAddress> createEventMulticastAddresses(IConsumedEventGroup consumedEventGroup) {
		return SystemModelAdaptor.getMulticastAddressesOfConsumedEventGroup(consumedEventGroup);
	}

	private boolean isRoutingGroupOfType(ServiceSocketAdapterRoutingGroup rg, 
			Collection<SocketContainment.ISoConnIpduIdentifier> sciisOfProtocol) {
		return ACTIVATION_RG_ENUMS.contains(rg.getEventGroupControlType()) && !sciisOfProtocol.isEmpty();
	}
	
	/**
	 * Produces one wrapper per entity, in the order the adaptor returns them, all sharing the same
	 * collectedSCIIs map.
	 */
	private Collection<ServiceSocketAdapterRoutingGroup> createRoutingGroups(IConsumedEventGroup consumedEventGroup,
			Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
		Collection<IEntity> tmpRoutingGroups = SystemModelAdaptor.getRoutingGroupsOfConsumedEventGroup(consumedEventGroup);
		return tmpRoutingGroups.stream().
			map(rg -> new ServiceSocketAdapterRoutingGroup(Optional.of(rg), collectedSCIIs)).
			collect(Collectors.toList());
	}

	public IConsumedEventGroup getASRConsumedEventGroup() {
		return ceg;
	}

	/**
	 * Returns false when the attribute is absent; isAutoRequireValid tells an explicit false apart
	 * from a missing value.
	 */
	public boolean getAutoRequire() {
		Optional<Boolean> val = new ParameterRetrieverAR44<Boolean>().getAttribute(ceg, "AutoRequire");
		return val.orElse(Boolean.FALSE).booleanValue();
	}
	
	public boolean isAutoRequireValid() {
		return new ParameterRetrieverAR44<>().getAttribute(ceg, "AutoRequire").isPresent();
	}


}
