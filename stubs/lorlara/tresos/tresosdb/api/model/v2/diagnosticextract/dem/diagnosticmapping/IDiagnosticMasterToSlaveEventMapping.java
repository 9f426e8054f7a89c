/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticmapping;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;

public interface IDiagnosticMasterToSlaveEventMapping extends IDiagnosticCommonElement
{
  /** Read by name (DemCommonElementHelper). */
  IDiagnosticEvent getMasterEvent();

  /** Read by name (DemCommonElementHelper). */
  IDiagnosticEvent getSlaveEvent();
}
