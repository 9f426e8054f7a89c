package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.FrNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.FrNmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer2;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformersHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.FlexrayNmScheduleVariant;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IBusspecificNmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmClusterCoupling;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.IFlexrayNmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmClusterCoupling;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Transforms FlexRay network management configuration values from system description
 * to the AUTOSAR community model.
 *
 */
public class FrNmTransformer extends AbstractV2ComTransformer {

    private static final String CFG_PARAM_READY_SLEEP_CNT = "FrNmReadySleepCnt";

    /**
     * Converts the values of parameter NmScheduleVariant to equal value as
     * defined in 'AUTOSAR_ECUC_StandardizedDefinitionsV4.pdf'
     */
    private static final LinkedHashMap<Object, String> SCHEDULE_VARIANT_VALS = getScheduleVariants2ParamVals();

    private static LinkedHashMap<Object, String> getScheduleVariants2ParamVals() {
        LinkedHashMap<Object, String> ret = new LinkedHashMap<Object, String>();
        ret.put(FlexrayNmScheduleVariant.SCHEDULEVARIANT1, "FRNM_PDU_SCHEDULE_VARIANT_1");
        ret.put(FlexrayNmScheduleVariant.SCHEDULEVARIANT2, "FRNM_PDU_SCHEDULE_VARIANT_2");
        ret.put(FlexrayNmScheduleVariant.SCHEDULEVARIANT3, "FRNM_PDU_SCHEDULE_VARIANT_3");
        ret.put(FlexrayNmScheduleVariant.SCHEDULEVARIANT4, "FRNM_PDU_SCHEDULE_VARIANT_4");
        ret.put(FlexrayNmScheduleVariant.SCHEDULEVARIANT5, "FRNM_PDU_SCHEDULE_VARIANT_5");
        ret.put(FlexrayNmScheduleVariant.SCHEDULEVARIANT6, "FRNM_PDU_SCHEDULE_VARIANT_6");
        ret.put(FlexrayNmScheduleVariant.SCHEDULEVARIANT7, "FRNM_PDU_SCHEDULE_VARIANT_7");
        return ret;
    }

    /**
     * Converts the values of parameters FrNmDataCycle, FrNmRepetitionCycle
     * and FrNmVotingCycle to equal value as defined in 'AUTOSAR_ECUC_StandardizedDefinitionsV4.pdf'
     */
    private static final Map<Long, String> CYCLE_PARAM_VALS = getCycleVals2ParamVals();

    private static LinkedHashMap<Long, String> getCycleVals2ParamVals() {
        LinkedHashMap<Long, String> ret = new LinkedHashMap<Long, String>();
        ret.put(1L, "FRNM_CYCLE_VALUE_1");
        ret.put(2L, "FRNM_CYCLE_VALUE_2");
        ret.put(4L, "FRNM_CYCLE_VALUE_4");
        ret.put(8L, "FRNM_CYCLE_VALUE_8");
        ret.put(16L, "FRNM_CYCLE_VALUE_16");
        ret.put(32L, "FRNM_CYCLE_VALUE_32");
        ret.put(64L, "FRNM_CYCLE_VALUE_64");
        return ret;
    }

    public FrNmTransformer() {
        super("FrNm");
    }

