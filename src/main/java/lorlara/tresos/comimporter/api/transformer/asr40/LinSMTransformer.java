/*
 * Builds the LinSM module configuration for one ECU by handing the work to a nested helper that
 * supplies LinSM container and parameter names to a shared base exporter. doTransform creates the
 * helper and calls doExport on the data context, recording the resulting status only when it is
 * not fully OK. The helper's cluster-specific step turns the schedule tables of a LIN channel into
 * schedule containers that each reference the matching LinIf schedule table.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.AbstractSMTransformerHelperBase;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinScheduleTable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Map;

/**
 * LinSM configurator
 * 
 */
public class LinSMTransformer extends AbstractV2ComTransformer {

	/**
	 * Exporter implementation
	 */
	private static class LinSMTransformerHelper extends AbstractSMTransformerHelperBase {

		/**
		 * @param ecu
		 * @param sys
		 * @param nm
		 * @param options
		 *        ComImporter options
		 */
		public LinSMTransformerHelper(IEcuInstance ecu, ISystem sys, INameMangler nm, Map<String, String> options) {
			super(ecu, sys, nm, options);
		}

		@Override
		protected String getConfigCtrName() {
			return "LinSMConfigSet";
		}

		@Override
		protected String getSMChannelListName() {
			return "LinSMChannel";
		}

		@Override
		protected String getComMChannelRefName() {
			return "LinSMComMNetworkHandleRef";
		}

		@Override
		protected String getSMChannelName(ICommunicationCluster clst) {
			// Non-LIN clusters get null here; LIN clusters get their mangled name as the channel
			// name.
			return (clst instanceof ILinCluster) ? m_nm.getMangledName(clst) : null;
		}

		@Override
		protected APIOperationStatus exportClusterSpecificParams(DCtxt parentCtr, ICommunicationCluster clst) {
			APIOperationStatus status = APIOperationStatus.getOkStatus();
			// The cast requires a LIN cluster; any other cluster type would throw
			// ClassCastException.
			ILinCluster linClst = (ILinCluster)clst;
			// A cluster without physical channels adds nothing, and the returned status stays OK.
			if (!SystemModelAdaptor.getPhysChannelsOfCluster(linClst).isEmpty()) { // must have an LIN physical channel
				// take the first one, we don't know better one
				IPhysicalChannel chn = SystemModelAdaptor.getPhysChannelsOfCluster(linClst).iterator().next();
				if (chn instanceof ILinPhysicalChannel) {
					// note, we don't verify here that chn is part of linClst. This is hopefully not hacked before
					// export
					DCtxt stCtrlList = null;
					for (ILinScheduleTable st : ((ILinPhysicalChannel)chn).getScheduleTables().values()) {
						// The list is created on the first table only, so a channel with no
						// schedule tables adds no empty LinSMSchedule list.
						if (stCtrlList == null) {
							stCtrlList = parentCtr.ctr.nsAddCtrLst("LinSMSchedule");
						}
						DCtxt stCtr = stCtrlList.ctr.nsAddCtr("IDENTIFIABLE", m_nm.getMangledName(st));
						// The reference is written as a path string built from names, not as a
						// link to an existing container.
						RefHelper.addRefWithValue(stCtr, "LinSMScheduleIndexRef", getLinIfScheduleTableRef(st));
					}
				}
			}
			// Nothing in this method changes the status, so it returns OK in every case.
			return status;
		}

		private String getLinIfScheduleTableRef(ILinScheduleTable st) {
			StringBuilder configPathLinIf = new StringBuilder(RefHelper.getConfigPath("LinIf", m_options));
			// For a LinIf config path P, channel name Ch1 and table name St1, the result is
			// P/LinIfGlobalConfig/Ch1/St1.
			return configPathLinIf.append("/LinIfGlobalConfig/").append(m_nm.getMangledName(st.getLinPhysicalChannel())).append('/')
					.append(m_nm.getMangledName(st)).toString();
		}
	}

	public LinSMTransformer() {
		super("LinSM");
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
		APIOperationStatus exportStatus = new LinSMTransformerHelper(ecuInstance, systemModel, nm, options).doExport(dataContext);
		// Only a status that is not fully OK is added to this transformer's status.
		if (!exportStatus.isAbsolutelyOk()) {
			addStatus(exportStatus);
		}
	}
}
