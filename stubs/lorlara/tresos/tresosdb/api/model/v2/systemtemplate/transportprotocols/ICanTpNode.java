/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;

public interface ICanTpNode extends IIdentifiable
{
  ICommunicationConnector getConnector();
  ICanTpAddress getTpAddress();
  // read by name
  Double getTimeoutAs();
  Double getTimeoutAr();
  Double getStMin();
  Long getMaxFcWait();
}
