/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;

public interface ICanTpConnection extends ITpConnection
{
  CanTpAddressingFormatType getAddressingFormat();
  boolean isAddressingFormatValid();
  ICanTpChannel getCanTpChannel();
  ICanTpConfig getCanTpConfig();
  INPdu getDataPdu();
  boolean isDataPduValid();
  INPdu getFlowControlPdu();
  boolean isFlowControlPduValid();
  ICanTpAddress getMulticast();
  boolean isMulticastValid();
  boolean getPaddingActivation();
  boolean isPaddingActivationValid();
  Set<? extends ICanTpNode> getReceivers();
  NetworkTargetAddressType getTaType();
  boolean isTaTypeValid();
  IIPdu getTpSdu();
  ICanTpNode getTransmitter();
  boolean isTransmitterValid();
  // read by name
  Double getTimeoutBs();
  Double getTimeoutCs();
  Double getTimeoutBr();
  Double getTimeoutCr();
  Boolean getCancellation();
  Long getMaxBlockSize();
}
