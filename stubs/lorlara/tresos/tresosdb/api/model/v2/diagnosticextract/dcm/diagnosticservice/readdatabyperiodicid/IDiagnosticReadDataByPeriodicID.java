/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticAbstractDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

public interface IDiagnosticReadDataByPeriodicID extends IDiagnosticServiceInstance
{
  IDiagnosticAbstractDataIdentifier getDataIdentifier();

  boolean isDataIdentifierValid();

  IDiagnosticReadDataByPeriodicIDClass getReadDataClass();

  boolean isReadDataClassValid();
}
