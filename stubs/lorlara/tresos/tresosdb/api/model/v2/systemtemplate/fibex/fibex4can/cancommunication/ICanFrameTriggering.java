/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;

public interface ICanFrameTriggering extends IFrameTriggering
{
  CanAdressingModeType getCanAddressingMode();
  boolean isCanAddressingModeValid();

  CanFrameRxBehaviorEnum getCanFrameRxBehavior();
  boolean isCanFrameRxBehaviorValid();

  CanFrameTxBehaviorEnum getCanFrameTxBehavior();
  boolean isCanFrameTxBehaviorValid();

  Long getIdentifier();
  boolean isIdentifierValid();

  Boolean getJ1939requestable();
  boolean isJ1939requestableValid();

  IRxIdentifierRange getRxIdentifierRange();

  Long getRxMask();
  boolean isRxMaskValid();

  Long getTxMask();
  boolean isTxMaskValid();
}
