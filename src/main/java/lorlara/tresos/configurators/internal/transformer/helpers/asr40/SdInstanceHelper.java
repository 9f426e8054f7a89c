/*
 * Builds the service discovery view of one ECU on one Ethernet physical channel, optionally
 * narrowed to one communication controller: a host name, the SD PDU instances and a list of
 * application endpoints. Everything is computed once in the constructor from a single SoConnInfo,
 * and the public getters only return the stored results. Socket connection groups on the channel
 * and controller are wrapped as SocketAddressAndBundle objects, and each UDP bundle is paired with
 * a matching TCP bundle into an ApplicationEndPoint. Each endpoint merges its UDP and TCP provided
 * and consumed service instances by (service id, instance id), and then their event handlers and
 * consumed event groups by event group id, preferring UDP wherever both exist.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import static lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector.getEventGroupControlType;
import static lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector.isMulticastAddress;
import static lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector.isSocketAddressOfEthernetCC;
import static lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector.isTriggerRoutingGroup;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SdPduInstanceCollector.SdPduInstances;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.PduAndSocketConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConn;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConnGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SocketAddress;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdRoutingGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEventHandler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IProvidedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ISdClientConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ISdServerConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * All fields are final and set by the constructor. The getters hand out the stored collections
 * themselves, so the order built here, which is insertion order throughout, is the order callers
 * see.
 */
public class SdInstanceHelper {

	/**
	 * The channel is assigned first in the constructor because the group filter, the host name
	 * search and the SD PDU collection all read it during construction.
	 */
	private final IEthernetPhysicalChannel m_ch;
	/**
	 * Holds a name only when exactly one distinct fully qualified domain name was found; it is
	 * null when none or several were found.
	 */
	private final String m_sdInstanceHostName;
	private final SdPduInstanceCollector.SdPduInstances m_sdPduInstances;
	/**
	 * Holds one endpoint per UDP bundle, carrying its matched TCP bundle or null, followed by one
	 * endpoint per remaining non-UDP bundle.
	 */
	private final Collection<ApplicationEndPoint> m_applicationEndPoints;

	/**
	 * Wraps one SoConn group and answers the questions used to pair a UDP group with a TCP group:
	 * protocol, client or server role, port, network endpoint and service ids. Every answer is
	 * read through the group's local SocketAddress.
	 */
	private static class SocketAddressAndBundle {
		private final SoAdSoConnGroup m_soAdSoConnGroup;

		public SocketAddressAndBundle(SoAdSoConnGroup soConnGroup) {
			m_soAdSoConnGroup = soConnGroup;
		}

		/**
		 * Only the first merged socket address is consulted. The result is null when that address
		 * has no valid application endpoint, and a null here makes isNetworkEndPointIdical false
		 * for both sides of the comparison.
		 */
		private INetworkEndpoint getNetworkEndPoint() {
			ISocketAddress firstSA = getSocketAddress().getFirstSA();
			return firstSA.isApplicationEndpointValid() ? firstSA.getApplicationEndpoint().getNetworkEndpoint() : null;
		}

		private Long getPortNumber() {
			return getSocketAddress().getPort();
		}

		public SoAdSoConnGroup getSoConnGroup() {
			return m_soAdSoConnGroup;
		}

		public String getProtocolName() {
			return getSocketAddress().getProtocol();
		}

		public boolean isServer() {
			return m_soAdSoConnGroup.isServer();
		}

		public SocketAddress getSocketAddress() {
			return m_soAdSoConnGroup.getLocalAddress();
		}

		/**
		 * Gathers the valid application endpoints of every socket address merged into the local
		 * address, in address order; addresses without a valid endpoint add nothing.
		 */
		private Collection<IApplicationEndpoint> getApplicationEndPoints() {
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
		 * Builds the set of (service id, instance id) keys this bundle serves or uses. Consumed
		 * instances contribute the ids of the provided instance they reference. Equal pairs
		 * collapse, and insertion order is kept.
		 */
		private Set<Pair<Long, Long>> getServiceIdsAndServiceInstanceIds() {
			Set<Pair<Long, Long>> ret = new LinkedHashSet<Pair<Long, Long>>();
			for (IApplicationEndpoint aep : getApplicationEndPoints()) {
				// collect provided service instance service identifier and instance identifier
				for (IProvidedServiceInstance psi : aep.getProvidedServiceInstances().values()) {
					Pair<Long, Long> servIdInstId = getServiceAndServiceInstanceId(psi);
					if (servIdInstId != null) {
						ret.add(servIdInstId);
					}
				}
				// collect consumed service instance service identifier and instance identifier
				for (IConsumedServiceInstance csi : aep.getConsumedServiceInstances().values()) {
					Pair<Long, Long> servIdInstId = getServiceAndServiceInstanceId(csi.getProvidedServiceInstance());
					if (servIdInstId != null) {
						ret.add(servIdInstId);
					}
				}
			}
			return ret;
		}

		// return null if psi is null
		// else return Pair service Id and instance Id if both are specified
		// return Pair service Id and -1 if only service Id is specified
		private static Pair<Long, Long> getServiceAndServiceInstanceId(IProvidedServiceInstance psi) {
			Pair<Long, Long> ret = null;
			if ((psi != null) && psi.isServiceIdentifierValid()) {
				Long serviceId = psi.getServiceIdentifier();
				Long instId = psi.isInstanceIdentifierValid() ? psi.getInstanceIdentifier() : (long) - 1;
				ret = new Pair<Long, Long>(serviceId, instId);
			}
			return ret;
		}

		/**
		 * Network endpoints are compared by reference, not with equals. A null endpoint on this
		 * side returns false at once, so bundles without a network endpoint are never paired.
		 */
		public boolean isNetworkEndPointIdentical(SocketAddressAndBundle other) {
			return (getNetworkEndPoint() != null) && (getNetworkEndPoint() == other.getNetworkEndPoint());
		}

		public boolean isClientServerRoleIdentical(SocketAddressAndBundle other) {
			return isServer() == other.isServer();
		}

		/**
		 * Ports match when both are null or both are set and equal by value. Example: 30490 and
		 * 30490 match; null and 30490 do not, and neither do 30490 and null.
		 */
		public boolean hasMatchingPort(SocketAddressAndBundle other) {
			Long portNumber = getPortNumber();
			Long otherPortNumber = other.getPortNumber();
			return (portNumber == null && otherPortNumber == null)
					|| (portNumber != null && portNumber.equals(otherPortNumber));
		}

		/**
		 * Each call builds a fresh set, so retainAll only trims this local copy and leaves both
		 * bundles untouched. The result is true when at least one key occurs on both sides.
		 */
		public boolean hasCommonServiceAndServiceInstanceIds(SocketAddressAndBundle other) {
			Set<Pair<Long, Long>> serviceIdsAndServiceInstanceIds = getServiceIdsAndServiceInstanceIds();
			Set<Pair<Long, Long>> otherServiceIdsAndServiceInstanceIds = other.getServiceIdsAndServiceInstanceIds();
			serviceIdsAndServiceInstanceIds.retainAll(otherServiceIdsAndServiceInstanceIds);
			return !serviceIdsAndServiceInstanceIds.isEmpty();
		}

		@Override
		public String toString() {
			return "SocketAddress : " + getSocketAddress().getFirstSA().getShortName() + ", Bundle: "
					+ m_soAdSoConnGroup.getMangledName();
		}

	}

	/**
	 * Merges the UDP and the TCP provided instance that share one (service id, instance id) key.
	 * Either one may be null, but the merge code in ApplicationEndPoint always supplies at least
	 * one. The event handlers are built eagerly in the constructor from both instances.
	 */
	public static class ProvidedServiceInstance {

