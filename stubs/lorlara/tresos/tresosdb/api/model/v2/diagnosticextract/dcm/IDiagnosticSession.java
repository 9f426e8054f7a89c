/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IDiagnosticSession extends IIdentifiable
{
  Long getId();

  boolean isIdValid();

  DiagnosticJumpToBootLoaderEnum getJumpToBootLoader();

  Double getP2ServerMax();

  boolean isP2ServerMaxValid();

  Double getP2StarServerMax();

  boolean isP2StarServerMaxValid();
}
