/*
 * Binds an Ethernet socket instance, a communication direction and a socket-connection PDU
 * identifier into one containment that has no frame instance and no PDU-to-frame mapping.
 * ISoConnIpduIdentifier has two implementations: a legacy one that forwards to a typed model
 * object, and a service one that reads named attributes from a generic entity through
 * ParameterRetrieverAR44 on every call. Routing groups are wrapped as ISocketAdapterRoutingGroup,
 * and their event group control types decide whether an identifier is processed for remote
 * multicast, remote unicast, or both. Instance suffixes are built from the direction and, during
 * tx fan-out, the mangled physical channel name.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.containment;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdRoutingGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnectionIpduIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.PduCollectionSemanticsEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.PduCollectionTriggerEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Specialization of extended containment for sockets
 *
 */
public class SocketContainment extends AbstractContainment {
    /**
     * Dereferenced without a null check by getPhysicalChannel, and through it by
     * getCommunicationCluster and the fan-out suffix, so those calls need a non-null socket.
     */
    private final EthernetSocketInstance m_socketInst;
    /**
     * Only IN maps to the "R" suffix; OUT, any other value and null all map to "T".
     */
    private final CommunicationDirectionType m_socketDirection;
    private final ISoConnIpduIdentifier m_soConnIpduIdentifier;

    /**
     * Each getter is paired with an isXxxValid check, which callers should consult first. In the
     * service implementation, header id and PDU triggering come back as null when absent, but
     * timeout, trigger and semantics throw NoSuchElementException.
     */
    public interface ISoConnIpduIdentifier {
        public Long getHeaderId();
        public boolean isHeaderIdValid();

        public double getPduCollectionPduTimeout();
        public boolean isPduCollectionPduTimeoutValid();

        public PduCollectionTriggerEnum getPduCollectionTrigger();
        public boolean isPduCollectionTriggerValid();

        public PduCollectionSemanticsEnum getPduCollectionSemantics();
        public boolean isPduCollectionSemanticsValid();

        public IPduTriggering getPduTriggering();
        public IPdu getPdu();
        public boolean isPduTriggeringValid();

        public Collection<ISocketAdapterRoutingGroup> getRoutingGroups();
        public boolean isProcessedForRemoteMulticast();
        public boolean isProcessedForRemoteUnicast();
    }

    public static class LegacySoConnIpduIdentifier implements ISoConnIpduIdentifier {
        private final ISocketConnectionIpduIdentifier scii;
        private final ArrayList<ISocketAdapterRoutingGroup> routingGroups;

        /**
         * Wraps each model group once, in iteration order; because the result is an ArrayList,
         * duplicates are kept rather than merged.
         */
        private ArrayList<ISocketAdapterRoutingGroup> createRoutingGroups(final Collection<? extends ISoAdRoutingGroup> rgs) {
            final ArrayList<ISocketAdapterRoutingGroup> ret = new ArrayList<SocketContainment.ISocketAdapterRoutingGroup>(rgs.size());
            for (final ISoAdRoutingGroup rg : rgs) {
                ret.add(new LegacySocketAdapterRoutingGroup(rg));
            }
            return ret;
        }

        /**
         * Routing groups are wrapped here, at construction time, into a new list, so groups added
         * to the source collection afterwards are not seen by getRoutingGroups.
         */
        public LegacySoConnIpduIdentifier(final ISocketConnectionIpduIdentifier scii) {
            this.scii = scii;
            this.routingGroups = createRoutingGroups(scii.getRoutingGroups());
        }

        @Override
        public Long getHeaderId() { return scii.getHeaderId(); }
        @Override
        public boolean isHeaderIdValid(){ return scii.isHeaderIdValid(); }

        @Override
        public double getPduCollectionPduTimeout() { return scii.getPduCollectionPduTimeout(); }
        @Override
        public boolean isPduCollectionPduTimeoutValid() { return scii.isPduCollectionPduTimeoutValid(); }

        @Override
        public PduCollectionTriggerEnum getPduCollectionTrigger() { return scii.getPduCollectionTrigger(); }
        @Override
        public boolean isPduCollectionTriggerValid() { return scii.isPduCollectionTriggerValid(); }

        @Override
        public PduCollectionSemanticsEnum getPduCollectionSemantics() { return scii.getPduCollectionSemantics(); }
        @Override
        public boolean isPduCollectionSemanticsValid() { return scii.isPduCollectionSemanticsValid(); }

