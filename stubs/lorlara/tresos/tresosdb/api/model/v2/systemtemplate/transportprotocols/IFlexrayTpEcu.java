/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

public interface IFlexrayTpEcu extends IEntity
{
  Boolean getCancellation();
  boolean isCancellationValid();
  IEcuInstance getEcuInstance();
  // read by name
  Double getCycleTimeMainFunction();
  Boolean getFullDuplexEnabled();
}
