/*
 * Builds the CAN driver configuration for one ECU instance from a system model: it pairs each CAN
 * cluster the ECU belongs to with the ECU's controllers on that cluster, and writes a config set
 * holding one controller container per pair. Each controller gets a baud-rate config with optional
 * CAN-FD timing, and, when default buffer assignment is enabled, one hardware object per CAN frame
 * info. The outer transformer reads plugin parameters and the Can module release version and
 * builds one of three adapters, then calls its doTransform. The adapter subclasses differ in
 * config-set layout, filter-mask placement, baud-rate precision and the transceiver delay offset.
 * Problems are reported into the operation status shared with the outer transformer.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.generated.operationstatus.CanModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CanInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanAdressingModeType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCommunicationControllerAttributes;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanControllerConfiguration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanControllerFdConfiguration;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanControllerFdConfigurationRequirements;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Transformer for Module Can
 */

public class CanTransformer extends AbstractV2ComTransformer {
	/**
	 * Holds the settings shared by all release versions and runs the common export. Subclasses
	 * supply the config-set shape, the controller container and the HOH filter setup, and may
	 * override baud-rate writing and the transceiver delay offset.
	 */
	private static abstract class AbstractReleaseVersionAdapter {
		/**
		 * Either 0 or an all-ones mask, possibly shifted left, as computed in
		 * getReleaseVersionAdapter. Written as a filter-mask value by every adapter.
		 */
		protected final long m_filterMaskAcceptAllStd;
		protected final long m_filterMaskAcceptAllExt;
		/**
		 * Only ASR403ReleaseVersionAdapter reads this; the other adapters always create a single
		 * CanConfigSet container.
		 */
		protected final boolean m_createConfigSetList;
		/**
		 * Gates both the creation of the CanHardwareObject list and the export of HOHs, so the
		 * null list in doTransform is never dereferenced.
		 */
		protected final boolean m_createDefaultBufAss;
		protected final ISystem m_sys;
		protected final IEcuInstance m_ecu;
		protected final INameMangler m_nm;
		/**
		 * The same status object as the outer transformer's m_status, so addStatus and
		 * ParameterSetter calls from here are collected there.
		 */
		private final APIOperationStatus m_status;

		public AbstractReleaseVersionAdapter(ISystem sys, IEcuInstance ecu, INameMangler nm, long filterMaskAcceptAllStd, long filterMaskAcceptAllExt, boolean createConfigSetList,
				boolean createDefaultBufAss, APIOperationStatus status) {
			m_filterMaskAcceptAllStd = filterMaskAcceptAllStd;
			m_filterMaskAcceptAllExt = filterMaskAcceptAllExt;
			m_createConfigSetList = createConfigSetList;
			m_createDefaultBufAss = createDefaultBufAss;
			m_sys = sys;
			m_ecu = ecu;
			m_nm = nm;
			m_status = status;
		}

		/**
		 * Runs in a fixed order: collect cluster/controller pairs, create the config set, export
		 * each controller with its HOHs, then number all HOHs. Numbering comes last because it
		 * needs the complete rx and tx lists across every controller.
		 */
		public void doTransform(DCtxt dataContext) {
			LinkedHashSet<Pair<IAbstractCanCluster, ICanCommunicationController>> exportCanClstCCs = getCanClusterCCsForExport();
			
			// With no pairs, no config set or controller list is created at all; only
			// NOTHING_TO_IMPORT is reported.
			if(!exportCanClstCCs.isEmpty()) {
				DCtxt configSet  = createConfigSet(dataContext);
				
				DCtxt ctrlList = configSet.ctr.nsAddCtrLst("CanController");
	
				// Stays null when HOHs are skipped; exportControllerHOHs then returns empty lists
				// without touching it.
				DCtxt hohList = m_createDefaultBufAss ? configSet.ctr.nsAddCtrLst("CanHardwareObject") : null;
				
				LinkedList<DCtxt> rxHOHs = new LinkedList<DCtxt>();
				LinkedList<DCtxt> txHOHs = new LinkedList<DCtxt>();
				// Controller ids start at 0 and follow the set's insertion order. For example,
				// cluster A with controllers c1 and c2 followed by cluster B with c3 gives ids 0,
				// 1, 2.
				long ccHandleId = 0;
				for (Pair<IAbstractCanCluster, ICanCommunicationController> canClstCtr : exportCanClstCCs) {
					DCtxt ctrDCtxt = exportController(ctrlList, canClstCtr.getFirst(), canClstCtr.getLast());
					ctrDCtxt.var.nsAddInt("INTEGER", "CanControllerId", ccHandleId);
					ccHandleId++;
					// Each controller's HOHs are appended to the shared lists, so all rx HOHs
					// precede all tx HOHs when ids are assigned.
					Pair<LinkedList<DCtxt>, LinkedList<DCtxt>> rxTxHOHs = exportControllerHOHs(hohList, ctrDCtxt, canClstCtr.getFirst(), canClstCtr.getLast());
					rxHOHs.addAll(rxTxHOHs.getFirst());
					txHOHs.addAll(rxTxHOHs.getLast());
				}
				// handle ascending for rx and tx hoh's
				long startIdxTxHOHHandleIds = assignHandleIdsToHOHs(rxHOHs, "CanObjectId", 0);
				assignHandleIdsToHOHs(txHOHs, "CanObjectId", startIdxTxHOHHandleIds);
			} else {
				addStatus(CanModelTransformerOperationStatus.NOTHING_TO_IMPORT());				
			}
		}

