/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

public interface IFlexrayNmCluster extends INmCluster
{
  Long getNmCarWakeUpBitPosition();
  boolean isNmCarWakeUpBitPositionValid();
  Boolean getNmCarWakeUpRxEnabled();
  boolean isNmCarWakeUpRxEnabledValid();
  Long getNmReadySleepCount();
  boolean isNmReadySleepCountValid();
  Long getNmRepetitionCycle();
  boolean isNmRepetitionCycleValid();
  // read by name
  Boolean getNmControlBitVectorActive();
  Boolean getNmRepeatMessageBitActive();
  Long getNmDataCycle();
  Long getNmVotingCycle();
  Double getNmMainFunctionPeriod();
  Double getNmMessageTimeoutTime();
  Double getNmRemoteSleepIndicationTime();
  Double getNmRepeatMessageTime();
  Boolean getNmCarWakeUpFilterEnabled();
  Long getNmCarWakeUpFilterNodeId();
}
