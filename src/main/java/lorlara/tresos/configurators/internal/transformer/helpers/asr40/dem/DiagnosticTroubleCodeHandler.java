/*
 * Turns each UDS trouble code in the given set into a container under the DTC class DCtxt. It
 * copies the code's UDS value, functional unit, mapped severity and immediate NV storage flag into
 * that container, each only when present and valid. Every created container is recorded against
 * its source code, and that map is exposed afterwards, so it holds entries only once doRun has
 * run.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.DiagnosticUdsSeverityEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeUds;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Helper class to creates an Arxml Diagnostic trouble Code in dem configuration
 *
 *
 */
public class DiagnosticTroubleCodeHandler extends AbstractCommonElementHandler {

	private Set<IDiagnosticTroubleCodeUds> troubleCodeUdss;
	private DCtxt demDtcClass;
	/**
	 * Filled by doRun; it also serves as the record of which codes already have a container.
	 */
	private Map<IDiagnosticTroubleCodeUds, DCtxt> diagnosticTroubleCodesToDCtxtMap = new HashMap<>();
	private static final LinkedHashMap<Object, String> DIAG_UDS_SEVERITY = getSeverity();

	/**
	 * Maps each of the four severity enum values to its configuration string; any other value
	 * makes get return null, and the severity is then skipped.
	 */
	private static LinkedHashMap<Object, String> getSeverity() {
		LinkedHashMap<Object, String> ret = new LinkedHashMap<>();
		ret.put(DiagnosticUdsSeverityEnum.CHECKATNEXTHALT, "DEM_DTC_SEV_CHECK_AT_NEXT_HALT");
		ret.put(DiagnosticUdsSeverityEnum.IMMEDIATELY, "DEM_DTC_SEV_IMMEDIATELY");
		ret.put(DiagnosticUdsSeverityEnum.MAINTENANCEONLY, "DEM_DTC_SEV_MAINTENANCE_ONLY");
		ret.put(DiagnosticUdsSeverityEnum.NOSEVERITY, "DEM_DTC_SEV_NO_SEVERITY");
		return ret;

	}

	public DiagnosticTroubleCodeHandler(INameMangler nameMangler, APIOperationStatus status,
			Set<IDiagnosticTroubleCodeUds> troubleCodeUdss, DCtxt demDtcClass) {
		super(nameMangler, status);
		this.troubleCodeUdss = troubleCodeUdss;
		this.demDtcClass = demDtcClass;
	}

	@Override
	public void doRun() {
		for (IDiagnosticTroubleCodeUds dtcUds : this.troubleCodeUdss) {

			// Check to insure we are configuring a unique DemTroubleCode Class
			// No DTC can be configured twice
			if (!diagnosticTroubleCodesToDCtxtMap.keySet().contains(dtcUds) && dtcUds.isShortNameValid()) {

				// The container is named by the mangled short name and placed under the DTC class.
				final DCtxt demDtc = this.demDtcClass.ctr.nsAddCtr("IDENTIFIABLE", getShortName(dtcUds));

				Optional<Long> optUdsDtcValue = SystemModelAdaptor.getUdsDtcValue(dtcUds);
				if (optUdsDtcValue.isPresent()) {
					demDtc.var.nsAddInt("INTEGER", "DemUdsDTC", optUdsDtcValue.get());
				}

				if (dtcUds.isFunctionalUnitValid()) {

					demDtc.var.nsAddInt("INTEGER", "DemDTCFunctionalUnit", dtcUds.getFunctionalUnit());
				}

				// Severity is written only when it is both valid and mapped, e.g. IMMEDIATELY
				// gives DEM_DTC_SEV_IMMEDIATELY.
				if (dtcUds.isSeverityValid() && DIAG_UDS_SEVERITY.get(dtcUds.getSeverity()) != null) {
					demDtc.var.nsAddString("STRING", "DemDTCSeverity",
							DIAG_UDS_SEVERITY.get(dtcUds.getSeverity()));
				}

				// The props object is checked first, so getImmediateNvDataStorage is read only
				// from valid props whose flag is itself valid.
				if (dtcUds.isDtcPropsValid()) {
					IDiagnosticTroubleCodeProps dtcProps = dtcUds.getDtcProps();
					if (dtcProps.isImmediateNvDataStorageValid()) {
						demDtc.var.nsAddBool("BOOLEAN", "DemImmediateNvStorage",
								dtcProps.getImmediateNvDataStorage());
					}
				}

				// Recording the pair blocks a second container for the same code and lets callers
				// look up the created container.
				this.diagnosticTroubleCodesToDCtxtMap.put(dtcUds, demDtc);
			}
		}
	}

	/**
	 * Returns the handler's own map directly; it is empty until doRun has run.
	 */
	public Map<IDiagnosticTroubleCodeUds, DCtxt> getDiagnosticTroubleCodesToDCtxtMap() {
		return diagnosticTroubleCodesToDCtxtMap;
	}
}
