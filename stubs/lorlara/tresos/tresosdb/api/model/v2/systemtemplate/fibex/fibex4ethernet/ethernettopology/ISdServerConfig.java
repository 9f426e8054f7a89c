/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;

public interface ISdServerConfig extends IEntity
{
  Set<? extends ITagWithOptionalValue> getCapabilityRecords();
  IInitialSdDelayConfig getInitialOfferBehavior();
  double getOfferCyclicDelay();
  boolean isOfferCyclicDelayValid();
  IRequestResponseDelay getRequestResponseDelay();
  long getServerServiceMajorVersion();
  boolean isServerServiceMajorVersionValid();
  long getServerServiceMinorVersion();
  boolean isServerServiceMinorVersionValid();
  long getTtl();
  boolean isTtlValid();
}
