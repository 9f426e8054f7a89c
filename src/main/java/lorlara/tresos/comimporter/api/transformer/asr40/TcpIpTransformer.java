/*
 * Builds the TcpIp module configuration for one ECU instance from a system model and writes it
 * under a TcpIpConfig container. doTransform first exports one TcpIpCtrl container per Ethernet
 * controller and attached channel, and records which controller container each network endpoint
 * belongs to. It then writes the local address table, whose entries reference those controller
 * containers, followed by IPSec connections that reference the address containers. IP, ICMP,
 * fragmentation, TCP and UDP parameters are written last. The three export steps must run in this
 * order because each one consumes the map returned by the step before it. Problems are reported
 * through addStatus or m_status rather than by throwing.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.TcpIpModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector.IPAddressDomain;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IPSecHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IPSecHelper.HeaderType;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IPSecHelper.IPSecPolicy;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IPSecHelper.IPSecProtocol;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IPSecHelper.IPSecRule;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConnGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.TcpIpLocalAddr;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IcmpProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IcmpProps.TcpIpIcmpV4Props;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IcmpProps.TcpIpIcmpV6Props;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IpV4Props;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IpV4Props.IpV4ArpProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IpV4Props.IpV4AutoIpProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IpV4Props.IpV4FragmentationProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IpV6Props;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IpV6Props.IpV6FragmentationProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.IpV6Props.IpV6NdpProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.TcpIpProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.TcpIpProps.TcpProps;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.tcpip.TcpIpProps.UdpProps;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IIpv4Configuration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IIpv6Configuration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpointAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.Ipv4AddressSourceEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.Ipv6AddressSourceEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * AUTOSAR 4.x TcpIp configuration generator class.
 */
public class TcpIpTransformer extends AbstractV2ComTransformer {

	/**
	 * Local helper class for storage of address assignment method and prio
	 */
	private static class TcpIpAddrAssignment {
		/**
		 * Appended to "TcpIpAddrAssignment_" to name the container. For assignments derived from
		 * the model it equals the method, for example "TcpIpAddrAssignment_TCPIP_DHCP".
		 */
		public final String assignmentNameSuffix;
		public final String assignmentMethod;
		/**
		 * When null, exportAddrAssignment writes no TcpIpAssignmentPriority parameter.
		 */
		public final Long assignmentPrio;
		/**
		 * When null, exportAddrAssignment writes no TcpIpAssignmentTrigger parameter.
		 */
		public final String assignmentTrigger;

		public TcpIpAddrAssignment(String assignmentNameSuffix,
				String assignmentMethod, Long assignmentPrio, String assignmentTrigger) {
			super();
			this.assignmentNameSuffix = assignmentNameSuffix;
			this.assignmentMethod = assignmentMethod;
			this.assignmentPrio = assignmentPrio;
			this.assignmentTrigger = assignmentTrigger;
		}
	}

	/**
	 * Holds the values for one TcpIpLocalAddr container in flat form. getAddressData computes them
	 * and exportAddr writes them, so derivation and writing stay separate.
	 */
	private static class TcpIpLocalAddrData {
		public final String shortName;
		/**
		 * The controller container that the address points to through TcpIpCtrlRef. It is null
		 * when the address's endpoint was not put into the endpoint-to-controller map by
		 * exportEthernetCCs.
		 */
		public final DCtxt tcpIpCC;
		public final String addrType;
		public final String staticIPAddrValue;
		public final String domainType;
		/**
		 * For IPv4 this is the netmask as a prefix length; for IPv6 it is the prefix length. It is
		 * null when the pair is absent, which is always the case for multicast addresses, or when
		 * the model value is not valid.
		 */
		public final Integer netMaskCIDR;
		public String defaultRouter;
		public final List<TcpIpAddrAssignment> addrAssignments;

		public TcpIpLocalAddrData(String shortName, DCtxt tcpIpCC,
				String addrType, String staticIPAddrValue, String domainType,
				Pair<Integer, String> netMaskAndDefaultRouter,
				List<TcpIpAddrAssignment> addrAssignments) {
			super();
			this.shortName = shortName;
			this.tcpIpCC = tcpIpCC;
			this.addrType = addrType;
			this.staticIPAddrValue = staticIPAddrValue;
			this.domainType = domainType;
			// A null pair gives a null mask. A non-null pair can still carry a null first element.
			this.netMaskCIDR =
					(null != netMaskAndDefaultRouter)
							? netMaskAndDefaultRouter.getFirst() : null;
			// The literal "ANY" is turned into null here, so exportAddr reports TcpIpDefaultRouter
			// as not settable instead of writing "ANY".
			this.defaultRouter = getDefaultRouter(netMaskAndDefaultRouter);
			this.addrAssignments = addrAssignments;
		}

		private String getDefaultRouter(
				Pair<Integer, String> netMaskAndDefaultRouter) {
			String ret = null;
			if (null != netMaskAndDefaultRouter) {
				final String defRouter = netMaskAndDefaultRouter.getLast();
				if (!"ANY".equals(defRouter)) {
					ret = defRouter;
				}
			}
			return ret;
		}
	}

	/**
	 * These lookup tables are built once when the class loads. A source, policy, protocol or
	 * header type missing from its table yields null, and every caller treats null as "write
	 * nothing".
	 */
	private static final LinkedHashMap<Ipv4AddressSourceEnum, List<String>> IPV4_ADDRESS_SRC_MAPPING =
			generateIPV4AddressSourceMapping();
	private static final LinkedHashMap<Ipv6AddressSourceEnum, List<String>> IPV6_ADDRESS_SRC_MAPPING =
			generateIPV6AddressSourceMapping();
	private static final LinkedHashMap<IPSecPolicy, String> IPSEC_POLICY_TO_MECHANISM_MAPPING =
			generateIPSecPolicyToMechanismMapping();
	private static final LinkedHashMap<IPSecProtocol, String> IPSEC_PROTOCOL_TO_UPPER_LAYER_MAPPING =
			generateIPSecProtocolToUpperLayerMapping();
	private static final LinkedHashMap<HeaderType, String> IPSEC_HEADER_TYPE_TO_ASSOC_PROTOCOL_MAPPING =
			generateIPSecHeaderTypeToAsscoProtocolMapping();

	/**
	 * Written as TcpIpAddressType and TcpIpIpSecRemoteAddrType. getAddressType chooses between the
	 * two.
	 */
	private static final String ADDR_TYPE_MULTICAST = "TCPIP_MULTICAST";
	private static final String ADDR_TYPE_UNICAST = "TCPIP_UNICAST";

	/**
	 * Assignment method enumeration values. The mapping tables produce them, and they also serve
	 * as container name suffixes.
	 */
	private static final String ADDR_ASSIGNMENT_METHOD_DHCP = "TCPIP_DHCP";
	private static final String ADDR_ASSIGNMENT_METHOD_STATIC = "TCPIP_STATIC";
	private static final String ADDR_ASSIGNMENT_METHOD_LINKLOCAL = "TCPIP_LINKLOCAL";
	private static final String ADDR_ASSIGNMENT_METHOD_LINKLOCAL_DOIP = "TCPIP_LINKLOCAL_DOIP";
	private static final String ADDR_ASSIGNMENT_METHOD_IPV6_ROUTER = "TCPIP_IPV6_ROUTER";

	/**
	 * Written as TcpIpDomainType and TcpIpIpSecDomainType, according to the endpoint or rule's
	 * address domain.
	 */
	private static final String DOMAIN_TYPE_IPV4 = "TCPIP_AF_INET";
	private static final String DOMAIN_TYPE_IPV6 = "TCPIP_AF_INET6";

	/**
	 * This is the fallback that getAddressAssignments adds only when manual assignment is needed
	 * and the model yields no method at all. It produces the container
	 * "TcpIpAddrAssignment_MANUAL" with a static method, a manual trigger and no priority.
	 */
	private static final TcpIpAddrAssignment TCP_ADDR_ASSIGNMENT_MANUAL =
			new TcpIpAddrAssignment("MANUAL", ADDR_ASSIGNMENT_METHOD_STATIC, null,
					"TCPIP_MANUAL");


	/**
	 * AUTOIPDHCPV4 maps to two methods. getAssignmentMethods therefore drops the configured
	 * priority for both, because it keeps a priority only for single-method lists. The order
	 * inside each list has no effect, since the results end up in a TreeMap.
	 */
	@SuppressWarnings("boxing")
	private static final LinkedHashMap<Ipv4AddressSourceEnum, List<String>> generateIPV4AddressSourceMapping() {
		LinkedHashMap<Ipv4AddressSourceEnum, List<String>> ret =
				new LinkedHashMap<>();
		ret.put(Ipv4AddressSourceEnum.AUTOIP, Arrays.asList(ADDR_ASSIGNMENT_METHOD_LINKLOCAL));
		ret.put(Ipv4AddressSourceEnum.FIXED, Arrays.asList(ADDR_ASSIGNMENT_METHOD_STATIC));
		ret.put(Ipv4AddressSourceEnum.DHCPV4, Arrays.asList(ADDR_ASSIGNMENT_METHOD_DHCP));
		ret.put(Ipv4AddressSourceEnum.AUTOIPDHCPV4, Arrays.asList(ADDR_ASSIGNMENT_METHOD_LINKLOCAL, ADDR_ASSIGNMENT_METHOD_DHCP));
		ret.put(Ipv4AddressSourceEnum.AUTOIP_DOIP,
				Arrays.asList(ADDR_ASSIGNMENT_METHOD_LINKLOCAL_DOIP));
		return ret;
	}

