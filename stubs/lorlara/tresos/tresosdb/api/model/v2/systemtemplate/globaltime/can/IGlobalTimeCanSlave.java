/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.can;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.GlobalTimeCrcValidationEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeSlave;

public interface IGlobalTimeCanSlave extends IGlobalTimeSlave
{
  GlobalTimeCrcValidationEnum getCrcValidated();

  Double getFollowUpTimeoutValue();
  boolean isFollowUpTimeoutValueValid();

  Long getSequenceCounterJumpWidth();
  boolean isSequenceCounterJumpWidthValid();
}
