/*
 * Gathers the diagnostic elements that belong to one ECU, sorts them by type into
 * insertion-ordered sets, and builds event-keyed lookup maps that later code reads through the
 * getters. All the work runs in the constructor. It walks every element of every contribution set
 * found for the ECU, files each element by type and records the mapping elements. It then runs two
 * passes that need the complete scan: the aging lookup and the master/slave resolution. The
 * getters return the fields themselves, so the caller and this object share one collection, and a
 * change by either is seen by both.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticaging.IDiagnosticAging;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticcondition.IDiagnosticEnableCondition;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticconditiongroup.IDiagnosticEnableConditionGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticdebouncingalgorithm.IDiagnosticDebounceAlgorithmProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticConnectedIndicator;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticindicator.IDiagnosticIndicator;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticmapping.IDiagnosticEventToDebounceAlgorithmMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticmapping.IDiagnosticEventToEnableConditionGroupMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticmapping.IDiagnosticEventToOperationCycleMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticmapping.IDiagnosticEventToTroubleCodeUdsMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticmapping.IDiagnosticTroubleCodeUdsToTroubleCodeObdMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle.IDiagnosticOperationCycle;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeObd;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeUds;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.DiagnosticObdSupportEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticContributionSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticEcuInstanceProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticDemProvidedDataMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Collect all necessary information for project DEM specific data for a specific ECU
 */
public class DemCommonElementHelper {

	/**
	 * LinkedHashSet keeps the order in which elements are met across all contribution sets and
	 * drops repeats by equals, so an element listed in two sets appears once.
	 */
	private Set<IDiagnosticTroubleCodeUds> troubleCodeUdss = new LinkedHashSet<>();
	private Set<IDiagnosticDemProvidedDataMapping> diagnosticDemProvidedDataMapping = new LinkedHashSet<>();

	private Set<IDiagnosticTroubleCodeGroup> diagnosticTroubleCodeGroups = new LinkedHashSet<>();
	private Set<IDiagnosticTroubleCodeProps> troubleCodeProps = new LinkedHashSet<>();
	private Set<IDiagnosticEnableCondition> diagnosticEnableConditions = new LinkedHashSet<>();
	private Set<IDiagnosticEnableConditionGroup> diagnosticEnableConditionGroups = new LinkedHashSet<>();
	private Set<IDiagnosticIndicator> diagnosticIndicators = new LinkedHashSet<>();
	private Set<IDiagnosticOperationCycle> diagnosticOperationCycles = new LinkedHashSet<>();
	private Set<IDiagnosticAging> diagnosticAgings = new LinkedHashSet<>();
	private Set<IDiagnosticEvent> diagnosticEvents = new LinkedHashSet<>();
	private Set<IDiagnosticTroubleCodeObd> diagnosticTroubleCodeObd = new LinkedHashSet<>();
	/**
	 * Keyed by event, even though the name reads the other way; if two mappings name the same
	 * event, the later one replaces the earlier.
	 */
	private Map<IDiagnosticEvent, IDiagnosticDebounceAlgorithmProps> debounceAlgorithmPropsToDiagnosticEventsMap = new LinkedHashMap<>();
	private Map<IDiagnosticEvent, IDiagnosticEnableConditionGroup> enableConditionGroupToDiagnosticEventsMap = new LinkedHashMap<>();
	private Map<IDiagnosticEvent, IDiagnosticOperationCycle> diagnosticEventToDiagnosticOperationCycleMap = new LinkedHashMap<>();
	private Map<IDiagnosticEvent, IDiagnosticTroubleCodeUds> diagnosticEventToTroubleCodeUdsMap = new LinkedHashMap<>();
	/**
	 * Each OBD code maps to every UDS code linked to it. Several UDS-to-OBD mappings for one OBD
	 * code build up one shared set.
	 */
	private Map<IDiagnosticTroubleCodeObd, Set<IDiagnosticTroubleCodeUds>> troubleCodeObdToDiagnosticTroubleCodeUds = new LinkedHashMap<>();
	/**
	 * Filled during the scan, as each event is met; the aging maps below are filled only after the
	 * scan.
	 */
	private Map<IDiagnosticEvent, Set<IDiagnosticOperationCycle>> diagnosticEventsToDiagnosticHealingCyclesMap = new LinkedHashMap<>();
	private Map<IDiagnosticEvent, IDiagnosticAging> diagnosticEventsToDiagnosticAgingMap = new LinkedHashMap<>();
	/**
	 * An event can have an entry in the aging map without one here, when its aging has no aging
	 * cycle.
	 */
	private Map<IDiagnosticEvent, IDiagnosticOperationCycle> diagnosticEventsToDiagnosticAgingCycleMap = new LinkedHashMap<>();

