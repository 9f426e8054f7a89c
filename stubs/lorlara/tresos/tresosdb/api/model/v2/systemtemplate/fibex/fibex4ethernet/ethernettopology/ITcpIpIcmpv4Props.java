/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** Held by the code as IEntity: its members are read by name. */
public interface ITcpIpIcmpv4Props extends IEntity
{
  boolean getTcpIpIcmpV4EchoReplyEnabled();
  boolean isTcpIpIcmpV4EchoReplyEnabledValid();
  long getTcpIpIcmpV4Ttl();
  boolean isTcpIpIcmpV4TtlValid();
}