		/**
		 * The group key is the id of the first consumed event group with a valid id; a handler
		 * without such a group yields a null key.
		 */
		private static final AbstractInstanceGrouper<Long, IEventHandler> GRP_BY_EVT_GRP_ID = new AbstractInstanceGrouper<Long, IEventHandler>() {
			@Override
			public Long getGroup(IEventHandler inst) {
				Long ret = null;
				for (IConsumedEventGroup ceg : inst.getConsumedEventGroups()) {
					if (ceg.isEventGroupIdentifierValid()) {
						return ceg.getEventGroupIdentifier();
					}
				}
				return ret;
			}
		};

		public final IProvidedServiceInstance m_psiUdp;
		public final IProvidedServiceInstance m_psiTcp;

		private final LinkedList<EventHandler> m_eventHandlers;

		/**
		 * The routing group set and the socket address map are shared by every handler this
		 * endpoint creates and are only read by them.
		 */
		public ProvidedServiceInstance(IProvidedServiceInstance psiUdp, IProvidedServiceInstance psiTcp,
				LinkedHashSet<ISoAdRoutingGroup> rgsOfSAddr,
				LinkedHashMap<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			m_psiUdp = psiUdp;
			m_psiTcp = psiTcp;

			m_eventHandlers = createEventHandlers(psiUdp, psiTcp, rgsOfSAddr, localAddrToSoConnGroup);
		}

		/**
		 * Prefers the UDP instance and falls back to TCP, which is null only if both are null.
		 */
		public IProvidedServiceInstance pickFirstValid() {
			return (m_psiUdp != null) ? m_psiUdp : m_psiTcp;
		}

		/**
		 * Takes the union of both SD server configs' capability records, UDP first; a record
		 * present in both is kept once.
		 */
		public LinkedHashSet<ITagWithOptionalValue> getCapabilityRecords() {
			LinkedHashSet<ITagWithOptionalValue> ret = new LinkedHashSet<ITagWithOptionalValue>();
			ret.addAll(getCapabilityRecordsFromProvidedServiceInstance(m_psiUdp));
			ret.addAll(getCapabilityRecordsFromProvidedServiceInstance(m_psiTcp));
			return ret;
		}

		public Collection<EventHandler> getEventHandlers() {
			return m_eventHandlers;
		}

		/**
		 * Pairs handlers by event group id. Example: UDP groups {1, 2} and TCP groups {2, 3} give
		 * handlers 1 (UDP only), 2 (UDP and TCP) and 3 (TCP only), in that order, because the
		 * first pass walks the UDP keys and the second pass adds only the TCP keys the first pass
		 * did not see.
		 */
		private LinkedList<EventHandler> createEventHandlers(IProvidedServiceInstance psiUdp,
				IProvidedServiceInstance psiTcp, LinkedHashSet<ISoAdRoutingGroup> rgsOfSAddr,
				LinkedHashMap<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			LinkedList<EventHandler> ret = new LinkedList<EventHandler>();
			Map<Long, Collection<IEventHandler>> ehsUdp = getEventHandlers(psiUdp);
			Map<Long, Collection<IEventHandler>> ehsTcp = getEventHandlers(psiTcp);
			// check if there are event handlers pairs with same event group id
			for (Long eventGroupId : ehsUdp.keySet()) {
				Collection<IEventHandler> ehsUdpId = ehsUdp.get(eventGroupId);
				Collection<IEventHandler> ehsTcpId = Collections.emptyList();
				if (ehsTcp.containsKey(eventGroupId)) {
					ehsTcpId = ehsTcp.get(eventGroupId);
				}
				// pick first from udp and tcp group
				IEventHandler ehUdp = ehsUdpId.iterator().next();
				IEventHandler ehTcp = ehsTcpId.isEmpty() ? null : ehsTcpId.iterator().next();
				ret.add(new EventHandler(eventGroupId, ehUdp, ehTcp, rgsOfSAddr, localAddrToSoConnGroup));
			}
			for (Long eventGroupId : ehsTcp.keySet()) {
				// skip already handled
				if (ehsUdp.containsKey(eventGroupId)) {
					continue;
				}
				IEventHandler ehTcp = ehsTcp.get(eventGroupId).iterator().next();
				ret.add(new EventHandler(eventGroupId, null, ehTcp, rgsOfSAddr, localAddrToSoConnGroup));
			}
			return ret;
		}

		/**
		 * A null instance yields an immutable empty map, so both loops in createEventHandlers
		 * simply skip that protocol.
		 */
		private Map<Long, Collection<IEventHandler>> getEventHandlers(IProvidedServiceInstance psi) {
			Map<Long, Collection<IEventHandler>> ret = Collections.emptyMap();
			if (psi != null) {
				ret = AbstractInstanceGrouper.group(GRP_BY_EVT_GRP_ID,
						new LinkedHashSet<IEventHandler>(psi.getEventHandlerMap().values()));
			}
			return ret;
		}

		/**
		 * Returns the first routing group of the UDP instance if it has any, otherwise the first
		 * of the TCP instance, otherwise null. Example: UDP {} and TCP {rgA, rgB} give rgA. No
		 * control type filter is applied here.
		 */
		public ISoAdRoutingGroup getMethodActivationRoutingGroup() {
			// select activation routing groups
			Set<ISoAdRoutingGroup> udpRGs = getRoutingGroups(m_psiUdp);
			Set<ISoAdRoutingGroup> tcpRGs = getRoutingGroups(m_psiTcp);
			// NOTE: It is assumed to take UDP activation von UDP or if not
			// present TCP activation
			Set<ISoAdRoutingGroup> activationRgs = udpRGs.isEmpty() ? tcpRGs : udpRGs;
			return activationRgs.isEmpty() ? null : activationRgs.iterator().next();
		}

		/**
		 * Copies into a fresh set, so callers get an empty, modifiable set for a null instance.
		 */
		private Set<ISoAdRoutingGroup> getRoutingGroups(IProvidedServiceInstance psi) {
			Set<ISoAdRoutingGroup> ret = new LinkedHashSet<ISoAdRoutingGroup>();
			if (psi != null) {
				ret.addAll(psi.getRoutingGroups());
			}
			return ret;
		}

		/**
		 * Records are read only when the SD server config is flagged valid; otherwise an immutable
		 * empty set is returned.
		 */
		private Set<? extends ITagWithOptionalValue> getCapabilityRecordsFromProvidedServiceInstance(
				IProvidedServiceInstance psi) {
			if ((psi != null) && psi.isSdServerConfigValid()) {
				return psi.getSdServerConfig().getCapabilityRecords();
			}
			return Collections.emptySet();
		}

		@Override
		public String toString() {
			return "Udp : " + (m_psiUdp != null ? m_psiUdp.getShortName() : "<null>") + " Tcp: "
					+ (m_psiTcp != null ? m_psiTcp.getShortName() : "<null>");
		}

	}

	/**
	 * Merges the UDP and TCP consumed event groups of one event group id. Both routing group sets
	 * are copied at construction, and the multicast receive groups are resolved once, so later
	 * model changes are not seen.
	 */
	public static class ConsumedEventGroup {

		private final IConsumedEventGroup m_cegUdp;
		private final IConsumedEventGroup m_cegTcp;
		private final Set<ISoAdRoutingGroup> m_RGsUdp;
		private final Set<ISoAdRoutingGroup> m_RGsTcp;
		private final List<SoAdSoConnGroup> m_mcastRxSoConnGroups;
		private final Long m_eventGroupId;

