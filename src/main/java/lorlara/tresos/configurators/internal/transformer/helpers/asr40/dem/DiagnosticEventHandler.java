/*
 * Builds one DemEventParameter container under the given parameter list for each diagnostic event
 * the helper supplies. Each container gets event-level values and references, then a DemEventClass
 * sub-container with aging, cycles, significance, destination, priority, a debounce algorithm
 * choice and indicator attributes. References are resolved through maps passed to the constructor,
 * which link model elements (trouble codes, condition groups, indicators, cycles, DID sets,
 * trouble-code props) to containers built elsewhere, so those containers must be in the maps
 * before doRun runs. A missing map entry silently drops that reference. doRun also fills the
 * event-to-container map and two flags recording whether counter-based or time-based debouncing
 * occurred, which callers read afterwards. A missing significance, destination or UDS trouble code
 * is reported through addStatus rather than stopping the run.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DemModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IDiagEventDebounceAlgorithm;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IDiagEventDebounceCounterBased;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IDiagEventDebounceMonitorInternal;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IDiagEventDebounceTimeBased;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticaging.IDiagnosticAging;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticconditiongroup.IDiagnosticEnableConditionGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticdebouncingalgorithm.DiagnosticDebounceBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticdebouncingalgorithm.IDiagnosticDebounceAlgorithmProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.DiagnosticConnectedIndicatorBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.DiagnosticEventClearAllowedEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.DiagnosticEventKindEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticConnectedIndicator;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticindicator.IDiagnosticIndicator;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle.IDiagnosticOperationCycle;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.DiagnosticSignificanceEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticDataIdentifierSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticMemoryDestination;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticMemoryDestinationMirror;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticMemoryDestinationPrimary;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticMemoryDestinationUserDefined;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeObd;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeUds;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * getShortName and addStatus are inherited from the base class, whose constructor receives the
 * name mangler and the status object.
 */
public class DiagnosticEventHandler extends AbstractCommonElementHandler {

  private static final String DEM_EVENT_SIGNIFICANCE_OCCURRENCE = "DEM_EVENT_SIGNIFICANCE_OCCURRENCE";
  private static final String DEM_EVENT_SIGNIFICANCE_FAULT = "DEM_EVENT_SIGNIFICANCE_FAULT";
  /**
   * Values written to DemEventDestination by getMemoryDestinationParameter; a user-defined memory
   * destination is written as the secondary-memory origin.
   */
  private static final String DEM_DTC_ORIGIN_SECONDARY_MEMORY = "DEM_DTC_ORIGIN_SECONDARY_MEMORY";
  private static final String DEM_DTC_ORIGIN_PRIMARY_MEMORY = "DEM_DTC_ORIGIN_PRIMARY_MEMORY";
  private static final String DEM_DTC_ORIGIN_MIRROR_MEMORY = "DEM_DTC_ORIGIN_MIRROR_MEMORY";
  /**
   * Selector keys passed to obtainRequiredParameterFromTroubleCodeProps and compared in
   * getRequiredParameter to choose which trouble-code property to read.
   */
  private static final String DEM_EVENT_SIGNIFICANCE = "DemEventSignificance";
  private static final String DEM_EVENT_DESTINATION = "DemEventDestination";
  /**
   * Parent list container; every processed event adds one child container to it, named by the
   * event's short name.
   */
  private DCtxt demEventParameterList;
  /**
   * Lookup tables from model elements to target containers; a lookup that returns null causes the
   * matching reference to be skipped without any status.
   */
  private Map<IDiagnosticTroubleCodeUds, DCtxt> diagnosticTroubleCodesToDCtxtMap;
  private Map<IDiagnosticEnableConditionGroup, DCtxt> enableConditionGroupToDCtxtMap;
  private Map<IDiagnosticIndicator, DCtxt> diagnosticIndicatorToDCtxtMap;
  private Map<IDiagnosticOperationCycle, DCtxt> operationCycleToDCtxtMap;
  /**
   * Checked before operationCycleToDCtxtMap when DemAgingCycleRef is resolved, so an aging cycle
   * found here wins over an operation cycle.
   */
  private Map<IDiagnosticOperationCycle, DCtxt> diagnosticAgingCycleToDCtxtMap;
  private Map<IDiagnosticTroubleCodeProps, DCtxt> diagTroubleCodePrpsToFFRecNumClass;
  private Map<IDiagnosticDataIdentifierSet, DCtxt> didIdentifierSetToFFClass;
  private Map<IDiagnosticTroubleCodeProps, DCtxt> diagTroubleCodePropsToExtendedDataClass;
  /**
   * Filled by createDemEventParameter in processing order, which the LinkedHashMap preserves, and
   * handed out without copying by getDiagnosticEventToDemEventParameter.
   */
  private Map<IDiagnosticEvent, DCtxt> diagnosticEventToDemEventParameter = new LinkedHashMap<>();
  private DemCommonElementHelper helper;

  /**
   * Debounce behavior to DemDebounceBehavior value; a lookup that finds no entry here leaves the
   * parameter out.
   */
  private static final Map<DiagnosticDebounceBehaviorEnum, String> DEBOUNCEBEHAVIOR_MAP =
      setDebounceBehaviorMap();

  private static Map<DiagnosticDebounceBehaviorEnum, String> setDebounceBehaviorMap() {
        Map<DiagnosticDebounceBehaviorEnum, String> ret = new LinkedHashMap<>();
        ret.put(DiagnosticDebounceBehaviorEnum.RESET, "DEM_DEBOUNCE_RESET");
        ret.put(DiagnosticDebounceBehaviorEnum.FREEZE, "DEM_DEBOUNCE_FREEZE");
        return ret;
    }

