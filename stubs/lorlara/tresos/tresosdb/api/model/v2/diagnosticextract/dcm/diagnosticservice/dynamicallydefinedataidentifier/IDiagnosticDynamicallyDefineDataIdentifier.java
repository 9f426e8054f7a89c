/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDynamicDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;

public interface IDiagnosticDynamicallyDefineDataIdentifier extends IDiagnosticServiceInstance
{
  IDiagnosticDynamicDataIdentifier getDataIdentifier();

  boolean isDataIdentifierValid();

  IDiagnosticDynamicallyDefineDataIdentifierClass getDynamicallyDefineDataIdentifierClass();

  boolean isDynamicallyDefineDataIdentifierClassValid();

  Long getMaxSourceElement();

  boolean isMaxSourceElementValid();
}
