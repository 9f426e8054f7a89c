/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface INmCoordinator extends IEntity
{
  Long getIndex();
  boolean isIndexValid();
  Boolean getNmCoordSyncSupport();
  boolean isNmCoordSyncSupportValid();
  Collection<? extends INmNode> getNmNodes();
  // read by name
  Double getNmGlobalCoordinatorTime();
  Double getNmShutdownDelayTimer();
}