	/**
	 * Every IPv6 address source maps to exactly one method, so a valid priority is always kept for
	 * IPv6 configurations.
	 */
	@SuppressWarnings("boxing")
	private static final LinkedHashMap<Ipv6AddressSourceEnum, List<String>> generateIPV6AddressSourceMapping() {
		LinkedHashMap<Ipv6AddressSourceEnum, List<String>> ret =
				new LinkedHashMap<>();
		ret.put(Ipv6AddressSourceEnum.DHCPV6, Arrays.asList(ADDR_ASSIGNMENT_METHOD_DHCP));
		ret.put(Ipv6AddressSourceEnum.FIXED, Arrays.asList(ADDR_ASSIGNMENT_METHOD_STATIC));
		ret.put(Ipv6AddressSourceEnum.LINKLOCAL, Arrays.asList(ADDR_ASSIGNMENT_METHOD_LINKLOCAL));
		ret.put(Ipv6AddressSourceEnum.LINKLOCAL_DOIP, Arrays.asList(ADDR_ASSIGNMENT_METHOD_LINKLOCAL_DOIP));
		ret.put(Ipv6AddressSourceEnum.ROUTERADVERTISEMENT, Arrays.asList(ADDR_ASSIGNMENT_METHOD_IPV6_ROUTER));
		return ret;
	}

	/**
	 * A policy missing from this table, or an absent policy, yields null. In that case
	 * exportTcpIpIpSecConnection omits TcpIpIpSecSecurityPolicyMechanism.
	 */
	private static final LinkedHashMap<IPSecPolicy, String> generateIPSecPolicyToMechanismMapping() {
		LinkedHashMap<IPSecPolicy, String> ret = new LinkedHashMap<>();
		ret.put(IPSecPolicy.IPSEC, "SECURED");
		ret.put(IPSecPolicy.PASSTHROUGH, "BYPASSED");
		return ret;
	}

	/**
	 * Looked up by exportSecurityRule. An absent protocol maps to null, so
	 * TcpIpIpSecSecurityRuleUpperLayer is omitted.
	 */
	private static final LinkedHashMap<IPSecProtocol, String> generateIPSecProtocolToUpperLayerMapping() {
		LinkedHashMap<IPSecProtocol, String> ret = new LinkedHashMap<>();
		ret.put(IPSecProtocol.ANY, "ANY");
		ret.put(IPSecProtocol.ICMP, "ICMP");
		ret.put(IPSecProtocol.TCP, "TCP");
		ret.put(IPSecProtocol.UDP, "UDP");
		return ret;
	}

	/**
	 * An absent header type, or one not listed here, leaves TcpIpIpSecSecurityAssociationProtocol
	 * unset on the security association container.
	 */
	private static final LinkedHashMap<HeaderType, String> generateIPSecHeaderTypeToAsscoProtocolMapping() {
		LinkedHashMap<HeaderType, String> ret = new LinkedHashMap<>();
		ret.put(HeaderType.AH, "AH");
		ret.put(HeaderType.ESP, "ESP");
		return ret;
	}

	/**
	 * Construction
	 */
	public TcpIpTransformer() {
		// Passes the module name "TcpIp" to the base transformer.
		super("TcpIp");
	}

