/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IDiagnosticParameter extends IEntity
{
  Long getBitOffset();

  IDiagnosticDataElement getDataElement();

  /** The data identifier that owns this parameter, or null. */
  IDiagnosticDataIdentifier getDiagnosticDataIdentifier();

  IDiagnosticParameterSupportInfo getSupportInfo();

  boolean isBitOffsetValid();
}
