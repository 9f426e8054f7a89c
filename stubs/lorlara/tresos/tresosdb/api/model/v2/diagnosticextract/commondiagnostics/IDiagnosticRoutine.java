/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics;

public interface IDiagnosticRoutine extends IDiagnosticCommonElement
{
  Long getId();

  IDiagnosticRequestRoutineResults getRequestResult();

  IDiagnosticStartRoutine getStart();

  IDiagnosticStopRoutine getStop();

  boolean isIdValid();

  boolean isRequestResultValid();

  boolean isStartValid();

  boolean isStopValid();
}
