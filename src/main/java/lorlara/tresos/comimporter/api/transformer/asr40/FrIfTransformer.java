/*
 * Builds the FrIf configuration from the FlexRay clusters that one ECU instance is connected to in
 * a system model. doTransform reports a status and stops when there is no cluster. Otherwise it
 * creates one FrIfConfig container and one shared context, then walks cluster → controller → frame
 * triggering. Each cluster gets its timing parameters and enumerations; each controller gets its
 * frame triggerings, the frame structures they reference, the FrIfPdu containers and the
 * PDU-in-frame entries. The context's maps carry deduplication across all clusters and controllers
 * of the call. Problems in the model are reported through addStatus or m_status rather than
 * thrown.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FlexrayFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstanceIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.FrNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.FrIfModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.instancefilter.asr40.DefaultPduInstanceComparator;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.FlexRayInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.FlexRayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GatewayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IfUpperLayerPduHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication.IFlexrayFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFramePort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Transforms the FlexRay communication of an ECU instance into the FrIf configuration.
 */
public class FrIfTransformer extends AbstractV2ComTransformer {

    /**
     * Values written to FrIfChannel; FRIFCHANNEL_AB is produced only by getChannelParamForFt, for
     * a static slot that is merged across both channels.
     */
    private static final String FRIFCHANNEL_B  = "FRIF_CHANNEL_B";
    private static final String FRIFCHANNEL_A  = "FRIF_CHANNEL_A";
    private static final String FRIFCHANNEL_AB = "FRIF_CHANNEL_AB";

    /**
     * Created once per doTransform call and passed down to every cluster and controller, so its
     * lists and maps deduplicate across the whole ECU, not per cluster.
     */
    private static class FrIfTransformerContext {
        public final DCtxt frameStructList;
        public final DCtxt pduList;
        public final DCtxt clusterList;
        /**
         * Maps a frame instance name to the FrIfPdusInFrame list of its frame structure, not to
         * the structure itself. It is filled in exportFTsAndFramesForPduInsts and read in
         * exportPdusInFrame.
         */
        public final LinkedHashMap<String, DCtxt> frameInstMap;
        /**
         * Ordered by DefaultPduInstanceComparator, so instances the comparator rates equal share
         * one FrIfPdu container whatever equals says.
         */
        public final TreeMap<AbstractPduInstance, DCtxt> pduInstMap;
        /**
         * Keyed by "frameInstanceName/pduContainerShortName" so the same PDU is placed only once
         * in a given frame structure.
         */
        public final LinkedHashMap<String, DCtxt> pduInFrameMap;

        public FrIfTransformerContext(DCtxt frIfConfig) {
            frameStructList = frIfConfig.ctr.nsAddCtrLst("FrIfFrameStructure");
            pduList = frIfConfig.ctr.nsAddCtrLst("FrIfPdu");
            clusterList = frIfConfig.ctr.nsAddCtrLst("FrIfCluster");
            frameInstMap = new LinkedHashMap<String, DCtxt>();
            pduInstMap = new TreeMap<AbstractPduInstance, DCtxt>(DefaultPduInstanceComparator.INSTANCE);
            pduInFrameMap = new LinkedHashMap<String, DCtxt>();
        }

        /**
         * Returns null when the instance has no container yet; getOrCreatePduCtr uses this to
         * decide whether to create one.
         */
        public DCtxt getExportedPduInstContainer(AbstractPduInstance dupInst) {
            return pduInstMap.get(dupInst);
        }

        public void addExportedPduInstContainer(AbstractPduInstance dupInst, DCtxt container) {
            pduInstMap.put(dupInst, container);
        }
    }

    private static final LinkedHashMap<IfUpperLayerPduHelper.IfUpperLayerType, String> UL_TYPE_TO_UL_STRING_MAP = setupPduTypeToUpperLayerMap();
    private static final LinkedHashMap<Long, String> GD_BIT_TO_ENUM_MAP = setupGdBitToEnumMap();

    /** setup supported upper layer protocols for fr PDUs */
    private static LinkedHashMap<IfUpperLayerPduHelper.IfUpperLayerType, String> setupPduTypeToUpperLayerMap() {
        // Upper-layer enumeration values per PDU type; getUpperLayerForPdu passes this map to the
        // helper together with "CDD" as the fallback.
        LinkedHashMap<IfUpperLayerPduHelper.IfUpperLayerType, String> ret = new LinkedHashMap<IfUpperLayerPduHelper.IfUpperLayerType, String>();
        ret.put(IfUpperLayerPduHelper.IfUpperLayerType.NM, "FR_NM");
        ret.put(IfUpperLayerPduHelper.IfUpperLayerType.TP, "FR_TP");
        ret.put(IfUpperLayerPduHelper.IfUpperLayerType.PDUR, "PDUR");
        ret.put(IfUpperLayerPduHelper.IfUpperLayerType.CDD, "CDD");
        // Time synchronization PDUs are routed to the same CDD value as complex driver PDUs.
        ret.put(IfUpperLayerPduHelper.IfUpperLayerType.TSYN, "CDD");
        return ret;
    }

