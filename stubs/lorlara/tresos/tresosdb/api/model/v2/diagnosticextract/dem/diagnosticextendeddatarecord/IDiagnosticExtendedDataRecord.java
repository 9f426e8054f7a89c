/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticextendeddatarecord;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticParameter;

public interface IDiagnosticExtendedDataRecord extends IDiagnosticCommonElement
{
  Set<? extends IDiagnosticParameter> getRecordElements();

  Long getRecordNumber();

  Boolean getUpdate();

  boolean isRecordNumberValid();

  boolean isUpdateValid();
}
