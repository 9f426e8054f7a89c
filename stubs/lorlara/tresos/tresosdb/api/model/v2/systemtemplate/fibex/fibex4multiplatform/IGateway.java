/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform;

import java.util.Collection;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

public interface IGateway extends IEntity
{
  IEcuInstance getEcu();

  Collection<? extends IIPduMapping> getIPduMappings();

  Set<? extends IISignalMapping> getSignalMappings();
}
