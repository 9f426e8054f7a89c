/*
 * Static helpers that read the Ethernet part of an AUTOSAR system model for one ECU and derive
 * configuration values from it. They cover controllers, channels, connectors, switches and switch
 * ports, socket addresses, IP, protocol and port data, priorities, MTU, and generated names or
 * reference paths. Most lookups walk from the ECU to its clusters and controllers, then to
 * connectors, channels, socket addresses and application or network endpoints, matching model
 * objects by identity. Unset values usually come back as null, but a few methods substitute
 * defaults, such as VLAN priority 0 or the ANY marker. The only state is constant patterns and a
 * netmask table built at class load.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.autosartoplevelstructure.IAUTOSAR;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.CouplingElementEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortScheduler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPortStructuralElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IHttpTp;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IIpv4Configuration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IIpv6Configuration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IMacMulticastGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpointAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IProvidedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IRtpTp;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ITcpTp;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ITcpUdpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ITpPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ITransportProtocolConfiguration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IUdpTp;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IVlanConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IVlanMembership;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.Ipv4AddressSourceEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.Ipv6AddressSourceEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.ArrayList;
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Holds only static members, and the constructor is private, so callers use the methods directly
 * and never create an instance.
 */
public class EthernetInfoCollector {
	/**
	 * Protocol names returned by getProtocolName; callers compare against these constants with
	 * equals.
	 */
	public static final String PROTOCOL_UDP = "Udp";
	public static final String PROTOCOL_TCP = "Tcp";

	/**
	 * Prefix of the custom parameter names read from a routing group when its event group control
	 * type attribute is unset; the three full keys are built below.
	 */
	public static final String RG_SDG_PREFIX = "EventGroupControlType/";