		/**
		 * Accepts routing groups whose control type is unicast activation, with or without
		 * trigger.
		 */
		private static final AbstractInstanceFilter<ISoAdRoutingGroup> FILTER_ACT_UNICAST = new AbstractInstanceFilter<ISoAdRoutingGroup>() {
			@Override
			public boolean retainInst(ISoAdRoutingGroup inst) {
				EventGroupControlTypeEnum evtGrpControlType = getEventGroupControlType(inst);
				return evtGrpControlType == EventGroupControlTypeEnum.ACTIVATIONUNICAST
						|| evtGrpControlType == EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST;
			}
		};

		/**
		 * Accepts only routing groups whose control type is multicast activation.
		 */
		private static final AbstractInstanceFilter<ISoAdRoutingGroup> FILTER_ACT_MULTICAST = new AbstractInstanceFilter<ISoAdRoutingGroup>() {
			@Override
			public boolean retainInst(ISoAdRoutingGroup inst) {
				return getEventGroupControlType(inst) == EventGroupControlTypeEnum.ACTIVATIONMULTICAST;
			}
		};

		// at least one of cegUdp or cegTcp must not be null!!!
		public ConsumedEventGroup(Long eventGroupId, IConsumedEventGroup cegUdp, IConsumedEventGroup cegTcp,
				Map<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			m_eventGroupId = eventGroupId;
			m_cegUdp = cegUdp;
			m_cegTcp = cegTcp;
			m_RGsUdp = getRoutingGroups(cegUdp);
			m_RGsTcp = getRoutingGroups(cegTcp);
			m_mcastRxSoConnGroups = getMulticastSoConnGroups(cegUdp, cegTcp, localAddrToSoConnGroup);

		}

		public Long getEventGroupId() {
			return m_eventGroupId;
		}

		public IConsumedEventGroup pickFirstValid() {
			return (m_cegUdp != null) ? m_cegUdp : m_cegTcp;
		}

		/**
		 * Unions the UDP and TCP routing groups, UDP first and without duplicates, and then keeps
		 * only the multicast activation groups.
		 */
		public Collection<ISoAdRoutingGroup> getMulticastRGs() {
			LinkedHashSet<ISoAdRoutingGroup> tmp = new LinkedHashSet<ISoAdRoutingGroup>(m_RGsUdp);
			tmp.addAll(m_RGsTcp);
			return getFilteredRGs(tmp, FILTER_ACT_MULTICAST);
		}

		/**
		 * Unlike getMulticastRGs, this uses only the UDP side's groups; getTcpActivationRGs below
		 * does the same for TCP.
		 */
		public Collection<ISoAdRoutingGroup> getUdpActivationRGs() {
			return getFilteredRGs(m_RGsUdp, FILTER_ACT_UNICAST);
		}

		public Collection<ISoAdRoutingGroup> getTcpActivationRGs() {
			return getFilteredRGs(m_RGsTcp, FILTER_ACT_UNICAST);
		}

		private Collection<ISoAdRoutingGroup> getFilteredRGs(Set<ISoAdRoutingGroup> rgs,
				AbstractInstanceFilter<ISoAdRoutingGroup> f) {
			return AbstractInstanceFilter.apply(f, rgs);
		}

		public List<SoAdSoConnGroup> getMulticastEventSoAdSocketConnectionGroups() {
			return m_mcastRxSoConnGroups;
		}

		public Set<ITagWithOptionalValue> getCapabilityRecords() {
			LinkedHashSet<ITagWithOptionalValue> ret = new LinkedHashSet<ITagWithOptionalValue>();
			ret.addAll(getCapabilityRecords(m_cegUdp));
			ret.addAll(getCapabilityRecords(m_cegTcp));
			return ret;
		}

		/**
		 * A null group or a null SD client config yields an immutable empty set; otherwise the
		 * records are copied.
		 */
		private Set<ITagWithOptionalValue> getCapabilityRecords(IConsumedEventGroup ceg) {
			Set<ITagWithOptionalValue> ret = Collections.emptySet();
			if (ceg != null) {
				ISdClientConfig sdcc = ceg.getSdClientConfig();
				if (sdcc != null) {
					ret = new LinkedHashSet<ITagWithOptionalValue>(sdcc.getCapabilityRecords());
				}
			}
			return ret;
		}

		/**
		 * A null group yields an immutable empty set; otherwise the routing groups are copied.
		 */
		private Set<ISoAdRoutingGroup> getRoutingGroups(IConsumedEventGroup ceg) {
			Set<ISoAdRoutingGroup> ret = Collections.emptySet();
			if (ceg != null) {
				ret = new LinkedHashSet<ISoAdRoutingGroup>(ceg.getRoutingGroups());
			}
			return ret;
		}

		/**
		 * Uses the UDP group's client config when one exists, else the TCP one; it is null when
		 * neither side has one.
		 */
		public ISdClientConfig getSdClientConfig() {
			ISdClientConfig udpClientCfg = m_cegUdp != null ? m_cegUdp.getSdClientConfig() : null;
			ISdClientConfig tcpClientCfg = m_cegTcp != null ? m_cegTcp.getSdClientConfig() : null;
			return udpClientCfg != null ? udpClientCfg : tcpClientCfg;
		}

		// Multicast Receive Connection is per ConsumedEventGroup
		private List<SoAdSoConnGroup> getMulticastSoConnGroups(IConsumedEventGroup cegUdp, IConsumedEventGroup cegTcp,
				Map<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			List<SoAdSoConnGroup> ret = new LinkedList<SoAdSoConnGroup>();
			SoAdSoConnGroup grpUdp = getMulticastSoAdSoConnGroupOfConsumedEventGroup(cegUdp, localAddrToSoConnGroup);
			if (grpUdp != null) {
				ret.add(grpUdp);
			}
			SoAdSoConnGroup grpTcp = getMulticastSoAdSoConnGroupOfConsumedEventGroup(cegTcp, localAddrToSoConnGroup);
			if (grpTcp != null) {
				ret.add(grpTcp);
			}
			return ret;
		}

		/**
		 * Looks up the group bound to the consumed event group's application endpoint socket
		 * address. A group is returned only if the first address of its local side is multicast;
		 * otherwise, or when there is no valid endpoint, the result is null.
		 */
		private SoAdSoConnGroup getMulticastSoAdSoConnGroupOfConsumedEventGroup(IConsumedEventGroup ceg,
				Map<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			SoAdSoConnGroup ret = null;
			if ((ceg != null) && ceg.isApplicationEndpointValid()) {
				SoAdSoConnGroup grp = localAddrToSoConnGroup
						.get(ceg.getApplicationEndpoint().getSocketAddress());
				// check for multicast address
				if (grp != null && isMulticastAddress(grp.getLocalAddress().getFirstSA())) {
					ret = grp;
				}
			}
			return ret;
		}

	}

	/**
	 * Merges the UDP and TCP event handlers of one event group id. It keeps the routing groups of
	 * the endpoint's local sockets to restrict unicast routing, and it resolves one event SoConn
	 * group at construction, preferring the UDP handler's group.
	 */
	public static class EventHandler {

		private static final AbstractInstanceFilter<ISoAdRoutingGroup> FILTER_RG_MULTICAST = new AbstractInstanceFilter<ISoAdRoutingGroup>() {
			@Override
			public boolean retainInst(ISoAdRoutingGroup inst) {
				return getEventGroupControlType(inst) == EventGroupControlTypeEnum.ACTIVATIONMULTICAST;
			}
		};

		private static final AbstractInstanceFilter<ISoAdRoutingGroup> FILTER_RG_ACT_UNICAST = new AbstractInstanceFilter<ISoAdRoutingGroup>() {
			@Override
			public boolean retainInst(ISoAdRoutingGroup inst) {
				EventGroupControlTypeEnum egct = getEventGroupControlType(inst);
				return egct == EventGroupControlTypeEnum.ACTIVATIONUNICAST
						|| egct == EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST;
			}
		};

