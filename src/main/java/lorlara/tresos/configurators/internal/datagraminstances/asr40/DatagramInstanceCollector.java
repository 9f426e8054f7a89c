/*
 * Builds, once per ECU instance and system, every communication instance the ECU takes part in and
 * answers queries over them. These are frame instances per frame triggering and direction,
 * Ethernet socket instances, the PDU instances each carries, transport SDU instances, NM PDU
 * groupings per cluster or VLAN, and NM user data PDU instances. All collection runs in the
 * constructor in a fixed order, because each stage reads maps the previous stage filled; no later
 * method writes to the fields. Query methods combine these maps with instance filters that drop
 * duplicates, gateway routing targets, crypto payload PDUs or tx fan-out instances, depending on
 * what each caller needs.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import static lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter.and;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.CanNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.CanNmPduInstanceAdapter.CanNmPduInstances;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.FrNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.FrNmPduInstanceAdapter.FrNmPduInstances;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.InstanceNameCollisionResolver;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.UdpNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.UdpNmPduInstanceAdapter.UdpNmNodeAndPduInstances;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.ChannelPortInfoCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.ChannelPortInfoCollector.ChannelPortInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.FrameTriggeringCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.InstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.NPduInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.NmUserDataPduInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.SduInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.SduInstanceCollector.SduInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.SignalInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.SocketInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractPduContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.ContainerPduContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter.ClassFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter.FilterPduInstanceDuplicates;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter.KeepTxAndGivenRx;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter.TxFanOutFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalCollectorOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IJ1939TpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Collects AR datagram instances of an ECU instance, and provides getter
 * functions to them.
 */
public final class DatagramInstanceCollector {
    /**
     * Bundles the per-ECU inputs needed by both the frame and the socket PDU instance creators, so
     * one object is built in the constructor and handed to both steps. The fields are public and
     * final, but the referenced objects are stored as given, including the N-PDU map.
     */
    public static class PduInstCreationInfo {
        public final IEcuInstance ecu;
        public final ChannelPortInfoCollector.ChannelPortInfo cpi;
        /**
         * Maps each N-PDU of the ECU to its SDU instances in insertion order; the collector also
         * keeps this map's key set as m_nPdus.
         */
        public final LinkedHashMap<INPdu, LinkedList<SduInstance>> nPdusOfEcuInstance;
        public final INameMangler nm;
        public final APIOperationStatus status;

        public PduInstCreationInfo(final IEcuInstance ecu,
                final ChannelPortInfo cpi,
                final LinkedHashMap<INPdu, LinkedList<SduInstance>> nPdusOfEcuInstance,
                final INameMangler nm, final APIOperationStatus status) {
            this.ecu = ecu;
            this.cpi = cpi;
            this.nPdusOfEcuInstance = nPdusOfEcuInstance;
            this.nm = nm;
            this.status = status;
        }
    }

    /**
     * Instance filter that drops PDU instances which are destinations of PDU gateway routing. One
     * case is an outgoing instance whose PDU is a gateway target Tx PDU on its own channel. The
     * other is a contained instance whose nearest tx fan-out ancestor fans out to a network where
     * the PDU is a gateway target. Every other instance is retained.
     */
    private static class GwRoutingPathDestPduFilter
            extends AbstractInstanceFilter<AbstractPduInstance> {
        private final ChannelPortInfo m_channelPortInfo;
        /**
         * Lower-layer fan-out PDU instances mapped to the clusters or Ethernet physical channels
         * they fan out to, as supplied by the PduR tx fan-out info.
         */
        private final Map<AbstractPduInstance, Set<IEntity>>
                m_fanOutPduInstsToClusterAndVLAN;

        public GwRoutingPathDestPduFilter(final ChannelPortInfo channelPortInfo,
                final Map<AbstractPduInstance, Set<IEntity>> fanOutPduInstsToClusterAndVLAN) {
            m_channelPortInfo = channelPortInfo;
            m_fanOutPduInstsToClusterAndVLAN = fanOutPduInstsToClusterAndVLAN;
        }

        @Override
        public boolean retainInst(final AbstractPduInstance inst) {
            // Example: an OUT instance of PDU P on channel C matches when P is in C's gateway
            // target Tx set; the same P received (IN) on C never matches this first test.
            boolean isTgtPduInstOfPduGwMapping =
                    inst.getDirection() == CommunicationDirectionType.OUT
                            && m_channelPortInfo.getGwTargetTxPdusOfChannel(
                                    inst.getPhysicalChannel())
                                    .contains(inst.getPdu());

            /*
             * Handle destination pdu filtering of fan out upper layer
             * rules
             */
            if (!isTgtPduInstOfPduGwMapping) {
                // Walks up the containment chain to the nearest ancestor marked active for tx
                // fan-out.
                final AbstractPduInstance txFanoutParentInst =
                        getTxFanoutParentPduInstance(inst);
                final Set<IEntity> fanoutNetworksOfParent =
                        m_fanOutPduInstsToClusterAndVLAN.get(txFanoutParentInst);
                // Without a fan-out network entry for that ancestor, the instance stays retained.
                if (fanoutNetworksOfParent != null) {
                    isTgtPduInstOfPduGwMapping = isPduGwTargetInAnyTxFanoutNetwork(
                            fanoutNetworksOfParent, inst.getPdu());
                }
            }
            // The flag marks a gateway target, so the filter keeps an instance only when it is not
            // one.
            return !isTgtPduInstOfPduGwMapping;
        }

        /**
         * True as soon as the child PDU is a gateway target Tx PDU on any physical channel reached
         * through the parent's fan-out networks; an empty network set yields false.
         */
        private boolean isPduGwTargetInAnyTxFanoutNetwork(
                final Set<IEntity> fanoutNetworksOfParent, final IPdu childPdu) {
            final Collection<IPhysicalChannel> fanoutPhysChnsOfParent =
                    getFanoutPhysChannels(fanoutNetworksOfParent);
            boolean ret = false;
            for (final IPhysicalChannel fanoutPhysChnOfParent : fanoutPhysChnsOfParent) {
                if (m_channelPortInfo.getGwTargetTxPdusOfChannel(fanoutPhysChnOfParent)
                        .contains(childPdu)) {
                    ret = true;
                    break;
                }
            }
            return ret;
        }

        /**
         * Expands fan-out networks to physical channels. A communication cluster contributes all
         * its channels, a physical channel (the Ethernet VLAN case) contributes itself, and other
         * entity types are ignored. The set keeps first-seen order and absorbs channels reached
         * twice.
         */
        private Collection<IPhysicalChannel> getFanoutPhysChannels(
                final Set<IEntity> fanoutNetworksOfParent) {
            final Set<IPhysicalChannel> ret = new LinkedHashSet<>();
            for (final IEntity clusterOrEthernetPhysChn : fanoutNetworksOfParent) {
                if (clusterOrEthernetPhysChn instanceof ICommunicationCluster) {
                    final ICommunicationCluster clst =
                            (ICommunicationCluster) clusterOrEthernetPhysChn;
                    ret.addAll(SystemModelAdaptor.getPhysChannelsOfCluster(clst));
                } else if (clusterOrEthernetPhysChn instanceof IPhysicalChannel) {
                    ret.add((IPhysicalChannel) clusterOrEthernetPhysChn);
                }
            }
            return ret;
        }

        /**
         * Only a PDU containment leads upward; any other containment, or none, ends the search
         * with null. The instance itself is never tested, only its ancestors.
         */
        private AbstractPduInstance getTxFanoutParentPduInstance(
                final AbstractPduInstance inst) {
            AbstractPduInstance ret = null;
            final AbstractContainment containment = inst.getContainment();
            if (containment instanceof AbstractPduContainment) {
                final AbstractPduContainment pduContainment =
                        (AbstractPduContainment) containment;
                final AbstractPduInstance parentInst =
                        pduContainment.getContainerPduInstance();
                // Nearest ancestor wins. For a sub PDU in container B inside container A, B is
                // returned when B is active for fan-out; otherwise the search continues from B and
                // A is tested next.
                ret = parentInst.isActiveForTxFanout() ? parentInst
                        : getTxFanoutParentPduInstance(parentInst);
            }
            return ret;
        }
    }