	/**
	 * Holds the first props element whose ECU set contains this ECU; stays null when none does.
	 */
	private IDiagnosticEcuInstanceProps ecuInstanceProps = null;

	/**
	 * Static and built once when the class loads, so every helper returns this same map instance.
	 * Only three enum constants have entries; a get for any other constant returns null.
	 */
	private static final Map<DiagnosticObdSupportEnum, String> DIAGNOSTIC_OBD_SUPPORT_TO_OBD_SUPPORT_KIND_MAP = getObdSupportKindMap();

	/**
	 * Raw master/slave mapping elements are held here during the scan and resolved into
	 * masterToSlaveEventMap afterwards.
	 */
	private Set<IDiagnosticCommonElement> diagnosticMasterToSlaveEventMappings = new LinkedHashSet<>();
	private Map<IDiagnosticEvent, Set<IDiagnosticEvent>> masterToSlaveEventMap = new LinkedHashMap<>();

	/**
	 * Builds the fixed lookup from OBD support kind to its configuration string, in insertion
	 * order.
	 */
	private static Map<DiagnosticObdSupportEnum, String> getObdSupportKindMap() {
		Map<DiagnosticObdSupportEnum, String> ret = new LinkedHashMap<>();
		ret.put(DiagnosticObdSupportEnum.MASTERECU, "DEM_OBD_MASTER_ECU");
		ret.put(DiagnosticObdSupportEnum.PRIMARYECU, "DEM_OBD_PRIMARY_ECU");
		ret.put(DiagnosticObdSupportEnum.SECONDARYECU, "DEM_OBD_DEP_SEC_ECU");
		return ret;
	}

	/**
	 * @param ecuInstance
	 *            {@link IEcuInstance}
	 */
	public DemCommonElementHelper(IEcuInstance ecuInstance) {
		// Every collection is completely filled by the time construction returns; no later call
		// adds to them.
		collectDEMElements(ecuInstance);
	}