        @Override
        public IPduTriggering getPduTriggering() { return scii.getPduTriggering(); }
        @Override
        public boolean isPduTriggeringValid() { return scii.isPduTriggeringValid(); }

        @Override
        public Collection<ISocketAdapterRoutingGroup> getRoutingGroups() {
            return routingGroups;
        }

        /**
         * Legacy identifiers are always processed.
         */
        @Override
        public boolean isProcessedForRemoteMulticast(){
            return true;
        }

        /**
         * Legacy identifiers are always processed.
         */
        @Override
        public boolean isProcessedForRemoteUnicast(){
            return true;
        }

        @Override
        public IPdu getPdu() { return scii.getPdu(); }
    }

    public static class ServiceSoConnIpduIdentifier implements ISoConnIpduIdentifier {
        /**
         * Generic model entity; every getter re-reads its attribute by name through a fresh
         * ParameterRetrieverAR44, so nothing is cached between calls.
         */
        private final IEntity scii;
        /**
         * Starts as the immutable Collections.emptySet(), which addRoutingGroup replaces with a
         * mutable set on the first add.
         */
        private Collection<ISocketAdapterRoutingGroup> soAdRoutingGroups;

        public ServiceSoConnIpduIdentifier(final IEntity scii) {
            this.scii = scii;
            this.soAdRoutingGroups = Collections.emptySet();
        }

        /**
         * A missing HeaderId yields null instead of an exception; isHeaderIdValid is the only way
         * to tell "absent" apart from a stored null.
         */
        @Override
        public Long getHeaderId() { return getHeaderIdInternal().orElse(null); }
        @Override
        public boolean isHeaderIdValid(){ return getHeaderIdInternal().isPresent(); }
        private Optional<Long> getHeaderIdInternal() {
            return new ParameterRetrieverAR44<Long>().getAttribute(scii, "HeaderId");
        }

        /**
         * Optional.get throws NoSuchElementException when the attribute is missing, and the result
         * is unboxed to double, so check isPduCollectionPduTimeoutValid first.
         */
        @Override
        public double getPduCollectionPduTimeout() { return getPduCollectionPduTimeoutInternal().get(); }
        @Override
        public boolean isPduCollectionPduTimeoutValid() { return getPduCollectionPduTimeoutInternal().isPresent(); }
        private Optional<Double> getPduCollectionPduTimeoutInternal() {
            return new ParameterRetrieverAR44<Double>().getAttribute(scii, "PduCollectionPduTimeout");
        }

        /**
         * Like the timeout, this throws when the attribute is absent; guard it with
         * isPduCollectionTriggerValid.
         */
        @Override
        public PduCollectionTriggerEnum getPduCollectionTrigger() { return getPduCollectionTriggerInternal().get(); }
        @Override
        public boolean isPduCollectionTriggerValid() { return getPduCollectionTriggerInternal().isPresent(); }
        private Optional<PduCollectionTriggerEnum> getPduCollectionTriggerInternal() {
            return new ParameterRetrieverAR44<PduCollectionTriggerEnum>().getAttribute(scii, "PduCollectionTrigger");
        }

        /**
         * Throws when absent; guard it with isPduCollectionSemanticsValid.
         */
        @Override
        public PduCollectionSemanticsEnum getPduCollectionSemantics() { return getPduCollectionSemanticsInternal().get(); }
        @Override
        public boolean isPduCollectionSemanticsValid() { return getPduCollectionSemanticsInternal().isPresent(); }
        private Optional<PduCollectionSemanticsEnum> getPduCollectionSemanticsInternal() {
            return new ParameterRetrieverAR44<PduCollectionSemanticsEnum>().getAttribute(scii, "PduCollectionSemantics");
        }

        @Override
        public IPduTriggering getPduTriggering() { return getPduTriggeringInternal().orElse(null); }
        @Override
        public boolean isPduTriggeringValid() { return getPduTriggeringInternal().isPresent(); }
        private Optional<IPduTriggering> getPduTriggeringInternal() {
            return new ParameterRetrieverAR44<IPduTriggering>().getAttribute(scii, "PduTriggering");
        }


        /**
         * This variant always returns null, unlike the legacy wrapper, which forwards to its model
         * object.
         */
        @Override
        public IPdu getPdu() { return null; }

