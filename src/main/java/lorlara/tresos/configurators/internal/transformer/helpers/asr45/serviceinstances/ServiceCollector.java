/*
 * Collects the service instances that belong to one ECU instance of a system model and exposes
 * their event handlers, consumed event groups and routing groups. The constructor does all of the
 * model walking once: it gathers every service instance from the system's collection sets, keeps
 * those whose local or multicast application endpoints lie on the ECU, and then derives the
 * routing groups from the kept instances. The lookup methods only filter these stored results.
 * Static helpers turn instance-ID and minor-version strings into numbers, with sentinel values for
 * wildcard and invalid input.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ServiceSoConnIpduIdentifier;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IAbstractServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEventHandler;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IProvidedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ServiceCollector {
	
	/**
	 * A hexadecimal value must have the 0x or 0X prefix and at least one digit.
	 */
	private static final String HEX_REGEX = "0[xX][0-9a-fA-F]+";
	private static final Pattern HEX_PATTERN = Pattern.compile(HEX_REGEX);
	
	/**
	 * Because this pattern forbids a leading zero, the string "0" falls through to the octal
	 * pattern and parses as 0.
	 */
	private static final String DEC_REGEX = "[1-9][0-9]*"; //only decimals, without leading zeros
	private static final Pattern DEC_PATTERN = Pattern.compile(DEC_REGEX);
	
	/**
	 * Octal values are written with a leading zero
	 */
	private static final String OCT_REGEX = "0[0-7]*"; 
	private static final Pattern OCT_PATTERN = Pattern.compile(OCT_REGEX);
	
	/**
	 * This is both the wildcard result for instance IDs and their upper bound: 0xFFFF is 65535.
	 */
	public static final long ANY_SERVICE_INSTANCE_ID = 0xFFFF;
	/**
	 * This is both the wildcard result for minor versions and their upper bound: 0xFFFFFFFF is
	 * 4294967295.
	 */
	public static final long ANY_MINOR_VERSION = 0xFFFFFFFFL;
	/**
	 * Long.MAX_VALUE lies above both upper bounds, so it can never be mistaken for a real ID or
	 * version.
	 */
	public static final long INVALID_VERSION_OR_INSTANCE = Long.MAX_VALUE; //something bigger than the maximum of an unsigned int!
	
	
	private final Collection<AbstractServiceInstance> services;
	private final Collection<ServiceSocketAdapterRoutingGroup> routingGroups;
	
	/**
	 * Services must be collected before the routing groups, because the groups are read from the
	 * collected instances.
	 */
	public ServiceCollector(ISystem sys, IEcuInstance ecu){
		services = getServicesOfEcuInstance(sys, ecu);	
		routingGroups = getRoutingGroupsOfServices(services);
	}
	
	public Collection<AbstractServiceInstance> getServices() {
		return services;
	}
	
	public Collection<ServiceSocketAdapterRoutingGroup> getRoutingGroups() {
		return routingGroups;
	}
	
	/**
	 * Unwraps each collected wrapper into its underlying model element, in collection order.
	 */
	public Collection<IAbstractServiceInstance> getServiceInstances(){
		return services.stream()
			.map(s -> s.getASRAbstractServiceInstance())
			.collect(Collectors.toList());
	}
	
	/**
	 * Only provided instances contribute event handlers; consumed instances are skipped.
	 */
	public Collection<IEventHandler> getEventHandlers(){
		Collection<EventHandler> tmp = new ArrayList<>();
		for(AbstractServiceInstance service : services){
			if(service instanceof ProvidedServiceInstance){
				tmp.addAll( ((ProvidedServiceInstance) service).getEventHandlers() );
			}
		}
		return tmp.stream()
			.map(eh -> eh.getASREventHandler())
			.collect(Collectors.toList());
	}
	
	/**
	 * Only consumed instances contribute event groups; provided instances are skipped.
	 */
	public Collection<IConsumedEventGroup> getConsumedEventGroups(){
		Collection<ConsumedEventGroup> tmp = new ArrayList<>();
		for(AbstractServiceInstance service : services){
			if(service instanceof ConsumedServiceInstance){
				tmp.addAll( ((ConsumedServiceInstance) service).getConsumedEventGroups() );
			}
		}
		return tmp.stream() 
			.map( ceg -> ceg.getASRConsumedEventGroup())
			.collect(Collectors.toList());
	}
	
	
	private Collection<ServiceSocketAdapterRoutingGroup> getRoutingGroupsOfServices(Collection<AbstractServiceInstance> srvs) {
		// The LinkedHashSet drops groups that are equal to one already added, for example a group
		// shared by two services, and keeps first-seen order.
		LinkedHashSet<ServiceSocketAdapterRoutingGroup> ret = new LinkedHashSet<>();
		for(AbstractServiceInstance srv : srvs){
			ret.addAll( srv.getEventRoutingGroups() );
			Optional<ServiceSocketAdapterRoutingGroup> methodRG =  srv.getMethodActivationRoutingGroup();
			if(methodRG.isPresent()){
				ret.add( methodRG.get() );
			}			
		}	
		return ret;
	}

	private Collection<AbstractServiceInstance> getServicesOfEcuInstance(ISystem sys, IEcuInstance ecu) {
		Collection<AbstractServiceInstance> ret = new ArrayList<>();
		Collection<IApplicationEndpoint> aepsOfEcu = EthernetInfoCollector.getApplicationEndpointsOfEcuInstance(sys, ecu);		
		Collection<IIdentifiable> serviceInstanceCollectionSets = SystemModelAdaptor.getServiceInstanceCollectionSets(sys);
		
		// One map is shared by every instance wrapper built during this collection, so all of them
		// see the same entries keyed by model entity.
		Map<IEntity, ServiceSoConnIpduIdentifier> collectedSCIIs = new LinkedHashMap<>();
		for(IIdentifiable sics : serviceInstanceCollectionSets){
			// Reads the list attribute named "ServiceInstances" from each collection set and tries
			// to wrap every entry.
			List<IAbstractServiceInstance> srvs = new ParameterRetrieverAR44<IAbstractServiceInstance>().getListAttribute(sics, "ServiceInstances");
			for(IAbstractServiceInstance srv : srvs){
				Optional<AbstractServiceInstance> optServiceInstance = getServiceInstanceFromService(srv, aepsOfEcu, collectedSCIIs);
				if(optServiceInstance.isPresent()){
					ret.add( optServiceInstance.get() );
				}
			}
		}
		return ret;
	}

	private Optional<AbstractServiceInstance> getServiceInstanceFromService(IAbstractServiceInstance service, Collection<IApplicationEndpoint> aepsOfEcu, Map<IEntity, ServiceSoConnIpduIdentifier> collectedSCIIs) {
		Optional<AbstractServiceInstance> ret = Optional.empty();
		
		// Yields an instance only if it has an application endpoint on this ECU. The endpoint can
		// be one of the service's own local endpoints or a multicast endpoint of its consumed
		// event groups.
		Collection<IApplicationEndpoint> localAEPsOfService = getLocalApplicationEndpointsOfService(service);
		Collection<IApplicationEndpoint> localAEPsOfServiceAndEcu = intersect(localAEPsOfService,aepsOfEcu);
		
		// in case of a CSI that may have no local address defined, but only a multicast address,
		// which resolves to a local address
		if(localAEPsOfService.isEmpty() || !localAEPsOfServiceAndEcu.isEmpty()){
						
			Collection<IApplicationEndpoint> localMulticastAEPsOfCSIAndEcu = intersect(getLocalMulticastAddressesOfConsumedServiceInstance(service),aepsOfEcu);
			
			if(localAEPsOfServiceAndEcu.size() + localMulticastAEPsOfCSIAndEcu.size() > 0){
				// Any instance that is not a provided instance is wrapped as a consumed instance.
				ret = Optional.of( (service instanceof IProvidedServiceInstance) 
									? new ProvidedServiceInstance(service, collectedSCIIs)
											: new ConsumedServiceInstance(service, collectedSCIIs));
			}
		}		
		return ret;
	}

	/**
	 * Returns a new list holding the elements of the first collection, in its order, that are
	 * contained in the second. Neither argument is changed.
	 */
	private Collection<IApplicationEndpoint> intersect(Collection<IApplicationEndpoint> aeps1,Collection<IApplicationEndpoint> aeps2) {
		Collection<IApplicationEndpoint> ret = new ArrayList<>(aeps1);
		ret.retainAll(aeps2);
		return ret;
	}
	
	private Collection<IApplicationEndpoint> getLocalApplicationEndpointsOfService(IAbstractServiceInstance service){
		return SystemModelAdaptor.getLocalApplicationEndpointsOfService(service);
	}
	
	/**
	 * Resolve the mapping of a consumed service instance's event groups to  
	 * local multicast addresses (without a service instance)
	 * @param service
	 * @return
	 */
	private Collection<IApplicationEndpoint> getLocalMulticastAddressesOfConsumedServiceInstance(IAbstractServiceInstance service) {
		// A set is used so that an endpoint shared by several event groups is listed once. A
		// provided instance yields an empty set.
		Collection<IApplicationEndpoint> ret = new LinkedHashSet<>();
		if(service instanceof IConsumedServiceInstance){
			IConsumedServiceInstance csi = (IConsumedServiceInstance) service;
			for(IConsumedEventGroup ceg : csi.getConsumedEventGroups().values()){
				ret.addAll( getEventMulticastAddresses(ceg) );
			}
		}
		return ret;
	}

	
	
	/**
	 * get (local) provided service instances of a socket address
	 * @param sa
	 * @return
	 */
	public Collection<IProvidedServiceInstance> getProvidedServiceInstancesOfSocketAddress(ISocketAddress sa){
		// Matching compares the socket address's application endpoint against each provided
		// instance's local endpoints, using contains.
		IApplicationEndpoint aep = sa.getApplicationEndpoint();
		Collection<IProvidedServiceInstance> ret = new ArrayList<>();
		// Only instances already collected for this ECU are searched, and the list is rebuilt on
		// every call.
		for(IAbstractServiceInstance asi : getServiceInstances()){
			if(asi instanceof IProvidedServiceInstance){
				IProvidedServiceInstance psi = (IProvidedServiceInstance) asi;				
				if( getLocalApplicationEndpointsOfService(psi).contains(aep)){
					ret.add( psi );
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * get consumed event groups whose multicast addresses contain the socket address
	 * @param sa
	 * @return
	 */
	public Collection<IConsumedEventGroup> getConsumedEventGroupsOfSocketAddress(ISocketAddress sa){
		IApplicationEndpoint aep = sa.getApplicationEndpoint();
		Collection<IConsumedEventGroup> ret = new ArrayList<>();
		// Only consumed event groups of the collected instances are searched.
		for(IConsumedEventGroup ceg : getConsumedEventGroups()){				
			//is it a multicast address of an event group?
			if( getEventMulticastAddresses(ceg).contains(aep)){
				ret.add( ceg );
			}
		}
		return ret;
	}

	/**
	 * Resolve the mapping of an event group's to possible multicast addresses
	 * (without a service instance)
	 * @param ceg
	 * @return
	 */
	private Collection<? extends IApplicationEndpoint> getEventMulticastAddresses(IConsumedEventGroup ceg) {
		return SystemModelAdaptor.getMulticastApplicationEndpointsOfConsumedEventGroup(ceg);
	}  
    
    /**
     * get minor version number from a version string 
     * @param anyVersionString
     * @return
     * we have following cases:
     * null -> INVALID_VERSION_OR_INSTANCE
     * "ANY" or "ALL" -> ANY_MINOR_VERSION
     * 10 -> 10 decimal
     * 0x1f -> 31 decimal
     * 017 -> 15 decimal
     * error or out of range -> INVALID_VERSION_OR_INSTANCE
     */
    public static long getMinorVersionNumberFromString(String anyVersionString){
    	// With the wildcard 0xFFFFFFFF as bound, "ANY" gives 4294967295 and "4294967296" gives
    	// INVALID_VERSION_OR_INSTANCE.
    	return getInstanceIdOrVersionNumberFromString(anyVersionString, ANY_MINOR_VERSION);
    }
    
    /**
     * get service instance id as long value from StrictHexadecimalStringType or (StrictDecimalStringType)
     * @param anyVersionString
     * @return
     * we have following cases:
     * null -> INVALID_VERSION_OR_INSTANCE
     * "ANY" or "ALL" -> ANY_SERVICE_INSTANCE_ID
     * 10 -> 10 decimal
     * 0x1f -> 31 decimal
     * 017 -> 15 decimal
     * error or out of range -> INVALID_VERSION_OR_INSTANCE
     */
    public static long getInstanceIdFromString(String anyVersionString){
    	// With the wildcard 0xFFFF as bound, "0x1f" gives 31 and "70000" gives
    	// INVALID_VERSION_OR_INSTANCE because 70000 > 65535.
    	return getInstanceIdOrVersionNumberFromString(anyVersionString, ANY_SERVICE_INSTANCE_ID);
    }

	/**
	 * The second argument is both the wildcard result and the largest accepted number, so the same
	 * parser serves both kinds of value.
	 */
	private static long getInstanceIdOrVersionNumberFromString(String anyVersionOrInstanceString,
			long anyOrAllValue) {
		long ret = INVALID_VERSION_OR_INSTANCE;
		if (anyVersionOrInstanceString != null) {
    		
    		// "ANY" and "ALL" return the wildcard directly and skip the range check. The
    		// comparison is case-sensitive, so "any" is not a wildcard.
    		if("ANY".equals(anyVersionOrInstanceString) || "ALL".equals(anyVersionOrInstanceString)){
    			ret = anyOrAllValue;
    		}
    		else{
    			// The patterns are tried in a fixed order: decimal, then hexadecimal, then octal.
    			// A string matching none, such as "abc" or "09", leaves the result at
    			// Long.MAX_VALUE, which the range check below keeps invalid.
    			if(DEC_PATTERN.matcher(anyVersionOrInstanceString).matches()){
    				ret = Long.parseLong(anyVersionOrInstanceString);
    			}
    			else if(HEX_PATTERN.matcher(anyVersionOrInstanceString).matches()){
    				// The 0x prefix is cut off before parsing, so "0x1f" parses "1f" in base 16 to
    				// 31.
    				ret = Long.parseLong( anyVersionOrInstanceString.substring(2) ,16);
    			}
    			else if(OCT_PATTERN.matcher(anyVersionOrInstanceString).matches()){
    				// The leading zero is a valid octal digit, so the whole string is parsed:
    				// "017" gives 15.
    				ret = Long.parseLong(anyVersionOrInstanceString , 8);
    			}
    			// A parsed value above the bound is mapped to the invalid sentinel.
    			if(ret < 0 || ret > anyOrAllValue){
    				//invalid instance ID or version
    				ret = INVALID_VERSION_OR_INSTANCE;
    			}
    		}
    	}
		return ret;
	}

}