		/**
		 * Writes consecutive ids in list order and returns the next unused id, so calls can be
		 * chained across lists.
		 */
		private long assignHandleIdsToHOHs(List<DCtxt> hohs, String handleIdParamName, long handleIdStartIndex) {
			long handleId = handleIdStartIndex;
			for (DCtxt hoh : hohs) {
				hoh.var.nsAddInt("INTEGER", handleIdParamName, handleId);
				handleId++;
			}
			return handleId;
		}

		/**
		 * The LinkedHashSet keeps cluster-then-controller order and drops any pair equal to one
		 * already added.
		 */
		private LinkedHashSet<Pair<IAbstractCanCluster, ICanCommunicationController>> getCanClusterCCsForExport() {
			LinkedHashSet<Pair<IAbstractCanCluster, ICanCommunicationController>> ret = new LinkedHashSet<Pair<IAbstractCanCluster, ICanCommunicationController>>();
			
			for(IAbstractCanCluster canCluster : Collector.getCanClustersOfEcuInstance(m_ecu, m_sys)) {
				for(ICanCommunicationController canCC : CanInfoCollector.getCanControllersOfEcuInstanceAndCluster(m_ecu, canCluster)) {
					ret.add(new Pair<IAbstractCanCluster, ICanCommunicationController>(canCluster, canCC));
				}				
			}
			
			return ret;
		}

		/**
		 * Names the container with the mangled controller name. It then builds the baud-rate
		 * config inside it and references that config as the controller's default baud rate.
		 */
		private DCtxt exportController(DCtxt ctrlList, IAbstractCanCluster canCluster, ICanCommunicationController ctr) {
			DCtxt ctrDCtxt = createControllerContainer(ctrlList, m_nm.getMangledName(ctr));

			RefHelper.addRefWithCtr(ctrDCtxt, "CanControllerDefaultBaudrate", exportBaudrateConfig(canCluster, ctrDCtxt, ctr));

			return ctrDCtxt;
		}

		/**
		 * Returns two empty lists when default buffer assignment is off.
		 */
		private Pair<LinkedList<DCtxt>, LinkedList<DCtxt>> exportControllerHOHs(DCtxt hohList, DCtxt ctrDCtxt, IAbstractCanCluster canCluster, ICanCommunicationController ctr) {
			LinkedList<DCtxt> rxHOHs = new LinkedList<DCtxt>();
			LinkedList<DCtxt> txHOHs = new LinkedList<DCtxt>();
			
			if (m_createDefaultBufAss) {
				for (CanInfoCollector.CanHohInfo hohInfo : CanInfoCollector.getCanHohInfos(m_ecu, m_sys, canCluster, ctr)) {
					// Only direction IN counts as receive; every other direction goes to the
					// transmit list.
					LinkedList<DCtxt> hohListToAdd = hohInfo.getDirection() == CommunicationDirectionType.IN ? rxHOHs : txHOHs;
					hohListToAdd.add(createCanHardwareObject(hohList, hohInfo, ctrDCtxt,ctr));
				}
			}
			
			return new Pair<LinkedList<DCtxt>, LinkedList<DCtxt>>(rxHOHs, txHOHs);
		}

