/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.datatypes.IAutosarDataType;

public interface IImplementationDataType extends IAutosarDataType
{
  IARPackage getARPackage();
  String getCategory();
  Map<String, ? extends IImplementationDataTypeElement> getSubElements();
  ISwDataDefProps getSwDataDefProps();
}
