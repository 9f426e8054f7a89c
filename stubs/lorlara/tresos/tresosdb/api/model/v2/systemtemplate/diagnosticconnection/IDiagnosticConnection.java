/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection;

import java.util.Collection;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

public interface IDiagnosticConnection extends IIdentifiable
{
  Collection<? extends ITpConnectionIdent> getFunctionalRequests();
  Collection<? extends IPduTriggering> getPeriodicResponseUudts();
  ITpConnectionIdent getPhysicalRequest();
  boolean isPhysicalRequestValid();
  ITpConnectionIdent getResponse();
  ITpConnectionIdent getResponseOnEvent();
  boolean isResponseOnEventValid();
}
