package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.ComModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterObjects;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2List;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComDataTypeHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComPduExportHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComSignalContainerNames;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComSignalExportHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComSignalGatewayHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComTxProp;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GatewayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.DataTypePolicyEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduSignalProcessingEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing.ITransmissionModeDeclaration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * System model transformer for the AUTOSAR 4.0 Com module
 *
 */
public class ComTransformer extends AbstractV2ComTransformer {

	// constants
	private static final String GLOBAL_RXNM_PDUGROUP = "RXNMPDUS_GLOBAL"; //$NON-NLS-1$
	private static final String GLOBAL_TXNM_PDUGROUP = "TXNMPDUS_GLOBAL"; //$NON-NLS-1$
	private static final String PREFIX_RXNMPDUGROUPS = "RNG"; //$NON-NLS-1$
	private static final String PREFIX_TXNMPDUGROUPS = "TNG"; //$NON-NLS-1$
	private static final String PREFIX_PDUS = "PD"; //$NON-NLS-1$

	/**
	 * The set holds null on purpose, so a signal with no data type policy counts as applicable.
	 * Arrays.asList and LinkedHashSet both accept null, but a collection factory that rejects null
	 * elements would fail at class initialisation.
	 */
	private static final Set<DataTypePolicyEnum> APPLICABLE_DATA_TYPE_POLICIES_FOR_COM_HANDLE_INVALID =
		new LinkedHashSet<>(Arrays.asList(null, DataTypePolicyEnum.LEGACY, DataTypePolicyEnum.OVERRIDE));

	/**
	 * HandleInvalid values are translated to ComDataInvalidAction: KEEP becomes NOTIFY and REPLACE
	 * stays REPLACE. Values not in this map are not exported.
	 */
	private static final Map<String, String> SIG_HANDLE_INVALID_ENUM_MAP = getSignalHandleInvalidEnumMap();

	/**
	 * Constructor
	 */
	public ComTransformer() {
		super("Com"); //$NON-NLS-1$
	}

