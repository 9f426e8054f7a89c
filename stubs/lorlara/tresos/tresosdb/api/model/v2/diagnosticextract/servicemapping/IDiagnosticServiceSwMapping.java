/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.instancerefs.ISwcServiceDependencyInCompositionInstanceRef;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.instancerefs.ISwcServiceDependencyInSystemInstanceRef;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.swcinternalbehavior.servicemapping.ISwcServiceDependency;

public interface IDiagnosticServiceSwMapping extends IDiagnosticCommonElement
{
  IDiagnosticDataElement getDiagnosticDataElement();

  IBswServiceDependencyIdent getMappedBswServiceDependency();

  ISwcServiceDependency getMappedFlatSwcServiceDependency();

  ISwcServiceDependencyInCompositionInstanceRef getMappedSwcServiceDependency();

  ISwcServiceDependencyInSystemInstanceRef getMappedSwcServiceDependencyInSystem();

  IDiagnosticServiceInstance getServiceInstance();
}