		private DCtxt createCanHardwareObject(DCtxt hohList, CanInfoCollector.CanHohInfo canHohInfo, DCtxt ctrDCtxt, ICanCommunicationController ctr) {

			// Adds the container to the shared CanHardwareObject list. Its name joins the HOH info
			// name and the controller container name, e.g. "Rx1" and "CanCtrl_A" give
			// "Rx1_CanCtrl_A".
			DCtxt hoh = hohList.ctr.nsAddCtr("IDENTIFIABLE", canHohInfo.getName() + "_" + ctrDCtxt.getName());

			hoh.var.nsAddValue("ENUMERATION", "CanIdType", canHohInfo.getAddressingMode().getStringValue());
			hoh.var.nsAddValue("ENUMERATION", "CanObjectType", canHohInfo.getCanObjectType());
			hoh.ref.nsAddRef("REFERENCE", "CanControllerRef", ctrDCtxt);
			// Every hardware object is created with handle type BASIC.
			hoh.var.nsAddValue("ENUMERATION", "CanHandleType", "BASIC");

			// Version-specific filter setup runs after the common parameters; the 4.0.3 variant
			// relies on the controller's filter-mask containers already existing.
			configureHOHForSpecVersion(hoh, ctrDCtxt, canHohInfo.getAddressingMode(), ctr);

			return hoh;
		}

		/**
		 * Always creates exactly one baud-rate config per controller and returns it so
		 * exportController can reference it.
		 */
		private DCtxt exportBaudrateConfig(IAbstractCanCluster canCluster, DCtxt controller, ICanCommunicationController ctr) {
			DCtxt brCfgList = controller.ctr.nsAddCtrLst("CanControllerBaudrateConfig");
			DCtxt brCfg = brCfgList.ctr.nsAddCtr("IDENTIFIABLE", "CanControllerBaudrateConfig");
			
			Long clusterSpeedInBits = GenericCollector.getClusterSpeedInBits(canCluster);
			// Without a cluster speed, the baud rate is left unset and a status is reported, but
			// the timing and FD parts are still exported.
			if(clusterSpeedInBits != null) {
				setControllerBaudRateInKBitsPerSecond(brCfg, "CanControllerBaudRate", clusterSpeedInBits);
			} else {
				addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanControllerBaudRate", brCfg.getPath()));
			}

			IAbstractCanCommunicationControllerAttributes ca = SystemModelAdaptor.getCanControllerAttributes(ctr);
			// Classic timing segments are only copied when the attributes are an
			// ICanControllerConfiguration. Null or other attribute kinds skip them.
			if(ca instanceof ICanControllerConfiguration) {
				ICanControllerConfiguration ccCfg = (ICanControllerConfiguration)ca;
				
				ParameterSetter.setlong(ccCfg.getTimeSeg1(), ccCfg.isTimeSeg1Valid(), brCfg, "CanControllerSeg1", m_status);
				ParameterSetter.setlong(ccCfg.getTimeSeg2(), ccCfg.isTimeSeg2Valid(), brCfg, "CanControllerSeg2", m_status);
				ParameterSetter.setlong(ccCfg.getPropSeg(), ccCfg.isPropSegValid(), brCfg, "CanControllerPropSeg", m_status);
				ParameterSetter.setlong(ccCfg.getSyncJumpWidth(), ccCfg.isSyncJumpWidthValid(), brCfg, "CanControllerSyncJumpWidth", m_status);
			}

			// set CAN-FD parameters
			if(SystemModelAdaptor.isCanFdBaudrateValid(canCluster)) {
				// parse CAN-FD baudrate
				DCtxt fdBrCfg = brCfg.ctr.nsAddCtr("IDENTIFIABLE", "CanControllerFdBaudrateConfig");

				// Negative means the adaptor returned no FD baud rate.
				long canFdBaudRate = getCanFdBaudRateInBitsPerSecAsLong(canCluster);
				
				// Zero still counts as a value and is written.
				if(canFdBaudRate >= 0) {
					setControllerBaudRateInKBitsPerSecond(fdBrCfg, "CanControllerFdBaudRate", canFdBaudRate);
				} else {
					addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanControllerFdBaudRate", fdBrCfg.getPath()));
				}
				
				// parse CanControllerFdConfiguration (if existing)
				if(ca != null) {
					// FD timing is attempted for any non-null attribute kind, unlike the classic
					// segments, which need ICanControllerConfiguration.
					exportFdBaudrateConfig(fdBrCfg, ca);
				}
			}
			
			return brCfg;
		}
		