    /**
     * setup mapping for GdBit value to enum string
     */
    private static LinkedHashMap<Long, String> setupGdBitToEnumMap() {
        // Keys are bit times in nanoseconds as computed by exportGdBit; any other bit time is
        // reported as invalid there and falls back to T100NS.
        LinkedHashMap<Long, String> ret = new LinkedHashMap<Long, String>();
        ret.put(Long.valueOf(100), "T100NS");
        ret.put(Long.valueOf(200), "T200NS");
        ret.put(Long.valueOf(400), "T400NS");
        return ret;
    }

    public FrIfTransformer() {
        super("FrIf");
    }

    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options,
            DCtxt dataContext, INameMangler nm) throws APIException {
        Collection<IFlexrayCluster> frClusters;
        DCtxt frIfConfigList;
        DCtxt frIfConfig;
        // Read once so every frame, PDU and map key built below uses the same naming and the
        // lookups between them match.
        boolean addInstNameSuffix = isAddInstanceSuffixOptionSet();
        frClusters = Collector.getFlexrayClustersOfEcuInstance(ecuInstance, systemModel);
        /* if no flexray clusters are found in the model, do not transform any further! */
        if (frClusters.isEmpty()) {
            addStatus(FrIfModelTransformerOperationStatus.NO_FR_CLUSTER());
            return;
        }
        // The FrIfConfig container is created only once at least one cluster exists, so an ECU
        // without FlexRay leaves the data context untouched.
        frIfConfigList = dataContext.ctr.nsAddCtrLst("FrIfConfig");
        frIfConfig = frIfConfigList.ctr.nsAddCtr("IDENTIFIABLE", "FrIfConfig");
        FrIfTransformerContext ctxt = new FrIfTransformerContext(frIfConfig);
        // The collector gets m_status so problems it finds while building datagram instances land
        // in this transformer's status.
        DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
        IfUpperLayerPduHelper ifUlHelper = new IfUpperLayerPduHelper(dic);
        for (IFlexrayCluster frCluster : frClusters) {
            // Every cluster writes into the same context, so a frame or PDU instance name seen in
            // an earlier cluster is reused, not exported twice.
            exportCluster(ecuInstance, systemModel, frCluster, ctxt, addInstNameSuffix, nm, ifUlHelper, dic);
        }
    }

    private void exportCluster(IEcuInstance ecuInstance, ISystem systemModel, IFlexrayCluster frCluster, FrIfTransformerContext ctxt, boolean addInstNameSuffix,
            INameMangler nameMangler, IfUpperLayerPduHelper ifUlHelper, DatagramInstanceCollector dic) {
        // The mangled cluster name becomes the FrIfCluster short name.
        String clusterName = nameMangler.getMangledName(frCluster);
        DCtxt clst = ctxt.clusterList.ctr.nsAddCtr("IDENTIFIABLE", clusterName);
        // Each setIntParam, setFloatParam or setBooleanParam call below copies one named cluster
        // attribute into the given FrIf parameter of this container, with m_status passed for
        // status reporting.
        ParameterTransformer pt = new ParameterTransformer(frCluster, clst);

        pt.setIntParam("SyncFrameIdCountMax", "FrIfGSyncFrameIDCountMax", m_status);
        // GdBit, GChannels and the sample clock period need conversion into enumeration values, so
        // they are handled by dedicated methods rather than by the parameter transformer.
        exportGdBit(frCluster, clst);
        exportGChannels(ecuInstance, frCluster, clst);
        pt.setIntParam("WakeupRxIdle", "FrIfGdWakeupRxIdle", m_status);
        pt.setIntParam("WakeupRxLow", "FrIfGdWakeupRxLow", m_status);
        pt.setIntParam("WakeupTxIdle", "FrIfGdWakeupTxIdle", m_status);
        pt.setIntParam("WakeupTxActive", "FrIfGdWakeupTxActive", m_status);
        pt.setIntParam("PayloadLengthStatic", "FrIfGPayloadLengthStatic", m_status);
        pt.setIntParam("NetworkManagementVectorLength", "FrIfGNetworkManagementVectorLength", m_status);
        pt.setIntParam("SafetyMargin", "FrIfSafetyMargin", m_status);
        // Cycle and MacrotickDuration are copied as floating point values; the other timing values
        // here are integers.
        pt.setFloatParam("Cycle", "FrIfGdCycle", m_status);
        pt.setIntParam("CasRxLowMax", "FrIfGdCasRxLowMax", m_status);
        pt.setIntParam("SymbolWindowActionPointOffset", "FrIfGdSymbolWindowActionPointOffset", m_status);
        pt.setIntParam("IgnoreAfterTx", "FrIfGdIgnoreAfterTx", m_status);
        pt.setIntParam("WakeupRxWindow", "FrIfGdWakeupRxWindow", m_status);
        pt.setBooleanParam("DetectNitError", "FrIfDetectNITError", m_status);
        pt.setIntParam("NumberOfStaticSlots", "FrIfGNumberOfStaticSlots", m_status);
        pt.setIntParam("CycleCountMax", "FrIfGCycleCountMax", m_status);
        pt.setIntParam("ColdStartAttempts", "FrIfGColdStartAttempts", m_status);
        pt.setIntParam("ActionPointOffset", "FrIfGdActionPointOffset", m_status);
        pt.setIntParam("DynamicSlotIdlePhase", "FrIfGdDynamicSlotIdlePhase", m_status);
        pt.setIntParam("MinislotDuration", "FrIfGdMinislot", m_status);
        pt.setIntParam("MinislotActionPointOffset", "FrIfGdMiniSlotActionPointOffset", m_status);
        pt.setIntParam("NetworkIdleTime", "FrIfGdNit", m_status);
        exportGdSampleClockPeriod(frCluster, clst);
        pt.setIntParam("StaticSlotDuration", "FrIfGdStaticSlot", m_status);

        pt.setIntParam("SymbolWindow", "FrIfGdSymbolWindow", m_status);
        pt.setIntParam("TransmissionStartSequenceDuration", "FrIfGdTSSTransmitter", m_status);
        pt.setIntParam("ListenNoise", "FrIfGListenNoise", m_status);
        pt.setIntParam("MacroPerCycle", "FrIfGMacroPerCycle", m_status);
        pt.setFloatParam("MacrotickDuration", "FrIfGdMacrotick", m_status);
        pt.setIntParam("MaxWithoutClockCorrectionPassive", "FrIfGMaxWithoutClockCorrectPassive", m_status);
        pt.setIntParam("MaxWithoutClockCorrectionFatal", "FrIfGMaxWithoutClockCorrectFatal", m_status);
        pt.setIntParam("NumberOfMinislots", "FrIfGNumberOfMinislots", m_status);

        // Only controllers of this ECU on this cluster are exported, each into its own
        // FrIfController with its own frame triggering list.
        DCtxt ccList = clst.ctr.nsAddCtrLst("FrIfController");
        for (IFlexrayCommunicationController frCC : FlexRayInfoCollector.getFlexrayControllersOfEcuInstanceAndCluster(ecuInstance, frCluster)) {
            exportController(ecuInstance, systemModel, frCluster, frCC, ccList, ctxt, addInstNameSuffix, nameMangler, ifUlHelper, dic);
        }
    }

    private void exportController(IEcuInstance ecuInstance, ISystem systemModel, IFlexrayCluster frCluster, IFlexrayCommunicationController frCC, DCtxt ccList,
            FrIfTransformerContext ctxt, boolean addInstNameSuffix, INameMangler nameMangler, IfUpperLayerPduHelper ifUlHelper, DatagramInstanceCollector dic) {
        String ctrlName = nameMangler.getMangledName(frCC);
        DCtxt ctrl = ccList.ctr.nsAddCtr("IDENTIFIABLE", ctrlName);
        // The reference path is built from the Fr configuration path plus FrMultipleConfiguration
        // and the same mangled controller name used for this container.
        RefHelper.addRefWithValue(ctrl, "FrIfFrCtrlRef", getFrIfFrCCRef(ctrlName));
        DCtxt ftList = ctrl.ctr.nsAddCtrLst("FrIfFrameTriggering");
        exportPdus(ecuInstance, systemModel, frCluster, frCC, ftList, ctxt, addInstNameSuffix, nameMangler, ifUlHelper, dic);
    }

    private void exportPdus(IEcuInstance ecuInstance, ISystem systemModel, IFlexrayCluster frCluster, IFlexrayCommunicationController frCC, DCtxt ftList,
            FrIfTransformerContext ctxt, boolean addInstNameSuffix, INameMangler nameMangler, IfUpperLayerPduHelper ifUlHelper, DatagramInstanceCollector dic) {
        // Frame triggerings of this ECU, cluster and controller, each paired with its direction;
        // the same collection is later searched for merge partners on the other channel.
        Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs = Collector.getFrameTriggeringsOfECUInstanceClusterAndCtrl(ecuInstance, frCluster,
                frCC);

        /* get all pdus received (passively) by this ecu */
        Set<IPdu> rxPdusofEcuInstClstAndCtr = GatewayInfoCollector.getRxIPdusOfECUInstanceClusterAndCtrl(ecuInstance, systemModel, frCluster, frCC);

        // Local to one controller: frame triggering suffixes are deduplicated only within a
        // controller, while frame structures are deduplicated across the call through the context.
        LinkedHashMap<String, String> frameTriggeringToFrameMap = new LinkedHashMap<String, String>();
        // May be null; getFanInPduInstanceForNmPduInstance then returns null and every instance is
        // exported as itself.
        FrNmPduInstanceAdapter.FrNmPduInstances frNmPduInsts = dic.getFrNmPduInstancesForCluster(frCluster);

        /* for all pduInstances in this cluster export the PDUs and frameStructs / frameTriggerings in it */
        for (Pair<IFrameTriggering, CommunicationDirectionType> ftDir : ftDirs) {
            // Keeps only instances that PduInstanceIdentifier classifies as interface PDUs and
            // whose frame instance is a FlexrayFrameInstance, which the cast in
            // exportFTsAndFramesForPduInsts relies on.
            Collection<? extends AbstractPduInstance> pduInstsDup = AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {
                @Override
                public boolean retainInst(AbstractPduInstance inst) {
                    return PduInstanceIdentifier.isIfPduInstance(inst) && inst.getFrameInstance() instanceof FlexrayFrameInstance;
                }
            }, dic.<AbstractPduInstance> getPduInstancesOfFrameTriggering(ftDir.getFirst(), ftDir.getLast(), rxPdusofEcuInstClstAndCtr));

            // Must run before the PDU loop below, because exportPdusInFrame silently adds nothing
            // for a frame whose structure is not yet in frameInstMap.
            exportFTsAndFramesForPduInsts(ecuInstance, pduInstsDup, ftList, ctxt.frameStructList, addInstNameSuffix, ctxt.frameInstMap,
                    frameTriggeringToFrameMap, ftDirs, frCluster, nameMangler, dic);

            for (AbstractPduInstance pduInst : pduInstsDup) {
                AbstractPduInstance frNmFanInInstance = getFanInPduInstanceForNmPduInstance(frNmPduInsts, pduInst);
                // For an NM PDU with a fan-in entry, the FrIfPdu container of the mapped instance
                // is used, so several NM instances share one FrIfPdu.
                AbstractPduInstance pduInstForExport = (frNmFanInInstance != null) ? frNmFanInInstance : pduInst;
                DCtxt pduCtr = getOrCreatePduCtr(ctxt, pduInstForExport, addInstNameSuffix, ifUlHelper);
                // The original instance, not the fan-in one, is passed, so frame placement, offset
                // and update bit come from the instance actually mapped into this frame.
                exportPdusInFrame(addInstNameSuffix, ctxt.frameInstMap, ctxt.pduInFrameMap, pduInst, pduCtr);
            }
        }
    }

    /**
     * Adds one FrIfPdusInFrame entry linking a frame structure to a FrIfPdu container. It does so
     * only when the frame structure exists and the frame/PDU pair is new; otherwise it does
     * nothing.
     */
    private void exportPdusInFrame(boolean addInstNameSuffix, LinkedHashMap<String, DCtxt> frameStructToContainerMap, LinkedHashMap<String, DCtxt> pduInFrameMap,
            AbstractPduInstance pduInst, DCtxt dctxtPduInst) {

        String frameInstName = pduInst.getFrameInstance().getInstanceName(addInstNameSuffix);
        // Example: frame instance "F1" and PDU container "pA" give the key "F1/pA".
        String pduInFrameName = frameInstName + "/" + dctxtPduInst.getShortName();
        if (frameStructToContainerMap.containsKey(frameInstName)) {
            if (!pduInFrameMap.containsKey(pduInFrameName)) {
                DCtxt dctxtframeInstPduInFrmList = frameStructToContainerMap.get(frameInstName);
                DCtxt dctxtPduInFrm = dctxtframeInstPduInFrmList.ctr.nsAddCtr("IDENTIFIABLE", dctxtPduInst.getShortName());
                pduInFrameMap.put(pduInFrameName, dctxtPduInFrm);
                IPduToFrameMapping p2fm = pduInst.getPduToFrameMapping();
                if (p2fm != null) {
                    if (p2fm.isStartPositionValid()) {
                        /* the start position in the model is expected to be in bits */
                        dctxtPduInFrm.var.nsAddInt("INTEGER", "FrIfPduOffset", p2fm.getStartPosition() / 8);
                    } else {
                        addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrIfPduOffset", dctxtPduInFrm.getPath()));
                    }
                    if (p2fm.isUpdateIndicationBitPositionValid()) {
                        // The model's update bit position is converted by the helper from sawtooth
                        // to monotone bit numbering. When the position is invalid no
                        // FrIfPduUpdateBitOffset is written and no status is added.
                        long updateBitOffset = FlexRayInfoCollectorGeneric.getMonotoneFromSawtooth(pduInst.getPduToFrameMapping().getUpdateIndicationBitPosition());
                        dctxtPduInFrm.var.nsAddInt("INTEGER", "FrIfPduUpdateBitOffset", updateBitOffset);
                    }
                }
                // References the shared FrIfPdu container, so one PDU container may be referenced
                // from several frame structures.
                dctxtPduInFrm.ref.nsAddRef("REFERENCE", "FrIfPduRef", dctxtPduInst);
            }
        }

    }

    private String getUpperLayerForPdu(IPdu pdu, CommunicationDirectionType dir, IPhysicalChannel ch, IfUpperLayerPduHelper ifUlHelper) {
        // The helper picks the upper layer for the PDU, direction and channel through the map,
        // falling back to "CDD".
        return ifUlHelper.getUpperLayerType(pdu, dir, ch, UL_TYPE_TO_UL_STRING_MAP, "CDD");
    }

    /**
     * Returns the existing container for an instance the comparator rates equal, or creates "p"
     * plus the instance name. OUT counts as Tx and any other direction as Rx.
     */
    private DCtxt getOrCreatePduCtr(FrIfTransformerContext ctxt, AbstractPduInstance pduInst, boolean addInstNameSuffix, IfUpperLayerPduHelper ifUlHelper) {
        DCtxt pduCtr = ctxt.getExportedPduInstContainer(pduInst);
        if (pduCtr != null) { // pdu instance already exported for another frame triggering
            return pduCtr;
        }
        String instanceName = pduInst.getInstanceName(addInstNameSuffix);
        DCtxt dctxtPduInst = ctxt.pduList.ctr.nsAddCtr("IDENTIFIABLE", "p" + instanceName);
        // Registered before it is filled, so every later call for an equal instance, from any
        // frame triggering, controller or cluster, returns this container.
        ctxt.addExportedPduInstContainer(pduInst, dctxtPduInst);
        CommunicationDirectionType dir = pduInst.getDirection();
        String dirString = (dir == CommunicationDirectionType.OUT ? "Tx" : "Rx");
        String ulParamString = (dir == CommunicationDirectionType.OUT ? "FrIfUserTxUL" : "FrIfUserRxIndicationUL");

        // A choice container FrIfPduDirection holding FrIfTxPdu or FrIfRxPdu, whose inner
        // container carries the plain instance name as its short name.
        DCtxt pduDir = dctxtPduInst.chc.nsAddChc("IDENTIFIABLE", "FrIfPduDirection", "FrIf" + dirString + "Pdu");
        DCtxt pduWithDir = ShortNameHelper.createCtrWithSnAttr(pduDir, "FrIf" + dirString + "Pdu", instanceName);
        pduWithDir.var.nsAddValue("ENUMERATION", ulParamString,
                getUpperLayerForPdu(pduInst.getPdu(), pduInst.getDirection(), pduInst.getPhysicalChannel(), ifUlHelper));
        // The EcuC PDU reference is derived from the instance name, the same name used for the
        // FrIfPdu container.
        RefHelper.addRefWithValue(pduWithDir, "FrIf" + dirString + "PduRef", RefHelper.getEcuCPduReference(instanceName, getOptionsMap()));
        return dctxtPduInst;
    }

    /**
     * For each PDU instance, exports its frame structure (created or reused) and its frame
     * triggerings, handling each frame triggering suffix only once per controller.
     */
    private void exportFTsAndFramesForPduInsts(IEcuInstance ecuInstance, Collection<? extends AbstractPduInstance> pduInstsDup, DCtxt ftList, DCtxt frameStructList,
            boolean addInstNameSuffix, LinkedHashMap<String, DCtxt> frameStructToContainerMap, LinkedHashMap<String, String> frameTriggeringToFrameMap,
            Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs, IFlexrayCluster frCluster, INameMangler nameMangler,
            DatagramInstanceCollector dic) {
        LinkedHashSet<FlexrayFrameInstance> processedFrmInsts = new LinkedHashSet<FlexrayFrameInstance>();
        for (AbstractPduInstance pduInst : pduInstsDup) {
            FlexrayFrameInstance frFrmInst = (FlexrayFrameInstance) pduInst.getFrameInstance();
            // A frame instance already handled is skipped unless it is active for TX fan-out, in
            // which case it passes on to the suffix check below.
            if (processedFrmInsts.contains(frFrmInst) && !frFrmInst.isActiveForTxFanout()) {
                continue; // paranoia check: actually we should not see the same frame except in the tx fan-out case
            }
            processedFrmInsts.add(frFrmInst);
            String frmName = frFrmInst.getInstanceName(addInstNameSuffix);
            String frmTrgSuffix = frFrmInst.getFrameTriggeringSuffix();
            // A suffix already recorded in this controller only raises FT_ALREADY_PROCESSED with
            // the new and the first frame name; nothing more is exported for it.
            if (frameTriggeringToFrameMap.containsKey(frmTrgSuffix)) {
                String origFrameName = frameTriggeringToFrameMap.get(frmTrgSuffix);
                addStatus(FrIfModelTransformerOperationStatus.FT_ALREADY_PROCESSED(frmName, origFrameName));
                continue; // frame structure and frame triggering have already been exported
            }
            frameTriggeringToFrameMap.put(frmTrgSuffix, frmName);
            DCtxt frmContainer = null;
            // Frame structures are reused across controllers and clusters because frameInstMap
            // lives in the shared context and is keyed by instance name.
            if (frameStructToContainerMap.containsKey(frmName)) {
                frmContainer = frameStructToContainerMap.get(frmName);
            } else {
                frmContainer = exportFrameStruct(frFrmInst, frameStructList, addInstNameSuffix);
                // The map stores the FrIfPdusInFrame list returned by exportFrameStruct; getParent
                // below recovers the frame structure for the triggering's reference.
                frameStructToContainerMap.put(frFrmInst.getInstanceName(addInstNameSuffix), frmContainer);
            }
            // Without a static slot count -1 is used, so every slot number of 0 or more is above
            // it, counts as dynamic, and no slot merging happens.
            Optional<Long> optNumberOfStaticSlots = SystemModelAdaptor.getNumberOfStaticSlots(frCluster);
            exportFrameTriggering(ecuInstance, frFrmInst, ftList, frmContainer.getParent(), optNumberOfStaticSlots.orElse(-1L).longValue(), ftDirs, nameMangler,
                    dic);
        }
    }

    /**
     * Returns the FrIfChannel value for one slot, or null, which makes the caller skip that slot.
     * No A/B channel gives a status and null. A dynamic slot keeps its channel. A static slot with
     * a mergeable partner gives AB on channel A and null on B. Otherwise the channel is kept.
     */
    private String getChannelParamForFt(FlexrayFrameInstance frFrmInst, FlexrayFrameInstance.SlotBCCR slotBCCR,
            Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs, long nrOfStaticSlots, INameMangler nameMangler,
            DatagramInstanceCollector dic) {
        IFlexrayFrameTriggering ft = frFrmInst.getFlexRayFrameTriggering();
        String channel = getFrameTriggeringChannelString(ft);
        if (channel == null) {
            addStatus(
                    FrIfModelTransformerOperationStatus.FT_NO_CHANNEL_NAME(nameMangler.getMangledName(ft), nameMangler.getMangledName(ft.getPhysicalChannel())));
            return null;
        }
        // ignore slot merging for dynamic segments
        if (slotBCCR.slot > nrOfStaticSlots) {
            return channel;
        }

        // Example: static slot 5 sent on A and B with matching instances; the A triggering yields
        // FRIF_CHANNEL_AB and the B triggering yields null, so one FrIfFrameTriggering remains.
        if (findOtherChannelFrameTriggeringOnSlotBCCR(frFrmInst, slotBCCR, ftDirs, dic)) {
            // merged slots are exported once on channel A as AB, the channel B counterpart is skipped
            if (FRIFCHANNEL_A.equals(channel)) {
                return FRIFCHANNEL_AB;
            }
            return null;
        } else {
            return channel;
        }
    }

    /**
     * Returns true at the first frame instance among all triggerings of this controller that the
     * helper rates mergeable with the given instance on this slot, base cycle and repetition.
     * Triggerings that are not FlexRay are ignored.
     */
    private boolean findOtherChannelFrameTriggeringOnSlotBCCR(FlexrayFrameInstance frFrmInst, FlexrayFrameInstance.SlotBCCR slotBCCR,
            Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs, DatagramInstanceCollector dic) {
        for (Pair<IFrameTriggering, CommunicationDirectionType> ftDir : ftDirs) {
            IFrameTriggering tmpft = ftDir.getFirst();
            if (tmpft instanceof IFlexrayFrameTriggering) {
                IFlexrayFrameTriggering oft = (IFlexrayFrameTriggering) tmpft;
                CommunicationDirectionType odir = ftDir.getLast();
                Collection<? extends AbstractFrameInstance> oFtInsts = dic.getFrameInstancesOfFrameTriggering(oft, odir);
                for (AbstractFrameInstance oFTInst : oFtInsts) {
                    if (FlexRayInfoCollector.areMergeableFrameInstsOnSlotBCCR(frFrmInst, (FlexrayFrameInstance) oFTInst, slotBCCR)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes one FrIfFrameTriggering per slot/base cycle/cycle repetition entry of the frame
     * instance, skipping entries whose channel value is null.
     */
    private void exportFrameTriggering(IEcuInstance ecuInstance, FlexrayFrameInstance frmInst, DCtxt ftList, DCtxt parentCtr, long numberOfStaticSlots,
            Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs, INameMangler nameMangler, DatagramInstanceCollector dic) {
        IFlexrayFrameTriggering ft = frmInst.getFlexRayFrameTriggering();
        IFrame frm = frmInst.getFrame();
        CommunicationDirectionType dir = frmInst.getDirection();
        String clusterSuffix = frmInst.getClusterSuffix();
        for (FlexrayFrameInstance.SlotBCCR slotBCCR : frmInst.getSlotToBCCRSet()) {
            String channelParam = getChannelParamForFt(frmInst, slotBCCR, ftDirs, numberOfStaticSlots, nameMangler, dic);
            if (channelParam != null) {
                // For a merged AB slot the suffix uses "AB" instead of the model channel, so the
                // merged triggering's name differs from the per-channel names.
                String channelString = FRIFCHANNEL_AB.equals(channelParam) ? "AB" : FlexrayFrameInstance.getChannelString(frmInst.getFrameTriggering());
                // in case of slot merging the channel in the model is not necessarily the one in the frif channel
                String ftSuffix = FlexrayFrameInstance.getFrameTriggeringSuffix(frmInst.getDirection(), channelString, slotBCCR, clusterSuffix);
                exportFrameTriggering(ecuInstance, ftList, parentCtr, slotBCCR, channelParam, nameMangler, ft, ftSuffix, frm, dir);
            }
        }
    }

    /**
     * Writes a single triggering container named "t" plus the mangled frame name, "_" and the
     * suffix; frame length, slot, base cycle, repetition and channel come from the arguments.
     */
    private void exportFrameTriggering(IEcuInstance ecuInstance, DCtxt ftList, DCtxt parentCtr, FlexrayFrameInstance.SlotBCCR slotBCCR, String channelParam,
            INameMangler nameMangler, IFlexrayFrameTriggering ft, String ftSuffix, IFrame frm, CommunicationDirectionType dir) {
        String ftName = "t" + nameMangler.getMangledName(frm) + "_" + ftSuffix;
        DCtxt dctxtFT = ftList.ctr.nsAddCtr("IDENTIFIABLE", ftName);

        // Points to the frame structure container, the parent of the FrIfPdusInFrame list kept in
        // the map.
        dctxtFT.ref.nsAddRef("REFERENCE", "FrIfFrameStructureRef", parentCtr);
        ParameterTransformer ptFrm = new ParameterTransformer(frm, dctxtFT);
        ptFrm.setIntParam("FrameLength", "FrIfLSduLength", m_status);
        // Payload preamble, dynamic LSDU length and channel each raise COULD_NOT_SET_PARAMETER
        // when absent, while a missing message ID is simply omitted.
        if (ft.isPayloadPreambleIndicatorValid()) {
            dctxtFT.var.nsAddBool("BOOLEAN", "FrIfPayloadPreamble", ft.getPayloadPreambleIndicator());
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrIfPayloadPreamble", dctxtFT.getPath()));
        }
        if (ft.isAllowDynamicLSduLengthValid()) {
            dctxtFT.var.nsAddBool("BOOLEAN", "FrIfAllowDynamicLSduLength", ft.getAllowDynamicLSduLength());
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrIfAllowDynamicLSduLength", dctxtFT.getPath()));
        }
        if (ft.isMessageIdValid()) {
            long msgId = ft.getMessageId();
            dctxtFT.var.nsAddInt("INTEGER", "FrIfMessageId", msgId);
        }
        dctxtFT.var.nsAddInt("INTEGER", "FrIfSlotId", slotBCCR.slot);

        // The frame port of this ECU for the triggering and direction decides whether the frame is
        // deactivated.
        IFramePort pt = GenericCollector.getFramePortForEcuInstanceFrameTriggeringAndDir(ecuInstance, ft, dir);
        boolean ftIsDeactivated = SystemModelAdaptor.isFrameDeactivatedForFrAsProcessing(pt);
        // Written as the negation of the deactivated flag: a deactivated frame gets false.
        dctxtFT.var.nsAddBool("BOOLEAN", "FrIfActiveForJobAssignment", !ftIsDeactivated);

        // Base cycle and cycle repetition come from the same slot entry as FrIfSlotId, so each
        // triggering describes exactly one slot/cycle pattern.
        dctxtFT.var.nsAddInt("INTEGER", "FrIfBaseCycle", slotBCCR.bc);
        dctxtFT.var.nsAddInt("INTEGER", "FrIfCycleRepetition", slotBCCR.cr);
        if (channelParam != null) {
            dctxtFT.var.nsAddValue("ENUMERATION", "FrIfChannel", channelParam);
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrIfChannel", dctxtFT.getPath()));
        }
    }

    /**
     * Creates the frame structure "f" plus the instance name and returns its FrIfPdusInFrame list,
     * not the structure; callers reach the structure through getParent.
     */
    private DCtxt exportFrameStruct(FlexrayFrameInstance frmInst, DCtxt frameStructList, boolean addInstNameSuffix) {
        String frmInstName = "f" + frmInst.getInstanceName(addInstNameSuffix);
        DCtxt dctxtfrmInst = frameStructList.ctr.nsAddCtr("IDENTIFIABLE", frmInstName);
        return dctxtfrmInst.ctr.nsAddCtrLst("FrIfPdusInFrame");
    }

    /**
     * Returns null for any channel ID other than A or B; getChannelParamForFt turns that null into
     * a status and a skipped slot.
     */
    private String getFrameTriggeringChannelString(IFlexrayFrameTriggering ft) {
        String ret = null;
        IPhysicalChannel chn = ft.getPhysicalChannel();

        int channelId = FlexRayInfoCollector.getChannelId(chn);
        if (channelId == FlexRayInfoCollector.FLEXRAY_CHANNEL_A) {
            ret = FRIFCHANNEL_A;
        } else if (channelId == FlexRayInfoCollector.FLEXRAY_CHANNEL_B) {
            ret = FRIFCHANNEL_B;
        }
        return ret;
    }

    private String getFrIfFrCCRef(String ctrlName) {
        // Builds the Fr controller path from the Fr configuration path, FrMultipleConfiguration
        // and the controller name.
        return RefHelper.getConfigPath("Fr", getOptionsMap()) + "/FrMultipleConfiguration/" + ctrlName;
    }

    /**
     * Maps the sample clock period, given in seconds, to an enumeration: 50 ns or more gives
     * T50NS, 25 ns or more gives T25NS, and 12.5 ns or more gives T12_5NS. Example: 40e-9 gives
     * T25NS. A smaller value raises INVALID_VALUE but still writes T12_5NS, and a missing value
     * writes nothing.
     */
    private void exportGdSampleClockPeriod(IFlexrayCluster frCluster, DCtxt clst) {
        Optional<Double> optSampleClockPeriod = SystemModelAdaptor.getSampleClockPeriod(frCluster);
        if (optSampleClockPeriod.isPresent()) {
            double sampleClockPeriod = optSampleClockPeriod.get().doubleValue();
            String gdSampleClockPeriod = "T12_5NS";
            if (sampleClockPeriod >= 50e-9) {
                gdSampleClockPeriod = "T50NS";
            } else if (sampleClockPeriod >= 25e-9) {
                gdSampleClockPeriod = "T25NS";
            } else if (sampleClockPeriod >= 12.5e-9) {
                gdSampleClockPeriod = "T12_5NS";
            } else {
                addStatus(CommonModelTransformerOperationStatus.INVALID_VALUE("FrIfGdSampleClockPeriod", gdSampleClockPeriod));
            }
            clst.var.nsAddValue("ENUMERATION", "FrIfGdSampleClockPeriod", gdSampleClockPeriod);
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrIfGdSampleClockPeriod", clst.getPath()));
        }
    }

    /**
     * The bit time comes from the model's gdBit when present, else from the cluster speed.
     * Example: 10,000,000 bit/s gives 100 ns and T100NS; 5,000,000 gives 200 ns and T200NS.
     */
    private void exportGdBit(IFlexrayCluster frCluster, DCtxt clst) {
        Long gdBitns = null;
        Long clusterSpeedInBits = GenericCollector.getClusterSpeedInBits(frCluster);

        // if the bit time is set, use it directly
        // otherwise try to take the clusterSpeed and use it for calculating the bitTime
        Optional<Double> optGdBit = SystemModelAdaptor.getGdBit(frCluster);
        if (optGdBit.isPresent()) {
            gdBitns = GenericCollector.convertSecondsToNanoSeconds(optGdBit.get().doubleValue());
        } else if (clusterSpeedInBits != null && clusterSpeedInBits.longValue() > 0) {
            // Integer division truncates: 3,000,000 bit/s gives 333 ns, which matches no map key.
            // A speed of zero or below, or none, leaves gdBitns null.
            gdBitns = new Long((1000 * 1000 * 1000) / clusterSpeedInBits.longValue());
        }

        if (gdBitns != null) {
            String gdBit = "T100NS";
            if (GD_BIT_TO_ENUM_MAP.containsKey(gdBitns)) {
                gdBit = GD_BIT_TO_ENUM_MAP.get(gdBitns);
            } else {
                // An unmapped bit time is reported as invalid and T100NS is still written, so the
                // parameter is always set once a bit time exists.
                addStatus(CommonModelTransformerOperationStatus.INVALID_VALUE("FrIfGdBit", gdBit));
            }
            clst.var.nsAddValue("ENUMERATION", "FrIfGdBit", gdBit);
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrIfGdBit", clst.getPath()));
        }
    }

    /**
     * Sets FrIfGChannels from the union of the ECU's physical channels on this cluster: both give
     * FR_CHANNEL_AB, one gives that channel, and none gives a status with no value.
     */
    private void exportGChannels(IEcuInstance ecuInstance, IFlexrayCluster frCluster, DCtxt clst) {
        Collection<IPhysicalChannel> chns = Collector.getPhysicalChannelsOfECUInstanceAndCluster(ecuInstance, frCluster);
        boolean chnA = false;
        boolean chnB = false;
        String gChannels = null;

        for (IPhysicalChannel chn : chns) {

            int channelId = FlexRayInfoCollector.getChannelId(chn);
            if (channelId == FlexRayInfoCollector.FLEXRAY_CHANNEL_A) {
                chnA = true;
            }
            if (channelId == FlexRayInfoCollector.FLEXRAY_CHANNEL_B) {
                chnB = true;
            }
        }
        // Both flags are already computed, so the non-short-circuit & gives the same result as &&.
        if (chnA & chnB) {
            gChannels = "FR_CHANNEL_AB";
        } else if (chnB) {
            gChannels = "FR_CHANNEL_B";
        } else if (chnA) {
            gChannels = "FR_CHANNEL_A";
        }
        // FR_CHANNEL_NONE is not supported
        if (gChannels != null) {
            clst.var.nsAddValue("ENUMERATION", "FrIfGChannels", gChannels);
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrIfGChannels", clst.getPath()));
        }
    }

    /**
     * Returns the fan-in instance for an NM PDU instance, or null when there is no NM data or no
     * entry. IN looks up the rx map and any other direction the tx map.
     */
    private AbstractPduInstance getFanInPduInstanceForNmPduInstance(FrNmPduInstanceAdapter.FrNmPduInstances frNmPduInsts, AbstractPduInstance pduInst) {
        AbstractPduInstance ret = null;
        if (frNmPduInsts != null) {
            CommunicationDirectionType dir = pduInst.getDirection();
            Map<AbstractPduInstance, AbstractPduInstance> srcInstMap = (dir == CommunicationDirectionType.IN) ? frNmPduInsts.m_rxNmPduInstanceFanInMap
                    : frNmPduInsts.m_txNmPduInstanceFanInMap;
            ret = srcInstMap.get(pduInst);
        }
        return ret;
    }

}