  /**
   * Becomes true when any processed event uses a counter-based algorithm and is never reset, so it
   * covers every event handled by this instance.
   */
  private boolean isDebounceCounterBasedSupportPossible = false;

  private boolean isDebounceTimeBasedSupportPossible = false;

  /**
   * Event kind to DemEventKind value, keyed by Object so the enum returned by getEventKind can be
   * looked up directly.
   */
  private static final LinkedHashMap<Object, String> DIAGNOSTIC_EVENT_KIND = getDiagnosticEventKind();

  private static LinkedHashMap<Object, String> getDiagnosticEventKind() {
    LinkedHashMap<Object, String> ret = new LinkedHashMap<>();
    ret.put(DiagnosticEventKindEnum.SWC, "DEM_EVENT_KIND_SWC");
    ret.put(DiagnosticEventKindEnum.BSW, "DEM_EVENT_KIND_BSW");
    return ret;
  }

  /**
   * Significance enum to DemEventSignificance value; the two strings equal the significance
   * constants declared above.
   */
  private static final LinkedHashMap<Object, String> DIAGNOSTIC_EVENT_SIGNIFICANCE =
      getDiagnosticEventSignificance();

  private static LinkedHashMap<Object, String> getDiagnosticEventSignificance() {
    LinkedHashMap<Object, String> ret = new LinkedHashMap<>();
    ret.put(DiagnosticSignificanceEnum.FAULT, "DEM_EVENT_SIGNIFICANCE_FAULT");
    ret.put(DiagnosticSignificanceEnum.OCCURENCE, "DEM_EVENT_SIGNIFICANCE_OCCURRENCE");
    return ret;
  }

  /**
   * Connected-indicator behavior to DemIndicatorBehaviour value; a behavior absent from this table
   * is skipped in configureDiagnosticConnectedIndicatorBehavior.
   */
  private static final LinkedHashMap<Object, String> DIAG_CONNECTED_INDICATOR_BEHAVIOUR =
          getDiagConnectedIndicatorBehaviour();

  private static LinkedHashMap<Object, String> getDiagConnectedIndicatorBehaviour() {
    LinkedHashMap<Object, String> ret = new LinkedHashMap<>();
    ret.put(DiagnosticConnectedIndicatorBehaviorEnum.BLINKMODE, "DEM_INDICATOR_BLINKING");
    ret.put(DiagnosticConnectedIndicatorBehaviorEnum.CONTINUOUSONMODE, "DEM_INDICATOR_CONTINUOUS");
    ret.put(DiagnosticConnectedIndicatorBehaviorEnum.BLINKORCONTINUOUSONMODE,
            "DEM_INDICATOR_BLINK_CONT");
    return ret;
  }

  /**
   * Keeps references to the caller's maps instead of copying them, so entries added before doRun
   * are still seen; the event-to-container map starts empty.
   */
  public DiagnosticEventHandler(INameMangler nameMangler, APIOperationStatus status,
      DemCommonElementHelper helper, DCtxt demEventParameterList,
      Map<IDiagnosticTroubleCodeUds, DCtxt> diagnosticTroubleCodesToDCtxtMap,
      Map<IDiagnosticEnableConditionGroup, DCtxt> enableConditionGroupToDCtxtMap,
      Map<IDiagnosticIndicator, DCtxt> diagnosticIndicatorToDCtxtMap,
      Map<IDiagnosticOperationCycle, DCtxt> operationCycleToDCtxtMap,
      Map<IDiagnosticOperationCycle, DCtxt> diagnosticAgingCycleToDCtxtMap,
      Map<IDiagnosticTroubleCodeProps, DCtxt> diagTroubleCodePrpsToFFRecNumClass,
      Map<IDiagnosticDataIdentifierSet, DCtxt> didIdentifierSetToFFClass,
      Map<IDiagnosticTroubleCodeProps, DCtxt> diagTroubleCodePropsToExtendedDataClass) {
    super(nameMangler, status);
    this.helper = helper;
    this.demEventParameterList = demEventParameterList;
    this.diagnosticTroubleCodesToDCtxtMap = diagnosticTroubleCodesToDCtxtMap;
    this.enableConditionGroupToDCtxtMap = enableConditionGroupToDCtxtMap;
    this.diagnosticIndicatorToDCtxtMap = diagnosticIndicatorToDCtxtMap;
    this.operationCycleToDCtxtMap = operationCycleToDCtxtMap;
    this.diagTroubleCodePrpsToFFRecNumClass = diagTroubleCodePrpsToFFRecNumClass;
    this.didIdentifierSetToFFClass = didIdentifierSetToFFClass;
    this.diagTroubleCodePropsToExtendedDataClass = diagTroubleCodePropsToExtendedDataClass;
    this.diagnosticAgingCycleToDCtxtMap = diagnosticAgingCycleToDCtxtMap;
  }

  @Override
  public void doRun() {
    for (IDiagnosticEvent diagnosticEvent : helper.getDiagnosticEvents()) {
      createDemEventParameter(diagnosticEvent);
    }
  }

  /**
   * Creates the container, records it in the map, then writes event-level parameters before
   * sub-containers; the container is added to the list before any of its values are known.
   */
  private DCtxt createDemEventParameter(IDiagnosticEvent diagnosticEvent) {
    DCtxt demEventParameter = demEventParameterList.ctr.nsAddCtr("IDENTIFIABLE",
        getShortName(diagnosticEvent));
    diagnosticEventToDemEventParameter.put(diagnosticEvent, demEventParameter);
    configureDemEventParameters(diagnosticEvent, demEventParameter);
    createSubContainersForDemEventParameter(diagnosticEvent, demEventParameter);
    return demEventParameter;
  }