	/**
	 * Scans each element once, in three independent checks: the provided-data and ECU-props
	 * checks, then a type chain for plain elements, then a second chain for mapping elements. It
	 * finishes with the two passes that depend on the full scan.
	 */
	private void collectDEMElements(final IEcuInstance ecuInstance) {
		Collection<? extends IDiagnosticContributionSet> dcs = DiagnosticInfoCollector.getDiagnosticContributionSetsOfEcu(ecuInstance);
		for (IDiagnosticContributionSet ds : dcs) {
			for (IDiagnosticCommonElement commonElement : SystemModelAdaptor.getElements(ds)) {

				// This check is separate from the chains below, so an element that is also another
				// type is filed here and there as well.
				if (commonElement instanceof IDiagnosticDemProvidedDataMapping) {
					diagnosticDemProvidedDataMapping.add((IDiagnosticDemProvidedDataMapping) commonElement);
				}

				// The null test skips the check once a match is found. If two props elements both
				// list this ECU, the one met first in iteration order wins.
				if (ecuInstanceProps == null && commonElement instanceof IDiagnosticEcuInstanceProps) {
					Set<? extends IEcuInstance> ecuInstances = ((IDiagnosticEcuInstanceProps) commonElement).getEcuInstances();
					if (ecuInstances.contains(ecuInstance)) {
						ecuInstanceProps = (IDiagnosticEcuInstanceProps) commonElement;
					}
				}

				// In this else-if chain an element that implements several of these interfaces
				// lands only in the first matching set, so reordering the branches changes where
				// such an element goes.
				if (commonElement instanceof IDiagnosticTroubleCodeUds) {
					troubleCodeUdss.add((IDiagnosticTroubleCodeUds) commonElement);
				} else if (commonElement instanceof IDiagnosticTroubleCodeGroup) {
					diagnosticTroubleCodeGroups.add((IDiagnosticTroubleCodeGroup) commonElement);
				} else if (commonElement instanceof IDiagnosticEnableCondition) {
					diagnosticEnableConditions.add((IDiagnosticEnableCondition) commonElement);
				} else if (commonElement instanceof IDiagnosticEnableConditionGroup) {
					diagnosticEnableConditionGroups.add((IDiagnosticEnableConditionGroup) commonElement);
				} else if (commonElement instanceof IDiagnosticIndicator) {
					diagnosticIndicators.add((IDiagnosticIndicator) commonElement);
				} else if (commonElement instanceof IDiagnosticOperationCycle) {
					// operation Cycles
					diagnosticOperationCycles.add((IDiagnosticOperationCycle) commonElement);
				} else if (commonElement instanceof IDiagnosticAging) {
					diagnosticAgings.add((IDiagnosticAging) commonElement);
				} else if (commonElement instanceof IDiagnosticTroubleCodeProps) {
					troubleCodeProps.add((IDiagnosticTroubleCodeProps) commonElement);
				} else if (commonElement instanceof IDiagnosticEvent) {
					// Healing cycles depend only on the event's own indicators, so they can be
					// mapped right away, before the other elements are seen.
					IDiagnosticEvent diagnosticEvent = (IDiagnosticEvent) commonElement;
					diagnosticEvents.add(diagnosticEvent);
					// map events to healing cycles
					mapDiagnosticEventToHealingCycles(diagnosticEvent);
				} else if (commonElement instanceof IDiagnosticTroubleCodeObd) {
					diagnosticTroubleCodeObd.add((IDiagnosticTroubleCodeObd) commonElement);
				}
				// mappings between other elements (must be last)
				if (commonElement instanceof IDiagnosticEventToDebounceAlgorithmMapping) {
					IDiagnosticEventToDebounceAlgorithmMapping eventToDebounceAlgorithmMapping = (IDiagnosticEventToDebounceAlgorithmMapping) commonElement;
					IDiagnosticDebounceAlgorithmProps debounceAlgorithmProps = eventToDebounceAlgorithmMapping.getDebounceAlgorithm();
					IDiagnosticEvent diagnosticEvent = eventToDebounceAlgorithmMapping.getDiagnosticEvent();
					if (diagnosticEvent != null && debounceAlgorithmProps != null) {
						debounceAlgorithmPropsToDiagnosticEventsMap.put(diagnosticEvent, debounceAlgorithmProps);
					}
				} else if (commonElement instanceof IDiagnosticEventToEnableConditionGroupMapping) {
					IDiagnosticEventToEnableConditionGroupMapping eventToEnableConditionGroupMapping = (IDiagnosticEventToEnableConditionGroupMapping) commonElement;
					IDiagnosticEnableConditionGroup enableConditionGroup = eventToEnableConditionGroupMapping.getEnableConditionGroup();
					IDiagnosticEvent diagnosticEvent = eventToEnableConditionGroupMapping.getDiagnosticEvent();
					if (diagnosticEvent != null && enableConditionGroup != null) {
						enableConditionGroupToDiagnosticEventsMap.put(diagnosticEvent, enableConditionGroup);
					}
				} else if (commonElement instanceof IDiagnosticEventToOperationCycleMapping) {
					IDiagnosticEventToOperationCycleMapping diagnosticEventToOperationCycleMapping = (IDiagnosticEventToOperationCycleMapping) commonElement;
					IDiagnosticOperationCycle operationCycle = diagnosticEventToOperationCycleMapping.getOperationCycle();
					IDiagnosticEvent diagnosticEvent = diagnosticEventToOperationCycleMapping.getDiagnosticEvent();
					if (diagnosticEvent != null && operationCycle != null) {
						diagnosticEventToDiagnosticOperationCycleMap.put(diagnosticEvent, operationCycle);
					}
				} else if (commonElement instanceof IDiagnosticEventToTroubleCodeUdsMapping) {
					IDiagnosticEventToTroubleCodeUdsMapping diagnosticEventToTroubleCodeUdsMapping = (IDiagnosticEventToTroubleCodeUdsMapping) commonElement;
					IDiagnosticTroubleCodeUds troubleCodeUds = diagnosticEventToTroubleCodeUdsMapping.getTroubleCodeUds();
					IDiagnosticEvent diagnosticEvent = diagnosticEventToTroubleCodeUdsMapping.getDiagnosticEvent();
					if (diagnosticEvent != null && troubleCodeUds != null) {
						diagnosticEventToTroubleCodeUdsMap.put(diagnosticEvent, troubleCodeUds);
					}
				} else if (commonElement instanceof IDiagnosticTroubleCodeUdsToTroubleCodeObdMapping) {
					IDiagnosticTroubleCodeUdsToTroubleCodeObdMapping troubleCodeUdsToObdMapping = (IDiagnosticTroubleCodeUdsToTroubleCodeObdMapping) commonElement;
					IDiagnosticTroubleCodeUds troubleCodeUds = troubleCodeUdsToObdMapping.getTroubleCodeUds();
					IDiagnosticTroubleCodeObd troubleCodeObd = troubleCodeUdsToObdMapping.getTroubleCodeObd();
					if (troubleCodeObd != null && troubleCodeUds != null) {
						// Example: the mappings U1→O and U2→O give O→{U1, U2}. The first creates
						// the set, and the second adds to the set already stored. The put back
						// stores the same set again.
						if (troubleCodeObdToDiagnosticTroubleCodeUds.containsKey(troubleCodeObd)) {
							Set<IDiagnosticTroubleCodeUds> troubleCodesUds = troubleCodeObdToDiagnosticTroubleCodeUds.get(troubleCodeObd);
							troubleCodesUds.add(troubleCodeUds);
							troubleCodeObdToDiagnosticTroubleCodeUds.put(troubleCodeObd, troubleCodesUds);
						} else {
							Set<IDiagnosticTroubleCodeUds> troubleCodesUds = new LinkedHashSet<>();
							troubleCodesUds.add(troubleCodeUds);
							troubleCodeObdToDiagnosticTroubleCodeUds.put(troubleCodeObd, troubleCodesUds);
						}
					}
				} else if (SystemModelAdaptor.DIAGNOSTIC_MASTER_TO_SLAVE_ELEMENT_MAPPING_CLASS != null && 
						SystemModelAdaptor.DIAGNOSTIC_MASTER_TO_SLAVE_ELEMENT_MAPPING_CLASS.isAssignableFrom(commonElement.getClass())) {
					diagnosticMasterToSlaveEventMappings.add(commonElement);
				}
			}
		}
		// Must run after the loop, because it reads the event set and the event-to-UDS map. A
		// mapping or event found in a later contribution set would otherwise be missed.
		calculateMappingFromDiagnosticEventToDiagnosticAging();
		// Also runs last, because it resolves mapping elements buffered from all the sets.
		collectDiagnosticMasterToSlaveEventMappings();
	}

