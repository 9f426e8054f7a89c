/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** Held by the code as IEntity: its members are read by name. */
public interface ITcpProps extends IEntity
{
  boolean getTcpCongestionAvoidanceEnabled();
  boolean isTcpCongestionAvoidanceEnabledValid();
  double getTcpDelayedAckTimeout();
  boolean isTcpDelayedAckTimeoutValid();
  boolean getTcpFastRecoveryEnabled();
  boolean isTcpFastRecoveryEnabledValid();
  boolean getTcpFastRetransmitEnabled();
  boolean isTcpFastRetransmitEnabledValid();
  double getTcpFinWait2Timeout();
  boolean isTcpFinWait2TimeoutValid();
  boolean getTcpKeepAliveEnabled();
  boolean isTcpKeepAliveEnabledValid();
  double getTcpKeepAliveInterval();
  boolean isTcpKeepAliveIntervalValid();
  long getTcpKeepAliveProbesMax();
  boolean isTcpKeepAliveProbesMaxValid();
  double getTcpKeepAliveTime();
  boolean isTcpKeepAliveTimeValid();
  long getTcpMaxRtx();
  boolean isTcpMaxRtxValid();
  double getTcpMsl();
  boolean isTcpMslValid();
  boolean getTcpNagleEnabled();
  boolean isTcpNagleEnabledValid();
  long getTcpReceiveWindowMax();
  boolean isTcpReceiveWindowMaxValid();
  double getTcpRetransmissionTimeout();
  boolean isTcpRetransmissionTimeoutValid();
  boolean getTcpSlowStartEnabled();
  boolean isTcpSlowStartEnabledValid();
  long getTcpSynMaxRtx();
  boolean isTcpSynMaxRtxValid();
  double getTcpSynReceivedTimeout();
  boolean isTcpSynReceivedTimeoutValid();
  long getTcpTtl();
  boolean isTcpTtlValid();
}
