/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticmapping;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeObd;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode.IDiagnosticTroubleCodeUds;

public interface IDiagnosticTroubleCodeUdsToTroubleCodeObdMapping extends IDiagnosticCommonElement
{
  IDiagnosticTroubleCodeObd getTroubleCodeObd();

  IDiagnosticTroubleCodeUds getTroubleCodeUds();
}
