/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.obdservice.mode_0x04_clearresetemissionrelatedinfo;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

public interface IDiagnosticClearResetEmissionRelatedInfo extends IDiagnosticServiceInstance
{
  IDiagnosticClearResetEmissionRelatedInfoClass getClearResetEmissionRelatedDiagnosticInfoClass();
}
