/*
 * Represents a consumed service instance read from an AUTOSAR 4.4-style system model, built from
 * its abstract service instance and a map of collected socket-connection identifiers. The
 * constructor passes both to the base class, then wraps each entry of the "ConsumedEventGroups"
 * list attribute in a ConsumedEventGroup. Those groups answer the routing group and multicast
 * address queries. Version, instance id, auto-require and find behaviour are read from the wrapped
 * instance asi on each call rather than cached, and each validity check recomputes its value.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr45.serviceinstances;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IAbstractServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IConsumedServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ConsumedServiceInstance extends AbstractServiceInstance {

    /**
     * Adapts a SomeIpServiceVersion entity to SdInstanceHelper.ISomeIpServiceVer, so blocked
     * versions can be handed out as that interface.
     */
    private static class SomeIpServiceVer implements SdInstanceHelper.ISomeIpServiceVer {
        private final IEntity someIpServiceVersion;

        public SomeIpServiceVer(IEntity someIpServiceVersion) {
            this.someIpServiceVersion = someIpServiceVersion;
        }

        @Override
        public long getMinorVersion() {
            // An absent MinorVersion yields 0, so callers tell it apart from a real 0 through
            // isMinorVersionValid.
            long ret = 0L;
            Optional<Long> optMinorVersion = new ParameterRetrieverAR44<Long>().getAttribute(someIpServiceVersion, "MinorVersion");
            if (optMinorVersion.isPresent()) {
                ret = optMinorVersion.get();
            }
            return ret;
        }

        @Override
        public boolean isMinorVersionValid() {
            // Only presence matters here, so the value is fetched with an IEntity type parameter
            // and then discarded.
            return new ParameterRetrieverAR44<IEntity>().getAttribute(someIpServiceVersion, "MinorVersion").isPresent();
        }
    }

    private final Collection<ConsumedEventGroup> consumedEventGroups;

    public ConsumedServiceInstance(IAbstractServiceInstance asi, Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
        super(asi, false, collectedSCIIs);
        // Event groups are built once here, so later changes to the model's ConsumedEventGroups
        // attribute are not reflected.
        consumedEventGroups = createConsumedEventGroups(asi, collectedSCIIs);
    }

    private Collection<ConsumedEventGroup> createConsumedEventGroups(IAbstractServiceInstance abstractServiceInstance, Map<IEntity, SocketContainment.ServiceSoConnIpduIdentifier> collectedSCIIs) {
        // Each list element is cast to IConsumedEventGroup and paired with the same collectedSCIIs
        // map the base class received.
        return new ParameterRetrieverAR44<IEntity>()
                .getListAttribute(abstractServiceInstance, "ConsumedEventGroups")
                .stream()
                .map(ceg -> new ConsumedEventGroup((IConsumedEventGroup)ceg, collectedSCIIs))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<ServiceSocketAdapterRoutingGroup> getEventRoutingGroups() {
        // An ArrayList keeps duplicates, so a routing group reported by two event groups appears
        // twice.
        Collection<ServiceSocketAdapterRoutingGroup> ret = new ArrayList<>();
        for (ConsumedEventGroup consumedEventGroup : consumedEventGroups) {
            ret.addAll(consumedEventGroup.getRoutingGroups());
        }
        return ret;
    }

    @Override
    public Collection<ISocketAddress> getLocalEventMulticastAddresses() {
        // A LinkedHashSet keeps first-seen order but drops addresses that compare equal, e.g. two
        // event groups sharing one multicast address contribute it once.
        Collection<ISocketAddress> ret = new LinkedHashSet<>();
        for (ConsumedEventGroup ceg : consumedEventGroups) {
            ret.addAll(ceg.getMulticastAddresses());
        }
        return ret;
    }

    @Override
    public Collection<ISocketAddress> getRemoteEventMulticastAddresses() {
        // A consumed instance reports no remote multicast addresses; its addresses come only from
        // its own event groups.
        return Collections.emptyList();
    }

    @Override
    protected Collection<ServiceSocketAdapterRoutingGroup> getEventRoutingGroupsForLocalMulticastAddress() {
        // Rebuilds the full routing group list on each call, then keeps only groups whose control
        // type is ACTIVATIONMULTICAST.
        return getEventRoutingGroups()
                .stream()
                .filter(rg -> EventGroupControlTypeEnum.ACTIVATIONMULTICAST.equals(rg.getEventGroupControlType()))
                .collect(Collectors.toList());
    }

    @Override
    public long getInstanceIdentifier() {
        Optional<String> instanceId = SystemModelAdaptor.getInstanceIdentifierOfConsumedServiceInstance((IConsumedServiceInstance)asi);
        // A missing identifier reaches the parser as null; isInstanceIdentifierValid compares the
        // parsed result with INVALID_VERSION_OR_INSTANCE.
        return ServiceCollector.getInstanceIdFromString(instanceId.orElse(null));
    }

    @Override
    public boolean isInstanceIdentifierValid() {
        return getInstanceIdentifier() != ServiceCollector.INVALID_VERSION_OR_INSTANCE;
    }

    @Override
    public long getMinorVersion() {
        Optional<String> minorVersion = SystemModelAdaptor.getMinorVersionOfConsumedServiceInstance((IConsumedServiceInstance)asi);
        return ServiceCollector.getMinorVersionNumberFromString(minorVersion.orElse(null));
    }

    @Override
    public boolean isMinorVersionValid() {
        return getMinorVersion() != ServiceCollector.INVALID_VERSION_OR_INSTANCE;
    }

    public boolean getAutoRequire() {
        Optional<Boolean> val = new ParameterRetrieverAR44<Boolean>().getAttribute(asi, "AutoRequire");
        // An absent AutoRequire defaults to false, so isAutoRequireValid is needed to tell an
        // unset value from an explicit false.
        return val.orElse(Boolean.FALSE);
    }

    public boolean isAutoRequireValid() {
        return new ParameterRetrieverAR44<IEntity>().getAttribute(asi, "AutoRequire").isPresent();
    }

    public Collection<ConsumedEventGroup> getConsumedEventGroups() {
        // Returns the collection built in the constructor itself, not a copy.
        return consumedEventGroups;
    }

    public String getVersionDrivenFindBehavior() {
        // Yields null when the enum attribute is absent; isVersionDrivenFindBehaviorValid relies
        // on that null.
        return ParameterRetrieverAR44.getEnumValueAsString(asi, "VersionDrivenFindBehavior").orElse(null);
    }

    public boolean isVersionDrivenFindBehaviorValid() {
        return getVersionDrivenFindBehavior() != null;
    }

    public Set<SdInstanceHelper.ISomeIpServiceVer> getBlockedVersions() {
        // The immutable empty set is returned when BlacklistedVersions is absent or empty, so
        // callers should not add to the result.
        Set<SdInstanceHelper.ISomeIpServiceVer> ret = Collections.emptySet();
        Optional<Set<IEntity>> optBlockedVersions = new ParameterRetrieverAR44<Set<IEntity>>().getAttribute(asi, "BlacklistedVersions"); /* SomeIpServiceVersion */
        if (optBlockedVersions.isPresent() && !optBlockedVersions.get().isEmpty() ) {
            // Each entity gets its own wrapper before the entities are copied into an
            // order-preserving set, e.g. three blocked entities give three elements in model
            // order.
            ret = new LinkedHashSet<>(optBlockedVersions.get().stream()
                    .map(entity -> new SomeIpServiceVer(entity))
                    .collect(Collectors.toList()));
        }
        return ret;
    }

}
