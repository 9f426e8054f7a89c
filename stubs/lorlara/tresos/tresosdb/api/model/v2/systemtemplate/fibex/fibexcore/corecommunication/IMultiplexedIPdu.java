/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;

public interface IMultiplexedIPdu extends IIPdu
{
  IDynamicPart getDynamicPart();
  ByteOrderEnum getSelectorFieldByteOrder();
  boolean isSelectorFieldByteOrderValid();
  long getSelectorFieldLength();
  boolean isSelectorFieldLengthValid();
  long getSelectorFieldStartPosition();
  boolean isSelectorFieldStartPositionValid();
  IStaticPart getStaticPart();
  TriggerMode getTriggerMode();
  boolean isTriggerModeValid();
  long getUnusedBitPattern();
  boolean isUnusedBitPatternValid();
}
