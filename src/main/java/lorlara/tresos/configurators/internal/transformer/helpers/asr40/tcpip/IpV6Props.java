/*
 * Collects the distinct IPv6 TCP/IP parameter sets found on an ECU's Ethernet communication
 * connectors in a system model. getIPV6Props walks each connector, and createIpV6Props descends
 * from EthIpProps to Ipv6Props and then to its fragmentation, DHCPv6 and NDP child entities. Each
 * child is wrapped in a holder whose final fields are read once, in its constructor. Every holder
 * defines value equality over its fields, so a LinkedHashSet can merge connectors with identical
 * settings while keeping the order in which they were first seen. A shared all-empty instance
 * marks connectors without IPv6 data and is removed before the list is returned.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip;

import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.ASR45ObjectWrapper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class IpV6Props {
	/**
	 * Sentinel with three empty parts, returned by createIpV6Props for connectors lacking
	 * EthIpProps. Equality is by value, so any other instance whose three parts are all empty
	 * (EthIpProps present but no Ipv6Props) also equals it, and getIPV6Props filters both cases
	 * with one remove.
	 */
	private static final IpV6Props NONE_IP_V6_PROPS = new IpV6Props(Optional.empty(), Optional.empty(), Optional.empty());

	/**
	 * Value holder for the six reassembly and transmit-fragmentation attributes of the
	 * FragmentationProps child of Ipv6Props; each field is fetched by its parameter name through
	 * the inherited getAttribute during construction.
	 */
	public static class IpV6FragmentationProps extends ASR45ObjectWrapper {
		public final Optional<Long> tcpIpIpReassemblyBufferCount;
		public final Optional<Long> tcpIpIpReassemblyBufferSize;
		public final Optional<Long> tcpIpIpReassemblySegmentCount;
		public final Optional<Double> tcpIpIpReassemblyTimeout;
		public final Optional<Long> tcpIpIpTxFragmentBufferCount;
		public final Optional<Long> tcpIpIpTxFragmentBufferSize;

		/**
		 * The entity may be empty when Ipv6Props has no FragmentationProps child; the wrapper is
		 * still built, so the outer fragProps is present whenever Ipv6Props exists.
		 */
		public IpV6FragmentationProps(Optional<IEntity> fragProps) {
			super(fragProps);
			tcpIpIpReassemblyBufferCount = getAttribute("TcpIpIpReassemblyBufferCount");
			tcpIpIpReassemblyBufferSize = getAttribute("TcpIpIpReassemblyBufferSize");
			tcpIpIpReassemblySegmentCount = getAttribute("TcpIpIpReassemblySegmentCount");
			tcpIpIpReassemblyTimeout = getAttribute("TcpIpIpReassemblyTimeout");
			tcpIpIpTxFragmentBufferCount = getAttribute("TcpIpIpTxFragmentBufferCount");
			tcpIpIpTxFragmentBufferSize = getAttribute("TcpIpIpTxFragmentBufferSize");
		}

		/**
		 * Equality covers only the six attribute values, not the wrapped entity, so wrappers of
		 * two different model entities with the same settings compare equal; this is what lets
		 * getIPV6Props merge connectors configured alike.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			boolean isEqual = false;
			if (other instanceof IpV6FragmentationProps) {
				IpV6FragmentationProps otherFragProps = (IpV6FragmentationProps) other;
				isEqual = tcpIpIpReassemblyBufferCount.equals(otherFragProps.tcpIpIpReassemblyBufferCount)
						&& tcpIpIpReassemblyBufferSize.equals(otherFragProps.tcpIpIpReassemblyBufferSize)
						&& tcpIpIpReassemblySegmentCount.equals(otherFragProps.tcpIpIpReassemblySegmentCount)
						&& tcpIpIpReassemblyTimeout.equals(otherFragProps.tcpIpIpReassemblyTimeout)
						&& tcpIpIpTxFragmentBufferCount.equals(otherFragProps.tcpIpIpTxFragmentBufferCount)
						&& tcpIpIpTxFragmentBufferSize.equals(otherFragProps.tcpIpIpTxFragmentBufferSize);
			}
			return isEqual;
		}

		/**
		 * Hashes exactly the fields equals compares, so equal holders land in the same
		 * LinkedHashSet bucket; a field added to one method must be added to the other.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(tcpIpIpReassemblyBufferCount, tcpIpIpReassemblyBufferSize, tcpIpIpReassemblySegmentCount,
					tcpIpIpReassemblyTimeout, tcpIpIpTxFragmentBufferCount, tcpIpIpTxFragmentBufferSize);
		}
	}

	/**
	 * Value holder for the six DHCPv6 confirm, information-request and solicit delay bounds, read
	 * as Double values from the DhcpProps child of Ipv6Props.
	 */
	public static class DhcpV6Props extends ASR45ObjectWrapper {
		public final Optional<Double> tcpIpDhcpV6CnfDelayMax;
		public final Optional<Double> tcpIpDhcpV6CnfDelayMin;
		public final Optional<Double> tcpIpDhcpV6InfDelayMax;
		public final Optional<Double> tcpIpDhcpV6InfDelayMin;
		public final Optional<Double> tcpIpDhcpV6SolDelayMax;
		public final Optional<Double> tcpIpDhcpV6SolDelayMin;

		/**
		 * Like the fragmentation wrapper, this is built even when DhcpProps is missing, in which
		 * case it receives an empty entity.
		 */
		public DhcpV6Props(Optional<IEntity> dhcpProps) {
			super(dhcpProps);
			tcpIpDhcpV6CnfDelayMax = getAttribute("TcpIpDhcpV6CnfDelayMax");
			tcpIpDhcpV6CnfDelayMin = getAttribute("TcpIpDhcpV6CnfDelayMin");
			tcpIpDhcpV6InfDelayMax = getAttribute("TcpIpDhcpV6InfDelayMax");
			tcpIpDhcpV6InfDelayMin = getAttribute("TcpIpDhcpV6InfDelayMin");
			tcpIpDhcpV6SolDelayMax = getAttribute("TcpIpDhcpV6SolDelayMax");
			tcpIpDhcpV6SolDelayMin = getAttribute("TcpIpDhcpV6SolDelayMin");
		}

		/**
		 * Each bound is compared on its own, so two holders that differ only in the solicit
		 * minimum are unequal and both survive deduplication.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			boolean isEqual = false;
			if (other instanceof DhcpV6Props) {
				DhcpV6Props otherDhcpProps = (DhcpV6Props) other;
				isEqual = tcpIpDhcpV6CnfDelayMax.equals(otherDhcpProps.tcpIpDhcpV6CnfDelayMax)
						&& tcpIpDhcpV6CnfDelayMin.equals(otherDhcpProps.tcpIpDhcpV6CnfDelayMin)
						&& tcpIpDhcpV6InfDelayMax.equals(otherDhcpProps.tcpIpDhcpV6InfDelayMax)
						&& tcpIpDhcpV6InfDelayMin.equals(otherDhcpProps.tcpIpDhcpV6InfDelayMin)
						&& tcpIpDhcpV6SolDelayMax.equals(otherDhcpProps.tcpIpDhcpV6SolDelayMax)
						&& tcpIpDhcpV6SolDelayMin.equals(otherDhcpProps.tcpIpDhcpV6SolDelayMin);
			}
			return isEqual;
		}

		@Override
		public int hashCode() {
			return Objects.hash(tcpIpDhcpV6CnfDelayMax, tcpIpDhcpV6CnfDelayMin, tcpIpDhcpV6InfDelayMax,
					tcpIpDhcpV6InfDelayMin, tcpIpDhcpV6SolDelayMax, tcpIpDhcpV6SolDelayMin);
		}
	}

	/**
	 * Value holder for Neighbor Discovery settings: twenty-six fields are read from the NdpProps
	 * entity, and one, the neighbor cache size, is read from the connector itself.
	 */
	public static class IpV6NdpProps extends ASR45ObjectWrapper {
		public final Optional<Double> tcpIpNdpDefaultReachableTime;
		public final Optional<Double> tcpIpNdpDefaultRetransTimer;
		public final Optional<Long> tcpIpNdpDefaultRouterListSize;
		public final Optional<Boolean> tcpIpNdpDefensiveProcessing;
		public final Optional<Long> tcpIpNdpDelayFirstProbeTime;
		public final Optional<Long> tcpIpNdpDestinationCacheSize;
		public final Optional<Boolean> tcpIpNdpDynamicHopLimitEnabled;
		public final Optional<Boolean> tcpIpNdpDynamicMtuEnabled;
		public final Optional<Boolean> tcpIpNdpDynamicReachableTimeEnabled;
		public final Optional<Boolean> tcpIpNdpDynamicRetransTimeEnabled;
		public final Optional<Long> tcpIpNdpMaxRandomFactor;
		public final Optional<Double> tcpIpNdpMaxRtrSolicitationDelay;
		public final Optional<Long> tcpIpNdpMaxRtrSolicitations;
		public final Optional<Long> tcpIpNdpMinRandomFactor;
		public final Optional<Boolean> tcpIpNdpNeighborUnreachabilityDetectionEnabled;
		public final Optional<Long> tcpIpNdpNumMulticastSolicitations;
		public final Optional<Long> tcpIpNdpNumUnicastSolicitations;
		public final Optional<Boolean> tcpIpNdpPacketQueueEnabled;
		public final Optional<Long> tcpIpNdpPrefixListSize;
		public final Optional<Boolean> tcpIpNdpRandomReachableTimeEnabled;
		public final Optional<Boolean> tcpIpNdpRndRtrSolicitationDelayEnabled;
		public final Optional<Double> tcpIpNdpRtrSolicitationInterval;
		public final Optional<Long> tcpIpNdpSlaacDadNumberOfTransmissions;
		public final Optional<Double> tcpIpNdpSlaacDadRetransmissionDelay;
		public final Optional<Boolean> tcpIpNdpSlaacDelayEnabled;
		public final Optional<Boolean> tcpIpNdpSlaacOptimisticDadEnabled;
		public final Optional<Long> tcpIpNdpMaxNeighborCacheSize;

		/**
		 * The connector is used only to obtain the neighbor cache size; this object keeps no
		 * reference to it.
		 */
		public IpV6NdpProps(Optional<IEntity> ndpProps, IEthernetCommunicationConnector conn) {
			super(ndpProps);
			tcpIpNdpDefaultReachableTime = getAttribute("TcpIpNdpDefaultReachableTime");
			tcpIpNdpDefaultRetransTimer = getAttribute("TcpIpNdpDefaultRetransTimer");
			tcpIpNdpDefaultRouterListSize = getAttribute("TcpIpNdpDefaultRouterListSize");
			tcpIpNdpDefensiveProcessing = getAttribute("TcpIpNdpDefensiveProcessing");
			tcpIpNdpDelayFirstProbeTime = getAttribute("TcpIpNdpDelayFirstProbeTime");
			tcpIpNdpDestinationCacheSize = getAttribute("TcpIpNdpDestinationCacheSize");
			tcpIpNdpDynamicHopLimitEnabled = getAttribute("TcpIpNdpDynamicHopLimitEnabled");
			tcpIpNdpDynamicMtuEnabled = getAttribute("TcpIpNdpDynamicMtuEnabled");
			tcpIpNdpDynamicReachableTimeEnabled = getAttribute("TcpIpNdpDynamicReachableTimeEnabled");
			tcpIpNdpDynamicRetransTimeEnabled = getAttribute("TcpIpNdpDynamicRetransTimeEnabled");
			tcpIpNdpMaxRandomFactor = getAttribute("TcpIpNdpMaxRandomFactor");
			tcpIpNdpMaxRtrSolicitationDelay = getAttribute("TcpIpNdpMaxRtrSolicitationDelay");
			tcpIpNdpMaxRtrSolicitations = getAttribute("TcpIpNdpMaxRtrSolicitations");
			tcpIpNdpMinRandomFactor = getAttribute("TcpIpNdpMinRandomFactor");
			tcpIpNdpNeighborUnreachabilityDetectionEnabled = getAttribute(
					"TcpIpNdpNeighborUnreachabilityDetectionEnabled");
			tcpIpNdpNumMulticastSolicitations = getAttribute("TcpIpNdpNumMulticastSolicitations");
			tcpIpNdpNumUnicastSolicitations = getAttribute("TcpIpNdpNumUnicastSolicitations");
			tcpIpNdpPacketQueueEnabled = getAttribute("TcpIpNdpPacketQueueEnabled");
			tcpIpNdpPrefixListSize = getAttribute("TcpIpNdpPrefixListSize");
			tcpIpNdpRandomReachableTimeEnabled = getAttribute("TcpIpNdpRandomReachableTimeEnabled");
			tcpIpNdpRndRtrSolicitationDelayEnabled = getAttribute("TcpIpNdpRndRtrSolicitationDelayEnabled");
			tcpIpNdpRtrSolicitationInterval = getAttribute("TcpIpNdpRtrSolicitationInterval");
			tcpIpNdpSlaacDadNumberOfTransmissions = getAttribute("TcpIpNdpSlaacDadNumberOfTransmissions");
			tcpIpNdpSlaacDadRetransmissionDelay = getAttribute("TcpIpNdpSlaacDadRetransmissionDelay");
			tcpIpNdpSlaacDelayEnabled = getAttribute("TcpIpNdpSlaacDelayEnabled");
			tcpIpNdpSlaacOptimisticDadEnabled = getAttribute("TcpIpNdpSlaacOptimisticDadEnabled");
			// Taken from the connector rather than from NdpProps, so it can be present even when
			// NdpProps is absent, and two connectors with identical NDP entities but different
			// cache sizes give unequal holders.
			tcpIpNdpMaxNeighborCacheSize = getNeighborCacheSize(conn);
		}

		/**
		 * Wraps the connector's cache size only when the connector reports it as valid; for
		 * example, valid with size 16 gives Optional.of(16L), while an invalid size gives empty
		 * whatever number is stored.
		 */
		private Optional<Long> getNeighborCacheSize(IEthernetCommunicationConnector conn) {
			return conn.isNeighborCacheSizeValid() ? Optional.of(Long.valueOf(conn.getNeighborCacheSize()))
					: Optional.empty();
		}

		/**
		 * Compares all twenty-seven fields, including the connector-derived cache size, so that
		 * size alone can keep two otherwise identical configurations apart.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			boolean isEqual = false;
			if (other instanceof IpV6NdpProps) {
				IpV6NdpProps otherNdpProps = (IpV6NdpProps) other;
				isEqual = tcpIpNdpDefaultReachableTime.equals(otherNdpProps.tcpIpNdpDefaultReachableTime)
						&& tcpIpNdpDefaultRetransTimer.equals(otherNdpProps.tcpIpNdpDefaultRetransTimer)
						&& tcpIpNdpDefaultRouterListSize.equals(otherNdpProps.tcpIpNdpDefaultRouterListSize)
						&& tcpIpNdpDefensiveProcessing.equals(otherNdpProps.tcpIpNdpDefensiveProcessing)
						&& tcpIpNdpDelayFirstProbeTime.equals(otherNdpProps.tcpIpNdpDelayFirstProbeTime)
						&& tcpIpNdpDestinationCacheSize.equals(otherNdpProps.tcpIpNdpDestinationCacheSize)
						&& tcpIpNdpDynamicHopLimitEnabled.equals(otherNdpProps.tcpIpNdpDynamicHopLimitEnabled)
						&& tcpIpNdpDynamicMtuEnabled.equals(otherNdpProps.tcpIpNdpDynamicMtuEnabled)
						&& tcpIpNdpDynamicReachableTimeEnabled
								.equals(otherNdpProps.tcpIpNdpDynamicReachableTimeEnabled)
						&& tcpIpNdpDynamicRetransTimeEnabled.equals(otherNdpProps.tcpIpNdpDynamicRetransTimeEnabled)
						&& tcpIpNdpMaxRandomFactor.equals(otherNdpProps.tcpIpNdpMaxRandomFactor)
						&& tcpIpNdpMaxRtrSolicitationDelay
								.equals(otherNdpProps.tcpIpNdpMaxRtrSolicitationDelay)
						&& tcpIpNdpMaxRtrSolicitations.equals(otherNdpProps.tcpIpNdpMaxRtrSolicitations)
						&& tcpIpNdpMinRandomFactor.equals(otherNdpProps.tcpIpNdpMinRandomFactor)
						&& tcpIpNdpNeighborUnreachabilityDetectionEnabled
								.equals(otherNdpProps.tcpIpNdpNeighborUnreachabilityDetectionEnabled)
						&& tcpIpNdpNumMulticastSolicitations
								.equals(otherNdpProps.tcpIpNdpNumMulticastSolicitations)
						&& tcpIpNdpNumUnicastSolicitations.equals(otherNdpProps.tcpIpNdpNumUnicastSolicitations)
						&& tcpIpNdpPacketQueueEnabled.equals(otherNdpProps.tcpIpNdpPacketQueueEnabled)
						&& tcpIpNdpPrefixListSize.equals(otherNdpProps.tcpIpNdpPrefixListSize)
						&& tcpIpNdpRandomReachableTimeEnabled
								.equals(otherNdpProps.tcpIpNdpRandomReachableTimeEnabled)
						&& tcpIpNdpRndRtrSolicitationDelayEnabled
								.equals(otherNdpProps.tcpIpNdpRndRtrSolicitationDelayEnabled)
						&& tcpIpNdpRtrSolicitationInterval
								.equals(otherNdpProps.tcpIpNdpRtrSolicitationInterval)
						&& tcpIpNdpSlaacDadNumberOfTransmissions
								.equals(otherNdpProps.tcpIpNdpSlaacDadNumberOfTransmissions)
						&& tcpIpNdpSlaacDadRetransmissionDelay
								.equals(otherNdpProps.tcpIpNdpSlaacDadRetransmissionDelay)
						&& tcpIpNdpSlaacDelayEnabled.equals(otherNdpProps.tcpIpNdpSlaacDelayEnabled)
						&& tcpIpNdpSlaacOptimisticDadEnabled
								.equals(otherNdpProps.tcpIpNdpSlaacOptimisticDadEnabled)
						&& tcpIpNdpMaxNeighborCacheSize.equals(otherNdpProps.tcpIpNdpMaxNeighborCacheSize);
			}
			return isEqual;
		}

		/**
		 * Uses the same twenty-seven fields as equals, in the same order, to keep the equals and
		 * hashCode contract needed by the set in getIPV6Props.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(tcpIpNdpDefaultReachableTime, tcpIpNdpDefaultRetransTimer,
					tcpIpNdpDefaultRouterListSize, tcpIpNdpDefensiveProcessing, tcpIpNdpDelayFirstProbeTime,
					tcpIpNdpDestinationCacheSize, tcpIpNdpDynamicHopLimitEnabled, tcpIpNdpDynamicMtuEnabled,
					tcpIpNdpDynamicReachableTimeEnabled, tcpIpNdpDynamicRetransTimeEnabled, tcpIpNdpMaxRandomFactor,
					tcpIpNdpMaxRtrSolicitationDelay, tcpIpNdpMaxRtrSolicitations, tcpIpNdpMinRandomFactor,
					tcpIpNdpNeighborUnreachabilityDetectionEnabled, tcpIpNdpNumMulticastSolicitations,
					tcpIpNdpNumUnicastSolicitations, tcpIpNdpPacketQueueEnabled, tcpIpNdpPrefixListSize,
					tcpIpNdpRandomReachableTimeEnabled, tcpIpNdpRndRtrSolicitationDelayEnabled,
					tcpIpNdpRtrSolicitationInterval, tcpIpNdpSlaacDadNumberOfTransmissions,
					tcpIpNdpSlaacDadRetransmissionDelay, tcpIpNdpSlaacDelayEnabled, tcpIpNdpSlaacOptimisticDadEnabled,
					tcpIpNdpMaxNeighborCacheSize);
		}
	}

	/**
	 * Each part is empty only when the connector has no Ipv6Props entity; when Ipv6Props exists
	 * all three parts are present, even if their inner attributes are empty.
	 */
	public final Optional<IpV6FragmentationProps> fragProps;
	public final Optional<DhcpV6Props> dhcpProps;
	public final Optional<IpV6NdpProps> ndpProps;

	/**
	 * Private, so instances come only from createIpV6Props or from the sentinel.
	 */
	private IpV6Props(Optional<IpV6FragmentationProps> fragProps, Optional<DhcpV6Props> dhcpProps, Optional<IpV6NdpProps> ndpProps) {
		this.fragProps = fragProps;
		this.dhcpProps = dhcpProps;
		this.ndpProps = ndpProps;
	}

	/**
	 * Returns one entry per distinct IPv6 configuration, in first-seen connector order. For
	 * example, connector A without EthIpProps, B and C with identical settings X, and D with
	 * settings Y yield [X, Y]. The list is empty when no connector has Ipv6Props.
	 */
	public static List<IpV6Props> getIPV6Props(IEcuInstance ecu, ISystem sys) {
		// The LinkedHashSet drops later duplicates by equals and hashCode while keeping insertion
		// order, which a plain HashSet would not preserve in the returned list.
		Set<IpV6Props> tmp = new LinkedHashSet<>(EthernetInfoCollector.getEthernetCommConnectors(sys, ecu).stream()
				.map(conn -> createIpV6Props(conn)).collect(Collectors.toList()));
		// Removes the single sentinel-equal entry, which covers connectors without EthIpProps as
		// well as those whose EthIpProps lacks Ipv6Props.
		tmp.remove(NONE_IP_V6_PROPS);
		return new ArrayList<>(tmp);
	}

	/**
	 * Builds one connector's IPv6 parameters by walking from EthIpProps to Ipv6Props and then to
	 * its three child entities; it returns the shared sentinel when EthIpProps is missing.
	 */
	private static IpV6Props createIpV6Props(IEthernetCommunicationConnector conn) {
		IpV6Props ret = NONE_IP_V6_PROPS;
		// One retriever serves all five lookups below, each naming a child attribute of the given
		// parent entity or connector.
		ParameterRetrieverAR44<IEntity> entityRetriever = new ParameterRetrieverAR44<>();
		Optional<IEntity> ethIpProps = entityRetriever.getAttribute(conn, "EthIpProps");
		if (ethIpProps.isPresent()) {
			Optional<IEntity> ipV6Props = entityRetriever.getAttribute(ethIpProps.get(), "Ipv6Props");
			Optional<IpV6FragmentationProps> ipv6FragProps = Optional.empty();
			Optional<DhcpV6Props> dhcpProps = Optional.empty();
			Optional<IpV6NdpProps> ndpProps = Optional.empty();
			// The three sub-wrappers are built only when Ipv6Props exists; otherwise the three
			// empties remain and the result equals the sentinel.
			if (ipV6Props.isPresent()) {
				ipv6FragProps = Optional.of(new IpV6FragmentationProps(
						entityRetriever.getAttribute(ipV6Props.get(), "FragmentationProps")));
				dhcpProps = Optional
						.of(new DhcpV6Props(entityRetriever.getAttribute(ipV6Props.get(), "DhcpProps")));
				// Unlike the other two wrappers, the NDP holder also receives the connector, for
				// the cache size.
				ndpProps = Optional.of(new IpV6NdpProps(entityRetriever.getAttribute(ipV6Props.get(), "NdpProps"), conn));
			}
			ret = new IpV6Props(ipv6FragProps, dhcpProps, ndpProps);
		}
		return ret;
	}

	/**
	 * Delegates to Optional.equals on the three parts, which is true when both sides are empty or
	 * both hold equal wrappers.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		boolean isEqual = false;
		if (other instanceof IpV6Props) {
			IpV6Props otherIpV6Props = (IpV6Props) other;
			isEqual = fragProps.equals(otherIpV6Props.fragProps) && dhcpProps.equals(otherIpV6Props.dhcpProps)
					&& ndpProps.equals(otherIpV6Props.ndpProps);
		}
		return isEqual;
	}

	/**
	 * Combines the hashes of the three Optional parts, matching the fields compared in equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fragProps, dhcpProps, ndpProps);
	}
}