	/**
	 * Retrieve the needed information about diagnostic event master / slave relation
	 */
	private void collectDiagnosticMasterToSlaveEventMappings() {
		if (!diagnosticMasterToSlaveEventMappings.isEmpty()) {
			for (IDiagnosticCommonElement diagnosticMasterToSlaveEventMapping : diagnosticMasterToSlaveEventMappings) {
				// Reads the two event attributes by name from an element whose type is only known
				// at runtime.
				ParameterRetrieverAR44<IDiagnosticEvent> pr = new ParameterRetrieverAR44<>();
				// A missing attribute becomes null through orElse, and the check below then skips
				// the pair.
				IDiagnosticEvent masterEvent = pr.getAttribute(diagnosticMasterToSlaveEventMapping, "MasterEvent").orElse(null);
				IDiagnosticEvent slaveEvent = pr.getAttribute(diagnosticMasterToSlaveEventMapping, "SlaveEvent").orElse(null);
				if (masterEvent != null && slaveEvent != null) {
					// Example: the mappings M→S1 and M→S2 give M→{S1, S2}. A repeated slave is
					// dropped by the set.
					if (masterToSlaveEventMap.containsKey(masterEvent)) {
						masterToSlaveEventMap.get(masterEvent).add(slaveEvent);
					} else {
						Set<IDiagnosticEvent> slaveEvents = new LinkedHashSet<>();
						slaveEvents.add(slaveEvent);
						masterToSlaveEventMap.put(masterEvent, slaveEvents);
					}
				}
			}
		}
	}
	/**
	 * @return {@link #ecuInstanceProps}
	 */
	public IDiagnosticEcuInstanceProps getEcuInstanceProps() {
		// Null when no props element lists this ECU.
		return ecuInstanceProps;
	}