		/**
		 * Delegates the trigger decision to EthernetInfoCollector.isTriggerRoutingGroup.
		 */
		private static final AbstractInstanceFilter<ISoAdRoutingGroup> FILTER_RG_TRG_UNICAST = new AbstractInstanceFilter<ISoAdRoutingGroup>() {
			@Override
			public boolean retainInst(ISoAdRoutingGroup inst) {
				return isTriggerRoutingGroup(inst);
			}
		};

		private final Long m_eventGroupId;

		private final IEventHandler m_ehUdp;
		private final IEventHandler m_ehTcp;
		/**
		 * This is the same set instance that ApplicationEndPoint hands to every handler; it is
		 * only read here, by retainAll on a copy.
		 */
		private final LinkedHashSet<ISoAdRoutingGroup> m_rgsOfSAddr;

		/**
		 * This is null when neither handler's local socket address maps to a group, and then
		 * getMulticastEventSoConnAndGroup returns null.
		 */
		private final SoAdSoConnGroup m_eventSoConnGroup;

		public EventHandler(Long eventGroupId, IEventHandler ehUdp, IEventHandler ehTcp,
				LinkedHashSet<ISoAdRoutingGroup> rgsOfSAddr,
				LinkedHashMap<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			m_eventGroupId = eventGroupId;
			m_ehUdp = ehUdp;
			m_ehTcp = ehTcp;
			m_rgsOfSAddr = rgsOfSAddr;
			// For a null handler the lookup key is null, so that side normally finds no group.
			SoAdSoConnGroup evtSoConnGrpUdp = getEventSoConnGroup(ehUdp, localAddrToSoConnGroup);
			SoAdSoConnGroup evtSoConnGrpTcp = getEventSoConnGroup(ehTcp, localAddrToSoConnGroup);
			m_eventSoConnGroup = evtSoConnGrpUdp != null ? evtSoConnGrpUdp : evtSoConnGrpTcp;
		}

		public Long getEventGroupId() {
			return m_eventGroupId;
		}

		public IEventHandler pickFirstValid() {
			return (m_ehUdp != null) ? m_ehUdp : m_ehTcp;
		}

		private Collection<ISoAdRoutingGroup> getRoutingGroups(Collection<ISoAdRoutingGroup> src,
				AbstractInstanceFilter<ISoAdRoutingGroup> f) {
			return AbstractInstanceFilter.apply(f, src);
		}

		/**
		 * Unions the UDP and TCP handlers' routing groups, UDP first, and then keeps only the
		 * multicast activation groups.
		 */
		public Collection<ISoAdRoutingGroup> getMulticastRoutingGroups() {
			Set<ISoAdRoutingGroup> src = new LinkedHashSet<ISoAdRoutingGroup>(
					getRoutingGroupsFromEventHandler(m_ehUdp));
			src.addAll(getRoutingGroupsFromEventHandler(m_ehTcp));
			return getRoutingGroups(src, FILTER_RG_MULTICAST);
		}

		/**
		 * A null handler yields an immutable empty set; otherwise the groups are copied into a
		 * modifiable set.
		 */
		private Set<ISoAdRoutingGroup> getRoutingGroupsFromEventHandler(IEventHandler eh) {
			Set<ISoAdRoutingGroup> ret = Collections.emptySet();
			if (eh != null) {
				ret = new LinkedHashSet<ISoAdRoutingGroup>(eh.getRoutingGroups());
			}
			return ret;
		}

		public Pair<Collection<ISoAdRoutingGroup>, Collection<ISoAdRoutingGroup>> getUdpUnicastRoutingGroups() {
			return getUnicastRoutingGroups(m_ehUdp);
		}

		public Pair<Collection<ISoAdRoutingGroup>, Collection<ISoAdRoutingGroup>> getTcpUnicastRoutingGroups() {
			return getUnicastRoutingGroups(m_ehTcp);
		}

		/**
		 * Works on a copy, so retainAll does not touch the handler's model set. Only groups also
		 * routed on this endpoint's sockets survive. The first part of the pair holds the unicast
		 * activation groups, the second the trigger groups. Example: the handler has rg1
		 * (activation unicast), rg2 (accepted by isTriggerRoutingGroup, not activation) and rg3
		 * (not routed on the endpoint sockets); the result is ({rg1}, {rg2}).
		 */
		public Pair<Collection<ISoAdRoutingGroup>, Collection<ISoAdRoutingGroup>> getUnicastRoutingGroups(
				IEventHandler eh) {
			Collection<ISoAdRoutingGroup> rgs = getRoutingGroupsFromEventHandler(eh);
			rgs.retainAll(m_rgsOfSAddr); // must be routed on Sockets used on ApplicationEnd Point
			return new Pair<Collection<ISoAdRoutingGroup>, Collection<ISoAdRoutingGroup>>(
					getRoutingGroups(rgs, FILTER_RG_ACT_UNICAST),
					getRoutingGroups(rgs, FILTER_RG_TRG_UNICAST));
		}

		// returns a Pair<SoConnGroup, SoConn>
		public Pair<SoAdSoConnGroup, SoAdSoConn> getMulticastEventSoConnAndGroup() {
			Pair<SoAdSoConnGroup, SoAdSoConn> ret = null;
			if (m_eventSoConnGroup != null) {
				for (SoAdSoConn conn : m_eventSoConnGroup.getSoConns()) {
					if (isMulticastAddress(conn.getRemoteAddress().getFirstSA())) {
						ret = new Pair<SoAdSoConnGroup, SoAdSoConn>(m_eventSoConnGroup, conn);
						break;
					}
				}
			}
			return ret;
		}

		public Set<ITagWithOptionalValue> getCapabilityRecords() {
			LinkedHashSet<ITagWithOptionalValue> ret = new LinkedHashSet<ITagWithOptionalValue>();
			ret.addAll(getCapabilityRecords(m_ehUdp));
			ret.addAll(getCapabilityRecords(m_ehTcp));
			return ret;
		}

		private Set<ITagWithOptionalValue> getCapabilityRecords(IEventHandler eh) {
			Set<ITagWithOptionalValue> ret = Collections.emptySet();
			if (eh != null) {
				ISdServerConfig sdsc = eh.getSdServerConfig();
				if (sdsc != null) {
					ret = new LinkedHashSet<ITagWithOptionalValue>(sdsc.getCapabilityRecords());
				}
			}
			return ret;
		}

		/**
		 * Uses the handler's own application endpoint when it is valid, else the endpoint of the
		 * provided instance the handler belongs to; a null handler yields null.
		 */
		private ISocketAddress getLocalSocketAddressOfEventHandler(IEventHandler eh) {
			ISocketAddress ret = null;
			if (eh != null) {
				IApplicationEndpoint aep = eh.isApplicationEndpointValid() ? eh.getApplicationEndpoint()
						: eh.getProvidedServiceInstance().getApplicationEndpoint();
				ret = aep.getSocketAddress();
			}
			return ret;
		}

		private SoAdSoConnGroup getEventSoConnGroup(IEventHandler eh,
				LinkedHashMap<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			return localAddrToSoConnGroup.get(getLocalSocketAddressOfEventHandler(eh));
		}

	}

	/**
	 * Merges the UDP and TCP consumed instances that reference the same provided (service id,
	 * instance id). Either may be null, but the merge in ApplicationEndPoint always supplies at
	 * least one. The consumed event groups are built eagerly in the constructor.
	 */
	public static class ConsumedServiceInstance {

		public final IConsumedServiceInstance m_csiUdp;
		public final IConsumedServiceInstance m_csiTcp;

