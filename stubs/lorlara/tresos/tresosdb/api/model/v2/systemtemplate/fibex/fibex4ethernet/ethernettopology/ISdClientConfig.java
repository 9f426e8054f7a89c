/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;

public interface ISdClientConfig extends IEntity
{
  Set<? extends ITagWithOptionalValue> getCapabilityRecords();
  long getClientServiceMajorVersion();
  boolean isClientServiceMajorVersionValid();
  long getClientServiceMinorVersion();
  boolean isClientServiceMinorVersionValid();
  IInitialSdDelayConfig getInitialFindBehavior();
  IRequestResponseDelay getRequestResponseDelay();
  long getTtl();
  boolean isTtlValid();
}
