/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** Held by the code as IEntity: its members are read by name. */
public interface IDhcpv6Props extends IEntity
{
  double getTcpIpDhcpV6CnfDelayMax();
  boolean isTcpIpDhcpV6CnfDelayMaxValid();
  double getTcpIpDhcpV6CnfDelayMin();
  boolean isTcpIpDhcpV6CnfDelayMinValid();
  double getTcpIpDhcpV6InfDelayMax();
  boolean isTcpIpDhcpV6InfDelayMaxValid();
  double getTcpIpDhcpV6InfDelayMin();
  boolean isTcpIpDhcpV6InfDelayMinValid();
  double getTcpIpDhcpV6SolDelayMax();
  boolean isTcpIpDhcpV6SolDelayMaxValid();
  double getTcpIpDhcpV6SolDelayMin();
  boolean isTcpIpDhcpV6SolDelayMinValid();
}
