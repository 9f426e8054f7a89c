/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import java.util.Collection;
import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface INmConfig extends IIdentifiable
{
  IARPackage getARPackage();
  Map<String, ? extends INmCluster> getNmClusters();
  Collection<? extends INmClusterCoupling> getNmClusterCouplings();
}
