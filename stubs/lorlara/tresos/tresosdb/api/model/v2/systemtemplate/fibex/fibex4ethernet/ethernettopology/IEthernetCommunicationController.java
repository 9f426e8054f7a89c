/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;

public interface IEthernetCommunicationController extends ICommunicationController
{
  Map<String, ? extends ICouplingPort> getCouplingPorts();
  String getMacUnicastAddress();
  boolean isMacUnicastAddressValid();
  long getMaximumReceiveBufferLength();
  boolean isMaximumReceiveBufferLengthValid();
  long getMaximumTransmissionUnit();
  boolean isMaximumTransmissionUnitValid();
  long getMaximumTransmitBufferLength();
  boolean isMaximumTransmitBufferLengthValid();
}