		/**
		 * Returns -1 when the optional is empty, which the caller treats as missing.
		 */
		private long getCanFdBaudRateInBitsPerSecAsLong(IAbstractCanCluster clst) {
			Optional<Long> baudrate = SystemModelAdaptor.getCanFdBaudrate(clst);
			return baudrate.isPresent() ? baudrate.get() : -1;
		}

		private void exportFdBaudrateConfig(DCtxt fdBrCfg, IAbstractCanCommunicationControllerAttributes ca) {
			// FD timing goes into the FD baud-rate container using the same parameter names as the
			// classic segments.
			ICanControllerFdConfiguration ccFdCfg = ca.getCanControllerFdAttributes();
			if(ccFdCfg != null) {
				ParameterSetter.setlong(ccFdCfg.getTimeSeg1(), ccFdCfg.isTimeSeg1Valid(), fdBrCfg, "CanControllerSeg1", m_status);
				ParameterSetter.setlong(ccFdCfg.getTimeSeg2(), ccFdCfg.isTimeSeg2Valid(), fdBrCfg, "CanControllerSeg2", m_status);
				ParameterSetter.setlong(ccFdCfg.getPropSeg(), ccFdCfg.isPropSegValid(), fdBrCfg, "CanControllerPropSeg", m_status);
				ParameterSetter.setlong(ccFdCfg.getSyncJumpWidth(), ccFdCfg.isSyncJumpWidthValid(), fdBrCfg, "CanControllerSyncJumpWidth", m_status);
				
				// A valid offset is converted from seconds to nanoseconds; an invalid one is
				// passed on as null to the hook.
				Long trcvDelayCompensationOffset = ccFdCfg.isTrcvDelayCompensationOffsetValid() ? 
						GenericCollector.convertSecondsToNanoSeconds(ccFdCfg.getTrcvDelayCompensationOffset()) : null;
				// The hook lets ASR44xReleaseVersionAdapter skip this parameter entirely.
				setTrcvDelayCompensationOffset(fdBrCfg, trcvDelayCompensationOffset);
				ParameterSetter.setbool(ccFdCfg.getTxBitRateSwitch(), ccFdCfg.isTxBitRateSwitchValid(), fdBrCfg, "CanControllerTxBitRateSwitch", m_status);
			}			
		}
	
		protected void addStatus(APIOperationStatus status) {
			m_status.addStatus(status);
		}

		// configurable method depending on ECUC version (ASRs have different precision of CanControllerBaudRate)
		protected void setControllerBaudRateInKBitsPerSecond(DCtxt brCfgCtr, String paramName, long clusterSpeedInBitsPerSecond) {
			// Integer division truncates toward zero: 500000 bit/s gives 500, and 83333 bit/s
			// gives 83.
			brCfgCtr.var.nsAddInt("INTEGER", paramName, clusterSpeedInBitsPerSecond / 1000);		
		}

		protected void setTrcvDelayCompensationOffset(DCtxt fdBrCfg, Long trcvDelayCompensationOffset) {
			// The offset may be null here when the model value was not valid.
			ParameterSetter.setLong(trcvDelayCompensationOffset, fdBrCfg, "CanControllerTrcvDelayCompensationOffset", true, m_status);
		}

		/**
		 * Returns the container into which the CanController list is added.
		 */
		protected abstract DCtxt createConfigSet(DCtxt dataContext);
		/**
		 * Must add a container named ctrlName to the list and return it; the HOH names and
		 * CanControllerRef point at this container.
		 */
		protected abstract DCtxt createControllerContainer(DCtxt dcCtrlList, String ctrlName);
		/**
		 * Adds the version-specific filter data to a HOH; ctr is the controller container and cc
		 * the model controller.
		 */
		protected abstract void configureHOHForSpecVersion(DCtxt hoh, DCtxt ctr, CanAdressingModeType addressing, ICanCommunicationController cc);
	}

