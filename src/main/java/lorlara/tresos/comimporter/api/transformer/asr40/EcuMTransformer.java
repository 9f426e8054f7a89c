/*
 * Builds EcuM wakeup sources for one ECU from two sets. The first is the PNC mappings: all of the
 * ECU's mappings when PncSynchronousWakeup is set, otherwise only those with PncWakeupEnable. The
 * second is ComM channel entities whose physical channel has a connector with
 * CreateEcuWakeupSource. If both sets are empty, only a NOTHING_TO_IMPORT status is recorded.
 * Otherwise the chain EcuMConfiguration/EcuM_Config_0/EcuMCommonConfiguration/EcuMWakeupSource is
 * created, with PNC sources added before channel sources. Each source is named ECUM_WKSOURCE_ plus
 * a name and holds a reference to the matching ComM container.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComMChannelHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.pncmapping.IPncMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class EcuMTransformer extends AbstractV2ComTransformer {

	private static final String ECUM_CFG_PRECONFIGURED = "EcuM_Config_0";

	private static final String ECUM_PREFIX_WKSOURCE = "ECUM_WKSOURCE_";

	public EcuMTransformer() {
		super("EcuM");
	}

	@Override
	public void doTransform(ISystem sys, IEcuInstance ecu, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext,
			INameMangler nm) throws APIException {
		PncHelper pncHelper = new PncHelper(sys, ecu);
		Collection<IPncMapping>	pncMappingWakeupSources = getWakeupSourcePNCMappings(pncHelper, ecu);
		Collection<IEntity> 		pncMappingComMChns = getWakeupSourceComMChannels(ecu, sys);
		
		// The two sizes are summed so the configuration containers are created only when at least
		// one wakeup source will be written.
		if (pncMappingWakeupSources.size()+pncMappingComMChns.size()>0) {
			DCtxt ecuMCfg = dataContext
						.ctr
						.nsAddCtrLst("EcuMConfiguration")
						.ctr
						.nsAddCtr("IDENTIFIABLE", ECUM_CFG_PRECONFIGURED);
			DCtxt	ecuMCommonCfg = ecuMCfg.ctr.nsAddCtr("IDENTIFIABLE", "EcuMCommonConfiguration");
			DCtxt	wakeUpSrcList = ecuMCommonCfg.ctr.nsAddCtrLst("EcuMWakeupSource");
			
			exportPNCWakeupSources(
								pncMappingWakeupSources,
								pncHelper,
								wakeUpSrcList,
								ModuleSpecVersionHelper.getComMSpecVersion(modules)
						);

			exportComMChannelWakeupSources(
								pncMappingComMChns,
								wakeUpSrcList,
								nm
						);
				
		} else {
			addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("EcuMWakeupSource"));
		}
	}

	private void exportPNCWakeupSources(Collection<IPncMapping> pncMappingWakeupSources, PncHelper pncHelper, DCtxt wakeUpSrcList,
			ModuleVersion comMSpecVersion) {
		// A null offset means PNCs cannot be exported for this ComM version: the whole PNC pass is
		// skipped and one status is recorded with the version formatted as major.minor.patch, e.g.
		// major 5, minor 0, patch 0 gives "5.0.0".
		Long subtractFromPncId = PncHelper.getSubtractFromPNCIdentifier(pncHelper.getPNCVectorOffset(), comMSpecVersion);
		if (subtractFromPncId != null) {
			for (IPncMapping pncMapping:pncMappingWakeupSources) {
				long pncIdentifierRaw = pncMapping.getPncIdentifier();
				// check if pnc id is within boundaries
				if (PncHelper.isPNCIdWithinPNCVectorBoundaries(pncIdentifierRaw, pncHelper.getPNCVectorOffset(), pncHelper.getPNCVectorLength())) {
					// subtract from PNC id and get PNC name
					long pncIdentifier = pncIdentifierRaw-subtractFromPncId;
					String pncContainerName = PncHelper.getPNCContainerName(pncIdentifier);
					createWakeupSrcContainerAndRef(
								wakeUpSrcList,
								getWakeupSrcContainerName(pncContainerName),
								"EcuMComMPNCRef", 
								RefHelper.getComMNetworkHandleReference(pncContainerName, getOptionsMap())
						);
				} else {
					addStatus(CommonModelTransformerOperationStatus.PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE(pncIdentifierRaw));
				}
			}
		} else {
			StringBuilder comMSpecV = new StringBuilder();
			comMSpecV.append(comMSpecVersion.getMajor())
				.append('.')
				.append(comMSpecVersion.getMinor())
				.append('.')
				.append(comMSpecVersion.getPatch());
			addStatus(CommonModelTransformerOperationStatus.CANNOT_EXPORT_COMM_PNCS(comMSpecV.toString()));
		}
	}

	private void exportComMChannelWakeupSources(Collection<IEntity> pncMappingComMChns, DCtxt wakeUpSrcList, INameMangler nm) {
		for (IEntity ch: pncMappingComMChns) {
			// The same mangled channel name is used both in the wakeup container name and in the
			// ComM network-handle reference, so the two stay consistent.
			String comMChannelName = nm.getMangledName(ch);
			createWakeupSrcContainerAndRef(
						wakeUpSrcList, 
						getWakeupSrcContainerName(comMChannelName),
						"EcuMComMChannelRef",
						RefHelper.getComMNetworkHandleReference(comMChannelName, getOptionsMap())
				);
		}
	}

	private void createWakeupSrcContainerAndRef(DCtxt wakeUpSrcList, String containerName, String refName, String refValue) {
		DCtxt wakeUpSrcCtr =	wakeUpSrcList
				.ctr
				.nsAddCtr("IDENTIFIABLE", containerName);
		RefHelper.addRefWithValue(wakeUpSrcCtr, refName, refValue);
	}

	/**
	 * Example: "Can1" becomes "ECUM_WKSOURCE_Can1".
	 */
	private String getWakeupSrcContainerName(String mangledName) {
		StringBuilder b = new StringBuilder(ECUM_PREFIX_WKSOURCE);
		b.append(mangledName);
		return b.toString();
	}

	/**
	 * Returns a new list, which is empty when the ECU has no PNC mappings.
	 */
	private Collection<IPncMapping> getWakeupSourcePNCMappings(PncHelper pncHelper, IEcuInstance ecu) {
		Collection<IPncMapping> ret = new ArrayList<>();
		if (isPncSynchronousWakeupEnabled(ecu)) {
			// when synchronous wakeup is activated, all pnc mappings, which are referenced by ecuinstance, must be added
			ret.addAll(pncHelper.getPncMappingsOfEcu());
		} else {
			// otherwise, only those pnc's, who are enabled for wakeup, are added
			ret.addAll(
					pncHelper
						.getPncMappingsOfEcu()
						.stream()
						.filter(pncm -> isPNCMappingWakeupSource(pncm))
						.collect(Collectors.toList())
					);
		}
		return ret;
	}

	/**
	 * First keeps the ECU's connectors flagged CreateEcuWakeupSource. It then keeps the ECU's
	 * physical channels that share at least one of those connectors and maps each to its ComM
	 * channel entity. The LinkedHashSet drops duplicates, such as two channels of one cluster,
	 * while keeping order. retainAll finally removes entities that are not ComM channels of this
	 * ECU.
	 */
	private Collection<IEntity> getWakeupSourceComMChannels(IEcuInstance ecu, ISystem sys) {
		//detect CCs from the current ECU, which are carrying create wakeup src signal
		Collection<ICommunicationConnector> connsOfWakeupPhysChns = Collector.getCommunicationConnectorsOfECUInstance(ecu)
				.stream()
				.filter(conn -> isPhysicalChannelOfConnectorWakeupSource(conn))
				.collect(Collectors.toList());
		//based on the communication connectors, find the corresponding channels, cluster, ptp-channels. respectively, the entities, which host them.
		// "commChannels" denotes the entities, which hosts physical channels.
		LinkedHashSet<IEntity> commChannelsSyncWakeup = new LinkedHashSet<>(Collector.getPhysicalChannelsOfECUInstance(ecu, sys)
																.stream()
																.filter(ch -> Collector.containsAny(SystemModelAdaptor.getCommConnectorsOfPhysChannel(ch), connsOfWakeupPhysChns))
																.map(ch -> getComMChannelEntityForPhysicalChannel(ch))
																.collect(Collectors.toList()));
		// keep only the entities which are ComM channels of this ECU
		commChannelsSyncWakeup.retainAll(ComMChannelHelper.getComMChannels(sys, ecu));
		return commChannelsSyncWakeup;
	}

	/**
	 * The three attribute lookups below treat an absent attribute as false, so wakeup is opt-in.
	 */
	private boolean isPncSynchronousWakeupEnabled(IEcuInstance ecu) {
		Optional<Boolean> pncSyncWakeup = new ParameterRetrieverAR44<Boolean>().getAttribute(ecu, "PncSynchronousWakeup");
		return pncSyncWakeup.orElse(false);
	}

	private boolean isPNCMappingWakeupSource(IPncMapping pncMapping) {
		Optional<Boolean> pncWakeupEnable = new ParameterRetrieverAR44<Boolean>().getAttribute(pncMapping, "PncWakeupEnable");
		return pncWakeupEnable.orElse(false);
	}
	
	private boolean isPhysicalChannelOfConnectorWakeupSource(ICommunicationConnector conn) {
		Optional<Boolean> createEcuWakeupSource = new ParameterRetrieverAR44<Boolean>().getAttribute(conn, "CreateEcuWakeupSource");
		return createEcuWakeupSource.orElse(false);
	}

	/**
	 * An Ethernet physical channel is itself the ComM channel entity; for any other channel type,
	 * its cluster is.
	 */
	private IEntity getComMChannelEntityForPhysicalChannel(IPhysicalChannel ch) {
		return 	(ch instanceof IEthernetPhysicalChannel)
					?
					ch 
					:
					 SystemModelAdaptor.getClusterOfPhysicalChannel(ch);
	}

}