	/**
	 * Order matters here. PDU groups must exist before the PDUs that reference them, and container
	 * names before the signals that use them. Signals must be exported before the gateway mappings
	 * that link them.
	 */
	@Override
	public void doTransform(ISystem sys, IEcuInstance ecu, Map<String, ModuleConfiguration> modules,
			Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {

		ParameterObjects.ComListDCtxts comListDCtxts =
			ParameterObjects.ComListDCtxts.newInstance(dataContext);

		DatagramInstanceCollector dic = new DatagramInstanceCollector(ecu, sys, nm, m_status);

		// Variant handling is on for Com SWS versions at or above 6.3.41. Default PDU groups are
		// required at or below 6.3.52. Versions in between get both.
		boolean hasVariantHandlingSupport = ModuleSpecVersionHelper.compareModuleVersions(
			getComSwsVersion(modules), ModuleSpecVersionHelper.VERSION_6_3_41) >= 0;

		boolean requiresDefaultPduGroups = ModuleSpecVersionHelper.compareModuleVersions(
			getComSwsVersion(modules), ModuleSpecVersionHelper.VERSION_6_3_52) <= 0;

		ParameterObjects.ConstantComInfo constantComInfo =
			new ParameterObjects.ConstantComInfo(
				options, isAddInstanceSuffixOptionSet(), comListDCtxts,
				ComInfoCollector.getSignalPortMap(ecu, sys),
				ComInfoCollector.getIPduPortMap(ecu, sys),
				nm,
				dic,
				new ComDataTypeHelper.SwDataDefPropsHelper(sys),
				hasVariantHandlingSupport,
				requiresDefaultPduGroups);

		PncHelper pncHelper = new PncHelper(sys, ecu);

		// map each PDU instances of the current ECU instance to a list of signal instances contained
		// in the PDU instance
		LinkedHashMap<AbstractPduInstance, List<SignalInstance>> comSigPduInsts =
			ComInfoCollector.getComPduInstances(
				constantComInfo.m_swDataDefPropsHelper,
				constantComInfo.m_signalPortMap,
				ecu,
				sys,
				pncHelper,
				projectContainsModuleOfType("LdCom"), //$NON-NLS-1$
				dic,
				m_status);

		// create pdu groups
		ParameterObjects.PduGroupInfo pduGroupInfo = createPduGroups(
			ecu, comSigPduInsts.keySet(), constantComInfo, comListDCtxts);

		// Container names are fixed before any export, because signal and gateway containers both
		// read from the same name table.
		ComSignalContainerNames sigCtrNames = ComSignalContainerNames.create(
			isAddInstanceSuffixOptionSet(), comSigPduInsts,
			dic.getPduRUpperLayerTxFanoutInfo(), nm);

		// export PDU and signals
		LinkedHashMap<SignalInstance, DCtxt> sigInstToDctxtMap = exportPduInstances(
			comSigPduInsts, sigCtrNames, pncHelper, constantComInfo, pduGroupInfo);

		// export Gateway mappings
		exportGWMapping(sys, ecu, sigCtrNames, sigInstToDctxtMap, comListDCtxts.m_comConfig);

		// export timebase
		exportTimeBase(comListDCtxts.m_comConfig, ecu);

		// export Pnc PDUs
		exportPncPdus(pncHelper, constantComInfo, requiresDefaultPduGroups);

		// export parameters of container General
		exportGeneral(ecu, dataContext);

	}

	/**
	 * Creates a map with mapping to use when exporting the Com parameter
	 * ComDataInvalidAction.
	 *
	 * @return The map for the parameter ComDataInvalidAction.
	 */
	private static Map<String, String> getSignalHandleInvalidEnumMap() {
		Map<String, String> ret = new LinkedHashMap<>();

		ret.put("KEEP", "NOTIFY"); //$NON-NLS-1$ //$NON-NLS-2$
		ret.put("REPLACE", "REPLACE"); //$NON-NLS-1$ //$NON-NLS-2$

		return ret;
	}

	/**
	 * Creates the Com PDU groups.
	 *
	 * @param ecu The AR40 ECU instance to handle.
	 * @param pduInsts Data objects describing the instances of all TX and RX
	 *                 PDUs of the current ECU instance.
	 * @param constantComInfo Data object wrapping constant Com info.
	 * @param comListDCtxts Contexts of Com lists.
	 * @return The pdu groups to reference in the export.
	 */
	private ParameterObjects.PduGroupInfo createPduGroups(IEcuInstance ecu,
		Collection<AbstractPduInstance> pduInsts,
		ParameterObjects.ConstantComInfo constantComInfo,
		ParameterObjects.ComListDCtxts comListDCtxts) {

		// create PDU groups from the PDU group information provided in the
		// domain of the ECU instance
		SmartMap2List<IPdu,
			Pair< DCtxt, Optional< CommunicationDirectionType > > > ecuInstPduGroups =
			ComPduExportHelper.exportEcuInstPduGroups(
				ecu, comListDCtxts.m_pduGroupList, constantComInfo.m_nameMangler);

		// if no PDU groups are specified in the domain (of the input model),
		// create PDU groups from the Rx and Tx clusters of the PDU instances
		LinkedHashMap<String, DCtxt> pduGroupMap =
			ecuInstPduGroups.isEmpty()
				? ComPduExportHelper.exportPduGroupsFromRxTxClusters(
					getMangledNamesOfRxTxClusters(
						pduInsts,
						constantComInfo.m_dic,
						constantComInfo.m_nameMangler),
					comListDCtxts.m_pduGroupList)
				: new LinkedHashMap<>();

		// This flag reflects the SWS version check made in doTransform.
		boolean requiresDefaultPduGroupsForNmPDUs =
			constantComInfo.m_requiresDefaultPduGroups;

		// assemble PDU groups from related TX and RX clusters for PDUs that are
		// not already assigned to a PDU group
		for (AbstractPduInstance pduInst : getPduInstancesForClusterPduGroupCreation(
			pduInsts, ecuInstPduGroups.keySet(), requiresDefaultPduGroupsForNmPDUs)) {
			// This adds to the domain PDU group map in place. exportPduInstance later reads that
			// same map through PduGroupInfo, so createPduGroups must run before
			// exportPduInstances.
			ecuInstPduGroups.putAll(
				createClusterPduGroupsForPduInst(
					pduInst,
					constantComInfo,
					pduGroupMap));
		}
		return new ParameterObjects.PduGroupInfo(pduGroupMap, ecuInstPduGroups);

	}

	/**
	 * Returns the PDU instances for which PDU groups must be created based on the
	 * clusters to which the input PDUs are mapped
	 *
	 * @param pduInstances All PDU instances of the AR40 ECU instance to export
	 * @param pdusAssignedToPduGroups The PDUs that are assigned to PDU groups by
	 *                                information present in the input model
	 * @param addDefaultGroupsForNmPDUs Flag indicating whether the transformer
	 *                                  creates default NMPDU groups if no
	 *                                  specific NMPDU PDU group assignment is
	 *                                  exported.
	 * @return The PDU instances to create cluster PDU groups for.
	 */
	private Collection<AbstractPduInstance> getPduInstancesForClusterPduGroupCreation(
		Collection<AbstractPduInstance> pduInstances,
		Collection<IPdu> pdusAssignedToPduGroups, boolean addDefaultGroupsForNmPDUs) {

		List<AbstractPduInstance> ret = new LinkedList<>();

		// The filter's first partition holds the assigned PDUs that are Nm PDUs, and the last
		// holds all other assigned PDUs. Each kind gets cluster groups only if no PDU of that kind
		// was assigned in the domain.
		Pair<Collection<IPdu>, Collection<IPdu>> asssignedSigPduNmPdus =
			AbstractInstanceFilter.split(new AbstractInstanceFilter<IPdu>() {
				@Override
				public boolean retainInst(IPdu inst) {
					return inst instanceof INmPdu;  }
				}, pdusAssignedToPduGroups);

		// PDU groups for Nm PDUs are only added if default groups for Nm PDUs are required
		// and the first partition of the assigned PDUs is empty
		boolean addGroupsForNmPdus = asssignedSigPduNmPdus.getFirst().isEmpty()
			&& addDefaultGroupsForNmPDUs;

		// PDU groups for signal PDUs are only added if the last partition of the assigned PDUs is empty
		boolean addGroupsForComPdus = asssignedSigPduNmPdus.getLast().isEmpty();

		for (AbstractPduInstance pduInst : pduInstances) {
			if ((pduInst.getPdu() instanceof INmPdu && addGroupsForNmPdus)
				|| (pduInst.getPdu() instanceof IISignalIPdu && addGroupsForComPdus)) {
				ret.add(pduInst);
			}
		}

		return ret;
	}

	/**
	 * Exports the PDU instances.
	 *
	 * @param comPduInstances Data objects describing Com pdu instances.
	 * @param pncHelper Helper object providing PNC PDU related info.
	 * @param sigContainerNames Holds Com signal container names
	 * @param constantComInfo Data object wrapping constant Com info.
	 * @param pduGroupInfo Contains PDU group info required to serialise
	 *                     PDU and signal instances.
	 * @return A map mapping the signal instances being exported to the
	 *         corresponding ComSignal containers exported in the model.
	 */
	private LinkedHashMap<SignalInstance, DCtxt> exportPduInstances(
		LinkedHashMap<AbstractPduInstance, List<SignalInstance>> comPduInstances,
		ComSignalContainerNames sigContainerNames,
		PncHelper pncHelper,
		ParameterObjects.ConstantComInfo constantComInfo,
		ParameterObjects.PduGroupInfo pduGroupInfo) {

		LinkedHashMap<SignalInstance, DCtxt> ret = new LinkedHashMap<>();

		// store Signal-PDU mappings in this container that are referenced by data filters
		Set<IISignalToIPduMapping> sig2PduMappingsUsedByDataFilters = new LinkedHashSet<>();

		// The linked map keeps the collector's order, so PDUs and their signals are exported in a
		// repeatable order.
		for (AbstractPduInstance pduInst : comPduInstances.keySet()) {

			// export a single PDU instance
			DCtxt dctxtPDU = exportPduInstance(pduInst, constantComInfo, pduGroupInfo);
			ret.putAll(exportSignalInstancesOfPduInstance(
					pduInst, comPduInstances.get(pduInst), pncHelper,
					constantComInfo, sig2PduMappingsUsedByDataFilters,
					sigContainerNames, dctxtPDU));
		}

		return ret;
	}

	/**
	 * Returns the number of bytes in a PDU instance that are not used for storing signals.
	 *
	 * @param pduInst The AR40 PDU instance.
	 * @return the number of non user data bytes of an Nm user data PDU instance, 0 otherwise.
	 */
	private long getNonUserDataAreaBytes(AbstractPduInstance pduInst) {

		long nonUserDataAreaBytes = 0;

		// the nm non data area is non zero only for Nm PDUs
		if (pduInst instanceof NmUserDataPduInstance) {
			Long nmNonUserDataLength = ((NmUserDataPduInstance) pduInst)
				.getNonUserDataLengthBytes();
			// A missing non-user data length counts as 0 bytes, so no signal is filtered.
			nonUserDataAreaBytes = nmNonUserDataLength != null ? nmNonUserDataLength.longValue() : 0;
		}
		return nonUserDataAreaBytes;
	}

	/**
	 * Gets names of the clusters or the all VLAN Ids of an ethertnet cluster,
	 * to which a PDU instance transmits it data.
	 *
	 * @param dic     Collects info for PDUR upper layer transmission PDUs.
	 * @param pduInst AUTOSAR 4 PDU instance to handle.
	 * @param nm      The Name-mangler.
	 *
	 * @return The cluster names.
	 */
	private List<String> getClstNamesForPduInst(
		DatagramInstanceCollector dic, AbstractPduInstance pduInst, INameMangler nm) {

		LinkedList<String> ret = new LinkedList<>();
		// A contained PDU takes its clusters from its container PDU, because the container defines
		// the Tx fanout.
		AbstractPduInstance fanoutPduInstance = getFanoutPduInstance(pduInst);

		// collect the clusters and VLANs of the Tx fanout of the PDU instance
		Set<IEntity> clstsAndVLANs =
			dic.getClustersAndVLANsForTxFanoutPduInstance(fanoutPduInstance);

		// With no fanout clusters or VLANs, this falls back to the PDU instance's own cluster. For
		// Ethernet, the physical channel name is used instead, so group names follow channels
		// rather than the whole cluster.
		if (clstsAndVLANs.isEmpty()) {

			ICommunicationCluster clst = fanoutPduInstance.getCommunicationCluster();

			// for Ethernet clusters export the physical channel instead of the cluster
			ret.add(nm.getMangledName(
				clst instanceof IEthernetCluster
					? fanoutPduInstance.getPhysicalChannel()
					: clst));

		} else {
			for (IEntity clst : clstsAndVLANs) {
				ret.add(nm.getMangledName(clst));
			}
		}

		return ret;
	}

	/**
	 * Gets the PDU instance that defines the fanout info for a specific
	 * PDU instance. If the PDU instance to handle is contained in a container,
	 * the info about the fanout comes from the container PDU.
	 *
	 * @param pduInst The PDU instance for which the fanout PDU instance should be returned
	 * @return The corresponding fanout PDU instance.
	 */
	private AbstractPduInstance getFanoutPduInstance(AbstractPduInstance pduInst) {

		AbstractPduInstance fanoutPduInstance = pduInst;
		AbstractPduInstance contrPduInst = pduInst.getContainerPduInstance();
		if (contrPduInst != null) {
			fanoutPduInstance = contrPduInst;
		}

		return fanoutPduInstance;
	}

	/**
	 * Creates the PDU groups for a AUTOSAR 4 PDU instance according to the involved cluster names.
	 *
	 * @param pduInst AUTOSAR 4 PDU instance.
	 * @param constantComInfo Data object wrapping constant Com info.
	 * @param pduGroupMap Map for created PDU groups.
	 * @return A map mapping PDUs to the corresponding PDU groups.
	 */
	private SmartMap2List<IPdu,
		Pair< DCtxt, Optional< CommunicationDirectionType > > >
		createClusterPduGroupsForPduInst(
			AbstractPduInstance pduInst,
			ParameterObjects.ConstantComInfo constantComInfo,
			LinkedHashMap< String, DCtxt > pduGroupMap) {

		SmartMap2List< IPdu, Pair< DCtxt, Optional< CommunicationDirectionType > > > ret =
			new SmartMap2List<>();

		List<String> clusterNames = getClstNamesForPduInst(
			constantComInfo.m_dic, pduInst, constantComInfo.m_nameMangler);

		DCtxt clstPduGroup = null;

		IPdu pdu = pduInst.getPdu();

		// There is one group reference per cluster name. A null group, meaning a regular PDU with
		// no previously created group, is skipped, so the returned map can be empty.
		for (String clusterName : clusterNames) {

			clstPduGroup = exportClstPduGroup(
				pduInst.getDirection(), pdu instanceof INmPdu, clusterName,
				constantComInfo.m_comListDCtxts.m_pduGroupList, pduGroupMap);
			if (clstPduGroup != null) {
				ret.putElem(pdu, new Pair< DCtxt, Optional< CommunicationDirectionType > >(
					clstPduGroup, Optional.of(pduInst.getDirection())));
			}
		}
		return ret;

	}

	/**
	 * Exports the general parameters of the Com module.
	 *
	 * @param ecu  The ECU instance.
	 * @param dataContext The Tresos data context.
	 */
	private void exportGeneral(IEcuInstance ecu, DCtxt dataContext) {

		// ComGeneral is added to the given data context, not to the Com configuration container
		// used by the other exports.
		DCtxt comGeneral = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "ComGeneral"); //$NON-NLS-1$ //$NON-NLS-2$

		ParameterTransformer pt = new ParameterTransformer(ecu, comGeneral);

		pt.setBooleanParam("ComEnableMDTForCyclicTransmission", //$NON-NLS-1$
			"ComEnableMDTForCyclicTransmission", m_status); //$NON-NLS-1$
	}