	/** versions below 4.2.1 */
	private static class ASR403ReleaseVersionAdapter extends AbstractReleaseVersionAdapter {
		/**
		 * Used for module versions below 4.2.1, where filter masks are separate containers under
		 * each controller.
		 */
		public ASR403ReleaseVersionAdapter(ISystem sys, IEcuInstance ecu, INameMangler nm, long filterMaskAcceptAllStd, long filterMaskAcceptAllExt,
				boolean createConfigSetList, boolean createDefaultBufAss, APIOperationStatus status) {
			super(sys, ecu, nm, filterMaskAcceptAllStd, filterMaskAcceptAllExt, createConfigSetList, createDefaultBufAss, status);
		}

		@Override
		public DCtxt createConfigSet(DCtxt dataContext) {
			DCtxt configSet;
			
			// True unless the plugin variant CanConfigSet.ImportAsSingleContainer is present; then
			// the set is added directly without a list.
			if(m_createConfigSetList) {
				DCtxt configSetLst = dataContext.ctr.nsAddCtrLst("CanConfigSet");
				configSet = configSetLst.ctr.nsAddCtr("IDENTIFIABLE", "CanConfigSet");
			} else {
				configSet = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "CanConfigSet");
			}
			
			return configSet;
		}
		
		@Override
		public DCtxt createControllerContainer(DCtxt dcCtrlList, String ctrlName) {
			// Every controller gets both filter masks, AcceptAllStd and AcceptAllExt, regardless
			// of which addressing modes its HOHs use.
			DCtxt ctrDCtxt = dcCtrlList.ctr.nsAddCtr("IDENTIFIABLE", ctrlName);

			DCtxt fmList = ctrDCtxt.ctr.nsAddCtrLst("CanFilterMask");
			DCtxt fmStd = fmList.ctr.nsAddCtr("IDENTIFIABLE", "AcceptAllStd");
			fmStd.var.nsAddInt("INTEGER", "CanFilterMaskValue", m_filterMaskAcceptAllStd);
			DCtxt fmExt = fmList.ctr.nsAddCtr("IDENTIFIABLE", "AcceptAllExt");
			fmExt.var.nsAddInt("INTEGER", "CanFilterMaskValue", m_filterMaskAcceptAllExt);
			
			return ctrDCtxt;
		}
		
