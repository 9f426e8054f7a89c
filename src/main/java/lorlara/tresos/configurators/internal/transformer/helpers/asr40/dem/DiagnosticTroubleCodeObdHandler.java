/*
 * Writes OBD data for each OBD trouble code into the Dem configuration. For an OBD code mapped to
 * UDS codes, each UDS code is looked up among the event mappings. When one is found, the event's
 * DemEventClass container and the existing UDS DTC container are located by short name. The PTO
 * flag, readiness group, OBD DTC and 3-byte value are then written into them. Otherwise a new DTC
 * container named after the OBD code is created and filled directly. The two container fields are
 * state shared by getMappingsAndConfigure and doRun, so the former must set them before the latter
 * reads them.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.DemModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeObd;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeUds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/*
 * Helper class to creates an Arxml Diagnostic trouble Code in dem configuration
 *
 *
 */
public class DiagnosticTroubleCodeObdHandler extends AbstractCommonElementHandler {

	private final DCtxt demDtcClass;
	private final DCtxt demConfigClass;

	private final Set<IDiagnosticTroubleCodeObd> diagTroubleCodeObd;
	/**
	 * Keyed by OBD code; a missing key sends doRun down the path with no UDS code.
	 */
	private final Map<IDiagnosticTroubleCodeObd, Set<IDiagnosticTroubleCodeUds>> troubleCodeObdToDiagnosticTroubleCodeUds;
	/**
	 * Maps each event to its UDS code, so lookups here search by value.
	 */
	private final Map<IDiagnosticEvent, IDiagnosticTroubleCodeUds> troubleCodeUdsToDiagnosticEventsMap;

	/**
	 * Allowed readiness group strings; any other value from the adaptor is not written.
	 */
	private static final Set<String> DIAGNOSTIC_OBD_READINESSGROUP_VALUES = getEventOBDReadinessGroupMap();

	private static Set<String> getEventOBDReadinessGroupMap() {
		Set<String> ret = new HashSet<>();
		ret.add("DEM_OBD_RDY_AC");
		ret.add("DEM_OBD_RDY_BOOSTPR");
		ret.add("DEM_OBD_RDY_CAT");
		ret.add("DEM_OBD_RDY_CMPRCMPT");
		ret.add("DEM_OBD_RDY_CSER");
		ret.add("DEM_OBD_RDY_DOR");
		ret.add("DEM_OBD_RDY_ECS");
		ret.add("DEM_OBD_RDY_EGR");
		ret.add("DEM_OBD_RDY_EGSENS");
		ret.add("DEM_OBD_RDY_EVAP");
		ret.add("DEM_OBD_RDY_FLSYS");
		ret.add("DEM_OBD_RDY_FLSYS_NONCONT");
		ret.add("DEM_OBD_RDY_GPF");
		ret.add("DEM_OBD_RDY_HCCAT");
		ret.add("DEM_OBD_RDY_HTCAT");
		ret.add("DEM_OBD_RDY_MISF");
		ret.add("DEM_OBD_RDY_NONE");
		ret.add("DEM_OBD_RDY_NOXADSORB");
		ret.add("DEM_OBD_RDY_NOXCAT");
		ret.add("DEM_OBD_RDY_O2SENS");
		ret.add("DEM_OBD_RDY_O2SENSHT");
		ret.add("DEM_OBD_RDY_OTHER");
		ret.add("DEM_OBD_RDY_PCV");
		ret.add("DEM_OBD_RDY_PMFLT");
		ret.add("DEM_OBD_RDY_SECAIR");
		ret.add("DEM_OBD_RDY_VVT");

		return ret;
	}

	/**
	 * Assigned by getMappingsAndConfigure; doRun reads it only after a call that returned true,
	 * and every such call assigns both this field and demEventClass.
	 */
	private DCtxt demTroubleCodeUds;
	private DCtxt demEventClass;