  /**
   * Returns the internal map itself, not a copy; it stays empty until doRun has run.
   */
  public Map<IDiagnosticEvent, DCtxt> getDiagnosticEventToDemEventParameter() {
    return diagnosticEventToDemEventParameter;
  }

  /**
   * Every step looks up the event's UDS trouble code on its own; when none is mapped, every step
   * except DemEventKind writes nothing and reports nothing here.
   */
  private void configureDemEventParameters(IDiagnosticEvent diagnosticEvent,
      DCtxt demEventParameter) {
    configureDemEventKind(diagnosticEvent, demEventParameter);
    configureDemDTCClassRef(diagnosticEvent, demEventParameter);
    configureDemFreezeFrameClassRef(diagnosticEvent, demEventParameter);
    configureDemFreezeFrameRecNumClassRef(diagnosticEvent, demEventParameter);
    configureDemExtendedDataClassRef(diagnosticEvent, demEventParameter);
    configureDemMaxNumberFreezeFrameRecords(diagnosticEvent, demEventParameter);
  }

  /**
   * DemEventKind is written only when the event marks its kind valid; getEventKind is read before
   * that check but its value is used only afterwards.
   */
  private void configureDemEventKind(IDiagnosticEvent diagnosticEvent, DCtxt demEventParameter) {
    DiagnosticEventKindEnum eventKind = diagnosticEvent.getEventKind();
    if (diagnosticEvent.isEventKindValid()) {
      String eventKindValue = DIAGNOSTIC_EVENT_KIND.get(eventKind);
      demEventParameter.var.nsAddValue("ENUMERATION", "DemEventKind", eventKindValue);
    }
  }

  /**
   * Two lookups: event to UDS trouble code through the helper, then trouble code to its DTC class
   * container; if either is missing, no reference is written.
   */
  private void configureDemDTCClassRef(IDiagnosticEvent diagnosticEvent, DCtxt demEventParameter) {
    IDiagnosticTroubleCodeUds troubleCodeUds =
            helper.getDiagnosticEventsToTroubleCodeUdsMap().get(diagnosticEvent);
    if (troubleCodeUds != null) {
      DCtxt dtcClass = diagnosticTroubleCodesToDCtxtMap.get(troubleCodeUds);
      if (dtcClass != null) {
        RefHelper.addRefWithCtr(demEventParameter, "DemDTCClassRef", dtcClass);
      }
    }
  }

  /**
   * The freeze frame content is a DID set derived from the trouble code's props by
   * DiagnosticFreezeFrameHandler; the reference points to the freeze frame class container built
   * for that set.
   */
  private void configureDemFreezeFrameClassRef(IDiagnosticEvent diagnosticEvent,
          DCtxt demEventParameter) {
    IDiagnosticTroubleCodeUds diagnosticTroubleCodeUds =
            helper.getDiagnosticEventsToTroubleCodeUdsMap().get(diagnosticEvent);
    if (diagnosticTroubleCodeUds != null && diagnosticTroubleCodeUds.getDtcProps() != null) {
      Optional<IDiagnosticDataIdentifierSet> optDiagDataIdentifierSet =
              DiagnosticFreezeFrameHandler.getFreezeFrameContent(
            diagnosticTroubleCodeUds.getDtcProps());
      if (optDiagDataIdentifierSet.isPresent()) {
        DCtxt freezeFrameClass = didIdentifierSetToFFClass.get(optDiagDataIdentifierSet.get());
        if (freezeFrameClass != null) {
          RefHelper.addRefWithCtr(demEventParameter, "DemFreezeFrameClassRef", freezeFrameClass);
        }
      }
    }
  }

  /**
   * Keyed by the props object rather than the trouble code, so trouble codes sharing one props
   * object resolve to the same record-number class.
   */
  private void configureDemFreezeFrameRecNumClassRef(IDiagnosticEvent diagnosticEvent,
          DCtxt demEventParameter) {
    IDiagnosticTroubleCodeUds diagnosticTroubleCodeUds =
            helper.getDiagnosticEventsToTroubleCodeUdsMap().get(diagnosticEvent);
    if (diagnosticTroubleCodeUds != null && diagnosticTroubleCodeUds.getDtcProps() != null) {
      DCtxt freezeFrameRecNumClass =
              diagTroubleCodePrpsToFFRecNumClass.get(diagnosticTroubleCodeUds.getDtcProps());
      if (freezeFrameRecNumClass != null) {
        RefHelper.addRefWithCtr(demEventParameter, "DemFreezeFrameRecNumClassRef", freezeFrameRecNumClass);
      }
    }
  }

  /**
   * Written only when the props flag the record count as valid; a trouble code without props adds
   * nothing.
   */
  private void configureDemMaxNumberFreezeFrameRecords(IDiagnosticEvent diagnosticEvent,
          DCtxt demEventParameter) {
    IDiagnosticTroubleCodeUds diagnosticTroubleCodeUds =
            helper.getDiagnosticEventsToTroubleCodeUdsMap().get(diagnosticEvent);
    if (diagnosticTroubleCodeUds != null && diagnosticTroubleCodeUds.getDtcProps() != null &&
            diagnosticTroubleCodeUds.getDtcProps().isMaxNumberFreezeFrameRecordsValid()) {
      demEventParameter.var.nsAddInt("INTEGER", "DemMaxNumberFreezeFrameRecords",
              diagnosticTroubleCodeUds.getDtcProps().getMaxNumberFreezeFrameRecords());
    }
  }

