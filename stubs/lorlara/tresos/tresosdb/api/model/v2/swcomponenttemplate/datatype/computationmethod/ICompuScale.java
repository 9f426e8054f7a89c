/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.computationmethod;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.localconstraints.IntervalTypeEnum;

public interface ICompuScale extends IEntity
{
  ICompuConst getCompuConst();
  boolean isCompuConstValid();
  String getLowerLimit();
  IntervalTypeEnum getLowerLimitIntervalType();
  String getShortLabel();
  String getSymbol();
  boolean isSymbolValid();
  String getUpperLimit();
  IntervalTypeEnum getUpperLimitIntervalType();
}