	public DiagnosticTroubleCodeObdHandler(INameMangler nameMangler, APIOperationStatus status,
			Set<IDiagnosticTroubleCodeObd> diagTroubleCodeObd, DCtxt demDtcClass, DCtxt demConfigClass,
			Map<IDiagnosticTroubleCodeObd, Set<IDiagnosticTroubleCodeUds>> troubleCodeObdToDiagnosticTroubleCodeUdsMap,
			Map<IDiagnosticEvent, IDiagnosticTroubleCodeUds> troubleCodeUdsToDiagnosticEventsMap) {
		super(nameMangler, status);
		this.diagTroubleCodeObd = diagTroubleCodeObd;
		this.demDtcClass = demDtcClass;
		this.demConfigClass = demConfigClass;
		this.troubleCodeObdToDiagnosticTroubleCodeUds = troubleCodeObdToDiagnosticTroubleCodeUdsMap;
		this.troubleCodeUdsToDiagnosticEventsMap = troubleCodeUdsToDiagnosticEventsMap;

	}

	/**
	 * Walks DemEventParameter, then the event's mangled short name, then DemEventClass under the
	 * config class; it returns null as soon as any step is missing.
	 */
	public DCtxt getDemEventClassContainer(IDiagnosticEvent iDiagnosticEvent) {

		DCtxt ret = null;
		final DCtxt demEventParameter = getChildByShortName(this.demConfigClass, "DemEventParameter");
		if (demEventParameter != null) {
			final DCtxt diagnosticEvent = getChildByShortName(demEventParameter, this.getShortName(iDiagnosticEvent));
			if (diagnosticEvent != null) {
				ret = getChildByShortName(diagnosticEvent, "DemEventClass");
			}
		}

		return ret;
	}

	private boolean getMappingsAndConfigure(IDiagnosticTroubleCodeObd iDiagnosticTroubleCodeObd,
			IDiagnosticTroubleCodeUds iDiagnosticTroubleCodeUds, List<String> configuredTroubleCodeUdsCtrNames) {

		boolean configure = false;
		// A UDS code that appears as a value in the event map takes the event path, which is the
		// only path that returns true.
		boolean containsUds = this.troubleCodeUdsToDiagnosticEventsMap.containsValue(iDiagnosticTroubleCodeUds);
		if (containsUds) {
			// If several events share this UDS code, only the one picked by findAny is configured.
			Optional<IDiagnosticEvent> optDiagnosticEventKey = this.troubleCodeUdsToDiagnosticEventsMap.entrySet()
					.stream().filter(map -> iDiagnosticTroubleCodeUds.equals(map.getValue())).map(map -> map.getKey())
					.findAny();
			if (optDiagnosticEventKey.isPresent()) {
				IDiagnosticEvent iDiagnosticEvent = optDiagnosticEventKey.get();
				this.demEventClass = this.getDemEventClassContainer(iDiagnosticEvent);

				// The UDS container is expected to exist already under the DTC class; a lookup
				// miss leaves the field null, which doRun reports as a status.
				this.demTroubleCodeUds = getChildByShortName(this.demDtcClass,
						this.getShortName(iDiagnosticTroubleCodeUds));
				configure = true;

			}
		} else {

			// Without an event mapping, the OBD code gets its own container named after it. The
			// name list stops duplicates, e.g. an OBD code mapped to two unmapped UDS codes
			// creates one container, not two.
			final String shortName = this.getShortName(iDiagnosticTroubleCodeObd);
			if (!configuredTroubleCodeUdsCtrNames.contains(shortName)) {
				configuredTroubleCodeUdsCtrNames.add(shortName);
				this.demTroubleCodeUds = this.demDtcClass.ctr.nsAddCtr("IDENTIFIABLE", shortName);

				Optional<Long> optObdDTCValue = SystemModelAdaptor.getObdDTCValue(iDiagnosticTroubleCodeObd);
				if (optObdDTCValue.isPresent()) {
					this.demTroubleCodeUds.var.nsAddInt("INTEGER", "DemObdDTC",
							optObdDTCValue.get());
				}

				Optional<Long> optObdDTCValue3Byte = SystemModelAdaptor.getObdDTCValue3Byte(iDiagnosticTroubleCodeObd);
				if (optObdDTCValue3Byte.isPresent()) {
					this.demTroubleCodeUds.var.nsAddInt("INTEGER", "DemDtcValue3Byte",
							optObdDTCValue3Byte.get());
				}

			}
		}
		// On the else path the values are written here, so returning false tells doRun there is
		// nothing left to do.
		return configure;
	}

