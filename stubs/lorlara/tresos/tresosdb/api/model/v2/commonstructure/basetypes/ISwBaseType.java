/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes.ByteOrderEnum;

public interface ISwBaseType extends IIdentifiable
{
  IARPackage getARPackage();
  String getCategory();
  String getBaseTypeEncoding();
  boolean isBaseTypeEncodingValid();
  Long getBaseTypeSize();
  boolean isBaseTypeSizeValid();
  ByteOrderEnum getByteOrder();
  boolean isByteOrderValid();
  Long getMaxBaseTypeSize();
  boolean isMaxBaseTypeSizeValid();
}
