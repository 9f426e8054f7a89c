/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.can;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.GlobalTimeCrcSupportEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeMaster;

public interface IGlobalTimeCanMaster extends IGlobalTimeMaster
{
  GlobalTimeCrcSupportEnum getCrcSecured();

  Double getSyncConfirmationTimeout();
  boolean isSyncConfirmationTimeoutValid();
}
