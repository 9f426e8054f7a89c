/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.GlobalTimeCrcSupportEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeMaster;

public interface IGlobalTimeEthMaster extends IGlobalTimeMaster
{
  GlobalTimeCrcSupportEnum getCrcSecured();
  boolean isCrcSecuredValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  IEthTSynSubTlvConfig getSubTlvConfig();
}
