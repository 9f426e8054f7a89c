/*
 * Builds the FiM function-identifier and inhibition configuration containers from the diagnostic
 * extract held by the FiMHelper. configureInhibitionContainers first creates one container per
 * function identifier, then writes a Dem event reference into each caller-supplied event
 * container, and last creates the inhibition configurations that refer back to the function
 * identifier containers, so that order must be kept. For each inhibit source the inhibiting event
 * or event group is resolved, first through the inhibit-source-event mappings and otherwise
 * through the source's own alias event or alias event group. Problems are not thrown but added to
 * the shared APIOperationStatus.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.asr40.FiMTransformer;
import lorlara.tresos.configurators.internal.generated.operationstatus.FiMModelTransformerOperationStatus;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.DiagnosticInhibitionMaskEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimAliasEventGroupMapping;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFimEventGroup;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFunctionIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFunctionIdentifierInhibit;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticFunctionInhibitSource;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim.IDiagnosticInhibitSourceEventMapping;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is a helper for the FiM module.
 */
public class DiagnosticFimInhibitionHandler {

	/**
	 * Names of the FiM parameters, choices and choice values written into the data model.
	 */
	private static final String FIM_INH_CHOICE_SUM_REF = "FiMInhChoiceSumRef";
	private static final String FIM_INPUT_SUM_EVENT_REF = "FiMInputSumEventRef";
	private static final String FIM_INH_REF_CHOICE = "FiMInhRefChoice";
	private static final String FIM_INH_CHOICE_DEM_REF = "FiMInhChoiceDemRef";
	/**
	 * Built once per class load. It maps DiagnosticInhibitionMaskEnum constant names to FiM
	 * enumeration literals.
	 */
	private static final Map<String, String> TRANSFORMED_INHIBITION_MASK = instantiateTransformedInhibitionMask();

	private final FiMTransformer.MandatoryContainers mandatoryContainers;
	private final INameMangler nameMangler;
	private final APIOperationStatus status;
	private final FiMHelper helper;
	private final Map<String, String> optionsMap;
	/**
	 * Map from event group to container, supplied by the caller. It is read only when a sum
	 * reference is set, and a group missing from it leaves that sum reference container without a
	 * reference.
	 */
	private final Map<IDiagnosticFimEventGroup, DCtxt> diagEventGroupToDCtxtMap;

	public DiagnosticFimInhibitionHandler(FiMTransformer.MandatoryContainers mandatoryContainers, INameMangler nameMangler,
			APIOperationStatus status, FiMHelper helper, Map<String, String> optionsMap,
			Map<IDiagnosticFimEventGroup, DCtxt> diagFimEventGroupToDCtxtMap) {
		this.mandatoryContainers = mandatoryContainers;
		this.nameMangler = nameMangler;
		this.status = status;
		this.helper = helper;
		this.optionsMap = optionsMap;
		this.diagEventGroupToDCtxtMap = diagFimEventGroupToDCtxtMap;
	}

	/**
	 * Configure the FiM inhibition containers.
	 */
	public void configureInhibitionContainers(Map<IDiagnosticEvent, DCtxt> diagEventToDCtxtMap) {

		// Create and store the container for the "DiagnosticFunctionIdentifier".
		final Map<IDiagnosticFunctionIdentifier, DCtxt> functionIdentifiersToDCtxtMap = createFunctionIdentifierContainers();

		// Set the DiagnosticEvent in the DiagnosticEvent container.
		configureDemEventRefsInFimEventContainers(diagEventToDCtxtMap);

		// Configure the DiagnosticFunctionIdentifierInhibit.
		configureInhibitionConfigurationList(functionIdentifiersToDCtxtMap);
	}

	/**
	 * Keys are enum constant names, so a constant not listed here makes the later lookup return
	 * null. For example, TESTED maps to FIM_TESTED.
	 */
	private static Map<String, String> instantiateTransformedInhibitionMask() {

		final LinkedHashMap<String, String> ret = new LinkedHashMap<>();
		ret.put("TESTEDANDFAILED", "FIM_TESTED_AND_FAILED");
		ret.put("TESTED", "FIM_TESTED");
		ret.put("NOTTESTED", "FIM_NOT_TESTED");
		ret.put("LASTFAILED", "FIM_LAST_FAILED");

		return ret;
	}

	private Map<IDiagnosticFunctionIdentifier, DCtxt> createFunctionIdentifierContainers() {

		final Map<IDiagnosticFunctionIdentifier, DCtxt> ret = new LinkedHashMap<>();

		// Creates one container per function identifier. With a mangled name "Fid1", the container
		// is named "DiagnosticFunctionIdentifier_Fid1".
		for (IDiagnosticFunctionIdentifier iDiagnosticFunctionIdentifier : helper.functionIdentifiers) {

			final DCtxt functionIdentifierCtr = mandatoryContainers.fimFIDLst.ctr.nsAddCtr("IDENTIFIABLE",
					"DiagnosticFunctionIdentifier_" + getMangledName(iDiagnosticFunctionIdentifier));
			// The returned map lets the inhibition configurations find their function identifier
			// container. Insertion order follows helper.functionIdentifiers.
			ret.put(iDiagnosticFunctionIdentifier, functionIdentifierCtr);
		}

		return ret;
	}

