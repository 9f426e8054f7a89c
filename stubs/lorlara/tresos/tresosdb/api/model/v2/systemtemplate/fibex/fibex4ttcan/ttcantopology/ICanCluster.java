/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ttcan.ttcantopology;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanClusterBusOffRecovery;

public interface ICanCluster extends IAbstractCanCluster
{
  ICanClusterBusOffRecovery getBusOffRecovery();
}
