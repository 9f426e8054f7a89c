/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.authentication;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

/** Looked up by name in SystemModelAdaptor; its getters are read by name. */
public interface IDiagnosticAuthentication extends IDiagnosticServiceInstance
{
  IDiagnosticServiceClass getAuthenticationClass();

  Double getAuthenticationTimeout();
}
