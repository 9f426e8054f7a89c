/*
 * Wraps an optional routing-group model entity and, at construction, turns its TCP and UDP
 * socket-connection PDU identifier entities into ServiceSoConnIpduIdentifier objects. These come
 * from, or are added to, a caller-supplied map, so each entity gets one shared wrapper across all
 * groups built with that map. Each wrapper is linked back to this group. The other accessors read
 * attributes, custom parameters and related entities through SystemModelAdaptor, and
 * getServiceType picks a service type by checking those entities in a fixed order.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISoConnIpduIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISocketAdapterRoutingGroup;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ServiceSoConnIpduIdentifier;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr45.ASR45ObjectWrapper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IProvidedServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public class ServiceSocketAdapterRoutingGroup extends ASR45ObjectWrapper implements ISocketAdapterRoutingGroup{
	
	private final Collection<ISoConnIpduIdentifier> tcpIpduIdentifiers;
	private final Collection<ISoConnIpduIdentifier> udpIpduIdentifiers;

	
	/**
	 * The wrapped object must be present, because the create helpers call get() on it and an empty
	 * Optional throws NoSuchElementException here. The map is mutated. TCP runs before UDP, so an
	 * entity listed under both resolves to the same wrapper.
	 */
	public ServiceSocketAdapterRoutingGroup(Optional<IEntity> asr45Obj, Map<IEntity, ServiceSoConnIpduIdentifier> collectedSCIIs){
		super(asr45Obj);
		this.tcpIpduIdentifiers = createTcpIPduIdentifiers(collectedSCIIs);
		this.udpIpduIdentifiers = createUdpIPduIdentifiers(collectedSCIIs);
		
	}
	
	public Collection<ISoConnIpduIdentifier> getTcpIPduIdentifiers() {		
		return tcpIpduIdentifiers;
	}

	public Collection<ISoConnIpduIdentifier> getUdpIPduIdentifiers() {
		return udpIpduIdentifiers;
	}

	private Collection<ISoConnIpduIdentifier> createTcpIPduIdentifiers(Map<IEntity, ServiceSoConnIpduIdentifier> collectedSCIIs) {
		Collection<IEntity> tcpIPduIdentifiers = SystemModelAdaptor.getTcpIpduIdentifiersOfRoutingGroup(asr45Obj.get());
		return createIPduIdentifiers(tcpIPduIdentifiers, collectedSCIIs);
	}

	private Collection<ISoConnIpduIdentifier> createUdpIPduIdentifiers(Map<IEntity, ServiceSoConnIpduIdentifier> collectedSCIIs) {
		Collection<IEntity> udpIPduIdentifiers = SystemModelAdaptor.getUdpIpduIdentifiersOfRoutingGroup(asr45Obj.get());
		return createIPduIdentifiers(udpIPduIdentifiers, collectedSCIIs);
	}

	/**
	 * Example: with sciis [A, B] and a map holding only A, A's existing wrapper is reused. A new
	 * wrapper for B is stored in the map, and both are returned in input order. Duplicates in
	 * sciis produce repeated entries in the result.
	 */
	private Collection<ISoConnIpduIdentifier> createIPduIdentifiers(Collection<IEntity> sciis, Map<IEntity, ServiceSoConnIpduIdentifier> collectedSCIIs) {
		Collection<ISoConnIpduIdentifier> ret = new ArrayList<>();
		
		for(IEntity scii : sciis){
			ServiceSoConnIpduIdentifier soConnIPduIdentifier = null;
			if(collectedSCIIs.containsKey(scii)){
				soConnIPduIdentifier = collectedSCIIs.get(scii);
			}
			else{
				soConnIPduIdentifier = new ServiceSoConnIpduIdentifier(scii);
				collectedSCIIs.put(scii, soConnIPduIdentifier);
			}
			// Runs for reused wrappers too, so an identifier shared by two groups records both of
			// them.
			soConnIPduIdentifier.addRoutingGroup(this);
			ret.add( soConnIPduIdentifier );
		}
		return ret;
	}

	@Override
	public EventGroupControlTypeEnum getEventGroupControlType() {
		// A missing attribute yields null, which isEventGroupControlTypeValid relies on.
		Optional<EventGroupControlTypeEnum> tmp = getAttribute("EventGroupControlType");
		return tmp.orElse(null);
	}

	@Override
	public boolean isEventGroupControlTypeValid() {
		return getEventGroupControlType() != null;
	}

	@Override
	public String getMangledName(INameMangler nm) {
		// Passes null to the mangler when no object is wrapped, so the result then depends on how
		// the mangler handles null.
		return nm.getMangledName( asr45Obj.orElse(null) );
	}

	@Override
	public Boolean getCustomParameterValueAsBoolean(String paramName, Boolean defaultRet) {
		// Falls back to defaultRet without consulting the model when nothing is wrapped.
		return asr45Obj.isPresent() ? SystemModelAdaptor.getCustomParameterValueAsBoolean(asr45Obj.get(), paramName, defaultRet) : defaultRet;
	}
		
	private boolean isChildOfProvidedServiceInstance(){
		// instanceof is false for null, so a group with no parent service instance is neither
		// provided nor consumed.
		IEntity abstractServiceInstance = getAbstractServiceInstance().orElse(null);
		return abstractServiceInstance instanceof IProvidedServiceInstance;
	}
	
	private boolean isChildOfConsumedServiceInstance(){
		IEntity abstractServiceInstance = getAbstractServiceInstance().orElse(null);
		return abstractServiceInstance instanceof IConsumedServiceInstance;
	}
	
	private Optional<IEntity> getAbstractServiceInstance(){
		return SystemModelAdaptor.getAbstractServiceInstanceOfRoutingGroup( asr45Obj.get() );
	}
	
	private Optional<IEntity> getConsumedEventGroup( ){
		return SystemModelAdaptor.getConsumedEventGroupOfRoutingGroup( asr45Obj.get() );
	}

	private Optional<IEntity> getEventHandler( ){
		return SystemModelAdaptor.getEventHandlerOfRoutingGroup( asr45Obj.get() );		
	}

	@Override
	public SoAdRoutingGroupServiceType getServiceType() {
		// Precedence is consumed event group, then event handler, then consumed instance, then
		// provided instance. For example, a group that has both a consumed event group and a
		// consumed parent reports CONSUMED_EVENT_GROUP. The method returns null when none of these
		// match.
		SoAdRoutingGroupServiceType ret = null;		
		
		if(getConsumedEventGroup().isPresent()){
			ret = SoAdRoutingGroupServiceType.CONSUMED_EVENT_GROUP;
		}
		else if(getEventHandler().isPresent()){
			ret = SoAdRoutingGroupServiceType.EVENT_HANDLER;
		}
		else if(isChildOfConsumedServiceInstance()) {
			ret = SoAdRoutingGroupServiceType.CONSUMED_SERVICE_INSTANCE;
		}
		else if(isChildOfProvidedServiceInstance()) {
			ret = SoAdRoutingGroupServiceType.PROVIDED_SERVICE_INSTANCE;
		}	
				
		return ret;
	}
}
