/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import java.util.Collection;

public interface IFlexrayNmClusterCoupling extends INmClusterCoupling
{
  Collection<? extends IFlexrayNmCluster> getCoupledClusters();
  // read by name
  FlexrayNmScheduleVariant getNmScheduleVariant();
  Boolean getNmControlBitVectorEnabled();
}