	/**
	 * Considers all connected indicators and gets all healing cycles to the passed diagnostic event
	 * 
	 * @param diagnosticEvent
	 */
	private void mapDiagnosticEventToHealingCycles(IDiagnosticEvent diagnosticEvent) {
		// Only the values of the connected-indicator map are used; their keys play no part.
		Collection<? extends IDiagnosticConnectedIndicator> values = diagnosticEvent.getConnectedIndicators().values();
		Set<IDiagnosticOperationCycle> healingCycles = new LinkedHashSet<>();
		for (IDiagnosticConnectedIndicator iDiagnosticConnectedIndicator : values) {
			IDiagnosticOperationCycle healingCycle = iDiagnosticConnectedIndicator.getHealingCycle();
			// Collecting into a set means that several indicators sharing one healing cycle give a
			// single entry.
			healingCycles.add(healingCycle);
		}
		// Events without connected indicators get no entry, so a lookup returns null rather than
		// an empty set.
		if (!healingCycles.isEmpty()) {
			diagnosticEventsToDiagnosticHealingCyclesMap.put(diagnosticEvent, healingCycles);
		}
	}

	/**
	 * calculates the map {@link #diagnosticEventsToDiagnosticAgingMap} and {@link #diagnosticEventsToDiagnosticAgingCycleMap}
	 */
	private void calculateMappingFromDiagnosticEventToDiagnosticAging() {
		// Iterates in event insertion order. An event with no UDS mapping, or whose UDS code has
		// invalid DTC props, gets no entry in either aging map.
		for (IDiagnosticEvent diagnosticEvent : diagnosticEvents) {
			IDiagnosticTroubleCodeUds diagnosticTroubleCodeUds = diagnosticEventToTroubleCodeUdsMap.get(diagnosticEvent);
			if (diagnosticTroubleCodeUds != null && diagnosticTroubleCodeUds.isDtcPropsValid()) {
				IDiagnosticTroubleCodeProps diagTroubleCodeProps = diagnosticTroubleCodeUds.getDtcProps();
				// The props are used only after their validity flag is checked, and the aging only
				// after its own flag is checked.
				if (diagTroubleCodeProps.isAgingValid()) {
					IDiagnosticAging diagAging = diagTroubleCodeProps.getAging();
					diagnosticEventsToDiagnosticAgingMap.put(diagnosticEvent, diagAging);
					// The aging cycle is optional. Without it, the event still keeps its aging
					// entry but gets no aging-cycle entry.
					Optional<IDiagnosticOperationCycle> optDiagnosticAgingCycle = SystemModelAdaptor.getAgingCycle(diagAging);
					if (optDiagnosticAgingCycle.isPresent()) {
						diagnosticEventsToDiagnosticAgingCycleMap.put(diagnosticEvent, optDiagnosticAgingCycle.get());
					}
				}
			}
		}
	}

	/**
	 * @return returns the collected {@link #troubleCodeUdss}
	 */
	public Set<IDiagnosticTroubleCodeUds> getTroubleCodeUdss() {
		// Holds the UDS trouble codes met as elements. Codes that appear only inside mappings are
		// not added here.
		return troubleCodeUdss;
	}

	/**
	 * @return returns the collected {@link #diagnosticDemProvidedDataMapping}
	 */
	public Set<IDiagnosticDemProvidedDataMapping> getDiagnosticDemProvidedDataMapping() {
		return diagnosticDemProvidedDataMapping;
	}

	/**
	 * @return returns the collected {@link #diagnosticTroubleCodeGroups}
	 */
	public Set<IDiagnosticTroubleCodeGroup> getDiagnosticTroubleCodeGroups() {
		return diagnosticTroubleCodeGroups;
	}

	/**
	 * @return returns the collected {@link #troubleCodeProps}
	 */
	public Set<IDiagnosticTroubleCodeProps> getTroubleCodeProps() {
		return troubleCodeProps;
	}

	/**
	 * @return returns the collected {@link #diagnosticEnableConditions}
	 */
	public Set<IDiagnosticEnableCondition> getDiagnosticEnableConditions() {
		return diagnosticEnableConditions;
	}

	/**
	 * @return returns the collected {@link #diagnosticEnableConditionGroups}
	 */
	public Set<IDiagnosticEnableConditionGroup> getDiagnosticEnableConditionGroups() {
		return diagnosticEnableConditionGroups;
	}

	/**
	 * @return returns the collected {@link #diagnosticIndicators}
	 */
	public Set<IDiagnosticIndicator> getDiagnosticIndicators() {
		return diagnosticIndicators;
	}

	/**
	 * @return returns the collected {@link #diagnosticOperationCycles}
	 */
	public Set<IDiagnosticOperationCycle> getDiagnosticOperationCycles() {
		// Holds operation cycles met as elements, not those reached only through event mappings or
		// healing cycles.
		return diagnosticOperationCycles;
	}

	/**
	 * @return returns the collected {@link #diagnosticAgings}
	 */
	public Set<IDiagnosticAging> getDiagnosticAgings() {
		return diagnosticAgings;
	}