	/**
	 * The order of steps matters. The controller containers must exist before the address table
	 * references them, and the address containers must exist before IPSec connections reference
	 * them. The IP and TCP/UDP parameter steps run even when no controller or endpoint was found.
	 */
	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
			Map<String, ModuleConfiguration> modules,
			Map<String, String> options, DCtxt dataContext,
			INameMangler nameMangler) throws APIException {

		// collect all PduInstances that need to be configured
		final DatagramInstanceCollector dic =
				new DatagramInstanceCollector(ecuInstance, systemModel,
						nameMangler, m_status);

		// Receives its own OK status object instead of m_status. Its result supplies the local
		// addresses, the socket groups used for the fragmentation checks, and the keep-alive
		// requirement.
		final SoConnInfo soConnInfo = SoAdSocketCollector.getSoConnInfo(dic,
				nameMangler, APIOperationStatus.getOkStatus());

		// Parent container for every container and parameter written by the methods below.
		final DCtxt configSet = dataContext.ctr.nsAddCtr("IDENTIFIABLE",
				"TcpIpConfig");

		final Collection<IEthernetCommunicationController> ccs = EthernetInfoCollector.getAttachedEthCCsOfEcuInstance(systemModel, ecuInstance);

		// Maps each network endpoint to its controller container. The map is empty when there are
		// no controllers, or when no connector of a controller has an endpoint.
		final LinkedHashMap<INetworkEndpoint, DCtxt> neps2CtrlDCtxts =
				exportEthernetCCs(configSet, ccs, nameMangler, systemModel,
						ecuInstance);

		// With no mapped endpoint there is nothing for local addresses to reference. The address
		// table and IPSec export are skipped and NOTHING_TO_IMPORT is reported instead.
		if (!neps2CtrlDCtxts.isEmpty()) {
			final Map<TcpIpLocalAddr, DCtxt> localAddrDataToDCtxtMap =
					exportAddrTable(configSet, neps2CtrlDCtxts, soConnInfo);
			// Receives the local-address-to-container map so that each IPSec connection can
			// reference its address container.
			exportIPSecConfig(localAddrDataToDCtxtMap, configSet, nameMangler);
		} else {
			addStatus(TcpIpModelTransformerOperationStatus.NOTHING_TO_IMPORT());
		}

		// This is not gated by the endpoint check above. It can therefore write IP and TCP
		// settings even when NOTHING_TO_IMPORT was reported.
		configureIpV4V6Parameters(systemModel, ecuInstance, soConnInfo, dic,
				configSet);
		configureTcpUdpParameters(ecuInstance, soConnInfo, configSet);
	}

	/**
	 * Creates TcpIpIpConfig only when fragmentation is needed, a single IPv4 or IPv6 properties
	 * entry exists, or ICMP properties exist. It then delegates the per-version parameters to
	 * configureIpV4Parameters and configureIpV6Parameters.
	 */
	private void configureIpV4V6Parameters(ISystem systemModel,
			IEcuInstance ecuInstance, SoConnInfo soConnInfo, DatagramInstanceCollector dic, DCtxt tcpIpConfig) {
		// Rx checks incoming PDUs and Tx checks outgoing ones. Each flag is set independently and
		// controls its own parameter.
		boolean fragmentationRx = needsFragmentationForDirection(ecuInstance, soConnInfo, CommunicationDirectionType.IN, dic);
		boolean fragmentationTx = needsFragmentationForDirection(ecuInstance, soConnInfo, CommunicationDirectionType.OUT, dic);

		final List<IpV4Props> ipV4PropsList = IpV4Props.getIPV4Props(ecuInstance, systemModel);
		// Only exactly one properties entry counts as valid. Zero entries are ignored silently,
		// and two or more are reported as INCONSISTENT_IP_PARAMETERS further below.
		boolean hasValidIpV4Config = (ipV4PropsList.size() == 1);
		final List<IpV6Props> ipV6PropsList = IpV6Props.getIPV6Props(ecuInstance, systemModel);
		boolean hasValidIpV6Config = (ipV6PropsList.size() == 1);
		final Optional<IcmpProps> icmpProps = IcmpProps.getIcmpProps(ecuInstance);
		boolean hasValidIcmpProps = icmpProps.isPresent();

		// Without any of these conditions, no TcpIpIpConfig container is created at all.
		if (fragmentationRx || fragmentationTx || hasValidIpV4Config || hasValidIpV6Config || hasValidIcmpProps) {
			final DCtxt tcpIpIpCfg = tcpIpConfig.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpConfig");
			if (fragmentationRx || fragmentationTx) {
				final DCtxt fragmConfig = tcpIpIpCfg.ctr.nsAddCtr("IDENTIFIABLE","TcpIpIpFragmentationConfig");
				if (fragmentationRx) {
					fragmConfig.var.nsAddBool("BOOLEAN", "TcpIpIpFragmentationRxEnabled", true);
				}
				if (fragmentationTx) {
					// Tx fragmentation is written as the enumeration value OUTOFORDER, while Rx is
					// written as a boolean true. A direction that needs no fragmentation leaves
					// its parameter unset.
					fragmConfig.var.nsAddValue("ENUMERATION", "TcpIpIpFragmentationTxEnabled", "OUTOFORDER");
				}
			}
			// The IPv4 container is also created when ICMPv4 properties exist, even if the IPv4
			// properties are missing or ambiguous. In that case only the ICMP part is filled.
			if (hasValidIpV4Config ||
					((icmpProps.isPresent()) && (icmpProps.get().icmpV4Props.isPresent())) ) {
				final DCtxt tcpIpIpV4Cfg = tcpIpIpCfg.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpV4Config");
				// Converts the list to an Optional that holds its single element only when the
				// configuration is valid, so the callee sees one shape of input.
				final Optional<IpV4Props> optIpV4Props = (hasValidIpV4Config ? Optional.of(ipV4PropsList.get(0)) : Optional.empty());
				final Optional<TcpIpIcmpV4Props> optIcmpV4Props =
						((icmpProps.isPresent() ?
								icmpProps.get().icmpV4Props : Optional.empty()));
				configureIpV4Parameters(optIpV4Props, optIcmpV4Props, tcpIpIpV4Cfg);
			}
			// Reported after the block above. With two IPv4 entries plus ICMPv4 properties, an
			// ICMP-only TcpIpIpV4Config is still written and the inconsistency is reported as
			// well.
			if (ipV4PropsList.size() > 1) {
				addStatus(TcpIpModelTransformerOperationStatus.INCONSISTENT_IP_PARAMETERS(tcpIpIpCfg.getPath(), "TcpIpIpV4Config"));
			}
			// Follows the same rule as IPv4: a single IPv6 entry or ICMPv6 properties are enough
			// to create the container.
			if (hasValidIpV6Config ||
					((icmpProps.isPresent()) && (icmpProps.get().icmpV6Props.isPresent())) ) {
				final DCtxt tcpIpIpV6Cfg = tcpIpIpCfg.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpV6Config");
				final Optional<IpV6Props> optIpv6Props = (hasValidIpV6Config ? Optional.of(ipV6PropsList.get(0)) : Optional.empty());
				final Optional<IcmpProps.TcpIpIcmpV6Props> optIpv6IcmpProps =
						((icmpProps.isPresent() ?
								icmpProps.get().icmpV6Props : Optional.empty()));
				configureIpV6Parameters(optIpv6Props, optIpv6IcmpProps, tcpIpIpV6Cfg);
			}
			if (ipV6PropsList.size() > 1) {
				addStatus(TcpIpModelTransformerOperationStatus.INCONSISTENT_IP_PARAMETERS(tcpIpIpCfg.getPath(), "TcpIpIpV6Config"));
			}
		}
	}

	/**
	 * Each present IPv4 sub-block becomes a container list holding one container of the same name.
	 * Values missing inside a block are passed to ParameterSetter as null. The ICMP block is
	 * handled independently of whether IPv4 properties are present.
	 */
	private void configureIpV4Parameters(final Optional<IpV4Props> optIpv4Props,
			final Optional<TcpIpIcmpV4Props> optIpv4IcmpProps,
			final DCtxt tcpIpIpV4Cfg) {
		if (optIpv4Props.isPresent()) {
			final IpV4Props ipV4Props = optIpv4Props.get();
			if (ipV4Props.arpProps.isPresent()) {
				DCtxt arpPropsCtrList = tcpIpIpV4Cfg.ctr.nsAddCtrLst("TcpIpArpConfig");
				DCtxt arpPropsCtr = arpPropsCtrList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpArpConfig");
				IpV4ArpProps arpProps = ipV4Props.arpProps.get();
				// orElse(null) turns the Optional into the nullable value that ParameterSetter
				// accepts.
				ParameterSetter.setLong(arpProps.tcpIpArpNumGratuitousArpOnStartup.orElse(null), arpPropsCtr,
						"TcpIpArpNumGratuitousARPonStartup", false, m_status);
				ParameterSetter.setBool(arpProps.tcpIpArpPacketQueueEnabled.orElse(null), arpPropsCtr,
						"TcpIpArpPacketQueueEnabled", false, m_status);
				// Timeouts arrive as Optional<Double> and are converted by makeBigDecimal. An
				// empty Optional gives null.
				ParameterSetter.setBigDecimal(makeBigDecimal(arpProps.tcpIpArpRequestTimeout), arpPropsCtr,
						"TcpIpArpRequestTimeout", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(arpProps.tcpIpArpTableEntryTimeout), arpPropsCtr,
						"TcpIpArpTableEntryTimeout", false, m_status);
				ParameterSetter.setLong(arpProps.tcpIpArpTableSizeMax.orElse(null), arpPropsCtr,
						"TcpIpArpTableSizeMax", false, m_status);
			}
			if (ipV4Props.autoIpProps.isPresent()) {
				DCtxt autoIpPropsCtrList = tcpIpIpV4Cfg.ctr.nsAddCtrLst("TcpIpAutoIpConfig");
				DCtxt autoIpPropsCtr = autoIpPropsCtrList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpAutoIpConfig");
				IpV4AutoIpProps autoIpProps = ipV4Props.autoIpProps.get();
				ParameterSetter.setBigDecimal(makeBigDecimal(autoIpProps.tcpIpAutoIpInitTimeout), autoIpPropsCtr,
						"TcpIpAutoIpInitTimeout", false, m_status);
			}
			if (ipV4Props.fragProps.isPresent()) {
				DCtxt fragCfgCtrList = tcpIpIpV4Cfg.ctr.nsAddCtrLst("TcpIpIpFragmentationConfig");
				DCtxt fragCfgCtr = fragCfgCtrList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpFragmentationConfig");
				IpV4FragmentationProps fragProps = ipV4Props.fragProps.get();
				ParameterSetter.setBool(fragProps.tcpIpIpFragmentationRxEnabled.orElse(null), fragCfgCtr,
						"TcpIpIpFragmentationRxEnabled", false, m_status);
				ParameterSetter.setLong(fragProps.tcpIpIpNumFragments.orElse(null), fragCfgCtr,
						"TcpIpIpNumFragments", false, m_status);
				ParameterSetter.setLong(fragProps.tcpIpIpNumReassDgrams.orElse(null), fragCfgCtr,
						"TcpIpIpNumReassDgrams", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(fragProps.tcpIpIpReassTimeout), fragCfgCtr,
						"TcpIpIpReassTimeout", false, m_status);
			}
		}
		// ICMPv4 uses a plain container rather than a container list. It is written whenever
		// ICMPv4 properties exist, even when no IPv4 properties were supplied.
		if (optIpv4IcmpProps.isPresent()) {
			DCtxt icmpV4PropsCtr = tcpIpIpV4Cfg.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIcmpConfig");
			TcpIpIcmpV4Props icmpV4Props = optIpv4IcmpProps.get();
			ParameterSetter.setBool(icmpV4Props.tcpIpIcmpV4EchoReplyEnabled.orElse(null), icmpV4PropsCtr,
					"TcpIpIcmpEchoReplyEnabled", false, m_status);
			ParameterSetter.setLong(icmpV4Props.tcpIpIcmpV4Ttl.orElse(null), icmpV4PropsCtr,
					"TcpIpIcmpTtl", false, m_status);
		}
	}

	/**
	 * Mirrors configureIpV4Parameters for IPv6. It handles the fragmentation, DHCPv6 and NDP
	 * sub-blocks, each as a one-entry container list, followed by an ICMPv6 container.
	 */
	private void configureIpV6Parameters(final Optional<IpV6Props> optIpv6Props,
			final Optional<TcpIpIcmpV6Props> optIpv6IcmpProps,
			final DCtxt tcpIpIpV6Cfg) {
		if (optIpv6Props.isPresent()) {
			final IpV6Props ipV6Props = optIpv6Props.get();
			if (ipV6Props.fragProps.isPresent()) {
				DCtxt fragCfgCtrList = tcpIpIpV6Cfg.ctr.nsAddCtrLst("TcpIpIpV6FragmentationConfig");
				DCtxt fragCfgCtr = fragCfgCtrList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpV6FragmentationConfig");
				IpV6FragmentationProps fragProps = ipV6Props.fragProps.get();
				ParameterSetter.setLong(fragProps.tcpIpIpReassemblyBufferCount.orElse(null), fragCfgCtr,
						"TcpIpIpV6ReassemblyBufferCount", false, m_status);
				ParameterSetter.setLong(fragProps.tcpIpIpReassemblyBufferSize.orElse(null), fragCfgCtr,
						"TcpIpIpV6ReassemblyBufferSize", false, m_status);
				ParameterSetter.setLong(fragProps.tcpIpIpReassemblySegmentCount.orElse(null), fragCfgCtr,
						"TcpIpIpV6ReassemblySegmentCount", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(fragProps.tcpIpIpReassemblyTimeout), fragCfgCtr,
						"TcpIpIpV6ReassemblyTimeout", false, m_status);
				ParameterSetter.setLong(fragProps.tcpIpIpTxFragmentBufferCount.orElse(null), fragCfgCtr,
						"TcpIpIpV6TxFragmentBufferCount", false, m_status);
				ParameterSetter.setLong(fragProps.tcpIpIpTxFragmentBufferSize.orElse(null), fragCfgCtr,
						"TcpIpIpV6TxFragmentBufferSize", false, m_status);
			}
			if (ipV6Props.dhcpProps.isPresent()) {
				DCtxt dhcpCfgCtrList = tcpIpIpV6Cfg.ctr.nsAddCtrLst("TcpIpDhcpV6Config");
				DCtxt dhcpCfgCtr = dhcpCfgCtrList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpDhcpV6Config");
				IpV6Props.DhcpV6Props dhcpProps = ipV6Props.dhcpProps.get();
				// The six DHCPv6 delays are all Optional<Double> values converted through
				// makeBigDecimal. Any empty one is passed as null.
				ParameterSetter.setBigDecimal(makeBigDecimal(dhcpProps.tcpIpDhcpV6CnfDelayMax), dhcpCfgCtr,
						"TcpIpDhcpV6CnfDelayMax", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(dhcpProps.tcpIpDhcpV6CnfDelayMin), dhcpCfgCtr,
						"TcpIpDhcpV6CnfDelayMin", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(dhcpProps.tcpIpDhcpV6InfDelayMax), dhcpCfgCtr,
						"TcpIpDhcpV6InfDelayMax", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(dhcpProps.tcpIpDhcpV6InfDelayMin), dhcpCfgCtr,
						"TcpIpDhcpV6InfDelayMin", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(dhcpProps.tcpIpDhcpV6SolDelayMax), dhcpCfgCtr,
						"TcpIpDhcpV6SolDelayMax", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(dhcpProps.tcpIpDhcpV6SolDelayMin), dhcpCfgCtr,
						"TcpIpDhcpV6SolDelayMin", false, m_status);
			}
			if (ipV6Props.ndpProps.isPresent()) {
				DCtxt ndpCfgCtrList = tcpIpIpV6Cfg.ctr.nsAddCtrLst("TcpIpNdpConfig");
				DCtxt ndpCfgCtr = ndpCfgCtrList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpNdpConfig");
				IpV6NdpProps ndpProps = ipV6Props.ndpProps.get();
				// NDP parameters are split across three child containers: ArNud,
				// PrefixRouterDiscovery and Slaac. All three are created whenever NDP properties
				// exist, even if every value inside them is empty.
				DCtxt ndpArNudCfgCtr = ndpCfgCtr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpNdpArNudConfig");
				ParameterSetter.setBigDecimal(makeBigDecimal(ndpProps.tcpIpNdpDefaultReachableTime), ndpArNudCfgCtr,
						"TcpIpNdpDefaultReachableTime", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(ndpProps.tcpIpNdpDefaultRetransTimer), ndpArNudCfgCtr,
						"TcpIpNdpDefaultRetransTimer", false, m_status);
				ParameterSetter.setLong(ndpProps.tcpIpNdpMaxRandomFactor.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpMaxRandomFactor", false, m_status);
				ParameterSetter.setLong(ndpProps.tcpIpNdpMinRandomFactor.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpMinRandomFactor", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpNeighborUnreachabilityDetectionEnabled.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpNeighborUnreachabilityDetectionEnabled", false, m_status);
				ParameterSetter.setLong(ndpProps.tcpIpNdpNumMulticastSolicitations.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpNumMulticastSolicitations", false, m_status);
				ParameterSetter.setLong(ndpProps.tcpIpNdpNumUnicastSolicitations.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpNumUnicastSolicitations", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpPacketQueueEnabled.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpPacketQueueEnabled", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpRandomReachableTimeEnabled.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpRandomReachableTimeEnabled", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpDefensiveProcessing.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpDefensiveProcessing", false, m_status);
				ParameterSetter.setLong(ndpProps.tcpIpNdpMaxNeighborCacheSize.orElse(null), ndpArNudCfgCtr,
						"TcpIpNdpMaxNeighborCacheSize", false, m_status);
				// Router and prefix discovery settings go into their own child container under
				// TcpIpNdpConfig, not into ArNud.
				DCtxt ndpPrefxRouterDiscCfgCtr = ndpCfgCtr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpNdpPrefixRouterDiscoveryConfig");
				ParameterSetter.setLong(ndpProps.tcpIpNdpDefaultRouterListSize.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpDefaultRouterListSize", false, m_status);
				ParameterSetter.setLong(ndpProps.tcpIpNdpDestinationCacheSize.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpDestinationCacheSize", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpDynamicHopLimitEnabled.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpDynamicHopLimitEnabled", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpDynamicMtuEnabled.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpDynamicMtuEnabled", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpDynamicReachableTimeEnabled.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpDynamicReachableTimeEnabled", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpDynamicRetransTimeEnabled.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpDynamicRetransTimeEnabled", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(ndpProps.tcpIpNdpMaxRtrSolicitationDelay), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpMaxRtrSolicitationDelay", false, m_status);
				ParameterSetter.setLong(ndpProps.tcpIpNdpMaxRtrSolicitations.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpMaxRtrSolicitations", false, m_status);
				ParameterSetter.setLong(ndpProps.tcpIpNdpPrefixListSize.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpPrefixListSize", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpRndRtrSolicitationDelayEnabled.orElse(null), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpRndRtrSolicitationDelayEnabled", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(ndpProps.tcpIpNdpRtrSolicitationInterval), ndpPrefxRouterDiscCfgCtr,
						"TcpIpNdpRtrSolicitationInterval", false, m_status);
				// Duplicate address detection settings go into the Slaac child container.
				DCtxt ndpSlaacCfgCtr = ndpCfgCtr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpNdpSlaacConfig");
				ParameterSetter.setLong(ndpProps.tcpIpNdpSlaacDadNumberOfTransmissions.orElse(null), ndpSlaacCfgCtr,
						"TcpIpNdpSlaacDadNumberOfTransmissions", false, m_status);
				ParameterSetter.setBigDecimal(makeBigDecimal(ndpProps.tcpIpNdpSlaacDadRetransmissionDelay), ndpSlaacCfgCtr,
						"TcpIpNdpSlaacDadRetransmissionDelay", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpSlaacDelayEnabled.orElse(null), ndpSlaacCfgCtr,
						"TcpIpNdpSlaacDelayEnabled", false, m_status);
				ParameterSetter.setBool(ndpProps.tcpIpNdpSlaacOptimisticDadEnabled.orElse(null), ndpSlaacCfgCtr,
						"TcpIpNdpSlaacOptimisticDadEnabled", false, m_status);
			}
		}
		if (optIpv6IcmpProps.isPresent()) {
			// Written as a plain container directly under TcpIpIpV6Config, independent of whether
			// IPv6 properties are present.
			DCtxt icmpV6PropsCtr = tcpIpIpV6Cfg.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIcmpV6Config");
			TcpIpIcmpV6Props icmpV6Props = optIpv6IcmpProps.get();
			ParameterSetter.setBool(icmpV6Props.tcpIpIcmpV6EchoReplyEnabled.orElse(null), icmpV6PropsCtr,
					"TcpIpIcmpV6EchoReplyEnabled", false, m_status);
			ParameterSetter.setLong(icmpV6Props.tcpIpIcmpV6HopLimit.orElse(null), icmpV6PropsCtr,
					"TcpIpIcmpV6HopLimit", false, m_status);
			ParameterSetter.setBool(icmpV6Props.tcpIpIcmpV6MsgDestinationUnreachableEnabled.orElse(null), icmpV6PropsCtr,
					"TcpIpIcmpV6MsgDestinationUnreachableEnabled", false, m_status);
			ParameterSetter.setBool(icmpV6Props.tcpIpIcmpV6MsgParameterProblemEnabled.orElse(null), icmpV6PropsCtr,
					"TcpIpIcmpV6MsgParameterProblemEnabled", false, m_status);
			ParameterSetter.setBool(icmpV6Props.tcpIpIcmpV6EchoReplyAvoidFragmentation.orElse(null), icmpV6PropsCtr,
					"TcpIpIcmpV6EchoReplyAvoidFragmentation", false, m_status);
		}
	}

	/**
	 * Writes TcpIpTcpConfig and TcpIpUdpConfig from the ECU's TCP/IP properties. It then makes
	 * sure keep-alive is enabled whenever the socket connections require it, even if no TCP
	 * properties exist.
	 */
	private void configureTcpUdpParameters(IEcuInstance ecuInstance,
			SoConnInfo soConnInfo, final DCtxt tcpIpConfig) {
		final Optional<TcpIpProps> tcpIpProps = TcpIpProps.getTcpIpProps(ecuInstance);
		boolean hasValidTcpIpConfig = (tcpIpProps.isPresent());
		if (hasValidTcpIpConfig) {
			if (tcpIpProps.get().tcpProps.isPresent()) {
				final DCtxt tcpIpTcpConfig = tcpIpConfig.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpTcpConfig");
				if (tcpIpProps.get().tcpProps.isPresent()) {
					TcpProps tcpProps = tcpIpProps.get().tcpProps.get();
					ParameterSetter.setBigDecimal(makeBigDecimal(tcpProps.tcpDelayedAckTimeout), tcpIpTcpConfig,
							"TcpIpDelayedAckTimeout", false, m_status);
					ParameterSetter.setBool(tcpProps.tcpCongestionAvoidanceEnabled.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpCongestionAvoidanceEnabled", false, m_status);
					ParameterSetter.setBool(tcpProps.tcpFastRecoveryEnabled.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpFastRecoveryEnabled", false, m_status);
					ParameterSetter.setBool(tcpProps.tcpFastRetransmitEnabled.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpFastRetransmitEnabled", false, m_status);
					ParameterSetter.setBigDecimal(makeBigDecimal(tcpProps.tcpFinWait2Timeout), tcpIpTcpConfig,
							"TcpIpTcpFinWait2Timeout", false, m_status);
					// The socket connection requirement overrides the model value. For example, if
					// the properties say false but a connection needs keep-alive, TRUE is written.
					// Otherwise the model value is used, or nothing if it is empty.
					final Optional<Boolean> keepAliveEnabled = soConnInfo.needsTcpKeepAliveEnabled() ? Optional.of(Boolean.TRUE) : tcpProps.tcpKeepAliveEnabled;
					ParameterSetter.setBool(keepAliveEnabled.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpKeepAliveEnabled", false, m_status);
					ParameterSetter.setBigDecimal(makeBigDecimal(tcpProps.tcpKeepAliveInterval), tcpIpTcpConfig,
							"TcpIpTcpKeepAliveInterval", false, m_status);
					ParameterSetter.setLong(tcpProps.tcpKeepAliveProbesMax.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpKeepAliveProbesMax", false, m_status);
					ParameterSetter.setBigDecimal(makeBigDecimal(tcpProps.tcpKeepAliveTime), tcpIpTcpConfig,
							"TcpIpTcpKeepAliveTime", false, m_status);
					ParameterSetter.setLong(tcpProps.tcpMaxRtx.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpMaxRtx", false, m_status);
					ParameterSetter.setBigDecimal(makeBigDecimal(tcpProps.tcpMsl), tcpIpTcpConfig,
							"TcpIpTcpMsl", false, m_status);
					ParameterSetter.setBool(tcpProps.tcpNagleEnabled.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpNagleEnabled", false, m_status);
					ParameterSetter.setLong(tcpProps.tcpReceiveWindowMax.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpReceiveWindowMax", false, m_status);
					ParameterSetter.setBigDecimal(makeBigDecimal(tcpProps.tcpRetransmissionTimeout), tcpIpTcpConfig,
							"TcpIpTcpRetransmissionTimeout", false, m_status);
					ParameterSetter.setBool(tcpProps.tcpSlowStartEnabled.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpSlowStartEnabled", false, m_status);
					ParameterSetter.setLong(tcpProps.tcpSynMaxRtx.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpSynMaxRtx", false, m_status);
					ParameterSetter.setBigDecimal(makeBigDecimal(tcpProps.tcpSynReceivedTimeout), tcpIpTcpConfig,
							"TcpIpTcpSynReceivedTimeout", false, m_status);
					ParameterSetter.setLong(tcpProps.tcpTtl.orElse(null), tcpIpTcpConfig,
							"TcpIpTcpTtl", false, m_status);
				}
			}
			// UDP is written independently of TCP. Only the TTL is taken from the UDP properties.
			if (tcpIpProps.get().udpProps.isPresent()) {
				final DCtxt tcpIpUdpConfig = tcpIpConfig.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpUdpConfig");
				UdpProps udpProps = tcpIpProps.get().udpProps.get();
				ParameterSetter.setLong(udpProps.udpTtl.orElse(null), tcpIpUdpConfig,
						"TcpIpUdpTtl", false, m_status);
			}
		}
		// Covers the case where keep-alive is needed but no TCP block was written above. A minimal
		// TcpIpTcpConfig is created holding only TcpIpTcpKeepAliveEnabled = true. Short-circuit
		// evaluation ensures tcpIpProps.get() is only reached when the properties are present.
		if (soConnInfo.needsTcpKeepAliveEnabled() && (!hasValidTcpIpConfig || !tcpIpProps.get().tcpProps.isPresent())) {
			final DCtxt tcpIpTcpConfig = tcpIpConfig.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpTcpConfig");
			tcpIpTcpConfig.var.nsAddBool("BOOLEAN", "TcpIpTcpKeepAliveEnabled", true);
		}
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value of the double. For example, 0.1 becomes
	 * 0.1000000000000000055511151231257827021181583404541015625. An empty input gives null.
	 */
	private BigDecimal makeBigDecimal(final Optional<Double> input) {
		return input.isPresent() ? new BigDecimal(input.get().doubleValue()) :
			null;
	}

	/**
	 * Returns true as soon as any socket connection group has a fragmentation-requiring UDP PDU in
	 * the given direction. The break leaves only the inner loop; later groups are still scanned,
	 * but ret cannot return to false.
	 */
	private boolean needsFragmentationForDirection(IEcuInstance ecuInstance,
			SoConnInfo soConnInfo, CommunicationDirectionType dir,
			DatagramInstanceCollector dic) {
		boolean ret = false;
		for (SoAdSoConnGroup soConnGrp : soConnInfo.getSoConnGroups()) {
			for (AbstractPduInstance pduInst : soConnGrp.getUdpPduInstancesThatRequireFragmentation(ecuInstance, dic)) {
				if (pduInst.getDirection() == dir) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Groups the collected local addresses by physical channel so their containers are written
	 * channel by channel into a single TcpIpLocalAddr list. It returns each address mapped to its
	 * container in write order, and exportIPSecConfig uses that map to resolve references.
	 */
	private Map<TcpIpLocalAddr, DCtxt> exportAddrTable(final DCtxt configSet,
			final LinkedHashMap<INetworkEndpoint, DCtxt> neps2CtrlDCtxts,
			final SoConnInfo soConnInfo) {
		final Map<TcpIpLocalAddr, DCtxt> ret =
				new LinkedHashMap<>();
		// One shared list for all channels. Each container is named by the address's mangled name.
		final DCtxt addrTableLst = configSet.ctr.nsAddCtrLst("TcpIpLocalAddr");
		final Map<IEthernetPhysicalChannel, Collection<TcpIpLocalAddr>> groupedTcpIpLocalAddrs =
				AbstractInstanceGrouper.group(new AbstractInstanceGrouper<IEthernetPhysicalChannel, TcpIpLocalAddr>() {

					@Override
					public IEthernetPhysicalChannel getGroup(
							TcpIpLocalAddr inst) {
						return inst.nwEndPoint.getEthernetPhysicalChannel();
					}

				}, soConnInfo.getTcpIpLocalAddrs());

		// The order of the channels and of the addresses within each channel comes from the
		// grouping result.
		for (IEthernetPhysicalChannel chn : groupedTcpIpLocalAddrs.keySet()) {
			for (TcpIpLocalAddr localAddr : groupedTcpIpLocalAddrs.get(chn)) {
				DCtxt localAddrCtr =
						exportAddr(addrTableLst, getAddressData(neps2CtrlDCtxts, localAddr));
				ret.put(localAddr, localAddrCtr);
			}
		}
		return ret;
	}

	/**
	 * Derives everything exportAddr needs for one local address. The domain and static values come
	 * from the endpoint's first fixed IPv4 or IPv6 configuration, and the assignments come from
	 * all of its address configurations.
	 */
	private TcpIpLocalAddrData getAddressData(final LinkedHashMap<INetworkEndpoint, DCtxt> neps2CtrlDCtxts,
			final TcpIpLocalAddr tcpIpLocalAddr) {

		// Null when exportEthernetCCs did not map this endpoint to a controller.
		final DCtxt tcpIpCC = neps2CtrlDCtxts.get(tcpIpLocalAddr.nwEndPoint);
		final String addressType = getAddressType(tcpIpLocalAddr);
		String staticIPAddrValue = null;
		String domainType = null;
		Pair<Integer, String> netMaskAndDefaultRouter = null;
		final List<TcpIpAddrAssignment> addrAssigments = getAddressAssignments(tcpIpLocalAddr);

		final IPAddressDomain ipAddrDomain = EthernetInfoCollector.getAddressDomain(tcpIpLocalAddr.nwEndPoint);
		// For an UNDEFINED domain, the domain type, static address and mask/router stay null.
		// exportAddr then reports TcpIpDomainType as not settable and writes no static address
		// container.
		if (ipAddrDomain != IPAddressDomain.UNDEFINED) {
			final INetworkEndpointAddress firstFixedIpV4OrV6Config = EthernetInfoCollector.getFirstFixedIPV4OrIPV6Config(tcpIpLocalAddr.nwEndPoint);
			if (ipAddrDomain == IPAddressDomain.IP_V4) {
				domainType = DOMAIN_TYPE_IPV4;
				if (firstFixedIpV4OrV6Config instanceof IIpv4Configuration) {
					final IIpv4Configuration firstFixedIPV4Config = (IIpv4Configuration)firstFixedIpV4OrV6Config;
					// A static address is taken only when it is valid and the address is not a
					// dynamic multicast set by SD. In that case the address is expected to be
					// assigned at run time.
					if (firstFixedIPV4Config.isIpv4AddressValid() && !tcpIpLocalAddr.isDynamicMulticastSetBySd) {
						staticIPAddrValue = SystemModelAdaptor.getHostAddress(firstFixedIPV4Config);
					}
					// Multicast addresses get no mask/router pair. If such an address still has a
					// static IP, exportAddr writes it and reports both TcpIpNetmask and
					// TcpIpDefaultRouter as not settable.
					if (!ADDR_TYPE_MULTICAST.equals(addressType)) {
						Integer netMask = firstFixedIPV4Config.isNetworkMaskValid() ? EthernetInfoCollector.convertIPV4NetmaskToCIDR(SystemModelAdaptor.getNetworkMask(firstFixedIPV4Config)) : null;
						String defaultGateway = firstFixedIPV4Config.isDefaultGatewayValid() ? SystemModelAdaptor.getDefaultGateway(firstFixedIPV4Config) : null;
						// The pair is created even when both elements are null, so an invalid mask
						// or gateway still reaches exportAddr as null fields.
						netMaskAndDefaultRouter = new Pair<>(netMask, defaultGateway);
					}
				}
			} else {
				// Any domain other than UNDEFINED and IP_V4 is treated as IPv6.
				domainType = DOMAIN_TYPE_IPV6;
				if (firstFixedIpV4OrV6Config instanceof IIpv6Configuration) {
					final IIpv6Configuration firstFixedIPV6Config = (IIpv6Configuration)firstFixedIpV4OrV6Config;
					if (firstFixedIPV6Config.isIpv6AddressValid() && !tcpIpLocalAddr.isDynamicMulticastSetBySd) {
						staticIPAddrValue = SystemModelAdaptor.getHostAddress(firstFixedIPV6Config);
					}
					if (!ADDR_TYPE_MULTICAST.equals(addressType)) {
						// The prefix length is narrowed to int. A length that is not valid gives
						// null rather than a default value.
						Integer prefixLen = firstFixedIPV6Config.isIpAddressPrefixLengthValid() ? (int)firstFixedIPV6Config.getIpAddressPrefixLength() : null;
						String defaultGateway = firstFixedIPV6Config.isDefaultRouterValid() ? SystemModelAdaptor.getDefaultRouter(firstFixedIPV6Config) : null;
						netMaskAndDefaultRouter = new Pair<>(prefixLen, defaultGateway);
					}
				}
			}
		}

		return new TcpIpLocalAddrData(tcpIpLocalAddr.mangledName,
				tcpIpCC, addressType, staticIPAddrValue, domainType, netMaskAndDefaultRouter, addrAssigments);
	}

	/**
	 * Writes one TcpIpLocalAddr container with its controller reference, address type, optional
	 * domain and static configuration, and assignment list. It returns the container for the IPSec
	 * references.
	 */
	private DCtxt exportAddr(DCtxt addrTableLst, TcpIpLocalAddrData addrData) {
		DCtxt addrCtr = addrTableLst.ctr.nsAddCtr("IDENTIFIABLE", addrData.shortName);
		addrCtr.ref.nsAddRef("REFERENCE", "TcpIpCtrlRef", addrData.tcpIpCC);
		addrCtr.var.nsAddValue("ENUMERATION", "TcpIpAddressType", addrData.addrType);
		if (addrData.domainType != null) {
			addrCtr.var.nsAddValue("ENUMERATION", "TcpIpDomainType", addrData.domainType);
		}
		else {
			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("TcpIpDomainType", addrCtr.getPath()));
		}
		// The static container is written only if at least one value is known. After that, a
		// missing mask or router is reported individually. For example, an address with a 24-bit
		// mask and router "ANY" gets the address and mask written, plus a status for
		// TcpIpDefaultRouter.
		if ((addrData.staticIPAddrValue != null) || (addrData.netMaskCIDR != null) || (addrData.defaultRouter != null)) {
			DCtxt staticIpAdrConf = addrCtr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpStaticIpAddressConfig");
			if (addrData.staticIPAddrValue != null) {
				staticIpAdrConf.var.nsAddValue("STRING", "TcpIpStaticIpAddress", addrData.staticIPAddrValue);
			}
			if (addrData.netMaskCIDR != null) {
				staticIpAdrConf.var.nsAddInt("INTEGER", "TcpIpNetmask", addrData.netMaskCIDR);
			}
			else {
				addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("TcpIpNetmask", staticIpAdrConf.getPath()));
			}
			if (addrData.defaultRouter != null) {
				staticIpAdrConf.var.nsAddString("STRING", "TcpIpDefaultRouter", addrData.defaultRouter);
			}
			else {
				addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("TcpIpDefaultRouter", staticIpAdrConf.getPath()));
			}
		}
		// The assignment list container is always created, even when the list is empty.
		exportAddrAssignments(addrCtr, addrData.addrAssignments);
		return addrCtr;
	}

	/**
	 * The address type follows only the isMulticast flag, not the address value.
	 */
	private String getAddressType(TcpIpLocalAddr tcpIpLocalAddr) {
		return tcpIpLocalAddr.isMulticast ? ADDR_TYPE_MULTICAST : ADDR_TYPE_UNICAST;
	}

	/**
	 * Manual assignment is needed for a dynamic multicast set by SD, or for a multicast address
	 * whose endpoint has no fixed IPv4 or IPv6 configuration.
	 */
	private boolean needsManualAssignment(TcpIpLocalAddr tcpIpLocalAddr) {
		return tcpIpLocalAddr.isDynamicMulticastSetBySd || (tcpIpLocalAddr.isMulticast &&
			(EthernetInfoCollector.getFirstFixedIPV4OrIPV6Config(tcpIpLocalAddr.nwEndPoint) == null));
	}

	/**
	 * Merges the methods from every address configuration of the endpoint into a TreeMap keyed by
	 * method name. The output is therefore sorted alphabetically, and a repeated method keeps the
	 * priority of the last configuration seen. For example, FIXED with priority 2 and DHCPV4 with
	 * priority 1 give TCPIP_DHCP(1) and TCPIP_STATIC(2).
	 */
	private List<TcpIpAddrAssignment> getAddressAssignments(
			TcpIpLocalAddr localAddr) {
		final boolean needsManualAssignment =
				needsManualAssignment(localAddr);
		// When manual assignment is needed, every method derived from the model gets the
		// TCPIP_MANUAL trigger. Otherwise no trigger is written.
		final String assignmentTrigger = needsManualAssignment ? "TCPIP_MANUAL" : null;

		List<TcpIpAddrAssignment> ret =
				new LinkedList<>();

		TreeMap<String, Long> assignmentMethods = new TreeMap<>();
		for (INetworkEndpointAddress nepAddr : localAddr.nwEndPoint.getNetworkEndpointAddresss()) {
			if (nepAddr instanceof IIpv4Configuration) {
				final IIpv4Configuration ipv4conf =
						(IIpv4Configuration) nepAddr;
				final Long prio =
						(ipv4conf.isAssignmentPriorityValid() ? ipv4conf
								.getAssignmentPriority() : null);
				// An address source missing from the mapping yields a null list.
				// getAssignmentMethods then returns an empty map and nothing is added.
				assignmentMethods.putAll(getAssignmentMethods(prio, IPV4_ADDRESS_SRC_MAPPING.get(ipv4conf.getIpv4AddressSource())));
			}
			if (nepAddr instanceof IIpv6Configuration) {
				final IIpv6Configuration ipv6conf =
						(IIpv6Configuration) nepAddr;
				final Long prio = ipv6conf.isAssignmentPriorityValid() ? ipv6conf.getAssignmentPriority() : null;
				assignmentMethods.putAll(getAssignmentMethods(prio, IPV6_ADDRESS_SRC_MAPPING.get(ipv6conf.getIpv6AddressSource())));
			}
		}
		for (String assignmentMethod : assignmentMethods.keySet()) {
			ret.add(new TcpIpAddrAssignment(assignmentMethod, assignmentMethod, assignmentMethods.get(assignmentMethod), assignmentTrigger));
		}

		// The MANUAL fallback is used only when manual assignment is needed and no method came
		// from the model.
		if (needsManualAssignment && ret.isEmpty()) {
			ret.add(TCP_ADDR_ASSIGNMENT_MANUAL);
		}

		return ret;
	}

	/**
	 * Assigns the priority only when the source maps to exactly one method. For example,
	 * AUTOIPDHCPV4 with priority 3 yields TCPIP_DHCP and TCPIP_LINKLOCAL, both with a null
	 * priority. A null list yields an empty map.
	 */
	private Map<String, Long> getAssignmentMethods(Long prio,
			List<String> assignMethods) {
		// The immutable empty map is only read by the caller's putAll, so returning it is enough
		// for the null case.
		Map<String, Long> ret = Collections.emptyMap();
		if (assignMethods != null) {
			ret = new TreeMap<>();
			Long assignmentPrio = null;
			if (assignMethods.size() == 1) {
				assignmentPrio = prio;
			}
			for (String assignMethod : assignMethods) {
				ret.put(assignMethod, assignmentPrio);
			}
		}
		return ret;
	}

	/**
	 * Creates the TcpIpAddrAssignment list and one child per assignment, in the order given. The
	 * TreeMap in getAddressAssignments keeps the names unique.
	 */
	private void exportAddrAssignments(DCtxt addrCtr,
			List<TcpIpAddrAssignment> addrAssignments) {
		DCtxt addrAssignmentList = addrCtr.ctr.nsAddCtrLst("TcpIpAddrAssignment");
		for (TcpIpAddrAssignment addrAssignment : addrAssignments) {
			exportAddrAssignment(addrAssignmentList, addrAssignment);
		}
	}

	private void exportAddrAssignment(DCtxt addrAssignmentList,
			TcpIpAddrAssignment addrAssignment) {
		// The name suffix is the method or "MANUAL", for example
		// "TcpIpAddrAssignment_TCPIP_STATIC".
		DCtxt addrAss = addrAssignmentList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpAddrAssignment_" + addrAssignment.assignmentNameSuffix);
		addrAss.var.nsAddValue("ENUMERATION", "TcpIpAssignmentMethod", addrAssignment.assignmentMethod);
		if (addrAssignment.assignmentTrigger != null) {
			addrAss.var.nsAddValue("ENUMERATION", "TcpIpAssignmentTrigger", addrAssignment.assignmentTrigger);
		}
		if (addrAssignment.assignmentPrio != null) {
			addrAss.var.nsAddInt("INTEGER", "TcpIpAssignmentPriority", addrAssignment.assignmentPrio);
		}
	}

	/**
	 * For each controller and each channel it is attached to, this writes a TcpIpCtrl container
	 * named by the EthIf controller name, with its EthIf reference, default frame priority and MTU
	 * choice. It maps every endpoint of this controller's connectors on that channel to the
	 * container. An endpoint reached twice ends up mapped to the last container.
	 */
	private LinkedHashMap<INetworkEndpoint, DCtxt> exportEthernetCCs(
			final DCtxt configSet,
			final Collection<IEthernetCommunicationController> ccs,
			final INameMangler nm, final ISystem systemModel,
			final IEcuInstance ecuInstance) {
		final LinkedHashMap<INetworkEndpoint, DCtxt> neps2CtrlDCtxts =
				new LinkedHashMap<>();
		// Without controllers, no TcpIpCtrl list is created and the returned map is empty.
		// doTransform then reports NOTHING_TO_IMPORT.
		if (!ccs.isEmpty()) {
			final DCtxt ccLst = configSet.ctr.nsAddCtrLst("TcpIpCtrl");
			for (final IEthernetCommunicationController cc : ccs) {
				final LinkedHashSet<IEthernetPhysicalChannel> attachedEthChns =
						EthernetInfoCollector.getAttachedEthChnsOfEthCC(
								systemModel, ecuInstance, cc);

				for (final IEthernetPhysicalChannel ethChnOfCC : attachedEthChns) {
					final String ethIfCCName = EthernetInfoCollector.getEthIfCCName(cc, ethChnOfCC, nm);
					final DCtxt ctrlDCtxt =
							ccLst.ctr.nsAddCtr("IDENTIFIABLE", ethIfCCName);
					// The reference target is computed from the controller name and the
					// transformer options, not looked up from an existing container.
					RefHelper.addRefWithValue(
							ctrlDCtxt,
							"TcpIpEthIfCtrlRef",
							EthernetInfoCollector.getEthIfCtrlRef(
									ethIfCCName, getOptionsMap()));

					exportIpFramePrioDefault(cc, ethChnOfCC, ctrlDCtxt);

					for (final ICommunicationConnector connOfEthChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(ethChnOfCC)) {
						// A channel can carry connectors of other controllers, so only this
						// controller's Ethernet connectors contribute endpoints and MTU settings.
						if (((connOfEthChn.getCommController() == cc) && (connOfEthChn instanceof IEthernetCommunicationConnector))) {
							for (final INetworkEndpoint nep : EthernetInfoCollector.getNetworkEndpoints((IEthernetCommunicationConnector) connOfEthChn)) {
								neps2CtrlDCtxts.put(nep, ctrlDCtxt);
							}
							exportTcpIpIpV4V6MtuConfig(ctrlDCtxt, (IEthernetCommunicationConnector) connOfEthChn);
						}
					}
				}
			}
		}
		return neps2CtrlDCtxts;
	}

	/**
	 * Chooses the IPv4 or IPv6 branch of TcpIpIpVXCtrl from the connector's combined endpoint
	 * domain. If the domain cannot be determined, it reports COULD_NOT_DETERMINE_DOMAIN and writes
	 * no choice.
	 */
	private void exportTcpIpIpV4V6MtuConfig(DCtxt ctrlDCtxt, IEthernetCommunicationConnector connOfEthChn) {
		IPAddressDomain addressDomain = getAddressDomain(connOfEthChn);
		if (addressDomain.equals(IPAddressDomain.UNDEFINED)) {
			addStatus(TcpIpModelTransformerOperationStatus.COULD_NOT_DETERMINE_DOMAIN(connOfEthChn.getShortName()));
		}
		else if (addressDomain.equals(IPAddressDomain.IP_V4)) {
			final DCtxt tcpIpIpVXCtrlCtr = ctrlDCtxt.chc.nsAddChc("IDENTIFIABLE", "TcpIpIpVXCtrl", "TcpIpIpV4Ctrl");
			final DCtxt tcpIpIpV4Ctr = tcpIpIpVXCtrlCtr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpV4Ctrl");
			final DCtxt tcpIpIpV4MtuConfigCtr = tcpIpIpV4Ctr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpV4MtuConfig");
			if (connOfEthChn.isPathMtuTimeoutValid()) {
				// Each MTU parameter is written only when the connector reports it as valid.
				// Otherwise the MTU config container stays empty.
				tcpIpIpV4MtuConfigCtr.var.nsAddFloat("FLOAT", "TcpIpIpV4PathMtuTimeout", connOfEthChn.getPathMtuTimeout());
			}
			if (connOfEthChn.isPathMtuEnabledValid()) {
				tcpIpIpV4MtuConfigCtr.var.nsAddBool("BOOLEAN", "TcpIpIpV4PathMtuEnabled", connOfEthChn.getPathMtuEnabled());
			}
		}
		else {
			final DCtxt tcpIpIpVXCtrlCtr = ctrlDCtxt.chc.nsAddChc("IDENTIFIABLE", "TcpIpIpVXCtrl", "TcpIpIpV6Ctrl");
			final DCtxt tcpIpIpV6Ctr = tcpIpIpVXCtrlCtr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpV6Ctrl");
			final DCtxt tcpIpIpV6MtuConfigCtr = tcpIpIpV6Ctr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpV6MtuConfig");
			if (connOfEthChn.isIpV6PathMtuTimeoutValid()) {
				// Uses the connector's separate IPv6 path MTU attributes, not the IPv4 ones.
				tcpIpIpV6MtuConfigCtr.var.nsAddFloat("FLOAT", "TcpIpIpV6PathMtuTimeout", connOfEthChn.getIpV6PathMtuTimeout());
			}
			if (connOfEthChn.isIpV6PathMtuEnabledValid()) {
				tcpIpIpV6MtuConfigCtr.var.nsAddBool("BOOLEAN", "TcpIpIpV6PathMtuEnabled", connOfEthChn.getIpV6PathMtuEnabled());
			}
		}
	}

	/**
	 * Combines the domains of all endpoints on the connector. Only IPv4 gives IP_V4 and only IPv6
	 * gives IP_V6. A mix of both, no endpoints, or only undefined endpoints gives UNDEFINED. For
	 * example, {IP_V4, UNDEFINED} gives IP_V4, while {IP_V4, IP_V6} gives UNDEFINED.
	 */
	private IPAddressDomain getAddressDomain(
			IEthernetCommunicationConnector connOfEthChn) {
		final Collection<INetworkEndpoint> nepSet =
				EthernetInfoCollector.getNetworkEndpoints(connOfEthChn);
		// The set removes duplicate domains, so only whether IP_V4 and IP_V6 are present matters.
		final Set<IPAddressDomain> addressDomains =
				new LinkedHashSet<>(nepSet.stream()
						.map(nep -> EthernetInfoCollector.getAddressDomain(nep))
						.collect(Collectors.toList()));
		if (addressDomains.contains(IPAddressDomain.IP_V4)) {
			return (addressDomains.contains(IPAddressDomain.IP_V6) ?
					IPAddressDomain.UNDEFINED : IPAddressDomain.IP_V4);
		}
		return (addressDomains.contains(IPAddressDomain.IP_V6) ?
				IPAddressDomain.IP_V6 : IPAddressDomain.UNDEFINED);
	}

	/**
	 * Writes the default VLAN priority of this controller on this channel as
	 * TcpIpIpFramePrioDefault. A null priority is passed on to ParameterSetter unchanged.
	 */
	private void exportIpFramePrioDefault(
			final IEthernetCommunicationController cc,
			final IEthernetPhysicalChannel ethChnOfCC, final DCtxt ccCont) {
		final Long defaultVlanPrio =
				EthernetInfoCollector.getDefaulVlanPrio(cc, ethChnOfCC);
		ParameterSetter.setLong(defaultVlanPrio, ccCont,
				"TcpIpIpFramePrioDefault", false, m_status);
	}

	/**
	 * Only local addresses with at least one IPSec rule are considered. The TcpIpIpSecConfig
	 * container is created only if such an address exists. Each rule gets one security association
	 * container and one connection per remote endpoint, or a single connection when it has no
	 * remote endpoints.
	 */
	private void exportIPSecConfig(
			Map<TcpIpLocalAddr, DCtxt> localAddrDataToDCtxtMap,
			DCtxt configSet, INameMangler nm) {
		final Map<TcpIpLocalAddr, Collection<IPSecRule>> localAddressToIPSecRuleMap =
				getIPSecRulesForLocalAddresses(localAddrDataToDCtxtMap.keySet());
		if (!localAddressToIPSecRuleMap.isEmpty()) {

			final DCtxt ipSecCtr = configSet.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpSecConfig");
			final DCtxt ipSecConnList = ipSecCtr.ctr.nsAddCtrLst("TcpIpIpSecConnections");
			final DCtxt ipSecAssocList = ipSecCtr.ctr.nsAddCtrLst("TcpIpIpSecSecurityAssociationCommonCfg");
			for (TcpIpLocalAddr localAddr : localAddressToIPSecRuleMap.keySet()) {
				// The keys of the rule map come from this same map's key set, so a container
				// always exists for each address.
				DCtxt localAddrCtr = localAddrDataToDCtxtMap.get(localAddr);
				for (IPSecRule ipSecRule : localAddressToIPSecRuleMap.get(localAddr)) {
					final Collection<INetworkEndpoint> remoteIPs = ipSecRule.getRemoteIPAddresses();
					// The association is created once per rule, before its connections, so every
					// connection of that rule references the same association container.
					DCtxt securityAssocConfigCtr = exportSecurityAssociationConfigCtr(ipSecAssocList, ipSecRule, nm);
					// A rule without remote endpoints still produces one connection. Its name has
					// no remote suffix and remoteIP is null.
					if (remoteIPs.isEmpty()) {
						exportTcpIpIpSecConnection(ipSecConnList, localAddrCtr, securityAssocConfigCtr, ipSecRule, null, nm);
					}
					else {
						for (INetworkEndpoint remoteIP : remoteIPs) {
							exportTcpIpIpSecConnection(ipSecConnList, localAddrCtr, securityAssocConfigCtr, ipSecRule, remoteIP, nm);
						}
					}
				}
			}
		}
	}

	/**
	 * The association container is named "SASS_" plus the rule's mangled name. The key exchange
	 * method DYNAMIC is written only when the rule has an IKE authentication method.
	 */
	private DCtxt exportSecurityAssociationConfigCtr(DCtxt ipSecAssocList,
			IPSecRule ipSecRule, final INameMangler nm) {
		DCtxt ipSecAssocCtr = ipSecAssocList.ctr.nsAddCtr("IDENTIFIABLE", "SASS_" + nm.getMangledName(ipSecRule.getIpSecRuleRaw()));
		if (ipSecRule.getIkeAuthenticationMethod().isPresent()) {
			ipSecAssocCtr.var.nsAddValue("ENUMERATION", "TcpIpIpSecSecurityAssociationKeyExchangeMethod", "DYNAMIC");
		}
		// An absent header type becomes null and the lookup yields null, so the protocol parameter
		// is skipped.
		final String assocProtocol = IPSEC_HEADER_TYPE_TO_ASSOC_PROTOCOL_MAPPING.get(ipSecRule.getHeaderType().orElse(null));
		if (assocProtocol != null) {
			ipSecAssocCtr.var.nsAddValue("ENUMERATION", "TcpIpIpSecSecurityAssociationProtocol", assocProtocol);
		}
		return ipSecAssocCtr;
	}

	/**
	 * Writes one TcpIpIpSecConnections entry. It holds a local address reference, an optional
	 * domain, the remote address type and value, and one security policy that references the
	 * association and carries LOCAL and REMOTE security rules.
	 */
	private void exportTcpIpIpSecConnection(final DCtxt ipSecConnList,
			final DCtxt localAddrCtr, final DCtxt securityAssocConfigCtr,
			final IPSecRule ipSecRule, final INetworkEndpoint remoteIP,
			final INameMangler nm) {

		final String ipSecRuleName = nm.getMangledName(ipSecRule.getIpSecRuleRaw());
		// For example, rule "R1" with remote endpoint "EP" gives "SCON_R1_EP", and without a
		// remote endpoint it gives "SCON_R1".
		final String remoteIPName = (remoteIP == null) ? "" : ("_" + nm.getMangledName(remoteIP));
		final String containerName = ipSecRuleName + remoteIPName;
		final DCtxt ipSecConnCtr = ipSecConnList.ctr.nsAddCtr("IDENTIFIABLE", "SCON_" + containerName);

		RefHelper.addRefWithCtr(ipSecConnCtr, "TcpIpIpSecLocalAddrRef", localAddrCtr);

		// The domain comes from the rule, not from the local address. An unknown domain leaves
		// TcpIpIpSecDomainType unset.
		final IPAddressDomain addressDomain = ipSecRule.getIPAddressDomain().orElse(IPAddressDomain.UNDEFINED);
		if (addressDomain != IPAddressDomain.UNDEFINED) {
			final String addrDomainString = (addressDomain == IPAddressDomain.IP_V4) ? DOMAIN_TYPE_IPV4 : DOMAIN_TYPE_IPV6;
			ipSecConnCtr.var.nsAddValue("ENUMERATION", "TcpIpIpSecDomainType", addrDomainString);
		}
		// When a static remote address is found, the remote address type is set from whether that
		// address is multicast. Otherwise both the type and the address value are left out.
		String remoteIpAddressString = EthernetInfoCollector.getStaticIpAddress(remoteIP);
		if (remoteIpAddressString != null) {
			boolean isStaticMulticastAddress = EthernetInfoCollector.isStaticMulticastAddress(remoteIpAddressString);
			ipSecConnCtr.var.nsAddValue("ENUMERATION", "TcpIpIpSecRemoteAddrType", isStaticMulticastAddress ? ADDR_TYPE_MULTICAST : ADDR_TYPE_UNICAST);
		}

		// The remote address choice is always the single-address branch. Its container is created
		// even when no address string is available.
		DCtxt ipsecRemoteAddrChcCtr = ipSecConnCtr.chc.nsAddChc("IDENTIFIABLE", "TcpIpIpSecRemoteAddrConfig", "TcpIpIpSecRemoteSingleAddress");
		final DCtxt ipsecRemoteSingleAddrCtr = ipsecRemoteAddrChcCtr.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpSecRemoteSingleAddress");
		if (remoteIpAddressString != null) {
			ipsecRemoteSingleAddrCtr.var.nsAddString("STRING", "TcpIpIpSecRemoteAddr", remoteIpAddressString);
		}

		final DCtxt securityPoliciesCtrList = ipSecConnCtr.ctr.nsAddCtrLst("TcpIpIpSecSecurityPolicies");
		final DCtxt securityPoliciesCtr = securityPoliciesCtrList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpIpSecSecurityPolicy");
		Optional<CommunicationDirectionType> optDir = ipSecRule.getDirection();
		if (optDir.isPresent()) {
			// Any present direction other than IN is written as OUTBOUND.
			final String dirString = (optDir.get() == CommunicationDirectionType.IN) ? "INBOUND" : "OUTBOUND";
			securityPoliciesCtr.var.nsAddValue("ENUMERATION", "TcpIpIpSecSecurityPolicyDirection", dirString);
		}
		Optional<IPSecPolicy> optPolicy = ipSecRule.getPolicy();
		final String ipSecMechanism = IPSEC_POLICY_TO_MECHANISM_MAPPING.get(optPolicy.orElse(null));
		if (ipSecMechanism != null) {
			securityPoliciesCtr.var.nsAddValue("ENUMERATION", "TcpIpIpSecSecurityPolicyMechanism", ipSecMechanism);
		}

		RefHelper.addRefWithCtr(securityPoliciesCtr, "TcpIpIpSecSecurityAssociationCommonCfgRef", securityAssocConfigCtr);
		final DCtxt securityRuleList = securityPoliciesCtr.ctr.nsAddCtrLst("TcpIpIpSecSecurityRule");
		// The LOCAL and REMOTE rules share the rule's IP protocol and differ only in their port
		// ranges.
		exportSecurityRule(securityRuleList, "LOCAL", ipSecRule.getLocalPortStart(), ipSecRule.getLocalPortEnd(), ipSecRule.getIPProtocol());
		exportSecurityRule(securityRuleList, "REMOTE", ipSecRule.getRemotePortStart(), ipSecRule.getRemotePortEnd(), ipSecRule.getIPProtocol());
	}

	/**
	 * Writes one security rule container named "TcpIpIpSecSecurityRule_" plus the location. The
	 * start port, end port and upper layer protocol are each written only when known or mapped.
	 */
	private void exportSecurityRule(DCtxt securityRuleList, String location,
			Optional<Long> startPort, Optional<Long> endPort,
			Optional<IPSecProtocol> protocol) {
		final DCtxt securityRuleCtr = securityRuleList.ctr.nsAddCtr("IDENTIFIABLE", "TcpIpIpSecSecurityRule_" + location);
		securityRuleCtr.var.nsAddValue("ENUMERATION", "TcpIpIpSecSecurityRuleLocation", location);
		if (startPort.isPresent()) {
			securityRuleCtr.var.nsAddInt("INTEGER", "TcpIpIpSecSecurityRuleStartPort", startPort.get());
		}
		if (endPort.isPresent()) {
			securityRuleCtr.var.nsAddInt("INTEGER", "TcpIpIpSecSecurityRuleEndPort", endPort.get());
		}
		final String upperLayer = IPSEC_PROTOCOL_TO_UPPER_LAYER_MAPPING.get(protocol.orElse(null));
		if (upperLayer != null) {
			securityRuleCtr.var.nsAddString("STRING", "TcpIpIpSecSecurityRuleUpperLayer", upperLayer);
		}
	}

	/**
	 * Looks up IPSec rules for each local address's endpoint, keeps the input order, and leaves
	 * out addresses with no rules. An empty result therefore means no address has any rule.
	 */
	private Map<TcpIpLocalAddr, Collection<IPSecRule>> getIPSecRulesForLocalAddresses(
			Collection<TcpIpLocalAddr> localAddrs) {
		Map<TcpIpLocalAddr, Collection<IPSecRule>> ret =
				new LinkedHashMap<>();
		for (TcpIpLocalAddr localAddr : localAddrs) {
			final Collection<IPSecRule> ipSecRules =
					IPSecHelper.getIPSecRulesForLocalAddress(localAddr.nwEndPoint);
			if (!ipSecRules.isEmpty()) {
				ret.put(localAddr, ipSecRules);
			}
		}
		return ret;
	}
}
