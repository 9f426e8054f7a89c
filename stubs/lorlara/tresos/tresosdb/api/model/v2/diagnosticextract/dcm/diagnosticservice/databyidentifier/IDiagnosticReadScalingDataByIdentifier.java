/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.databyidentifier;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;

/** Looked up by name in SystemModelAdaptor; its service class is read by name. */
public interface IDiagnosticReadScalingDataByIdentifier extends IDiagnosticDataByIdentifier
{
  IDiagnosticServiceClass getReadScalingDataClass();
}
