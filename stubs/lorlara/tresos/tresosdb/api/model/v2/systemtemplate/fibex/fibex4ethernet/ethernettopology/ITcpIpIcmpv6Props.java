/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** Held by the code as IEntity: its members are read by name. */
public interface ITcpIpIcmpv6Props extends IEntity
{
  boolean getTcpIpIcmpV6EchoReplyAvoidFragmentation();
  boolean isTcpIpIcmpV6EchoReplyAvoidFragmentationValid();
  boolean getTcpIpIcmpV6EchoReplyEnabled();
  boolean isTcpIpIcmpV6EchoReplyEnabledValid();
  long getTcpIpIcmpV6HopLimit();
  boolean isTcpIpIcmpV6HopLimitValid();
  boolean getTcpIpIcmpV6MsgDestinationUnreachableEnabled();
  boolean isTcpIpIcmpV6MsgDestinationUnreachableEnabledValid();
  boolean getTcpIpIcmpV6MsgParameterProblemEnabled();
  boolean isTcpIpIcmpV6MsgParameterProblemEnabledValid();
}
