/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution;

import java.util.Collection;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDiagnosticConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

public interface IDiagnosticServiceTable extends IDiagnosticCommonElement
{
  Collection<? extends IDiagnosticConnection> getDiagnosticConnections();

  IEcuInstance getEcuInstance();

  String getProtocolKind();

  Set<? extends IDiagnosticServiceInstance> getServiceInstances();
}