		private final Set<ConsumedEventGroup> m_consumedEventGroups;

		/**
		 * A consumed event group without a valid id is grouped under a null key.
		 */
		private static final AbstractInstanceGrouper<Long, IConsumedEventGroup> GRP_BY_EVT_GRP_ID = new AbstractInstanceGrouper<Long, IConsumedEventGroup>() {
			@Override
			public Long getGroup(IConsumedEventGroup inst) {
				return inst.isEventGroupIdentifierValid() ? inst.getEventGroupIdentifier() : null;
			}
		};

		public ConsumedServiceInstance(IConsumedServiceInstance csiUdp, IConsumedServiceInstance csiTcp,
				LinkedHashMap<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			m_csiUdp = csiUdp;
			m_csiTcp = csiTcp;

			m_consumedEventGroups = createConsumedEventGroupsForCSI(csiUdp, csiTcp,
					localAddrToSoConnGroup);
		}

		public IConsumedServiceInstance pickFirstValid() {
			return (m_csiUdp != null) ? m_csiUdp : m_csiTcp;
		}

		public LinkedHashSet<ITagWithOptionalValue> getCapabilityRecords() {
			LinkedHashSet<ITagWithOptionalValue> ret = new LinkedHashSet<ITagWithOptionalValue>();
			ret.addAll(getCapabilityRecordsFromConsumedServiceInstance(m_csiUdp));
			ret.addAll(getCapabilityRecordsFromConsumedServiceInstance(m_csiTcp));
			return ret;
		}

		public Set<ConsumedEventGroup> getConsumedEventGroups() {
			return m_consumedEventGroups;
		}

		/**
		 * Uses the same two-pass scheme as ProvidedServiceInstance.createEventHandlers. UDP ids
		 * come first, each paired with the first TCP group of the same id or null, and then the
		 * ids that occur only for TCP are added. Only the first group per id and protocol is used.
		 */
		private Set<ConsumedEventGroup> createConsumedEventGroupsForCSI(IConsumedServiceInstance csiUdp,
				IConsumedServiceInstance csiTcp,
				LinkedHashMap<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			LinkedHashSet<ConsumedEventGroup> ret = new LinkedHashSet<ConsumedEventGroup>();
			Map<Long, Collection<IConsumedEventGroup>> udpCEGs = getConsumedEventGroups(csiUdp);
			Map<Long, Collection<IConsumedEventGroup>> tcpCEGs = getConsumedEventGroups(csiTcp);

			for (Long evtGrpId : udpCEGs.keySet()) {
				Collection<IConsumedEventGroup> udpIdCEGs = udpCEGs.get(evtGrpId);
				Collection<IConsumedEventGroup> tcpIdCEGs = Collections.emptyList();
				if (tcpCEGs.containsKey(evtGrpId)) {
					tcpIdCEGs = tcpCEGs.get(evtGrpId);
				}
				// pick first from udp and tcp group
				IConsumedEventGroup udpCeg = udpIdCEGs.iterator().next();
				IConsumedEventGroup tcpCeg = tcpIdCEGs.isEmpty() ? null : tcpIdCEGs.iterator().next();
				ret.add(new ConsumedEventGroup(evtGrpId, udpCeg, tcpCeg, localAddrToSoConnGroup));
			}

			for (Long evtGrpId : tcpCEGs.keySet()) {
				// skip already handled
				if (udpCEGs.containsKey(evtGrpId)) {
					continue;
				}
				IConsumedEventGroup tcpIdCEG = tcpCEGs.get(evtGrpId).iterator().next();
				ret.add(new ConsumedEventGroup(evtGrpId, null, tcpIdCEG, localAddrToSoConnGroup));
			}
			return ret;
		}

		// returns event group Id mapped consumed event groups
		private Map<Long, Collection<IConsumedEventGroup>> getConsumedEventGroups(IConsumedServiceInstance csi) {
			Map<Long, Collection<IConsumedEventGroup>> ret = Collections.emptyMap();
			if (csi != null) {
				ret = AbstractInstanceGrouper.group(GRP_BY_EVT_GRP_ID,
						new LinkedHashSet<IConsumedEventGroup>(csi.getConsumedEventGroups().values()));
			}
			return ret;
		}

		/**
		 * Same rule as for provided instances: the first UDP routing group if the UDP instance has
		 * any, otherwise the first TCP one, otherwise null.
		 */
		public ISoAdRoutingGroup getMethodActivationRoutingGroup() {
			// select activation routing groups
			Set<ISoAdRoutingGroup> udpRGs = getRoutingGroups(m_csiUdp);
			Set<ISoAdRoutingGroup> tcpRGs = getRoutingGroups(m_csiTcp);
			// NOTE: It is assumed to take UDP activation von UDP or if not
			// present TCP activation
			Set<ISoAdRoutingGroup> activationRgs = udpRGs.isEmpty() ? tcpRGs : udpRGs;
			return activationRgs.isEmpty() ? null : activationRgs.iterator().next();
		}

		private Set<ISoAdRoutingGroup> getRoutingGroups(IConsumedServiceInstance csi) {
			Set<ISoAdRoutingGroup> ret = new LinkedHashSet<ISoAdRoutingGroup>();
			if (csi != null) {
				ret.addAll(csi.getRoutingGroups());
			}
			return ret;
		}

		/**
		 * Records are read only when the SD client config is flagged valid; otherwise an immutable
		 * empty set is returned.
		 */
		private Set<? extends ITagWithOptionalValue> getCapabilityRecordsFromConsumedServiceInstance(
				IConsumedServiceInstance csi) {
			if ((csi != null) && csi.isSdClientConfigValid()) {
				return csi.getSdClientConfig().getCapabilityRecords();
			}
			return Collections.emptySet();
		}

		@Override
		public String toString() {
			return "Udp : " + (m_csiUdp != null ? m_csiUdp.getShortName() : "<null>") + " Tcp: "
					+ (m_csiTcp != null ? m_csiTcp.getShortName() : "<null>");
		}

	}

	/**
	 * Pairs a UDP bundle with a TCP bundle; in this class's construction paths either may be null,
	 * but not both. From them it builds the merged provided and consumed service instances, keyed
	 * by (service id, instance id).
	 */
	public static class ApplicationEndPoint {

		private final SocketAddressAndBundle m_socketAddrAndBundleUdp;
		private final SocketAddressAndBundle m_socketAddrAndBundleTcp;

		private final Collection<ProvidedServiceInstance> m_psis;
		private final Collection<ConsumedServiceInstance> m_csis;

		/**
		 * The map keyed by merged SocketAddress is expanded first, because the nested instance and
		 * event group classes look groups up by the single ISocketAddress taken from the model.
		 */
		public ApplicationEndPoint(SocketAddressAndBundle socketAddrAndBundleUdp,
				SocketAddressAndBundle socketAddrAndBundleTcp,
				LinkedHashMap<SocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			m_socketAddrAndBundleUdp = socketAddrAndBundleUdp;
			m_socketAddrAndBundleTcp = socketAddrAndBundleTcp;

			LinkedHashMap<ISocketAddress, SoAdSoConnGroup> expandedSocketAddrToSocketConnectionGrpMap = expandSocketAddressToSocketConnectionGroup(localAddrToSoConnGroup);
			m_psis = getMergedProvidedServiceInstances(expandedSocketAddrToSocketConnectionGrpMap);
			m_csis = getMergedConsumedServiceInstances(expandedSocketAddrToSocketConnectionGrpMap);
		}

