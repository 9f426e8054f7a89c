/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition.IDiagnosticEnvironmentalCondition;

public interface IDiagnosticAccessPermission extends IEntity
{
  Set<? extends IDiagnosticSession> getDiagnosticSessions();

  IDiagnosticEnvironmentalCondition getEnvironmentalCondition();

  Set<? extends IDiagnosticSecurityLevel> getSecurityLevels();
}