  /**
   * Resolved like the record-number class, through a separate map that is also keyed by
   * trouble-code props.
   */
  private void configureDemExtendedDataClassRef(IDiagnosticEvent diagnosticEvent,
          DCtxt demEventParameter) {
    IDiagnosticTroubleCodeUds diagnosticTroubleCodeUds =
            helper.getDiagnosticEventsToTroubleCodeUdsMap().get(diagnosticEvent);
    if (diagnosticTroubleCodeUds != null && diagnosticTroubleCodeUds.getDtcProps() != null) {
      DCtxt extendedDataClass =
              diagTroubleCodePropsToExtendedDataClass.get(diagnosticTroubleCodeUds.getDtcProps());
      if (extendedDataClass != null) {
        RefHelper.addRefWithCtr(demEventParameter, "DemExtendedDataClassRef", extendedDataClass);
      }
    }
  }

  /**
   * The callback container comes first, then the event class; both are placed directly under the
   * DemEventParameter.
   */
  private void createSubContainersForDemEventParameter(IDiagnosticEvent diagnosticEvent,
      DCtxt demEventParameter) {
    createDemCallbackClearEventAllowed(diagnosticEvent, demEventParameter);
    createDemEventClass(diagnosticEvent, demEventParameter);

  }

  /**
   * Adds an empty callback container only for REQUIRESCALLBACKEXECUTION; an invalid flag or any
   * other clear-allowed value adds nothing, and the validity test runs first so
   * getEventClearAllowed is read only when valid.
   */
  private void createDemCallbackClearEventAllowed(IDiagnosticEvent diagnosticEvent,
      DCtxt demEventParameter) {
    if (diagnosticEvent.isEventClearAllowedValid() && diagnosticEvent.getEventClearAllowed()
        .equals(DiagnosticEventClearAllowedEnum.REQUIRESCALLBACKEXECUTION)) {
      demEventParameter.ctr.nsAddCtr("IDENTIFIABLE", "DemCallbackClearEventAllowed");

    }
  }

  /**
   * The event class container is always created, even when every nested value turns out to be
   * missing.
   */
  private void createDemEventClass(IDiagnosticEvent diagnosticEvent, DCtxt demEventParameter) {
    DCtxt demEventClass = demEventParameter.ctr.nsAddCtr("IDENTIFIABLE", "DemEventClass");
    configureDemEventClassParameters(diagnosticEvent, demEventClass);
    createDemDebounceAlgorithmClass(diagnosticEvent, demEventClass);
    createDemIndicatorAttribute(diagnosticEvent, demEventClass);
  }

  /**
   * Of these steps only significance and destination report a status when their value is missing;
   * all other values are optional and skipped quietly.
   */
  private void configureDemEventClassParameters(IDiagnosticEvent diagnosticEvent,
      DCtxt demEventClass) {
    configureDemFFPrestorageSupported(diagnosticEvent, demEventClass);
    configureDemAgingAllowed(diagnosticEvent, demEventClass);
    configureDemEventFailureCycleCounterThreshold(diagnosticEvent, demEventClass);
    // Condition group and operation cycle are looked up in the helper's maps by event; a null
    // result is passed on and handled by the null checks in the called methods.
    configureDemEnableConditionGroupRef(
        helper.getEnableConditionGroupToDiagnosticEventsMap().get(diagnosticEvent), demEventClass);
    configureDemOperationCycleRef(
        helper.getDiagnosticEventsToDiagnosticOperationCycleMap().get(diagnosticEvent),
        demEventClass);
    configureDemDemAgingCycleCounterThreshold(diagnosticEvent, demEventClass);
    configureDemEventSignificance(diagnosticEvent, demEventClass);
    configureDemEventDestination(diagnosticEvent, demEventClass);
    configureDemAgingCycleRef(diagnosticEvent, demEventClass);
    configureDemEventPriority(diagnosticEvent, demEventClass);
  }

  /**
   * The value comes from the UDS trouble code's props, or from its enclosing OBD code's props when
   * the UDS props give none. A null or non-enum result adds a DEM_EVENT_SIGNIFICANCE status and no
   * value.
   */
  private void configureDemEventSignificance(IDiagnosticEvent diagnosticEvent,
      DCtxt demEventClass) {

    DiagnosticSignificanceEnum significance = null;
    Object obtainedParameter = obtainRequiredParameterFromTroubleCodeProps(diagnosticEvent,
        DEM_EVENT_SIGNIFICANCE);
    if (obtainedParameter instanceof DiagnosticSignificanceEnum) {
      significance = (DiagnosticSignificanceEnum) obtainedParameter;
    }

    if (significance != null) {
      String string = DIAGNOSTIC_EVENT_SIGNIFICANCE.get(significance);
      demEventClass.var.nsAddValue("ENUMERATION", "DemEventSignificance", string);
    } else {
      addStatus(DemModelTransformerOperationStatus
          .DEM_EVENT_SIGNIFICANCE(diagnosticEvent.getShortName()));

    }
  }

  /**
   * Uses the first memory destination found when iterating the props' destination set, so with
   * several destinations the result depends on that set's order. A null, empty or unrecognised
   * destination adds a DEM_EVENT_DESTINATION status instead of a value.
   */
  private void configureDemEventDestination(IDiagnosticEvent diagnosticEvent, DCtxt demEventClass) {

    Object obtainedParameter = obtainRequiredParameterFromTroubleCodeProps(diagnosticEvent,
        DEM_EVENT_DESTINATION);
    IDiagnosticMemoryDestination memoryDestination = null;
    if (obtainedParameter instanceof Set<?>) {
      for (Object iterableElement : (Set<?>) obtainedParameter) {
        if (iterableElement instanceof IDiagnosticMemoryDestination) {
          memoryDestination = (IDiagnosticMemoryDestination) iterableElement;
          break;
        }
      }
    }
    // A null destination fails every instanceof test in getMemoryDestinationParameter and so gives
    // null here.
    String memoryDestinationValue = getMemoryDestinationParameter(memoryDestination);
    if (memoryDestinationValue != null) {
      demEventClass.var.nsAddValue("ENUMERATION", "DemEventDestination", memoryDestinationValue);
    } else {
      addStatus(DemModelTransformerOperationStatus
          .DEM_EVENT_DESTINATION(diagnosticEvent.getShortName()));
    }
  }