	/**
	 * Returned by getStaticIpAddress in place of a host address listed as dynamic;
	 * isIpAddressDynamic checks for it.
	 */
	public static final String IP_ADDRESS_ANY = "ANY";
	/**
	 * Six pairs of hex digits, each separated by ':' or '-'. Each separator is matched on its own,
	 * so "01:23:45:67:89:AB" and the mixed "01-23:45-67:89-ab" both match.
	 */
	public static final String MAC_REGEX = "[0-9a-fA-F]{2}([:-][0-9a-fA-F]{2}){5}";
	private static final Pattern MAC_PATTERN = Pattern.compile(MAC_REGEX);
	/**
	 * One decimal octet from 0 to 255 with no leading zeros: "7", "42", "199" and "255" match,
	 * while "007" and "256" do not.
	 */
	private static final String REGEX_0_255 = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[0-9])";
	private static final String IPV4_REGEX = REGEX_0_255 + "(\\." + REGEX_0_255 + "){3}";
	private static final Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEX);

	private static final String RG_SDG_TRIGGER = RG_SDG_PREFIX + "TRIGGER";
	private static final String RG_SDG_MULTICAST = RG_SDG_PREFIX + "MULTICAST";
	private static final String RG_SDG_ACTIVATION = RG_SDG_PREFIX + "ACTIVATION";
	
	/**
	 * Compared as a plain string against the static host address, so only this exact text counts
	 * as the IPv4 limited broadcast.
	 */
	private static final String IPV4_LIMITED_BROADCAST_IPV4 = "255.255.255.255";
	/**
	 * Parsed once at class load; isLimitedIPV6BroadcastAddress compares it with IPV6Address.equals
	 * against the parsed candidate rather than comparing text.
	 */
	private static final IPV6Address IPV6_LIMITED_BROADCAST_IPV6_ADDR = IPV6Address.create("FF02::1");
	private static final String IPV4_ANY_ADDRESS_VECTOR_VARIANT = "0.0.0.0"; 
	
	/**
	 * Host strings of a fixed IPv4 configuration that getStaticIpAddress reports as ANY instead of
	 * as an address.
	 */
	private static final List<String> DYNAMIC_IPV4_ADDRESS_STRINGS = Arrays.asList(IPV4_ANY_ADDRESS_VECTOR_VARIANT);
	/**
	 * Empty, so no fixed IPv6 host address is ever replaced by ANY.
	 */
	private static final List<String> DYNAMIC_IPV6_ADDRESS_STRINGS = Collections.emptyList();

	/**
	 * Built once when the class loads. convertIPV4NetmaskToCIDR only reads it.
	 */
	private static final LinkedHashMap<String, Integer> IPV4_NETMASK_CIDR_MAPPING = generateIPV4NetmaskToCIDRMapping();
	
	private EthernetInfoCollector() {
	}

	/**
	 * Classification of a network endpoint's addresses. UNDEFINED covers both the case with no
	 * addresses and the case with IPv4 and IPv6 addresses mixed.
	 */
	public enum IPAddressDomain {
		IP_V4,
		IP_V6,
		UNDEFINED
	}	
	
	private static final LinkedHashMap<String, Integer> generateIPV4NetmaskToCIDRMapping() {
		LinkedHashMap<String, Integer> ret = new LinkedHashMap<String, Integer>();
		ret.put("255.255.255.255", 32);
		ret.put("255.255.255.254", 31);
		ret.put("255.255.255.252", 30);
		ret.put("255.255.255.248", 29);
		ret.put("255.255.255.240", 28);
		ret.put("255.255.255.224", 27);
		ret.put("255.255.255.192", 26);
		ret.put("255.255.255.128", 25);
		ret.put("255.255.255.0", 24);
		ret.put("255.255.254.0", 23);
		ret.put("255.255.252.0", 22);
		ret.put("255.255.248.0", 21);
		ret.put("255.255.240.0", 20);
		ret.put("255.255.224.0", 19);
		ret.put("255.255.192.0", 18);
		ret.put("255.255.128.0", 17);
		ret.put("255.255.0.0", 16);
		ret.put("255.254.0.0", 15);
		ret.put("255.252.0.0", 14);
		ret.put("255.248.0.0", 13);
		ret.put("255.240.0.0", 12);
		ret.put("255.224.0.0", 11);
		ret.put("255.192.0.0", 10);
		ret.put("255.128.0.0", 9);
		ret.put("255.0.0.0", 8);
		ret.put("254.0.0.0", 7);
		ret.put("252.0.0.0", 6);
		ret.put("248.0.0.0", 5);
		ret.put("240.0.0.0", 4);
		ret.put("224.0.0.0", 3);
		ret.put("192.0.0.0", 2);
		ret.put("128.0.0.0", 1);
		ret.put("0.0.0.0", 0);		
		return ret;
	}
	
	/**
	 * Keeps only the Ethernet clusters among the ECU's communication clusters, in the order
	 * Collector returns them. A LinkedList is used, so this step does not remove duplicates.
	 */
	public static Collection<IEthernetCluster> getEthernetClustersOfEcuInstance(IEcuInstance ecu, ISystem sys) {
		Collection<IEthernetCluster> ethClusters = new LinkedList<IEthernetCluster>();
		for (ICommunicationCluster clst : Collector.getCommunicationClustersOfECUInstance(ecu, sys)) {
			if(clst instanceof IEthernetCluster)
				ethClusters.add((IEthernetCluster)clst);
		}
		return ethClusters;
	}
	
	/**
	 * A LinkedHashSet drops repeated controllers while keeping the order in which they were first
	 * seen.
	 */
	public static Collection<IEthernetCommunicationController> getEthernetControllersOfEcuInstanceAndCluster(IEcuInstance ecu, IEthernetCluster clst) {
		LinkedHashSet<IEthernetCommunicationController> ret = new LinkedHashSet<IEthernetCommunicationController>();
		for (ICommunicationController ctr : TopologyCollector.getControllersOfEcuInstanceAndCluster(ecu, clst)) {
			if (ctr instanceof IEthernetCommunicationController) {
				ret.add((IEthernetCommunicationController) ctr);
			}
		}
		
		return ret;
	}
	
	/**
	 * Union of the ECU's Ethernet controllers over all of its Ethernet clusters; a controller
	 * reached through several clusters appears once.
	 */
	public static LinkedHashSet<IEthernetCommunicationController> getAttachedEthCCsOfEcuInstance(ISystem sys, IEcuInstance ecu) {
		LinkedHashSet<IEthernetCommunicationController> exportEthCCs = new LinkedHashSet<IEthernetCommunicationController>();
		for (IEthernetCluster ethCluster: getEthernetClustersOfEcuInstance(ecu, sys)) {
			for (IEthernetCommunicationController ethCC: getEthernetControllersOfEcuInstanceAndCluster(ecu, ethCluster)) {
				exportEthCCs.add(ethCC);
			}
		}
		return exportEthCCs;
	}
	
	/**
	 * Walks every cluster of the whole system, not just the ECU's, and keeps each Ethernet channel
	 * that shares at least one connector with the controller. The set prevents repeats when
	 * several connectors of one channel match.
	 */
	public static LinkedHashSet<IEthernetPhysicalChannel> getAttachedEthChnsOfEthCC(ISystem systemModel, IEcuInstance ecuInstance, IEthernetCommunicationController ethCC) {
		LinkedHashSet<IEthernetPhysicalChannel> ret = new LinkedHashSet<IEthernetPhysicalChannel>();
		// The controller's connectors on this ECU, used as the membership test in the innermost
		// loop.
		Collection<ICommunicationConnector> conns = Collector.getCommunicationConnectorsOfController(ecuInstance, ethCC);
		for (ICommunicationCluster clst : SystemModelAdaptor.getCommunicationClustersOfSystem(systemModel)) {
			for (IPhysicalChannel clstPhysChn : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
				if (clstPhysChn instanceof IEthernetPhysicalChannel) {
					for (ICommunicationConnector connOfChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
						if (conns.contains(connOfChn)) {
							ret.add((IEthernetPhysicalChannel)clstPhysChn);
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Builds the name as the mangled controller name, an underscore, and the mangled channel name.
	 * For example, "EthCtrl" and "Vlan10" give "EthCtrl_Vlan10".
	 */
	public static String getEthIfCCName(ICommunicationController ethCC,
			IEthernetPhysicalChannel ethChnOfCC, INameMangler nm) {
		String suffix = "_"+nm.getMangledName(ethChnOfCC);
		
		String ethIfCCName = nm.getMangledName(ethCC) + suffix;
		return ethIfCCName;
	}
	
	
	/**
	 * Goes through the socket address's application endpoint to its network endpoint. A null
	 * address or a missing endpoint leads to a null network endpoint and so to a null result.
	 */
	public static String getStaticIpAddress(ISocketAddress addr) {
		return getStaticIpAddress(getNepOfSocketAddress(addr));
	}
	
	/**
	 * Returns the host address of the first FIXED configuration when the endpoint uses only one
	 * address family. It returns ANY when an IPv4 host is listed as dynamic. It returns null for a
	 * null endpoint, mixed or absent families, or no FIXED entry.
	 */
	public static String getStaticIpAddress(INetworkEndpoint nep) {
		String  staticIpAddress  = null;
		
		INetworkEndpointAddress nwAddr = getFirstFixedIPV4OrIPV6Config(nep);

		if (null!=nwAddr) {
			String staticIpValue = null;
			Collection<String> dynamicAddrStrings = Collections.emptyList();
			// getFirstFixedIPV4OrIPV6Config returns only an IPv4 or an IPv6 configuration, so the
			// else branch always sees IPv6.
			if(nwAddr instanceof IIpv4Configuration) {
				staticIpValue = SystemModelAdaptor.getHostAddress(((IIpv4Configuration)nwAddr));
				dynamicAddrStrings = DYNAMIC_IPV4_ADDRESS_STRINGS;
			} else {
				staticIpValue = SystemModelAdaptor.getHostAddress(((IIpv6Configuration)nwAddr));
				dynamicAddrStrings = DYNAMIC_IPV6_ADDRESS_STRINGS;
			}
			
			staticIpAddress = dynamicAddrStrings.contains(staticIpValue) ? IP_ADDRESS_ANY : staticIpValue;  
		}		
		
		return staticIpAddress;
	}
	
	
	/**
	 * Counts as dynamic both the ANY marker and a null result, so a socket address without any
	 * fixed IP configuration is treated as dynamic.
	 */
	public static boolean isIpAddressDynamic(ISocketAddress addr) {
		String ipAddressString = getStaticIpAddress(addr);
		return IP_ADDRESS_ANY.equals(ipAddressString) || ipAddressString == null;
	}
	
	/**
	 * Finds the TCP/UDP configuration either directly as the transport protocol configuration or
	 * nested inside an RTP or HTTP configuration. A missing application endpoint or any other
	 * transport type yields null.
	 */
	public static ITcpUdpConfig getTcpUdpConfig(ISocketAddress addr) {
		ITcpUdpConfig tuConfig = null;

		IApplicationEndpoint aep = addr.getApplicationEndpoint();
		if (aep != null) {
			ITransportProtocolConfiguration tpConfig = aep.getTpConfiguration();
			if (tpConfig instanceof ITcpUdpConfig) {
				tuConfig = (ITcpUdpConfig)tpConfig;
			} else if (tpConfig instanceof IRtpTp) {
				tuConfig = ((IRtpTp)tpConfig).getTcpUdpConfig();
			} else if (tpConfig instanceof IHttpTp) {
				// HTTP carries only a TCP configuration, so this path can never yield a UDP
				// configuration.
				tuConfig = ((IHttpTp)tpConfig).getTcpTpConfig();
			}
		}
		return tuConfig;
	}
	
	public static String getProtocolName(ISocketAddress addr) {
		return getProtocolName(getTcpUdpConfig(addr));
	}

	/**
	 * instanceof is false for null, so a null configuration or one that is neither TCP nor UDP
	 * gives null.
	 */
	private static String getProtocolName(ITcpUdpConfig tuConfig) {
		String protocolName = null;
		if (tuConfig instanceof ITcpTp) {
			protocolName = PROTOCOL_TCP;
		} else if (tuConfig instanceof IUdpTp) {
			protocolName = PROTOCOL_UDP;			
		}
		return protocolName;
	}
	
	/**
	 * Returns the configured port number of the UDP or TCP configuration. It returns null when
	 * there is no configuration, no port, no valid number, or the port is marked as dynamically
	 * assigned. For example, port 30490 flagged as dynamic gives null.
	 */
	public static Long getTpPort(ISocketAddress addr) {
		Long ret = null;
		
		ITcpUdpConfig tuConfig = getTcpUdpConfig(addr);
		if (tuConfig != null) {
			ITpPort tpPort = null;
			if (tuConfig instanceof IUdpTp) {
				tpPort = ((IUdpTp)tuConfig).getUdpTpPort();
			} else if (tuConfig instanceof ITcpTp) {
				tpPort = ((ITcpTp)tuConfig).getTcpTpPort();
			}
			// The dynamic flag only takes effect when it is itself valid, so an unset flag leaves
			// a valid port number usable.
			if (tpPort != null && tpPort.isPortNumberValid() && !(tpPort.isDynamicallyAssignedValid() && tpPort.getDynamicallyAssigned())) {
				ret = tpPort.getPortNumber();
			}
		}
		
		return ret;
	}
	
	/**
	 * Splits the endpoint's addresses by family into a Pair whose first list is IPv4 and last list
	 * is IPv6. A null endpoint gives two empty lists, so later steps need no null check.
	 */
	private static Pair<LinkedList<IIpv4Configuration>, LinkedList<IIpv6Configuration>> getIPV4V6Configurations(INetworkEndpoint nep) {
		LinkedList<IIpv4Configuration> ipV4AddressConfigs = new LinkedList<IIpv4Configuration>();
		LinkedList<IIpv6Configuration> ipV6AddressConfigs = new LinkedList<IIpv6Configuration>();
		if (nep != null) {
			 for (INetworkEndpointAddress nepAddr : nep.getNetworkEndpointAddresss()) {
				 if (nepAddr instanceof IIpv4Configuration) {
					 ipV4AddressConfigs.add((IIpv4Configuration)nepAddr);
				 }
				 // Two separate checks rather than else-if: an address implementing both
				 // interfaces lands in both lists, which makes the domain UNDEFINED.
				 if (nepAddr instanceof IIpv6Configuration) {
					 ipV6AddressConfigs.add((IIpv6Configuration)nepAddr);
				 }
			 }
		}
		return new Pair<LinkedList<IIpv4Configuration>, LinkedList<IIpv6Configuration>>(ipV4AddressConfigs, ipV6AddressConfigs);
	}
	
	
	public static IPAddressDomain getAddressDomain(INetworkEndpoint nep) {		
		return getAddressDomain(getIPV4V6Configurations(nep));
	}
	
	
	/**
	 * The two conditions exclude each other. For example, 2 IPv4 and 0 IPv6 entries give IP_V4, 0
	 * and 1 give IP_V6, and 1 and 1 or 0 and 0 stay UNDEFINED.
	 */
	private static IPAddressDomain getAddressDomain(Pair<LinkedList<IIpv4Configuration>, LinkedList<IIpv6Configuration>> ipV4V6Configs) {
		IPAddressDomain ret = IPAddressDomain.UNDEFINED;

		if(!ipV4V6Configs.getFirst().isEmpty() && ipV4V6Configs.getLast().isEmpty()) {
			ret = IPAddressDomain.IP_V4;
		}
		if(!ipV4V6Configs.getLast().isEmpty() && ipV4V6Configs.getFirst().isEmpty()) {
			ret = IPAddressDomain.IP_V6;
		}

		return ret;
	}
	
	
	
    /**
     * Classifies the endpoint first, then returns the first FIXED configuration of that family in
     * model order. UNDEFINED endpoints and families without a FIXED entry give null.
     */
    public static INetworkEndpointAddress getFirstFixedIPV4OrIPV6Config(INetworkEndpoint nep) {
    	INetworkEndpointAddress ret = null;
    	
    	Pair<LinkedList<IIpv4Configuration>, LinkedList<IIpv6Configuration>> ipV4V6Configs = getIPV4V6Configurations(nep);
    	
    	IPAddressDomain addrDomain = getAddressDomain(ipV4V6Configs);
    	
    	if(addrDomain == IPAddressDomain.IP_V4) {
    		ret = getFirstFixedIpv4Config(ipV4V6Configs.getFirst());
    	} else if (addrDomain == IPAddressDomain.IP_V6) {
    		ret = getFirstFixedIpv6Config(ipV4V6Configs.getLast());
    	}
    
    	return ret;
    }
	
	
	/**
	 * Skips configurations whose address source is unset or not FIXED; the first match in list
	 * order wins.
	 */
	private static IIpv4Configuration getFirstFixedIpv4Config(LinkedList<IIpv4Configuration> ipV4Configs) {
		IIpv4Configuration ret = null;
		for(IIpv4Configuration ipV4Config : ipV4Configs) {
			if ( ipV4Config.isIpv4AddressSourceValid() && ipV4Config.getIpv4AddressSource() == Ipv4AddressSourceEnum.FIXED ) {
				ret = ipV4Config;
				break;
			}
		}		
		return ret;
	}
	
	
	/**
	 * Same rule as the IPv4 variant: the source must be valid and FIXED, and the first match wins.
	 */
	private static IIpv6Configuration getFirstFixedIpv6Config(LinkedList<IIpv6Configuration> ipV6Configs) {
		IIpv6Configuration ret = null;
		for(IIpv6Configuration ipV6Config : ipV6Configs) {
			if ( ipV6Config.isIpv6AddressSourceValid() && ipV6Config.getIpv6AddressSource() == Ipv6AddressSourceEnum.FIXED ) {
				ret = ipV6Config;
				break;
			}
		}		
		return ret;
	}
	
	
	/**
	 * Bestimmung der Default Vlan-Priority fuer Vlan des Controllers
	 * 
	 * Die Default Vlan Priority wird aus der Vlan Membership eines Coupling Ports des Controllers fuer das Vlan des Controllers bestimmt,
	 * sonst 0.
	 * 
	 * @param cc
	 * @param ethChnOfCC
	 * @return uint3
	 */	
	public static Long getDefaulVlanPrio(IEthernetCommunicationController cc, IEthernetPhysicalChannel ethChnOfCC) {
		// The initial null is always replaced: either an early return with a port's priority or
		// the fallback 0 below, so callers never get null.
		Long ret = null;
		
		//couplingPortsOfCC repraesentiert den Switch Port der ueber die Ethernet-Kabel mit den Controller Ports verbunden ist.
		Set<ICouplingPort> couplingPortsOfCC = new LinkedHashSet<ICouplingPort>( SystemModelAdaptor.getCouplingPortsOfEthernetCC(cc));
		
		for(ICouplingPort cpOfCC : couplingPortsOfCC) {
			Long defaultVlanPrio = getDefaultVlanPrio(ethChnOfCC, cpOfCC.getVlanMemberships());
			if(defaultVlanPrio != null) {
				return defaultVlanPrio;
			}
		}
		
		// Fallback when no coupling port of the controller has a membership for this channel with
		// a valid default priority.
		ret = 0l;
		
		return ret;
	}

	/**
	 * Liefert zum uebergebenen Vlan anhand des Sets von Vlan Membership Objekten die Default Vlan Priority
	 * 
	 * @param ethChnOfCC
	 * @param vlansOfCouplingPort
	 * @return
	 */
	private static Long getDefaultVlanPrio(IEthernetPhysicalChannel ethChnOfCC, Set<? extends IVlanMembership> vlansOfCouplingPort) {
		Long defaultVlanPrio = null;

		if(vlansOfCouplingPort != null) {
			for(IVlanMembership vlanOfNonCCCouplingPort : vlansOfCouplingPort) {
				if(vlanOfNonCCCouplingPort.getVlan() == ethChnOfCC && vlanOfNonCCCouplingPort.isDefaultPriorityValid()) {
					defaultVlanPrio = vlanOfNonCCCouplingPort.getDefaultPriority();
					break;
				}
			}
		}
		
		return defaultVlanPrio;
	}
	
	/**
	 * Starts with the bundle's server port as local and the socket's client port as remote, then
	 * swaps them when only the client side is connected to this ECU. If both or neither side is
	 * connected, the roles stay as they are. For example, with the server on another ECU and the
	 * client on this one, asking for local returns the client port.
	 */
	public static ISocketAddress getSocketAddress(ISocketConnection socket, IEcuInstance ecuInstance, boolean local) {
		ISocketAddress localAddress = socket.getSocketConnectionBundle().getServerPort();
		ISocketAddress remoteAddress = socket.getClientPort();

		Collection<? extends ICommunicationConnector> connsOfEcu = ecuInstance.getConnectors().values();
		
		//Wenn Local-Addr nicht verbunden ist, remote-Addr aber schon, dann ist die local-Addr die remote-Addr und umgekehrt.
		final boolean isLocalAddrConnToEcu = isSocketAddressConnectedToEcu(connsOfEcu, localAddress);
		final boolean isRemoteAddrConnToEcu = isSocketAddressConnectedToEcu(connsOfEcu, remoteAddress);
		if (!isLocalAddrConnToEcu && isRemoteAddrConnToEcu) {
			ISocketAddress tmp = remoteAddress; 
			remoteAddress = localAddress;
			localAddress = tmp;
		}
		
		return local ? localAddress : remoteAddress;
	}
	
	
	/**
	 * False for a null address. Otherwise true when the address's own connector belongs to the
	 * ECU, or else when any of its multicast connectors does.
	 */
	public static boolean isSocketAddressConnectedToEcu(Collection<? extends ICommunicationConnector> connsOfEcu, ISocketAddress socketAddress) { 
		boolean ret = false;
		if (socketAddress != null) {
			if(connsOfEcu.contains(socketAddress.getConnector())) {
				ret = true;
			} else {
				//Multicast
				for(IEthernetCommunicationConnector multicastConnector : socketAddress.getMulticastConnectors()) {
					if (connsOfEcu.contains(multicastConnector)) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}	
	

	/**
	 * Prefixes the routing group's mangled name with "RG", so "Foo" becomes "RGFoo".
	 */
	public static String getSoAdRoutingGroupName(SocketContainment.ISocketAdapterRoutingGroup routingGroup, INameMangler nameMangler) {
		final String routingGroupName = "RG"+routingGroup.getMangledName(nameMangler);
		return routingGroupName;
	}
	
	/**
	 * Steps from socket address to application endpoint to network endpoint, returning null as
	 * soon as a link is missing.
	 */
	public static INetworkEndpoint getNepOfSocketAddress(ISocketAddress socketAddr) {
		INetworkEndpoint nep = null;
		if (socketAddr != null) {
			final IApplicationEndpoint aep = socketAddr.getApplicationEndpoint();
			if (aep != null) {
				nep = aep.getNetworkEndpoint();
			}
		}
		
		return nep;
	}	
	
	
	
	/**
	 * Liefert TRUE, wenn die uebergebenen String Addresse eine IPV4 oder IPV6 Multicast Addresse ist, sonst FALSE.
	 * @param staticIpAddress
	 * @return boolean
	 */
	public static boolean isStaticMulticastAddress(String staticIpAddress) {
		boolean isMulticast = false;
		if(null!=staticIpAddress) {
			try {
				//Test, ob es sich um eine IPV4 Multicast-Addresse handelt:
				if(IPV4_PATTERN.matcher(staticIpAddress).matches()) {
					// After a full pattern match, the text before the first dot is one to three
					// digits, so it parses as an int.
					int firstOkt = Integer.valueOf(staticIpAddress.substring(0,staticIpAddress.indexOf(".")));
					if((firstOkt >= 224 && firstOkt <= 239)) {
						isMulticast = true;
					}
				} else if(IPV6Address.isValid(staticIpAddress)) {
					IPV6Address ipv6Addr = IPV6Address.create(staticIpAddress);
					isMulticast = ipv6Addr.isMulticast();
				}				
			} catch(NumberFormatException|IndexOutOfBoundsException e) {
				//-- Nothing
			}
		}		
		return isMulticast;
	}
	
	
	/**
	 * An address with no valid unicast connector but at least one multicast connector counts as
	 * multicast without looking at its IP. Otherwise the static IP string decides, and null gives
	 * false.
	 */
	public static boolean isMulticastAddress(ISocketAddress addr) {
		if(null!=addr) {
			if((!addr.isConnectorValid() && !addr.getMulticastConnectors().isEmpty())) {
				return true;
			} else {
				return isStaticMulticastAddress(getStaticIpAddress(addr));
			}
		} 
		return false;
	}
	
	
	
	
	
	public static boolean isLimitedBroadcastAddress(ISocketAddress addr) {
		return 
				IPV4_LIMITED_BROADCAST_IPV4.equals(getStaticIpAddress(addr))  || isLimitedIPV6BroadcastAddress(addr);
	}
	
	/**
	 * Calls getStaticIpAddress again and parses the result only when IPV6Address.isValid accepts
	 * it, so the comparison is made on the parsed form rather than on the text.
	 */
	private static boolean isLimitedIPV6BroadcastAddress(ISocketAddress addr) {
		boolean ret = false;
		String addrString =  getStaticIpAddress(addr);
		if(IPV6Address.isValid(addrString)) {
			ret = IPV6_LIMITED_BROADCAST_IPV6_ADDR.equals(IPV6Address.create(addrString));
		}
		return ret;
	}
	
	
	/**
	 * True only for TRIGGERUNICAST and ACTIVATIONANDTRIGGERUNICAST; other values, and a null type
	 * from the custom parameters, give false.
	 */
	public static boolean isTriggerRoutingGroup(SocketContainment.ISocketAdapterRoutingGroup routingGroup) {
		EventGroupControlTypeEnum egct = getEventGroupControlType(routingGroup);
		return (egct == EventGroupControlTypeEnum.TRIGGERUNICAST || egct == EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST);
    }
	
	/**
	 * The explicit attribute on the routing group wins; only when it is unset is the type derived
	 * from the custom boolean parameters.
	 */
	public static EventGroupControlTypeEnum getEventGroupControlType(SocketContainment.ISocketAdapterRoutingGroup routingGroup) {
		return (routingGroup.isEventGroupControlTypeValid()) ?
				routingGroup.getEventGroupControlType() :
					getEventControlTypeFromSDG(routingGroup);
	}
	
	/**
	 * MULTICAST set gives ACTIVATIONMULTICAST whatever the other flags are. Otherwise, ACTIVATION
	 * with TRIGGER gives ACTIVATIONANDTRIGGERUNICAST, ACTIVATION alone gives ACTIVATIONUNICAST,
	 * TRIGGER alone gives TRIGGERUNICAST, and neither gives null. Missing parameters read as
	 * false.
	 */
	private static EventGroupControlTypeEnum getEventControlTypeFromSDG(SocketContainment.ISocketAdapterRoutingGroup routingGroup) {
		if(routingGroup.getCustomParameterValueAsBoolean(RG_SDG_MULTICAST, Boolean.FALSE)) {
			return EventGroupControlTypeEnum.ACTIVATIONMULTICAST;
		}
		
		boolean activation = routingGroup.getCustomParameterValueAsBoolean(RG_SDG_ACTIVATION, Boolean.FALSE);
		boolean trigger =  routingGroup.getCustomParameterValueAsBoolean(RG_SDG_TRIGGER, Boolean.FALSE);
		
		EventGroupControlTypeEnum ret = null;
		if(activation) {
			ret = trigger ? EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST : EventGroupControlTypeEnum.ACTIVATIONUNICAST;
		} else {
			ret = trigger ? EventGroupControlTypeEnum.TRIGGERUNICAST : null;
		}
		return ret;
	}
	
	/**
	 * Builds the reference as the EthIf config path from the options, then "/EthIfConfigSet/",
	 * then the controller name.
	 */
	public static String getEthIfCtrlRef(String controllerName, Map<String, String> options) {
		return RefHelper.getConfigPath("EthIf", options) + "/EthIfConfigSet/" + controllerName;
	}
	

	/**
	 * Scans every coupling element in the model reached from the ECU and keeps those whose ECU
	 * instance is this same object.
	 */
	public static Collection<ICouplingElement> getCouplingElementsOfEcu(IEcuInstance ecu) {
		Collection<ICouplingElement> ret = new LinkedList<ICouplingElement>();
		
		IAUTOSAR sys = SystemModelAdaptor.getASR(ecu);
		Collection<ICouplingElement> couplingElements = SystemModelAdaptor.getEntitiesByType(sys, ICouplingElement.class);
		for (ICouplingElement ce : couplingElements) {
			if (ce.getEcuInstance() == ecu) {
				ret.add(ce);
			}
		}
		return ret;
	}
	
	
	/**
	 * Prueft eine macAddress auf Gueltigkeit
	 * @param macAddress
	 * 	zu pruefende MAC-Adresse
	 * @return boolean TRUE, wenn MAC-Adresse gueltig ist
	 */
	public static boolean isValidMACAddress(String macAddress) {
		// matches() needs the whole string to fit, so "01:23:45:67:89:AB" is valid but the same
		// text with a trailing space is not.
		boolean ret = MAC_PATTERN.matcher(macAddress).matches();	    

		return ret;
	}	
	
	
	/**
	 * Collects only the multicast MAC entries whose value is set, dropping repeats and keeping
	 * order. The strings are not checked against the MAC pattern here.
	 */
	public static Collection<String> getMACAddressesOfSwitchPort(ICouplingPort port) {
		Collection<String> ret = new LinkedHashSet<String>();
		for(IMacMulticastGroup macMulticastGroup : port.getMacMulticastAddresss()) {
			if(macMulticastGroup.isMacMulticastAddressValid()) {
				ret.add(macMulticastGroup.getMacMulticastAddress());
			}
		}
		return ret;
	}
	
	/**
	 * Null when the channel has no VLAN configuration or its identifier is unset.
	 */
	public static Long getVLANIdFromVLAN(IEthernetPhysicalChannel vlan) {
		Long ret = null;
		
		IVlanConfig vlanCfg = vlan.getVlan();
		if(vlanCfg != null) {
			if(vlanCfg.isVlanIdentifierValid()) {
				ret = vlanCfg.getVlanIdentifier();
			}
		}		
		return ret;
	}
	
	public static Integer convertIPV4NetmaskToCIDR(String netmask) {
		return IPV4_NETMASK_CIDR_MAPPING.get(netmask);
	}	
	
	
	/**
	 * Keeps only those of the ECU's coupling elements whose coupling type is SWITCH.
	 */
	public static Collection<ICouplingElement> getSwitchesOfEcu(IEcuInstance ecu) {
		return 
				AbstractInstanceFilter.apply(
						new AbstractInstanceFilter<ICouplingElement>() {
							@Override
							public boolean retainInst(ICouplingElement inst) {
								return 	CouplingElementEnum.SWITCH == inst.getCouplingType();
							}
						}, 
						getCouplingElementsOfEcu(ecu)
				);
	}
	
	/**
	 * Flattens the ports of all given coupling elements into one list in element order, with no
	 * removal of repeats.
	 */
	public static Collection<ICouplingPort> getPortsOfCouplingElements(Collection<ICouplingElement> couplingElements) {
		Collection<ICouplingPort> ret = new LinkedList<ICouplingPort>();
		for(ICouplingElement theCouplingElement :  couplingElements) {
			ret.addAll(theCouplingElement.getCouplingPorts().values());
		}
		return ret;
	}
	
	/**
	 * A set, so a VLAN used by several ports of the given elements is listed once.
	 */
	public static Collection<IEthernetPhysicalChannel> getVLANsofCouplingElements(Collection<ICouplingElement> couplingElements) {
		Collection<IEthernetPhysicalChannel> ret =  new LinkedHashSet<IEthernetPhysicalChannel>();
		for(ICouplingPort port : getPortsOfCouplingElements(couplingElements)) {
			ret.addAll(getVLANsOfSwithPort(port));
		}
		return ret;
	}
	
	/**
	 * Memberships without a VLAN are skipped; repeated VLANs collapse in the set.
	 */
	public static Collection<IEthernetPhysicalChannel> getVLANsOfSwithPort(ICouplingPort switchPort) {
		Collection<IEthernetPhysicalChannel> ret =  new LinkedHashSet<IEthernetPhysicalChannel>();		
		for(IVlanMembership vlanMembership : switchPort.getVlanMemberships()) {
			IEthernetPhysicalChannel vlan = vlanMembership.getVlan();
			if(null!=vlan) {
				ret.add(vlan);
			}
		}
		return ret;
	}

	/**
	 * Liefert den Switch Controller-Namen eines bestimmten Switches.
	 * 
	 * @param ethSwitch
	 * @param nm
	 * @return String
	 */
	public static String getEthSwtCtrNameOfSwitch(ICouplingElement ethSwitch, INameMangler nm) {
		// The switch controller name is just the mangled name of the switch; getSwtPortPath relies
		// on the same mangler to build port paths.
		return nm.getMangledName(ethSwitch);
	}

	public static String getEthSwtCtrNameOfSwitchPort(ICouplingPort switchPort, INameMangler nm) {
		return nm.getMangledName(switchPort);
	}	
	
	/**
	 * Builds the EthSwt config path, then '/', the mangled switch name, '/', and the mangled port
	 * name, for example "<EthSwt path>/Sw1/Port3".
	 */
	public static String getSwtPortPath(ICouplingPort switchPort, Map<String, String> options, INameMangler nm) { 
		StringBuilder configPathSwitchPort = new StringBuilder(RefHelper.getConfigPath("EthSwt", options));
		return configPathSwitchPort
				.append('/')
				.append(getEthSwtCtrNameOfSwitch(SystemModelAdaptor.getCouplingElement(switchPort), nm))
				.append('/')
				.append(getEthSwtCtrNameOfSwitchPort(switchPort, nm))
				.toString();
	}

	/**
	 * With no unicast connector, the address belongs to the controller if any multicast connector
	 * is owned by it. Otherwise only the unicast connector's controller is compared. Both
	 * comparisons are by identity.
	 */
	public static boolean isSocketAddressOfEthernetCC(ISocketAddress sa, IEthernetCommunicationController cc) {
		boolean ret = false;
		
		final ICommunicationConnector connOfSocketAddr = sa.getConnector();
		if(connOfSocketAddr==null) {
			//-- Multicast of Socket Address:
			Collection<? extends IEthernetCommunicationConnector> mcastConnectorsOfSocketAddress = sa.getMulticastConnectors();
			for(ICommunicationConnector mcastConnOfSocketAddr : mcastConnectorsOfSocketAddress) {
				if(mcastConnOfSocketAddr.getCommController()== cc) {
					ret = true;
					break;
				} 
			}			
		} else {
			ret = connOfSocketAddr.getCommController() == cc; 
		}
		
		return ret;
	}


	
	//-- TCP KeepAlives
	
	
	/**
	 * Prueft ob ein ITcpTp Attribut gesetzt ist, dass im Zusammenhang mit Keep-Alive-TCP Checks aktiviert werden muss.
	 * Als Beispiele sind die Parameter Keep Alive Interval, Keep Alive Probes Max und Keep Alive Time zu nennen, die erst aktiv werden,
	 * wenn aktive Keep Alive Probes konfiguriert ist.
	 * 
	 * @param tcpTp
	 * @return boolean TRUE, falls ein relevanter Parameter gesetzt ist.
	 */
	public static boolean needsTcpKeepAlivesEnabled(ITcpTp tcpTp) {	
		// A valid keep-alive time, interval or probe count already needs keep-alives, even when
		// the keep-alives flag itself is unset or false.
		boolean isKeepAlivesEnableNeeded = tcpTp.isKeepAliveTimeValid() || tcpTp.isKeepAliveIntervalValid() || tcpTp.isKeepAliveProbesMaxValid();
		boolean isKeepAlivesEnabled = tcpTp.isKeepAlivesValid() && tcpTp.getKeepAlives();
		return  isKeepAlivesEnableNeeded || isKeepAlivesEnabled;
	}

	/**
	 * Empty when the channel has no SoAd configuration, so callers can stream over the result
	 * without a null check.
	 */
	private static Collection<? extends ISocketAddress> getSocketAddressesOfVlan(IEthernetPhysicalChannel vlan) {
		return (vlan.getSoAdConfig() != null) ? vlan.getSoAdConfig().getSocketAddresss().values() : Collections.emptyList(); 
	}
	
	/**
	 * Physical channels of the ECU, restricted to clusters that are Ethernet clusters.
	 */
	private static Collection<IPhysicalChannel> getEthernetPyhsicalChannelsOfEcu(ISystem sys, IEcuInstance ecu) {
		return GenericCollector.getPhysicalChannelsOfECUInstance(ecu, sys, clst -> clst instanceof IEthernetCluster);
	}
	
	/**
	 * For each Ethernet channel of the ECU, takes the socket addresses connected to the ECU that
	 * have a valid application endpoint and collects those endpoints. The result is an ArrayList,
	 * so an endpoint referenced by several socket addresses appears more than once.
	 */
	public static Collection<IApplicationEndpoint> getApplicationEndpointsOfEcuInstance(ISystem sys, IEcuInstance ecu) {
		final Collection<IApplicationEndpoint> ret = new ArrayList<IApplicationEndpoint>();
		
		final Collection<? extends ICommunicationConnector> connsOfEcu = ecu.getConnectors().values();
		
		for(IPhysicalChannel chn : getEthernetPyhsicalChannelsOfEcu(sys, ecu)) {
			// The cast assumes every channel of an Ethernet cluster is an Ethernet physical
			// channel.
			IEthernetPhysicalChannel vlan = (IEthernetPhysicalChannel)chn;
			Collection<? extends ISocketAddress> socketAddrsOfVLAN = getSocketAddressesOfVlan(vlan);
			ret.addAll(socketAddrsOfVLAN.stream().
		               filter(sa -> isSocketAddressConnectedToEcu(connsOfEcu, sa) && sa.isApplicationEndpointValid()).
		               map(sa -> sa.getApplicationEndpoint()).collect(Collectors.toList()));
		}
		
		return ret;
	}
	
	
	
	/**
	 * Reads the list attribute "StaticSocketConnections" of the socket address through
	 * ParameterRetrieverAR44.
	 */
	public static Collection<IEntity> getStaticSocketsOfSocketAddress(ISocketAddress sa) {
		return new ParameterRetrieverAR44<IEntity>().getListAttribute(sa, "StaticSocketConnections");
	}
	
	public static Optional<ISocketAddress> getRemoteSocketAddressOfStaticSocketConnection(IEntity staticSocketConnection) {
		return SystemModelAdaptor.getRemoteSocketAddressOfStaticSocketConnection(staticSocketConnection);
	}
	
	
	/**
	 * Liefert die Priority des uebergebenen {@link ISocketAddress} Objekts zurueck, falls diese gesetzt ist, sonst NULL.
	 * 
	 * @param socketAddress
	 * @param psis
	 * @param cegs
	 * @return {@link Long} repraesentiert die Priority des uebergebenen {@link ISocketAddress} Objekts bzw. NULL, falls der Parameter nicht gesetzt ist.
	 */
	public static Long getSocketFramePriority(ISocketAddress socketAddress, Collection<IProvidedServiceInstance> psis, Collection<IConsumedEventGroup> cegs) {
		// Priority lookup order: first a single consistent priority from service instances and
		// event groups, then the application endpoint's own priority, then the network endpoint's.
		// It returns null when the socket address has no application endpoint or none of these is
		// set.
		Long ret = null;
		
		IApplicationEndpoint aep = socketAddress.getApplicationEndpoint();
		if(aep != null) {
			Long prio = getPrioFromApplicationEndPoint(aep, psis, cegs);
			if( prio == null) {
				INetworkEndpoint nep = aep.getNetworkEndpoint();
				if(nep != null) {
					//Priority von Parent aus NetworkEndpoint
					prio = getPrioFromNetworkEndpoint(nep);
				}
			}
			ret = prio;
		}
		
		return ret;
	}
	
	/**
	 * The priority is boxed into a Long only when it is valid; otherwise the result is null.
	 */
	private static Long getPrioFromNetworkEndpoint(INetworkEndpoint nep) {
		return nep.isPriorityValid() ? Long.valueOf(nep.getPriority()) : null;
	}	
	
	private static Long getPrioFromApplicationEndPoint(IApplicationEndpoint aep, Collection<IProvidedServiceInstance> psis, Collection<IConsumedEventGroup> cegs) {
		// The service-instance and event-group priority takes precedence; the application
		// endpoint's own priority is used only when that yields null.
		Long ret = getConsistentPrioFromProvidedServiceInstsAndConsumedEventGroups(aep, psis, cegs);
		if(ret == null) {
			if(aep.isPriorityValid()) {
				ret = aep.getPriority();
			}
		}
		return ret;
	}
	
	
	/**
	 * Gathers valid priorities from the passed provided service instances plus the endpoint's own.
	 * It also gathers them from the passed consumed event groups plus those of the endpoint's
	 * consumed service instances. A value is returned only when exactly one distinct priority
	 * remains. For example, {3, 3} gives 3, while {3, 5} or no priorities give null.
	 */
	private static Long getConsistentPrioFromProvidedServiceInstsAndConsumedEventGroups(IApplicationEndpoint aep, Collection<IProvidedServiceInstance> psis, Collection<IConsumedEventGroup> cegs) {
		
		Set<Long> prios = new LinkedHashSet<Long>();

		// Copied into a new list so that adding the endpoint's own instances does not change the
		// caller's collection.
		final Collection<IProvidedServiceInstance> psisToCheck = new ArrayList<IProvidedServiceInstance>(psis);
		psisToCheck.addAll(aep.getProvidedServiceInstances().values());
		for(IProvidedServiceInstance psi : psisToCheck) {
			if(psi.isPriorityValid()) {
				prios.add(psi.getPriority());
			}
		}
		
		final Collection<IConsumedEventGroup> cegsToCheck = new ArrayList<IConsumedEventGroup>(cegs);
		cegsToCheck.addAll(getConsumedEventGroupsAggregatedInAEP(aep));
		for(IConsumedEventGroup ceg : cegsToCheck) {
			if(ceg.isPriorityValid()) {
				prios.add(ceg.getPriority());
			}
		}
		
		return (prios.size() == 1) ? prios.iterator().next() : null;
	}
	
	/**
	 * Flattens the consumed event groups of all consumed service instances of the endpoint into
	 * one list.
	 */
	private static Collection<IConsumedEventGroup> getConsumedEventGroupsAggregatedInAEP(IApplicationEndpoint aep) {
		Collection<IConsumedEventGroup> ret = new ArrayList<IConsumedEventGroup>();
		for(IConsumedServiceInstance csi : aep.getConsumedServiceInstances().values()) {
			ret.addAll(csi.getConsumedEventGroups().values());
		}
		return ret;
	}
	
	
	//-- MaximumTransmissionUnitValue:
	
	
	/**
	 * Bestimmt den MaximumTransmissionUnit Parameter fuer einen EthernetCommunicationController.
	 * Per Default wird der gesetzte Wert des des EthernetCommunicationControllers verwendet, sofern einer Gesetzt ist.
	 * Dieser kann, falls der Parameter explizit gesetzt ist, auch auf Ebene des EthernetCommunicationConnectors gesetzt.
	 * Der Parameter auf Ebene des Connectors soll bevorzugt verwendet werden.
	 * 
	 * @param ctr
	 * @param vlan
	 * @return
	 */
	public static Long getMaximumTransmissionUnit(IEthernetCommunicationController ctr, IEthernetPhysicalChannel vlan) {

		// Starts from the controller's MTU, or null when it has none.
		Long mtuValue = SystemModelAdaptor.getMaximumTransmissionUnit(ctr).orElse(null);
		
		final ICommunicationConnector commconn = getConnectorOfCCAndVLAN(ctr, vlan);

		// A connector on this channel with a valid MTU overrides the controller value. For
		// example, controller 1500 and connector 1400 give 1400. A missing or non-Ethernet
		// connector keeps the controller value.
		if(commconn instanceof IEthernetCommunicationConnector) {
			IEthernetCommunicationConnector connOfCtr = (IEthernetCommunicationConnector)commconn;
			if(connOfCtr.isMaximumTransmissionUnitValid()) {
				mtuValue = connOfCtr.getMaximumTransmissionUnit();
			}
		}
		
		return mtuValue;
	}
	
	/**
	 * First connector on the channel whose controller is this same object, or null when there is
	 * none.
	 */
	private static ICommunicationConnector getConnectorOfCCAndVLAN(IEthernetCommunicationController cc, IEthernetPhysicalChannel vlan) {
		ICommunicationConnector ret = null;
		for(ICommunicationConnector conn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(vlan)) {
			if(conn.getCommController()==cc) {
				ret = conn;
				break;
			}
		}
		return ret;
	}	
	

	/**
	 * Finds every Ethernet channel in the model that uses this connector. It then collects the
	 * network endpoints of those channels' socket addresses that use the connector as unicast or
	 * multicast connector. The set removes repeated endpoints.
	 */
	public static Collection<INetworkEndpoint> getNetworkEndpoints(IEthernetCommunicationConnector conn) {

		Collection<INetworkEndpoint> ret = new LinkedHashSet<INetworkEndpoint>();

	    IAUTOSAR sys = SystemModelAdaptor.getASR(conn);
	    

	    //-- Alle Ethernet-Kanaele suchen, die mit dem konkreten Connector verbunden sind: 
		List<IEthernetPhysicalChannel> vlansOfConn = SystemModelAdaptor.getEntitiesByType(sys, IEthernetPhysicalChannel.class).stream()
	    			.filter(vlan -> SystemModelAdaptor.getCommConnectorsOfPhysChannel(vlan).contains(conn))
	    			.collect(Collectors.toList());
	        
	    for(IEthernetPhysicalChannel vlanOfConn : vlansOfConn) {
	    	ISoAdConfig cfg = vlanOfConn.getSoAdConfig();
	    	if(cfg != null) {
	    	
	    	Collection<? extends ISocketAddress> sas = cfg.getSocketAddresss().values();
	    		for(ISocketAddress sa : sas ) {
	    			// Both validity checks come before the two dereferences, so socket addresses
	    			// without an application or network endpoint are skipped.
	    			if (sa.isApplicationEndpointValid() && sa.getApplicationEndpoint().isNetworkEndpointValid()) {
	    				final INetworkEndpoint nep = sa.getApplicationEndpoint().getNetworkEndpoint();
	    				if(sa.getConnector()==conn || sa.getMulticastConnectors().contains(conn)) {    					
	    					ret.add(nep);
	    				}
	    			}
	    		}
	    	}
	    }
	    
	    return ret;
	}
	
	
	/**
	 * Union of the Ethernet connectors of every Ethernet controller of the ECU across all of its
	 * Ethernet clusters, in first-seen order and without repeats.
	 */
	public static Collection<IEthernetCommunicationConnector> getEthernetCommConnectors(ISystem sys, IEcuInstance ecu) {
		 Collection<IEthernetCommunicationConnector> ret = new LinkedHashSet<IEthernetCommunicationConnector>();
		 Collection<IEthernetCluster> ethClsts = getEthernetClustersOfEcuInstance(ecu, sys);
		 for (IEthernetCluster ethClst : ethClsts) {
			 for (IEthernetCommunicationController ethCC: getEthernetControllersOfEcuInstanceAndCluster(ecu, ethClst)) {
				 ret.addAll(
						 new LinkedHashSet<IEthernetCommunicationConnector>(
								 Collector.getCommunicationConnectorsOfController(ecu, ethCC).stream()
								 	.filter(conn -> conn instanceof IEthernetCommunicationConnector)
								 	.map(conn -> (IEthernetCommunicationConnector)conn)
								 	.collect(Collectors.toList())
		 		));
			}
		}
		 
		 return ret;
	}
	
	
	/**
	 * Baut Paare von Port Scheduler Predecessor Objekten und deren absoluten Priorities 
	 * 
	 * @param scheduler
	 * @param lowestPrio
	 * @param prioStep
	 * @return List von Paaren
	 */
	public static List<Pair<ICouplingPortStructuralElement, Long>> getCplPortSchedulerPredecessorsWithPriority(ICouplingPortScheduler scheduler, long lowestPrio, long prioStep) {
		final List<Pair<ICouplingPortStructuralElement, Long>> ret = new ArrayList<Pair<ICouplingPortStructuralElement, Long>>();

		// Predecessors get descending priorities that end at lowestPrio. For example, with 3
		// predecessors, lowestPrio 1 and prioStep 2, the first gets 1 + 2*2 = 5, then 3, then 1.
		// An empty predecessor list gives an empty result.
		final int nrPredecessors = scheduler.getPredecessors().size();
		if(nrPredecessors > 0) {
			//-- Basisprio bestimmen:
			long predOrder = lowestPrio + (nrPredecessors-1) * prioStep;
			for(ICouplingPortStructuralElement predecessor : scheduler.getPredecessors()) {
				ret.add(new Pair<ICouplingPortStructuralElement, Long>(predecessor, Long.valueOf(predOrder)));
				// Each following predecessor gets one step less, so the last one receives exactly
				// lowestPrio.
				predOrder -= prioStep;
			}						
		}		
		return ret;
	}

}