	/**
	 * @return returns the collected {@link #diagnosticTroubleCodeObd}
	 */
	public Set<IDiagnosticTroubleCodeObd> getDiagnosticTroubleCodeObd() {
		return diagnosticTroubleCodeObd;
	}

	/**
	 * @return returns the collected {@link #diagnosticEvents}
	 */
	public Set<IDiagnosticEvent> getDiagnosticEvents() {
		// Holds the events of this ECU's contribution sets in scan order; the event-keyed maps are
		// built from these and from the mappings.
		return diagnosticEvents;
	}

	/**
	 * @return returns the collected {@link #debounceAlgorithmPropsToDiagnosticEventsMap}
	 */
	public Map<IDiagnosticEvent, IDiagnosticDebounceAlgorithmProps> getDebounceAlgorithmPropsToDiagnosticEventsMap() {
		// Keyed by event; each event maps to the props of its last debounce mapping.
		return debounceAlgorithmPropsToDiagnosticEventsMap;
	}

	/**
	 * @return returns the collected {@link #enableConditionGroupToDiagnosticEventsMap}
	 */
	public Map<IDiagnosticEvent, IDiagnosticEnableConditionGroup> getEnableConditionGroupToDiagnosticEventsMap() {
		return enableConditionGroupToDiagnosticEventsMap;
	}

	/**
	 * @return returns the collected {@link #diagnosticEventToDiagnosticOperationCycleMap}
	 */
	public Map<IDiagnosticEvent, IDiagnosticOperationCycle> getDiagnosticEventsToDiagnosticOperationCycleMap() {
		// One cycle per event; a later mapping for the same event replaces the earlier one.
		return diagnosticEventToDiagnosticOperationCycleMap;
	}

	/**
	 * @return returns the collected {@link #diagnosticEventToTroubleCodeUdsMap}
	 */
	public Map<IDiagnosticEvent, IDiagnosticTroubleCodeUds> getDiagnosticEventsToTroubleCodeUdsMap() {
		return diagnosticEventToTroubleCodeUdsMap;
	}

	/**
	 * @return returns the collected {@link #troubleCodeObdToDiagnosticTroubleCodeUds}
	 */
	public Map<IDiagnosticTroubleCodeObd, Set<IDiagnosticTroubleCodeUds>> getDiagnosticTroubleCodeObdToTroubleCodeUds() {
		// Each value set holds every UDS code mapped to that OBD code, in mapping order.
		return troubleCodeObdToDiagnosticTroubleCodeUds;
	}

	/**
	 * @return {@link #diagnosticEventsToDiagnosticAgingCycleMap}
	 */
	public Map<IDiagnosticEvent, IDiagnosticOperationCycle> getDiagnosticEventsToDiagnosticAgingCycleMap() {
		// Contains only events whose aging has a cycle, so it can be a subset of the aging map's
		// keys.
		return diagnosticEventsToDiagnosticAgingCycleMap;
	}

	/**
	 * @return {@link #diagnosticEventsToDiagnosticAgingMap}
	 */
	public Map<IDiagnosticEvent, IDiagnosticAging> getDiagnosticEventsToDiagnosticAgingMap() {
		return diagnosticEventsToDiagnosticAgingMap;
	}

	/**
	 * @return {@link #diagnosticEventsToDiagnosticHealingCyclesMap}
	 */
	public Map<IDiagnosticEvent, Set<IDiagnosticOperationCycle>> getDiagnosticEventsToDiagnosticHealingCyclesMap() {
		// Contains only events that have at least one connected indicator.
		return diagnosticEventsToDiagnosticHealingCyclesMap;
	}

	/**
	 * @return {@link #DIAGNOSTIC_OBD_SUPPORT_TO_OBD_SUPPORT_KIND_MAP}
	 */
	public Map<DiagnosticObdSupportEnum, String> getDiagnosticObdSupportToObdSupportKindMap() {
		// Returns the shared static map, so a change made through it affects every instance.
		return DIAGNOSTIC_OBD_SUPPORT_TO_OBD_SUPPORT_KIND_MAP;
	}

	/**
	 * @return {@link #masterToSlaveEventMap}
	 */
	public Map<IDiagnosticEvent, Set<IDiagnosticEvent>> getMasterToSlaveEventMap() {
		// Empty when the mapping class is unavailable, or when no mapping had both a master and a
		// slave event.
		return masterToSlaveEventMap;
	}
}