	/**
	 * @param entity IEntity
	 * @return the mangled name
	 */
	private String getMangledName(IEntity entity) {
		return nameMangler.getMangledName(entity);
	}

	/**
	 * @param apiOperationStatus APIOperationStatus
	 */
	private void addStatus(APIOperationStatus apiOperationStatus) {
		status.addStatus(apiOperationStatus);
	}

	/**
	 * Calculate the reference to the Dem container for the DiagnosticEvent.
	 * 
	 * @param diagEvent
	 * @return the reference to the Dem container for the DiagnosticEvent
	 */
	private String getRefToDemEventContainer(IDiagnosticEvent diagEvent) {

		final String nameMangledDem = getMangledName(diagEvent);
		// The path is the configured Dem path plus "/DemConfigSet/" plus the event's mangled name.
		// With path P and mangled name "EvA", it gives "P/DemConfigSet/EvA".
		return RefHelper.getConfigPath("Dem", optionsMap) + "/DemConfigSet/" + nameMangledDem;
	}

	/**
	 * Set the DiagnosticEvent in the DiagnosticEvent container.
	 * 
	 * @param diagEventToDCtxtMap
	 */
	private void configureDemEventRefsInFimEventContainers(Map<IDiagnosticEvent, DCtxt> diagEventToDCtxtMap) {

		for (final Map.Entry<IDiagnosticEvent, DCtxt> diagEventAndDCtxt : diagEventToDCtxtMap.entrySet()) {
			final String refToDiagEventInDem = getRefToDemEventContainer(diagEventAndDCtxt.getKey());
			// Each caller-supplied event container gets a FiMInputSumEventRef pointing at its Dem
			// event.
			RefHelper.addRefWithValue(diagEventAndDCtxt.getValue(), FIM_INPUT_SUM_EVENT_REF, refToDiagEventInDem);
		}
	}

	/*
	 * Creates one inhibition configuration container per inhibit source of each DiagnosticFunctionIdentifierInhibit.
	 */
	private void configureInhibitionConfigurationList(Map<IDiagnosticFunctionIdentifier, DCtxt> functionIdentifiersToDCtxtMap) {

		for (final IDiagnosticFunctionIdentifierInhibit iDiagnosticFunctionIdentifierInhibit : helper.functionIdentifierInhibits) {

			// Obtain the DCtxt of the DiagnosticFunctionIdentifier.
			final IDiagnosticFunctionIdentifier functionIdentifierFromInhibition = iDiagnosticFunctionIdentifierInhibit.getFunctionIdentifier();
			// This is null when the inhibit's function identifier is not in
			// helper.functionIdentifiers. The FiMInhFunctionIdRef is then left out.
			final DCtxt functionIdentifierCtr = functionIdentifiersToDCtxtMap.get(functionIdentifierFromInhibition);

			final Collection<? extends IDiagnosticFunctionInhibitSource> iDiagnosticFunctionInhibitSourceList = iDiagnosticFunctionIdentifierInhibit.getInhibitSources()
					.values();
			final String fimInhibitionConfigName = getMangledName(iDiagnosticFunctionIdentifierInhibit);

			for (final IDiagnosticFunctionInhibitSource iDiagnosticFunctionInhibitSource : iDiagnosticFunctionInhibitSourceList) {

				// A single source keeps the plain inhibit name. With more sources each name gets a
				// suffix: inhibit "Inh1" with sources "S1" and "S2" yields "Inh1_S1" and
				// "Inh1_S2". An inhibit with no sources creates no container.
				final String fimInhibitionContainerName = iDiagnosticFunctionInhibitSourceList.size() <= 1 ? fimInhibitionConfigName
						: fimInhibitionConfigName + '_' + iDiagnosticFunctionInhibitSource.getValidShortName();

				final DCtxt fimInhibitionConfig = mandatoryContainers.fiMInhibitionConfigurationLst.ctr.nsAddCtr("IDENTIFIABLE",
						"DiagnosticFunctionIdentifierInhibit_" + fimInhibitionContainerName);

				// Each source gets its own FiMInhEventId and its own copy of the inhibit's mask
				// and function identifier reference.
				getMappingsFromInhibitionSource(fimInhibitionConfig, iDiagnosticFunctionInhibitSource);

				// Set the inhibitionMask.
				configureFunctionIdentifierInhibition(iDiagnosticFunctionIdentifierInhibit.getInhibitionMask(), fimInhibitionConfig, functionIdentifierCtr);
			}
		}
	}

