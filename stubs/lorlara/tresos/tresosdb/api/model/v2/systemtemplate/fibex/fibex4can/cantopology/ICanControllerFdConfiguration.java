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

  long getPropSeg();
  boolean isPropSegValid();

  long getSyncJumpWidth();
  boolean isSyncJumpWidthValid();

  long getTimeSeg1();
  boolean isTimeSeg1Valid();

  long getTimeSeg2();
  boolean isTimeSeg2Valid();

  Double getTrcvDelayCompensationOffset();
  boolean isTrcvDelayCompensationOffsetValid();

  boolean getTxBitRateSwitch();
  boolean isTxBitRateSwitchValid();
}