    /**
     * Drops a PduInstance that is the payload of a crypto PDU instance; every other instance class
     * passes unchanged. Both signal collection paths apply it before signal instances are created.
     */
    private static final AbstractInstanceFilter<AbstractPduInstance> FILTER_CRYPTO_PAYLOAD_INSTANCES =
            new AbstractInstanceFilter<AbstractPduInstance>() {
                @Override
                public boolean retainInst(final AbstractPduInstance inst) {
                    boolean ret = true;
                    if (inst instanceof PduInstance) {
                        ret = !((PduInstance) inst).isPayloadPduInstanceOfCryptoPduInstance();
                    }
                    return ret;
                }
            };

    private final IEcuInstance m_ecu;
    private final ISystem m_sys;
    private final INameMangler m_nm;
    private final APIOperationStatus m_status;
    private final ChannelPortInfo m_channelPortInfo;
    private final SduInfo m_sduInfo;
    /**
     * Keyed by frame triggering and direction, so a triggering both sent and received by the ECU
     * has two entries; each holds the frame instances created for that pair.
     */
    private final LinkedHashMap<Pair<IFrameTriggering, CommunicationDirectionType>, LinkedList<AbstractFrameInstance>> m_ftsToFrameInsts;
    private final Collection<EthernetSocketInstance> m_socketInstances;
    /**
     * PDU instances created for each frame instance; frame-based queries reach them through
     * getPduInstancesOfFrameInstance.
     */
    private final LinkedHashMap<AbstractFrameInstance, LinkedList<AbstractPduInstance>> m_frameInstsToPduInsts;
    private final LinkedHashMap<EthernetSocketInstance, LinkedList<AbstractPduInstance>> m_socketInstsToPduInsts;
    /**
     * Maps a PDU instance to the NM user data PDU instance derived from it; a missing key means
     * there is no user data instance.
     */
    private final LinkedHashMap<AbstractPduInstance, NmUserDataPduInstance> m_pduInstsToNmUserDataPduInsts;
    private final Map<ICommunicationCluster, CanNmPduInstances> m_canNmPduInstances;
    private final Map<IFlexrayCluster, FrNmPduInstances> m_frNmPduInstances;
    private final Map<IEthernetPhysicalChannel, UdpNmNodeAndPduInstances> m_udpNmNodeAndPduInstances;
    /**
     * Key set of the N-PDU map built in the constructor; it feeds the receive filter in
     * getPduInstancesOfFrameTriggering.
     */
    private final Set<INPdu> m_nPdus;
    /**
     * Assigned once at the end of construction, after all other maps are filled; no other method
     * writes it.
     */
    private PduRUpperLayerTxFanoutInfo m_pduRUpperLayerTxFanoutInfo;

    public DatagramInstanceCollector(final IEcuInstance ecu, final ISystem sys,
            final INameMangler nm, final APIOperationStatus status) {
        m_ecu = ecu;
        m_sys = sys;
        m_nm = nm;
        m_status = status;

        // Channel and port info comes first, because later stages read its Rx PDUs, Rx signals,
        // gateway targets and PDU mapping lengths.
        m_channelPortInfo = ChannelPortInfoCollector.getChannelPortInfo(ecu, sys);
        // Sockets and frame instances need only the ECU, system and name mangler, but both must
        // exist before their PDU instances are created below.
        m_socketInstances = collectSocketInstances();
        m_ftsToFrameInsts = collectFrameInstances();
        // SDU instances and transport connections; the N-PDU step below takes this result as
        // input.
        m_sduInfo = SduInstanceCollector.collectConnectionsAndSduInstances(m_ecu,
                m_sys, m_nm, m_channelPortInfo, m_status);
        final LinkedHashMap<INPdu, LinkedList<SduInstance>> nPdus2SduInsts =
                NPduInstanceCollector.getNPdusOfEcuInstance(ecu, sys, m_sduInfo,
                        m_channelPortInfo, m_status);
        final PduInstCreationInfo pci = new PduInstCreationInfo(ecu,
                m_channelPortInfo, nPdus2SduInsts, nm, m_status);
        // Reads m_socketInstances, so it must come after collectSocketInstances.
        m_socketInstsToPduInsts = collectPduInstancesOfSocketInstances(pci);
        // A live key-set view of the N-PDU map, not a copy. It must be set before
        // getAllPduInstancesWithFrIfDuplicates runs later in this constructor, since that path
        // reads it through getPduInstancesOfFrameTriggering.
        m_nPdus = nPdus2SduInsts.keySet();
        // Reads m_ftsToFrameInsts, so it must follow collectFrameInstances.
        m_frameInstsToPduInsts = collectPduInstancesOfFrameInstances(pci);
        // Communication clusters mapped to the NM nodes of this ECU, merged across NM clusters;
        // the three NM grouping steps below share this map.
        final LinkedHashMap<ICommunicationCluster, Set<INmNode>> nmNodesOfClusters =
                getNmNodesOfCluster();
        // Receives the frame-to-PDU map itself, not a copy, together with the NM nodes; its CAN NM
        // result is one input of the NM user data step.
        m_canNmPduInstances = CanNmPduInstanceAdapter
                .extractCanNmRxPduInfoAndRemoveDuplicates(m_frameInstsToPduInsts,
                        nmNodesOfClusters);
        // Needs m_frameInstsToPduInsts filled; its fan-in sets are later read by
        // getAllPduInstances.
        m_frNmPduInstances = groupFrNmPdusInstances(nmNodesOfClusters);
        // Needs m_socketInstsToPduInsts filled, since UDP NM PDU instances are taken from the
        // sockets.
        m_udpNmNodeAndPduInstances = groupUdpNmPduInstances(nmNodesOfClusters);
        // Reads all three NM groupings, so it must follow them. The resulting map backs
        // getNmUserDataPduInstanceForPduInstance and the NM user data additions in the query
        // methods.
        m_pduInstsToNmUserDataPduInsts =
                NmUserDataPduInstanceCollector.createNmUserDataPduInstances(
                        m_canNmPduInstances, m_frNmPduInstances, m_udpNmNodeAndPduInstances,
                        new PncHelper(sys, ecu), m_channelPortInfo, m_ecu, m_sys, m_nm, m_status);
        // getAllPduInstances reads the FR NM groups, the NM user data map, m_nPdus and the SDU
        // info, so this call must come after all of them. The lower-layer fan-out map it yields is
        // used by getAllSignalPduInstances and getClustersAndVLANsForTxFanoutPduInstance.
        m_pduRUpperLayerTxFanoutInfo = PduRUpperLayerTxFanoutAdapter
                .getPduRUpperLayerTxFanoutInfo(getAllPduInstances(),
                        m_channelPortInfo, getAllPduInstancesWithFrIfDuplicates());
                        // Computed once here and handed to three of the resolver calls below, so
                        // they all work on the same list; the fan-out call above built its own.
                        final Collection<AbstractPduInstance> allPduInstsWithFrIfDuplicates =
                                getAllPduInstancesWithFrIfDuplicates();
                        // Name resolution runs only after every instance exists, over frame and
                        // socket PDU instances including those reached through several paths.
                        InstanceNameCollisionResolver.resolveCanLinPduInstNameCollisions(
                        allPduInstsWithFrIfDuplicates,
                        m_nm);
        // NM user data instances are not in the frame or socket lists, so their names are resolved
        // in a separate call.
        InstanceNameCollisionResolver.resolveCanLinPduInstNameCollisions(
                m_pduInstsToNmUserDataPduInsts.values(), m_nm);
        // A further resolver runs over the same list; this one takes no name mangler.
        InstanceNameCollisionResolver
                .resolveDaimlerdoIPPduInstNameCollisions(allPduInstsWithFrIfDuplicates);
        // The last resolver also works on this list, using the name mangler.
        InstanceNameCollisionResolver
                .resolveSocketPduInstContainerPduInstPduRLowerLayerTxFanoutSourcePduInstNamingCollisons(
                        allPduInstsWithFrIfDuplicates, m_nm);
    }

