/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;

public interface IDiagnosticFunctionIdentifierInhibit extends IDiagnosticCommonElement
{
  IDiagnosticFunctionIdentifier getFunctionIdentifier();

  /** The inhibit sources by short name. */
  Map<String, ? extends IDiagnosticFunctionInhibitSource> getInhibitSources();

  DiagnosticInhibitionMaskEnum getInhibitionMask();
}
