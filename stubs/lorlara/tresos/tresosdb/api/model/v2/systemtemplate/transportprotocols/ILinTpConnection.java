/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;

public interface ILinTpConnection extends ITpConnection
{
  INPdu getDataPdu();
  INPdu getFlowControl();
  ILinTpConfig getLinTpConfig();
  IIPdu getLinTpNSdu();
  ITpAddress getMulticast();
  boolean isMulticastValid();
  Set<? extends ILinTpNode> getReceivers();
  ILinTpNode getTransmitter();
  // read by name
  Boolean getDropNotRequestedNad();
  Double getTimeoutAs();
  Double getTimeoutCr();
  Double getTimeoutCs();
}