    public IEcuInstance getEcu() {
        return m_ecu;
    }

    public ISystem getSystem() {
        return m_sys;
    }

    /**
     * Collects all frame instances of the ECU instance.
     *
     * @return all frame instances of the ECU instance. Each frame instance
     *         generated from a {@link IFrameTriggering} is transmitted
     *         (Direction.OUT) and received (Direction.IN) by the ECU instance.
     *         This means that each {@link IFrameTriggering}, which is sent by
     *         this ECU instance and received by this instance has two
     *         {@link AbstractFrameInstance} objects in the result list (One
     *         with Direction.OUT, and one with Direction.IN).
     */
    private LinkedHashMap<Pair<IFrameTriggering, CommunicationDirectionType>, LinkedList<AbstractFrameInstance>>
            collectFrameInstances() {
        final LinkedHashMap<Pair<IFrameTriggering, CommunicationDirectionType>, LinkedList<AbstractFrameInstance>> ret =
                new LinkedHashMap<>();
        final Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs =
                FrameTriggeringCollector.getFrameTriggeringsOfECUInstance(m_ecu, m_sys);

        // Each triggering-direction pair gets its own new list with the frame instances created
        // for it, which may be empty.
        for (final Pair<IFrameTriggering, CommunicationDirectionType> ftDir : ftDirs) {
            final LinkedList<AbstractFrameInstance> value =
                    new LinkedList<>(InstanceCollector.createFrameInstancesOfFrameTriggering(
                            ftDir.getFirst(), ftDir.getLast(), m_nm, m_status));
            ret.put(ftDir, value);
        }
        return ret;
    }

    private LinkedHashMap<AbstractFrameInstance, LinkedList<AbstractPduInstance>>
            collectPduInstancesOfFrameInstances(
                    final PduInstCreationInfo pci) {
        final LinkedHashMap<AbstractFrameInstance, LinkedList<AbstractPduInstance>> ret =
                new LinkedHashMap<>();

        // Flattens the frame instances of all triggerings in map order, so the result keeps
        // triggering order and, within each triggering, creation order.
        final LinkedList<AbstractFrameInstance> allFrameInsts = new LinkedList<>();
        for (final LinkedList<AbstractFrameInstance> frmInstList : m_ftsToFrameInsts.values()) {
            allFrameInsts.addAll(frmInstList);
        }

        // Every frame instance becomes a key, even one with no PDU instances;
        // groupFrNmPdusInstances later iterates over these keys.
        for (final AbstractFrameInstance frmInst : allFrameInsts) {
            ret.put(frmInst, new LinkedList<>(
                    InstanceCollector.createPduInstancesOfFrameInstance(frmInst, pci)));
        }
        return ret;
    }

    private Collection<EthernetSocketInstance> collectSocketInstances() {
        return SocketInstanceCollector.createEthernetSocketsOfEcuInstance(m_ecu, m_sys, m_nm);
    }

    private LinkedHashMap<EthernetSocketInstance, LinkedList<AbstractPduInstance>>
            collectPduInstancesOfSocketInstances(
                    final PduInstCreationInfo pci) {
        final LinkedHashMap<EthernetSocketInstance, LinkedList<AbstractPduInstance>> ret =
                new LinkedHashMap<>();
        // Each collected socket becomes a key, even when no PDU instance is created for it;
        // getEthernetSockets later hides sockets whose list is empty.
        for (final EthernetSocketInstance socketInst : m_socketInstances) {
            ret.put(socketInst,
                    SocketInstanceCollector.createPduInstancesOfSocketInst(socketInst,
                            pci));
        }
        return ret;
    }

    public CanTpSduInstance getSduInstanceOfConnection(
            final ICanTpConnection connection) {
        return m_sduInfo.getSduInstanceOfConnection(connection);
    }

    public LinTpSduInstance getSduInstanceOfConnection(
            final ILinTpConnection connection) {
        return m_sduInfo.getSduInstanceOfConnection(connection);
    }

    public FrTpSduInstance getSduInstanceOfConnection(
            final IFlexrayTpConnection connection) {
        return m_sduInfo.getSduInstanceOfConnection(connection);
    }

    public FrTpSduInstance getReversedSduInstanceOfConnection(
            final IFlexrayTpConnection connection) {
        return m_sduInfo.getReversedSduInstanceOfConnection(connection);
    }

    public FrArTpSduInstance getSduInstanceOfConnection(
            final IFlexrayArTpConnection connection) {
        return m_sduInfo.getSduInstanceOfConnection(connection);
    }

    public FrArTpSduInstance getReversedSduInstanceOfConnection(
            final IFlexrayArTpConnection connection) {
        return m_sduInfo.getReversedSduInstanceOfConnection(connection);
    }

    public Collection<J1939TpSduInstance> getSduInstancesOfConnection(
            final IJ1939TpConnection connection) {
        return m_sduInfo.getSduInstancesOfConnection(connection);
    }