    /** {@inheritDoc} */
    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
            Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm)
                    throws APIException {

        boolean addInstNameSuffix = isAddInstanceSuffixOptionSet();

        LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> flexRayNmClusters =
                NmInfoCollector.getNmClustersAndNodesOfEcuInstance(
                        ecuInstance, systemModel, NmInfoCollector.FLEXRAY_BUS_TYPES);

        // create the collector of datagram instances
        DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);

        LinkedHashSet<INmClusterCoupling> clstCouplings =
                NmInfoCollector.getNmClusterCouplingsOfNmClusters(
                        flexRayNmClusters.keySet(), systemModel);
        LinkedHashMap<IFlexrayNmCluster, IFlexrayNmClusterCoupling> flexRayNmClstCouplingMap =
                getClusterCouplingMap(clstCouplings);

        DCtxt channelCfgList = dataContext.ctr.nsAddCtrLst("FrNmChannelConfig");
        DCtxt channelCfg = channelCfgList.ctr.nsAddCtr("IDENTIFIABLE", "FrNmChannelConfig");
        DCtxt channelList = channelCfg.ctr.nsAddCtrLst("FrNmChannel");

        PncHelper pncHelper = new PncHelper(systemModel, ecuInstance);

        // export FrNm channel list
        // (May also export FrNmCarWakeUp features)
        boolean userDataRequiredForFrNm = dic.isNmUserDataSupportRequiredForBusType(IFlexrayCluster.class) ||
                NmInfoCollector.isAnyNmClusterParticipatingInPNC(flexRayNmClusters.keySet());
        
        for (Iterator<INmCluster> iter = flexRayNmClusters.keySet().iterator(); iter.hasNext();) {
            IFlexrayNmCluster flexRayNmCluster = (IFlexrayNmCluster) iter.next();
            // export
            exportFrNmChannel(flexRayNmCluster, flexRayNmClstCouplingMap.get(flexRayNmCluster),
                    flexRayNmClusters.get(flexRayNmCluster), channelList,
                    nm, addInstNameSuffix, pncHelper, dic);
        }

        // export global FrNm configuration
        // get containers for FrNmGlobalConfig
        DCtxt globalCfg = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "FrNmGlobalConfig");
        exportGlobalConfig(globalCfg, ecuInstance, flexRayNmClusters, clstCouplings,
                userDataRequiredForFrNm, pncHelper);
    }

    /**
     * Exports FrNm global parameters regarding partial networking.
     * 
     * @param globalFeatures The containing DCtxt element.
     * @param pncHelper PNC helper instance
     */
    private void exportGlobalFeaturesPnc(DCtxt globalFeatures, PncHelper pncHelper) {
        // export FrNm global parameters regarding partial networking
        int[] pncFilterMaskByte = pncHelper.getPnFilterMaskByte(pncHelper.getFlexRayFilterDataMaskValues());

        if (pncHelper.isPncEnabledFrNmClusterPresent() || pncFilterMaskByte != null) {
            DCtxt pnInfo = globalFeatures.ctr.nsAddCtr("IDENTIFIABLE", "FrNmPnInfo");

            if (pncHelper.isPncEnabledFrNmClusterPresent()) {
                // add reference to PNC_ERA Rx nSdu
                RefHelper.addRefWithValue(globalFeatures, "FrNmPnEiraRxNSduRef",
                        RefHelper.getEcuCPduReference("FlexRayNmPnEiraRxNSdu", getOptionsMap()));

                // enable PNC EIRA calculation
                // EIRA calculation only supported for ERA receive PDUs
                globalFeatures.var.nsAddBool("BOOLEAN", "FrNmPnEiraCalcEnabled", true);

                // export FrNm common parameter regarding partial networking
                PncHelper.exportPncVectorParam("FrNmPnInfoOffset", "pncVectorOffset", pnInfo,
                        pncHelper.getPNCVectorOffset(), m_status);
                PncHelper.exportPncVectorParam("FrNmPnInfoLength", "pncVectorLength", pnInfo,
                        pncHelper.getPNCVectorLength(), m_status);
            }

            // export filter mask byte array
            if (pncFilterMaskByte != null) {
                pncHelper.exportFilterMaskByte(pnInfo, "FrNm", pncFilterMaskByte);
            }
        }
    }

    /**
     * Creates a map from FlexRay network management clusters to the cluster couplings
     * they are assigned to.
     * @param clstCouplings cluster couplings to assign clusters to
     * @return map from network management clusters to cluster coupling
     */
    private LinkedHashMap<IFlexrayNmCluster, IFlexrayNmClusterCoupling>
    getClusterCouplingMap(LinkedHashSet<INmClusterCoupling> clstCouplings) {

        LinkedHashMap<IFlexrayNmCluster, IFlexrayNmClusterCoupling> flexRayNmClstCouplingMap =
                new LinkedHashMap<IFlexrayNmCluster, IFlexrayNmClusterCoupling>();

        for (INmClusterCoupling clstCoupling : clstCouplings) {
            for (IFlexrayNmCluster clst :
                ((IFlexrayNmClusterCoupling) clstCoupling).getCoupledClusters()) {
                if (!flexRayNmClstCouplingMap.containsKey(clst))
                    flexRayNmClstCouplingMap.put(clst, (IFlexrayNmClusterCoupling) clstCoupling);
                else {
                    addStatus(FrNmModelTransformerOperationStatus
                            .MULTIPLE_CLUSTER_COUPLINGS_ASSIGNED(clst.getShortName()));
                }
            }
        }

        return flexRayNmClstCouplingMap;
    }

    /**
     * Exports an individual FrNm main (top-level) channel.
     * @param flexRayNmCluster Cluster to export
     * @param coupling The FlexRay network management coupling the cluster is assigned to.
     *                 This may be <code>null</code> if the cluster does not participate in a coupling.
     * @param flexRayNmNodes network management nodes on cluster
     * @param channelCfgList channel list node to export to
     * @param nameMangler name mangler to use
     * @param addInstanceSuffix Denotes whether to add the instance name suffix to
     *                          the name of FrNm Pdus. If <code>false</code>,
     *                          only the ECU instance name is added.
     * @param pncHelper PNC helper instance
     * @param dic data provider of NmPdus
     */
    private void exportFrNmChannel(
            IFlexrayNmCluster flexRayNmCluster,
            IFlexrayNmClusterCoupling coupling,
            LinkedHashSet<INmNode> flexRayNmNodes,
            DCtxt channelCfgList,
            INameMangler nameMangler, boolean addInstanceSuffix,
            PncHelper pncHelper, DatagramInstanceCollector dic) {

        IFlexrayNmNode firstFlexRayNmNode = (IFlexrayNmNode) flexRayNmNodes.iterator().next();

        String channelName = nameMangler.getMangledName(flexRayNmCluster);

        if (NmInfoCollector.nmNodeHasNmPdus(firstFlexRayNmNode)) {

            DCtxt channelCfg = channelCfgList.ctr.nsAddCtr("IDENTIFIABLE", channelName);

            // FrNmChannelIdentifiers
            DCtxt channelIdents = channelCfg.ctr.nsAddCtr("IDENTIFIABLE", "FrNmChannelIdentifiers");

            // export general flags in FrNmChannelIdentifiers container
            ParameterTransformer ptChannelIdents = new ParameterTransformer(flexRayNmCluster, channelIdents);
            ptChannelIdents.setBooleanParam("NmControlBitVectorActive", "FrNmControlBitVectorActive", m_status);
            ptChannelIdents.setBooleanParam("NmRepeatMessageBitActive", "FrNmRepeatMessageBitActive", m_status);
            ptChannelIdents.setBooleanParam("NmSynchronizingNetwork", "FrNmSynchronizationPointEnabled", m_status);

            INmEcu nmEcu = (firstFlexRayNmNode != null) ? firstFlexRayNmNode.getNmIfEcu() : null;

            // FrNmNodeDetectionEnabled
            ParameterSetter.setBool(NmInfoCollector.getNmNodeDetectionEnabled(flexRayNmCluster, nmEcu),
                    channelIdents, "FrNmNodeDetectionEnabled", false, m_status);

            // FrNmSourceNodeIdentifierEnabled
            ParameterSetter.setBool(NmInfoCollector.getNmNodeIdEnabled(flexRayNmCluster, nmEcu),
                    channelIdents, "FrNmSourceNodeIdentifierEnabled", false, m_status);

            String frifClstRef =
                    getFrNmChannelHandleRef(
                            nameMangler.getMangledName(flexRayNmCluster.getCommunicationCluster()));

            RefHelper.addRefWithValue(channelIdents, "FrNmChannelHandle", frifClstRef);

            DCtxt channelTiming = channelCfg.ctr.nsAddCtr("IDENTIFIABLE", "FrNmChannelTiming");

            // FrNmDataCycle
            setTimingCycleParam(flexRayNmCluster, channelTiming, "NmDataCycle", "FrNmDataCycle");

            // FrNmRepetitionCycle
            setTimingCycleParam(flexRayNmCluster, channelTiming, "NmRepetitionCycle", "FrNmRepetitionCycle");

            // FrNmVotingCycle
            setTimingCycleParam(flexRayNmCluster, channelTiming, "NmVotingCycle", "FrNmVotingCycle");

            ParameterTransformer ptChannelTiming = new ParameterTransformer(flexRayNmCluster, channelTiming);

            // FrNmMainFunctionPeriod
            ptChannelTiming.setFloatParam("NmMainFunctionPeriod", "FrNmMainFunctionPeriod", m_status);

            // FrNmMsgTimeoutTime
            ptChannelTiming.setFloatParam("NmMessageTimeoutTime", "FrNmMsgTimeoutTime", m_status);

            if (firstFlexRayNmNode != null) {
                exportReadySleepCnt(flexRayNmCluster, firstFlexRayNmNode, channelTiming);

                ParameterTransformer ptChannelIdentsNmNode =
                        new ParameterTransformer(firstFlexRayNmNode, channelIdents);

                // NmNodeId
                ptChannelIdentsNmNode.setIntParam("NmNodeId", "FrNmNodeId", m_status);
            }

            // FrNmRemoteSleepIndTime
            ptChannelTiming.setFloatParam("NmRemoteSleepIndicationTime", "FrNmRemoteSleepIndTime", m_status);

            // FrNmRepeatMessageTime
            ptChannelTiming.setFloatParam("NmRepeatMessageTime", "FrNmRepeatMessageTime", m_status);

            IFlexrayCluster clst = (IFlexrayCluster) flexRayNmCluster.getCommunicationCluster();

            RefHelper.addRefWithValue(channelIdents, "FrNmComMNetworkHandleRef",
                    RefHelper.getComMNetworkHandleReference(nameMangler.getMangledName(clst), getOptionsMap()));

            FrNmPduInstanceAdapter.FrNmPduInstances frNmPduInsts = dic.getFrNmPduInstancesForCluster(clst);

            if (frNmPduInsts != null) {
                exportNmPdus(frNmPduInsts.m_rxNmPduToInstanceMap, "Rx", channelIdents, addInstanceSuffix,
                        channelName, dic);
                exportNmPdus(frNmPduInsts.m_txNmPduToInstanceMap, "Tx", channelIdents, addInstanceSuffix,
                        channelName, dic);
            }

            if (flexRayNmNodes.size() > 1) {
                addStatus(FrNmModelTransformerOperationStatus.MULTIPLE_NMNODES_FOUND());
            }

            exportScheduleVariant(coupling, channelIdents);
            exportPncParameters(pncHelper, channelIdents, flexRayNmCluster, nameMangler);

        } else {
            m_status.addStatus(CommonModelTransformerOperationStatus.WARNING_PDUS_OF_CHANNEL(channelName));
        }
    }

    /**
     * Converts the value to be assigned to parameter FrNmReadySleepCnt by
     * collecting configured system model parameters from cluster and node associated with it.
     * The parameter value is set into configuration model accordingly.
     *
     * @param flexRayNmCluster Cluster the node is connected with.
     * @param firstFlexRayNmNode Node to read parameters from.
     * @param channelTiming The parent FrNmChannelTiming configuration element for which the parameter shall be set.
     */
    private void exportReadySleepCnt(IFlexrayNmCluster flexRayNmCluster, IFlexrayNmNode firstFlexRayNmNode,
            DCtxt channelTiming) {

        ICommunicationCluster clst = flexRayNmCluster.getCommunicationCluster();

        // collect and evaluate nmReadySleepTime from the connectors of the node
        // must be identical for all of them
        Long readySleepTimeNs = getReadySleepTimeNs(clst, firstFlexRayNmNode, channelTiming);

        if (readySleepTimeNs != null && flexRayNmCluster.isNmRepetitionCycleValid() && clst instanceof IFlexrayCluster) {

            Optional<Double> optGdCycle = SystemModelAdaptor.getCycle((IFlexrayCluster) clst);
            if (optGdCycle.isPresent()) {
                // convert gdCycle to nanosec
                Long cycleNs = GenericCollector.convertSecondsToNanoSeconds(optGdCycle.get());

                // FrNmReadySleepCnt value is calculated as follows:
                // 1. FrNmReadySleepCnt = time / FlexRayCycle / NmRepetitionCycle - 1

                // convert the readySleepTime to a readySleepCount
                Long readySleepCount = null;
                if (cycleNs != 0 && readySleepTimeNs % cycleNs == 0) {
                    long cycleCount = readySleepTimeNs / cycleNs;

                    long nmRepCycle = flexRayNmCluster.getNmRepetitionCycle();

                    // cycle count must be integral multiples of Nm repetition cycle
                    if (nmRepCycle != 0 && cycleCount % nmRepCycle == 0) {
                        // calculate value and subtract 1
                        readySleepCount = cycleCount / nmRepCycle - 1;
                    }
                }

                if (readySleepCount != null) {
                    // set the calculated value
                    channelTiming.var.nsAddInt("INTEGER", CFG_PARAM_READY_SLEEP_CNT, readySleepCount);
                } else {
                    // conversion failed, could not create readySleepCount from gdCycle and readySleepTimeNs
                    // generate some warning
                    m_status.addStatus(FrNmModelTransformerOperationStatus
                            .READY_SLEEP_COUNT_NOT_INTEGRAL(channelTiming.getPath()));
                }
            }
        } else if (flexRayNmCluster.isNmReadySleepCountValid()) {
            // set the directly configured readySleepCount value
            channelTiming.var.nsAddInt("INTEGER",
                    CFG_PARAM_READY_SLEEP_CNT, flexRayNmCluster.getNmReadySleepCount());
        } else {
            m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
                    CFG_PARAM_READY_SLEEP_CNT, channelTiming.getPath()));
        }

    }

    /**
     * Collects the nmReadySleepTime attribute from the FlexRay connectors of the
     * node's controller on the physical channels of the cluster. It is expected
     * that this value is identical for all of them.
     *
     * @param clst The communication cluster.
     * @param firstFlexRayNmNode The node whose controller is evaluated.
     * @param channelTiming The FrNmChannelTiming element used for status messages.
     * @return Collected result
     */
    private Long getReadySleepTimeNs(ICommunicationCluster clst,
            IFlexrayNmNode firstFlexRayNmNode, DCtxt channelTiming) {

        ICommunicationController ctrl = firstFlexRayNmNode.getController();
        Long ret = null;
        for (IPhysicalChannel chnOfClst : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
            // get connectors of the cluster controller
            Collection<ICommunicationConnector> connectorsOfCtrl =
                    Collector.getCommunicationConnectorsOfController(ctrl.getEcuInstance(), ctrl);
            // get connectors of the cluster
            Set<? extends ICommunicationConnector> connectorsOfClst =
                    SystemModelAdaptor.getCommConnectorsOfPhysChannel(chnOfClst);

            // check if the cluster controller are part of the cluster.
            for (ICommunicationConnector connectorOfCtrl : connectorsOfCtrl) {
                if (connectorsOfClst.contains(connectorOfCtrl) &&
                        (connectorOfCtrl instanceof IFlexrayCommunicationConnector)) {
                    // if so, get the ready sleep time from the connector and convert it to number
                    IFlexrayCommunicationConnector frConnector = (IFlexrayCommunicationConnector) connectorOfCtrl;
                    if (frConnector.isNmReadySleepTimeValid()) {
                        Long readySleepTimeNs = GenericCollector.convertSecondsToNanoSeconds(frConnector.getNmReadySleepTime());

                        if (ret == null || ret.equals(readySleepTimeNs)) {
                            ret = readySleepTimeNs;
                        } else {
                            m_status.addStatus(FrNmModelTransformerOperationStatus
                                    .READY_SLEEP_TIME_NOT_CONSISTENT(clst.getShortName(), firstFlexRayNmNode.getShortName(), channelTiming.getPath()));
                        } // else: the value is not set
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Exports the schedule variant parameter.
     * @param coupling The FlexRay network management coupling associated with the
     *         cluster for which this parameter shall be exported.
     *         This may be <code>null</code> if the cluster does not participate in a coupling.
     * @param channelIdents The parent FrNmChannelIdentifiers container.
     */
    private void exportScheduleVariant(IFlexrayNmClusterCoupling coupling, DCtxt channelIdents) {

        if (coupling != null) {
            ParameterTransformer ptChannelIdentsNmCoupling = new ParameterTransformer(coupling, channelIdents);
            // FrNmPduScheduleVariant
            ptChannelIdentsNmCoupling.setEnumParam(
                    "NmScheduleVariant", "FrNmPduScheduleVariant", SCHEDULE_VARIANT_VALS, m_status);

        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
                    "FrNmPduScheduleVariant", channelIdents.getPath()));
        }

    }

    /**
     * Exports FrNm cluster parameters regarding partial networking.
     * 
     * @param pncHelper PNC helper class instance.
     * @param channelIdentifiers The containing DCtxt element.
     * @param flexRayNmCluster The currently exported FlexRay NM cluster.
     * @param nm name mangler to use
     */
    private void exportPncParameters(PncHelper pncHelper, DCtxt channelIdentifiers,
            IFlexrayNmCluster flexRayNmCluster, INameMangler nm) {

        // partial networking parameter
        PncHelper.AbstractPNCChannelHandle hnd
                = pncHelper.getPNCChannelHandleForFlexRayNmCluster(flexRayNmCluster);
        boolean pnEnabled = (hnd != null)
                || NmInfoCollector.isPNCParticipationActivated(flexRayNmCluster);
        channelIdentifiers.var.nsAddBool("BOOLEAN", "FrNmPnEnabled", pnEnabled);

        if (hnd != null && hnd.isEcuReceivingEraPDUs()) {
            // add reference to PNC_ERA Rx nSdu
            RefHelper.addRefWithValue(channelIdentifiers, "FrNmPnEraRxNSduRef",
                    RefHelper.getEcuCPduReference(hnd.getEraPduName(nm), getOptionsMap()));

            // enable PNC ERA calculation
            // ERA calculation only supported for ERA receive PDUs
            channelIdentifiers.var.nsAddBool("BOOLEAN", "FrNmPnEraCalcEnabled", true);
        }

        // export FrNm local parameters regarding partial networking
        ParameterTransformer pt = new ParameterTransformer(flexRayNmCluster, channelIdentifiers);

        pt.setBooleanParam("NmCarWakeUpRxEnabled", "FrNmCarWakeUpRxEnabled", m_status);
        pt.setBooleanParam("NmCarWakeUpFilterEnabled", "FrNmCarWakeUpFilterEnabled", m_status);
        pt.setIntParam("NmCarWakeUpFilterNodeId", "FrNmCarWakeUpFilterNodeId", m_status);

        PncHelper.exportCarWakeUpPositions(channelIdentifiers,
                flexRayNmCluster.isNmCarWakeUpBitPositionValid(),
                flexRayNmCluster.isNmCarWakeUpBitPositionValid()
                        ? flexRayNmCluster.getNmCarWakeUpBitPosition() : 0L,
                "FrNm", m_status);
    }

    /**
     * Converts the value of the cycle parameter from the system description input model
     * to an equivalent value as defined in 'AUTOSAR_ECUC_StandardizedDefinitionsV4.pdf'
     * and sets the parameter value accordingly.
     *
     * @param flexRayNmCluster The currently exported FlexRay Nm cluster.
     * @param channelTiming The parent DCtxt element.
     * @param sysModelParam The parameter name in the system description model.
     * @param frNmParam The FrNm parameter name to set.
     */
    private void setTimingCycleParam(
            IFlexrayNmCluster flexRayNmCluster, DCtxt channelTiming, String sysModelParam, String frNmParam) {

        String cycleEnumVal = null;

        Optional<Long> optVal = SystemModelAdaptor.getIntegralValueAsLong(ParameterTransformersHelper.getCanonicalVal(flexRayNmCluster, sysModelParam));
        if (optVal.isPresent()) {
            cycleEnumVal = CYCLE_PARAM_VALS.get(optVal.get());
        }

        if (cycleEnumVal != null) {
            channelTiming.var.nsAddValue("ENUMERATION", frNmParam, cycleEnumVal);
        } else {
            addStatus(CommonModelTransformerOperationStatus
                    .COULD_NOT_SET_PARAMETER(frNmParam, channelTiming.getPath()));
        }

    }

    /**
     * Exports 0..1 (user data) NM-Pdu and 0..n NM-PDUs to context.
     *
     * @param nmPduToPduInstanceMap NM Pdu instance collection of FlexRay cluster
     *                           or physical channel
     * @param dir "Rx" for NM-Rx-Pdus, "Tx" for NM-Tx_Pdus
     * @param channelIdentifiers The parent DCtxt element.
     * @param addInstanceSuffix Denotes whether to add the instance name suffix to
     *                          the name of FrNm Pdus. If <code>false</code>,
     *                          only the ECU instance name is added.
     * @param frNmChannelName FrNm channel EcuModel container name
     * @param dic data provider of NmPdus
     *
     * @return <code>true</code> if a NmUserData Pdu was exported.
     */
    private boolean exportNmPdus(Map<INmPdu, AbstractPduInstance> nmPduToPduInstanceMap, String dir,
            DCtxt channelIdentifiers, boolean addInstanceSuffix,
            String frNmChannelName, DatagramInstanceCollector dic) {

        boolean userDataSupportRequired = false;

        Set<? extends INmPdu> nmPdus = nmPduToPduInstanceMap.keySet();

        if (nmPdus.isEmpty()) {
            if (dir.equals("Rx")) { // only applicable for NmRxPdus
                addStatus(FrNmModelTransformerOperationStatus.NO_RX_PDUS_FOR_CHANNEL(frNmChannelName));
            }
        } else {
            // create the FrNmRxPdus or FrNmTxPdus container
            DCtxt pduListCtr = channelIdentifiers.ctr.nsAddCtrLst("FrNm" + dir + "Pdu");

            for (INmPdu nmPdu : nmPdus) {

                AbstractPduInstance inst = nmPduToPduInstanceMap.get(nmPdu);
                String pduCtrName = inst.getInstanceName(addInstanceSuffix);

                // create the container
                DCtxt pduCtr = pduListCtr.ctr.nsAddCtr("IDENTIFIABLE", pduCtrName);

                // export the parameters
                boolean containsData = dic.getNmUserDataPduInstanceForPduInstance(inst) != null ||
                        (nmPdu.isNmDataInformationValid() && nmPdu.getNmDataInformation());
                pduCtr.var.nsAddBool("BOOLEAN", "FrNm" + dir + "PduContainsData", containsData);

                ParameterTransformer ptNmPdu = new ParameterTransformer(nmPdu, pduCtr);
                // set parameters of FrNmPduContainer
                ptNmPdu.setBooleanParam("NmVoteInformation", "FrNm" + dir + "PduContainsVote", m_status);

                // add reference[s]
                RefHelper.addRefWithValue(
                        pduCtr, "FrNm" + dir + "PduRef",
                        RefHelper.getEcuCPduReference(pduCtrName, getOptionsMap()));
            }

            LinkedList<NmUserDataPduInstance> uDPduInsts = getUserDataNmPDUs(nmPduToPduInstanceMap, dic);

            if (uDPduInsts.size() > 0) {
                userDataSupportRequired = true;
                exportUserDataPdu(channelIdentifiers, uDPduInsts.get(0), dir, addInstanceSuffix);
            }
        }

        return userDataSupportRequired;
    }

    private LinkedList<NmUserDataPduInstance> getUserDataNmPDUs(
            Map<INmPdu, AbstractPduInstance> nmPduToPduInstanceMap, DatagramInstanceCollector dic) {

        LinkedList<NmUserDataPduInstance> ret = new LinkedList<NmUserDataPduInstance>();
        for (INmPdu key : nmPduToPduInstanceMap.keySet()) {
            NmUserDataPduInstance inst = dic.getNmUserDataPduInstanceForPduInstance(nmPduToPduInstanceMap.get(key));
            if (inst != null) {
                ret.addFirst(inst);
            }
        }
        return ret;
    }

    /**
     * Exports FrNmUserData[Rx/Tx]Pdu container.
     *
     * @param channelIdentifiers The parent DCtxt element.
     * @param nmUDPduInst Instance of the user data Pdu for exporting
     * @param dir "Rx" for NM-Rx-Pdus, "Tx" for NM-Tx-Pdus.
     * @param addInstanceSuffix Denotes whether to add the instance name suffix to
     *                          EcuCPdu name.
     */
    private void exportUserDataPdu(DCtxt channelIdentifiers, NmUserDataPduInstance nmUDPduInst,
            String dir, boolean addInstanceSuffix) {

        String nmUserDataPduInstName = nmUDPduInst.getInstanceName(addInstanceSuffix);

        // wrapper container
        DCtxt refWrapper = ShortNameHelper.createCtrWithSnAttr(channelIdentifiers,
                "FrNmUserData" + dir + "Pdu", nmUserDataPduInstName);

        // add reference connected ECU Cpdu
        String ref = RefHelper.getEcuCPduReference(nmUserDataPduInstName, getOptionsMap());

        RefHelper.addRefWithValue(refWrapper, "FrNm" + dir + "UserDataPduRef", ref);
    }

    /**
     * Exports global FrNm parameter and parameter list.
     *
     * @param globalCfg The parent DCtxt element.
     * @param ecu ECU instance
     * @param flexRayNmClusters collected clusters of ECU
     * @param clstCouplings assigned cluster couplings
     * @param userDataRequiredForFrNm user data support required
     * @param pncHelper PNC helper
     */
    private void exportGlobalConfig(DCtxt globalCfg, IEcuInstance ecu,
            LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> flexRayNmClusters,
            LinkedHashSet<INmClusterCoupling> clstCouplings, boolean userDataRequiredForFrNm,
            PncHelper pncHelper) {

        // get global parameters from Nm ECUs
        LinkedHashSet<INmEcu> nmEcus = NmInfoCollector.getNmEcusOfNmClusters(flexRayNmClusters);

        // FrNmGlobalConstants
        globalCfg.ctr.nsAddCtr("IDENTIFIABLE", "FrNmGlobalConstants");

        DCtxt globalFeatures =
                globalCfg.ctr.nsAddCtr("IDENTIFIABLE", "FrNmGlobalFeatures");

        DCtxt globalProperties =
                globalCfg.ctr.nsAddCtr("IDENTIFIABLE", "FrNmGlobalProperties");

        // assign global parameter values provided by system model
        if (nmEcus.size() > 0) {
            INmEcu firstNmEcu = nmEcus.iterator().next();

            // get first FrNmEcu for specifying global parameter values
            IFlexrayNmEcu firstfrNmEcu = null;
            for (IBusspecificNmEcu busNmEcu : firstNmEcu.getBusDependentNmEcus()) {
                if (busNmEcu instanceof IFlexrayNmEcu) {
                    firstfrNmEcu = (IFlexrayNmEcu) busNmEcu;
                    break;
                }
            }

            ParameterTransformer ptGlobalFeatures =
                    new ParameterTransformer(firstNmEcu, globalFeatures);

            ParameterTransformer2 pt2GlobalFeatures =
                    new ParameterTransformer2(firstNmEcu, null, globalFeatures);

            ptGlobalFeatures.setBooleanParam("NmBusSynchronizationEnabled", "FrNmBusSynchronizationEnabled", m_status);

            // use NmMultipleChannelsEnabled as model value for FrNmDualChannelPduEnable
            pt2GlobalFeatures.setBooleanParam("NmMultipleChannelsEnabled", null, "FrNmDualChannelPduEnable", m_status);

            ptGlobalFeatures.setBooleanParam("NmPduRxIndicationEnabled", "FrNmPduRxIndicationEnabled", m_status);
            ptGlobalFeatures.setBooleanParam("NmRemoteSleepIndEnabled", "FrNmRemoteSleepIndicationEnabled", m_status);

            Boolean msgBitEnabledCust = getConsistentMessageBitEnableFlag(
                    firstfrNmEcu, flexRayNmClusters.keySet());

            if (msgBitEnabledCust != null) {
                globalFeatures.var.nsAddBool("BOOLEAN", "FrNmRepeatMessageBitEnabled", msgBitEnabledCust);
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
                        "FrNmRepeatMessageBitEnabled", globalFeatures.getPath()));
            }

            ptGlobalFeatures.setBooleanParam("NmStateChangeIndEnabled", "FrNmStateChangeIndicationEnabled", m_status);
            ptGlobalFeatures.setBooleanParam("NmUserDataEnabled", "FrNmUserDataEnabled", m_status);

            String[] attribs = new String[] {"NmBusSynchronizationEnabled", "NmMultipleChannelsEnabled",
                    "NmPassiveModeEnabled", "NmPduRxIndicationEnabled",
                    "NmRemoteSleepIndEnabled", "NmRepeatMsgIndEnabled", "NmStateChangeIndEnabled",
                    "NmUserDataEnabled", "NmRepeatMessageBitEnabled"};
            ParameterConsistencyChecker.checkConsistency(nmEcus, attribs, m_status);

            exportFrNmEcuParameter(firstfrNmEcu, "NmHwVoteEnabled", firstNmEcu, "FrNmHwVoteEnable",
                    globalFeatures, "FrNmHwVoteEnable");

            exportFrNmEcuParameter(firstfrNmEcu, "NmMainFunctionAcrossFrCycle", firstNmEcu, "FrNmMainAcrossFrCycle",
                    globalProperties, "FrNmMainAcrossFrCycle");

            exportPassiveModeEnabled(firstNmEcu, flexRayNmClusters, globalFeatures);

            if (nmEcus.size() > 1) {
                addStatus(FrNmModelTransformerOperationStatus.MULTIPLE_NMECUS_FOUND(globalFeatures.getPath()));
            }

            exportGlobalFeaturesPnc(globalFeatures, pncHelper);
        } else {
            addStatus(InternalModelTransformerOperationStatus.NO_SOURCE_OBJECT_FOUND(
                    "NmEcu", globalFeatures.getPath()));
        }

        exportControlBitVectorEnabled(clstCouplings, globalFeatures);

        // export FrNmComUserDataSupport
        globalFeatures.var.nsAddBool("BOOLEAN", "FrNmComUserDataSupport", userDataRequiredForFrNm);

        // export FrNmPnResetTime
        BigDecimal pnResetTime = ecu.isPnResetTimeValid() ? BigDecimal.valueOf(ecu.getPnResetTime()) : null;

        ParameterSetter.setBigDecimal(
                pnResetTime, globalFeatures, "FrNmPnResetTime", true, m_status);
    }

    private void exportControlBitVectorEnabled(
            LinkedHashSet<INmClusterCoupling> clstCouplings, DCtxt globalFeatures) {
        if (clstCouplings.size() > 0) {
            IFlexrayNmClusterCoupling firstCoupling =
                    (IFlexrayNmClusterCoupling) clstCouplings.iterator().next();

            ParameterTransformer ptGlobalFeatures =
                    new ParameterTransformer(firstCoupling, globalFeatures);

            ptGlobalFeatures.setBooleanParam("NmControlBitVectorEnabled", "FrNmControlBitVectorEnabled", m_status);

            String[] attribs = new String[] {"NmControlBitVectorEnabled"};
            ParameterConsistencyChecker.checkConsistency(clstCouplings, attribs, m_status);
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
                    "FrNmControlBitVectorEnabled", globalFeatures.getPath()));
        }
    }

    private void exportPassiveModeEnabled(INmEcu firstNmEcu,
            LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> flexRayNmClusters,
            DCtxt globalFeatures) {

        if (firstNmEcu.isNmPassiveModeEnabledValid()) {
            globalFeatures.var.nsAddBool("BOOLEAN", "FrNmPassiveModeEnabled", firstNmEcu.getNmPassiveModeEnabled());
        } else {
            Boolean nmPassiveModeEnableFromNodes = NmInfoCollector.getNmPassiveModeEnableFromNodes(flexRayNmClusters);

            if (nmPassiveModeEnableFromNodes != null) {
                globalFeatures.var.nsAddBool("BOOLEAN", "FrNmPassiveModeEnabled", nmPassiveModeEnableFromNodes);
            }
        }
    }


    /**
     * Retrieves a configuration reference to FrIfConfig for a FlexRay cluster.
     * @param frClstName mangled name of FlexRay cluster
     * @return configuration model path reference
     */
    private String getFrNmChannelHandleRef(String frClstName) {
        return RefHelper.getConfigPath("FrIf", getOptionsMap()) + "/FrIfConfig/" + frClstName;
    }

    /**
     * Exports a boolean FrNmEcu parameter into the given parameter container.
     *
     * @param frNmEcu Source FrNmEcu
     * @param frNmEcuParam The value of the parameter name in the system description model.
     * @param entCustomParam Custom NM ECU instance
     * @param customParamName The value of the parameter name in the custom NM ECU  model.
     * @param parentContainer The parent DCtxt element.
     * @param localParamName The local (already mapped) parameter name.
     */
    private void exportFrNmEcuParameter(IFlexrayNmEcu frNmEcu, String frNmEcuParam,
            IEntity entCustomParam, String customParamName, DCtxt parentContainer, String localParamName) {

        ParameterTransformer2 pt2 = new ParameterTransformer2(frNmEcu, entCustomParam, parentContainer);
        pt2.setBooleanParam(frNmEcuParam, customParamName, localParamName, m_status);
    }

    /**
     * Retrieves value for FrNmRepeatMessageBitEnabled from system description.
     *
     * @param frNmEcu The FrNmEcu from input model or <code>null</code> if not present.
     * @param attachedFrNmClusters The attached FrNm clusters.
     * @return Value for FrNmRepeatMessageBitEnabled
     */
    private Boolean getConsistentMessageBitEnableFlag(IFlexrayNmEcu frNmEcu,
            Collection<INmCluster> attachedFrNmClusters) {

        Boolean ret = null;

        if (frNmEcu != null && frNmEcu.isNmRepeatMessageBitEnableValid()) {
            ret = frNmEcu.getNmRepeatMessageBitEnable();
        } else {
            LinkedHashSet<Integer> values = new LinkedHashSet<Integer>();

            for (INmCluster clst : attachedFrNmClusters) {
                values.add(SystemModelAdaptor.isNmRepeatMessageBitEnabled(clst));
            }

            if (values.size() == 1 && values.iterator().next() >= 0) {
                ret = values.iterator().next() != 0;
            }
        }

        return ret;
    }

}