	/**
	 * Resolves the inhibiting element through the mapping search. When no mapping matches, or the
	 * match names neither event nor group, it falls back to the source's own alias event or group.
	 */
	private void getMappingsFromInhibitionSource(DCtxt fimInhibitionConfig, IDiagnosticFunctionInhibitSource funcInhibitSrc) {

		// get mapping
		final Pair<IDiagnosticFimEventGroup, IDiagnosticEvent> fimEventGroupAndDiagEvent = getFimEventGroupAndDiagnosticEventForFunctionInhibitSource(funcInhibitSrc);

		if (fimEventGroupAndDiagEvent != null) {

			final IDiagnosticFimEventGroup actualEventGroup = fimEventGroupAndDiagEvent.getFirst();
			final IDiagnosticEvent actualDiagnosticEvent = fimEventGroupAndDiagEvent.getLast();

			// A mapping that carries neither an event group nor an event is reported as
			// ONLY_INHIBITION. The source's own event or group is then used instead.
			if (fimEventGroupAndDiagEvent.getFirst() == null && fimEventGroupAndDiagEvent.getLast() == null) {
				// Set ONLY INHIBITION.
				addStatus(FiMModelTransformerOperationStatus.ONLY_INHIBITION(funcInhibitSrc.getShortName()));

				createAndConfigureFiMInhEventId(fimInhibitionConfig, funcInhibitSrc);
			} else {
				// At least one of the two is non-null here. If the event is set, it wins over the
				// group.
				createAndConfigureFiMInhibition(fimInhibitionConfig, actualDiagnosticEvent, actualEventGroup);
			}
		} else {
			// no mapping => configure FiMInhEventId.
			createAndConfigureFiMInhEventId(fimInhibitionConfig, funcInhibitSrc);
		}
	}

