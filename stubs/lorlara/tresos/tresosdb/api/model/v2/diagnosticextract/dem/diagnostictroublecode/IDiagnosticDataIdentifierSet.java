/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataIdentifier;

public interface IDiagnosticDataIdentifierSet extends IDiagnosticCommonElement
{
  Set<? extends IDiagnosticDataIdentifier> getDataIdentifiers();
}