  /**
   * The OBD fallback runs only when the UDS props give null. For destinations, props that return a
   * non-null collection, even an empty one, stop the fallback. With no UDS trouble code, a
   * DIAGNOSTIC_TROUBLE_CODE_UDS_IS_MISSING status is added and null returned; since significance
   * and destination both call this, such an event reports it twice.
   */
  private Object obtainRequiredParameterFromTroubleCodeProps(IDiagnosticEvent diagnosticEvent,
      String requiredParameterName) {
    Map<IDiagnosticEvent, IDiagnosticTroubleCodeUds> diagnosticEventsToTroubleCodeUdsMap =
        helper.getDiagnosticEventsToTroubleCodeUdsMap();
    IDiagnosticTroubleCodeUds iDiagnosticTroubleCodeUds =
        diagnosticEventsToTroubleCodeUdsMap.get(diagnosticEvent);
    IDiagnosticTroubleCodeProps dtcProps;
    Object requiredParameter = null;
    if (iDiagnosticTroubleCodeUds != null) {
      dtcProps = iDiagnosticTroubleCodeUds.getDtcProps();
      requiredParameter = getRequiredParameter(requiredParameterName, dtcProps);
      if (requiredParameter == null) {
        // fall back to the props of the OBD trouble code containing this UDS trouble code
        Map<IDiagnosticTroubleCodeObd, Set<IDiagnosticTroubleCodeUds>>
                diagnosticTroubleCodeObdToTroubleCodeUds =
                        helper.getDiagnosticTroubleCodeObdToTroubleCodeUds();
        // Searches every OBD trouble code for one whose UDS set contains this code; no match
        // leaves the parameter null.
        IDiagnosticTroubleCodeObd troubleCodeObd = getTroubleCodeObdFromTroubleCodeUds(
            diagnosticTroubleCodeObdToTroubleCodeUds, iDiagnosticTroubleCodeUds);
        if (troubleCodeObd != null) {
          dtcProps = troubleCodeObd.getDtcProps();
          requiredParameter = getRequiredParameter(requiredParameterName, dtcProps);
        }
      }
    } else {
      addStatus(DemModelTransformerOperationStatus
          .DIAGNOSTIC_TROUBLE_CODE_UDS_IS_MISSING(diagnosticEvent.getShortName()));
    }
    return requiredParameter;
  }

  /**
   * Dispatches on the selector string; an unknown selector returns null. Significance is taken
   * only when the props mark it valid, while destinations are taken from any non-null props.
   */
  private Object getRequiredParameter(String requiredParameterName,
      IDiagnosticTroubleCodeProps dtcProps) {
    Object requiredParameter = null;
    if (requiredParameterName.equals(DEM_EVENT_SIGNIFICANCE)) {
      if (dtcProps != null && dtcProps.isSignificanceValid()) {
        requiredParameter = dtcProps.getSignificance();
      }
    } else if (requiredParameterName.equals(DEM_EVENT_DESTINATION)) {
      if (dtcProps != null) {
        requiredParameter = dtcProps.getMemoryDestinations();
      }
    }
    return requiredParameter;
  }

