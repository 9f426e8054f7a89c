/*
 * Converts one ECU's multiplexed and container PDUs from the system model into IpduM module
 * configuration. doTransform creates the IpduMConfig container and its Rx and Tx pathway lists,
 * gathers PDU instances through a DatagramInstanceCollector, and writes one pathway for each
 * multiplex instance that has a static or dynamic part. If any container instances survive
 * filtering, it writes the header byte order. It then exports every container, keeping a map from
 * instance to its written container. Contained PDUs are exported after that and use the map to
 * reference their container, so the two loops must stay in this order. Parameters that cannot be
 * derived are reported through addStatus instead of throwing.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractContainerPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.ContainerPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.MultiplexPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.MultiplexedPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.ContainerPduContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.IContainerPduContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.IPduMplexModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.IPduMInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer2;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IpduMInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SecOCHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterTransformerAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.PduCollectionTriggerEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ContainedIPduCollectionSemanticsEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ContainerIPduHeaderTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ContainerIPduTriggerEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainedIPduProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IMultiplexedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISegmentPosition;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.RxAcceptContainedIPduEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.TriggerMode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class IpduMTransformer extends AbstractV2ComTransformer {

    /**
     * Drops PDU instances that SecOCHelper identifies as the payload of a cryptographic PDU
     * instance. It is ANDed into every class filter built by
     * makePduClassAndUpperLayerFanoutAndSecOcPayloadFilter, so such payloads get neither a pathway
     * nor a container entry.
     */
    private static final AbstractInstanceFilter<AbstractPduInstance> NO_SECOC_PAYLOAD_FILTER =
        new AbstractInstanceFilter<AbstractPduInstance>() {
            @Override
            public boolean retainInst(AbstractPduInstance inst) {
                return !SecOCHelper.isPayloadPduInstanceOfCryptographicPduInstance(inst);
            }
        };

    /**
     * Put in front of the PDU instance name to name a pathway container; for example, a
     * transmitted instance named X yields the pathway "TXP_X".
     */
    private static final String PREFIX_TX_PATHWAY = "TXP_";
    private static final String PREFIX_RX_PATHWAY = "RXP_";
    /**
     * Literals for IpduMContainerTxTriggerMode. They are picked per physical channel type, or
     * forced to direct for a container that sits inside a secured PDU.
     */
    private static final String TX_CONT_PDU_TRIGGERMODE_DIRECT = "IPDUM_DIRECT";
    private static final String TX_CONT_PDU_TRIGGERMODE_TRIGGERED = "IPDUM_TRIGGERTRANSMIT";

    /**
     * Serves as the fallback queue size when neither the model nor the pre-import configuration
     * supplies one. It is also the value at which IpduMContainerQueueSize is left unwritten,
     * unless a pre-import value is enabled.
     */
    private static final Long IPDUM_CONTAINER_QUEUE_SIZE_DEFAULT = 1L;

    /**
     * Static lookup tables from model enums to IpduM enumeration literals, each filled once by its
     * setup method. A model value with no entry makes get return null.
     */
    private static final LinkedHashMap<ContainerIPduHeaderTypeEnum, String> HEADER_TYPE_MAP = setupHeaderTypeMap();
    private static final LinkedHashMap<RxAcceptContainedIPduEnum, String> RX_ACCEPT_MAP = setupAcceptMap();
    private static final LinkedHashMap<TriggerMode, String> TRG_MODE_MAP = setupTriggerModeMap();
    private static final LinkedHashMap<ContainedIPduCollectionSemanticsEnum, String> PDU_COLL_SEMANTICS_MAP = setupPduCollectSemanticsMap();
    private static final LinkedHashMap<PduCollectionTriggerEnum, String> CONTAINED_PDU_TRG_MAP = setupContainedPduTriggerMap();

    private static final LinkedHashMap<ByteOrderEnum, String> HEADER_ID_BYTE_ORDER_MAP = setupHeaderIdByteOrderMap();

    /**
     * Looked up with TypeMatcher.matchClass against the instance's physical channel. Ethernet and
     * CAN map to direct transmission, FlexRay and LIN to trigger-transmit; the caller treats a
     * null result as no trigger mode to write.
     */
    private static final LinkedHashMap<Class<? extends IPhysicalChannel>, String> PHYS_CHN_TO_CONTAINER_PDU_TX_TRIGGER_MODE_MAP = setupPhysChannelToContainerPduTxTriggerModeMap();

    private static LinkedHashMap<ContainerIPduHeaderTypeEnum, String> setupHeaderTypeMap() {
        final LinkedHashMap<ContainerIPduHeaderTypeEnum, String> ret = new LinkedHashMap<ContainerIPduHeaderTypeEnum, String>();
        ret.put(ContainerIPduHeaderTypeEnum.LONGHEADER, "IPDUM_HEADERTYPE_LONG");
        ret.put(ContainerIPduHeaderTypeEnum.SHORTHEADER, "IPDUM_HEADERTYPE_SHORT");
        ret.put(ContainerIPduHeaderTypeEnum.NOHEADER, "IPDUM_HEADERTYPE_NONE");
        return ret;
    }

    private static LinkedHashMap<Class<? extends IPhysicalChannel>, String> setupPhysChannelToContainerPduTxTriggerModeMap() {
        LinkedHashMap<Class<? extends IPhysicalChannel>, String> ret = new LinkedHashMap<>();
        ret.put(IEthernetPhysicalChannel.class, TX_CONT_PDU_TRIGGERMODE_DIRECT);
        ret.put(ICanPhysicalChannel.class, TX_CONT_PDU_TRIGGERMODE_DIRECT);
        ret.put(IFlexrayPhysicalChannel.class, TX_CONT_PDU_TRIGGERMODE_TRIGGERED);
        ret.put(ILinPhysicalChannel.class, TX_CONT_PDU_TRIGGERMODE_TRIGGERED);
        return ret;
    }

    private static LinkedHashMap<RxAcceptContainedIPduEnum, String> setupAcceptMap() {
        final LinkedHashMap<RxAcceptContainedIPduEnum, String> ret = new LinkedHashMap<RxAcceptContainedIPduEnum, String>();
        ret.put(RxAcceptContainedIPduEnum.ACCEPTALL, "IPDUM_ACCEPT_ALL");
        ret.put(RxAcceptContainedIPduEnum.ACCEPTCONFIGURED,
            "IPDUM_ACCEPT_CONFIGURED");
        return ret;
    }

    private static LinkedHashMap<TriggerMode, String> setupTriggerModeMap() {
        final LinkedHashMap<TriggerMode, String> ret = new LinkedHashMap<TriggerMode, String>();
        ret.put(TriggerMode.NONE, "NONE");
        ret.put(TriggerMode.STATICPARTTRIGGER, "STATIC_PART_TRIGGER");
        ret.put(TriggerMode.DYNAMICPARTTRIGGER, "DYNAMIC_PART_TRIGGER");
        ret.put(TriggerMode.STATICORDYNAMICPARTTRIGGER,
            "STATIC_OR_DYNAMIC_PART_TRIGGER");
        return ret;
    }

    private static LinkedHashMap<ContainedIPduCollectionSemanticsEnum, String> setupPduCollectSemanticsMap() {
        final LinkedHashMap<ContainedIPduCollectionSemanticsEnum, String> ret = new LinkedHashMap<ContainedIPduCollectionSemanticsEnum, String>();
        ret.put(ContainedIPduCollectionSemanticsEnum.LASTISBEST,
            "IPDUM_COLLECT_LAST_IS_BEST");
        ret.put(ContainedIPduCollectionSemanticsEnum.QUEUED, "IPDUM_COLLECT_QUEUED");
        return ret;
    }

    private static LinkedHashMap<PduCollectionTriggerEnum, String> setupContainedPduTriggerMap() {
        final LinkedHashMap<PduCollectionTriggerEnum, String> ret = new LinkedHashMap<PduCollectionTriggerEnum, String>();
        ret.put(PduCollectionTriggerEnum.ALWAYS, "IPDUM_TRIGGER_ALWAYS");
        ret.put(PduCollectionTriggerEnum.NEVER, "IPDUM_TRIGGER_NEVER");
        return ret;
    }

    private static LinkedHashMap<ByteOrderEnum, String> setupHeaderIdByteOrderMap() {
        final LinkedHashMap<ByteOrderEnum, String> ret = new LinkedHashMap<ByteOrderEnum, String>();
        ret.put(ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST, "IPDUM_BIG_ENDIAN");
        ret.put(ByteOrderEnum.MOSTSIGNIFICANTBYTELAST, "IPDUM_LITTLE_ENDIAN");
        return ret;
    }

    /**
     * Passes the module name "IpduM" to the base transformer.
     */
    public IpduMTransformer() {
        super("IpduM");
    }

    /**
     * Builds the whole IpduM configuration under dataContext. Pathways come first, then container
     * PDUs, then contained PDUs, because contained PDUs look up the containers written just before
     * them.
     */
    @Override
    public void doTransform(ISystem systemModel,
        IEcuInstance ecuInstance, Map<String, ModuleConfiguration> moduleConfigs, Map<String, String> options,
        DCtxt dataContext, INameMangler nm)
        throws APIException {

        // Read once here and handed to the pathway export. Other methods call
        // isAddInstanceSuffixOptionSet themselves, so both paths name instances the same way.
        final boolean addInstanceSuffix = isAddInstanceSuffixOptionSet();

        // The pathway lists are always created, even when no multiplex PDU qualifies, whereas the
        // container lists below exist only if container PDUs do.
        final DCtxt configList = dataContext.ctr.nsAddCtrLst("IpduMConfig");
        final DCtxt config = configList.ctr.nsAddCtr("IDENTIFIABLE", "IpduMConfig");

        final DCtxt rxPathWayList = config.ctr.nsAddCtrLst("IpduMRxPathway");
        final DCtxt txPathWayList = config.ctr.nsAddCtrLst("IpduMTxPathway");

        // Shares m_status with this transformer, so problems the collector finds end up in the
        // same status. The fanout info serves both to filter instances and to derive the names
        // written for them.
        final DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
        final PduRUpperLayerTxFanoutInfo pduRULFanoutTxInfo = dic.getPduRUpperLayerTxFanoutInfo();

        Collection<AbstractPduInstance> allPduInstances = dic.getAllPduInstances();
        final LinkedList<MultiplexPduInstance> allEcuMuxPduInstances = getAllEcuMuxPduInstances(allPduInstances, pduRULFanoutTxInfo);

        // Any direction other than IN lands in the Tx pathway list.
        for (MultiplexPduInstance muxPduInst : allEcuMuxPduInstances) {
            // if multiplexed PDU is for communication reception, port this part to IpduM, too
            exportPathWay(
                muxPduInst.getDirection() == CommunicationDirectionType.IN ? rxPathWayList : txPathWayList,
                muxPduInst, addInstanceSuffix, pduRULFanoutTxInfo, nm);
        }

        final LinkedList<ContainerPduInstance> containerPduInsts = getContainerPduInstances(allPduInstances, pduRULFanoutTxInfo);

        // With no qualifying container instance, neither IpduMGeneral nor the four container and
        // contained lists are written.
        if (!containerPduInsts.isEmpty()) {

            exportIPduMHeaderByteOrder(dataContext, systemModel);

            final DCtxt rxContainerPduList = config.ctr.nsAddCtrLst("IpduMContainerRxPdu");
            final DCtxt txContainerPduList = config.ctr.nsAddCtrLst("IpduMContainerTxPdu");
            final DCtxt rxContainedPduList = config.ctr.nsAddCtrLst("IpduMContainedRxPdu");
            final DCtxt txContainedPduList = config.ctr.nsAddCtrLst("IpduMContainedTxPdu");

            LinkedHashMap<ContainerPduInstance, DCtxt> containerPduInstToCtrMap = new LinkedHashMap<>();
            // The pre-import IpduM configuration. exportContainerQueueSize reads it so that a
            // larger queue size configured there is kept.
            DCtxt currentCfg = getCurrentConfig(moduleConfigs, "IpduM");

            // Each written container goes into the map. The contained-PDU loop below depends on
            // it, so this loop must run first.
            for (ContainerPduInstance containerPduInst : containerPduInsts) {
                DCtxt ctr = containerPduInst.getDirection() == CommunicationDirectionType.IN ?
                    exportRxContainerPduInst(containerPduInst, rxContainerPduList, pduRULFanoutTxInfo, nm, currentCfg) :
                        exportTxContainerPduInst(containerPduInst, txContainerPduList, pduRULFanoutTxInfo, nm, currentCfg);
                containerPduInstToCtrMap.put(containerPduInst, ctr);
            }

            // Contained PDUs come from all instances, not from the filtered container list. If a
            // contained PDU's container was filtered out, the map lookup yields null and
            // exportContainedPduInst writes no container reference.
            for (AbstractPduInstance containedPduInst : getContainedPduInstances(allPduInstances)) {
                DCtxt contPduInstCtr = containerPduInstToCtrMap.get(containedPduInst.getContainerPduInstance());
                DCtxt ctrList = containedPduInst.getDirection() == CommunicationDirectionType.IN ? rxContainedPduList : txContainedPduList;
                DCtxt contdPduInstCtr = exportContainedPduInst(containedPduInst, contPduInstCtr, ctrList);
                // Only transmitted contained PDUs receive collection semantics, timeout, trigger
                // and priority.
                if (containedPduInst.getDirection() == CommunicationDirectionType.OUT) {
                    exportContainedPduInstTxProps(contdPduInstCtr, getContainedIPduProps(containedPduInst));
                }
            }
        }
    }

    /**
     * Returns the contained-PDU properties only when the containment implements
     * IContainerPduContainment, and null otherwise. exportContainedPduInstTxProps relies on that
     * null to skip all Tx properties.
     */
    private IContainedIPduProps getContainedIPduProps(AbstractPduInstance pduInst) {
        IContainedIPduProps ret = null;
        final AbstractContainment containment = pduInst.getContainment();
        if (containment instanceof IContainerPduContainment) {
            ret =
                ((IContainerPduContainment) containment).getContainedPduProps();
        }
        return ret;
    }

    /**
     * Adds IpduMGeneral directly under the module data context, next to IpduMConfig rather than
     * inside it. An absent or unmapped system byte order gives a null lookup and a status instead
     * of a value.
     */
    private void exportIPduMHeaderByteOrder(DCtxt dataContext, ISystem sys) {
        DCtxt ctrGeneral = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "IpduMGeneral");
        final String headerIdByteOrder = HEADER_ID_BYTE_ORDER_MAP.get(sys.getContainerIPduHeaderByteOrder());

        if (headerIdByteOrder != null) {
            ctrGeneral.var.nsAddValue("ENUMERATION", "IpduMHeaderByteOrder", headerIdByteOrder);
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMHeaderByteOrder", ctrGeneral.getPath()));
        }
    }

    /**
     * Keeps container instances that pass the class, fanout and SecOC filter and that have at
     * least one direct child or are flagged as a dynamic Rx container. Other empty containers are
     * dropped and therefore never appear in the map used for contained PDUs.
     */
    private LinkedList<ContainerPduInstance> getContainerPduInstances(Collection<AbstractPduInstance> allPduInstances, PduRUpperLayerTxFanoutInfo pduRUpperLayerTxFanoutInfo) {
        final LinkedList<ContainerPduInstance> ret = new LinkedList<ContainerPduInstance>();
        for (AbstractPduInstance pduInst : AbstractInstanceFilter.apply(
            makePduClassAndUpperLayerFanoutAndSecOcPayloadFilter(ContainerPduInstance.class, pduRUpperLayerTxFanoutInfo),
            allPduInstances)) {
            final ContainerPduInstance contPduInst = (ContainerPduInstance) pduInst;
            if (contPduInst.getDirectChildPduInstances().size() > 0 || contPduInst.isDynamicRxContainer()) {
                ret.add((ContainerPduInstance) pduInst);
            }
        }
        return ret;
    }

    /**
     * Selects instances whose containment is a ContainerPduContainment, subclasses included,
     * without any fanout or SecOC filtering.
     */
    private LinkedList<AbstractPduInstance> getContainedPduInstances(Collection<AbstractPduInstance> allPduInstances) {
        final LinkedList<AbstractPduInstance> ret = new LinkedList<AbstractPduInstance>();
        for (AbstractPduInstance pduInst : allPduInstances) {
            if (pduInst.getContainment() instanceof ContainerPduContainment) {
                ret.add(pduInst);
            }
        }
        return ret;
    }

    /**
     * ANDs three conditions: the class and tx-fanout filter from PduInstanceFilter, the
     * fanout-destination filter from the upper-layer fanout info, and the SecOC payload exclusion.
     */
    private AbstractInstanceFilter<AbstractPduInstance> makePduClassAndUpperLayerFanoutAndSecOcPayloadFilter(
        final Class<? extends AbstractPduInstance> clazz,
        final PduRUpperLayerTxFanoutInfo pduRUpperLayerTxFanoutInfo
        ) {
        final AbstractInstanceFilter<AbstractPduInstance> tmp = AbstractInstanceFilter.and(
            PduInstanceFilter.makeTxFanoutAndClassFilter(clazz),
            pduRUpperLayerTxFanoutInfo.getFanoutDestPduInstanceFilter());
        return AbstractInstanceFilter.and(tmp, NO_SECOC_PAYLOAD_FILTER);
    }

    /**
     * An instance with no dynamic parts and no static part would give an empty pathway, so it is
     * skipped.
     */
    private LinkedList<MultiplexPduInstance> getAllEcuMuxPduInstances(Collection<AbstractPduInstance> allPduInstances, PduRUpperLayerTxFanoutInfo pduRULFanoutTxInfo) {
        final LinkedList<MultiplexPduInstance> allEcuMuxPduInstances = new LinkedList<MultiplexPduInstance>();
        for (AbstractPduInstance pduInst : AbstractInstanceFilter.apply(
            makePduClassAndUpperLayerFanoutAndSecOcPayloadFilter(MultiplexPduInstance.class, pduRULFanoutTxInfo),
            allPduInstances)) {
            final MultiplexPduInstance muxPduInst = (MultiplexPduInstance) pduInst;
            if (muxPduInst.getDynamicParts().size() > 0 ||
                muxPduInst.getStaticPart() != null) {
                allEcuMuxPduInstances.add(muxPduInst);
            }
        }
        return allEcuMuxPduInstances;
    }

    /**
     * Writes the shared container parameters, then the accept policy, then the reference to the
     * EcuC PDU. The same name is used for the container and the reference so that the two match.
     */
    private DCtxt exportRxContainerPduInst(ContainerPduInstance pduInst, DCtxt rxContainerPduList, PduRUpperLayerTxFanoutInfo pduRULFanoutTxInfo, INameMangler nm, DCtxt currentCfg) {
        final String pduInstName = getContainerMuxPduInstName(pduInst, pduRULFanoutTxInfo, nm);
        final IContainerIPdu contrPdu = (IContainerIPdu) pduInst.getPdu();

        final DCtxt ctr = exportContainerPduInst(pduInstName, contrPdu, rxContainerPduList, currentCfg, CommunicationDirectionType.IN);

        // When the accept policy is not valid in the model, the parameter is reported as not
        // settable and left out.
        if (contrPdu.isRxAcceptContainedIPduValid()) {
            ctr.var.nsAddValue("ENUMERATION", "IpduMContainerRxAcceptContainedPdu", RX_ACCEPT_MAP.get(contrPdu.getRxAcceptContainedIPdu()));
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMContainerRxAcceptContainedPdu", ctr.getPath()));
        }

        RefHelper.addRefWithValue(ctr, "IpduMContainerRxPduRef", RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));

        return ctr;
    }

    /**
     * A container nested inside a secured PDU is always sent directly, whatever its channel.
     * Otherwise the channel class decides, and null means no trigger mode is written.
     */
    private String getTxContainerPduTriggerMode(ContainerPduInstance pduInst) {
        return  isContainedInSecuredIPduPduInstance(pduInst) ? TX_CONT_PDU_TRIGGERMODE_DIRECT :
            TypeMatcher.matchClass(PHYS_CHN_TO_CONTAINER_PDU_TX_TRIGGER_MODE_MAP, pduInst.getPhysicalChannel());
    }

    /**
     * True only when the instance has an enclosing container instance and that container's PDU is
     * an ISecuredIPdu.
     */
    private boolean isContainedInSecuredIPduPduInstance(AbstractPduInstance pduInst) {
        AbstractPduInstance containerPduInst = pduInst.getContainerPduInstance();
        return containerPduInst != null && containerPduInst.getPdu() instanceof ISecuredIPdu;
    }

    /**
     * Writes the shared container parameters, then the Tx-only ones: trigger mode, first-contained
     * trigger, send timeout, size threshold and unused-area default, and finally the EcuC PDU
     * reference.
     */
    private DCtxt exportTxContainerPduInst(ContainerPduInstance pduInst,  DCtxt txContainerPduList, PduRUpperLayerTxFanoutInfo pduRULFanoutTxInfo, INameMangler nm, DCtxt currentCfg) {
        final String pduInstName = getContainerMuxPduInstName(pduInst, pduRULFanoutTxInfo, nm);
        final IContainerIPdu contrPdu = (IContainerIPdu) pduInst.getPdu();

        final DCtxt ctr = exportContainerPduInst(pduInstName, contrPdu, txContainerPduList, currentCfg, CommunicationDirectionType.OUT);

        String containerPduTxTriggerMode = getTxContainerPduTriggerMode(pduInst);

        if (containerPduTxTriggerMode != null) {
            ctr.var.nsAddValue("ENUMERATION", "IpduMContainerTxTriggerMode", containerPduTxTriggerMode);
        }

        if (contrPdu.isContainerTriggerValid()) {
            // Writes true only for FIRSTCONTAINEDTRIGGER; any other valid trigger writes false.
            ctr.var.nsAddBool(
                "BOOLEAN",
                "IpduMContainerTxFirstContainedPduTrigger",
                (contrPdu.getContainerTrigger() == ContainerIPduTriggerEnum.FIRSTCONTAINEDTRIGGER));
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMContainerTxFirstContainedPduTrigger", ctr.getPath()));
        }

        // Timeout and size threshold are optional, so a missing value is silently skipped with no
        // status.
        if (contrPdu.isContainerTimeoutValid()) {
            ctr.var.nsAddFloat("FLOAT", "IpduMContainerTxSendTimeout", contrPdu.getContainerTimeout());
        }

        Optional<Long> optThresholdSize = SystemModelAdaptor.getThresholdSize(contrPdu);
        if (optThresholdSize.isPresent()){
            ctr.var.nsAddInt("INTEGER", "IpduMContainerTxSizeThreshold", optThresholdSize.get());
        }

        // The 0 is only a placeholder for an invalid pattern. The condition below checks validity
        // again, so the placeholder is never written.
        final long unusedBitPattern = contrPdu.isUnusedBitPatternValid() ? contrPdu.getUnusedBitPattern() : 0;

        // Only byte-sized patterns are written. For example, 0xFF is written, while 256 or -1 adds
        // a status and leaves the parameter out.
        if (contrPdu.isUnusedBitPatternValid() && isRangeOfUnusedBitPatternValid(unusedBitPattern)) {
            ctr.var.nsAddInt("INTEGER", "IpduMUnusedAreasDefault", unusedBitPattern);
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMUnusedAreasDefault", ctr.getPath()));
        }

        RefHelper.addRefWithValue(ctr, "IpduMContainerTxPduRef", RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));

        return ctr;
    }

    /**
     * The bounds 0 and 0xFF (255) are both inclusive.
     */
    private boolean isRangeOfUnusedBitPatternValid(long unusedBitPattern) {
        return unusedBitPattern >= 0 && unusedBitPattern <= 0xFF;
    }

    /**
     * Creates the named container in the list it is given, which is the Rx or the Tx list despite
     * the parameter name, and writes header size and queue size.
     */
    private DCtxt exportContainerPduInst(String pduInstName,
        final IContainerIPdu contrPdu, DCtxt txContainerPduList, DCtxt currentCfg, CommunicationDirectionType commType) {

        final DCtxt ctr = txContainerPduList.ctr.nsAddCtr("IDENTIFIABLE", pduInstName);

        exportContainerPduHeaderSize(ctr, contrPdu);
        exportContainerQueueSize(ctr, contrPdu, currentCfg, commType);

        return ctr;
    }

    /**
     * For Tx, the AR44 attribute MinimumTxContainerQueueSize comes first, then the queue length
     * string from SystemModelAdaptor, parsed with a default of 1. For Rx, only
     * MinimumRxContainerQueueSize is consulted, again defaulting to 1. orElse evaluates its
     * argument eagerly, so the adaptor lookup runs even when the attribute is present.
     */
    private void exportContainerQueueSize(DCtxt ctr, IContainerIPdu contrPdu, DCtxt currentCfg, CommunicationDirectionType commType) {

        Long queueSize = null;
        if (commType.equals(CommunicationDirectionType.OUT)) {
            Optional<Long> optTxQueueSize = new ParameterRetrieverAR44<Long>()
                .getAttribute(contrPdu, "MinimumTxContainerQueueSize");
            queueSize = optTxQueueSize.orElse(
                safeGetLongFromString(SystemModelAdaptor.getDaimlerContainerPduTxQueueLength(contrPdu), IPDUM_CONTAINER_QUEUE_SIZE_DEFAULT));
        } else {
            Optional<Long> optRxQueueSize = new ParameterRetrieverAR44<Long>()
                .getAttribute(contrPdu, "MinimumRxContainerQueueSize");
            queueSize = optRxQueueSize.orElse(IPDUM_CONTAINER_QUEUE_SIZE_DEFAULT);
        }

        // Writes nothing when no pre-import value is enabled and the imported size equals the
        // default. For example, an imported 1 with no pre-import value writes nothing.
        if (isPreImportParamValueEnabled(currentCfg, ctr, "IpduMContainerQueueSize") || queueSize.longValue() != IPDUM_CONTAINER_QUEUE_SIZE_DEFAULT.longValue()) {
            // keep the pre-import value if it is larger than the imported one
            long queueLenFromPreImportValOrDefault = getPreImportContainerQueueSize(ctr, currentCfg, IPDUM_CONTAINER_QUEUE_SIZE_DEFAULT);
            // Examples: imported 4 with pre-import 6 gives 6, and imported 4 with no pre-import
            // value gives max(4, 1) = 4.
            long importVal = Math.max(queueSize, queueLenFromPreImportValOrDefault);

            ctr.var.nsAddInt("INTEGER", "IpduMContainerQueueSize", importVal);
        }
    }

    /**
     * Returns defaultValue unless the pre-import parameter is enabled. Otherwise it parses the
     * stored string through safeGetLongFromString, which is given the same default.
     */
    private long getPreImportContainerQueueSize(DCtxt ctr, DCtxt currentCfg, Long defaultValue) {
        Long ret = defaultValue;
        if (isPreImportParamValueEnabled(currentCfg, ctr, "IpduMContainerQueueSize")) {
            ret = safeGetLongFromString(getPreImportParamValue(currentCfg, ctr, "IpduMContainerQueueSize"), defaultValue);
        }
        return ret;
    }

    /**
     * Writes a contained PDU container named after the instance, with "Rx" or "Tx" in its
     * reference names chosen by direction. It holds the header parameters, an optional reference
     * to the enclosing container and the reference to its own EcuC PDU, and is returned so Tx
     * properties can be added.
     */
    private DCtxt exportContainedPduInst(AbstractPduInstance pduInst, DCtxt containerPduInstCtr, DCtxt containedPduCtrList) {

        final String pduInstName = pduInst.getInstanceName(isAddInstanceSuffixOptionSet());
        final String dirStr = pduInst.getDirection() == CommunicationDirectionType.IN ? "Rx" : "Tx";

        final DCtxt containedPduInstCtr = containedPduCtrList.ctr.nsAddCtr("IDENTIFIABLE", pduInstName);

        exportHeaderParams(pduInst, containedPduInstCtr);

        // A null container here means the enclosing container was not exported; the container
        // reference is then omitted. The cast assumes the enclosing instance is a
        // ContainerPduInstance.
        if (containerPduInstCtr != null) {
            final AbstractPduInstance contPduInst = pduInst.getContainerPduInstance();
            final ContainerPduInstance containerPduInst = (ContainerPduInstance) contPduInst;
            final IContainerIPdu containerPdu = (IContainerIPdu) containerPduInst.getPdu();

            if (shallSetupReferenceToContainerPdu(pduInst.getDirection(), containerPdu)) {
                RefHelper.addRefWithCtr(containedPduInstCtr,
                    "IpduMContained" + dirStr + "InContainerPduRef",
                    containerPduInstCtr);
            }
        }

        RefHelper.addRefWithValue(containedPduInstCtr,
            "IpduMContained" + dirStr + "PduRef", RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));

        return containedPduInstCtr;
    }

    /**
     * When the enclosing container has no valid header type, getRequiredHeaderIdType returns null
     * and the header id is passed to ParameterSetter as optional. props is read without a null
     * check, so callers must supply instances whose containment carries contained-PDU properties.
     */
    private void exportHeaderParams(AbstractPduInstance pduInst, final DCtxt containedPduInstCtr) {

        final IContainedIPduProps props = getContainedIPduProps(pduInst);

        final ContainerIPduHeaderTypeEnum headerType = getRequiredHeaderIdType(pduInst);
        boolean isHeaderIdOptional = headerType == null;
        ParameterSetter.setLong(
            IpduMInfoCollector.getHeaderId(props, headerType),
            containedPduInstCtr,
            "IpduMContainedPduHeaderId",
            isHeaderIdOptional, m_status
            );

        // Offset and update-bit position are written only when valid and otherwise skipped without
        // a status.
        if (props.isOffsetValid()) {
            containedPduInstCtr.var.nsAddInt("INTEGER", "IpduMContainedPduOffset", props.getOffset());
        }
        if (props.isUpdateIndicationBitPositionValid()) {
            containedPduInstCtr.var.nsAddInt("INTEGER", "IpduMPduUpdateBitPosition",
                props.getUpdateIndicationBitPosition());
        }
    }

    /**
     * Tx contained PDUs always reference their container. Rx ones do so only when the container
     * has no header or accepts only configured PDUs. For example, an Rx PDU in a SHORTHEADER
     * container with ACCEPTALL gets no reference.
     */
    private boolean shallSetupReferenceToContainerPdu(CommunicationDirectionType dir, final IContainerIPdu containerPdu) {
        return (containerPdu.getHeaderType() == ContainerIPduHeaderTypeEnum.NOHEADER) ||
            dir == CommunicationDirectionType.OUT ||
            containerPdu.getRxAcceptContainedIPdu() == RxAcceptContainedIPduEnum.ACCEPTCONFIGURED;
    }

    /**
     * Null props write nothing at all. Missing collection semantics or trigger adds a status, a
     * missing timeout is skipped silently, and priority is copied from the AR44 attribute
     * "Priority" through ParameterTransformerAR44.
     */
    private void exportContainedPduInstTxProps(DCtxt ctr, IContainedIPduProps props) {
        if (props != null) {

            if (props.isCollectionSemanticsValid()) {
                ctr.var.nsAddValue("ENUMERATION", "IpduMContainedTxPduCollectionSemantics",
                    PDU_COLL_SEMANTICS_MAP.get(props.getCollectionSemantics()));
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMContainedTxPduCollectionSemantics", ctr.getPath()));
            }

            if (props.isTimeoutValid()) {
                ctr.var.nsAddFloat("FLOAT", "IpduMContainedTxPduSendTimeout", props.getTimeout());
            }

            if (props.isTriggerValid()) {
                ctr.var.nsAddValue("ENUMERATION", "IpduMContainedTxPduTrigger",
                    CONTAINED_PDU_TRG_MAP.get(props.getTrigger()));
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMContainedTxPduTrigger", ctr.getPath()));
            }

            ParameterTransformerAR44 ar44paramSetter = new ParameterTransformerAR44(props, ctr);
            ar44paramSetter.setIntParam("Priority", "IpduMContainedTxPduPriority", APIOperationStatus.getOkStatus());
        }
    }

    /**
     * Returns null when the enclosing instance is not a ContainerPduInstance, or when its header
     * type is invalid.
     */
    private ContainerIPduHeaderTypeEnum getRequiredHeaderIdType(
        AbstractPduInstance containedPduInst) {
        ContainerIPduHeaderTypeEnum ret = null;

        final AbstractPduInstance pduInst = containedPduInst.getContainerPduInstance();
        if (pduInst instanceof ContainerPduInstance) {
            final ContainerPduInstance containerPduInst = (ContainerPduInstance) pduInst;
            final IContainerIPdu containerPdu = (IContainerIPdu) containerPduInst.getPdu();
            if (containerPdu.isHeaderTypeValid()) {
                ret = containerPdu.getHeaderType();
            }
        }

        return ret;
    }

    /**
     * An invalid header type adds a status and leaves IpduMContainerHeaderSize unset.
     */
    private void exportContainerPduHeaderSize(final DCtxt ctr, final IContainerIPdu contrPdu) {

        if (contrPdu.isHeaderTypeValid()) {
            ctr.var.nsAddValue("ENUMERATION", "IpduMContainerHeaderSize", HEADER_TYPE_MAP.get(contrPdu.getHeaderType()));
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMContainerHeaderSize", ctr.getPath()));
        }

    }

    /**
     * Writes one pathway named prefix plus instance name. It contains an IpduMRxIndication or
     * IpduMTxRequest sub-container carrying a short name, plus the Tx-only unused areas and
     * trigger mode, the PDU reference, byte order, selector field, dynamic parts and the optional
     * static part. Dynamic parts go under the sub-container so exportDynamicPart can set the
     * initial-part reference there.
     */
    private void exportPathWay(DCtxt pathWayList, MultiplexPduInstance pduInstance, boolean addInstanceSuffix, PduRUpperLayerTxFanoutInfo pduRULFanoutTxInfo, INameMangler nm) {

        final String pduInstName = getContainerMuxPduInstName(pduInstance, pduRULFanoutTxInfo, nm);
        final IMultiplexedIPdu muxPdu = (IMultiplexedIPdu) pduInstance.getPdu();

        final boolean isRx = (pduInstance.getDirection() == CommunicationDirectionType.IN);
        final String subCtrName = isRx ? "IpduMRxIndication" : "IpduMTxRequest";
        final String pduRefName = isRx ? "IpduMRxIndicationPduRef" : "IpduMOutgoingPduRef";
        final String dir = isRx ? "Rx" : "Tx";
        final String prefix = isRx ? PREFIX_RX_PATHWAY : PREFIX_TX_PATHWAY;

        final DCtxt pathWay = pathWayList.ctr.nsAddCtr("IDENTIFIABLE", prefix + pduInstName);

        final DCtxt subCtr = ShortNameHelper.createCtrWithSnAttr(pathWay, subCtrName, pduInstName);
        if (!isRx) {
            exportUnusedAreas(pduInstName, muxPdu, subCtr);
            exportTriggerMode(subCtr, muxPdu);
        }

        RefHelper.addRefWithValue(subCtr,  pduRefName, RefHelper.getEcuCPduReference(
            pduInstName, getOptionsMap()));
        exportByteOrder(subCtr);
        exportSelectorField(subCtr, muxPdu);

        final DCtxt dynPartLst = subCtr.ctr.nsAddCtrLst("IpduM" + dir + "DynamicPart");

        for (MultiplexedPduInstance dynPart :
            pduInstance.getDynamicParts()) {
            exportDynamicPart(dynPart, subCtr, dynPartLst, addInstanceSuffix, isRx);
        }

        final MultiplexedPduInstance staticPart = pduInstance.getStaticPart();
        if (staticPart != null) {
            exportStaticPart(staticPart, subCtr, addInstanceSuffix, isRx);
        }
    }

    /**
     * Derives the name through TxPduFanoutHelper from the upper-layer fanout info and the suffix
     * option. Container names and EcuC references both use it, so they stay consistent.
     */
    private String getContainerMuxPduInstName(AbstractContainerPduInstance pduInst, PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo, INameMangler nm) {
        return TxPduFanoutHelper.getTxFanoutPduInstNameForModulesAbovePduR(pduInst, pduRULTxFanoutInfo, nm, isAddInstanceSuffixOptionSet());

    }

    /**
     * An invalid pattern is skipped silently. A valid one outside 0..255 adds a status naming the
     * instance and the value.
     */
    private void exportUnusedAreas(String pduInstName, final IMultiplexedIPdu muxPdu, final DCtxt subCtr) {
        if (muxPdu.isUnusedBitPatternValid()) {
            long ubp = muxPdu.getUnusedBitPattern();
            if (ubp >= 0 && ubp <= 0xFF) {
                subCtr.var.nsAddInt("INTEGER", "IpduMIPduUnusedAreasDefault", ubp);
            } else {
                addStatus(CommonModelTransformerOperationStatus.UNUSEDBITPATTERN_EXCEEDS_RANGE(pduInstName, ubp));
            }
        }
    }

    /**
     * Creates the static part with a short name, its PDU reference and its segments. The instance
     * name comes from the multiplexed part, not the pathway.
     */
    private void exportStaticPart(MultiplexedPduInstance muxedPdu, DCtxt subCtr, boolean addInstanceSuffix, boolean isRx) {
        final String pduInstName = muxedPdu.getInstanceName(addInstanceSuffix);
        final String dir = isRx ? "Rx" : "Tx";
        final String pduRefName = isRx ? "IpduMOutgoingStaticPduRef" : "IpduMTxStaticPduRef";

        final DCtxt staticPart = ShortNameHelper.createCtrWithSnAttr(subCtr,
            "IpduM" + dir + "StaticPart",
            pduInstName);

        RefHelper.addRefWithValue(staticPart,  pduRefName, RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
        exportSegments(muxedPdu, staticPart, isRx, addInstanceSuffix);
    }

    /**
     * Each dynamic part gets a container, a PDU reference, segments and its selector value. For
     * Tx, the first part flagged as initial becomes the IpduMInitialDynamicPart reference on the
     * parent. A later flagged part only adds a status naming both paths, so the first one wins.
     */
    private void exportDynamicPart(MultiplexedPduInstance muxedPdu, DCtxt parentCtr, DCtxt dynPartLst, boolean addInstanceSuffix, boolean isRx) {

        final String dir = isRx ? "Rx" : "Tx";
        final String pduRefName = isRx ? "IpduMOutgoingDynamicPduRef" : "IpduMTxDynamicPduRef";
        final String muxedPduName = muxedPdu.getInstanceName(addInstanceSuffix);

        final DCtxt dynPart = dynPartLst.ctr.nsAddCtr("IDENTIFIABLE", muxedPduName);
        RefHelper.addRefWithValue(dynPart, pduRefName, RefHelper.getEcuCPduReference(muxedPduName, getOptionsMap()));

        exportSegments(muxedPdu, dynPart, isRx, addInstanceSuffix);
        if (!isRx && muxedPdu.isInitialDynPart()) {
            // An existing node counts as already set only when it also holds a valid reference;
            // otherwise a new reference is added.
            DCtxt existingRef = parentCtr.xpath.get("IpduMInitialDynamicPart");
            if (existingRef != null && parentCtr.ref.isValidRef("IpduMInitialDynamicPart")) {
                DCtxt existingInitialDynPart = parentCtr.ref.getRef("IpduMInitialDynamicPart");
                addStatus(IPduMplexModelTransformerOperationStatus.MULTIPLE_INITIAL_DYN_PARTS(existingInitialDynPart.getPath(), dynPart.getPath()));
            } else {
                parentCtr.ref.nsAddRef("REFERENCE", "IpduMInitialDynamicPart", dynPart);
            }
        }
        dynPart.var.nsAddInt("INTEGER", "IpduM" + dir + "SelectorValue", muxedPdu.getSelectorFieldCode());
    }

    /**
     * Segment containers are numbered IpduMSegment_0, _1 and so on. The counter rises once per
     * little-endian bit field, including fields exportLESegment rejects, while segments with
     * invalid attributes are skipped before counting.
     */
    private void exportSegments(MultiplexedPduInstance muxedPdu, DCtxt container, boolean isRx, boolean addInstanceSuffix) {

        final DCtxt segList = container.ctr.nsAddCtrLst("IpduMSegment");

        int segCounter = 0;

        for (final ISegmentPosition seg : muxedPdu.getSegments()) {

            if (!seg.isSegmentLengthValid() || !seg.isSegmentByteOrderValid() || !seg.isSegmentPositionValid()) {
                addStatus(IPduMplexModelTransformerOperationStatus.
                    COULD_NOT_EXPORT_IPDUM_BITFIELD("IpduMSegment", muxedPdu.getInstanceName(addInstanceSuffix)));
                continue;
            }

            final long length = seg.getSegmentLength();
            final long pos = seg.getSegmentPosition();
            final ByteOrderEnum byteOrder = seg.getSegmentByteOrder();

            // Shift between multiplexed and demultiplexed position. For example, position 16 with
            // startPositionDemux 8 gives a shift of 8. The -1 is never used when the attribute is
            // absent, because startPosDemux is then null.
            long shiftLeftMuxToDeMux = -1;

            ParameterTransformer2 pt = new ParameterTransformer2(null, seg, null);
            Long startPosDemux = pt.getIntVal(null, "startPositionDemux", m_status);
            if (startPosDemux != null) {
                shiftLeftMuxToDeMux = pos - startPosDemux;
            }

            List<Pair<Long, Long>> leBitFields;
            // A big-endian segment may be split into several (start, length) pairs by
            // convertBigEndianBitRange. A little-endian segment is kept as a single pair.
            if (byteOrder == ByteOrderEnum.MOSTSIGNIFICANTBYTEFIRST) {
                leBitFields = IPduMInfoCollectorGeneric.convertBigEndianBitRange(pos, length);
            } else {
                leBitFields = new ArrayList<Pair<Long, Long>>();
                leBitFields.add(new Pair<Long, Long>(new Long(pos), new Long(length)));
            }

            for (final Pair<Long, Long> leBitField : leBitFields) {
                long startBit = leBitField.getFirst();
                long destinationBit = startBit;
                // With a shift of 8 and a field starting at bit 16, Rx writes position 16 and
                // destination bit 8, while Tx writes position 8 and destination bit 16.
                if (startPosDemux != null) {
                    if (isRx) {
                        destinationBit -= shiftLeftMuxToDeMux;
                    }
                    else {
                        startBit -= shiftLeftMuxToDeMux;
                    }
                }
                // A negative position or length makes exportLESegment return null after adding a
                // status, so no destination bit is written for that field.
                final DCtxt segCtr = exportLESegment("IpduMSegment_" + segCounter, "IpduMSegmentPosition", "IpduMSegmentLength", segList, startBit, leBitField.getLast());
                if (segCtr != null) {
                    segCtr.var.nsAddInt("INTEGER", "IpduMDestinationBit", destinationBit);
                }
                segCounter++;
            }
        }
    }

    /**
     * All three selector attributes must be valid, or a status is added and nothing is written.
     * The selector is written into the sub-container for both Rx and Tx, despite the parameter
     * name.
     */
    private void exportSelectorField(DCtxt txRequest, IMultiplexedIPdu muxPdu) {

        if (!muxPdu.isSelectorFieldByteOrderValid() ||
            !muxPdu.isSelectorFieldLengthValid() ||
            !muxPdu.isSelectorFieldStartPositionValid()) {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMSelectorFieldPosition", txRequest.getPath()));
            return;
        }

        final Pair<Long, Long> bitRangeLE = IpduMInfoCollector.getSelectorFieldPosition(
            muxPdu.getSelectorFieldByteOrder(),
            muxPdu.getSelectorFieldStartPosition(),
            muxPdu.getSelectorFieldLength()
            );

        // A null range from getSelectorFieldPosition is reported as a selector field crossing byte
        // boundaries.
        if (bitRangeLE != null) {
            exportLESegment("IpduMSelectorFieldPosition", "IpduMSelectorFieldPosition", "IpduMSelectorFieldLength", txRequest, bitRangeLE.getFirst(), bitRangeLE.getLast());
        } else {
            addStatus(IPduMplexModelTransformerOperationStatus.IPDUM_SWITCHFIELD_CROSSES_BYTEBOUNDARIES(txRequest.getPath()));
        }
    }

    /**
     * Zero is accepted for both values; only negative values are rejected. The return is null when
     * nothing is written.
     */
    private DCtxt exportLESegment(String wrapperName, String positionName, String lengthName, DCtxt parentCtr, long position, long length) {

        DCtxt wrapperCtr = null;

        if (position >= 0 && length >= 0) {
            wrapperCtr = parentCtr.ctr.nsAddCtr("IDENTIFIABLE", wrapperName);
            wrapperCtr.var.nsAddInt("INTEGER", positionName, position);
            wrapperCtr.var.nsAddInt("INTEGER", lengthName, length);
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(wrapperName, parentCtr.getPath()));
        }

        return wrapperCtr;
    }

    /**
     * An invalid trigger mode adds a status and leaves IpduMTxTriggerMode unset.
     */
    private void exportTriggerMode(DCtxt txRequest, IMultiplexedIPdu muxPdu) {
        if (muxPdu.isTriggerModeValid()) {
            txRequest.var.nsAddValue("ENUMERATION", "IpduMTxTriggerMode",
                TRG_MODE_MAP.get(muxPdu.getTriggerMode()));
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("IpduMTxTriggerMode", txRequest.getPath()));
        }
    }

    private void exportByteOrder(DCtxt ctr) {
        // byte order is always exported as little endian
        ctr.var.nsAddValue("ENUMERATION", "IpduMByteOrder",
            "LITTLE_ENDIAN");
    }
}