	/**
	 * Exports the ERA and EIRA PDUs received by the ECU for being used by
	 * the PNC algorithm.
	 *
	 * @param pncHelper Holds general information about PNC clusters in the system model
	 * @param constantComInfo Data object wrapping constant Com info.
	 * @param requiresDefaultPduGroups Flag indicating whether default PDU groups
	 *                                 are exported.
	 */
	private void exportPncPdus(
		PncHelper pncHelper,
		ParameterObjects.ConstantComInfo constantComInfo,
		boolean requiresDefaultPduGroups) {


		String gPncEraPduRxName = "RXERAPDUS_GLOBAL"; //$NON-NLS-1$

		for (PncHelper.AbstractPNCChannelHandle nmPNCChnHnd : pncHelper.getPncChannelHandles()) {

			if (nmPNCChnHnd.isEcuReceivingEraPDUs()) {

				// export receive PDUs for ERA for every PNC channel
				String rxPDUName = nmPNCChnHnd.getEraPduName(constantComInfo.m_nameMangler);
				// Per-channel ERA group names are "RNG" + "ERA" + the mangled channel name, so
				// channel "X" gives "RNGERAX". All of them hang under the global ERA group.
				String pduGroupName = PREFIX_RXNMPDUGROUPS
					+ "ERA" + nmPNCChnHnd.getPNCChannelName(constantComInfo.m_nameMangler); //$NON-NLS-1$

				exportPncPdu(constantComInfo, rxPDUName,
					gPncEraPduRxName, pduGroupName,
					pncHelper, requiresDefaultPduGroups);
			}
		}

		// export additional PDU for CanNM cluster
		if (pncHelper.isPncEnabledCanNmClusterPresent()) {

			// The CanNm, FlexRay Nm and UdpNm EIRA PDUs share one global group,
			// "RXEIRAPDUS_GLOBAL", but each gets its own per-bus group.
			exportPncPdu(constantComInfo, "CanNmPnEiraRxNSdu", //$NON-NLS-1$
				"RXEIRAPDUS_GLOBAL", PREFIX_RXNMPDUGROUPS + "EIRACanNm", pncHelper, //$NON-NLS-1$ //$NON-NLS-2$
				requiresDefaultPduGroups);
		}

		// export additional PDU for FlexRay Nm cluster
		if (pncHelper.isPncEnabledFrNmClusterPresent()) {

			exportPncPdu(constantComInfo, "FlexRayNmPnEiraRxNSdu", //$NON-NLS-1$
				"RXEIRAPDUS_GLOBAL", PREFIX_RXNMPDUGROUPS + "EIRAFrNm", pncHelper, //$NON-NLS-1$ //$NON-NLS-2$
				requiresDefaultPduGroups);
		}

		// export additional PDU for UdpNm cluster
		if (pncHelper.isPncEnabledUdpNmClusterPresent()) {

			exportPncPdu(constantComInfo,
				"UdpNmPnEiraRxNSdu", "RXEIRAPDUS_GLOBAL",  //$NON-NLS-1$ //$NON-NLS-2$
				 PREFIX_RXNMPDUGROUPS + "EIRAUdpNm", pncHelper, requiresDefaultPduGroups); //$NON-NLS-1$
		}

	}

	/**
	 * Export general PDUs that are received by the controller for being used by
	 * the PNC algorithm in Com.
	 *
	 * @param constantComInfo Data object wrapping constant Com info.
	 * @param pncPduName Name of the PDU.
	 * @param globalPduGroupName Name of a global PduGroup to add the PDU reference
	 *                           to if default PDU groups are required.
	 * @param pduGroupName Name of a PduGroup to add the PDU reference to if
	 *                     default PDU groups are required.
	 * @param pncHelper Holds general information about PNC clusters in the system model
	 * @param requiresDefaultPduGroups Flag indicating whether default PDU groups
	 *                                 are exported.
	 */
	private void exportPncPdu(ParameterObjects.ConstantComInfo constantComInfo,
		String pncPduName,
		String globalPduGroupName, String pduGroupName,
		 PncHelper pncHelper,
		 boolean requiresDefaultPduGroups) {

		// add PDU
		DCtxt comPdu = constantComInfo.m_comListDCtxts.m_comIPduList.ctr.nsAddCtr(
			"IDENTIFIABLE", pncPduName); //$NON-NLS-1$

		comPdu.var.nsAddValue("ENUMERATION", "ComIPduDirection", "RECEIVE");//$NON-NLS-1$ //$NON-NLS-2$

		RefHelper.addRefWithValue(comPdu, "ComPduIdRef", //$NON-NLS-1$
			RefHelper.getEcuCPduReference(comPdu.getName(), getOptionsMap()));

		// PDU groups are only referenced when the SWS version requires default groups. Otherwise
		// the PNC PDU has no ComIPduGroupRef.
		if (requiresDefaultPduGroups) {
			// add PDU to global PDU Group
			exportPncPduGroupAndRef(comPdu, constantComInfo.m_comListDCtxts.m_pduGroupList,
				globalPduGroupName, pduGroupName);
		}

		// add a signal to the PDU
		exportPncSignalAndRef(
			comPdu.ref.nsAddLst(null, "ComIPduSignalRef"), //$NON-NLS-1$
			"SG" + comPdu.getName(), constantComInfo, pncHelper, 0l,  //$NON-NLS-1$
			CommunicationDirectionType.IN);
	}

