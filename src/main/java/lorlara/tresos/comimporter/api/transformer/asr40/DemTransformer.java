/*
 * Builds the Dem module configuration for one ECU from the diagnostic extract of the system model.
 * doTransform finds the existing Dem configuration, creates the DemConfigSet and DemGeneral
 * containers, and then runs a fixed chain of handlers. Each handler fills its own list and exposes
 * a map from model element to the container it created, and later handlers take those maps to
 * write references, so the order of the doRun calls matters. It then sets DemGeneral flags,
 * DemClient entries and multi-event triggering from the collected results.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticProtocolHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DemCommonElementHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticAgingHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticEnableConditionGroupHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticEnableConditionHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticEventHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticExtendedDataRecordHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticFreezeFrameHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticIndicatorHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticOperationCycleHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticTroubleCodeGroupHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticTroubleCodeHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem.DiagnosticTroubleCodeObdHandler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticcondition.IDiagnosticEnableCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticconditiongroup.IDiagnosticEnableConditionGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticindicator.DiagnosticIndicatorTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticindicator.IDiagnosticIndicator;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle.IDiagnosticOperationCycle;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticDataIdentifierSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeUds;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.DiagnosticObdSupportEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticEcuInstanceProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DemTransformer extends AbstractV2ComTransformer {
	/**
	 * Name of the config set container that createCtrFromExisting derives from the current Dem
	 * configuration.
	 */
	private final static String DEM_CONFIG_SET = "DemConfigSet";

	public DemTransformer() {
		// The same module name is used in doTransform to look up the current configuration in the
		// modules map.
		super("Dem");
	}

	/**
	 * Every handler gets the name mangler and m_status, and is run with doRun before its result
	 * map is read, because those maps are only available to later steps after the run.
	 */
	@Override
	public void doTransform(final ISystem systemModel, final IEcuInstance ecuInstance, final Map<String, ModuleConfiguration> modules, final Map<String, String> options, final DCtxt dataContext,
			final INameMangler nm) throws APIException {
		// DemCommonElements
		final DemCommonElementHelper helper = new DemCommonElementHelper(ecuInstance);
		// Built before the null check but used only by configureDemClient at the end.
		final DiagnosticProtocolHelper protocolHelper = new DiagnosticProtocolHelper(systemModel, ecuInstance);
		final DCtxt currentConfig = getCurrentConfig(modules, "Dem");
		// If no Dem configuration is found, the method returns before any container is added to
		// dataContext.
		if (currentConfig == null) {
			return;
		}
		// DTC classes and event parameters are placed under this config set, while every other
		// list is placed under DemGeneral, which is created directly in dataContext.
		DCtxt configSet = createCtrFromExisting(currentConfig, dataContext, DEM_CONFIG_SET, "");
		DCtxt demDtcClass = configSet.ctr.nsAddCtrLst("DemDTCClass");
		DCtxt demGeneral = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "DemGeneral");

		DCtxt demGroupOfDTC = demGeneral.ctr.nsAddCtrLst("DemGroupOfDTC");

		DCtxt demOperationCycleList = demGeneral.ctr.nsAddCtrLst("DemOperationCycle");

		DCtxt demIndicatorList = demGeneral.ctr.nsAddCtrLst("DemIndicator");

		DCtxt demEnableConditionGroupList = demGeneral.ctr.nsAddCtrLst("DemEnableConditionGroup");

		DCtxt demEnableConditionList = demGeneral.ctr.nsAddCtrLst("DemEnableCondition");

		DCtxt demAgingCycleList = demGeneral.ctr.nsAddCtrLst("DemAgingCycle");

		DCtxt demEventParameterList = configSet.ctr.nsAddCtrLst("DemEventParameter");

		DCtxt demDataElementClassList = demGeneral.ctr.nsAddCtrLst("DemDataElementClass");
		// The same instance goes to both the freeze frame and the extended data record handlers,
		// so anything the first adds is already present when the second runs. LinkedHashMap keeps
		// insertion order.
		Map<IDiagnosticDataElement, DCtxt> diagnosticDataElementToDataElementClassMap = new LinkedHashMap<IDiagnosticDataElement, DCtxt>();

		// Runs first because its DTC-to-container map is one of the inputs to the event handler.
		DiagnosticTroubleCodeHandler diagnosticTroubleCodeHandler = new DiagnosticTroubleCodeHandler(nm, m_status, helper.getTroubleCodeUdss(), demDtcClass);
		diagnosticTroubleCodeHandler.doRun();
		Map<IDiagnosticTroubleCodeUds, DCtxt> diagnosticTroubleCodesToDCtxtMap = diagnosticTroubleCodeHandler.getDiagnosticTroubleCodesToDCtxtMap();

		// Writes groups of DTCs into DemGeneral, and none of its results are read afterwards.
		DiagnosticTroubleCodeGroupHandler diagnosticTroubleCodeGroupHandler = new DiagnosticTroubleCodeGroupHandler(nm, m_status, helper.getDiagnosticTroubleCodeGroups(), demGroupOfDTC);
		diagnosticTroubleCodeGroupHandler.doRun();

		DiagnosticEnableConditionHandler enableConditionhandler = new DiagnosticEnableConditionHandler(nm, m_status, helper.getDiagnosticEnableConditions(), demEnableConditionList);
		enableConditionhandler.doRun();
		Map<IDiagnosticEnableCondition, DCtxt> enableConditionToDCtxtMap = enableConditionhandler.getEnableConditionToDCtxtMap();

		// Takes the enable condition map from the previous handler, so it can only run after
		// enableConditionhandler.doRun.
		DiagnosticEnableConditionGroupHandler conditionGroupHandler = new DiagnosticEnableConditionGroupHandler(nm, m_status, helper.getDiagnosticEnableConditionGroups(),
				demEnableConditionGroupList, enableConditionToDCtxtMap);
		conditionGroupHandler.doRun();
		Map<IDiagnosticEnableConditionGroup, DCtxt> enableConditionGroupToDCtxtMap = conditionGroupHandler.getEnableConditionGroupToDCtxtMap();

		// The indicator map is used twice: by the event handler and by
		// configureDemMILIndicatorRef.
		DiagnosticIndicatorHandler diagnosticIndicatorHandler = new DiagnosticIndicatorHandler(nm, m_status, helper.getDiagnosticIndicators(), demIndicatorList);
		diagnosticIndicatorHandler.doRun();
		Map<IDiagnosticIndicator, DCtxt> diagnosticIndicatorToDCtxtMap = diagnosticIndicatorHandler.getDiagnosticIndicatorToDCtxtMap();

		Map<IDiagnosticEvent, Set<IDiagnosticOperationCycle>> diagnosticEventsToDiagnosticHealingCyclesMap = helper.getDiagnosticEventsToDiagnosticHealingCyclesMap();
		// Receives both the event-to-operation-cycle map and the healing cycle map fetched just
		// above.
		DiagnosticOperationCycleHandler diagnosticOperationCycleHandler = new DiagnosticOperationCycleHandler(nm, m_status, helper.getDiagnosticOperationCycles(), demOperationCycleList,
				helper.getDiagnosticEventsToDiagnosticOperationCycleMap(), diagnosticEventsToDiagnosticHealingCyclesMap);
		diagnosticOperationCycleHandler.doRun();
		Map<IDiagnosticOperationCycle, DCtxt> operationCycleToDCtxtMap = diagnosticOperationCycleHandler.getOperationCycleToDCtxtMap();

		// Depends on the operation cycle map, so it must follow the operation cycle handler. Its
		// own map is keyed by operation cycle as well.
		DiagnosticAgingHandler diagnosticAgingHandler = new DiagnosticAgingHandler(nm, m_status, helper.getDiagnosticAgings(), demAgingCycleList, operationCycleToDCtxtMap, helper
				.getDiagnosticEventsToDiagnosticAgingCycleMap());
		diagnosticAgingHandler.doRun();
		Map<IDiagnosticOperationCycle, DCtxt> diagnosticAgingToDCtxtMap = diagnosticAgingHandler.getDiagnosticAgingToDCtxtMap();

		// Freeze frame classes are built from the trouble code props, and two maps come back: one
		// keyed by props for record numbers and one keyed by DID set for freeze frame classes.
		DiagnosticFreezeFrameHandler diagnosticFreezeFrameHandler = new DiagnosticFreezeFrameHandler(nm, m_status, helper.getTroubleCodeProps(), demGeneral, demDataElementClassList,
				diagnosticDataElementToDataElementClassMap, helper.getDiagnosticDemProvidedDataMapping());
		diagnosticFreezeFrameHandler.doRun();
		Map<IDiagnosticTroubleCodeProps, DCtxt> diagTroubleCodePrpsToFFRecNumClass = diagnosticFreezeFrameHandler.getDiagTroubleCodePrpsToFFRecNumClass();
		Map<IDiagnosticDataIdentifierSet, DCtxt> didIdentifierSetToFFClass = diagnosticFreezeFrameHandler.getDidIdentifierSetToFFClass();

		// Uses the same trouble code props, DemGeneral and data element class list as the freeze
		// frame handler.
		DiagnosticExtendedDataRecordHandler diagnosticExtendedDataRecordHandler = new DiagnosticExtendedDataRecordHandler(nm, m_status, helper.getTroubleCodeProps(), demGeneral,
				demDataElementClassList, diagnosticDataElementToDataElementClassMap, helper.getDiagnosticDemProvidedDataMapping());
		diagnosticExtendedDataRecordHandler.doRun();
		Map<IDiagnosticTroubleCodeProps, DCtxt> diagTroubleCodePropsTodemExtendedDataClass = diagnosticExtendedDataRecordHandler.getDiagTroubleCodePrpsTodemExtendedDataClass();

		// Takes the result maps of all the handlers before it, so it must stay after them. It also
		// keeps the helper so it can read further data on its own.
		DiagnosticEventHandler eventHandler = new DiagnosticEventHandler(nm, m_status, helper, demEventParameterList, diagnosticTroubleCodesToDCtxtMap, enableConditionGroupToDCtxtMap,
				diagnosticIndicatorToDCtxtMap, operationCycleToDCtxtMap, diagnosticAgingToDCtxtMap, diagTroubleCodePrpsToFFRecNumClass, didIdentifierSetToFFClass,
				diagTroubleCodePropsTodemExtendedDataClass);
		eventHandler.doRun();
		Map<IDiagnosticEvent, DCtxt> diagnosticEventToDemEventParameter = eventHandler.getDiagnosticEventToDemEventParameter();

		// Writes into the same demDtcClass list as the DTC handler and also into the config set,
		// using the helper's OBD-to-UDS and event-to-UDS maps.
		DiagnosticTroubleCodeObdHandler troublecode = new DiagnosticTroubleCodeObdHandler(nm, m_status, helper.getDiagnosticTroubleCodeObd(), demDtcClass, configSet, helper
				.getDiagnosticTroubleCodeObdToTroubleCodeUds(), helper.getDiagnosticEventsToTroubleCodeUdsMap());
		troublecode.doRun();

		IDiagnosticEcuInstanceProps ecuInstanceProps = helper.getEcuInstanceProps();
		Map<DiagnosticObdSupportEnum, String> obdSupportKindMap = helper.getDiagnosticObdSupportToObdSupportKindMap();
		// Must follow eventHandler.doRun, since the debounce flags are read from the event
		// handler's state.
		this.configureDemGeneral(demGeneral, enableConditionToDCtxtMap, diagTroubleCodePrpsToFFRecNumClass, eventHandler, ecuInstanceProps, diagnosticIndicatorToDCtxtMap, obdSupportKindMap , ecuInstance);

		this.configureDemClient(demGeneral, protocolHelper);

		Map<IDiagnosticEvent, Set<IDiagnosticEvent>> masterToSlaveEventMap = helper.getMasterToSlaveEventMap();
		// Master and slave events are resolved through the event parameter map, so this step has
		// to come after the event handler.
		createDemMultiEventTriggering(demGeneral, nm, masterToSlaveEventMap, diagnosticEventToDemEventParameter);
    }

	/**
	 * Adds nothing when the map is empty. Otherwise it creates one container per master event,
	 * named from the mangled master name: a master mangled as "EvA" gives "SlaveEventsFor_EvA".
	 * That container gets one reference to the master's event parameter and a list holding one
	 * reference per slave event.
	 */
	private void createDemMultiEventTriggering(final DCtxt demGeneral, final INameMangler nm, final Map<IDiagnosticEvent, Set<IDiagnosticEvent>> masterToSlaveEventMap,
			final Map<IDiagnosticEvent, DCtxt> diagnosticEventToDemEventParameter) {
	    if(!masterToSlaveEventMap.isEmpty()) {
            DCtxt demMultiEventTriggeringList = demGeneral.ctr.nsAddCtrLst("DemMultiEventTriggering");
            Set<Map.Entry<IDiagnosticEvent, Set<IDiagnosticEvent>>> entrySet = masterToSlaveEventMap.entrySet();
            for(Map.Entry<IDiagnosticEvent, Set<IDiagnosticEvent>> entry : entrySet) {
                IDiagnosticEvent masterEvent = entry.getKey();
                Set<IDiagnosticEvent> slaveEvents = entry.getValue();

                DCtxt demMultiEventTriggering = demMultiEventTriggeringList.ctr.nsAddCtr("IDENTIFIABLE", "SlaveEventsFor_" + nm.getMangledName(masterEvent));
                // The event parameter containers come from the map filled by
                // DiagnosticEventHandler.
                DCtxt dCtxt = diagnosticEventToDemEventParameter.get(masterEvent);
                demMultiEventTriggering.ref.nsAddRef("REFERENCE", "DemMultiEventTriggeringMasterEventRef", dCtxt);

                DCtxt slaveEventRefLst = demMultiEventTriggering.ctr.nsAddLst(null, "DemMultiEventTriggeringSlaveEventRef");
                // Slave references are appended in the iteration order of the slave set.
                for(IDiagnosticEvent slaveEvent : slaveEvents) {
                    dCtxt = diagnosticEventToDemEventParameter.get(slaveEvent);
                    slaveEventRefLst.ref.nsAddRef("REFERENCE", null, dCtxt);
                }
            }
        }
    }

	/**
	 * Collects the protocol types of every diagnostic service table into one set and adds one
	 * DemClient container per distinct type. Two tables with the same type therefore yield a
	 * single container. Container order follows HashSet iteration, not table order.
	 */
	private void configureDemClient(final DCtxt demGeneral, final DiagnosticProtocolHelper demClientHelper) {
		Set<IDiagnosticServiceTable> diagnosticServiceTables = demClientHelper.getDiagnosticServiceTables();

		Set<DiagnosticProtocolHelper.ProtocolType> demClientTypes = new HashSet<DiagnosticProtocolHelper.ProtocolType>();
		for(IDiagnosticServiceTable dst : diagnosticServiceTables) {
			demClientTypes.addAll(demClientHelper.getDemClientTypesOfDiagnosticServiceTable(dst));
		}

		// With no service tables or no types, the DemClient list is not created at all.
		if(!demClientTypes.isEmpty()) {
			DCtxt demClientList = demGeneral.ctr.nsAddCtrLst("DemClient");
			for(DiagnosticProtocolHelper.ProtocolType pt : demClientTypes) {
				demClientList.ctr.nsAddCtr("IDENTIFIABLE", "DemClient" + pt.asString());
			}
		}
	}

	/**
	 * Each setting is written only when its condition holds, so otherwise it is left absent. The
	 * one exception is DemOBDSupport, which is written as false whenever ECU props exist but OBD
	 * support is not valid or is NOOBDSUPPORT.
	 */
	private void configureDemGeneral(final DCtxt demGeneral, final Map<IDiagnosticEnableCondition, DCtxt> enableConditionToDCtxtMap,
			final Map<IDiagnosticTroubleCodeProps, DCtxt> diagTroubleCodePrpsToFFRecNumClass, final DiagnosticEventHandler eventHandler,
			final IDiagnosticEcuInstanceProps ecuInstanceProps, final Map<IDiagnosticIndicator, DCtxt> diagnosticIndicatorToDCtxtMap, final Map<DiagnosticObdSupportEnum, String> obdSupportKindMap, final IEcuInstance ecuInstance) {
		// Any enable condition that was created turns on enable condition support.
		if (enableConditionToDCtxtMap.size() > 0) {
			demGeneral.var.nsAddBool("BOOLEAN", "DemEnableConditionSupport", true);
		}

		// A non-empty record number map means at least one freeze frame record number class was
		// created.
		if (diagTroubleCodePrpsToFFRecNumClass.size() > 0) {
			demGeneral.var.nsAddValue("ENUMERATION", "DemTypeOfFreezeFrameRecordNumeration", "DEM_FF_RECNUM_CONFIGURED");
		}

		if (eventHandler.isDebounceCounterBasedSupportPossible()) {
			demGeneral.var.nsAddBool("BOOLEAN", "DemDebounceCounterBasedSupport", true);
		}

		if (eventHandler.isDebounceTimeBasedSupportPossible()) {
			demGeneral.var.nsAddBool("BOOLEAN", "DemDebounceTimeBasedSupport", true);
		}

		// check for OBD support
		if (ecuInstanceProps != null) {
			// OBD counts as supported only when the value is valid and is not NOOBDSUPPORT, so an
			// invalid value is treated like no support.
			boolean obdIsSupported = (ecuInstanceProps.isObdSupportValid() && ecuInstanceProps.getObdSupport() != DiagnosticObdSupportEnum.NOOBDSUPPORT);

			if (obdIsSupported) {
				DiagnosticObdSupportEnum obdSupport = ecuInstanceProps.getObdSupport();
				demGeneral.var.nsAddBool("BOOLEAN", "DemOBDSupport", true);
				// The support kind string is taken from the helper's enum-to-kind map.
				demGeneral.var.nsAddValue("ENUMERATION", "DemOBDSupportKind", obdSupportKindMap.get(obdSupport));
			} else {
				demGeneral.var.nsAddBool("BOOLEAN", "DemOBDSupport", false);
			}

			// The mask is written only when it is marked valid, and it is converted with
			// BigInteger.valueOf because nsAddBigInt takes a BigInteger.
			if (ecuInstanceProps.isDtcStatusAvailabilityMaskValid()) {
				demGeneral.var.nsAddBigInt("INTEGER", "DemDtcStatusAvailabilityMask", BigInteger.valueOf(ecuInstanceProps.getDtcStatusAvailabilityMask()));
			}
			// The MIL reference is added only when ECU props exist, since it sits inside this null
			// check.
			configureDemMILIndicatorRef(demGeneral, diagnosticIndicatorToDCtxtMap);
		}

		// Checked independently of ecuInstanceProps, so this flag can be set even when the props
		// are null.
		boolean obdDTCValue3ByteConfigured = DiagnosticInfoCollector.isObdDTCValue3ByteConfigured(ecuInstance);
		if (obdDTCValue3ByteConfigured) {
			demGeneral.var.nsAddBool("BOOLEAN", "DemSupportedObdUdsDtcSeparation", true);
		}
	}

	/**
	 * Adds a DemMILIndicatorRef to the first indicator of type MALFUNCTION, in the map's iteration
	 * order. The break keeps it to at most one reference, and nothing is added if no indicator has
	 * that type.
	 */
	private void configureDemMILIndicatorRef(final DCtxt demGeneral, final Map<IDiagnosticIndicator, DCtxt> diagnosticIndicatorToDCtxtMap) {
		DCtxt referencedCtr = null;

		for (Map.Entry<IDiagnosticIndicator, DCtxt> entry : diagnosticIndicatorToDCtxtMap.entrySet()) {
			if (DiagnosticIndicatorTypeEnum.MALFUNCTION.equals(entry.getKey().getType())) {
				referencedCtr = entry.getValue();
				RefHelper.addRefWithCtr(demGeneral, "DemMILIndicatorRef", referencedCtr);
				break;
			}
		}
	}
}
