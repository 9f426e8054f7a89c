/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticindicator.IDiagnosticIndicator;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle.IDiagnosticOperationCycle;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IDiagnosticConnectedIndicator extends IIdentifiable
{
  DiagnosticConnectedIndicatorBehaviorEnum getBehavior();

  IDiagnosticOperationCycle getHealingCycle();

  IDiagnosticIndicator getIndicator();

  boolean isBehaviorValid();

  boolean isIndicatorValid();
}
