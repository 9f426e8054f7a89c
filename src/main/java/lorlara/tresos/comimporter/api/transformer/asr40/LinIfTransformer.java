/*
 * Converts the LIN part of a system model into a LinIf module configuration for one ECU instance.
 * doTransform walks the LIN clusters the ECU is connected to and exports each cluster that has
 * exactly one LIN controller and exactly one LIN physical channel. Frames come first and fill a
 * map from frame triggering to frame container; schedule tables may add frames to that map, and
 * checksum types and substitution frames are then written for every entry in it. A master then
 * gets timing, protocol and slave data, while a slave gets its node configuration identification.
 * Problems are recorded as statuses through addStatus and m_status, and the export goes on.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstanceIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.FrameTriggeringCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.LinIfModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.LinInfoCollectorGeneric;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.TypeMatcher;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GatewayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IfUpperLayerPduHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.LinInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.LinResponseErrSignalPathRetriever;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.LinSlaveConfigInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinEventTriggeredFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinScheduleTable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinSporadicFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinUnconditionalFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.IScheduleTableEntry;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.LinChecksumType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ResumePosition;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.RunMode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinSlaveConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class LinIfTransformer extends AbstractV2ComTransformer {

	/**
	 * Frame type string compared against the result of getFrameTypeOfFrameTriggering to pick the
	 * PDU direction of frames created for schedule table entries.
	 */
	private static final String FRAME_TYPE_UNCONDITIONAL = "UNCONDITIONAL";
	private static final String PDU_TYPE_SLAVE2SLAVE = "LinIfSlaveToSlavePdu";
	private static final String PDU_TYPE_INTERNAL = "LinIfInternalPdu";
	private static final String CHECKSUM_TYPE_CLASSIC = "CLASSIC";
	private static final String CHECKSUM_TYPE_ENHANCED = "ENHANCED";
	/**
	 * Each J2602 version appears both with and without surrounding double quotes, so a protocol
	 * version read from the cluster matches whichever form it is stored in.
	 */
	private static final Set<String> J2602_PROTOCOL_VERSION_STRINGS = new LinkedHashSet<String>(
			Arrays.asList("\"J2602_1_1.0\"", "\"J2602_1_2.0\"",
					"J2602_1_1.0", "J2602_1_2.0"));

    /**
     * Maps RunMode values to the LinIfRunMode enumeration literals; keys are Object so the map can
     * be handed to ParameterTransformer.setEnumParam.
     */
    private static final LinkedHashMap<Object, String> RUN_MODE_VALS = 
    		getRunModeVals();

    private static LinkedHashMap<Object, String> getRunModeVals() {
		LinkedHashMap<Object, String> ret = new LinkedHashMap<Object, String>();
		ret.put(RunMode.RUNCONTINUOUS, "RUN_CONTINUOUS");
		ret.put(RunMode.RUNONCE, "RUN_ONCE");
		return ret;
	}
    
    /**
     * Maps ResumePosition values to the LinIfResumePosition enumeration literals for setEnumParam.
     */
    private static final LinkedHashMap<Object, String> RESUME_POSITION_VALS = 
    		getResumePositionVals();

    private static LinkedHashMap<Object, String> getResumePositionVals() {
		LinkedHashMap<Object, String> ret = new LinkedHashMap<Object, String>();
		ret.put(ResumePosition.CONTINUEATITPOSITION, "CONTINUE_AT_IT_POINT");
		ret.put(ResumePosition.STARTFROMBEGINNING, "START_FROM_BEGINNING");
		return ret;
	}
    
    /**
     * Maps the two frame identifiers 0x3C and 0x3D to the frame types "MRF" and "SRF"; also serves
     * as the membership test in isFtOfDiagnosisMRFSRF.
     */
    private static final LinkedHashMap<Long, String> MRF_SRF_FRAMES = 
    		getMRFSRFVals();

    private static final LinkedHashMap<Long, String> getMRFSRFVals() {
		LinkedHashMap<Long, String> ret = new LinkedHashMap<Long, String>();
		ret.put(0x3Cl, "MRF");
		ret.put(0x3Dl, "SRF");
		return ret;
	}
    
    /**
     * Maps LIN frame classes to LinIfFrameType literals; TypeMatcher uses it when the identifier
     * is not one of the MRF_SRF_FRAMES keys.
     */
    private static final LinkedHashMap<Class<? extends IFrame>, String> 
    	FRAME_TYPES = setupFrameTypes();

	private static LinkedHashMap<Class<? extends IFrame>, String> 
			setupFrameTypes() {
		LinkedHashMap<Class<? extends IFrame>, String> ret = 
			new LinkedHashMap<Class<? extends IFrame>, String>();
		ret.put(ILinSporadicFrame.class, "SPORADIC");
		ret.put(ILinEventTriggeredFrame.class, "EVENT_TRIGGERED");
		ret.put(ILinUnconditionalFrame.class, "UNCONDITIONAL");
		return ret;
	}
    
    /**
     * Maps upper layer types reported by IfUpperLayerPduHelper to the strings written as
     * LinIfUserTxUL or LinIfUserRxIndicationUL.
     */
    private static final LinkedHashMap<IfUpperLayerPduHelper.IfUpperLayerType, String> 
    		UL_TYPE_TO_UL_STRING_MAP = setupPduTypeToUpperLayerMap();

	private static LinkedHashMap<IfUpperLayerPduHelper.IfUpperLayerType, String> 
			setupPduTypeToUpperLayerMap() {
		LinkedHashMap<IfUpperLayerPduHelper.IfUpperLayerType, String> ret = 
			new LinkedHashMap<IfUpperLayerPduHelper.IfUpperLayerType, String>();
		ret.put(IfUpperLayerPduHelper.IfUpperLayerType.PDUR, "PDUR");
		ret.put(IfUpperLayerPduHelper.IfUpperLayerType.CDD, "CDD");
		return ret;
	}
	
	public LinIfTransformer() {
		super("LinIf");
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
			Map<String, ModuleConfiguration> modules,
			Map<String, String> options, DCtxt ctr, INameMangler nm)
			throws APIException {
		boolean linClusterFound = false;
		// The global config list, container and channel list are created before any cluster is
		// checked, so they exist even when NO_LIN_CLUSTER is reported.
		DCtxt globalCfgLst = ctr.ctr.nsAddCtrLst("LinIfGlobalConfig");
		DCtxt globalCfg = globalCfgLst.ctr.nsAddCtr("IDENTIFIABLE", "LinIfGlobalConfig");
		// list of <LINCHANNEL> containers
		DCtxt channelList = globalCfg.ctr.nsAddCtrLst("LinIfChannel");		
		// One DatagramInstanceCollector is shared by the upper layer helper, the error signal
		// retriever and every cluster export, so frame and PDU instances are resolved from the
		// same collector.
		DatagramInstanceCollector dic = new DatagramInstanceCollector(
				ecuInstance, systemModel, nm, m_status);
		IfUpperLayerPduHelper ifUlHelper = new IfUpperLayerPduHelper(dic);
		LinResponseErrSignalPathRetriever lresr = 
				new LinResponseErrSignalPathRetriever(dic, 
						isAddInstanceSuffixOptionSet(), 
						projectContainsModuleOfType("LdCom"), 
						options,
						nm);
		for (ILinCluster linCluster : 
				Collector.getLinClustersOfEcuInstance(ecuInstance, systemModel)) {
			Collection<ILinCommunicationController> linCCsOfCluster = 
				LinInfoCollector.getLinControllersOfEcuInstanceAndCluster(
						ecuInstance, linCluster);
			
			// A cluster with more than one controller of this ECU is reported and skipped; a
			// cluster with none is skipped without any status.
			if (linCCsOfCluster.size() > 1) {
				addStatus(LinIfModelTransformerOperationStatus.
						MORE_THAN_ONE_CC_ON_LIN_CHANNEL(
								linCluster.getShortName(), 
								linCCsOfCluster.toString()));
			} 
			else if (linCCsOfCluster.size() == 1) {
				ILinCommunicationController linCC = 
					linCCsOfCluster.iterator().next();
				exportLinCluster(systemModel, ecuInstance, linCluster, linCC, 
						channelList, ifUlHelper, nm, dic, lresr);
				// Set only after a successful hand-off, so clusters that were skipped do not stop
				// the NO_LIN_CLUSTER status.
				linClusterFound = true;
			}
		}
		
		if (!linClusterFound) {
			addStatus(LinIfModelTransformerOperationStatus.NO_LIN_CLUSTER());
			return;
		}
	}

	private void exportLinCluster(ISystem systemModel, IEcuInstance ecuInstance,
			ILinCluster linCluster, ILinCommunicationController linCC,
			DCtxt channelList, 
			IfUpperLayerPduHelper ifUlHelper, INameMangler nm,
			DatagramInstanceCollector dic,
			LinResponseErrSignalPathRetriever lresr) {
		Collection<? extends IPhysicalChannel> channels = 
				SystemModelAdaptor.getPhysChannelsOfCluster(linCluster);
		// Exactly one physical channel is required; for example, a cluster with 2 channels is
		// reported with that count and produces no LinIfChannel.
		if (channels.size() != 1) {
			addStatus(LinIfModelTransformerOperationStatus.
					LIN_CLUSTER_WRONGNUMBEROFCHANNELS(
							linCluster.getShortName(), channels.size()));
			return;
		}
		IPhysicalChannel firstChannel = channels.iterator().next();
		if (!(firstChannel instanceof ILinPhysicalChannel)) {
			addStatus(LinIfModelTransformerOperationStatus.
					LIN_CLUSTER_NO_LIN_CHANNEL(linCluster.getShortName(), 
							firstChannel.getShortName()));
			return;
		}
		ILinPhysicalChannel linChannel = 
			(ILinPhysicalChannel) channels.iterator().next(); 
		// Frames must be exported before schedule tables, because schedule entries look up frame
		// containers in ftsToCtrs and add frames that are still missing.
		DCtxt channelCtr = exportChannel(linChannel, channelList, nm);
		DCtxt frameList = channelCtr.ctr.nsAddCtrLst("LinIfFrame");
		Map<ILinFrameTriggering, DCtxt> ftsToCtrs = 
				exportFramesOfChannel(ecuInstance, systemModel, linCluster, 
						frameList, linCC, ifUlHelper, dic);
		if (linCC instanceof ILinMaster) {
			exportScheduleTables(ecuInstance, linChannel, channelCtr, nm, 
					frameList, ftsToCtrs);
			// Runs after exportScheduleTables so frames added for application schedule entries
			// also get a checksum type and substitution frames; frames made for configuration
			// entries are not in the map and set their checksum themselves.
			exportAdditionalFrameProperties(ftsToCtrs);
			exportLinMaster((ILinMaster) linCC, linCluster, channelCtr, nm);
		} else if (linCC instanceof ILinSlave) {
			// A slave gets no schedule tables and no checksum or substitution data, only its node
			// type container.
			exportLinSlave((ILinSlave) linCC, channelCtr, lresr);
		}
	}

	/**
	 * Creates the channel container named by the mangled channel name and adds references to the
	 * Lin driver channel and to the ComM network handle of the owning cluster.
	 */
	private DCtxt exportChannel(ILinPhysicalChannel linChannel,
			DCtxt channels,
			INameMangler nameMangler) {
		ILinCluster linCluster = (ILinCluster) SystemModelAdaptor.
				getClusterOfPhysicalChannel(linChannel);
		String linChannelName = nameMangler.getMangledName(linChannel);
		DCtxt channelCtr = channels.ctr.nsAddCtr("IDENTIFIABLE", linChannelName);
		RefHelper.addRefWithValue(channelCtr, 
                "LinIfChannelRef", 
                getLinChannelRef(linChannelName));
		RefHelper.addRefWithValue(channelCtr, "LinIfComMNetworkHandleRef",
                RefHelper.getComMNetworkHandleReference(
                        nameMangler.getMangledName(linCluster),
                        getOptionsMap()));
		return channelCtr;
	}

	/**
	 * Writes the master timing both into a LinIfMaster container under the channel and into the
	 * LinIfNodeType choice, then adds protocol version, response tolerance and the slave list.
	 */
	private void exportLinMaster(ILinMaster linMaster, ILinCluster linCluster,
			DCtxt channelCtr, INameMangler nameMangler) {
		DCtxt master = channelCtr.ctr.nsAddCtr("IDENTIFIABLE", "LinIfMaster");
		ParameterTransformer pt = 
				new ParameterTransformer(linMaster, master);
		// ParameterTransformer reads the named attribute of the master and writes it under the
		// LinIf parameter name; failures go to m_status.
		pt.setFloatParam("TimeBase", "LinIfClusterTimeBase", m_status);
		pt.setFloatParam("TimeBaseJitter", "LinIfJitter", m_status);
		
		DCtxt nodeTypeChC = 
			channelCtr.chc.nsAddChc("IDENTIFIABLE", "LinIfNodeType", "LinIfMaster");
		DCtxt nodeTypeMasterCtr = 
			nodeTypeChC.ctr.nsAddCtr("IDENTIFIABLE", "LinIfMaster");
		ParameterTransformer ptMasterCtr = new ParameterTransformer(linMaster, 
				nodeTypeMasterCtr);
		ptMasterCtr.setFloatParam("TimeBaseJitter", "LinIfJitter", m_status);
		
		// export protocol version
		if (J2602_PROTOCOL_VERSION_STRINGS.contains(
				linCluster.getProtocolVersion())) {
			nodeTypeMasterCtr.var.nsAddValue("ENUMERATION", 
				"LinIfLinProtocolVersion", "SAE_J2602");
		}
		
		// export response tolerance
		Long responseTolerance = 
			SystemModelAdaptor.getResponseTolerancePercent(linMaster);
		// The percentage is widened through double, so a tolerance of 30 becomes 30.0; a missing
		// tolerance passes null on to ParameterSetter.
		BigDecimal respToleranceFloat = 
			responseTolerance != null ? 
			BigDecimal.valueOf(responseTolerance.doubleValue()) : null;
		ParameterSetter.setBigDecimal(respToleranceFloat, nodeTypeMasterCtr, 
				"LinIfNodeResponseTolerance", false, m_status);
		
		// When the master lists no slave configurations, every slave connected to the cluster is
		// exported instead; otherwise only the listed configurations are.
		if (SystemModelAdaptor.getLinSlavesOfLinMaster(linMaster).isEmpty()) {
			List<ILinSlave> linSlaves = 
				Collector.getLinSlavesConnectedToCluster(linCluster);
			exportSlaves(linSlaves, nameMangler, channelCtr);
		}
		else {
			exportSlaveConfigs(
				SystemModelAdaptor.getLinSlavesOfLinMaster(linMaster), 
				nameMangler, 
				channelCtr);
		}
	}
	
	/**
	 * Builds the LinIfSlave node type with the configuration identification read from the slave
	 * and, when one can be resolved, a reference to the Com signal of the error response.
	 */
	private void exportLinSlave(ILinSlave linSlave, DCtxt channelCtr, 
			LinResponseErrSignalPathRetriever lresr) {
		DCtxt nodeTypeChC = 
			channelCtr.chc.nsAddChc("IDENTIFIABLE", "LinIfNodeType", "LinIfSlave");
		DCtxt nodeTypeSlaveCtr = 
			nodeTypeChC.ctr.nsAddCtr("IDENTIFIABLE", "LinIfSlave");
		
		DCtxt slaveConfigIdCtr = nodeTypeSlaveCtr.ctr.nsAddCtr("IDENTIFIABLE", 
				"LinIfNodeConfigurationIdentification");
		ParameterTransformer pt = 
			new ParameterTransformer(linSlave, slaveConfigIdCtr);
		pt.setIntParam("ConfiguredNad", "LinIfConfiguredNAD", m_status);
		pt.setIntParam("FunctionId", "LinIfFunctionId", m_status);
		pt.setIntParam("SupplierId", "LinIfSupplierId", m_status);
		pt.setIntParam("VariantId", "LinIfVariantId", m_status);
		
		// Optional.map is used only for its side effect: LinIfNasTimeout is added when the
		// attribute is present and left out otherwise.
		getNasTimeout(linSlave).map(to -> 
			slaveConfigIdCtr.var.nsAddFloat("FLOAT", "LinIfNasTimeout", to));
		
		LinSlaveConfigInfo.ILinSlaveConfigInfo linSlaveCfgInfo = 
				LinSlaveConfigInfo.getSlaveConfigInfo(null, linSlave);
		// LinIfInitialNAD is written only when the initial NAD is valid, so no default is written.
		if (linSlaveCfgInfo.isInitialNadValid())
			slaveConfigIdCtr.var.nsAddInt("INTEGER", "LinIfInitialNAD", 
				linSlaveCfgInfo.getInitialNad());
		if (linSlave.isLinErrorResponseValid()) {
			// The reference is added only when the slave has a valid error response and the
			// retriever returns a signal path.
			lresr.getComSignalReferenceForErrorResponseSignal(
					linSlave.getLinErrorResponse()).map(ref -> 
			RefHelper.addRefWithValue(nodeTypeSlaveCtr, 
					"LinIfResponseErrorSignal", ref));
		}
	}
	
	/**
	 * Reads NasTimeout through the AR 4.4 parameter retriever and yields an empty Optional when it
	 * is not available.
	 */
	private Optional<Double> getNasTimeout(ILinSlave linSlave) {
		return new ParameterRetrieverAR44<Double>().getAttribute(linSlave, "NasTimeout");
	}

	private Map<ILinFrameTriggering, DCtxt> exportFramesOfChannel(
			IEcuInstance ecuInstance, ISystem systemModel,
			ILinCluster linCluster, DCtxt frameList, 
			ILinCommunicationController linCC,
			IfUpperLayerPduHelper ifUlHelper, DatagramInstanceCollector dic) {
		// Collects the received PDUs of this ECU, cluster and controller together with the frame
		// triggerings and their directions, then hands both to exportFrames; the master flag
		// decides which frame kinds are exported.
		Set<IPdu> rxPdus = GatewayInfoCollector.
				getRxIPdusOfECUInstanceClusterAndCtrl(ecuInstance,
				systemModel, linCluster, linCC);
		Collection<Pair<IFrameTriggering, CommunicationDirectionType>> frmTrgsEcuInstClst = 
				FrameTriggeringCollector.
				getFrameTriggeringsOfECUInstanceAndCluster(ecuInstance,
						systemModel, linCluster);
		return exportFrames(dic, frmTrgsEcuInstClst, rxPdus, frameList, 
				ifUlHelper, linCC instanceof ILinMaster);
	}
	
	/**
	 * Two passes: the first builds a lookup from frame to its first exported triggering and
	 * container, the second writes the checksum type and substitution frames for every exported
	 * triggering.
	 */
	private void exportAdditionalFrameProperties(Map<ILinFrameTriggering, DCtxt> exportedFTs) {
		LinkedHashMap<IFrame, Pair<ILinFrameTriggering, DCtxt>> frm2ftAndDCtxt = 
				new LinkedHashMap<IFrame, Pair<ILinFrameTriggering, DCtxt>>();
		for (ILinFrameTriggering ft : exportedFTs.keySet()) {
			IFrame frmOfFt = ft.getFrame();
			// Only the first triggering of a frame enters the lookup; later ones are reported but
			// still get a checksum type and substitution frames in the second loop.
			if (frm2ftAndDCtxt.containsKey(frmOfFt)) {
				addStatus(LinIfModelTransformerOperationStatus.
						FRAME_REFERENCED_BY_MULTIPLE_FTS(frmOfFt.getShortName()));
				continue;
			}
			frm2ftAndDCtxt.put(frmOfFt, new Pair<ILinFrameTriggering, DCtxt>(
					ft, exportedFTs.get(ft)));
		}
		
		for (ILinFrameTriggering ft : exportedFTs.keySet()) {
			exportedFTs.get(ft).var.nsAddValue("ENUMERATION", "LinIfChecksumType", 
					getChecksumTypeOfFrameTriggering(ft, frm2ftAndDCtxt));
			exportSubstitutionFrames(exportedFTs.get(ft), ft, frm2ftAndDCtxt);
		}
	}

	/**
	 * For a sporadic or event-triggered frame, adds a LinIfSubstitutionFrames entry for each
	 * substituted frame that was exported, pointing at that frame's container.
	 */
	private void exportSubstitutionFrames(DCtxt frmCtr, ILinFrameTriggering ft,
			LinkedHashMap<IFrame, Pair<ILinFrameTriggering, DCtxt>> frm2ftAndDCtxt) {
		IFrame frm = ft.getFrame();
		Set<ILinUnconditionalFrame> substFrms = 
			LinInfoCollector.getSubstitutedFrames(frm);
		if (substFrms.size() > 0) {
			DCtxt substFrmRefList = 
				frmCtr.ctr.nsAddCtrLst("LinIfSubstitutionFrames");
			// Priorities count only the substituted frames that were found; with three substituted
			// frames where the second was not exported, the first and third get priorities 0 and 1
			// and the second is reported.
			long framePrio = 0;
			for (ILinUnconditionalFrame substFrm : substFrms) {
				if (frm2ftAndDCtxt.containsKey(substFrm)) {
					DCtxt substitutedFrame = frm2ftAndDCtxt.get(
						substFrm).getLast();	
					// The reference container is named after the container of the substituted
					// frame.
					DCtxt refCtr = substFrmRefList.ctr.nsAddCtr(
						"IDENTIFIABLE", substitutedFrame.getName());
					RefHelper.addRefWithCtr(refCtr, "LinIfSubstitutionFrameRef", 
						substitutedFrame);
					
					refCtr.var.nsAddInt("INTEGER", "LinIfFramePriority", 
							framePrio);
					framePrio++;
				} else {
					addStatus(LinIfModelTransformerOperationStatus.
							SUBSTITUTED_FRAME_NOT_USED(substFrm.getShortName()));
				}
				
			}
		}
	}

	/**
	 * Two passes over the channel's schedule tables: every table container is created first and
	 * collision resolving references are collected, then the references are resolved, because an
	 * event-triggered entry may point at a table created later.
	 */
	private void exportScheduleTables(IEcuInstance ecu,
			ILinPhysicalChannel linChannel, DCtxt channelCtr, 
			INameMangler nameMangler, DCtxt frameList,
			Map<ILinFrameTriggering, DCtxt> exportedFTs) {
		Collection<? extends ILinScheduleTable> scheduleTables = 
				linChannel.getScheduleTables().values();
		// Triggerings of this ECU's own LIN slave controllers are gathered once here so entries
		// that use them can be skipped in every table.
		Collection<IFrameTriggering> ecuLinSlaveFTs = 
			FrameTriggeringCollector.
			getLinSlaveFrameTriggeringsOfLinChannel(ecu, linChannel);
		if (scheduleTables.size() > 0) {
			DCtxt stList = channelCtr.ctr.nsAddCtrLst("LinIfScheduleTable");
			Map<ILinScheduleTable, DCtxt> exportedSchTabs = 
				new LinkedHashMap<ILinScheduleTable, DCtxt>();
			Map<DCtxt, ILinScheduleTable> schTabRefsToResolve = 
				new LinkedHashMap<DCtxt, ILinScheduleTable>();
			for (ILinScheduleTable st : scheduleTables) {
				DCtxt stCtr = stList.ctr.nsAddCtr("IDENTIFIABLE", 
						nameMangler.getMangledName(st));
				exportedSchTabs.put(st, stCtr);
				ParameterTransformer pt = 
						new ParameterTransformer(st, stCtr);
				pt.setStringParam("ShortName", "LinIfScheduleTableName", m_status);
				pt.setEnumParam("RunMode", "LinIfRunMode", RUN_MODE_VALS, m_status);
				pt.setEnumParam("ResumePosition", "LinIfResumePosition", 
					RESUME_POSITION_VALS, m_status);
				schTabRefsToResolve.putAll(
					exportScheduleTableEntries(st, stCtr, nameMangler, frameList,
							exportedFTs, ecuLinSlaveFTs));
			}
			resolveScheduleTableRefs(schTabRefsToResolve, exportedSchTabs);
		}
	}

	/**
	 * Exports the entries of one table and returns the entry containers that still need a
	 * LinIfCollisionResolvingRef, keyed to the table they refer to; may add frames to exportedFTs.
	 */
	private Map<DCtxt, ILinScheduleTable> exportScheduleTableEntries(ILinScheduleTable st, 
			DCtxt stCtr,
			INameMangler nameMangler, 
			DCtxt frameList, 
			Map<ILinFrameTriggering, DCtxt> exportedFTs,
			Collection<IFrameTriggering> ecuLinSlaveFTs) {
		Set<? extends IScheduleTableEntry> tableEntries = st.getTableEntrys();
		Map<DCtxt, ILinScheduleTable> schTabRefsToResolve = 
			new LinkedHashMap<DCtxt, ILinScheduleTable>();
		if (tableEntries.size() > 0) {
			DCtxt entryList = stCtr.ctr.nsAddCtrLst("LinIfEntry");
			// Counts only exported entries, so names stay contiguous; entries A (local slave), B
			// and C give Entry0 for B and Entry1 for C.
			int entryIdx = 0;
			for (IScheduleTableEntry entry : tableEntries) {
				ILinFrameTriggering ftOfEntry = 
					LinInfoCollector.getFtOfEntry(entry);
				if (!ecuLinSlaveFTs.contains(ftOfEntry)) {
					DCtxt entryCtr = entryList.ctr.nsAddCtr("IDENTIFIABLE", 
						"Entry" + entryIdx);
					ParameterTransformer pt = 
							new ParameterTransformer(entry, entryCtr);
					pt.setFloatParam("Delay", "LinIfDelay", m_status);
					pt.setIntParam("PositionInTable", "LinIfEntryIndex", m_status);
					// exportedFTs.get accepts a null key here, since the map is a LinkedHashMap,
					// and then returns null so the configuration entry branch is reached.
					DCtxt frmCtr = exportedFTs.get(ftOfEntry);
					if (frmCtr == null) {
						if (ftOfEntry != null) {
							frmCtr = exportFrameForApplicationEntry(ftOfEntry, frameList, 
									nameMangler);
							// Registering the new frame lets later entries that use the same
							// triggering reuse it instead of creating a second container.
							exportedFTs.put(ftOfEntry, frmCtr);
						} else {
							// configuration entry without a LinFrameTriggering, 
							// an additional <LinIfFrame> is generated for it
							frmCtr = exportFrameForConfigurationEntry(entry, 
								frameList, nameMangler, entryIdx);
						}
					}
					
					DCtxt frameRefList = entryCtr.ctr.nsAddLst(null, "LinIfFrameRef");
					RefHelper.addRefWithCtr(frameRefList, null, frmCtr);
					// Only event-triggered frames carry a collision resolving schedule; the
					// reference is resolved later by resolveScheduleTableRefs.
					if (ftOfEntry != null && ftOfEntry.getFrame() instanceof ILinEventTriggeredFrame) {
						ILinEventTriggeredFrame evTrgFrm = 
							(ILinEventTriggeredFrame) ftOfEntry.getFrame();
						schTabRefsToResolve.put(entryCtr, 
							evTrgFrm.getCollisionResolvingSchedule());
					}
					entryIdx++;
				} else /* ftOfEntry belongs to a LIN slave CC of this ECU */{
					String pathToSchTab = getPathToLinScheduleTable(st);
					// -1 marks an entry without a valid position in the status message.
					long positionInTable = 
						entry.isPositionInTableValid() ?
								entry.getPositionInTable() : -1;
					addStatus(LinIfModelTransformerOperationStatus.
							LIN_SCHTAB_REFERS_TO_FT_OF_LOCAL_LINSLAVE_CC(
									pathToSchTab, positionInTable));
				}
			}
		}
		return schTabRefsToResolve;
	}

	/**
	 * Builds a path of the form qualified cluster name, channel short name and table short name
	 * joined by "/", used only in the status for entries of local slave controllers.
	 */
	private String getPathToLinScheduleTable(
			ILinScheduleTable st) {
		ILinPhysicalChannel linPhysCh = st.getLinPhysicalChannel();
		ICommunicationCluster clst = 
			SystemModelAdaptor.getClusterOfPhysicalChannel(linPhysCh);
		StringBuilder b = new StringBuilder(Collector.getQualifiedName(clst,
				clst.getARPackage()));
		b.append("/").append(linPhysCh.getShortName());
		b.append("/").append(st.getShortName());
		return b.toString();
	}

	private void resolveScheduleTableRefs(
			Map<DCtxt, ILinScheduleTable> schTabRefs,
			Map<ILinScheduleTable, DCtxt> schTabs) {
		for (Map.Entry<DCtxt, ILinScheduleTable> schTabRef : 
				schTabRefs.entrySet()) {
			DCtxt refCtr = schTabRef.getKey();
			DCtxt referencedSchTab = schTabs.get(schTabRef.getValue());
			// A missing table, for example one that is not among this channel's schedule tables,
			// yields a COULD_NOT_SET_PARAMETER status on the entry instead of a reference.
			if (referencedSchTab != null) {
				RefHelper.addRefWithCtr(refCtr, "LinIfCollisionResolvingRef",
					referencedSchTab);
			} else {
				addStatus(CommonModelTransformerOperationStatus.
						COULD_NOT_SET_PARAMETER("LinIfCollisionResolvingRef", 
								refCtr.getPath()));
			}
		}
	}	

	/**
	 * Creates a frame for a triggering that is used by a schedule entry but was not exported with
	 * the ECU's frames; it is named after the mangled triggering.
	 */
	private DCtxt exportFrameForApplicationEntry(ILinFrameTriggering ftOfEntry, 
			DCtxt frameList, INameMangler nameMangler) {
		String frameInstName = nameMangler.getMangledName(ftOfEntry);
		Long frameLength = getFrameLengthOfFrameTriggeringFrm(ftOfEntry);
		String frameType = getFrameTypeOfFrameTriggering(ftOfEntry);
		DCtxt frameCtr = exportFrame(frameInstName, frameList, frameLength, frameType);
		
		// Sporadic frames get no LinIfPid; other frame kinds get one, or a status when the
		// identifier is invalid.
		if (!(ftOfEntry.getFrame() instanceof ILinSporadicFrame)) 
			exportPid(getPidOfFrameTriggering(ftOfEntry), frameCtr); 
		
		// Only a frame typed "UNCONDITIONAL" becomes slave-to-slave; MRF, SRF, sporadic and
		// event-triggered frames become internal PDUs.
		String pduType = FRAME_TYPE_UNCONDITIONAL.equals(frameType) ? 
				PDU_TYPE_SLAVE2SLAVE : PDU_TYPE_INTERNAL; 
		exportPduDirection(frameCtr, pduType);
		return frameCtr; 
	}

	/**
	 * Creates a frame for a schedule entry without a frame triggering, named after the mangled
	 * schedule table with the entry index appended, so entry 2 of table T gives T2.
	 */
	private DCtxt exportFrameForConfigurationEntry(IScheduleTableEntry entry, DCtxt frameList,
			INameMangler nameMangler, int entryIdx) {
		String frameInstName = 
			nameMangler.getMangledName(entry.getLinScheduleTable())
			+ entryIdx;
		long[] fixedFrameSduByte = 
			LinInfoCollector.getFixedFrameSduBytes(entry, m_status);
		// The length is the number of fixed SDU bytes, so 8 bytes give LinIfLength 8; without
		// bytes the length is left for exportFrame to report.
		Long frameLength = fixedFrameSduByte != null ?
				Long.valueOf(fixedFrameSduByte.length) : null; 
		String frameType = LinInfoCollector.getLinIfFrameType(entry);
		DCtxt frameCtr = 
			exportFrame(frameInstName, frameList, frameLength, frameType);
		// configuration entries use the MRF identifier
		exportPid(0x3Cl, frameCtr);
		exportPduDirection(frameCtr, PDU_TYPE_INTERNAL);
		if (fixedFrameSduByte != null)
			exportFixedFrameSduByte(frameCtr, fixedFrameSduByte);
		// Set here because these frames never enter exportedFTs, so
		// exportAdditionalFrameProperties does not reach them.
		frameCtr.var.nsAddValue("ENUMERATION", "LinIfChecksumType", 
			CHECKSUM_TYPE_CLASSIC);
		return frameCtr;
	}

	/**
	 * Creates one frame container per frame instance of each LIN frame triggering and returns a
	 * map from triggering to its container; triggerings that are not LIN are ignored.
	 */
	private LinkedHashMap<ILinFrameTriggering, DCtxt> exportFrames(DatagramInstanceCollector dic, 
			Collection<Pair<IFrameTriggering, CommunicationDirectionType>> frmTrgsEcuInstClst,
			Set<IPdu> rxPdus, DCtxt frameList, 
			IfUpperLayerPduHelper ifUlHelper, boolean isLinMaster) {
		boolean addInstanceSuffix = isAddInstanceSuffixOptionSet();
		LinkedHashMap<ILinFrameTriggering, DCtxt> exportedFTs = 
			new LinkedHashMap<ILinFrameTriggering, DCtxt>();
		// One filter object is created per call and applied to the PDU instances of every
		// triggering on the channel.
		PduInstanceFilter.FilterPduInstanceDuplicates filterPduInstDuplicates = 
				new PduInstanceFilter.FilterPduInstanceDuplicates();
		for (Pair<IFrameTriggering, CommunicationDirectionType> absFrmTrgDir : 
				frmTrgsEcuInstClst) {
			IFrameTriggering ft = absFrmTrgDir.getFirst();
			CommunicationDirectionType dir = absFrmTrgDir.getLast();
			if (ft instanceof ILinFrameTriggering) {
				ILinFrameTriggering linFt = (ILinFrameTriggering) ft;				
				Collection<? extends AbstractFrameInstance> frmInsts = 
						dic.getFrameInstancesOfFrameTriggering(ft, dir);
				Collection<? extends AbstractPduInstance> pduInsts = 
						AbstractInstanceFilter.apply(filterPduInstDuplicates, 
						dic.getPduInstancesOfFrameTriggering(ft, dir, rxPdus));			
				LinkedList<AbstractPduInstance> ifPduInstances = 
						new LinkedList<AbstractPduInstance>();		
				// Only PDU instances that PduInstanceIdentifier accepts as interface PDUs are
				// offered to exportPdu.
				for (AbstractPduInstance pduInst : pduInsts)
					if (PduInstanceIdentifier.isIfPduInstance(pduInst))
					 ifPduInstances.add(pduInst);
				
				
				for (AbstractFrameInstance frmInst : frmInsts) {
					IFrame frm = linFt.getFrame();
					boolean isFrameProcessedBySlave = frm instanceof 
						ILinUnconditionalFrame ||
						frm instanceof ILinEventTriggeredFrame;
					// A master exports every frame kind; a slave exports only unconditional and
					// event-triggered frames.
					if (isLinMaster || isFrameProcessedBySlave) {
						DCtxt frameCtr = exportFrame(frmInst.getInstanceName(addInstanceSuffix),
								frameList, getFrameLengthOfFrameTriggeringFrm(linFt),
								getFrameTypeOfFrameTriggering(linFt));
						// If a triggering has several frame instances, each gets its own container
						// but the map keeps only the last one.
						exportedFTs.put(linFt, frameCtr);
						exportPid(getPidOfFrameTriggering(linFt), frameCtr); 
						String pduDirection = getLinIfPduDirection(linFt, dir);
						// This branch is the exact complement of the Tx/Rx case in
						// getLinIfPduDirection, so here pduDirection is always LinIfInternalPdu
						// and no PDU reference is written.
						if (!(linFt.getFrame() instanceof ILinUnconditionalFrame) || 
								isFtOfDiagnosisMRFSRF(linFt)) {
							exportPduDirection(frameCtr, pduDirection);
						}
						else {						
							exportPdu(frameCtr, pduDirection, dir, ifPduInstances, 
									linFt, addInstanceSuffix, pduDirection, 
									ifUlHelper);
						}						
					}
				}			
			}
		}
		return exportedFTs;
	}

	/**
	 * Creates the frame container and writes length and type when known; a null value is reported
	 * through COULD_NOT_SET_PARAMETER while the container is still created.
	 */
	private DCtxt exportFrame(String frameInstName, 
			DCtxt frameList, 
			Long frameLength, String frameType) {
		DCtxt frmCtr = frameList.ctr.nsAddCtr("IDENTIFIABLE", frameInstName);
		if (frameLength != null) {
			frmCtr.var.nsAddInt("INTEGER", "LinIfLength", frameLength);
		} else {
			addStatus(CommonModelTransformerOperationStatus.
					COULD_NOT_SET_PARAMETER("LinIfLength", frmCtr.getPath()));
		}
		if (frameType != null) {
			frmCtr.var.nsAddValue("ENUMERATION", "LinIfFrameType", frameType);
		} else {
			addStatus(CommonModelTransformerOperationStatus.
					COULD_NOT_SET_PARAMETER("LinIfFrameType", frmCtr.getPath()));
		}
		return frmCtr;
	}

	/**
	 * Writes one container per byte with its position and value, so bytes {a, b} give
	 * LinIfFixedFrameSduByte_0 with position 0 and value a, and _1 with position 1 and value b.
	 */
	private void exportFixedFrameSduByte(DCtxt frmCtr, long[] fixedFrameSduByte) {
		DCtxt fixedFrameSdu = frmCtr.ctr.nsAddCtr("IDENTIFIABLE", 
				"LinIfFixedFrameSdu");
		DCtxt fixedFrameSduByteList = fixedFrameSdu.ctr.nsAddCtrLst(
				"LinIfFixedFrameSduByte");		
		for (int i = 0; i < fixedFrameSduByte.length; i++) {
			DCtxt fixedFrameSduByteCtr = fixedFrameSduByteList.ctr.nsAddCtr(
					"IDENTIFIABLE", "LinIfFixedFrameSduByte_" + i);
			fixedFrameSduByteCtr.var.nsAddInt("INTEGER", "LinIfFixedFrameSduBytePos", i);
			fixedFrameSduByteCtr.var.nsAddInt("INTEGER", "LinIfFixedFrameSduByteVal", 
					fixedFrameSduByte[i]);
		}
	}

	/**
	 * An unconditional frame that is not MRF or SRF gets LinIfTxPdu for direction OUT and
	 * LinIfRxPdu for any other direction; every other frame gets LinIfInternalPdu.
	 */
	private String getLinIfPduDirection(ILinFrameTriggering ft, CommunicationDirectionType dir) {
		String ret = PDU_TYPE_INTERNAL;
		if ((ft.getFrame() instanceof ILinUnconditionalFrame) && 
				!isFtOfDiagnosisMRFSRF(ft)) {
			String dirString = dir == CommunicationDirectionType.OUT ? "Tx" : "Rx";
			ret = "LinIf" + dirString + "Pdu";
		}
		return ret;
	}

	/**
	 * Adds the LinIfPduDirection choice together with an empty container of the same name, which
	 * is all that internal and slave-to-slave PDUs carry.
	 */
	private DCtxt exportPduDirection(DCtxt frmCtr, String pduDirection) {
		DCtxt pduDir = frmCtr.chc.nsAddChc("IDENTIFIABLE", "LinIfPduDirection", pduDirection);
		pduDir.ctr.nsAddCtr("IDENTIFIABLE", pduDirection);
		return pduDir;
	}

	/**
	 * True only for a valid identifier that is a key of MRF_SRF_FRAMES; an invalid identifier
	 * always yields false.
	 */
	private boolean isFtOfDiagnosisMRFSRF(ILinFrameTriggering ft) {
		return ft.isIdentifierValid() &&
				MRF_SRF_FRAMES.containsKey(ft.getIdentifier());
	}

	/**
	 * Writes the Tx or Rx PDU container with its EcuC PDU reference and upper layer; it needs
	 * exactly one interface PDU instance, and zero or several instances are reported instead.
	 */
	private void exportPdu(DCtxt frameCtr, String pduDirection, 
			CommunicationDirectionType dir, 
			Collection<? extends AbstractPduInstance> pduInsts, 
			ILinFrameTriggering ft,
			boolean addInstanceSuffix, 
			String chcCtrString,
			IfUpperLayerPduHelper ifUlHelper) {
		DCtxt pduDir = frameCtr.chc.nsAddChc("IDENTIFIABLE", "LinIfPduDirection", pduDirection);
		if (pduInsts.size() == 1) {
			String dirString = dir == CommunicationDirectionType.OUT ? "Tx" : "Rx";
			String ulParamString = dir == CommunicationDirectionType.OUT ? "LinIfUserTxUL" :
				                                                    "LinIfUserRxIndicationUL";
			
			AbstractPduInstance pduInst = pduInsts.iterator().next();
			String pduInstName = pduInst.getInstanceName(addInstanceSuffix);
			// The container is named by chcCtrString, which in the only call equals pduDirection,
			// and is created through ShortNameHelper with the PDU instance name.
			DCtxt pduWithDir = ShortNameHelper.createCtrWithSnAttr(
					pduDir, chcCtrString, pduInstName);
			RefHelper.addRefWithValue(pduWithDir, 
	                "LinIf" + dirString + "PduRef", 
	                RefHelper.getEcuCPduReference(pduInstName,
	                        getOptionsMap()));
			IPdu pdu = pduInst.getPdu();
			// The helper receives the PDU, direction, channel, the upper layer mapping table and
			// the string "CDD".
			String ulString = ifUlHelper.getUpperLayerType(pdu, dir, 
					ft.getPhysicalChannel(), 
					UL_TYPE_TO_UL_STRING_MAP, "CDD");
			pduWithDir.var.nsAddValue("ENUMERATION", ulParamString, ulString);
		} else {
			addStatus(LinIfModelTransformerOperationStatus.
					COULD_NOT_EXPORT_PDU_BAD_INSTANCES(pduDir.getPath(), 
							ft.getShortName()));
		}
	}

	private String getChecksumTypeOfFrameTriggering(ILinFrameTriggering ft, 
			LinkedHashMap<IFrame, Pair<ILinFrameTriggering, DCtxt>> frm2ftAndDCtxt) {
		// for MRF SRF and unconditional frame, only value of ft is meaningful, 
		// for these frames use CLASSIC as default
		String ret = CHECKSUM_TYPE_CLASSIC;
		IFrame frm = ft.getFrame();
		ILinFrameTriggering ftChecksum = null;
		// An unconditional frame uses its own triggering; other frames take the triggering of
		// their substituted frames from the lookup.
		if (frm instanceof ILinUnconditionalFrame) {
			ftChecksum = ft;
		} else /* ft is either SPORADIC or EVENT_TRIGGERED */{
			Set<ILinUnconditionalFrame> substFrms = LinInfoCollector.
					getSubstitutedFrames(frm);
			if (substFrms.size() > 0) {
				LinkedHashSet<ILinFrameTriggering> ftsToCheck = 
					new LinkedHashSet<ILinFrameTriggering>();
				for (ILinUnconditionalFrame substFrm : substFrms) {
					// check whether there are DCtxt for substituted frames
					if (frm2ftAndDCtxt.containsKey(substFrm)) {
						// When several substituted frames are exported, the last one found decides
						// the result: with F1 ENHANCED and F2 CLASSIC in that order, CLASSIC is
						// returned, and the differing LinChecksum values go to the consistency
						// checker.
						ftChecksum = frm2ftAndDCtxt.get(substFrm).getFirst();
						ftsToCheck.add(ftChecksum);
					}
				}
				ParameterConsistencyChecker.checkConsistency(
						ftsToCheck, 
						new String[]{"LinChecksum"}, 
						m_status);					
			} 
		} 
		// ENHANCED is returned only when the chosen triggering has a valid checksum set to
		// ENHANCED; no triggering, an invalid checksum or CLASSIC all give CLASSIC.
		if (ftChecksum != null &&
				ftChecksum.isLinChecksumValid() && 
				ftChecksum.getLinChecksum() == LinChecksumType.ENHANCED)
			ret = CHECKSUM_TYPE_ENHANCED;
		return ret;
	}
		
	/**
	 * The identifier is checked first, so a triggering with identifier 0x3C is "MRF" whatever its
	 * frame class; otherwise the frame class decides, and null results when neither applies.
	 */
	private String getFrameTypeOfFrameTriggering(ILinFrameTriggering ft) {
		String frameType = null;
		if (ft.isIdentifierValid())
			 frameType = MRF_SRF_FRAMES.get(ft.getIdentifier());
		if (frameType == null && ft.isFrameValid())
			frameType = TypeMatcher.matchClass(FRAME_TYPES, ft.getFrame());
		return frameType;
	}
	
	/**
	 * An unconditional frame gives its own length; other frames use the first substituted frame,
	 * and the lengths are checked for consistency only for event-triggered frames.
	 */
	private Long getFrameLengthOfFrameTriggeringFrm(ILinFrameTriggering ft) {
		Long frameLength = null;
		IFrame frmLengthFrm = null;
		IFrame frm = ft.getFrame();
		if (frm instanceof ILinUnconditionalFrame) {
			frmLengthFrm = frm;
		} else {
			Set<ILinUnconditionalFrame> substFrms = LinInfoCollector.
					getSubstitutedFrames(frm);			
			if (substFrms.size() > 0) {
				frmLengthFrm = substFrms.iterator().next();
				// if the substituted frames differ in FrameLength give warning
				if (frm instanceof ILinEventTriggeredFrame)
					ParameterConsistencyChecker.checkConsistency(
							substFrms,
							new String[]{"FrameLength"},
							m_status);
			} 
		}
		// Null when there is no frame to measure or its length is invalid, which makes exportFrame
		// report LinIfLength.
		if (frmLengthFrm != null && frmLengthFrm.isFrameLengthValid()) {
			frameLength = frmLengthFrm.getFrameLength();
		}
		return frameLength;
	}
	
	/**
	 * Returns null for an invalid identifier; otherwise the identifier, narrowed to int, is
	 * converted by LinInfoCollectorGeneric.getPidFromMessageId.
	 */
	private Long getPidOfFrameTriggering(ILinFrameTriggering ft) {
		Long ret = null;
		if (ft.isIdentifierValid())
			ret = (long) LinInfoCollectorGeneric.
				getPidFromMessageId((int) ft.getIdentifier());
		return ret;
	}

	private void exportPid(Long pid, DCtxt frmCtr) {
		if (pid != null)
			frmCtr.var.nsAddInt("INTEGER", "LinIfPid", pid);
		else {
			addStatus(CommonModelTransformerOperationStatus.
					COULD_NOT_SET_PARAMETER("LinIfPid", frmCtr.getPath()));
		}
	}
	
	/**
	 * Used when the master lists no slave configurations; every connected slave becomes a
	 * LinIfSlave container named by its mangled name.
	 */
	private void exportSlaves(Collection<ILinSlave> linSlaves, 
			INameMangler nameMangler, DCtxt channel) {
		DCtxt linSlaveList = channel.ctr.nsAddCtrLst("LinIfSlave");
		for (ILinSlave linSlave : linSlaves) {
			String linSlaveName = nameMangler.getMangledName(linSlave);
			exportLinIfSlaveParameters(linSlaveList, linSlaveName, linSlave);
		}
	}
	
	/**
	 * Each slave configuration is checked for an ident and exported even when the check reports a
	 * missing one.
	 */
	private void exportSlaveConfigs(Collection<? extends ILinSlaveConfig> 
			linSlaveConfigs, INameMangler nameMangler, DCtxt channel) {
		DCtxt linSlaveList = channel.ctr.nsAddCtrLst("LinIfSlave");
		for (ILinSlaveConfig linSlaveConfig : linSlaveConfigs) {
			String linSlaveName = nameMangler.getMangledName(linSlaveConfig);
			checkLinSlaveConfigIdent(linSlaveConfig, linSlaveName);			
			exportLinIfSlaveParameters(linSlaveList, linSlaveName, linSlaveConfig);
		}
	}
	
	private void checkLinSlaveConfigIdent(ILinSlaveConfig linSlaveConfig, 
			String shortNameOfLinSlaveConfig) {		
		// The ident counts as given only when it is valid and has a valid short name.
		boolean isIdentValid = linSlaveConfig.isIdentValid() && 
			linSlaveConfig.getIdent().isShortNameValid();
		if (!isIdentValid) {
			addStatus(LinIfModelTransformerOperationStatus.LIN_SLAVE_CONFIG_NO_IDENT_GIVEN(
					SystemModelAdaptor.getASPath(SystemModelAdaptor.getLinMaster(linSlaveConfig)),
					shortNameOfLinSlaveConfig));
		}
	}
	
	/**
	 * Accepts either a slave or a slave configuration, since ParameterTransformer reads attributes
	 * by name from any entity.
	 */
	private void exportLinIfSlaveParameters(DCtxt linSlaveList,
			String linSlaveName, IEntity ent) {
		DCtxt linSlaveCtr = linSlaveList.ctr.nsAddCtr("IDENTIFIABLE", linSlaveName);
		ParameterTransformer pt = new ParameterTransformer(ent, linSlaveCtr);
		pt.setStringParam("ProtocolVersion", "LinIfProtocolVersion", m_status);
		pt.setIntParam("ConfiguredNad", "LinIfConfiguredNad", m_status);
		pt.setIntParam("FunctionId", "LinIfFunctionId", m_status);
		pt.setIntParam("SupplierId", "LinIfSupplierId", m_status);
		pt.setIntParam("VariantId", "LinIfVariant", m_status);
	}

	/**
	 * Get reference to the LIN channel
	 *
	 * @param channelName 
	 *            the already mangled Name of the LIN channel
	 * @return the reference value
	 */
	private String getLinChannelRef(String channelName) {
		// With a Lin config path P and channel name Ch, the result is P/LinGlobalConfig/Ch.
		return RefHelper.getConfigPath("Lin", getOptionsMap())
				+ "/LinGlobalConfig" + "/" + channelName;
	}

}
