/*
 * Builds the CanNm part of a configuration tree for one ECU instance from a system model.
 * doTransform collects the CAN network-management clusters of the ECU and their nodes, and stops
 * with a status entry if there are none. Otherwise it writes one channel container for each
 * cluster whose first node has NM PDUs, then the global parameters, then the partial-network info.
 * Channel export draws on cluster values, first-node values, and NM PDU and user-data PDU
 * instances from one shared DatagramInstanceCollector. A shared PncHelper supplies partial-network
 * data to both the channel and global steps. Problems found along the way are recorded as status
 * entries.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.CanNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CanNmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.NmInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmClusterCoupling;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CanNmTransformer extends AbstractV2ComTransformer {

	public CanNmTransformer() {
		// Passes the module name to the base transformer.
		super("CanNm");
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
		// The container path is the CanNmGlobalConfig list, then one CanNmGlobalConfig container,
		// then the CanNmChannelConfig list. These are created before the empty-cluster check, so
		// they exist even when the method returns early.
		DCtxt globalConfigList = dataContext.ctr.nsAddCtrLst("CanNmGlobalConfig");
		DCtxt globalConfig = globalConfigList.ctr.nsAddCtr("IDENTIFIABLE", "CanNmGlobalConfig");
		DCtxt channelConfigList = globalConfig.ctr.nsAddCtrLst("CanNmChannelConfig");

		boolean addInstanceSuffix = this.isAddInstanceSuffixOptionSet();
		// The result is a LinkedHashMap, so channel containers are written in the order the
		// collector returns the clusters. Each cluster maps to its NM nodes of this ECU.
		LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> canNmClusters = NmInfoCollector.getNmClustersAndNodesOfEcuInstance(ecuInstance, systemModel, NmInfoCollector.CAN_BUS_TYPES);
		if (canNmClusters.isEmpty()) {
			addStatus(CanNmModelTransformerOperationStatus.NO_CANNM_CLUSTERS());
			return;
		}

		// *** Common ***
		DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);

		// User data support is turned on when the collector reports NM user data for the CAN bus
		// type, or when any collected cluster takes part in PNC. The value is computed once here
		// and written as CanNmComUserDataSupport by exportGlobalConfig.
		boolean userDataSupportRequired = dic.isNmUserDataSupportRequiredForBusType(ICanCluster.class) || NmInfoCollector.isAnyNmClusterParticipatingInPNC(canNmClusters.keySet());
		
		// One helper is reused for every channel and later for the global PNC export.
		PncHelper pncHelper = new PncHelper(systemModel, ecuInstance);

		// *** ChannelConfig ***
		for (INmCluster canNmCluster : canNmClusters.keySet()) { //each CAN-NM-Cluster
			LinkedHashSet<INmNode> canNmNodes = canNmClusters.get(canNmCluster);
			// The first node stands for the whole cluster. Each cluster is expected to map to at
			// least one node, since next() on an empty set throws NoSuchElementException.
			INmNode firstCanNmNode = canNmNodes.iterator().next();
			String mangledClstName = nm.getMangledName(canNmCluster);

			if (NmInfoCollector.nmNodeHasNmPdus(firstCanNmNode)) {
				Set<? extends INmPdu> nmRxPdus  = firstCanNmNode.getRxNmPdus();
				Set<? extends INmPdu> nmTxPdus  = firstCanNmNode.getTxNmPdus();

				// These checks only add warnings, and export continues. For example, two Tx PDUs
				// give a TOO_MANY warning carrying "2", and the channel is still exported.
				if (nmRxPdus.isEmpty())
					addStatus(CanNmModelTransformerOperationStatus.WARNING_NUMBER_OF_NMPDUS_NONE(mangledClstName, "Rx"));
				if (nmTxPdus.isEmpty())
					addStatus(CanNmModelTransformerOperationStatus.WARNING_NUMBER_OF_NMPDUS_NONE(mangledClstName, "Tx"));
				if (nmTxPdus.size() > 1)
					addStatus(CanNmModelTransformerOperationStatus.WARNING_NUMBER_OF_NMPDUS_TOO_MANY(mangledClstName, "Tx", Integer.toString(nmTxPdus.size())));

				exportChannelConfig(canNmCluster, canNmNodes, channelConfigList, nm, addInstanceSuffix, pncHelper, dic);
			}
			else
				m_status.addStatus(CommonModelTransformerOperationStatus.WARNING_PDUS_OF_CHANNEL(mangledClstName));
		}

		// Global parameters are written after the loop, using the full cluster map. Some of them,
		// such as passive mode, are derived across all clusters.
		exportGlobalConfig(globalConfig, canNmClusters, systemModel, ecuInstance, userDataSupportRequired);
		exportGlobalConfigPnc(globalConfig, pncHelper);
	}

	private void exportGlobalConfigPnc(DCtxt globalConfig, PncHelper pncHelper) {
		// A null mask means no filter-mask bytes are to be exported.
		int[] pncFilterMaskByte = pncHelper.getPnFilterMaskByte(pncHelper.getCanWakeupDataMaskValues());
		
		// CanNmPnInfo is created if either condition holds. For example, with a mask but no
		// PNC-enabled cluster, the container holds only the mask bytes and no offset or length.
		if(pncHelper.isPncEnabledCanNmClusterPresent() || pncFilterMaskByte != null) {
			DCtxt pnInfo = globalConfig.ctr.nsAddCtr("IDENTIFIABLE", "CanNmPnInfo");
			
			if(pncHelper.isPncEnabledCanNmClusterPresent()) {
				// The EIRA reference and calculation flag go on the global container itself, not
				// inside CanNmPnInfo.
				RefHelper.addRefWithValue(globalConfig, "CanNmPnEiraRxNSduRef", RefHelper.getEcuCPduReference("CanNmPnEiraRxNSdu", getOptionsMap()));
				globalConfig.var.nsAddBool("BOOLEAN", "CanNmPnEiraCalcEnabled", true);
				
				PncHelper.exportPncVectorParam("CanNmPnInfoOffset", "pncVectorOffset", pnInfo, pncHelper.getPNCVectorOffset(), m_status);
				PncHelper.exportPncVectorParam("CanNmPnInfoLength", "pncVectorLength", pnInfo, pncHelper.getPNCVectorLength(), m_status);
			}
			
			if(pncFilterMaskByte != null)
				pncHelper.exportFilterMaskByte(pnInfo, "CanNm", pncFilterMaskByte);
		}
	}

	private void exportGlobalConfig(DCtxt globalConfig, LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> canNmClusters, ISystem systemModel, IEcuInstance ecu, boolean userDataSupportRequired) {
		// Couplings and NM ECUs are gathered from all collected clusters. Only the first of each
		// is exported, and the rest are checked against it.
		LinkedHashSet<INmClusterCoupling> clstCouplings = NmInfoCollector.getNmClusterCouplingsOfNmClusters(canNmClusters.keySet(), systemModel);
		LinkedHashSet<INmEcu> nmEcus = NmInfoCollector.getNmEcusOfNmClusters(canNmClusters);

		// ***
		// NM ECU Parameters specific to the CanNm
		// ***
		if (nmEcus.size() > 0) {
			INmEcu firstNmEcu = nmEcus.iterator().next();
			// Values come from the first NM ECU. The checkConsistency call below compares the same
			// parameter names across all NM ECUs.
			ParameterTransformer ptEcu = new ParameterTransformer(firstNmEcu, globalConfig);

			ptEcu.setBooleanParam("NmUserDataEnabled", "CanNmUserDataEnabled", m_status);
			ptEcu.setBooleanParam("NmRemoteSleepIndEnabled", "CanNmRemoteSleepIndEnabled", m_status);
			ptEcu.setBooleanParam("NmBusSynchronizationEnabled", "CanNmBusSynchronizationEnabled", m_status);
			ptEcu.setBooleanParam("NmPduRxIndicationEnabled", "CanNmPduRxIndicationEnabled", m_status);
			ptEcu.setBooleanParam("NmStateChangeIndEnabled", "CanNmStateChangeIndEnabled", m_status);
			ptEcu.setBooleanParam("NmComControlEnabled", "CanNmComControlEnabled", m_status);
			ptEcu.setFloatParam("NmCycletimeMainFunction", "CanNmMainFunctionPeriod", m_status);
			// Passive mode is handled separately because it can fall back to node values. It is
			// still in the consistency list below.
			this.exportPassiveModeEnabled(firstNmEcu, canNmClusters, globalConfig);

			ParameterConsistencyChecker.checkConsistency(nmEcus, new String[] {
					"NmUserDataEnabled",
					"NmRemoteSleepIndEnabled",
					"NmBusSynchronizationEnabled",
					"NmPassiveModeEnabled",
					"NmPduRxIndicationEnabled",
					"NmStateChangeIndEnabled",
					"NmComControlEnabled",
					"NmCycletimeMainFunction"
			}, m_status);
		}

		// Coupling parameters are only written when at least one coupling exists. Otherwise
		// CanNmBusLoadReductionEnabled and CanNmImmediateRestartEnabled are left unset.
		if (clstCouplings.size() > 0) {
			INmClusterCoupling firstCoupling = clstCouplings.iterator().next();
			ParameterTransformer ptCpl = new ParameterTransformer(firstCoupling, globalConfig);

			ptCpl.setBooleanParam("NmBusloadReductionEnabled", "CanNmBusLoadReductionEnabled", m_status);
			ptCpl.setBooleanParam("NmImmediateRestartEnabled", "CanNmImmediateRestartEnabled", m_status);

			ParameterConsistencyChecker.checkConsistency(clstCouplings, new String[] {
					"NmBusloadReductionEnabled",
					"NmImmediateRestartEnabled",
			}, m_status);
		}

		globalConfig.var.nsAddBool("BOOLEAN", "CanNmComUserDataSupport", userDataSupportRequired);

		// When the ECU's PN reset time is not valid, null is passed to the setter instead of a
		// value.
		BigDecimal pnResetTime = ecu.isPnResetTimeValid() ? BigDecimal.valueOf(ecu.getPnResetTime()) : null;
		ParameterSetter.setBigDecimal(pnResetTime, globalConfig, "CanNmPnResetTime", true, m_status);
	}

	private void exportPassiveModeEnabled(INmEcu firstNmEcu, LinkedHashMap<INmCluster, LinkedHashSet<INmNode>> canNmClusters, DCtxt globalConfig) {
		// The ECU-level setting wins when it is valid. Otherwise the value is derived from the
		// nodes of all clusters, and a null result leaves CanNmPassiveModeEnabled unwritten.
		if (firstNmEcu.isNmPassiveModeEnabledValid())
			globalConfig.var.nsAddBool("BOOLEAN", "CanNmPassiveModeEnabled", firstNmEcu.getNmPassiveModeEnabled());
		else { // NmPassiveModeEnabled is not defined for the ECU, so derive the value from the NmNodes
			Boolean nmPassiveModeEnableFromNodes = NmInfoCollector.getNmPassiveModeEnableFromNodes(canNmClusters);

			if (nmPassiveModeEnableFromNodes != null)
				globalConfig.var.nsAddBool("BOOLEAN", "CanNmPassiveModeEnabled", nmPassiveModeEnableFromNodes);
		}
	}


	private void exportChannelConfig(
			INmCluster canNmCluster, LinkedHashSet<INmNode> canNmNodes, DCtxt channelConfigList, INameMangler nameMangler, boolean addInstanceSuffix, PncHelper pncHelper, DatagramInstanceCollector dic) {
		// *** CanNmChannelConfig ***
		checkCanNmNodes(canNmNodes);
		// The cast requires the first node to be a CAN NM node; any other type throws
		// ClassCastException.
		ICanNmNode firstNode = (ICanNmNode) canNmNodes.iterator().next();
		String channelName = nameMangler.getMangledName(canNmCluster);
		DCtxt channelConfig = channelConfigList.ctr.nsAddCtr("IDENTIFIABLE", channelName);
		ParameterTransformer ptClst = new ParameterTransformer(canNmCluster, channelConfig);
		ParameterTransformer ptNode = new ParameterTransformer(firstNode, channelConfig);

		ptClst.setBooleanParam("NmBusloadReductionActive", "CanNmBusLoadReductionActive", m_status);
		ptClst.setFloatParam("NmNetworkTimeout", "CanNmTimeoutTime", m_status);
		ptClst.setFloatParam("NmWaitBusSleepTime", "CanNmWaitBusSleepTime", m_status);
		ptClst.setFloatParam("NmRepeatMessageTime", "CanNmRepeatMessageTime", m_status);
		ptClst.setFloatParam("NmRemoteSleepIndicationTime", "CanNmRemoteSleepIndTime", m_status);

		// Guards against a null first element, so the NM ECU passed to the helpers below may be
		// null.
		INmEcu nmEcu = (firstNode != null) ? firstNode.getNmIfEcu() : null;

		// The helpers derive these flags from both the cluster and the node's ECU. The false flag
		// is passed to each setter unchanged.
		ParameterSetter.setBool(NmInfoCollector.getNmNodeDetectionEnabled(canNmCluster, nmEcu), channelConfig, "CanNmNodeDetectionEnabled", false, m_status);
		ParameterSetter.setBool(NmInfoCollector.getNmNodeIdEnabled(canNmCluster, nmEcu), channelConfig, "CanNmNodeIdEnabled", false, m_status);
		ParameterSetter.setBool(NmInfoCollector.getNmRepeatMsgIndEnabled(canNmCluster, nmEcu), channelConfig, "CanNmRepeatMsgIndEnabled", false, m_status);

		// An invalid position becomes -1 and is exported as CANNM_PDU_OFF. For example, a valid
		// NID position 0 gives CANNM_PDU_BYTE_0.
		channelConfig.var.nsAddValue("ENUMERATION", "CanNmPduNidPosition", getPduByteEnum(getNidPosition(canNmCluster)));
		channelConfig.var.nsAddValue("ENUMERATION", "CanNmPduCbvPosition", getPduByteEnum(getCbvPosition(canNmCluster)));

		// The underlying CAN cluster is needed for the ComM network handle name and for looking up
		// this channel's PDU instances.
		ICanCluster clst = (ICanCluster)canNmCluster.getCommunicationCluster();
		
		// Cycle time, timeout and immediate-transmission values come from the cluster. Offset,
		// reduced time and node ID come from the first node.
		ptClst.setFloatParam("NmMsgCycleTime", "CanNmMsgCycleTime", m_status);
		ptNode.setFloatParam("NmMsgCycleOffset", "CanNmMsgCycleOffset", m_status);
		ptNode.setFloatParam("NmMsgReducedTime", "CanNmMsgReducedTime", m_status);
		ptClst.setFloatParam("NmMessageTimeoutTime", "CanNmMsgTimeoutTime", m_status);
		ptNode.setIntParam("NmNodeId", "CanNmNodeId", m_status);
		ptClst.setIntParam("NmImmediateNmTransmissions", "CanNmImmediateNmTransmissions", m_status);
		ptClst.setFloatParam("NmImmediateNmCycleTime", "CanNmImmediateNmCycleTime", m_status);

		RefHelper.addRefWithValue(channelConfig, "CanNmComMNetworkHandleRef", RefHelper.getComMNetworkHandleReference(nameMangler.getMangledName(clst), getOptionsMap()));
		
		// When no instances are found for the cluster, user data length, NM PDU containers and
		// user-data PDU references are all skipped.
		CanNmPduInstanceAdapter.CanNmPduInstances canNmPduInsts = dic.getCanNmPduInstancesForCluster(clst);
		if (canNmPduInsts != null) {
			Long udPduLength = NmInfoCollector.getNmUserDataLength(canNmPduInsts.m_rxPduInst, canNmPduInsts.m_txPduInst, dic, "CanNmUserDataLength", m_status);
			ParameterSetter.setLong(udPduLength, channelConfig, "CanNmUserDataLength", false, m_status);
			
			// Each call records a COULD_NOT_SET_PARAMETER status if its instance is null, instead
			// of writing a container.
			exportNmPdu(channelConfig, "CanNmRxPdu", canNmPduInsts.m_rxPduInst, addInstanceSuffix);
			exportNmPdu(channelConfig, "CanNmTxPdu", canNmPduInsts.m_txPduInst, addInstanceSuffix);
	
			exportUserDataPdu(channelConfig, "Rx", canNmPduInsts.m_rxPduInst, addInstanceSuffix, dic);
			exportUserDataPdu(channelConfig, "Tx", canNmPduInsts.m_txPduInst, addInstanceSuffix, dic);
		}

		exportPncParameters(pncHelper, channelConfig, canNmCluster, nameMangler);
		
		// For both car wake-up flags, a valid node value takes precedence over the cluster value.
		if (firstNode != null) {
			// NM Carwakeup Rx filter parameters
			if (firstNode.isNmCarWakeUpFilterEnabledValid())
				channelConfig.var.nsAddBool("BOOLEAN", "CanNmCarWakeUpFilterEnabled", firstNode.getNmCarWakeUpFilterEnabled());
			else // CarWakeupFilterEnable is not defined for the Node, so derive the value from the NmCluster
				ptClst.setBooleanParam("NmCarWakeUpFilterEnabled", "CanNmCarWakeUpFilterEnabled", m_status);
	
			if (firstNode.isNmCarWakeUpRxEnabledValid())
				channelConfig.var.nsAddBool("BOOLEAN", "CanNmCarWakeUpRxEnabled", firstNode.getNmCarWakeUpRxEnabled());
			else // NmCarWakeUpRxEnabled is not defined for the Node, so derive the value from the NmCluster
				ptClst.setBooleanParam("NmCarWakeUpRxEnabled", "CanNmCarWakeUpRxEnabled", m_status);
		}
	}
	
	/**
	 * Returns -1 when the NID position is not valid, which getPduByteEnum maps to CANNM_PDU_OFF.
	 */
	private long getNidPosition(INmCluster nmClst) {
		ICanNmCluster canNmClst = (ICanNmCluster) nmClst;
		
		return canNmClst.isNmNidPositionValid() ? canNmClst.getNmNidPosition() : -1;
	}
	
	/**
	 * Same -1 fallback as getNidPosition, applied to the CBV position.
	 */
	private long getCbvPosition(INmCluster nmClst) {
		ICanNmCluster canNmClst = (ICanNmCluster) nmClst;
		
		return canNmClst.isNmCbvPositionValid() ? canNmClst.getNmCbvPosition() : -1;
	}
	
	private void exportPncParameters(PncHelper pncHelper, DCtxt channelConfig, INmCluster nmCluster, INameMangler nm) {
		ICanNmCluster canNmCluster = (ICanNmCluster) nmCluster;
		
		// A null handle means the helper has no PNC channel for this cluster.
		PncHelper.AbstractPNCChannelHandle hnd = pncHelper.getPNCChannelHandleForCanNmCluster(canNmCluster);
		
		// set pnEnable flag also for PNC participations without a PNC channel handle
		boolean pnEnabled = hnd != null || NmInfoCollector.isPNCParticipationActivated(nmCluster); 
		channelConfig.var.nsAddBool("BOOLEAN", "CanNmPnEnabled", pnEnabled);
		
		// Check whether PNC era is enabled for this cluster and set parameters
		if(hnd != null && hnd.isEcuReceivingEraPDUs()) {
			RefHelper.addRefWithValue(channelConfig, "CanNmPnEraRxNSduRef", RefHelper.getEcuCPduReference(hnd.getEraPduName(nm), getOptionsMap()));
			channelConfig.var.nsAddBool("BOOLEAN", "CanNmPnEraCalcEnabled", true);
		}
		
		ParameterTransformer pt = new ParameterTransformer(canNmCluster, channelConfig);
		pt.setIntParam("NmCarWakeUpFilterNodeId", "CanNmCarWakeUpFilterNodeId", m_status);
		
		// The validity flag is passed along with the position. When the position is not valid, 0
		// is passed as the value.
		PncHelper.exportCarWakeUpPositions(channelConfig, canNmCluster.isNmCarWakeUpBitPositionValid(), canNmCluster.isNmCarWakeUpBitPositionValid() ? canNmCluster.getNmCarWakeUpBitPosition() : 0, "CanNm", m_status);
	}

	/**
	 * dir is "Rx" or "Tx" and builds the names. For "Rx" this gives the container
	 * CanNmUserDataRxPdu and the reference CanNmRxUserDataPduRef.
	 */
	private void exportUserDataPdu(DCtxt channelConfig, String dir, AbstractPduInstance inst, boolean addInstanceSuffix, DatagramInstanceCollector dic) {
		NmUserDataPduInstance nmUDPduInst = dic.getNmUserDataPduInstanceForPduInstance(inst);

		// Without a user-data PDU instance for this NM PDU instance, nothing is written for this
		// direction.
		boolean userDataSupportRequired = (nmUDPduInst != null);

		if (userDataSupportRequired) {
			String nmUserDataPduInstName = nmUDPduInst.getInstanceName(addInstanceSuffix);
			DCtxt refWrapper = ShortNameHelper.createCtrWithSnAttr(channelConfig, "CanNmUserData" + dir + "Pdu", nmUserDataPduInstName);
			RefHelper.addRefWithValue(refWrapper, "CanNm" + dir + "UserDataPduRef", RefHelper.getEcuCPduReference(nmUserDataPduInstName, getOptionsMap()));
		}
	}

	/**
	 * The container shape depends on the PDU direction. An incoming PDU gets a container list with
	 * an identifiable child, and any other direction gets a single container with a short-name
	 * attribute.
	 */
	private void exportNmPdu(DCtxt channelConfig, String ctrBaseName, AbstractPduInstance pduInst, boolean addInstanceSuffix) {
		if (pduInst != null) {
			String pduInstName = pduInst.getInstanceName(addInstanceSuffix);
			DCtxt nmPduCtr;

			if (pduInst.getDirection() == CommunicationDirectionType.IN)
				nmPduCtr = exportNmRxPdu(channelConfig, pduInstName, ctrBaseName);
			else
				nmPduCtr = exportNmTxPdu(channelConfig, pduInstName, ctrBaseName);

			// The reference name is the base name plus "Ref", for example CanNmTxPduRef, and it
			// points at the ECU C PDU of the same instance name.
			RefHelper.addRefWithValue(nmPduCtr, ctrBaseName + "Ref", RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
		}	else
			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(ctrBaseName + "Ref", channelConfig.getPath()));
	}

	private DCtxt exportNmTxPdu(DCtxt channelConfig, String pduInstName, String ctrBaseName) {
		return ShortNameHelper.createCtrWithSnAttr(channelConfig, ctrBaseName, pduInstName);
	}

	private DCtxt exportNmRxPdu(DCtxt channelConfig, String pduInstName, String ctrBaseName) {
		// Rx PDUs sit in a container list named after the base name, with the instance name as the
		// child container's name.
		DCtxt nmRxPduList = channelConfig.ctr.nsAddCtrLst(ctrBaseName);
		return nmRxPduList.ctr.nsAddCtr("IDENTIFIABLE", pduInstName);
	}

	private void checkCanNmNodes(LinkedHashSet<INmNode> canNmNodes) {
		// Checks that these node parameters agree across all nodes of the channel, since only the
		// first node's values are exported.
		ParameterConsistencyChecker.checkConsistency(canNmNodes, new String[] {
				"NmMsgReducedTime",
				"NmMsgCycleOffset",
				"NmNodeId",
				"NmCarWakeUpFilterEnabled",
				"NmCarWakeUpRxEnabled"
		}, m_status);
	}
	
	/**
	 * Only byte positions 0 and 1 have enum values. Any other value, including the -1 fallback or
	 * a position of 2, gives CANNM_PDU_OFF.
	 */
	private String getPduByteEnum(long nmFieldBytePos) {
		if (nmFieldBytePos == 0)
			return "CANNM_PDU_BYTE_0";
		else  if (nmFieldBytePos == 1)
			return "CANNM_PDU_BYTE_1";
		
		return "CANNM_PDU_OFF";
	}

}