    /**
     * Linear search over all SDU instances for the first one whose PDU and physical channel are
     * the very objects of the triggering, compared by reference; returns null when none matches.
     */
    public SduInstance getSduInstanceOfPduTriggering(
            final IPduTriggering pduTrg) {
        SduInstance sduInstOfPduTrg = null;
        for (final SduInstance sduInst : m_sduInfo.m_allSduInstances) {
            if (sduInst.getPdu() == pduTrg.getIPdu()
                    && sduInst.getPhysicalChannel() == pduTrg.getPhysicalChannel()) {
                sduInstOfPduTrg = sduInst;
                break;
            }
        }
        return sduInstOfPduTrg;
    }

    public LinkedHashMap<ICanTpChannel, LinkedHashSet<ICanTpConnection>>
            getCanTpChannelConnectionsToExport() {
        return m_sduInfo.getCanTpChannelConnectionsToExport();
    }

    public LinkedList<ICanTpConnection> getCanTpConnectionsOfSduInstance(
            final CanTpSduInstance inst) {
        return m_sduInfo.getCanTpConnectionsOfSduInstance(inst);
    }

    /*
     * Collects *ALL* SduInstances of the ECUInstance, even SduInstances which
     * are not mapped to a frame, together with their authenticated
     * SduInstances.
     */
    public LinkedHashSet<SduInstance> getAllSduInstances() {
        // Starts with every SDU instance, then adds each one's authenticated SDU instance. The set
        // keeps first-seen order and skips an authenticated instance that is already listed.
        final LinkedHashSet<SduInstance> ret =
                new LinkedHashSet<>(m_sduInfo.m_allSduInstances);

        for (final SduInstance sduInstance : m_sduInfo.m_allSduInstances) {
            final SduInstance authSduInstance =
                    sduInstance.getAuthenticatedSduInstance();
            if (authSduInstance != null) {
                ret.add(authSduInstance);
            }
        }

        return ret;
    }

    /*
     * Collects all sender (Direction.OUT) PduInstances and the receiver
     * (Direction.IN) PduInstances of the given received PDUs of a frame
     * triggering and direction.
     */
    public Collection<AbstractPduInstance> getPduInstancesOfFrameTriggering(
            final IFrameTriggering ft,
            final CommunicationDirectionType dir, final Set<IPdu> rxPdusofChn) {
        // An unknown triggering-direction pair yields no frame instances and so an empty result.
        final Collection<AbstractFrameInstance> frameInsts =
                getFrameInstancesOfFTDir(new Pair<>(ft, dir));
        // The receive filter is built from the caller's Rx PDUs of the channel together with the
        // ECU's N-PDU set gathered in the constructor.
        return AbstractInstanceFilter.apply(
                KeepTxAndGivenRx.forIPdusAndNPdus(rxPdusofChn, m_nPdus),
                getPduInstancesOfFrameInstances(frameInsts));
    }

    /**
     * Assembles all PDU instances that are sent or received by the ECU, either
     * by frames or by Ethernet socket connections, except destination PDUs of
     * PDU gateway mappings, and maps them to their signal instances.
     *
     * @return a map of the assembled PDU instances as the keys to lists of
     *         their respective signal instances as the mapped values
     */
    public LinkedHashMap<AbstractPduInstance, List<SignalInstance>>
            getAllSignalPduInstances() {
        // One filter instance serves all three loops below; it drops gateway routing destination
        // PDU instances, including sub PDUs under tx fan-out containers.
        GwRoutingPathDestPduFilter f = new GwRoutingPathDestPduFilter(
                m_channelPortInfo, m_pduRUpperLayerTxFanoutInfo
                        .getLowerLayerFanoutPduInstsToClusterAndVLANMap());
        final LinkedHashMap<AbstractPduInstance, List<SignalInstance>> allEcuPduInstances =
                new LinkedHashMap<>();
        // Each frame triggering and direction is processed with the Rx PDUs and Rx signals of its
        // own physical channel.
        for (final Pair<IFrameTriggering, CommunicationDirectionType> frameTrgDir : m_ftsToFrameInsts
                .keySet()) {
            final IPhysicalChannel chn = frameTrgDir.getFirst().getPhysicalChannel();
            final Set<IPdu> rxPdusOfChn =
                    m_channelPortInfo.getRxPdusOfChannel(chn);
            final Set<IIdentifiable> rxSignalsOfChn =
                    m_channelPortInfo.getRxSignalsOfChannel(chn);
            final Map<AbstractPduInstance, List<SignalInstance>> pduInstLst =
                    getPduAndSignalInstancesOfEcuInstAndFTDir(frameTrgDir,
                            rxPdusOfChn, rxSignalsOfChn);

            // Only keys passing the gateway filter are copied with their signal lists; a PDU
            // instance already present from an earlier triggering has its list replaced.
            for (final AbstractPduInstance pduInst : AbstractInstanceFilter
                    .apply(f, pduInstLst.keySet())) {
                allEcuPduInstances.put(pduInst, pduInstLst.get(pduInst));
            }

        }

        // Socket PDU instances go through the same gateway filter, using the socket's physical
        // channel for the Rx sets.
        for (final EthernetSocketInstance socketInst : m_socketInstances) {
            final IPhysicalChannel chn = socketInst.getPhysicalChannel();
            final Set<IPdu> rxPdusOfChn =
                    m_channelPortInfo.getRxPdusOfChannel(chn);
            final Set<IIdentifiable> rxSignalsOfChn =
                    m_channelPortInfo.getRxSignalsOfChannel(chn);
            final Map<AbstractPduInstance, List<SignalInstance>> pduInstLst =
                    getPduAndSignalInstancesOfEcuInstAndSocket(socketInst,
                            rxPdusOfChn, rxSignalsOfChn);
            for (final AbstractPduInstance pduInst : AbstractInstanceFilter
                    .apply(f, pduInstLst.keySet())) {
                allEcuPduInstances.put(pduInst, pduInstLst.get(pduInst));
            }
        }

        // Duplicate removal runs before the tx fan-out filter. Both see only the keys, and the
        // signal lists are looked up again from the unfiltered map.
        final Collection<AbstractPduInstance> pduInstsWithoutDuplicatesAndTxFanOutInstances =
                AbstractInstanceFilter.apply(new TxFanOutFilter(),
                        filterPduInstanceDuplicates(allEcuPduInstances.keySet()));
        final LinkedHashMap<AbstractPduInstance, List<SignalInstance>> allEcuPduInstancesFiltered =
                new LinkedHashMap<>();
        // Rebuilds the map in the order the filters returned, keeping each instance's original
        // signal list.
        for (final AbstractPduInstance filteredPduInst : pduInstsWithoutDuplicatesAndTxFanOutInstances) {
            allEcuPduInstancesFiltered.put(filteredPduInst,
                    allEcuPduInstances.get(filteredPduInst));
        }

        // Locally sent or received signal SDU instances are added last and skip the duplicate and
        // tx fan-out filters. Each one gets fresh signal instances created from its channel's Rx
        // signals.
        for (final AbstractPduInstance comSignalSduInstance : getLocallySentReceivedComSignalSduInstances(f)) {
            final IPhysicalChannel chn = comSignalSduInstance.getPhysicalChannel();

            final Collection<SignalInstance> sigInsts = SignalInstanceCollector
                    .createSignalInstancesOfPduInstances(
                            Arrays.asList(comSignalSduInstance),
                            m_channelPortInfo.getRxSignalsOfChannel(chn), m_nm, m_status);

            // Passing no NM user data instances means an SDU instance without signal instances
            // adds no entry; an instance already in the map has its list replaced.
            allEcuPduInstancesFiltered
                    .putAll(mapPduInstsToSigInsts(sigInsts, Collections.emptyList()));
        }

        return allEcuPduInstancesFiltered;
    }

