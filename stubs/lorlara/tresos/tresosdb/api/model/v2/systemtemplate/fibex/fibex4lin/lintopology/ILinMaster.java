/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology;

import java.util.Collection;

public interface ILinMaster extends ILinCommunicationController
{
  Collection<? extends ILinSlaveConfig> getLinSlaves();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  Double getTimeBase();

  Double getTimeBaseJitter();
}
