/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.communicationcontrol;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

public interface IDiagnosticComControl extends IDiagnosticServiceInstance
{
  String getCategory();

  boolean isCategoryValid();

  IDiagnosticComControlClass getComControlClass();

  Long getCustomSubFunctionNumber();
}
