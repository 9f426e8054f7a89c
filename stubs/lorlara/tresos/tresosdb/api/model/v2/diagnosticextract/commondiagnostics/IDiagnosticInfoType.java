/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics;

import java.util.Set;

public interface IDiagnosticInfoType extends IDiagnosticCommonElement
{
  Set<? extends IDiagnosticParameter> getDataElements();

  Long getId();

  boolean isIdValid();
}