		/**
		 * Example: a merged address holding sa1 and sa2 and mapped to group G yields sa1 → G and
		 * sa2 → G. If an address appears under two merged addresses, the later mapping wins.
		 */
		private LinkedHashMap<ISocketAddress, SoAdSoConnGroup> expandSocketAddressToSocketConnectionGroup(
				LinkedHashMap<SocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			LinkedHashMap<ISocketAddress, SoAdSoConnGroup> ret = new LinkedHashMap<ISocketAddress, SoAdSoConnGroup>();
			for (SocketAddress mergedSocketAddr : localAddrToSoConnGroup.keySet()) {
				SoAdSoConnGroup soAdSoConnGrp = localAddrToSoConnGroup.get(mergedSocketAddr);
				for (ISocketAddress sa : mergedSocketAddr.getAllSAs()) {
					// each of the socket address is mapped to the same operative
					// SoConn Group
					ret.put(sa, soAdSoConnGrp);
				}
			}
			return ret;
		}

		public Collection<ProvidedServiceInstance> getProvidedServiceInstances() {
			return m_psis;
		}

		public Collection<ConsumedServiceInstance> getConsumedServiceInstances() {
			return m_csis;
		}

		/**
		 * Returns null when this endpoint has no bundle for that protocol.
		 */
		public SoAdSoConnGroup getUdpSocketGroup() {
			return m_socketAddrAndBundleUdp != null ? m_socketAddrAndBundleUdp.getSoConnGroup() : null;
		}

		public SoAdSoConnGroup getTcpSocketGroup() {
			return m_socketAddrAndBundleTcp != null ? m_socketAddrAndBundleTcp.getSoConnGroup() : null;
		}

		/**
		 * Unions the routing groups of both bundles, UDP first. The result is computed once per
		 * endpoint and shared by every EventHandler to restrict its unicast groups.
		 */
		private LinkedHashSet<ISoAdRoutingGroup> getRoutingGroupsOfLocalSAddr() {
			LinkedHashSet<ISoAdRoutingGroup> ret = new LinkedHashSet<ISoAdRoutingGroup>();
			ret.addAll(getRoutingGroupsOfBundle(m_socketAddrAndBundleUdp));
			ret.addAll(getRoutingGroupsOfBundle(m_socketAddrAndBundleTcp));

			return ret;
		}

		/**
		 * Collects the routing groups of every PDU route on every SoConn of the bundle; a null
		 * bundle yields an empty set.
		 */
		private LinkedHashSet<ISoAdRoutingGroup> getRoutingGroupsOfBundle(SocketAddressAndBundle socketAddrAndBundle) {
			LinkedHashSet<ISoAdRoutingGroup> ret = new LinkedHashSet<ISoAdRoutingGroup>();
			if (socketAddrAndBundle != null) {
				for (SoAdSoConn conn : socketAddrAndBundle.getSoConnGroup().getSoConns()) {
					for (PduAndSocketConnInfo info : conn.getAllRoutes()) {
						ret.addAll(info.socketConnPduIdent.getRoutingGroups());
					}
				}
			}
			return ret;
		}

		/**
		 * Example: UDP keys {(10,1)} and TCP keys {(10,1),(20,-1)} give two entries: (10,1) with
		 * both instances and (20,-1) with TCP only. The values view of the LinkedHashMap keeps
		 * this insertion order.
		 */
		private Collection<ProvidedServiceInstance> getMergedProvidedServiceInstances(
				LinkedHashMap<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			LinkedHashMap<Pair<Long, Long>, ProvidedServiceInstance> ret = new LinkedHashMap<Pair<Long, Long>, ProvidedServiceInstance>();

			// collect all psi
			LinkedHashMap<Pair<Long, Long>, IProvidedServiceInstance> psisUdp = getProvidedServiceInstsFromSocketAddrAndBundle(m_socketAddrAndBundleUdp);
			LinkedHashMap<Pair<Long, Long>, IProvidedServiceInstance> psisTcp = getProvidedServiceInstsFromSocketAddrAndBundle(m_socketAddrAndBundleTcp);
			// Computed once and handed to every merged provided instance.
			LinkedHashSet<ISoAdRoutingGroup> rgsOfSAddr = getRoutingGroupsOfLocalSAddr();
			// collect UDP
			for (Pair<Long, Long> serviceIdInstId : psisUdp.keySet()) {
				IProvidedServiceInstance psiUdp = psisUdp.get(serviceIdInstId);
				IProvidedServiceInstance psiTcp = psisTcp.get(serviceIdInstId);
				ret.put(serviceIdInstId, new ProvidedServiceInstance(psiUdp, psiTcp, rgsOfSAddr,
						localAddrToSoConnGroup));
			}
			// collect TCP only
			for (Pair<Long, Long> serviceIdInstId : psisTcp.keySet()) {
				// Keys already merged with a UDP partner are skipped, so every key yields exactly
				// one instance.
				if (ret.containsKey(serviceIdInstId) == false) {
					ret.put(serviceIdInstId, new ProvidedServiceInstance(null, psisTcp.get(serviceIdInstId), rgsOfSAddr,
							localAddrToSoConnGroup));
				}
			}
			return ret.values();
		}

		/**
		 * Same merge scheme as getMergedProvidedServiceInstances, but the keys are the ids of the
		 * provided instances that the consumed instances reference.
		 */
		private Collection<ConsumedServiceInstance> getMergedConsumedServiceInstances(
				LinkedHashMap<ISocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup) {
			LinkedHashMap<Pair<Long, Long>, ConsumedServiceInstance> ret = new LinkedHashMap<Pair<Long, Long>, ConsumedServiceInstance>();

			// collect all csi
			LinkedHashMap<Pair<Long, Long>, IConsumedServiceInstance> csisUdp = getConsumedServiceInstsFromSocketAddrAndBundle(m_socketAddrAndBundleUdp);
			LinkedHashMap<Pair<Long, Long>, IConsumedServiceInstance> csisTcp = getConsumedServiceInstsFromSocketAddrAndBundle(m_socketAddrAndBundleTcp);
			// collect UDP
			for (Pair<Long, Long> serviceIdInstId : csisUdp.keySet()) {
				IConsumedServiceInstance csiUdp = csisUdp.get(serviceIdInstId);
				IConsumedServiceInstance csiTcp = csisTcp.get(serviceIdInstId);

				ret.put(serviceIdInstId, new ConsumedServiceInstance(csiUdp, csiTcp, localAddrToSoConnGroup));
			}
			// collect TCP only
			for (Pair<Long, Long> serviceIdInstId : csisTcp.keySet()) {
				if (ret.containsKey(serviceIdInstId) == false) {
					ret.put(serviceIdInstId, new ConsumedServiceInstance(null, csisTcp.get(serviceIdInstId),
							localAddrToSoConnGroup));
				}
			}

			return ret.values();
		}

		/**
		 * Instances without a valid service id are skipped. When two instances give the same key,
		 * the later put replaces the earlier, so one instance per key remains. A null bundle
		 * yields an empty map.
		 */
		private LinkedHashMap<Pair<Long, Long>, IProvidedServiceInstance> getProvidedServiceInstsFromSocketAddrAndBundle(
				SocketAddressAndBundle socketAddrBundle) {
			LinkedHashMap<Pair<Long, Long>, IProvidedServiceInstance> ret = new LinkedHashMap<Pair<Long, Long>, IProvidedServiceInstance>();
			for (IApplicationEndpoint aep : getApplicationEndPointsFromSocketAddrAndBundle(socketAddrBundle)) {
				for (IProvidedServiceInstance psi : aep.getProvidedServiceInstances().values()) {
					Pair<Long, Long> serviceIdInstId = SocketAddressAndBundle.getServiceAndServiceInstanceId(psi);
					if (serviceIdInstId != null) {
						ret.put(serviceIdInstId, psi);
					}
				}
			}
			return ret;
		}

