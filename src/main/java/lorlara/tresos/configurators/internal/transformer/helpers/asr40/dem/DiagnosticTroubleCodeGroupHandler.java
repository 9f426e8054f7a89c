/*
 * Walks the given set of trouble code groups and, for each one with a valid short name that the
 * name mangler resolves, adds a container under the group DCtxt named after it. It also writes the
 * group number into that container when the adaptor returns one.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeGroup;

import java.util.Optional;
import java.util.Set;

/**
 * Helper class to creates a collection of Diagnostic Trouble Code Group in dem model.
 *
 */
public class DiagnosticTroubleCodeGroupHandler extends AbstractCommonElementHandler {

	private Set<IDiagnosticTroubleCodeGroup> diagnosticTroubleCodeGroups;
	private DCtxt demGroupOfDTC;

	public DiagnosticTroubleCodeGroupHandler(INameMangler nameMangler, APIOperationStatus status,
			Set<IDiagnosticTroubleCodeGroup> diagnosticTroubleCodeGroups, DCtxt demGroupOfDTC) {
		super(nameMangler, status);
		this.diagnosticTroubleCodeGroups = diagnosticTroubleCodeGroups;
		this.demGroupOfDTC = demGroupOfDTC;
	}

	@Override
	public void doRun() {

		for (IDiagnosticTroubleCodeGroup dtcg : this.diagnosticTroubleCodeGroups) {
			if (dtcg.isShortNameValid()) {
				String mangledName = getShortName(dtcg);
				if (mangledName != null) {
					// The prefix and uppercasing derive the container name, so a mangled name of
					// abc becomes DEM_DTC_GROUP_ABC; a null name skips the group entirely, so no
					// container is added for it.
					mangledName = "DEM_DTC_GROUP_" + mangledName.toUpperCase();
					DCtxt demDtcGroup = demGroupOfDTC.ctr.nsAddCtr("IDENTIFIABLE", mangledName);

					Optional<Long> optGroupNumber = SystemModelAdaptor.getGroupNumber(dtcg);
					if (optGroupNumber.isPresent()) {
						// The number is written only when present, so groups without one have no
						// DemGroupDTCs entry rather than a zero.
						demDtcGroup.var.nsAddInt("INTEGER", "DemGroupDTCs", optGroupNumber.get());
					}
				}
			}
		}
	}

}
