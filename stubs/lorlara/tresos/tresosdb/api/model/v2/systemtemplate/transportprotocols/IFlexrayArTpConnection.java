/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;

public interface IFlexrayArTpConnection extends ITpConnection
{
  IIPdu getDirectTpSdu();
  IFlexrayArTpChannel getFlexrayArTpChannel();
  ITpConnectionIdent getIdent();
  ITpAddress getMulticast();
  boolean isMulticastValid();
  IIPdu getReversedTpSdu();
  IFlexrayArTpNode getSource();
  Set<? extends IFlexrayArTpNode> getTargets();
}
