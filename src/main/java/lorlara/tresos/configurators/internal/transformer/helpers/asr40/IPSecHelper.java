/*
 * Wraps IPSec configuration entities of the system model in typed accessors.
 * getIPSecRulesForLocalAddress reads a network endpoint's "IpSecConfig" attribute and wraps each
 * entry of its "IpSecRules" list in an IPSecRule. Each IPSecRule getter reads its attribute from
 * the wrapped entity through ParameterRetrieverAR44 every time it is called, so nothing is cached.
 * Enum-valued attributes arrive as strings and are translated through four static lookup maps
 * built once when the class loads; a string a map does not contain gives an empty Optional instead
 * of an error.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.INetworkEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Helper for IPSec specific stuff.
 */
public class IPSecHelper {
	
	/**
	 * Internal model representation of configurable IP protocols
	 */
	public enum IPSecProtocol {
		UDP,
		TCP,
		ANY,
		ICMP
	}
	
	/**
	 * Internal model representation of configurable IPSec policies
	 */
	public enum IPSecPolicy {
		PASSTHROUGH,
		DROP,
		IPSEC,
		REJECT
	}
	
	/**
	 * Internal model representation of configurable IKE authentication methods
	 */
	public enum IKEAuthenticationMethod {
		PSK,
		DSA
	}
	
	/**
	 * Internal model representation of configurable IPSec header types
	 */
	public enum HeaderType {
		AH,
		ESP,
		NONE
	}
	
	/**
	 * Keys are the exact model enum strings, so lookup is case-sensitive: "UDP" maps to UDP, while
	 * "udp" or an absent attribute finds nothing and yields an empty Optional.
	 */
	private static final Map<String, IPSecProtocol> IPSEC_ENUM_STRING_TO_PROTOCOL_MAP = initIpSecEnumStringToProtocolMap();
	private static final Map<String, IPSecPolicy> IPSEC_ENUM_STRING_TO_POLICY_MAP = initIpSecEnumStringToPolicyMap();
	private static final Map<String, IKEAuthenticationMethod> IKE_AUTH_ENUM_STRING_TO_AUTH_METHOD_MAP = initIkeAuthEnumStringToAuthMethodMap();
	private static final Map<String, HeaderType> HEADER_TYPE_ENUM_STRING_TO_HEADER_TYPE_MAP = initHeaderTypeEnumStringToHeaderTypeMap();
	

	/**
	 * Represents one IPSec configuration rule of an IPSec configuration of a given local IP address.
	 */
	public static class IPSecRule {
		private final IEntity ipSecRule;
		
		/**
		 * Stores the entity without checking it; no attribute is read until a getter is called.
		 */
		public IPSecRule(IEntity ipSecRule) {
			super();
			this.ipSecRule = ipSecRule;
		}
		
		public Optional<CommunicationDirectionType> getDirection() {
			return new ParameterRetrieverAR44<CommunicationDirectionType>().getAttribute(ipSecRule, "Direction");
		}
		
		public Optional<EthernetInfoCollector.IPAddressDomain> getIPAddressDomain() {
			// Depends on getLocalIPAddress, so it throws under the same conditions; the Optional
			// is empty only when EthernetInfoCollector returns null for the endpoint.
			return Optional.ofNullable(EthernetInfoCollector.getAddressDomain(getLocalIPAddress())); 
		}
		
		public Optional<IPSecProtocol> getIPProtocol() {
			// A missing attribute becomes null, and a null key finds no entry in the map, so the
			// method returns an empty Optional rather than throwing.
			final String ipSecProtocolEnumString = ParameterRetrieverAR44.getEnumValueAsString(ipSecRule, "IpProtocol").orElse(null);
			return Optional.ofNullable(IPSEC_ENUM_STRING_TO_PROTOCOL_MAP.get(ipSecProtocolEnumString));
		}
		
		public Optional<IPSecPolicy> getPolicy() {
			final String ipSecPolicyEnumString = ParameterRetrieverAR44.getEnumValueAsString(ipSecRule, "Policy").orElse(null);
			return Optional.ofNullable(IPSEC_ENUM_STRING_TO_POLICY_MAP.get(ipSecPolicyEnumString));
		}
		
		public Optional<IKEAuthenticationMethod> getIkeAuthenticationMethod() {
			final String ikeAuthenticationMethodEnumString = ParameterRetrieverAR44.getEnumValueAsString(ipSecRule, "IkeAuthenticationMethod").orElse(null);
			return Optional.ofNullable(IKE_AUTH_ENUM_STRING_TO_AUTH_METHOD_MAP.get(ikeAuthenticationMethodEnumString));
		}
		
		public Optional<HeaderType> getHeaderType() {
			final String headerTypeEnumString = ParameterRetrieverAR44.getEnumValueAsString(ipSecRule, "HeaderType").orElse(null);
			return Optional.ofNullable(HEADER_TYPE_ENUM_STRING_TO_HEADER_TYPE_MAP.get(headerTypeEnumString));
		}
		