  /**
   * Returns the first key, in the map's iteration order, whose set contains the UDS code, or null
   * when none does; a UDS code listed under several OBD codes resolves to whichever comes first.
   */
  private IDiagnosticTroubleCodeObd getTroubleCodeObdFromTroubleCodeUds(
          Map<IDiagnosticTroubleCodeObd, Set<IDiagnosticTroubleCodeUds>> diagnosticTroubleCodeObdToTroubleCodeUds,
          IDiagnosticTroubleCodeUds iDiagnosticTroubleCodeUds) {
    Set<Map.Entry<IDiagnosticTroubleCodeObd, Set<IDiagnosticTroubleCodeUds>>> entrySet =
        diagnosticTroubleCodeObdToTroubleCodeUds.entrySet();
    for (Map.Entry<IDiagnosticTroubleCodeObd, Set<IDiagnosticTroubleCodeUds>> entry : entrySet) {
      Set<IDiagnosticTroubleCodeUds> value = entry.getValue();
      if (value.contains(iDiagnosticTroubleCodeUds)) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * The threshold is derived by SystemModelAdaptor from the aging object linked to the event and
   * is written only if present.
   */
  private void configureDemDemAgingCycleCounterThreshold(IDiagnosticEvent diagnosticEvent,
      DCtxt demEventClass) {
    Map<IDiagnosticEvent, IDiagnosticAging> diagnosticEventsToDiagnosticAgingMap =
        helper.getDiagnosticEventsToDiagnosticAgingMap();
    IDiagnosticAging diagAging = diagnosticEventsToDiagnosticAgingMap.get(diagnosticEvent);
    if (diagAging != null) {
      Optional<Long> optThreshold = SystemModelAdaptor.getThreshold(diagAging);
      if (optThreshold.isPresent()) {
        demEventClass.var.nsAddInt("INTEGER", "DemAgingCycleCounterThreshold", optThreshold.get());
      }
    }

  }

  /**
   * containsKey is used rather than a null check, so a key present in the aging-cycle map wins
   * even if it maps to null, and the operation-cycle map is consulted only when the key is absent.
   */
  private void configureDemAgingCycleRef(IDiagnosticEvent diagnosticEvent, DCtxt demEventClass) {
    IDiagnosticOperationCycle iDiagnosticAgingCycle =
        helper.getDiagnosticEventsToDiagnosticAgingCycleMap().get(diagnosticEvent);
    DCtxt dCycle = diagnosticAgingCycleToDCtxtMap.containsKey(iDiagnosticAgingCycle)
        ? diagnosticAgingCycleToDCtxtMap.get(iDiagnosticAgingCycle)
        : operationCycleToDCtxtMap.get(iDiagnosticAgingCycle);
    if (dCycle != null) {
      RefHelper.addRefWithCtr(demEventClass, "DemAgingCycleRef", dCycle);
    }
  }

  /**
   * Priority is read only from the UDS trouble code's props; unlike significance and destination,
   * there is no OBD fallback.
   */
  private void configureDemEventPriority(IDiagnosticEvent diagnosticEvent, DCtxt demEventClass) {
    IDiagnosticTroubleCodeUds troubleCodeUds =
            helper.getDiagnosticEventsToTroubleCodeUdsMap().get(diagnosticEvent);
    if (troubleCodeUds != null) {
      IDiagnosticTroubleCodeProps dtcProps = troubleCodeUds.getDtcProps();
      if (dtcProps != null) {
        Optional<Long> optDtcPropsPrio = SystemModelAdaptor.getPriority(dtcProps);
        if (optDtcPropsPrio.isPresent()) {
          demEventClass.var.nsAddInt("INTEGER", "DemEventPriority", optDtcPropsPrio.get());
        }
      }
    }
  }

  /**
   * Written only when the event marks its prestorage flag valid.
   */
  private void configureDemFFPrestorageSupported(IDiagnosticEvent diagnosticEvent,
      DCtxt demEventClass) {
    if (diagnosticEvent.isPrestorageFreezeFrameValid()) {
      demEventClass.var.nsAddBool("BOOLEAN", "DemFFPrestorageSupported",
          diagnosticEvent.getPrestorageFreezeFrame());
    }

  }

  /**
   * Written only when the event marks its aging flag valid.
   */
  private void configureDemAgingAllowed(IDiagnosticEvent diagnosticEvent, DCtxt demEventClass) {
    if (diagnosticEvent.isAgingAllowedValid()) {
      demEventClass.var.nsAddBool("BOOLEAN", "DemAgingAllowed", diagnosticEvent.getAgingAllowed());
    }

  }

  /**
   * Present only when the adaptor can derive a threshold from the event.
   */
  private void configureDemEventFailureCycleCounterThreshold(IDiagnosticEvent diagnosticEvent,
      DCtxt demEventClass) {

    Optional<Long> optEventFailureCycleCounterThreshold =
        SystemModelAdaptor.getEventFailureCycleCounterThreshold(diagnosticEvent);
    if (optEventFailureCycleCounterThreshold.isPresent()) {
      demEventClass.var.nsAddInt("INTEGER", "DemEventFailureCycleCounterThreshold",
          optEventFailureCycleCounterThreshold.get());
    }

  }

  /**
   * Either a null group or a group without a built container skips the reference.
   */
  private void configureDemEnableConditionGroupRef(
      IDiagnosticEnableConditionGroup diagnosticEnableConditionGroup, DCtxt demEventClass) {
    if (diagnosticEnableConditionGroup != null) {
      DCtxt demEnableConditionGroup = enableConditionGroupToDCtxtMap.get(diagnosticEnableConditionGroup);
      if (demEnableConditionGroup != null) {
        RefHelper.addRefWithCtr(demEventClass, "DemEnableConditionGroupRef", demEnableConditionGroup);
      }
    }

  }

  /**
   * Resolved only through the operation-cycle map; the aging-cycle map is not consulted here.
   */
  private void configureDemOperationCycleRef(IDiagnosticOperationCycle cycle, DCtxt demEventClass) {
    if (cycle != null) {
      DCtxt demOperationCycle = operationCycleToDCtxtMap.get(cycle);
      if (demOperationCycle != null) {
        RefHelper.addRefWithCtr(demEventClass, "DemOperationCycleRef", demOperationCycle);
      }
    }

  }

  /**
   * Chooses one algorithm kind by type test in the order monitor-internal, counter-based,
   * time-based; a type that matches none of these adds no container. The counter and time cases
   * also set their support flag, which stays set for all later events.
   */
  private void createDemDebounceAlgorithmClass(IDiagnosticEvent diagnosticEvent, DCtxt eventClass) {
    IDiagnosticDebounceAlgorithmProps diagnosticDebounceAlgorithmProps =
            helper.getDebounceAlgorithmPropsToDiagnosticEventsMap().get(diagnosticEvent);
    if (diagnosticDebounceAlgorithmProps != null &&
            diagnosticDebounceAlgorithmProps.getDebounceAlgorithm() != null) {
      IDiagEventDebounceAlgorithm debounceAlgorithm =
              diagnosticDebounceAlgorithmProps.getDebounceAlgorithm();
      if (debounceAlgorithm instanceof IDiagEventDebounceMonitorInternal) {
        // Monitor-internal gets an empty container with no parameters.
        addDemDebounceAlgorithmCtr(eventClass, "DemDebounceMonitorInternal");
      } else if (debounceAlgorithm instanceof IDiagEventDebounceCounterBased) {
        DCtxt demDebounceCounterBased =
                addDemDebounceAlgorithmCtr(eventClass, "DemDebounceCounterBased");
        configureDemDebounceCounterBasedParameters(debounceAlgorithm,
                diagnosticDebounceAlgorithmProps, demDebounceCounterBased);
        isDebounceCounterBasedSupportPossible = true;
      } else if (debounceAlgorithm instanceof IDiagEventDebounceTimeBased) {
        DCtxt demDebounceTimeBase = addDemDebounceAlgorithmCtr(eventClass, "DemDebounceTimeBase");
        configureDemDebounceTimeBaseParameters(debounceAlgorithm, demDebounceTimeBase);
        isDebounceTimeBasedSupportPossible = true;
      }
    }
  }

  /**
   * Each call adds a DemDebounceAlgorithmClass choice under the event class and returns the
   * algorithm container created inside that choice.
   */
  private DCtxt addDemDebounceAlgorithmCtr(DCtxt parent, String type) {
    DCtxt chc = parent.chc.nsAddChc("IDENTIFIABLE", "DemDebounceAlgorithmClass",
            "DemDebounceAlgorithmClass");
    return chc.ctr.nsAddCtr("IDENTIFIABLE", type);
  }

  /**
   * The cast relies on the caller's instanceof test. Each optional value becomes a parameter only
   * when present; DemDebounceCounterStorage and DemDebounceBehavior are read from the algorithm
   * props, the rest from the algorithm itself.
   */
  private void configureDemDebounceCounterBasedParameters(
          IDiagEventDebounceAlgorithm debounceAlgorithm,
          IDiagnosticDebounceAlgorithmProps diagDebounceAlgorithmProps,
          DCtxt demDebounceCounterBased) {
    IDiagEventDebounceCounterBased diagEventDebounceCounterBased =
            (IDiagEventDebounceCounterBased) debounceAlgorithm;
    configureOptLongValue(SystemModelAdaptor.getCounterDecrementStepSize(
            diagEventDebounceCounterBased), "DemDebounceCounterDecrementStepSize",
            demDebounceCounterBased);
    configureOptLongValue(SystemModelAdaptor.getCounterFailedThreshold(
            diagEventDebounceCounterBased), "DemDebounceCounterFailedThreshold",
            demDebounceCounterBased);
    configureOptLongValue(SystemModelAdaptor.getCounterIncrementStepSize(
            diagEventDebounceCounterBased), "DemDebounceCounterIncrementStepSize",
            demDebounceCounterBased);
    configureOptBooleanValue(SystemModelAdaptor.getCounterJumpDown(
            diagEventDebounceCounterBased), "DemDebounceCounterJumpDown",
            demDebounceCounterBased);
    configureOptLongValue(SystemModelAdaptor.getCounterJumpDownValue(
            diagEventDebounceCounterBased), "DemDebounceCounterJumpDownValue",
            demDebounceCounterBased);
    configureOptBooleanValue(SystemModelAdaptor.getCounterJumpUp(
            diagEventDebounceCounterBased), "DemDebounceCounterJumpUp",
            demDebounceCounterBased);
    configureOptLongValue(SystemModelAdaptor.getCounterJumpUpValue(
            diagEventDebounceCounterBased), "DemDebounceCounterJumpUpValue",
            demDebounceCounterBased);
    configureOptLongValue(SystemModelAdaptor.getCounterPassedThreshold(
            diagEventDebounceCounterBased), "DemDebounceCounterPassedThreshold",
            demDebounceCounterBased);
    configureOptBooleanValue(SystemModelAdaptor.getDebounceCounterStorage(
            diagDebounceAlgorithmProps), "DemDebounceCounterStorage", demDebounceCounterBased);
    // Only RESET and FREEZE have entries; when the lookup finds none, DemDebounceBehavior is left
    // out.
    String debounceBehavior = DEBOUNCEBEHAVIOR_MAP.get(
            SystemModelAdaptor.getDebounceBehavior(diagDebounceAlgorithmProps));
    if (debounceBehavior != null) {
      demDebounceCounterBased.var.nsAddValue("ENUMERATION", "DemDebounceBehavior", debounceBehavior);
    }
  }

  /**
   * The cast relies on the caller's instanceof test; both thresholds are written as FLOAT
   * parameters only when present.
   */
  private void configureDemDebounceTimeBaseParameters(IDiagEventDebounceAlgorithm debounceAlgorithm,
          DCtxt demDebounceTimeBase) {
    IDiagEventDebounceTimeBased diagEventDebounceTimeBased =
            (IDiagEventDebounceTimeBased) debounceAlgorithm;
    configureOptDoubleValue(SystemModelAdaptor.getTimeFailedThreshold(
            diagEventDebounceTimeBased), "DemDebounceTimeFailedThreshold", demDebounceTimeBase);
    configureOptDoubleValue(SystemModelAdaptor.getTimePassedThreshold(
            diagEventDebounceTimeBased), "DemDebounceTimePassedThreshold", demDebounceTimeBase);
  }

  /**
   * An empty Optional adds nothing; the long, boolean and double variants pass the INTEGER,
   * BOOLEAN and FLOAT type tags respectively.
   */
  private void configureOptLongValue(Optional<Long> val, String parameterName,
          DCtxt parentContainer) {
    if (val.isPresent()) {
      parentContainer.var.nsAddInt("INTEGER", parameterName, val.get());
    }
  }

  private void configureOptBooleanValue(Optional<Boolean> val, String parameterName,
          DCtxt parentContainer) {
    if (val.isPresent()) {
      parentContainer.var.nsAddBool("BOOLEAN", parameterName, val.get());
    }
  }

  private void configureOptDoubleValue(Optional<Double> val, String parameterName,
      DCtxt parentContainer) {
    if (val.isPresent()) {
      parentContainer.var.nsAddFloat("FLOAT", parameterName, val.get());
    }
  }

  /**
   * The attribute list is always created, even when the event has no valid connected indicators;
   * each valid indicator adds one child named by its short name, in the order the
   * connected-indicators map returns its values.
   */
  private void createDemIndicatorAttribute(IDiagnosticEvent diagnosticEvent, DCtxt demEventClass) {
    DCtxt demIndicatorAttributeList = demEventClass.ctr.nsAddCtrLst("DemIndicatorAttribute");
    for (IDiagnosticConnectedIndicator connectedIndicator : diagnosticEvent.getConnectedIndicators()
        .values()) {
      if (connectedIndicator.isIndicatorValid()) {
        DCtxt demIndicatorAttribute = demIndicatorAttributeList.ctr
            .nsAddCtr("IDENTIFIABLE", connectedIndicator.getShortName());
        configureDemIndicatorAtributeParameters(connectedIndicator, demIndicatorAttribute);
      }

    }
  }

  /**
   * Behavior, healing cycle reference, indicator reference and healing threshold are each optional
   * and written independently.
   */
  private void configureDemIndicatorAtributeParameters(
      IDiagnosticConnectedIndicator connectedIndicator, DCtxt demIndicatorAttribute) {
    configureDiagnosticConnectedIndicatorBehavior(connectedIndicator, demIndicatorAttribute);
    configureDemIndicatorHealingCycleRef(connectedIndicator, demIndicatorAttribute);
    configureDemIndicatorRef(connectedIndicator, demIndicatorAttribute);
    configureDemIndicatorHealingCycleCounterThreshold(connectedIndicator, demIndicatorAttribute);
  }

  /**
   * Requires both a valid behavior flag and an entry in the behavior table before a value is
   * written.
   */
  private void configureDiagnosticConnectedIndicatorBehavior(
      IDiagnosticConnectedIndicator connectedIndicator, DCtxt demIndicatorAttribute) {
    if (connectedIndicator.isBehaviorValid()) {
      String value = DIAG_CONNECTED_INDICATOR_BEHAVIOUR.get(connectedIndicator.getBehavior());
      if (value != null) {
        demIndicatorAttribute.var.nsAddValue("ENUMERATION", "DemIndicatorBehaviour", value);
      }

    }
  }

  /**
   * The healing cycle resolves only through the operation-cycle map, not the aging-cycle map.
   */
  private void configureDemIndicatorHealingCycleRef(IDiagnosticConnectedIndicator connectedIndicator,
      DCtxt demIndicatorAttribute) {
    IDiagnosticOperationCycle healingCycle = connectedIndicator.getHealingCycle();
    if (healingCycle != null) {
      DCtxt operationCycle = operationCycleToDCtxtMap.get(healingCycle);
      if (operationCycle != null) {
        RefHelper.addRefWithCtr(demIndicatorAttribute, "DemIndicatorHealingCycleRef", operationCycle);
      }
    }
  }

  private void configureDemIndicatorRef(IDiagnosticConnectedIndicator connectedIndicator,
      DCtxt demIndicatorAttribute) {
    IDiagnosticIndicator diagnosticIndicator = connectedIndicator.getIndicator();
    if (diagnosticIndicator != null) {
      DCtxt demIndicator = diagnosticIndicatorToDCtxtMap.get(diagnosticIndicator);
      if (demIndicator != null) {
        RefHelper.addRefWithCtr(demIndicatorAttribute, "DemIndicatorRef", demIndicator);
      }
    }
  }

  /**
   * The threshold is read from the referenced indicator rather than from the connection, so every
   * event pointing to one indicator gets the same value.
   */
  private void configureDemIndicatorHealingCycleCounterThreshold(
      IDiagnosticConnectedIndicator connectedIndicator, DCtxt demIndicatorAttribute) {
    IDiagnosticIndicator diagnosticIndicator = connectedIndicator.getIndicator();
    if (diagnosticIndicator != null) {
      Optional<Long> optHealingCycleCounterThreshold =
          SystemModelAdaptor.getHealingCycleCounterThreshold(diagnosticIndicator);
      if (optHealingCycleCounterThreshold.isPresent()) {
        demIndicatorAttribute.var.nsAddInt("INTEGER", "DemIndicatorHealingCycleCounterThreshold",
            optHealingCycleCounterThreshold.get());
      }
    }
  }

  /**
   * Reflects only events processed so far; it is false before doRun.
   */
  public boolean isDebounceCounterBasedSupportPossible() {
    return isDebounceCounterBasedSupportPossible;
  }

  public boolean isDebounceTimeBasedSupportPossible() {
    return isDebounceTimeBasedSupportPossible;
  }

  /**
   * Tests user-defined first, then primary, then mirror, so an object implementing several of
   * these types takes the first match; null or any other type returns null.
   */
  private static String getMemoryDestinationParameter(
      IDiagnosticMemoryDestination memoryDestination) {
    String ret = null;
    if (memoryDestination instanceof IDiagnosticMemoryDestinationUserDefined) {
      ret = DEM_DTC_ORIGIN_SECONDARY_MEMORY;
    } else if (memoryDestination instanceof IDiagnosticMemoryDestinationPrimary) {
      ret = DEM_DTC_ORIGIN_PRIMARY_MEMORY;
    } else if (memoryDestination instanceof IDiagnosticMemoryDestinationMirror) {
      ret = DEM_DTC_ORIGIN_MIRROR_MEMORY;
    }
    return ret;
  }
}