	/**
	 * Get the mapping from the context of the DiagnosticInhibitSourceEventMapping(s).
	 * 
	 * @param funcInhibitSrc
	 * @return the event group and the diagnostic event of the matching mapping, or null if no mapping was found.
	 */
	private Pair<IDiagnosticFimEventGroup, IDiagnosticEvent> getFimEventGroupAndDiagnosticEventForFunctionInhibitSource(IDiagnosticFunctionInhibitSource funcInhibitSrc) {

		// The first mapping whose inhibition source equals the given source wins, and the loop
		// stops there. Each visited mapping without an inhibition source adds
		// NO_MAPPING_INHIBITION. Because this runs once per inhibit source, the same mapping can
		// be reported more than once.
		Pair<IDiagnosticFimEventGroup, IDiagnosticEvent> ret = null;

		for (final IDiagnosticInhibitSourceEventMapping iDiagnosticInhibitSourceEventMapping : helper.inhibitSourceEventMappings) {

			final IDiagnosticFunctionInhibitSource funcInhibitSrcFromInhSrcEventMapping = iDiagnosticInhibitSourceEventMapping.getInhibitionSource();

			if (funcInhibitSrcFromInhSrcEventMapping == null) {
				final APIOperationStatus operationStatus = FiMModelTransformerOperationStatus.NO_MAPPING_INHIBITION(iDiagnosticInhibitSourceEventMapping.getShortName());
				addStatus(operationStatus);
			} else {
				if (funcInhibitSrc.equals(funcInhibitSrcFromInhSrcEventMapping)) {
					// mapping was found.
					ret = new Pair<>(iDiagnosticInhibitSourceEventMapping.getEventGroup(), iDiagnosticInhibitSourceEventMapping.getDiagnosticEvent());
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Used when no mapping gave an event or group. The alias event is resolved by the helper, and
	 * the alias group through helper.fimAliasEventGroupMappings.
	 */
	private void createAndConfigureFiMInhEventId(DCtxt fimInhibitionConfig, IDiagnosticFunctionInhibitSource funcInhibitSrc) {

		// A direct DiagnosticEvent reference is preferred over an event group.
		final IDiagnosticEvent actualEvent = helper.getDiagnosticEventOfAliasEvent(funcInhibitSrc.getEvent());

		final IDiagnosticFimEventGroup actualEventGroup = getActualEventGroup(funcInhibitSrc);

		// With nothing to refer to, a FiMInhEventId with an empty Dem reference choice is still
		// created, and NO_CONFIGURATION is reported with the inhibit and source names.
		if (actualEvent == null && actualEventGroup == null) {
			final DCtxt fimEventId = fimInhibitionConfig.ctr.nsAddCtr("IDENTIFIABLE", "FiMInhEventId");
			createFimInhibitionChoiceDemFiMInhChoiceDemRef(fimEventId);

			addStatus(FiMModelTransformerOperationStatus.NO_CONFIGURATION(funcInhibitSrc.getDiagnosticFunctionIdentifierInhibit().getShortName(), funcInhibitSrc.getShortName()));
		} else {
			createAndConfigureFiMInhibition(fimInhibitionConfig, actualEvent, actualEventGroup);
		}
	}

	private void createAndConfigureFiMInhibition(DCtxt fimInhibitionConfig, IDiagnosticEvent actualEvent, IDiagnosticFimEventGroup actualEventGroup) {

		// The event wins over the group. The event becomes a FiMInhEventRef path to its Dem
		// container, otherwise the group becomes a FiMInhSumRef.
		final DCtxt fimInhibitionEventIdCtr = fimInhibitionConfig.ctr.nsAddCtr("IDENTIFIABLE", "FiMInhEventId");

		if (actualEvent != null) {
			final DCtxt fimInhCoiceDemRef = createFimInhibitionChoiceDemFiMInhChoiceDemRef(fimInhibitionEventIdCtr);
			RefHelper.addRefWithValue(fimInhCoiceDemRef, "FiMInhEventRef", getRefToDemEventContainer(actualEvent));
		} else {
			setFiMInhSumRef(actualEventGroup, fimInhibitionEventIdCtr);
		}
	}

	private DCtxt createFimInhibitionChoiceDemFiMInhChoiceDemRef(DCtxt fimEventId) {

		// Selects the Dem reference value of the FiMInhRefChoice. It then adds the container of
		// the same name, which receives the event reference.
		final DCtxt fimInhRef = fimEventId.chc.nsAddChc("IDENTIFIABLE", FIM_INH_REF_CHOICE, FIM_INH_CHOICE_DEM_REF);

		return fimInhRef.ctr.nsAddCtr("IDENTIFIABLE", FIM_INH_CHOICE_DEM_REF);
	}

	private void setFiMInhSumRef(IDiagnosticFimEventGroup actualEventGroup, DCtxt fimEventId) {

		// Same choice pattern as the Dem variant, but selecting and creating the sum reference
		// container.
		final DCtxt fimRefChoice = fimEventId.chc.nsAddChc("IDENTIFIABLE", FIM_INH_REF_CHOICE, FIM_INH_CHOICE_SUM_REF);
		final DCtxt fimSumRef = fimRefChoice.ctr.nsAddCtr("IDENTIFIABLE", FIM_INH_CHOICE_SUM_REF);

		final DCtxt eventGroupCtr = diagEventGroupToDCtxtMap.get(actualEventGroup);

		// add IDiagnosticFimEventGroup ctr to FiMInhSumRef
		if (eventGroupCtr != null) {
			// Skipped when the group has no container in the caller's map. The choice container
			// then stays without a reference.
			fimSumRef.ref.nsAddRef("REFERENCE", "FiMInhSumRef", eventGroupCtr);
		}
	}

	/**
	 * Returns the actual group of the first alias mapping whose alias equals the source's alias
	 * group. It returns null when the source has no alias group or no mapping matches.
	 */
	private IDiagnosticFimEventGroup getActualEventGroup(IDiagnosticFunctionInhibitSource funcInhibitSrc) {

		IDiagnosticFimEventGroup actualEventGroup = null;
		final IDiagnosticFimAliasEventGroup aliasEventGroup = funcInhibitSrc.getEventGroup();

		if (aliasEventGroup != null) {
			for (final IDiagnosticFimAliasEventGroupMapping iDiagnosticFimAliasEventGroupMapping : helper.fimAliasEventGroupMappings) {

				if (aliasEventGroup.equals(iDiagnosticFimAliasEventGroupMapping.getAliasEvent())) {
					actualEventGroup = iDiagnosticFimAliasEventGroupMapping.getActualEvent();
					break;
				}
			}
		}

		return actualEventGroup;
	}

	/**
	 * Configure the {@link DiagnosticInhibitionMaskEnum}.
	 * 
	 * @param inhibitionMask
	 * @param fimInhibitionConfig
	 * @param functionIdentifierCtr
	 */
	private void configureFunctionIdentifierInhibition(DiagnosticInhibitionMaskEnum inhibitionMask, DCtxt fimInhibitionConfig, DCtxt functionIdentifierCtr) {

		// A null mask writes an empty string. A constant missing from the mask map yields null
		// from the lookup.
		final String inhibitionMaskValue = inhibitionMask != null ? TRANSFORMED_INHIBITION_MASK.get(inhibitionMask.name()) : "";
		fimInhibitionConfig.var.nsAddValue("ENUMERATION", "FiMInhInhibitionMask", inhibitionMaskValue);

		// Set the reference to the FIM functionIdentifierCtr.
		if (functionIdentifierCtr != null) {
			fimInhibitionConfig.ref.nsAddRef("REFERENCE", "FiMInhFunctionIdRef", functionIdentifierCtr);
		}
	}
}
