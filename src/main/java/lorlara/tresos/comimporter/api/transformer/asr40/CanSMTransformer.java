/*
 * Converts an ECU's CAN topology from the system model into CanSM module configuration data.
 * doTransform creates a private helper with the ECU, system, name mangler and options and calls
 * its doExport on the data context. The base helper class calls the overridden hooks for container
 * names and for each cluster's extra parameters. For each cluster the helper adds controller
 * entries that reference CanIf controller configurations, plus bus-off recovery values. Any export
 * status that is not absolutely OK is added to this transformer's status.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.AbstractSMTransformerHelperBase;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanClusterBusOffRecovery;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology.ICanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.math.BigDecimal;
import java.util.Map;

/**
 * ComImporter transformer implementation for the 'CanSM' module
 * 
 */
public class CanSMTransformer extends AbstractV2ComTransformer {

	/**
	 * Default constructor
	 */
	public CanSMTransformer() {
		// Passes the module name "CanSM" to the base transformer.
		super("CanSM");
	}

	/**
	 * Supplies the CanSM container, list and reference names that AbstractSMTransformerHelperBase
	 * uses when it exports channels.
	 */
	private static class CanSMTransformerHelper extends AbstractSMTransformerHelperBase
	{
		public CanSMTransformerHelper(IEcuInstance ecu, ISystem sys, INameMangler nm, Map<String, String> options) {
			super(ecu, sys, nm, options);
		}

		@Override
		protected String getConfigCtrName() {
			return "CanSMConfiguration";
		}

		@Override
		protected String getSMChannelListName() {
			return "CanSMManagerNetwork";
		}

		@Override
		protected String getComMChannelRefName() {
			return "CanSMComMNetworkHandleRef";
		}

		@Override
		protected String getSMChannelName(ICommunicationCluster clst) {
			// Returns the mangled cluster name only for an ICanCluster; for any other cluster type
			// it returns null.
			return (clst instanceof ICanCluster) ? m_nm.getMangledName(clst) : null;
		}

		@Override
		protected APIOperationStatus exportClusterSpecificParams(DCtxt parentCtr, ICommunicationCluster clst) {
			// This single status object is passed to every ParameterSetter call below, so results
			// from all parameters are collected in one status.
			APIOperationStatus status = APIOperationStatus.getOkStatus();
			
			// Step 1: Export the CAN controllers->CanSMController mapping
			DCtxt ccCtrList = null;
			// Iterate on the controllers of this cluster
			for (ICommunicationController cc : TopologyCollector.getControllersOfEcuInstanceAndCluster(m_ecu, clst)) {
				
				// Do we have a container already to add mappings to?
				if (ccCtrList == null) {
					// If not, create one now
					ccCtrList = parentCtr.ctr.nsAddCtrLst("CanSMController");
				}
				// Each controller of this ECU on the cluster gets an IDENTIFIABLE container named
				// by its mangled name; the list is created only once the first controller is
				// found, so a cluster with no controllers gets no CanSMController list.
				DCtxt ccCtr = ccCtrList.ctr.nsAddCtr("IDENTIFIABLE", m_nm.getMangledName(cc));
				// The reference value is the path built by getCanIfCCRef for the same controller.
				RefHelper.addRefWithValue(ccCtr, "CanSMControllerId", getCanIfCCRef(cc));
			}
			
			// Step 2: Export the BusOff recovery parameters
			ICanClusterBusOffRecovery bor = ((ICanCluster)clst).getBusOffRecovery();
			// The cast above requires clst to be an ICanCluster, the same type that
			// getSMChannelName checks for; when no bus-off recovery is present, all four Bor
			// parameters are left out.
			if (bor != null) {
				// Extract the CanSMBorCounterL1ToL2 parameter
				ParameterSetter.setlong(
						bor.getBorCounterL1ToL2(), 
						bor.isBorCounterL1ToL2Valid(), 
						parentCtr, "CanSMBorCounterL1ToL2", status);
	
				// Extract the CanSMBorTimeL1 parameter
				BigDecimal borTimeL1 = bor.isBorTimeL1Valid() ? BigDecimal.valueOf(bor.getBorTimeL1()) : null;
				// A time whose valid flag is false is passed as null instead of its raw value; the
				// same pattern applies to TimeL2 and TimeTxEnsured.
				ParameterSetter.setBigDecimal(borTimeL1, parentCtr, "CanSMBorTimeL1", false, status);
				
				// Extract the CanSMBorTimeL2 parameter
				BigDecimal borTimeL2 = bor.isBorTimeL2Valid() ? BigDecimal.valueOf(bor.getBorTimeL2()) : null;
				ParameterSetter.setBigDecimal(borTimeL2, parentCtr, "CanSMBorTimeL2", false, status);
				
				// Extract the CanSMBorTimeTxEnsured parameter
				BigDecimal borTimeTxEnsured = bor.isBorTimeTxEnsuredValid() ? BigDecimal.valueOf(bor.getBorTimeTxEnsured()) : null;
				ParameterSetter.setBigDecimal(borTimeTxEnsured, parentCtr, "CanSMBorTimeTxEnsured", false, status);
			}
			
			// Return the status
			return status;
		}

		/**
		 * Builds the CanIf controller path by appending to the CanIf config path from the options,
		 * e.g. config path P and mangled name Can0 give P/CanIfCtrlDrvCfg/Can0.
		 */
		private String getCanIfCCRef(ICommunicationController cc) {
			// Obtain the reference of the CanIfCtrlDrvCfg
			StringBuilder configPathCanIfCC = new StringBuilder(RefHelper.getConfigPath("CanIf", m_options));
			return configPathCanIfCC
					.append("/CanIfCtrlDrvCfg/")
					.append(m_nm.getMangledName(cc))
					.toString();
		}
	} 

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm)
			throws APIException {
		
		// Delegate to the helper
		APIOperationStatus exportStatus = new CanSMTransformerHelper(ecuInstance, systemModel, nm, options).doExport(dataContext);
		
		// Add the CanSM export status to this transformer status
		if (!exportStatus.isAbsolutelyOk()) {
			// An export status that is absolutely OK is not added.
			addStatus(exportStatus);
		}
	}
}
