/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IDiagnosticStopRoutine extends IEntity
{
  Set<? extends IDiagnosticParameter> getRequests();

  Set<? extends IDiagnosticParameter> getResponses();
}
