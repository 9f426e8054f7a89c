/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;

public interface IISignalToIPduMapping extends IIdentifiable
{
  IISignal getISignal();
  boolean isISignalValid();
  IISignalGroup getISignalGroup();
  boolean isISignalGroupValid();
  IISignalIPdu getISignalIPdu();
  INmPdu getNmPdu();
  ByteOrderEnum getPackingByteOrder();
  boolean isPackingByteOrderValid();
  long getStartPosition();
  boolean isStartPositionValid();
  TransferPropertyEnum getTransferProperty();
  long getUpdateIndicationBitPosition();
  boolean isUpdateIndicationBitPositionValid();
}
