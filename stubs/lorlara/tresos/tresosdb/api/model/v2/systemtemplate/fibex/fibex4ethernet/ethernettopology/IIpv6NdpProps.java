/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** Held by the code as IEntity: its members are read by name. */
public interface IIpv6NdpProps extends IEntity
{
  double getTcpIpNdpDefaultReachableTime();
  boolean isTcpIpNdpDefaultReachableTimeValid();
  double getTcpIpNdpDefaultRetransTimer();
  boolean isTcpIpNdpDefaultRetransTimerValid();
  long getTcpIpNdpDefaultRouterListSize();
  boolean isTcpIpNdpDefaultRouterListSizeValid();
  boolean getTcpIpNdpDefensiveProcessing();
  boolean isTcpIpNdpDefensiveProcessingValid();
  long getTcpIpNdpDelayFirstProbeTime();
  boolean isTcpIpNdpDelayFirstProbeTimeValid();
  long getTcpIpNdpDestinationCacheSize();
  boolean isTcpIpNdpDestinationCacheSizeValid();
  boolean getTcpIpNdpDynamicHopLimitEnabled();
  boolean isTcpIpNdpDynamicHopLimitEnabledValid();
  boolean getTcpIpNdpDynamicMtuEnabled();
  boolean isTcpIpNdpDynamicMtuEnabledValid();
  boolean getTcpIpNdpDynamicReachableTimeEnabled();
  boolean isTcpIpNdpDynamicReachableTimeEnabledValid();
  boolean getTcpIpNdpDynamicRetransTimeEnabled();
  boolean isTcpIpNdpDynamicRetransTimeEnabledValid();
  long getTcpIpNdpMaxRandomFactor();
  boolean isTcpIpNdpMaxRandomFactorValid();
  double getTcpIpNdpMaxRtrSolicitationDelay();
  boolean isTcpIpNdpMaxRtrSolicitationDelayValid();
  long getTcpIpNdpMaxRtrSolicitations();
  boolean isTcpIpNdpMaxRtrSolicitationsValid();
  long getTcpIpNdpMinRandomFactor();
  boolean isTcpIpNdpMinRandomFactorValid();
  boolean getTcpIpNdpNeighborUnreachabilityDetectionEnabled();
  boolean isTcpIpNdpNeighborUnreachabilityDetectionEnabledValid();
  long getTcpIpNdpNumMulticastSolicitations();
  boolean isTcpIpNdpNumMulticastSolicitationsValid();
  long getTcpIpNdpNumUnicastSolicitations();
  boolean isTcpIpNdpNumUnicastSolicitationsValid();
  boolean getTcpIpNdpPacketQueueEnabled();
  boolean isTcpIpNdpPacketQueueEnabledValid();
  long getTcpIpNdpPrefixListSize();
  boolean isTcpIpNdpPrefixListSizeValid();
  boolean getTcpIpNdpRandomReachableTimeEnabled();
  boolean isTcpIpNdpRandomReachableTimeEnabledValid();
  boolean getTcpIpNdpRndRtrSolicitationDelayEnabled();
  boolean isTcpIpNdpRndRtrSolicitationDelayEnabledValid();
  double getTcpIpNdpRtrSolicitationInterval();
  boolean isTcpIpNdpRtrSolicitationIntervalValid();
  long getTcpIpNdpSlaacDadNumberOfTransmissions();
  boolean isTcpIpNdpSlaacDadNumberOfTransmissionsValid();
  double getTcpIpNdpSlaacDadRetransmissionDelay();
  boolean isTcpIpNdpSlaacDadRetransmissionDelayValid();
  boolean getTcpIpNdpSlaacDelayEnabled();
  boolean isTcpIpNdpSlaacDelayEnabledValid();
  boolean getTcpIpNdpSlaacOptimisticDadEnabled();
  boolean isTcpIpNdpSlaacOptimisticDadEnabledValid();
}
