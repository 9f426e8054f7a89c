/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;

public interface IFlexrayTpConnection extends ITpConnection
{
  Boolean getBandwidthLimitation();
  boolean isBandwidthLimitationValid();
  IIPdu getDirectTpSdu();
  IFlexrayTpConfig getFlexrayTpConfig();
  ITpAddress getMulticast();
  boolean isMulticastValid();
  Set<? extends IFlexrayTpNode> getReceivers();
  IIPdu getReversedTpSdu();
  IFlexrayTpPduPool getRxPduPool();
  IFlexrayTpConnectionControl getTpConnectionControl();
  IFlexrayTpNode getTransmitter();
  IFlexrayTpPduPool getTxPduPool();
}