        @Override
        public Collection<ISocketAdapterRoutingGroup> getRoutingGroups() {
            return soAdRoutingGroups;
        }

        /**
         * The empty set is swapped out first because Collections.emptySet() rejects add with
         * UnsupportedOperationException. The LinkedHashSet then keeps insertion order and drops
         * groups that are equal to one already held.
         */
        public void addRoutingGroup(final ISocketAdapterRoutingGroup rg) {
            if (soAdRoutingGroups.isEmpty()) {
                soAdRoutingGroups = new LinkedHashSet<>();
            }
            soAdRoutingGroups.add(rg);
        }

        /**
         * Processed if no routing group is available or a routing group is controlled by activation multicast.
         */
        @Override
        public boolean isProcessedForRemoteMulticast(){
            // Example: groups with control types null and ACTIVATIONMULTICAST give the set {empty,
            // of(ACTIVATIONMULTICAST)}, so the result is true. Groups that all have null give
            // {empty}, so the result is false; with no groups at all it is true.
            final Set<Optional<EventGroupControlTypeEnum>> rgControlTypes = getControlTypesOfRoutingGroups();
            return soAdRoutingGroups.isEmpty() || rgControlTypes.contains(Optional.of(EventGroupControlTypeEnum.ACTIVATIONMULTICAST));
        }

        /**
         * Processed if no routing group is available or a routing group is not controlled by activation multicast.
         */
        @Override
        public boolean isProcessedForRemoteUnicast(){
            // Drops every ACTIVATIONMULTICAST entry; whatever remains, including Optional.empty
            // for groups without a control type, makes the identifier count for unicast. Example:
            // one multicast group plus one untyped group gives true here and also true for
            // multicast, while only multicast groups give false.
            final List<Optional<EventGroupControlTypeEnum>> rgControlTypes = getControlTypesOfRoutingGroups().stream().filter(
                    optECT -> !Optional.of(EventGroupControlTypeEnum.ACTIVATIONMULTICAST).equals(optECT))
                    .collect(Collectors.toList());
            return soAdRoutingGroups.isEmpty() || !rgControlTypes.isEmpty();
        }

        /**
         * @return the control types of the routing groups of this SoConnIdentifier
         */
        private Set<Optional<EventGroupControlTypeEnum>> getControlTypesOfRoutingGroups() {
            // Optional.ofNullable turns a missing control type into Optional.empty instead of
            // failing. The set merges equal control types, so several untyped groups collapse into
            // one empty entry.
            final Set<Optional<EventGroupControlTypeEnum>> ret = new LinkedHashSet<Optional<EventGroupControlTypeEnum>>();
            for (final ISocketAdapterRoutingGroup rg : soAdRoutingGroups) {
                ret.add(Optional.ofNullable(rg.getEventGroupControlType()));
            }
            return ret;
        }



    }

    public interface ISocketAdapterRoutingGroup {
        /**
         * The legacy wrapper's getServiceType always returns null, so none of these values comes
         * from it.
         */
        public enum SoAdRoutingGroupServiceType {
            CONSUMED_SERVICE_INSTANCE,
            CONSUMED_EVENT_GROUP,
            PROVIDED_SERVICE_INSTANCE,
            EVENT_HANDLER,
        }

        EventGroupControlTypeEnum getEventGroupControlType();
        boolean isEventGroupControlTypeValid();
        String getMangledName(INameMangler nm);
        Boolean getCustomParameterValueAsBoolean(String paramName, Boolean defaultRet);
        SoAdRoutingGroupServiceType getServiceType();
    }

    public static class LegacySocketAdapterRoutingGroup implements ISocketAdapterRoutingGroup {
        private final ISoAdRoutingGroup rg;

        public LegacySocketAdapterRoutingGroup(final ISoAdRoutingGroup rg) {
            this.rg = rg;
        }

        @Override
        public EventGroupControlTypeEnum getEventGroupControlType() { return rg.getEventGroupControlType(); }
        @Override
        public boolean isEventGroupControlTypeValid() { return rg.isEventGroupControlTypeValid(); }

