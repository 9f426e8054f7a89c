/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.ecureset;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

public interface IDiagnosticEcuReset extends IDiagnosticServiceInstance
{
  String getCategory();

  boolean isCategoryValid();

  Long getCustomSubFunctionNumber();

  boolean isCustomSubFunctionNumberValid();

  IDiagnosticEcuResetClass getEcuResetClass();
}
