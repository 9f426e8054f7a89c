/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

public interface ICanNmCluster extends INmCluster
{
  Long getNmCarWakeUpBitPosition();
  boolean isNmCarWakeUpBitPositionValid();
  Boolean getNmCarWakeUpRxEnabled();
  boolean isNmCarWakeUpRxEnabledValid();
  Long getNmCbvPosition();
  boolean isNmCbvPositionValid();
  Long getNmNidPosition();
  boolean isNmNidPositionValid();
  // read by name
  Boolean getNmBusloadReductionActive();
  Double getNmNetworkTimeout();
  Double getNmWaitBusSleepTime();
  Double getNmRepeatMessageTime();
  Double getNmRemoteSleepIndicationTime();
  Double getNmMsgCycleTime();
  Double getNmMessageTimeoutTime();
  Long getNmImmediateNmTransmissions();
  Double getNmImmediateNmCycleTime();
  Boolean getNmCarWakeUpFilterEnabled();
  Long getNmCarWakeUpFilterNodeId();
}
