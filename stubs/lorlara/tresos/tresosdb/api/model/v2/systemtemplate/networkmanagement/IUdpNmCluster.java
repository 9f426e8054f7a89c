/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;

public interface IUdpNmCluster extends INmCluster
{
  Long getNmCbvPosition();
  boolean isNmCbvPositionValid();
  Long getNmNidPosition();
  boolean isNmNidPositionValid();
  IEthernetPhysicalChannel getVlan();
  boolean isVlanValid();
  // read by name
  Double getNmNetworkTimeout();
  Double getNmWaitBusSleepTime();
  Double getNmRepeatMessageTime();
  Double getNmRemoteSleepIndicationTime();
  Double getNmMsgCycleTime();
  Double getNmMessageTimeoutTime();
  Double getNmImmediateNmCycleTime();
  Long getNmImmediateNmTransmissions();
}