        @Override
        public String getMangledName(final INameMangler nm) {
            // Mangling works on the wrapped model group itself, so the name follows that object
            // and not the wrapper.
            return nm.getMangledName(rg);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LegacySocketAdapterRoutingGroup)) {
                return false;
            }
            final LegacySocketAdapterRoutingGroup other = (LegacySocketAdapterRoutingGroup) o;
            return rg.equals(other.rg);
        }

        @Override
        public int hashCode() {
            return rg.hashCode();
        }

        @Override
        public Boolean getCustomParameterValueAsBoolean(String paramName, Boolean defaultRet) {
            // Reads the custom parameter from the wrapped model group through SystemModelAdaptor,
            // passing defaultRet along as the fallback.
            return SystemModelAdaptor.getCustomParameterValueAsBoolean(rg, paramName, defaultRet);
        }

        public static ISocketAdapterRoutingGroup createSocketAdapterRoutingGroup(final ISoAdRoutingGroup rg) {
            return new LegacySocketAdapterRoutingGroup(rg);
        }
        /**
         * Performs the same per-group wrapping as LegacySoConnIpduIdentifier.createRoutingGroups
         * but is static, so it is usable without an identifier; order and duplicates are kept.
         */
        public static Collection<ISocketAdapterRoutingGroup> createSocketAdapterRoutingGroups(final Collection<? extends ISoAdRoutingGroup> rgs) {
            final Collection<ISocketAdapterRoutingGroup> ret = new ArrayList<ISocketAdapterRoutingGroup>(rgs.size());
            for (final ISoAdRoutingGroup rg : rgs) {
                ret.add(createSocketAdapterRoutingGroup(rg));
            }
            return ret;
        }
        @Override
        public SoAdRoutingGroupServiceType getServiceType() {
            // Legacy groups carry no service type, so callers must handle null.
            return null;
        }
    }

    /**
     * Constructor for socket container
     *
     * @param socketDirection
     */
    public SocketContainment(final EthernetSocketInstance inst,
                             final CommunicationDirectionType socketDirection,
                             final ISoConnIpduIdentifier soConnIpduIdentifier) {
        // Stores the arguments as given, without null checks; a null identifier is simply returned
        // later by getSoConnIPduIdentifier.
        super();
        m_socketInst = inst;
        m_socketDirection = socketDirection;
        this.m_soConnIpduIdentifier = soConnIpduIdentifier;
    }

    /**
     * A socket containment is not backed by a frame, so there is no frame instance to return.
     */
    @Override
    public AbstractFrameInstance getFrameInstance() {
        return null;
    }

    @Override
    public IPduToFrameMapping getPduToFrameMapping() {
        // With no frame, there is also no PDU-to-frame mapping.
        return null;
    }

    @Override
    public CommunicationDirectionType getDirection() {
        return m_socketDirection;
    }

    /**
     * Intentionally empty: fan-out state is not stored here but passed to
     * getContainmentInstanceSuffix on each call.
     */
    @Override
    public void setActiveForTxFanOut(boolean isTxFanout) {
    }

    @Override
    public EthernetSocketInstance getSocketInstance() {
        return m_socketInst;
    }

    @Override
    public IPhysicalChannel getPhysicalChannel() {
        return m_socketInst.getPhysicalChannel();
    }

    @Override
    public ICommunicationCluster getCommunicationCluster() {
        // The cluster is looked up from the socket's physical channel on every call, not cached.
        return SystemModelAdaptor.getClusterOfPhysicalChannel(getPhysicalChannel());
    }

    @Override
    public String getContainmentInstanceSuffix(boolean isActiveForTxFanout, INameMangler nm) {
        // Example: direction IN, fan-out active, channel mangled to "Ch0" gives "R_Ch0"; direction
        // OUT without fan-out gives just "T".
        return (getDirection() == CommunicationDirectionType.IN ? "R" : "T") + getClusterSuffix(isActiveForTxFanout, nm);
    }

    private String getClusterSuffix(boolean isActiveForTxFanout, INameMangler nm) {
        // The name mangler is used only when fan-out is active, so nm may be null when
        // isActiveForTxFanout is false.
        return isActiveForTxFanout ? "_" + nm.getMangledName(getPhysicalChannel()) : "";
    }

    @Override
    public String getContainerInstanceName() {
        // Socket containments contribute no container name, so an empty string is returned rather
        // than null.
        return "";
    }

    public ISoConnIpduIdentifier getSoConnIPduIdentifier() {
        return m_soConnIpduIdentifier;
    }
}