    @SuppressWarnings("unchecked")
    private Collection<AbstractPduInstance> getLocallySentReceivedComSignalSduInstances(
            final GwRoutingPathDestPduFilter f) {
        // A set, so a child PDU instance shared by two SDU instances is collected only once.
        final LinkedHashSet<AbstractPduInstance> sduInstsAndChildren =
                new LinkedHashSet<>();
        // An SDU instance whose PDU is itself a signal I-PDU is taken directly; any other SDU
        // instance contributes all its child PDU instances instead.
        for (final AbstractPduInstance sduInstance : m_sduInfo.m_allSduInstances) {
            if (sduInstance.getPdu() instanceof IISignalIPdu) {
                sduInstsAndChildren.add(sduInstance);
            } else {
                sduInstsAndChildren.addAll(sduInstance.getAllChildPduInstances());
            }
        }
        // Keeps only candidates that pass the gateway filter and carry a signal I-PDU, so
        // non-signal children gathered above are dropped here.
        return AbstractInstanceFilter.apply(
                and(f, new AbstractInstanceFilter<AbstractPduInstance>() {
                    @Override
                    public boolean retainInst(final AbstractPduInstance inst) {
                        return inst.getPdu() instanceof IISignalIPdu;
                    }
                }), sduInstsAndChildren);
    }

    /**
     * Collects the PDU instances of the given frame triggering and direction,
     * including their NM user data PDU instances, and maps them to their
     * signal instances. Multiple assignments of the same signal to the same
     * frame are reported.
     */
    private Map<AbstractPduInstance, List<SignalInstance>>
            getPduAndSignalInstancesOfEcuInstAndFTDir(
                    final Pair<IFrameTriggering, CommunicationDirectionType> frameTrgDir,
                    final Set<IPdu> rxPdusOfChn,
                    final Set<IIdentifiable> rxSignalsOfChn) {
        final Collection<AbstractFrameInstance> frmInsts =
                getFrameInstancesOfFTDir(frameTrgDir);
        // Keeps the instances that KeepTxAndGivenRx admits for the channel's Rx PDUs. Unlike
        // getPduInstancesOfFrameTriggering, no N-PDU set is passed.
        final Collection<AbstractPduInstance> pduInstances = AbstractInstanceFilter
                .apply(KeepTxAndGivenRx.forIPdus(rxPdusOfChn),
                        getPduInstancesOfFrameInstances(frmInsts));

        // Crypto payload instances are removed before signal creation, while the NM user data
        // lookup below still uses the unfiltered list.
        final LinkedHashSet<AbstractPduInstance> pduInstancesIncludingUserDataNmPdus =
                new LinkedHashSet<>(AbstractInstanceFilter.apply(
                        FILTER_CRYPTO_PAYLOAD_INSTANCES, pduInstances));
        final Collection<NmUserDataPduInstance> nmUserDataPduInstances =
                getNmUserDataPduInstancesForPduInstances(pduInstances);
        pduInstancesIncludingUserDataNmPdus.addAll(nmUserDataPduInstances);

        final Collection<SignalInstance> sigInsts = SignalInstanceCollector
                .createSignalInstancesOfPduInstances(
                        pduInstancesIncludingUserDataNmPdus,
                        rxSignalsOfChn, m_nm, m_status);
        // Reports repeated signals per frame instance into the shared status; the signal instances
        // are returned unchanged either way.
        checkForSameSignalMultipleTimesInSameFrame(sigInsts, m_status);
        return mapPduInstsToSigInsts(sigInsts, nmUserDataPduInstances);
    }

    /**
     * Returns all {@link AbstractPduInstance}s which are associated with the
     * passed {@link EthernetSocketInstance}.
     */
    public Collection<AbstractPduInstance> getPduInstancesOfEthernetSocketInstance(
            final EthernetSocketInstance socketInst) {
        // Returns a copy, so callers cannot change the stored list; the socket passed in must be
        // one of the collected sockets.
        return new ArrayList<>(m_socketInstsToPduInsts.get(socketInst));
    }

    private static void checkForSameSignalMultipleTimesInSameFrame(
            final Collection<SignalInstance> sigInsts,
            final APIOperationStatus status) {
        // Each key pairs a signal or signal group short name with the frame instance of its PDU;
        // only membership is used.
        final HashSet<Pair<String, AbstractFrameInstance>> pduSigs = new LinkedHashSet<>();
        for (final SignalInstance sigInst : sigInsts) {
            final IISignalToIPduMapping spm = sigInst.getISignalToIPdumapping();
            // A mapping carries either a signal or a signal group; the signal is used when set,
            // and its short name goes into the key.
            final Object o = (spm.getISignal() != null) ? spm.getISignal()
                    : spm.getISignalGroup();
            final AbstractPduInstance pi = sigInst.getPduInstance();
            final Pair<String, AbstractFrameInstance> sigNameAndFrameInst =
                    new Pair<>(((IIdentifiable) o).getShortName(), pi.getFrameInstance());
            // The first sighting records the pair, and each further sighting adds one status
            // entry. So a signal mapped three times into one frame instance yields two reports.
            if (!pduSigs.contains(sigNameAndFrameInst)) {
                pduSigs.add(sigNameAndFrameInst);
            } else {
                // The frame instance may hold no frame; the report then uses a placeholder name
                // instead.
                IFrame frm = pi.getFrameInstance().getFrame();
                String frameName = "<unknown>";
                if (frm != null) {
                    frameName = frm.getShortName();
                }
                status.addStatus(InternalCollectorOperationStatus
                        .SAME_SIG_MULTIPLY_ASSIGNED(((IIdentifiable) o).getShortName(),
                                frameName));
            }
        }
    }