	/**
	 * Exports a Com signal for PNC PDU and adds a reference to it.
	 *
	 * @param comIPduSignalRefLst Reference list to add the signal reference to.
	 * @param signalName Name of the signal.
	 * @param constantComInfo Data object wrapping constant Com info.
	 * @param pncHelper Holds general information about PNC clusters in the system model
	 * @param bitPosition Optional position of the signal in its PDU (if it should export the
	 *                    parameter ComBitPosition).
	 * @param dir The direction of the signal.
	 */
	private void exportPncSignalAndRef(DCtxt comIPduSignalRefLst, String signalName,
		ParameterObjects.ConstantComInfo constantComInfo, PncHelper pncHelper, Long bitPosition,
		CommunicationDirectionType dir) {

		DCtxt comSignal = constantComInfo.m_comListDCtxts.m_comSignalList.ctr.nsAddCtr(
			"IDENTIFIABLE", signalName); //$NON-NLS-1$

		comIPduSignalRefLst.ref.nsAddRef("REFERENCE", null, comSignal); //$NON-NLS-1$

		Long pncVectorLength = pncHelper.getPNCVectorLength();

		// Without a PNC vector length, the three size-related parameters are left unset and one
		// status is reported for each.
		if (pncVectorLength == null) {

			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL(
						"ComBitSize", comSignal.getPath(), "pncVectorLength", "System")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL(
						"ComSignalInitValue", comSignal.getPath(), "pncVectorLength", "System")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL(
						"ComSignalLength", comSignal.getPath(), "pncVectorLength", "System")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		} else {
			// ComBitSize is the PNC vector length in bytes times 8, and ComSignalLength keeps the
			// byte count. For example, a length of 4 gives 32 bits and 4 bytes.
			comSignal.var.nsAddInt("INTEGER", "ComBitSize", pncVectorLength * 8); //$NON-NLS-1$ //$NON-NLS-2$
			comSignal.var.nsAddInt("INTEGER", "ComSignalLength", pncVectorLength); //$NON-NLS-1$ //$NON-NLS-2$
			comSignal.var.nsAddString("STRING", "ComSignalInitValue", //$NON-NLS-1$ //$NON-NLS-2$
				PncHelper.getPncSignalInitValue(pncVectorLength));
		}

		if (bitPosition != null) {
			comSignal.var.nsAddInt("INTEGER", "ComBitPosition", bitPosition); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			addStatus(
					ComModelTransformerOperationStatus.NO_BITPOS_OF_IRA_SIGNAL(
							signalName));
		}

		comSignal.var.nsAddValue("ENUMERATION", "ComSignalEndianness", //$NON-NLS-1$ //$NON-NLS-2$
			"OPAQUE"); //$NON-NLS-1$
		comSignal.var.nsAddValue("ENUMERATION", "ComSignalType", "UINT8_N"); //$NON-NLS-1$ //$NON-NLS-2$

		// if receive...
		if (CommunicationDirectionType.IN == dir) {
			// The notification name is built from the signal name. For example,
			// "SGCanNmPnEiraRxNSdu" gives "ComM_COMCbk_SGCanNmPnEiraRxNSdu".
			comSignal.var.nsAddValue("FUNCTION-NAME", "ComNotification", //$NON-NLS-1$ //$NON-NLS-2$
					"ComM_COMCbk_" + comSignal.getName());  //$NON-NLS-1$
		}

		if (constantComInfo.m_hasVariantHandlingSupport) {

			// Any direction other than OUT is exported as RECEIVE.
			String exportValue = CommunicationDirectionType.OUT.equals(dir) ? "SEND" : "RECEIVE"; //$NON-NLS-1$ //$NON-NLS-2$
			comSignal.var.nsAddValue("ENUMERATION", "ComSignalDirection", exportValue); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * Generates a PduGroup for a PNC Pdu in the global context and references it
	 * from the PDU.
	 *
	 * @param comPdu            The ComIPdu to export a PduGroup for.
	 * @param pduGroupList      Parent container of the created global group for the PNC PDUs.
	 * @param globalPduGroupName Name of a global PduGroup to add the PDU reference
	 *                           to.
	 * @param pduGroupName Name of a PduGroup to add the PDU reference to.
	 */
	private void exportPncPduGroupAndRef(DCtxt comPdu, DCtxt pduGroupList,
		String globalPduGroupName, String pduGroupName) {

		// The global group is looked up by name first, so every PNC PDU that names the same global
		// group shares one container instead of adding a duplicate.
		DCtxt globalPncGroup = pduGroupList.xpath.get(globalPduGroupName);

		if (globalPncGroup == null) {
			globalPncGroup = pduGroupList.ctr.nsAddCtr("IDENTIFIABLE", globalPduGroupName); //$NON-NLS-1$
		}

		HashMap<String, DCtxt>  pduGroupMap = new HashMap<>();
		ComPduExportHelper.exportPduGroup(
			pduGroupList, globalPncGroup, pduGroupName, pduGroupMap);

		DCtxt refs = comPdu.ctr.nsAddLst(null, "ComIPduGroupRef"); //$NON-NLS-1$
		// The map is created empty just above, so its first value is the group that exportPduGroup
		// stored for pduGroupName. If exportPduGroup stores nothing, next() throws
		// NoSuchElementException.
		refs.ref.nsAddRef("REFERENCE", null, pduGroupMap.values().iterator().next()); //$NON-NLS-1$

	}

	/**
	 * Returns the cluster PDU Group for a specific PDU instance.
	 * For Nm PDUs the PDU group is added if it does not exist yet; for other
	 * PDUs only a previously exported PDU group is returned.
	 *
	 * @param dir              The direction (RX/TX).
	 * @param isNmPdu  Flag indicating whether the handled PDU is an Nm PDU.
	 * @param clusterName      The AUTOSAR mangled name of the cluster to create the
	 *                         corresponding PDU group for.
	 * @param pduGroupList     The {@code ComPduGroups}.
	 * @param pduGroupMap The map with previously created PDU groups.
	 * @return the PDU group referencing the specified PDU, or {@code null}.
	 */
	@SuppressWarnings("PMD.SimplifyBooleanExpressions")
	private DCtxt exportClstPduGroup(
		CommunicationDirectionType dir, boolean isNmPdu, String clusterName,
		DCtxt pduGroupList, HashMap<String, DCtxt> pduGroupMap) {

		DCtxt clstPduGroup = null;

		if (isNmPdu) {

			// export PDU groups for Nm PDUs
			clstPduGroup = exportClstPduGroupForNmPdu(dir, clusterName, pduGroupList, pduGroupMap);

		} else {
			// export PDU groups for regular PDUs
			clstPduGroup = exportClstPduGroupForRegularPdu(dir, clusterName, pduGroupMap);

		}
		return clstPduGroup;

	}

	/**
	 * Returns the previously exported rx or tx pdu group for regular PDUs
	 *
	 * @param dir              The direction (RX/TX).
	 * @param clusterName      Name of the rx or tx cluster
	 * @param pduGroupMap Previously exported PDU groups.
	 * @return the PduGroup for regular pdus, or {@code null}.
	 */
	private DCtxt exportClstPduGroupForRegularPdu(
		CommunicationDirectionType dir, String clusterName,
		HashMap<String, DCtxt> pduGroupMap) {

		// prefix for Rx or Tx PDU groups
		String prefix = dir == CommunicationDirectionType.IN ? "RG" : "TG"; //$NON-NLS-1$ //$NON-NLS-2$

		DCtxt clstPduGroup = null;

		String groupName =  prefix + clusterName;
		if (pduGroupMap.containsKey(groupName)) {
			clstPduGroup = pduGroupMap.get(groupName);
		}

		return clstPduGroup;
	}

	/**
	 * Exports a PDU group for NM PDUs.
	 *
	 * @param dir              The direction (RX/TX).
	 * @param clusterName      Name of the rx or tx cluster
	 * @param pduGroupList     The {@code ComPduGroups}.
	 * @param pduGroupMap The map with previously created PDU groups.
	 * @return the PduGroup for Nm pdus.
	 */
	private DCtxt exportClstPduGroupForNmPdu(CommunicationDirectionType dir, String clusterName,
		DCtxt pduGroupList, HashMap<String, DCtxt> pduGroupMap) {

		String prefix = null;
		String globalNmGroupName = null;

		DCtxt clstPduGroup = null;

		// Any direction other than IN, including null, is treated as Tx.
		if (dir == CommunicationDirectionType.IN) {

			// reference the Nm PDU groups from the global Rx Nm group
			prefix = PREFIX_RXNMPDUGROUPS;
			globalNmGroupName = GLOBAL_RXNM_PDUGROUP;

		} else {

			// reference the Nm PDU groups from the global Tx Nm group
			prefix = PREFIX_TXNMPDUGROUPS;
			globalNmGroupName = GLOBAL_TXNM_PDUGROUP;

		}

		// one Nm PDU group per cluster and direction
		String groupName =  prefix + clusterName;

		// Each Nm group is created once per cluster and direction, then served from pduGroupMap.
		// Later Nm PDUs on the same cluster reuse it, and the global Nm group is created only on
		// first use.
		if (pduGroupMap.containsKey(groupName)) {
			clstPduGroup = pduGroupMap.get(groupName);
		} else {

			// add the cluster specific Nm Pdu group to the global group
			DCtxt globalNmGroup = pduGroupList.xpath.get(globalNmGroupName);
			if (globalNmGroup == null) {
				globalNmGroup = pduGroupList.ctr.nsAddCtr("IDENTIFIABLE", globalNmGroupName); //$NON-NLS-1$
			}
			ComPduExportHelper.exportPduGroup(pduGroupList, globalNmGroup, groupName, pduGroupMap);
			clstPduGroup = pduGroupMap.get(groupName);
		}

		return clstPduGroup;
	}

	/**
	 * Exports the timebase for com, defined in the domain.
	 *
	 * @param comConfig Com configuration data context
	 * @param ecuInstance System model ECU instance
	 */
	private void exportTimeBase(DCtxt comConfig, IEcuInstance ecuInstance) {

		// The ComTimeBase container is created only if at least one of the three time bases is
		// valid in the ECU instance.
		boolean requiresComTimeBase = ecuInstance.isComConfigurationGwTimeBaseValid()
			|| ecuInstance.isComConfigurationRxTimeBaseValid()
			|| ecuInstance.isComConfigurationTxTimeBaseValid();

		if (requiresComTimeBase) {
			DCtxt timeBase = comConfig.ctr.nsAddCtr("IDENTIFIABLE", "ComTimeBase"); //$NON-NLS-1$ //$NON-NLS-2$

			ParameterTransformer pt = new ParameterTransformer(ecuInstance, timeBase);

			pt.setFloatParam("ComConfigurationGwTimeBase", //$NON-NLS-1$
				"ComGwTimeBase", m_status); //$NON-NLS-1$
			pt.setFloatParam("ComConfigurationRxTimeBase", //$NON-NLS-1$
				"ComRxTimeBase", m_status); //$NON-NLS-1$
			pt.setFloatParam("ComConfigurationTxTimeBase", //$NON-NLS-1$
				"ComTxTimeBase", m_status); //$NON-NLS-1$

		}

	}


	/**
	 * Export a single pdu instance.
	 *
	 * @param pduInst          The {@code PduInstance} to serialise.
	 * @param constantComInfo  Data object wrapping constant Com info.
	 * @param pduGroupInfo Contains information about specified PDU groups.
	 * @return the exported ComPDU.
	 */
	private DCtxt exportPduInstance(AbstractPduInstance pduInst,
		ParameterObjects.ConstantComInfo constantComInfo,
		ParameterObjects.PduGroupInfo pduGroupInfo) {

		IPdu pdu = pduInst.getPdu();
		CommunicationDirectionType dir = pduInst.getDirection();
		String pduInstName = TxPduFanoutHelper.getTxFanoutPduInstNameForModulesAbovePduR(
			pduInst, constantComInfo.m_dic.getPduRUpperLayerTxFanoutInfo(),
			constantComInfo.m_nameMangler, isAddInstanceSuffixOptionSet());

		// The Com container gets the "PD" prefix, but the EcuC reference at the end uses the
		// unprefixed instance name. For example, instance "Foo" becomes container "PDFoo"
		// referencing EcuC PDU "Foo".
		String pduCtrName = PREFIX_PDUS + pduInstName;

		DCtxt comPdu = constantComInfo.m_comListDCtxts.m_comIPduList.ctr.nsAddCtr("IDENTIFIABLE", //$NON-NLS-1$
			pduCtrName);

		// add general params to the PDU
		if (CommunicationDirectionType.IN.equals(dir)) {

			ComPduExportHelper.exportPduParams(
				pduGroupInfo.m_ecuInstPduGroups,
				pdu,
				comPdu,
				"RECEIVE", //$NON-NLS-1$
				ComInfoCollector.getComSignalPduType(pduInst, constantComInfo.ethTpApiHelper),
				m_status);

		} else {
			ComPduExportHelper.exportPduParams(
				pduGroupInfo.m_ecuInstPduGroups,
				pdu,
				comPdu,
				"SEND", //$NON-NLS-1$
				ComInfoCollector.getComSignalPduType(pduInst, constantComInfo.ethTpApiHelper),
				m_status);

			// add TxIPdu buffers to the PDU
			DCtxt comTxPdu = comPdu.ctr.nsAddCtr("IDENTIFIABLE", "ComTxIPdu");  //$NON-NLS-1$//$NON-NLS-2$
			ComPduExportHelper.exportTxIPduAreasDefault(pdu, pduCtrName, comTxPdu, m_status);

			// On the Tx side, any PDU that is not an ISignalIPdu is handled as an Nm PDU and only
			// gets transmission mode true.
			IISignalIPdu iSigIPdu = pdu instanceof IISignalIPdu ? (IISignalIPdu) pdu : null;

			if (iSigIPdu != null) {

				ComPduExportHelper.exportMinimumDelayTime(iSigIPdu, comTxPdu);

				// export the transmission parameters
				ITransmissionModeDeclaration decl = ComInfoCollector.getTransmissionModeDeclOfISignalIPdu(iSigIPdu);

				ComPduExportHelper.exportTransmissionModeTrue(comTxPdu, decl, m_status);
				ComPduExportHelper.exportTransmissionModeFalse(comTxPdu, decl, m_status);

			} else {
				// Nm PDUs: export the transmission mode true for Nm PDUs
				ComPduExportHelper.exportTransmissionModeTrueForNmPdu(comTxPdu);
			}
		}

		// signal processing
		IIPduPort pp = constantComInfo.m_pduPortMap.get(new Pair<IIdentifiable,
			CommunicationDirectionType>(pdu, dir));
		// Without a PDU port for this PDU and direction, or without a valid signal processing
		// value, ComIPduSignalProcessing is not written. Any value other than DEFERRED is exported
		// as IMMEDIATE.
		if (pp != null && pp.isIPduSignalProcessingValid()) {
			comPdu.var.nsAddValue("ENUMERATION", "ComIPduSignalProcessing",  //$NON-NLS-1$ //$NON-NLS-2$
				pp.getIPduSignalProcessing() == IPduSignalProcessingEnum.DEFERRED  ? "DEFERRED" : "IMMEDIATE");  //$NON-NLS-1$ //$NON-NLS-2$
		}

		// add a reference to the EcuC PDU to the PDU
		RefHelper.addRefWithValue(comPdu, "ComPduIdRef", //$NON-NLS-1$
			RefHelper.getEcuCPduReference(pduInstName, constantComInfo.m_options));

		return comPdu;
	}

	/**
	 * Export the signal instances for a single PDU instance.
	 *
	 * @param pduInst               The {@code PduInstance} the signals are being exported for.
	 * @param sigInstsOfPduInst     List of SignalInstances belonging to the PDUInstance.
	 * @param pncHelper             Helper object providing PNC PDU related info.
	 * @param constantComInfo       Data object wrapping constant Com info.
	 * @param sig2PduMappingsUsedByDataFilters Collects Sig-PDU mappings
	 *                                         that are referenced by data filters.
	 * @param sigContainerNames     Holds names of exported Com signal containers
	 * @param pduCtr                The {@code ComIPdu} to export the signals for.
	 * @return Returns a Map mapping signal instances to Com signal contexts
	 *         exported for the handled signal instances.
	 */
	private LinkedHashMap<SignalInstance, DCtxt> exportSignalInstancesOfPduInstance(
		AbstractPduInstance pduInst, List<SignalInstance> sigInstsOfPduInst,
		PncHelper pncHelper, ParameterObjects.ConstantComInfo constantComInfo,
		Set< IISignalToIPduMapping > sig2PduMappingsUsedByDataFilters,
		ComSignalContainerNames sigContainerNames, DCtxt pduCtr) {

		LinkedHashMap<SignalInstance, DCtxt> ret = new LinkedHashMap<>();

		// add the reference lists for signals and signal groups to the PDU
		DCtxt comIPduSignalRefLst = pduCtr.ref.nsAddLst(null, "ComIPduSignalRef"); //$NON-NLS-1$
		DCtxt comIPduSignalGroupRefLst = pduCtr.ref.nsAddLst(null, "ComIPduSignalGroupRef"); //$NON-NLS-1$

		long nonUserDataAreaBytes = getNonUserDataAreaBytes(pduInst);

		int metaModelVersion = getTdbSystemVersionMetaModel(getOptionsMap());

		// Maps each group signal instance to the signal group instance it belongs to.
		Map<SignalInstance, SignalInstance> grpSignalToSigGrpMap =
			ComInfoCollector.getGroupSignalInstances(
				sigInstsOfPduInst);

		// Signals lying in the non-user area of an Nm user data PDU are dropped before export. For
		// all other PDUs that area is 0 bytes and nothing is dropped.
		for (SignalInstance sigInst: filterOutNonUserDataSignals(sigInstsOfPduInst, nonUserDataAreaBytes)) {

			// If this signal belongs to a signal group (signal of a signal group) it is skipped.
			// These signals have to be considered when the signal group is exported.
			if (!grpSignalToSigGrpMap.containsKey(sigInst)) {

				boolean isSigGrp = sigInst.getISignalToIPdumapping().getISignalGroup() != null;

				// each ISignalGroup defined in the domain creates a new ComSignalGroup
				// each ISignal defined in the domain creates a new ComSignal
				DCtxt parentCtrList = isSigGrp ?
					constantComInfo.m_comListDCtxts.m_comSignalGroupList :
					constantComInfo.m_comListDCtxts.m_comSignalList;

				DCtxt comSignalCtr = parentCtrList.ctr.nsAddCtr("IDENTIFIABLE", //$NON-NLS-1$
					sigContainerNames.getContainerName(sigInst));

				DCtxt pduRefList = isSigGrp ? comIPduSignalGroupRefLst : comIPduSignalRefLst;
				pduRefList.ref.nsAddRef("REFERENCE", null, comSignalCtr); //$NON-NLS-1$

				String systRefName = isSigGrp ? "ComSystemTemplateSignalGroupRef" : //$NON-NLS-1$
					"ComSystemTemplateSystemSignalRef"; //$NON-NLS-1$

				exportSignalSignalGroupProps(sigInst, grpSignalToSigGrpMap,
					constantComInfo, systRefName, comSignalCtr);

				// This map feeds the gateway export, which can only link signal instances recorded
				// here or by the group-signal export below.
				ret.put(sigInst, comSignalCtr);

				// export the signal group or signal specific properties
				IISignalToIPduMapping sigToPduMapping = sigInst.getISignalToIPdumapping();

				final Optional<ComTxProp> txProp;

				if (isSigGrp) {

					Set<SignalInstance> signalGroupInstancesSet =
						ComInfoCollector.getGroupSignalInstancesOfSignalGroupInstance(
							sigInst, grpSignalToSigGrpMap);

					txProp = ComTxProp.fromSigGrp(sigInst, signalGroupInstancesSet, m_status);
					ComSignalExportHelper.exportTransferProperty(txProp, comSignalCtr);

					ret.putAll(ComSignalExportHelper.exportGroupSigsOfSignalGroup(
						sigInst, comSignalCtr, signalGroupInstancesSet,
						nonUserDataAreaBytes, metaModelVersion,
						constantComInfo,
						sig2PduMappingsUsedByDataFilters,
						sigContainerNames,
						txProp,
						m_status));


					exportGroupArrayAccess(comSignalCtr, sigToPduMapping.getISignalGroup());

					if (constantComInfo.m_hasVariantHandlingSupport) {
						exportGroupDirection(comSignalCtr, sigInst);
					}


				} else {

					ComSignalExportHelper.exportSignal(sigInst, comSignalCtr, constantComInfo,
						nonUserDataAreaBytes, metaModelVersion, m_status);

					IPdu iPdu = pduInst.getPdu();

					// additionally export a filter for the transmission mode of Tx signal PDUs
					if (CommunicationDirectionType.OUT.equals(pduInst.getDirection())
						&& iPdu instanceof IISignalIPdu) {

						ComSignalExportHelper.exportComFilterForTxMode(
							(IISignalIPdu) iPdu, comSignalCtr, sigInst,
							sig2PduMappingsUsedByDataFilters,
							constantComInfo.m_addInstanceSuffix, m_status);

					}

					ComSignalExportHelper.exportTransferProperty(ComTxProp.fromSig(sigInst), comSignalCtr);

				}


				}
		}

		// The IRA signal is added after the loop to the same signal reference list, so it follows
		// the regular signals of the PDU.
		exportIraSignal(pduInst, sigInstsOfPduInst, pncHelper, constantComInfo, comIPduSignalRefLst);

		return ret;
	}

	/**
	 * Returns all signal instances that are not contained in an unused bit area.
	 *
	 * @param sigInsts         Signal instances located in an PDU instance.
	 * @param nonUserDataAreaBytes The non user data area of the PDU instance.
	 * @return The list of signal instances to be considered.
	 */
	private Collection<SignalInstance> filterOutNonUserDataSignals(
		Collection<SignalInstance> sigInsts, long nonUserDataAreaBytes) {

		return sigInsts.stream()
			.filter(
				si -> !isSignalInNonUserDataArea(si, nonUserDataAreaBytes))
			.collect(Collectors.toList());
	}

	/**
	 * Returns whether a signal instance is located in a non user
	 * bit area of an NMPdu instance.
	 *
	 * @param sigInst         Signal instance to check.
	 * @param nonUserDataAreaBytes The non user data area of the PDU instance.
	 * @return true if the signal instance is located in the non user bit
	 *         area, false otherwise.
	 */
	private boolean isSignalInNonUserDataArea(SignalInstance sigInst,
		long nonUserDataAreaBytes) {

		boolean ret = false;
		IISignalToIPduMapping s2p = sigInst.getISignalToIPdumapping();

		// Only plain signals with a valid start position can be filtered out. Signal groups and
		// signals without a start position are always kept.
		if (s2p.getISignal() != null && s2p.isStartPositionValid()) {
			// The start position is in bits and the non-user area is in bytes, hence the factor 8.
			// With 2 non-user bytes the limit is bit 16: a signal at bit 8 gives -8 and is
			// dropped, while one at bit 16 gives 0 and is kept.
			long offsetOfSignalInUserDataArea =
				s2p.getStartPosition() - nonUserDataAreaBytes * 8L;
			// A negative offset means the signal starts inside the non-user area.
			ret = offsetOfSignalInUserDataArea < 0;
		}
		return ret;
	}

	/**
	 * Exports the ComSignal of a bulk NM PDU for PN communication.
	 *
	 * @param pduInst         Object wrapping a bulk NM PDU inst to handle.
	 * @param sigInstsOfPduInst     List of SignalInstances belonging to the PDUInstance.
	 * @param pncHelper Helper object providing PNC PDU related info.
	 * @param constantComInfo  Data object wrapping constant Com info.
	 * @param comIPduSignalRefLst  ComIPduSignalRefList to add a signal ref to.
	 */
	private void exportIraSignal(AbstractPduInstance pduInst,
		 List<SignalInstance> sigInstsOfPduInst,
		 PncHelper pncHelper,
		 ParameterObjects.ConstantComInfo constantComInfo,
		 DCtxt comIPduSignalRefLst) {

		// The helper's check is what guards the cast to NmUserDataPduInstance below. A null dummy
		// name means no IRA signal is exported.
		if (pncHelper.isNmUserDataPDURequiringContainedIraSignal(pduInst)) {

			NmUserDataPduInstance nmUserDataPduInst = (NmUserDataPduInstance) pduInst;

			String iraSignalName = pncHelper.getDummyIraSignalName(
				nmUserDataPduInst,  sigInstsOfPduInst, constantComInfo.m_nameMangler);

			if (iraSignalName != null) {

				// Direction OUT means the IRA signal gets no ComNotification, and it is exported
				// as SEND when variant handling is on. A null bit offset only raises the NO_BITPOS
				// status.
				exportPncSignalAndRef(
					comIPduSignalRefLst,
					"SG" + iraSignalName, //$NON-NLS-1$
					constantComInfo, pncHelper,
					pncHelper.getTxIRASignalBitOffset(nmUserDataPduInst),
					CommunicationDirectionType.OUT);

			}
		}
	}


	/**
	 * Exports the transmission properties of an AUTOSAR 4 signal or signal group instance
	 * present in a PDU.
	 *
	 * @param sigInst                     {@code SignalInstance} to process.
	 * @param grpSignalToSigGrpMap        Map organising Com signals in a group.
	 * @param constantComInfo             Data object wrapping constant Com info.
	 * @param systRefName                 Name of the reference to the system template signal or
	 *                                    signal group.
	 * @param comSignalCtr                Data context of the ComSignal or ComSignalGroup
	 *                                    to add properties to.
	 */
	private void exportSignalSignalGroupProps(
		SignalInstance sigInst, Map<SignalInstance,
		SignalInstance> grpSignalToSigGrpMap,
		ParameterObjects.ConstantComInfo constantComInfo,
		String systRefName, DCtxt comSignalCtr) {

		IISignalToIPduMapping sigToPduMapping = sigInst.getISignalToIPdumapping();

		// use the signal if it is set, the signal group otherwise
		Object o = sigToPduMapping.isISignalValid() ?
			sigToPduMapping.getISignal() : sigToPduMapping.getISignalGroup();

		CommunicationDirectionType dir = sigInst.getPduInstance().getDirection();
		Pair<IIdentifiable, CommunicationDirectionType> sigMapKey =
			new Pair<>((IIdentifiable) o, dir);

		// Without a signal port for this element and direction, timeouts, data filter and
		// ComDataInvalidAction are skipped. The update bit and the system template reference are
		// still exported.
		if (constantComInfo.m_signalPortMap.containsKey(sigMapKey)) {

			IISignalPort sp = constantComInfo.m_signalPortMap.get(sigMapKey);

			ParameterTransformer pt = new ParameterTransformer(sp, comSignalCtr, false);

			pt.setFloatParam("Timeout", "ComTimeout", m_status); //$NON-NLS-1$ //$NON-NLS-2$
			pt.setFloatParam("FirstTimeout", "ComFirstTimeout", m_status); //$NON-NLS-1$ //$NON-NLS-2$

			// export the data filter of the signal port for received signals with a
			// LEGACY data type policy
			if (o instanceof IISignal) {
				IISignal iSignal = (IISignal) o;

				// A port data filter is exported only for received signals whose policy is LEGACY.
				// Other policies and Tx signals get no filter here.
				if (SystemModelAdaptor.getDataTypePolicy(iSignal).orElse(null)
					== DataTypePolicyEnum.LEGACY
					&& sp != null && sp.getDataFilter() != null
					&& dir == CommunicationDirectionType.IN) {

					ComSignalExportHelper.exportComFilter(sp.getDataFilter(), comSignalCtr,
						iSignal, m_status);
				}
			}

			boolean isHandleInvalidPolicyApplicable = isHandleInvalidPolicyApplicableForSigInst(
					(IIdentifiable) o, sigInst, grpSignalToSigGrpMap);

			// ComDataInvalidAction is exported only for received signals, and only if the port's
			// HandleInvalid value has a mapping.
			if (dir == CommunicationDirectionType.IN && isHandleInvalidPolicyApplicable) {
				String handleInvalidVal = getHandleInvalidValueOfSignalPort(sp);
				if (handleInvalidVal != null) {
					comSignalCtr.var.nsAddValue("ENUMERATION", "ComDataInvalidAction", //$NON-NLS-1$ //$NON-NLS-2$
							handleInvalidVal);
				}
			}

		}

		if (sigToPduMapping.isUpdateIndicationBitPositionValid()) {
			long updateBitPos = sigToPduMapping.getUpdateIndicationBitPosition();
			comSignalCtr.var.nsAddInt("INTEGER", "ComUpdateBitPosition", updateBitPos); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// add the reference to the abstract definition of the signal in the system model
		RefHelper.addRefWithValue(comSignalCtr, systRefName,
			ComInfoCollector.getSysTPathToIPduMapping(
				SystemModelAdaptor.getISignalIPdu(sigToPduMapping) != null ?
				SystemModelAdaptor.getISignalIPdu(sigToPduMapping)
				: (IPdu) SystemModelAdaptor.getNmPdu(sigToPduMapping), sigToPduMapping));
	}

	/**
	 * Exports the ComSignalGroupArrayAccess parameter indicating that every data access
	 * should be done on the whole data representation stored in a PDU buffer.
	 *
	 * @param comSignalGroup an {@code ComSignalGroup} to handle.
	 * @param iSignalGroup   an {@code iSignalGroup} to handle.
	 */
	private void exportGroupArrayAccess(DCtxt comSignalGroup, IISignalGroup iSignalGroup) {

		// group access - complex data transformations need group access
		boolean dataTransformation = SystemModelAdaptor
			.getComBasedSignalGroupTransformation(iSignalGroup).isPresent();
		// Array access is true exactly when the signal group has a Com-based data transformation,
		// and it is written as false otherwise.
		comSignalGroup.var.nsAddBool("BOOLEAN", "ComSignalGroupArrayAccess", dataTransformation); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Exports the parameter ComSignalGroupDirection of a signal group.
	 *
	 * @param comSignalGroup an {@code ComSignalGroup} to handle.
	 * @param sigInst        The {@code SignalInstance} specifying the direction of transmission.
	 */
	private void exportGroupDirection(DCtxt comSignalGroup, SignalInstance sigInst) {

		CommunicationDirectionType dir = sigInst.getPduInstance().getDirection();
		String exportValue = CommunicationDirectionType.OUT.equals(dir) ? "SEND" : "RECEIVE"; //$NON-NLS-1$ //$NON-NLS-2$
		comSignalGroup.var.nsAddValue("ENUMERATION", "ComSignalGroupDirection", exportValue); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Exports the Gateway mapping of AUTOSAR 4 Com.
	 *
	 * @param systemModel the system model
	 * @param ecu         the ECUInstance to handle.
	 * @param sigContainerNames Signal container names for named signal mapping
	 *        source/target containers
	 * @param signalInstanceToDCtxtMap Maps signal instances to exported signals
	 *        ({@code ComSignal} or {@code ComSignalGroup}).
	 * @param comConfig   the container {@code ComConfig}
	 */
	private void exportGWMapping(ISystem systemModel, IEcuInstance ecu,
		ComSignalContainerNames sigContainerNames,
		Map<SignalInstance, DCtxt> signalInstanceToDCtxtMap,
		DCtxt comConfig) {

		// get the gateway based on the ECU instance to handle
		IGateway gw = GatewayInfoCollector.getGatewayElementOfECUInstance(systemModel, ecu);

		// no gateway no info
		if (gw != null) {
			// Only signal instances already exported as ComSignal or ComSignalGroup are offered to
			// the gateway helper, so the source and target lookups below refer to exported
			// containers.
			SmartMap2List<SignalInstance, SignalInstance> gwSigInstMappings =
				ComSignalGatewayHelper.getSignalInstanceMappingsOfGateway(
					gw, signalInstanceToDCtxtMap.keySet(), m_status);

			// add the gateway mapping container holding the particular mapping entries
			DCtxt gwMappingCtrLst = comConfig.ctr.nsAddCtrLst("ComGwMapping"); //$NON-NLS-1$

			// One ComGwMapping entry is made per source signal instance, with one ComGwDestination
			// choice per target.
			for (Map.Entry<SignalInstance, LinkedList<SignalInstance>> gwSigInstMapping : gwSigInstMappings
				.entrySet()) {

				exportGWMappingEntry(signalInstanceToDCtxtMap, sigContainerNames,
					gwMappingCtrLst, gwSigInstMapping.getKey(), gwSigInstMapping.getValue());
			}
		}
	}

	/**
	 * Export the Gw mapping entry for a single source signal instance
	 *
	 * @param signalInstanceToDCtxtMap Map mapping domain signal instances to the corresponding
	 *                                 ComSignals or signal groups.
	 * @param sigContainerNames    Container to retrieve container names from
	 * @param gwMappingCtrLst     Parent list of the exported {@code GwMappingEntry} entries.
	 * @param srcInst             Source signal instance for the signal mapping to export
	 * @param tgtSigInsts      Target signal instances for the signal mapping
	 *                                   to export
	 */
	private void exportGWMappingEntry(Map<SignalInstance, DCtxt> signalInstanceToDCtxtMap,
		ComSignalContainerNames sigContainerNames, DCtxt gwMappingCtrLst, SignalInstance srcInst,
		LinkedList<SignalInstance> tgtSigInsts) {

		// the signal should be connected to a ComSignal or ComSignalGroup in the model
		DCtxt mappingSrcSig = signalInstanceToDCtxtMap.get(srcInst);

		DCtxt gwMappingSrcCtr = gwMappingCtrLst.ctr.nsAddCtr("IDENTIFIABLE", //$NON-NLS-1$
			sigContainerNames.getSrcGWMappingContainerName(srcInst));

		DCtxt gwMappingTgtCtrLst = gwMappingSrcCtr.ctr.nsAddCtrLst("ComGwDestination"); //$NON-NLS-1$
		DCtxt gwMappingSrcChc = gwMappingSrcCtr.chc.nsAddChc(
			"IDENTIFIABLE", "ComGwSource", "ComGwSignal"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		DCtxt gwMappingSrc = gwMappingSrcChc.ctr.nsAddCtr("IDENTIFIABLE", "ComGwSignal"); //$NON-NLS-1$ //$NON-NLS-2$
		gwMappingSrc.ref.nsAddRef("REFERENCE", "ComGwSignalRef", mappingSrcSig); //$NON-NLS-1$ //$NON-NLS-2$

		// export a target mapping entry for each target of the current source signal
		for (SignalInstance tgtInst : tgtSigInsts) {
			// the signal should be connected to a ComSignal or ComSignalGroup in the model
			DCtxt mappingTgtSig = signalInstanceToDCtxtMap.get(tgtInst);

			DCtxt gwMappingTgtChc = gwMappingTgtCtrLst.chc.nsAddChc("IDENTIFIABLE", //$NON-NLS-1$
				sigContainerNames.getTgtGWMappingContainerName(tgtInst), "ComGwSignal"); //$NON-NLS-1$

			DCtxt gwMappingTgt = gwMappingTgtChc.ctr.nsAddCtr("IDENTIFIABLE", "ComGwSignal"); //$NON-NLS-1$ //$NON-NLS-2$
			gwMappingTgt.ref.nsAddRef("REFERENCE", "ComGwSignalRef", mappingTgtSig); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * Returns the set of Rx and Tx cluster names involved in the export returns the mangled
	 * short names of clusters.
	 *
	 * @param rxTxPduInsts Data objects describing Com pdu instances.
	 * @param dic            Collects info for PDUR upper layer transmission PDUs.
	 * @param nm             Implements AUTOSAR name mangling rules.
	 *
	 * @return Returns the set of Rx and Tx cluster names involved in the export.
	 */
	private LinkedHashSet<String> getMangledNamesOfRxTxClusters(
		Collection< AbstractPduInstance > rxTxPduInsts,
		DatagramInstanceCollector dic, INameMangler nm) {

		LinkedHashSet<String> exportedClusters = new LinkedHashSet<>();

		for (AbstractPduInstance pduInst : rxTxPduInsts) {
			// The linked set removes clusters shared by several PDUs and keeps first-seen order,
			// so the groups are exported in a fixed order.
			exportedClusters.addAll(getClstNamesForPduInst(dic, pduInst, nm));
		}
		return exportedClusters;
	}

	/**
	 * Returns the version of the Com SWS set for the current Com configuration.
	 *
	 * @param modules Map mapping module names to module configurations.
	 * @return The version of the Com SWS set for the current Com configuration.
	 */
	private ModuleVersion getComSwsVersion(Map< String, ModuleConfiguration > modules) {
		// The helper receives VERSION_4_1_1 together with the module map.
		return ModuleSpecVersionHelper.getModuleSwVersion("Com", modules, //$NON-NLS-1$
			ModuleSpecVersionHelper.VERSION_4_1_1);
	}


	/**
	 * Returns the export value for the ComDataInvalidAction
	 * given a signal port IISignalPort.
	 *
	 * @param sp The signal port.
	 * @return {@code String} containing the export value as arxml enumerator or {@code null}.
	 */
	private String getHandleInvalidValueOfSignalPort(IISignalPort sp) {
		String ret = null;
		Optional< String > handleInvalidEnumString = ParameterRetrieverAR44
				.getEnumValueAsString(sp, "HandleInvalid"); //$NON-NLS-1$

		if (handleInvalidEnumString.isPresent()) {
			// Only KEEP and REPLACE are mapped. Any other HandleInvalid value yields null, and no
			// parameter is written.
			ret = SIG_HANDLE_INVALID_ENUM_MAP.get(handleInvalidEnumString.get());
		}

		return ret;
	}

	/**
	 * Returns whether for a signal inst the ISignal or ISignalGroup does support handle invalid
	 * values in the Com module.
	 *
	 * @param sigOrSigGroup Signal or signal group of signal instance
	 * @param sigInst Signal instance
	 * @param grpSignalToSigGrpMap Map organising Com signals in a group.
	 * @return True if handling of invalid values is applicable, false otherwise.
	 */
	private boolean isHandleInvalidPolicyApplicableForSigInst(IIdentifiable sigOrSigGroup,
		SignalInstance sigInst,
		Map<SignalInstance, SignalInstance> grpSignalToSigGrpMap) {

		boolean ret = false;

		if (sigOrSigGroup instanceof IISignal) {
			ret = isHandleInvalidPolicyApplicableForISignal((IISignal) sigOrSigGroup);

		} else if  (sigOrSigGroup instanceof IISignalGroup) {
			ret = isHandleInvalidPolicyApplicableForISignalGroup(sigInst, grpSignalToSigGrpMap);

		}

		return ret;
	}

	/**
	 * Returns whether an ISignal has a data type policy for which handling of
	 * invalid values is supported by the Com module.
	 *
	 * @param sig An ISignal.
	 * @return True if the data type policy is unset, LEGACY or OVERRIDE.
	 */
	private boolean isHandleInvalidPolicyApplicableForISignal(IISignal sig) {

		Optional< DataTypePolicyEnum > dtp = SystemModelAdaptor.getDataTypePolicy(sig);

		// An absent policy becomes null, which is a member of the set, so an unset policy is
		// applicable.
		return APPLICABLE_DATA_TYPE_POLICIES_FOR_COM_HANDLE_INVALID.contains(dtp.orElse(null));
	}

	/**
	 * Returns whether the group signals of a signal group have a data type policy
	 * for which handling of invalid values is supported by the Com module.
	 *
	 * @param sigGrpInst           A {@code SignalInstance} of a signal group.
	 * @param grpSignalToSigGrpMap Maps group signal instances to their signal group instances.
	 * @return True if all group signals agree that handling of invalid values is
	 *         applicable, false otherwise.
	 */
	private boolean isHandleInvalidPolicyApplicableForISignalGroup(
		SignalInstance sigGrpInst,
		Map<SignalInstance, SignalInstance> grpSignalToSigGrpMap) {

		Set< Boolean > isApplicableValsOfGrpSigs = new LinkedHashSet<>(
			ComInfoCollector.getGroupSignalInstancesOfSignalGroupInstance(
				sigGrpInst, grpSignalToSigGrpMap)
			.stream()
			.map(sigInst -> sigInst.getISignalToIPdumapping().getISignal())
			.filter(grpSig -> grpSig != null)
			.map(grpSig -> (isHandleInvalidPolicyApplicableForISignal(grpSig)))
			.collect(Collectors.toList()));

		// Group signals that agree give a one-element set, and that value is returned. Mixed
		// results {true, false} give false. So does an empty set, which happens when no group
		// signal has an ISignal. For example, LEGACY and OVERRIDE give {true}, which returns true;
		// LEGACY and a policy outside the set give {true, false}, which returns false.
		return isApplicableValsOfGrpSigs.size() == 1
			? isApplicableValsOfGrpSigs.iterator().next() : false;
	}
}