	@Override
	public void doRun() {

		// Shared across all OBD codes in this pass to track container names created on the
		// unmapped path.
		final List<String> configuredTroubleCodeUdsCtrNames = new ArrayList<>();

		// Process each DTC OBD from System Model
		for (final IDiagnosticTroubleCodeObd iDiagnosticTroubleCodeObd : this.diagTroubleCodeObd) {

			final Set<IDiagnosticTroubleCodeUds> troubleCodeUdsList = this.troubleCodeObdToDiagnosticTroubleCodeUds
					.get(iDiagnosticTroubleCodeObd);

			if (troubleCodeUdsList != null) {

				// Process each Associated DTC UDS
				for (final IDiagnosticTroubleCodeUds iDiagnosticTroubleCodeUds : troubleCodeUdsList) {
					boolean configuring = this.getMappingsAndConfigure(iDiagnosticTroubleCodeObd,
							iDiagnosticTroubleCodeUds, configuredTroubleCodeUdsCtrNames);

					// True means both container fields were just set for this UDS code.
					if (configuring) {

						Optional<Boolean> optgetConsiderPtoStatus = SystemModelAdaptor
								.getConsiderPtoStatus(iDiagnosticTroubleCodeObd);
						// A missing event class is reported as a status and the PTO and readiness
						// values are dropped, but the DTC values below are still written.
						if (this.demEventClass != null) {
							if (optgetConsiderPtoStatus.isPresent()) {
								this.demEventClass.var.nsAddBool("BOOLEAN", "DemConsiderPtoStatus",
										optgetConsiderPtoStatus.get());
							}

							Optional<String> optObdReadinessGroup = SystemModelAdaptor
									.getEventObdReadinessGroup(iDiagnosticTroubleCodeObd);
							// The readiness group is written only if it is one of the allowed
							// strings, e.g. DEM_OBD_RDY_CAT is kept while an unknown string is
							// skipped with no status.
							if (optObdReadinessGroup.isPresent()
									&& (DIAGNOSTIC_OBD_READINESSGROUP_VALUES.contains(optObdReadinessGroup.get()))) {
								this.demEventClass.var.nsAddString("STRING", "DemEventOBDReadinessGroup",
										optObdReadinessGroup.get());
							}

						} else {
							this.addStatus(DemModelTransformerOperationStatus.UNABLE_TO_DETERMINE_DEM_CONTAINER(
									"DemEventClass", iDiagnosticTroubleCodeObd.getShortName()));
						}

						// A null UDS container is reported under the DemDTCClass name so the
						// missing container can be traced to this OBD code.
						if (this.demTroubleCodeUds != null) {
							Optional<Long> optObdDTCValue = SystemModelAdaptor.getObdDTCValue(iDiagnosticTroubleCodeObd);
							if (optObdDTCValue.isPresent()) {
								this.demTroubleCodeUds.var.nsAddInt("INTEGER", "DemObdDTC",
										optObdDTCValue.get());
							}
						} else {
							this.addStatus(DemModelTransformerOperationStatus.UNABLE_TO_DETERMINE_DEM_CONTAINER(
									"DemDTCClass", iDiagnosticTroubleCodeObd.getShortName()));
						}

						Optional<Long> optObdDTCValue3Byte = SystemModelAdaptor
								.getObdDTCValue3Byte(iDiagnosticTroubleCodeObd);
						// A missing container gets no second status here, since that case was
						// already reported above.
						if (optObdDTCValue3Byte.isPresent() && this.demTroubleCodeUds != null) {
							this.demTroubleCodeUds.var.nsAddInt("INTEGER", "DemDtcValue3Byte",
									optObdDTCValue3Byte.get());
						}

					}

				}
			} else {
				// Passes a null UDS code and a fresh name list, so this name check does not see
				// names added earlier in the pass; the return value is ignored.
				this.getMappingsAndConfigure(iDiagnosticTroubleCodeObd, null, new ArrayList<>());
			}
		}

	}

}