    /**
     * Collects the PDU instances of the given socket instance, including their
     * NM user data PDU instances, and maps them to their signal instances.
     */
    private Map<AbstractPduInstance, List<SignalInstance>>
            getPduAndSignalInstancesOfEcuInstAndSocket(
                    final EthernetSocketInstance socketInst,
                    final Set<IPdu> rxIPdusOfChn,
                    final Set<IIdentifiable> rxSignalsOfChn) {
        // The socket path filters with KeepGivenRxAndAllTx built from the channel's Rx I-PDUs and,
        // unlike the frame path, runs no repeated-signal check.
        final PduInstanceFilter.KeepGivenRxAndAllTx filter =
                new PduInstanceFilter.KeepGivenRxAndAllTx(rxIPdusOfChn);

        final Collection<AbstractPduInstance> pduInsts = AbstractInstanceFilter
                .apply(filter, m_socketInstsToPduInsts.get(socketInst));
        final LinkedHashSet<AbstractPduInstance> pduInstancesIncludingUserDataNmPdus =
                new LinkedHashSet<>(AbstractInstanceFilter.apply(FILTER_CRYPTO_PAYLOAD_INSTANCES,
                        pduInsts));
        final Collection<NmUserDataPduInstance> nmUserDataPduInstances =
                getNmUserDataPduInstancesForPduInstances(pduInsts);
        pduInstancesIncludingUserDataNmPdus.addAll(nmUserDataPduInstances);
        final Collection<SignalInstance> sigInsts =
                SignalInstanceCollector.createSignalInstancesOfPduInstances(
                        pduInstancesIncludingUserDataNmPdus,
                        rxSignalsOfChn, m_nm, m_status);
        // Outgoing NM user data instances without signals still appear in the result with an empty
        // list.
        return mapPduInstsToSigInsts(sigInsts, nmUserDataPduInstances);
    }

    /**
     * Groups signal instances by their PDU instance in first-seen order, each list in signal
     * order. Example: signals s1 in P1, s2 in P2 and s3 in P1 give P1 → [s1, s3] and P2 → [s2].
     */
    private Map<AbstractPduInstance, List<SignalInstance>>
            mapPduInstsToSigInsts(
                    final Collection<SignalInstance> sigInsts,
                    final Collection<NmUserDataPduInstance> nmUserDataPduInstances) {
        final Map<AbstractPduInstance, List<SignalInstance>> ret =
                new LinkedHashMap<>();
        for (final SignalInstance sigInst : sigInsts) {
            final AbstractPduInstance pduInst = sigInst.getPduInstance();
            final List<SignalInstance> sigInstList;
            if (ret.containsKey(pduInst)) {
                sigInstList = ret.get(pduInst);
            } else {
                sigInstList = new LinkedList<>();
                ret.put(pduInst, sigInstList);
            }
            sigInstList.add(sigInst);
        }

        // Add sent NM user data PDUs without signal instances to result map
        for (final NmUserDataPduInstance nmUserDataPduInst : nmUserDataPduInstances) {
            // Only outgoing NM user data instances without signals get an entry, holding an
            // immutable empty list; received ones without signals are left out.
            if (!ret.containsKey(nmUserDataPduInst)
                    && nmUserDataPduInst.getDirection() == CommunicationDirectionType.OUT) {
                final List<SignalInstance> noNmUserDataSignalInsts = Collections.emptyList();
                ret.put(nmUserDataPduInst, noNmUserDataSignalInsts);
            }
        }

        return ret;
    }

    public Collection<AbstractFrameInstance>
            getFrameInstancesOfFrameTriggering(final IFrameTriggering ft,
                    final CommunicationDirectionType dir) {
        return getFrameInstancesOfFTDir(new Pair<>(ft, dir));
    }

    /**
     * Returns only sockets that carry at least one PDU instance.
     */
    public Collection<EthernetSocketInstance> getEthernetSockets() {
        return AbstractInstanceFilter.apply(
                new AbstractInstanceFilter<EthernetSocketInstance>() {
                    @Override
                    public boolean retainInst(final EthernetSocketInstance inst) {
                        return m_socketInstsToPduInsts.containsKey(inst) &&
                                !m_socketInstsToPduInsts.get(inst).isEmpty();
                    }
                }, m_socketInstances);
    }

    /**
     * Returns frame and socket PDU instances with duplicates removed and non fan-in FlexRay NM
     * instances dropped. The NM user data instances of the survivors come next, then every SDU
     * instance with its authenticated one. The constructor calls this, so the FR NM groups and the
     * NM user data map must already be filled.
     */
    public Collection<AbstractPduInstance> getAllPduInstances() {
        final Collection<AbstractPduInstance> pduInstsWithFrIfDuplicates =
                getAllPduInstancesWithFrIfDuplicates();

        final Set<AbstractPduInstance> frNmPduFanInInsts =
                getAllFrNmFanInPduInstances();

        final AbstractInstanceFilter<AbstractPduInstance> filterFrNmFanInPdus =
                new AbstractInstanceFilter<AbstractPduInstance>() {
                    @Override
                    public boolean retainInst(final AbstractPduInstance inst) {
                        // Only NM PDUs on a FlexRay cluster are tested; they survive only when
                        // listed as fan-in instances of some FlexRay NM group.
                        if (inst.getPdu() instanceof INmPdu
                                && inst.getCommunicationCluster() instanceof IFlexrayCluster) {
                            return frNmPduFanInInsts.contains(inst);
                        }
                        /* only filter FR Nm PDU Fan In Instances */
                        return true;
                    }
                };

        final Collection<AbstractPduInstance> ret = AbstractInstanceFilter
                .apply(filterFrNmFanInPdus,
                        filterPduInstanceDuplicates(pduInstsWithFrIfDuplicates));

        // NM user data instances are looked up only for the instances that passed both filters
        // above.
        ret.addAll(getNmUserDataPduInstancesForPduInstances(ret));
        ret.addAll(getAllSduInstances());
        return ret;
    }

    /**
     * Filters out duplicated pdu instances and sub pdu instances of container
     * pdu instances that were filtered out as duplicates.
     *
     * @param srcPduInsts
     *            source pdu instances collection which will be filtered
     * @return collection of PduInstance that is filtered from srcPduInsts
     */
    private Collection<AbstractPduInstance>
            filterPduInstanceDuplicates(
                    final Collection<AbstractPduInstance> srcPduInsts) {
        // Container PDU instances that survive duplicate removal, computed over every frame and
        // socket PDU instance, not only the given ones.
        @SuppressWarnings("unchecked")
        final AbstractInstanceFilter<AbstractPduInstance> tmp =
                and(new ClassFilter(ContainerPduInstance.class),
                        new FilterPduInstanceDuplicates());

        final Set<AbstractPduInstance> containerPduInsts =
                new LinkedHashSet<>(AbstractInstanceFilter.apply(tmp,
                        getAllPduInstancesWithFrIfDuplicates()));
        // A sub PDU instance is kept only when its direct container survived above; every instance
        // must also pass duplicate removal.
        @SuppressWarnings("unchecked")
        final AbstractInstanceFilter<AbstractPduInstance> tmp2 =
                and(new AbstractInstanceFilter<AbstractPduInstance>() {
                    @Override
                    public boolean retainInst(final AbstractPduInstance inst) {
                        if (inst.getContainment() instanceof ContainerPduContainment) {
                            return isSubPduOfAnyContainerPduInstance(
                                    /*
                                     * note that this check is true for subPdus
                                     * of all nested layers (not only first
                                     * nested layer) because
                                     * containerPduInsts were already filtered
                                     * for the duplicated Pdu instances
                                     */
                                    inst,
                                    containerPduInsts);
                        }
                        return true;
                    }

                    private boolean isSubPduOfAnyContainerPduInstance(
                            final AbstractPduInstance inst,
                            final Set<AbstractPduInstance> contPduInsts) {
                        return contPduInsts.contains(inst.getContainerPduInstance());
                    }
                }, new FilterPduInstanceDuplicates());

        // Example: if container C2 is dropped as a duplicate of C1, every sub PDU instance inside
        // C2 is dropped too, while C1's sub PDU instances remain unless they are duplicates
        // themselves.
        return AbstractInstanceFilter.apply(tmp2, srcPduInsts);
    }