		/**
		 * Only consumed instances connected through this bundle's group are kept. A null bundle
		 * gives no endpoints, so the loop body that calls getSoConnGroup on it is never reached.
		 */
		private LinkedHashMap<Pair<Long, Long>, IConsumedServiceInstance> getConsumedServiceInstsFromSocketAddrAndBundle(
				SocketAddressAndBundle socketAddrBundle) {
			LinkedHashMap<Pair<Long, Long>, IConsumedServiceInstance> ret = new LinkedHashMap<Pair<Long, Long>, IConsumedServiceInstance>();
			for (IApplicationEndpoint aep : getApplicationEndPointsFromSocketAddrAndBundle(socketAddrBundle)) {
				for (IConsumedServiceInstance csi : aep.getConsumedServiceInstances().values()) {
					// check if connected
					if (isCSIConnected(csi, socketAddrBundle.getSoConnGroup())) {
						// provided service instance used by this csi
						Pair<Long, Long> serviceIdInstId = SocketAddressAndBundle
								.getServiceAndServiceInstanceId(csi.getProvidedServiceInstance());
						if (serviceIdInstId != null) {
							ret.put(serviceIdInstId, csi);
						}
					}
				}
			}
			return ret;
		}

		private Collection<IApplicationEndpoint> getApplicationEndPointsFromSocketAddrAndBundle(
				SocketAddressAndBundle socketAddrBundle) {
			Collection<IApplicationEndpoint> ret = Collections.emptyList();
			if (socketAddrBundle != null) {
				ret = socketAddrBundle.getApplicationEndPoints();
			}
			return ret;
		}

		// a consumed service instance is connected if the socket address of its provided service
		// instance is a remote address of the group
		private boolean isCSIConnected(IConsumedServiceInstance csi, SoAdSoConnGroup group) {
			if (csi != null) {
				return getRemoteAddresses(group).contains(getPSISocketAddress(csi));
			}
			return true;
		}

		/**
		 * Unions every merged socket address of every SoConn's remote address in the group.
		 */
		private Set<ISocketAddress> getRemoteAddresses(SoAdSoConnGroup group) {
			LinkedHashSet<ISocketAddress> ret = new LinkedHashSet<ISocketAddress>();
			for (SoAdSoConn conn : group.getSoConns()) {
				ret.addAll(conn.getRemoteAddress().getAllSAs());
			}
			return ret;
		}

		/**
		 * The returned address belongs to the provided instance's application endpoint; it is null
		 * when the consumed instance references no provided instance.
		 */
		private ISocketAddress getPSISocketAddress(IConsumedServiceInstance csi) {
			IProvidedServiceInstance psi = csi.getProvidedServiceInstance();
			return psi != null ? psi.getApplicationEndpoint().getSocketAddress() : null;
		}

		@Override
		public String toString() {
			return "Udp: "
					+ (m_socketAddrAndBundleUdp != null ? m_socketAddrAndBundleUdp.getSocketAddress()
							.getFirstSA().getShortName() : "<null>")
					+ "Tcp : "
					+ (m_socketAddrAndBundleTcp != null ? m_socketAddrAndBundleTcp.getSocketAddress()
							.getFirstSA().getShortName() : "<null>");
		}

	}

	/**
	 * The order matters: m_ch must be set before the host name, the SD PDU instances and the
	 * bundle filter read it. The bundles must exist before the endpoints are merged.
	 */
	public SdInstanceHelper(ISystem systemModel, IEcuInstance ecu, Optional<IEthernetCommunicationController> cc,
			IEthernetPhysicalChannel ch, DatagramInstanceCollector dic, INameMangler nm) {
		m_ch = ch;

		// soConnInfo is computed once and handed down to all involved functions
		SoConnInfo soConnInfo = SoAdSocketCollector.getSoConnInfo(ecu, dic, nm,
				APIOperationStatus.getOkStatus());
		m_sdInstanceHostName = calculateSdInstanceHostName(soConnInfo, ecu, cc);
		m_sdPduInstances = calculateSdPduInstances(soConnInfo, systemModel, ecu, cc);
		LinkedList<SocketAddressAndBundle> socketAddrsAndBundles = getSocketAddressAndBundles(soConnInfo, cc);
		m_applicationEndPoints = getMergedApplicationEndPoints(socketAddrsAndBundles);
	}

	/**
	 * Maps each group's local SocketAddress to the group, over bundles of all protocols. A later
	 * group with an equal local address replaces an earlier one.
	 */
	private LinkedHashMap<SocketAddress, SoAdSoConnGroup> getLocalAddressToSoConnGroupMap(
			LinkedList<SocketAddressAndBundle> socketAddressAndBundles) {
		LinkedHashMap<SocketAddress, SoAdSoConnGroup> ret = new LinkedHashMap<SocketAddress, SoAdSoConnGroup>();
		for (SocketAddressAndBundle socketAddrAndBundle : socketAddressAndBundles) {
			SoAdSoConnGroup group = socketAddrAndBundle.getSoConnGroup();
			ret.put(group.getLocalAddress(), group);
		}
		return ret;
	}

	public Collection<ApplicationEndPoint> getApplicationEndPoints() {
		return m_applicationEndPoints;
	}

	/**
	 * Keeps the SoConn groups whose local address lies on this channel and, when a controller is
	 * given, on that controller, and wraps each kept group, preserving order.
	 */
	private LinkedList<SocketAddressAndBundle> getSocketAddressAndBundles(SoConnInfo soConnInfo,
			final Optional<IEthernetCommunicationController> cc) {
		LinkedList<SocketAddressAndBundle> socketConnAndBundleList = new LinkedList<SocketAddressAndBundle>();

		Collection<SoAdSoConnGroup> soConnGroups = AbstractInstanceFilter.apply(new AbstractInstanceFilter<SoAdSoConnGroup>() {
			@Override
			public boolean retainInst(SoAdSoConnGroup inst) {
				// check VLAN and communication controller
				return belongsToVLAN(inst) && isAssociatedWithCC(inst);
			}

			private boolean belongsToVLAN(SoAdSoConnGroup inst) {
				// The channel is compared by reference, using only the first merged socket
				// address's SoAd config.
				return (m_ch == inst.getLocalAddress().getFirstSA().getSoAdConfig().getEthernetPhysicalChannel());
			}

			private boolean isAssociatedWithCC(SoAdSoConnGroup inst) {
				// With no controller given, every group on the channel is accepted.
				return cc.isPresent() ? this.belongsToCC(inst, cc.get()) : true;
			}

			// The group belongs to the controller if any of its merged local socket addresses
			// does.
			private boolean belongsToCC(SoAdSoConnGroup inst, IEthernetCommunicationController controller) {
				boolean ret = false;
				for (ISocketAddress sa : inst.getLocalAddress().getAllSAs()) {
					if (EthernetInfoCollector.isSocketAddressOfEthernetCC(sa, controller)) {
						ret = true;
						break;
					}
				}
				return ret;
			}
		}, soConnInfo.getSoConnGroups());

		for (SoAdSoConnGroup soConnGroup : soConnGroups) {
			socketConnAndBundleList.add(new SocketAddressAndBundle(soConnGroup));
		}
		return socketConnAndBundleList;
	}

