/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ICouplingPort;

public interface IEthGlobalTimeManagedCouplingPort extends IEntity
{
  ICouplingPort getCouplingPort();

  Double getPdelayRequestPeriod();
  boolean isPdelayRequestPeriodValid();

  boolean getPdelayResponseEnabled();
  boolean isPdelayResponseEnabledValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  Double getPdelayLatencyThreshold();

  Double getPdelayRespAndRespFollowUpTimeout();
}
