/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ICanControllerFdConfiguration extends IEntity
{
  Long getPaddingValue();
  boolean isPaddingValueValid();

  Long getPropSeg();
  boolean isPropSegValid();

  Long getSyncJumpWidth();
  boolean isSyncJumpWidthValid();

  Long getTimeSeg1();
  boolean isTimeSeg1Valid();

  Long getTimeSeg2();
  boolean isTimeSeg2Valid();

  Double getTrcvDelayCompensationOffset();
  boolean isTrcvDelayCompensationOffsetValid();

  Boolean getTxBitRateSwitch();
  boolean isTxBitRateSwitchValid();
}
