/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.securityaccess;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSecurityLevel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

public interface IDiagnosticSecurityAccess extends IDiagnosticServiceInstance
{
  Long getRequestSeedId();

  boolean isRequestSeedIdValid();

  IDiagnosticSecurityAccessClass getSecurityAccessClass();

  IDiagnosticSecurityLevel getSecurityLevel();

  boolean isSecurityLevelValid();
}