		/**
		 * Walks two levels: the rule's "IPSecConfig" entity, then that entity's "NetworkEndpoint".
		 * Both must be present, because Optional.get on an empty Optional throws
		 * NoSuchElementException.
		 */
		public INetworkEndpoint getLocalIPAddress() {
			final Optional<IEntity> ipSecConfig = new ParameterRetrieverAR44<IEntity>().getAttribute(ipSecRule, "IPSecConfig");
			return new ParameterRetrieverAR44<INetworkEndpoint>().getAttribute(ipSecConfig.get(), "NetworkEndpoint").get();
		}
		
		public Collection<INetworkEndpoint> getRemoteIPAddresses() {
			// Lookup is left entirely to SystemModelAdaptor; this class neither filters nor copies
			// the result.
			return SystemModelAdaptor.getRemoteIPAddressesOfIPSecRule(ipSecRule);
		}
		
		/**
		 * The start and end port getters read separate attributes, so either bound can be present
		 * without the other, and nothing here checks that start is not above end.
		 */
		public Optional<Long> getRemotePortStart() {
			return new ParameterRetrieverAR44<Long>().getAttribute(ipSecRule, "RemotePortRangeStart");
		}
		
		public Optional<Long> getRemotePortEnd() {
			return new ParameterRetrieverAR44<Long>().getAttribute(ipSecRule, "RemotePortRangeEnd");
		}
		
		public Optional<Long> getLocalPortStart() {
			return new ParameterRetrieverAR44<Long>().getAttribute(ipSecRule, "LocalPortRangeStart");
		}
		
		public Optional<Long> getLocalPortEnd() {
			return new ParameterRetrieverAR44<Long>().getAttribute(ipSecRule, "LocalPortRangeEnd");
		}

		/**
		 * Returns the wrapped model element.
		 * 
		 * @return the wrapped model element
		 */
		public IEntity getIpSecRuleRaw() {
			return ipSecRule;
		}
	}

	public static List<IPSecRule> getIPSecRulesForLocalAddress(INetworkEndpoint localAddress) {
		// The immutable empty list is the result when the endpoint has no "IpSecConfig", so
		// callers must not add to or modify the returned list.
		List<IPSecRule> ret = Collections.emptyList();
		Optional<IEntity> optIPSecConfig = new ParameterRetrieverAR44<IEntity>().getAttribute(localAddress, "IpSecConfig");
		if (optIPSecConfig.isPresent()) {
			// Rules keep the order in which getListAttribute returns them, with one wrapper per
			// entry.
			ret = new ParameterRetrieverAR44<IEntity>().getListAttribute(optIPSecConfig.get(), "IpSecRules").stream().map(
					ipsecrule -> new IPSecRule(ipsecrule)
				).collect(Collectors.toList());
		}
		return ret;
	}
	
	/**
	 * Lookups are only by key, so the insertion order kept by LinkedHashMap does not affect any
	 * result here.
	 */
	private static Map<String, IPSecPolicy> initIpSecEnumStringToPolicyMap() {
		Map<String, IPSecPolicy> ret = new LinkedHashMap<String, IPSecPolicy>();
		ret.put("DROP", IPSecPolicy.DROP);
		ret.put("IPSEC", IPSecPolicy.IPSEC);
		ret.put("PASSTHROUGH", IPSecPolicy.PASSTHROUGH);
		ret.put("REJECT", IPSecPolicy.REJECT);
		return ret;
	}
	
	private static Map<String, IPSecProtocol> initIpSecEnumStringToProtocolMap() {
		Map<String, IPSecProtocol> ret = new LinkedHashMap<String, IPSecProtocol>();
		ret.put("UDP", IPSecProtocol.UDP);
		ret.put("TCP", IPSecProtocol.TCP);
		ret.put("ANY", IPSecProtocol.ANY);
		ret.put("ICMP", IPSecProtocol.ICMP);
		return ret;
	}

	/**
	 * Only "PSK" and "DSA" are recognised; any other method string makes
	 * getIkeAuthenticationMethod return an empty Optional.
	 */
	private static final Map<String, IKEAuthenticationMethod> initIkeAuthEnumStringToAuthMethodMap() {
		Map<String, IKEAuthenticationMethod> ret = new LinkedHashMap<String, IKEAuthenticationMethod>();
		ret.put("PSK", IKEAuthenticationMethod.PSK);
		ret.put("DSA", IKEAuthenticationMethod.DSA);
		return ret;
	}
	
	/**
	 * "NONE" is a real key, so a header type explicitly set to NONE gives Optional.of(NONE),
	 * distinct from the empty Optional of a missing attribute.
	 */
	private static final Map<String, HeaderType> initHeaderTypeEnumStringToHeaderTypeMap() {
		Map<String, HeaderType> ret = new LinkedHashMap<String, HeaderType>();
		ret.put("AH", HeaderType.AH);
		ret.put("ESP", HeaderType.ESP);
		ret.put("NONE", HeaderType.NONE);
		return ret;
	}
}