	/**
	 * Splits the bundles into UDP and the rest and pairs each UDP bundle with the first matching
	 * TCP bundle. The TCP bundles that remain unmatched are then added as TCP-only endpoints.
	 */
	private Collection<ApplicationEndPoint> getMergedApplicationEndPoints(LinkedList<SocketAddressAndBundle> socketAddrBundles) {
		Collection<ApplicationEndPoint> ret = new LinkedList<ApplicationEndPoint>();
		Pair<Collection<SocketAddressAndBundle>, Collection<SocketAddressAndBundle>> udpTcpOtherSocketAddrBundles = AbstractInstanceFilter
				.split(new AbstractInstanceFilter<SocketAddressAndBundle>() {
					@Override
					public boolean retainInst(SocketAddressAndBundle inst) {
						// Only the exact protocol string "Udp" counts as UDP; "Tcp" and every
						// other value, including null, go to the second part.
						return "Udp".equals(inst.getProtocolName());
					}
				}, socketAddrBundles);
		Collection<SocketAddressAndBundle> udpSocketAddrBundles = udpTcpOtherSocketAddrBundles.getFirst();
		Collection<SocketAddressAndBundle> tcpUndefSocketAddrBundles = udpTcpOtherSocketAddrBundles.getLast();
		// Built from all bundles of both protocols, so lookups inside the endpoints find groups of
		// either kind.
		LinkedHashMap<SocketAddress, SoAdSoConnGroup> localAddrToSoConnGroup = getLocalAddressToSoConnGroupMap(socketAddrBundles);
		for (SocketAddressAndBundle udpSocketAddrBundle : udpSocketAddrBundles) {
			// Matching is greedy: each UDP bundle, in list order, takes the first TCP bundle that
			// passes every test.
			SocketAddressAndBundle tcpSocketAddrBundle = getMatchingTcpSocketAddressAndBundle(udpSocketAddrBundle,
					tcpUndefSocketAddrBundles);
			ApplicationEndPoint aep = new ApplicationEndPoint(udpSocketAddrBundle, tcpSocketAddrBundle,
					localAddrToSoConnGroup);
			ret.add(aep);
			if (tcpSocketAddrBundle != null) {
				// A matched bundle is removed so it cannot pair with a second UDP bundle and is
				// not added again by the remainder loop.
				tcpUndefSocketAddrBundles.remove(tcpSocketAddrBundle);
			}
		}

		// add remaining unmatched TCP to ret
		for (SocketAddressAndBundle tcpSocketAddrBundle : tcpUndefSocketAddrBundles) {
			ret.add(new ApplicationEndPoint(null, tcpSocketAddrBundle, localAddrToSoConnGroup));
		}

		return ret;
	}

	/**
	 * All five tests must hold. Example: a UDP server on port 30490 of network endpoint N serving
	 * (10,1) matches a TCP server on port 30490 of the same N that uses (10,1). A TCP client,
	 * another port or another network endpoint does not match. The result is null when no
	 * candidate passes.
	 */
	private SocketAddressAndBundle getMatchingTcpSocketAddressAndBundle(SocketAddressAndBundle udpSocketAddrAndBundle,
			Collection<SocketAddressAndBundle> tcpUndefSocketAddrBundles) {
		for (SocketAddressAndBundle tcpUndefSocketAddrBundle : tcpUndefSocketAddrBundles) {
			// Protocol type is TCP
			if ("Tcp".equals(tcpUndefSocketAddrBundle.getProtocolName())
					// Network Endpoint of Udp is identical to Tcp
					&& udpSocketAddrAndBundle.isNetworkEndPointIdentical(tcpUndefSocketAddrBundle)
					// Client or Server role identical
					&& udpSocketAddrAndBundle.isClientServerRoleIdentical(tcpUndefSocketAddrBundle)
					// if both are specified port numbers matches
					&& udpSocketAddrAndBundle.hasMatchingPort(tcpUndefSocketAddrBundle)
					// at least one ServiceId InstanceId match
					&& udpSocketAddrAndBundle.hasCommonServiceAndServiceInstanceIds(tcpUndefSocketAddrBundle)) {
				return tcpUndefSocketAddrBundle;
			}

		}
		return null;
	}

	public SdPduInstances getSdPduInstances() {
		return m_sdPduInstances;
	}

	/**
	 * Delegates with the same SoConnInfo, this channel and the optional controller.
	 */
	private SdPduInstances calculateSdPduInstances(SoConnInfo soConnInfo,
			ISystem systemModel, IEcuInstance ecu, Optional<IEthernetCommunicationController> cc) {
		return SdPduInstanceCollector.getSdPduInstancesOfEcuInSocketInsts(ecu, systemModel,
				m_ch, cc, soConnInfo);
	}

	public String getSdInstanceHostName() {
		return m_sdInstanceHostName;
	}

	/**
	 * Prefers the domain names the model gives on this ECU's Ethernet connectors for network
	 * endpoints of this channel. Only when there are none does it derive names from the local
	 * socket addresses. A name is returned only if exactly one distinct name results.
	 */
	private String calculateSdInstanceHostName(SoConnInfo soConnInfo, IEcuInstance ecu,
			Optional<IEthernetCommunicationController> cc) {
		String ret = null;
		Collection<? extends ICommunicationConnector> connectorsOfEcu = TopologyCollector
				.getCommunicationConnectorsOfECUInstance(ecu);
		// select domain names of all Network Endpoints which belongs to ECUInstance Connector
		// and Network Endpoints of this Physical Channel
		// Other domains do not matter at all
		LinkedHashSet<String> domainNames = new LinkedHashSet<String>();
		for (ICommunicationConnector connOfEcu : connectorsOfEcu) {
			if (connOfEcu instanceof IEthernetCommunicationConnector) {
				for (INetworkEndpoint nepOfEcuConn : ((IEthernetCommunicationConnector) connOfEcu)
						.getNetworkEndpoints()) {
					// check again if it is part of the real communication interest
					if (m_ch.getNetworkEndpoints().values().contains(nepOfEcuConn)) {
						if (nepOfEcuConn.isFullyQualifiedDomainNameValid()) {
							domainNames.add(nepOfEcuConn.getFullyQualifiedDomainName());
						}
					}

				}
			}
		}

		// if well defined no work anymore - model defines it explicitli
		if (domainNames.isEmpty()) {
			// try to detect enough uniquely defined Fully qualified domain name

			// 0) gain all IP addresses relating to this SdInstance
			Collection<ISocketAddress> localSocketAddrs = new LinkedList<ISocketAddress>();
			// Takes the local socket addresses of every group in soConnInfo, which are not limited
			// to this channel by the earlier bundle filter.
			for (SoAdSoConnGroup grp : soConnInfo.getSoConnGroups()) {
				localSocketAddrs.addAll(grp.getLocalAddress().getAllSAs());
			}

			// 1) filter to Ethernet
			if (cc.isPresent()) {
				final IEthernetCommunicationController controller = cc.get();
				localSocketAddrs = AbstractInstanceFilter.apply(new AbstractInstanceFilter<ISocketAddress>() {
					@Override
					public boolean retainInst(ISocketAddress inst) {
						return isSocketAddressOfEthernetCC(inst, controller);
					}
				}, localSocketAddrs);
			}

			// 2) extract the fqdn's
			for (ISocketAddress localSocketAddr : localSocketAddrs) {
				INetworkEndpoint nepOfSocketAddress = EthernetInfoCollector
						.getNepOfSocketAddress(localSocketAddr);
				// Addresses without a network endpoint, or whose endpoint has no valid domain
				// name, add nothing.
				if (nepOfSocketAddress != null && nepOfSocketAddress.isFullyQualifiedDomainNameValid()) {
					domainNames.add(nepOfSocketAddress.getFullyQualifiedDomainName());
				}
			}

		}

		// Example: {"ecu.a"} returns "ecu.a", while {"ecu.a", "ecu.b"} or an empty set return
		// null. Duplicate names found in several places collapse in the set, so they still count
		// once.
		if (domainNames.size() == 1) {
			ret = domainNames.iterator().next();
		}
		return ret;
	}
}
