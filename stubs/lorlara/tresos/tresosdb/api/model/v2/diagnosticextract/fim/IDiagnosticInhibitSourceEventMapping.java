/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent.IDiagnosticEvent;

public interface IDiagnosticInhibitSourceEventMapping extends IDiagnosticCommonElement
{
  IDiagnosticEvent getDiagnosticEvent();

  IDiagnosticFimEventGroup getEventGroup();

  IDiagnosticFunctionInhibitSource getInhibitionSource();
}
