/*
 * Wraps one model event handler and precomputes, at construction, its routing groups (each bound
 * to the shared map of collected socket-connection IPdu identifiers) and its optional multicast
 * address. Callers then query those cached groups through filters: multicast activation groups, or
 * UDP and TCP unicast groups split into activation and trigger halves. Attribute reads such as the
 * event group id and multicast threshold are not cached and go to the model on every call.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class EventHandler {

    /**
     * A group whose type is ACTIVATIONANDTRIGGERUNICAST is in both this set and TRIGGER_RG_ENUMS,
     * so it lands in both halves of a split pair.
     */
    private static final Set<EventGroupControlTypeEnum> ACTIVATION_RG_ENUMS = new LinkedHashSet<>(Arrays.asList(EventGroupControlTypeEnum.ACTIVATIONUNICAST, EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST));
    private static final Set<EventGroupControlTypeEnum> TRIGGER_RG_ENUMS = new LinkedHashSet<>(Arrays.asList(EventGroupControlTypeEnum.TRIGGERUNICAST, EventGroupControlTypeEnum.ACTIVATIONANDTRIGGERUNICAST));

    private final IEventHandler eh;
    private final Collection<ServiceSocketAdapterRoutingGroup> routingGroups;
    /**
     * Looked up once in the constructor, so later model changes are not reflected here.
     */
    private final Optional<ISocketAddress> multicastAddress;

    /**
     * The map is handed unchanged to every routing group built here, so all groups of this handler
     * resolve identifiers against the same map.
     */
    public EventHandler(IEventHandler eh, Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
        this.eh = eh;
        this.routingGroups = createRoutingGroups(eh, collectedSCIIs);
        this.multicastAddress = createEventMulticastAddress(eh);
    }

    public Collection<ServiceSocketAdapterRoutingGroup> getRoutingGroups() {
        return routingGroups;
    }

    public Optional<ISocketAddress> getMulticastAddress() {
        return multicastAddress;
    }

    private Optional<ISocketAddress> createEventMulticastAddress(IEventHandler eventHandler) {
        return SystemModelAdaptor.getMulticastAddressOfEventHandler(eventHandler);
    }

    /**
     * Each model routing group becomes one adapter, in the order the adaptor returns them; an
     * empty result gives an empty list.
     */
    private Collection<ServiceSocketAdapterRoutingGroup> createRoutingGroups(IEventHandler eventHandler, Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
        return SystemModelAdaptor.getRoutingGroupsOfEventHandler(eventHandler)
                .stream()
                .map(rg -> new ServiceSocketAdapterRoutingGroup(Optional.of(rg), collectedSCIIs))
                .collect(Collectors.toList());
    }

    public IEventHandler getASREventHandler() {
        return eh;
    }

    /**
     * Returns null, not zero, when the attribute is absent, so callers must null-check before
     * unboxing.
     */
    public Long getEventGroupId() {
        Optional<Long> val = new ParameterRetrieverAR44<Long>().getAttribute(eh, "EventGroupIdentifier");
        return val.orElse(null);
    }

    /**
     * Only ACTIVATIONMULTICAST groups match, so these groups never appear in the unicast splits
     * below, which test other types.
     */
    public Collection<SocketContainment.ISocketAdapterRoutingGroup> getMulticastRoutingGroups() {
        Collection<SocketContainment.ISocketAdapterRoutingGroup> ret = new ArrayList<>();
        ret.addAll(routingGroups.stream()
                .filter(rg -> rg.getEventGroupControlType() == EventGroupControlTypeEnum.ACTIVATIONMULTICAST)
                .collect(Collectors.toList()));
        return ret;
    }

    /**
     * A group qualifies when it has at least one UDP IPdu identifier; a group with both UDP and
     * TCP identifiers is returned here and by the TCP variant.
     */
    public Pair<Collection<SocketContainment.ISocketAdapterRoutingGroup>, Collection<SocketContainment.ISocketAdapterRoutingGroup>> getUdpUnicastRoutingGroups() {
        Collection<SocketContainment.ISocketAdapterRoutingGroup> udpRGs = routingGroups.stream()
                .filter(rg -> !rg.getUdpIPduIdentifiers().isEmpty())
                .collect(Collectors.toList());
        return splitIntoActivationAndTrigger(udpRGs);
    }

    public Pair<Collection<SocketContainment.ISocketAdapterRoutingGroup>, Collection<SocketContainment.ISocketAdapterRoutingGroup>> getTcpUnicastRoutingGroups() {
        Collection<SocketContainment.ISocketAdapterRoutingGroup> tcpRGs = routingGroups.stream()
                .filter(rg -> !rg.getTcpIPduIdentifiers().isEmpty())
                .collect(Collectors.toList());
        return splitIntoActivationAndTrigger(tcpRGs);
    }

    /**
     * The first element of the pair holds activation groups and the second holds trigger groups.
     * For example, groups typed ACTIVATIONUNICAST, ACTIVATIONANDTRIGGERUNICAST and TRIGGERUNICAST
     * give activation [first, second] and trigger [second, third]. Groups of any other type are
     * dropped.
     */
    private Pair<Collection<SocketContainment.ISocketAdapterRoutingGroup>, Collection<SocketContainment.ISocketAdapterRoutingGroup>> splitIntoActivationAndTrigger(
            Collection<SocketContainment.ISocketAdapterRoutingGroup> rgs) {

        Collection<SocketContainment.ISocketAdapterRoutingGroup> rgActivation = new ArrayList<>();
        Collection<SocketContainment.ISocketAdapterRoutingGroup> rgTrigger = new ArrayList<>();

        rgActivation.addAll(rgs.stream()
                .filter(rg -> ACTIVATION_RG_ENUMS.contains(rg.getEventGroupControlType()))
                .collect(Collectors.toList()));

        rgTrigger.addAll(rgs.stream()
                .filter(rg -> TRIGGER_RG_ENUMS.contains(rg.getEventGroupControlType()))
                .collect(Collectors.toList()));

        return new Pair<>(rgActivation, rgTrigger);
    }

    /**
     * An absent attribute and a real threshold of zero both give 0, so use
     * isMulticastThresholdValid to tell them apart.
     */
    public long getMulticastThreshold() {
        Optional<Long> val = new ParameterRetrieverAR44<Long>().getAttribute(eh, "MulticastThreshold");
        return val.orElse(0L); /* is "0" if invalid */
    }

    public boolean isMulticastThresholdValid() {
        return new ParameterRetrieverAR44<IEventHandler>().getAttribute(eh, "MulticastThreshold").isPresent();
    }

}
