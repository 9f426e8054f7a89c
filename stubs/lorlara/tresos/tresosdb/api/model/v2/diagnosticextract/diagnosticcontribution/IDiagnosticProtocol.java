/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDiagnosticConnection;

public interface IDiagnosticProtocol extends IDiagnosticCommonElement
{
  Collection<? extends IDiagnosticConnection> getDiagnosticConnections();

  Long getPriority();

  String getProtocolKind();

  IDiagnosticServiceTable getServiceTable();

  boolean isPriorityValid();

  boolean isProtocolKindValid();
}