    /**
     * Frame-based instances are filtered by each channel's Rx PDUs and the N-PDU set; socket-based
     * ones are added in full. Nothing is deduplicated here, so repeated instances are left to the
     * callers' duplicate filters.
     */
    private Collection<AbstractPduInstance>
            getAllPduInstancesWithFrIfDuplicates() {
        final Collection<AbstractPduInstance> ret =
                new LinkedList<>();
        for (final Pair<IFrameTriggering, CommunicationDirectionType> ftDir : m_ftsToFrameInsts
                .keySet()) {
            ret.addAll(getPduInstancesOfFrameTriggering(ftDir.getFirst(),
                    ftDir.getLast(),
                    m_channelPortInfo
                            .getRxPdusOfChannel(ftDir.getFirst().getPhysicalChannel())));
        }

        for (final EthernetSocketInstance socketInst : m_socketInstances) {
            ret.addAll(getPduInstancesOfEthernetSocketInstance(socketInst));
        }
        return ret;
    }

    /**
     * Returns the stored list itself, not a copy, or an immutable empty list when the pair is
     * unknown.
     */
    private Collection<AbstractFrameInstance>
            getFrameInstancesOfFTDir(
                    final Pair<IFrameTriggering, CommunicationDirectionType> ftDir) {
        Collection<AbstractFrameInstance> ret = Collections.emptyList();
        if (m_ftsToFrameInsts.containsKey(ftDir)) {
            ret = m_ftsToFrameInsts.get(ftDir);
        }
        return ret;
    }

    /**
     * Same lookup rule for frame instances: the stored list itself, or an immutable empty list for
     * an unknown frame instance.
     */
    private Collection<AbstractPduInstance>
            getPduInstancesOfFrameInstance(final AbstractFrameInstance frmInst) {
        Collection<AbstractPduInstance> ret = Collections.emptyList();
        if (m_frameInstsToPduInsts.containsKey(frmInst)) {
            ret = m_frameInstsToPduInsts.get(frmInst);
        }
        return ret;
    }

    private Collection<AbstractPduInstance>
            getPduInstancesOfFrameInstances(
                    final Collection<AbstractFrameInstance> frmInsts) {
        final Collection<AbstractPduInstance> ret = new LinkedList<>();
        for (final AbstractFrameInstance frmInst : frmInsts) {
            ret.addAll(getPduInstancesOfFrameInstance(frmInst));
        }
        return ret;
    }

    /**
     * Skips instances without an NM user data entry; the result follows input order.
     */
    private Collection<NmUserDataPduInstance>
            getNmUserDataPduInstancesForPduInstances(
                    final Collection<AbstractPduInstance> pduInsts) {
        final LinkedList<NmUserDataPduInstance> ret = new LinkedList<>();
        for (final AbstractPduInstance pduInst : pduInsts) {
            final NmUserDataPduInstance nmUserDataPduInst =
                    getNmUserDataPduInstanceForPduInstance(pduInst);
            if (nmUserDataPduInst != null) {
                ret.add(nmUserDataPduInst);
            }
        }
        return ret;
    }

    /**
     * Returns null when the PDU instance has no NM user data instance.
     */
    public NmUserDataPduInstance getNmUserDataPduInstanceForPduInstance(
            final AbstractPduInstance pduInst) {
        return m_pduInstsToNmUserDataPduInsts.get(pduInst);
    }

    /**
     * Returns an empty set when the instance is not a lower-layer tx fan-out PDU instance;
     * otherwise returns the stored set itself.
     */
    public Set<IEntity> getClustersAndVLANsForTxFanoutPduInstance(final AbstractPduInstance pduInstance) {
        Set<IEntity> ret = Collections.emptySet();
        if (m_pduRUpperLayerTxFanoutInfo.getLowerLayerFanoutPduInstsToClusterAndVLANMap().containsKey(pduInstance)) {
            ret = m_pduRUpperLayerTxFanoutInfo
                    .getLowerLayerFanoutPduInstsToClusterAndVLANMap()
                    .get(pduInstance);
        }
        return ret;
    }

    /**
     * Get the length in Bytes of the PDU contained in the PDU instance, or the
     * PduMaxLength of its GatewayPduMapping if that is greater.
     */
    @SuppressWarnings("null")
    public Optional<Long> getPduLengthBytes(final AbstractPduInstance pduInst) {
        // Starts from the PDU's declared length, or null when the PDU marks its length as invalid.
        Long tmpPduLenBytes = getPduLengthBytes(pduInst.getPdu());

        // For NM user data instances, the non user data area is subtracted. Example: PDU length 8
        // with non user data length 2 gives 6; length 1 with 2 gives null, and so does a missing
        // value on either side.
        if (pduInst instanceof NmUserDataPduInstance) {
            final Long nmNonUserDataArea =
                    ((NmUserDataPduInstance) pduInst).getNonUserDataLengthBytes();

            if ((nmNonUserDataArea != null) && (tmpPduLenBytes != null)) {
                final long nonUserDataArea = nmNonUserDataArea.longValue();
                final long pduLengthBytes = tmpPduLenBytes.longValue();

                if (pduLengthBytes >= nonUserDataArea) {
                    tmpPduLenBytes = Long.valueOf(pduLengthBytes - nonUserDataArea);
                } else {
                    tmpPduLenBytes = null;
                }
            } else {
                tmpPduLenBytes = null;
            }
        }

        // A null length becomes empty, so the gateway mapping maximum alone then decides the
        // result.
        final Optional<Long> pduLenBytesOpt = Optional.ofNullable(tmpPduLenBytes);

        final Optional<Long> pduGwMappingMaxLenBytes =
                getPduMaxLenFromGatewayPduMapping(pduInst);

        // Example: length 6 with mapping maximum 16 gives 16; length 8 with no mapping gives 8;
        // both absent gives empty.
        return max(pduLenBytesOpt, pduGwMappingMaxLenBytes);
    }

    /**
     * Get PduMaxLength from the GatewayPduMapping of the PDU, direction and
     * physical channel of the PDU instance.
     */
    public Optional<Long> getPduMaxLenFromGatewayPduMapping(
            final AbstractPduInstance inst) {
        return m_channelPortInfo.getPduMappingPduMaxLengthForPduAndDirOnChannel(
                inst.getPdu(), inst.getDirection(), inst.getPhysicalChannel());
    }