		@Override
		protected void configureHOHForSpecVersion(DCtxt hoh, DCtxt ctr, CanAdressingModeType addressing, ICanCommunicationController cc) {
			// Looks up by the relative path of the containers made in createControllerContainer.
			// Any addressing other than STANDARD selects the extended mask.
			DCtxt filterMaskCtr = ctr.get(addressing == CanAdressingModeType.STANDARD ?  "CanFilterMask/AcceptAllStd":"CanFilterMask/AcceptAllExt");
			
			hoh.ref.nsAddRef("REFERENCE", "CanFilterMaskRef",filterMaskCtr);			
		}
	}

	/** V4.2.1 up to (excluding) 4.4.0 */
	private static class ASR42xReleaseVersionAdapter extends AbstractReleaseVersionAdapter {
		public ASR42xReleaseVersionAdapter(ISystem sys, IEcuInstance ecu, INameMangler nm, long filterMaskAcceptAllStd, long filterMaskAcceptAllExt,
				boolean createConfigSetList, boolean createDefaultBufAss, APIOperationStatus status) {
			super(sys, ecu, nm, filterMaskAcceptAllStd, filterMaskAcceptAllExt, createConfigSetList, createDefaultBufAss, status);
		}

		@Override
		public DCtxt createConfigSet(DCtxt dataContext) {
			// Ignores m_createConfigSetList and always adds a single CanConfigSet container.
			return dataContext.ctr.nsAddCtr("IDENTIFIABLE", "CanConfigSet");
		}

		@Override
		public DCtxt createControllerContainer(DCtxt dcCtrlList, String ctrlName) {
			// No filter-mask containers here; the filter lives in each HOH instead.
			return dcCtrlList.ctr.nsAddCtr("IDENTIFIABLE", ctrlName);
		}
		
		@Override
		protected void configureHOHForSpecVersion(DCtxt hoh, DCtxt ctr, CanAdressingModeType addressing, ICanCommunicationController cc) {
			configureHOHFor42AndNewerSpecVersion(hoh, addressing, cc, m_filterMaskAcceptAllStd, m_filterMaskAcceptAllExt);
		}
		
		/**
		 * Static so that ASR44xReleaseVersionAdapter can reuse it without inheriting from this
		 * class.
		 */
		public static void configureHOHFor42AndNewerSpecVersion(DCtxt hoh, CanAdressingModeType addressing, ICanCommunicationController cc,
																long filterMaskAcceptAllStd, long filterMaskAcceptAllExt) {
			// 1. Add CanHwFilter
			DCtxt canHwFilterList = hoh.ctr.nsAddCtrLst("CanHwFilter");
			DCtxt canHwFilter = canHwFilterList.ctr.nsAddCtr("IDENTIFIABLE", "CanHwFilter");

			// The filter code is always 0, so the mask alone decides acceptance. With a 0 mask no
			// bits are compared.
			canHwFilter.var.nsAddInt("INTEGER", "CanHwFilterCode", 0L);
			// Any addressing other than STANDARD uses the extended mask.
			long filterMask = addressing == CanAdressingModeType.STANDARD ? filterMaskAcceptAllStd : filterMaskAcceptAllExt;
			canHwFilter.var.nsAddInt("INTEGER", "CanHwFilterMask", filterMask);			
			
			// 2. add CanFdPadding (if exists)
			Long padding = getCanFdControllerPaddingValue(cc);
			// CanFdPaddingValue is written only when the model supplies a valid padding.
			if(padding != null) {
				hoh.var.nsAddInt("INTEGER", "CanFdPaddingValue", padding);
			}			
		}

		/**
		 * Prefers the FD configuration's padding and falls back to the FD requirements. Returns
		 * null when the attributes, both FD parts or both valid flags are missing.
		 */
		private static Long getCanFdControllerPaddingValue(ICanCommunicationController cc) {
			Long padding = null;
			
			IAbstractCanCommunicationControllerAttributes ca = SystemModelAdaptor.getCanControllerAttributes(cc);
			if(ca != null) {
				ICanControllerFdConfiguration canCCFdConfig = ca.getCanControllerFdAttributes();
				ICanControllerFdConfigurationRequirements canCCFdReq = ca.getCanControllerFdRequirements();
				
				if(canCCFdConfig != null && canCCFdConfig.isPaddingValueValid()) {
					padding = canCCFdConfig.getPaddingValue();
				} else if(canCCFdReq != null && canCCFdReq.isPaddingValueValid()) {
					padding = canCCFdReq.getPaddingValue();
				}
			}
			
			return padding;
		}		
	}

	/** AUTOSAR 4.4.0 and newer */
	private static class ASR44xReleaseVersionAdapter extends AbstractReleaseVersionAdapter {
		/**
		 * Used for module versions 4.4.0 and newer.
		 */
		public ASR44xReleaseVersionAdapter(ISystem sys, IEcuInstance ecu, INameMangler nm, long filterMaskAcceptAllStd, long filterMaskAcceptAllExt,
				boolean createConfigSetList, boolean createDefaultBufAss, APIOperationStatus status) {
			super(sys, ecu, nm, filterMaskAcceptAllStd, filterMaskAcceptAllExt, createConfigSetList, createDefaultBufAss, status);
		}

		@Override
		protected DCtxt createConfigSet(DCtxt dataContext) {
			// only one CanConfigSet container directly in the CAN module configuration
			return dataContext.ctr.nsAddCtr("IDENTIFIABLE", "CanConfigSet");
		}

		@Override
		protected DCtxt createControllerContainer(DCtxt dcCtrlList, String ctrlName) {
			return dcCtrlList.ctr.nsAddCtr("IDENTIFIABLE", ctrlName);
		}

		@Override
		protected void configureHOHForSpecVersion(DCtxt hoh, DCtxt ctr, CanAdressingModeType addressing, ICanCommunicationController cc) {
			ASR42xReleaseVersionAdapter.configureHOHFor42AndNewerSpecVersion(hoh, addressing, cc, m_filterMaskAcceptAllStd, m_filterMaskAcceptAllExt);
		}

		@Override
		protected void setControllerBaudRateInKBitsPerSecond(DCtxt brCfgCtr, String paramName, long clusterSpeedInBitsPerSecond) {
			// baud rate is written as a float value here
			brCfgCtr.var.nsAddFloat("FLOAT", paramName, clusterSpeedInBitsPerSecond / 1000.0);
		}

		/**
		 * An empty override, so CanControllerTrcvDelayCompensationOffset is never written for
		 * these versions.
		 */
		@Override
		protected void setTrcvDelayCompensationOffset(DCtxt fdBrCfg, Long trcvDelayCompensationOffset) {
			// not set for this version
		}
	}
	

	/**
	 * default constructor
	 */
	public CanTransformer() {
		// Registers the transformer under module name "Can", the same name used for the version
		// lookup.
		super("Can");
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules,
			Map<String, String> options, DCtxt dataContext, INameMangler nameMangler) throws APIException {
		// The release version of the Can module decides which adapter is built.
		ModuleVersion modRelVer = ModuleSpecVersionHelper.getModuleReleaseVersion("Can", modules, ModuleSpecVersionHelper.VERSION_4_0_3);
		AbstractReleaseVersionAdapter specVersionAdapter = getReleaseVersionAdapter(systemModel, ecuInstance, nameMangler, modRelVer, options);
		specVersionAdapter.doTransform(dataContext);
	}
	
	private AbstractReleaseVersionAdapter getReleaseVersionAdapter(ISystem sys, IEcuInstance ecu, INameMangler nm, ModuleVersion moduleVersion, Map<String, String> options)  {
		// Plugin parameters: whether masks use don't-care bits, and left shifts for the standard
		// and extended masks, defaulting to false, 0 and 0.
		boolean dontCareBit = getPluginXMLParamValueAsBoolean("canfiltermask.dontcarebit", false);
		int shiftLeftStd = getPluginXMLParamValueAsInt("canfiltermask.std.shiftleft", 0);
		int shiftLeftExt = getPluginXMLParamValueAsInt("canfiltermask.ext.shiftleft", 0);

		// Without dontCareBit both masks are 0. With it they are the all-ones 11-bit and 29-bit
		// values; a standard shift of 2 turns 0x7FF into 0x1FFC.
		long filterMaskAcceptAllStd = dontCareBit ? 0x7FF : 0x0;
		long filterMaskAcceptAllExtd = dontCareBit ? 0x1FFFFFFF : 0x0;
		// Zero or negative shifts leave the mask unchanged.
		if (shiftLeftStd > 0) {
			filterMaskAcceptAllStd <<= shiftLeftStd;
		}
		if (shiftLeftExt > 0) {
			filterMaskAcceptAllExtd <<= shiftLeftExt;
		}

		boolean createDefaultBufAss = CanInfoCollector.createDefaultBufAss(options);
		// Only the below-4.2.1 adapter honours this flag.
		boolean createConfigSetList = !isPluginXMLVariantAvailable("CanConfigSet.ImportAsSingleContainer");
				
		AbstractReleaseVersionAdapter ret;
		// Below 4.2.1 selects ASR403, 4.2.1 up to 4.4.0 selects ASR42x, and 4.4.0 or later selects
		// ASR44x. All adapters share m_status.
		if(ModuleSpecVersionHelper.compareModuleVersions(moduleVersion, ModuleSpecVersionHelper.VERSION_4_2_1) < 0) {
			ret = new ASR403ReleaseVersionAdapter(sys, ecu, nm, filterMaskAcceptAllStd, filterMaskAcceptAllExtd, createConfigSetList, createDefaultBufAss, m_status);
		} else {
			if(ModuleSpecVersionHelper.compareModuleVersions(moduleVersion, ModuleSpecVersionHelper.VERSION_4_4_0) < 0) {
				ret = new ASR42xReleaseVersionAdapter(sys, ecu, nm, filterMaskAcceptAllStd, filterMaskAcceptAllExtd, createConfigSetList, createDefaultBufAss, m_status);
			} else {
				ret = new ASR44xReleaseVersionAdapter(sys, ecu, nm, filterMaskAcceptAllStd, filterMaskAcceptAllExtd, createConfigSetList, createDefaultBufAss, m_status);
			}
		}
		
		return ret;
	}	
}
