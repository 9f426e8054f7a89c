/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** Held by the code as IEntity: its members are read by name. */
public interface IIPSecConfig extends IEntity
{
  INetworkEndpoint getNetworkEndpoint();
  Map<String, ? extends IIPSecRule> getIpSecRules();
}
