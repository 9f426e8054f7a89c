/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.fr;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.GlobalTimeCrcValidationEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeSlave;

public interface IGlobalTimeFrSlave extends IGlobalTimeSlave
{
  GlobalTimeCrcValidationEnum getCrcValidated();

  Long getSequenceCounterJumpWidth();
  boolean isSequenceCounterJumpWidthValid();
}
