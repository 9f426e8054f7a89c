/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Collection;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;

public interface IJ1939TpConnection extends ITpConnection
{
  Boolean getBroadcast();
  boolean isBroadcastValid();
  Long getBufferRatio();
  boolean isBufferRatioValid();
  Boolean getCancellation();
  boolean isCancellationValid();
  INPdu getDataPdu();
  Boolean getDynamicBs();
  boolean isDynamicBsValid();
  Collection<? extends INPdu> getFlowControlPdus();
  ITpConnectionIdent getIdent();
  IJ1939TpConfig getJ1939TpConfig();
  Long getMaxBs();
  boolean isMaxBsValid();
  Long getMaxExpBs();
  boolean isMaxExpBsValid();
  Set<? extends IJ1939TpNode> getReceivers();
  Boolean getRetry();
  boolean isRetryValid();
  Collection<? extends IJ1939TpPg> getTpPgs();
  IJ1939TpNode getTransmitter();
}