    /**
     * Returns whichever Optional holds the larger value. An absent value is compared as
     * Long.MIN_VALUE, so any present value wins, even 0, and on a tie, including both absent, the
     * second argument is returned.
     */
    private Optional<Long> max(final Optional<Long> first,
            final Optional<Long> last) {
        final Long invalidPduLen = Long.MIN_VALUE;
        final long compFirst = first.orElse(invalidPduLen).longValue();
        final long compLast = last.orElse(invalidPduLen).longValue();
        return (compFirst > compLast) ? first : last;
    }

    private Long getPduLengthBytes(final IPdu pdu) {
        // A PDU whose length is marked invalid gives null rather than its stored length.
        return pdu.isLengthValid() ? Long.valueOf(pdu.getLength()) : null;
    }

    /**
     * Gathers the instances of every frame instance whose PDU is an NM PDU, on any bus type, and
     * lets the FlexRay NM adapter group them per cluster using the NM nodes map.
     */
    private Map<IFlexrayCluster, FrNmPduInstances> groupFrNmPdusInstances(
            final LinkedHashMap<ICommunicationCluster, Set<INmNode>> nmNodesOfClusters) {
        final Collection<AbstractPduInstance> nmPduInstances = new LinkedList<>();
        for (final AbstractFrameInstance frmInst : m_frameInstsToPduInsts.keySet()) {
            nmPduInstances.addAll(AbstractInstanceFilter
                    .apply(new AbstractInstanceFilter<AbstractPduInstance>() {
                        @Override
                        public boolean retainInst(final AbstractPduInstance inst) {
                            return inst.getPdu() instanceof INmPdu;
                        }
                    }, getPduInstancesOfFrameInstance(frmInst)));
        }
        return FrNmPduInstanceAdapter.groupFrNmPdusInstances(nmPduInstances,
                nmNodesOfClusters);
    }

    /**
     * Gathers every socket PDU instance, keeps the NM PDU ones and lets the UDP NM adapter group
     * them per Ethernet physical channel with the NM nodes map.
     */
    private Map<IEthernetPhysicalChannel, UdpNmNodeAndPduInstances> groupUdpNmPduInstances(
            final LinkedHashMap<ICommunicationCluster, Set<INmNode>> nmNodesOfClusters) {

        final Collection<AbstractPduInstance> ethernetPduInsts = new LinkedList<>();

        final AbstractInstanceFilter<AbstractPduInstance> udpNmPduInstFilter =
                new AbstractInstanceFilter<AbstractPduInstance>() {
                    @Override
                    public boolean retainInst(final AbstractPduInstance inst) {
                        return inst.getPdu() instanceof INmPdu;
                    }
                };

        for (final LinkedList<AbstractPduInstance> socketPduInsts : m_socketInstsToPduInsts.values()) {
            for (final AbstractPduInstance socketPduInst : socketPduInsts) {
                ethernetPduInsts.add(socketPduInst);
            }
        }

        return UdpNmPduInstanceAdapter.groupUdpNmPduInstances(
                AbstractInstanceFilter.apply(udpNmPduInstFilter, ethernetPduInsts),
                nmNodesOfClusters);
    }

    /**
     * Union of the fan-in instances of all FlexRay NM groups; getAllPduInstances keeps only these
     * among the FlexRay NM PDU instances.
     */
    private Set<AbstractPduInstance> getAllFrNmFanInPduInstances() {
        final Set<AbstractPduInstance> ret = new LinkedHashSet<>();
        for (final FrNmPduInstances frnmPduInsts : m_frNmPduInstances.values()) {
            ret.addAll(frnmPduInsts.getFanInPduInstances());
        }
        return ret;
    }

    /**
     * Returns null when the cluster has no FlexRay NM group.
     */
    public FrNmPduInstances getFrNmPduInstancesForCluster(
            final IFlexrayCluster clst) {
        return m_frNmPduInstances.get(clst);
    }

    /**
     * Returns null when the cluster has no CAN NM entry.
     */
    public CanNmPduInstances getCanNmPduInstancesForCluster(
            final IAbstractCanCluster clst) {
        return m_canNmPduInstances.get(clst);
    }

    /**
     * Returns null when the channel has no UDP NM entry.
     */
    public UdpNmNodeAndPduInstances getUdpNmNodeAndPduInstsForVLAN(
            final IEthernetPhysicalChannel chn) {
        return m_udpNmNodeAndPduInstances.get(chn);
    }

    /**
     * Clusters that carry at least one NM user data instance, in map order and without repeats.
     */
    private LinkedHashSet<ICommunicationCluster> getClustersOfUserDataPduInsts() {
        final LinkedHashSet<ICommunicationCluster> ret = new LinkedHashSet<>();
        for (final NmUserDataPduInstance nmUserDataPduInst : m_pduInstsToNmUserDataPduInsts.values()) {
            ret.add(nmUserDataPduInst.getCommunicationCluster());
        }
        return ret;
    }

    /**
     * True when any NM user data instance lies on a cluster that is an instance of the given
     * cluster type, for example IFlexrayCluster.class.
     */
    public boolean isNmUserDataSupportRequiredForBusType(
            final Class<? extends ICommunicationCluster> clazz) {
        final LinkedHashSet<ICommunicationCluster> allClsts =
                getClustersOfUserDataPduInsts();
        final Collection<ICommunicationCluster> clstsOfBusType = AbstractInstanceFilter.apply(
                new AbstractInstanceFilter<ICommunicationCluster>() {
                    @Override
                    public boolean retainInst(final ICommunicationCluster inst) {
                        return clazz.isInstance(inst);
                    }
                },
                allClsts);
        return !clstsOfBusType.isEmpty();
    }

    /**
     * Several NM clusters can map to one communication cluster; their node sets are merged under
     * that cluster.
     */
    private LinkedHashMap<ICommunicationCluster, Set<INmNode>> getNmNodesOfCluster() {
        final LinkedHashMap<ICommunicationCluster, Set<INmNode>> ret = new LinkedHashMap<>();
        final LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> nmClstsToNmNodes =
                NmInfoCollector.getNmClustersAndNodesOfEcuInstance(m_ecu, m_sys,
                        NmInfoCollector.ALL_BUS_TYPES);
        for (final INmCluster nmClst : nmClstsToNmNodes.keySet()) {
            final ICommunicationCluster clst =
                    NmInfoCollector.getCommunicationClusterOfNmCluster(nmClst);
            // The first NM cluster's node set is stored as it is, so merging a later NM cluster
            // adds into that same set object from the collector's result.
            if (ret.containsKey(clst)) {
                ret.get(clst).addAll(nmClstsToNmNodes.get(nmClst));
            } else {
                ret.put(clst, nmClstsToNmNodes.get(nmClst));
            }
        }
        return ret;
    }

    /**
     * Returns the fan-out info built at the end of construction; the caller shares this object
     * rather than a copy.
     */
    public PduRUpperLayerTxFanoutInfo getPduRUpperLayerTxFanoutInfo() {
        return m_pduRUpperLayerTxFanoutInfo;
    }

}
