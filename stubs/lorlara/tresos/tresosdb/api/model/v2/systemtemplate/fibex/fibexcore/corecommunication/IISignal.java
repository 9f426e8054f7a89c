/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.v2.commonstructure.constants.IValueSpecification;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.datadefproperties.ISwDataDefProps;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.DataTypePolicyEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.IDataTransformation;

public interface IISignal extends IIdentifiable
{
  IARPackage getARPackage();
  IDataTransformation getDataTransformation();
  DataTypePolicyEnum getDataTypePolicy();
  ISignalTypeEnum getISignalType();
  boolean isISignalTypeValid();
  IValueSpecification getInitValue();
  long getLength();
  boolean isLengthValid();
  ISwDataDefProps getNetworkRepresentationProps();
  ISystemSignal getSystemSignal();
  boolean isSystemSignalValid();
}
