/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition;

import java.util.Set;

public interface IDiagnosticEnvConditionFormula extends IDiagnosticEnvConditionFormulaPart
{
  Long getNrcValue();

  boolean isNrcValueValid();

  DiagnosticLogicalOperatorEnum getOp();

  Set<? extends IDiagnosticEnvConditionFormulaPart> getParts();
}
