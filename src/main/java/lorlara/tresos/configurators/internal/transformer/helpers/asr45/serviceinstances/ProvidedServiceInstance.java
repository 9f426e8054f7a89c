/*
 * Represents a provided service instance: after the base class is set up, it builds one
 * EventHandler wrapper per event handler the adaptor reports, all sharing the same collected
 * identifier map. Event routing groups and remote multicast addresses are derived from those
 * wrappers, while instance id, minor version and auto-availability are read from the model on each
 * call, each paired with a validity check that tells an absent value from the default.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IAbstractServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ProvidedServiceInstance extends AbstractServiceInstance {

    public final Collection<EventHandler> eventHandlers;

    public ProvidedServiceInstance(IAbstractServiceInstance asi, Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
        super(asi, true, collectedSCIIs);
        // Runs after the super constructor returns, so eventHandlers is not yet assigned while
        // that constructor executes.
        eventHandlers = createEventHandlers(asi, collectedSCIIs);
    }

    public Collection<EventHandler> getEventHandlers() {
        return eventHandlers;
    }

    private Collection<EventHandler> createEventHandlers(IAbstractServiceInstance abstractServiceInstance, Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
        return SystemModelAdaptor.getEventHandlersOfProvidedServiceInstance(abstractServiceInstance)
                .stream()
                .map(eh -> new EventHandler((IEventHandler)eh, collectedSCIIs))
                .collect(Collectors.toList());
    }

    /**
     * Concatenates the groups of all handlers in handler order; duplicates are not removed.
     */
    @Override
    public Collection<ServiceSocketAdapterRoutingGroup> getEventRoutingGroups() {
        Collection<ServiceSocketAdapterRoutingGroup> ret = new ArrayList<>();
        for (EventHandler eventHandler : eventHandlers) {
            ret.addAll(eventHandler.getRoutingGroups());
        }
        return ret;
    }

    /**
     * Only the last handler that has a multicast address counts, since each hit replaces the list.
     * For handlers A (address a), B (none) and C (address c) the result is [c]. With no address it
     * is an empty list. Either list is fixed-size, so callers cannot add to it.
     */
    @Override
    public Collection<ISocketAddress> getRemoteEventMulticastAddresses() {
        Collection<ISocketAddress> ret = Collections.emptyList();
        for (EventHandler eventHandler : eventHandlers) {
            Optional<ISocketAddress> multicastAddress = eventHandler.getMulticastAddress();
            if (multicastAddress.isPresent()) {
                ret = Arrays.asList(multicastAddress.get());
            }
        }
        return ret;
    }

    /**
     * Always empty for a provided instance, unlike the remote addresses above.
     */
    @Override
    public Collection<ISocketAddress> getLocalEventMulticastAddresses() {
        return Collections.emptyList();
    }

    /**
     * Absent and an explicit zero both yield 0; check isInstanceIdentifierValid to distinguish
     * them.
     */
    @Override
    public long getInstanceIdentifier() {
        return getLongAttribute("InstanceIdentifier", 0L);
    }

    @Override
    public boolean isInstanceIdentifierValid() {
        return isLongAttributeValid("InstanceIdentifier");
    }

    @Override
    public long getMinorVersion() {
        return getLongAttribute("MinorVersion", 0L);
    }

    @Override
    public boolean isMinorVersionValid() {
        return isLongAttributeValid("MinorVersion");
    }

    /**
     * Defaults to false when the attribute is missing, so pair it with isAutoAvailableValid when
     * absence matters.
     */
    public boolean getAutoAvailable() {
        Optional<Boolean> val = new ParameterRetrieverAR44<Boolean>().getAttribute(asi, "AutoAvailable");
        return val.orElse(Boolean.FALSE);
    }

    public boolean isAutoAvailableValid() {
        return new ParameterRetrieverAR44<IEntity>().getAttribute(asi, "AutoAvailable").isPresent();
    }

}
