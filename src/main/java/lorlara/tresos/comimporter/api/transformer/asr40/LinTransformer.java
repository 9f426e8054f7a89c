/*
 * Builds the Lin module configuration for one ECU: a LinGlobalConfig container holding a
 * LinChannel list with one entry per LIN cluster and its baud rate. The layout of LinGlobalConfig
 * depends on the Lin module release version. Clusters that do not have exactly one physical
 * channel are reported and skipped. An ECU without LIN clusters still gets the empty channel list,
 * plus a NO_LIN_CLUSTER status.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.LinModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.Map;

public class LinTransformer extends AbstractV2ComTransformer {

	public LinTransformer() {
		super("Lin");
	}
	
	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
			Map<String, ModuleConfiguration> modules, Map<String, String> options,
			DCtxt dataContext, INameMangler nameMangler) throws APIException {
		
		DCtxt globalConfig = createLinGlobalConfig(dataContext, modules);
		
		//create channel list
		DCtxt channelList = globalConfig.ctr.nsAddCtrLst("LinChannel");
		
		Collection<ILinCluster> linClusters = Collector.getLinClustersOfEcuInstance(
				ecuInstance, systemModel);
		
		for (ILinCluster linCluster : linClusters) {
			exportLinChannel(linCluster, channelList, nameMangler);
		}
		
		// Checked after the loop, so the empty channel list has already been created when this
		// status is added.
		if (linClusters.isEmpty()) {
			addStatus(LinModelTransformerOperationStatus.NO_LIN_CLUSTER());
		}
	}

	private void exportLinChannel(ILinCluster linCluster,
			DCtxt channelList, INameMangler nameMangler) {
		
		//get channel of cluster
		Collection<? extends IPhysicalChannel> linChannels = 
			SystemModelAdaptor.getPhysChannelsOfCluster(linCluster);		

		// Zero channels and two or more channels are both reported with the actual count, and no
		// container is written for that cluster.
		if (linChannels.size() != 1) {
			addStatus(LinModelTransformerOperationStatus.LIN_CLUSTER_WRONGNUMBEROFCHANNELS(
					linCluster.getShortName(), linChannels.size()));
		} else {
			IPhysicalChannel linChannel = linChannels.iterator().next();
			String linChannelName = nameMangler.getMangledName(linChannel);
			
			DCtxt channel = channelList.ctr.nsAddCtr(
					"IDENTIFIABLE", linChannelName);

			// When the speed is unknown the channel container still exists but has no baud rate,
			// and a status names its path.
			Long clusterSpeedInBits = GenericCollector.getClusterSpeedInBits(linCluster);

			if (clusterSpeedInBits != null) {
				channel.var.nsAddInt(
						"INTEGER", "LinChannelBaudRate", 
						clusterSpeedInBits);
			} else {
				addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
						"LinChannelBaudRate", channel.getPath()));
			}			
		}
	}

		
	/**
	 * Example: a release below 4.2.1 such as 4.0.3 yields list LinGlobalConfig holding container
	 * LinGlobalConfig. A release of 4.2.1 or later adds the container directly to dataContext.
	 * VERSION_4_0_3 is handed to the version lookup together with the module map.
	 */
	private DCtxt createLinGlobalConfig(DCtxt dataContext,
			Map<String, ModuleConfiguration> modules) {

		ModuleVersion modReleaseVer = ModuleSpecVersionHelper.getModuleReleaseVersion(
				"Lin", modules, ModuleSpecVersionHelper.VERSION_4_0_3);
		
		if (ModuleSpecVersionHelper.compareModuleVersions(
				modReleaseVer, ModuleSpecVersionHelper.VERSION_4_2_1) < 0) {
			
			//for versions below 4.2.1: create "normal" list and then
			//add IDENTIFIABLE child to this list
			dataContext = dataContext.ctr.nsAddCtrLst("LinGlobalConfig");
		}
		
		return dataContext.ctr.nsAddCtr("IDENTIFIABLE", "LinGlobalConfig");
	}
}
