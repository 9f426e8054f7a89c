/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

public interface ISomeipTpConnection extends ITpConnection
{
  Double getSeparationTime();
  boolean isSeparationTimeValid();
  IPduTriggering getTpSdu();
  IPduTriggering getTransportPdu();
  // read by name
  ISomeipTpChannel getTpChannel();
}
