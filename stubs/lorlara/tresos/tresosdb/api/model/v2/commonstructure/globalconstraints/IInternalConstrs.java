/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.globalconstraints;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.localconstraints.IntervalTypeEnum;

public interface IInternalConstrs extends IEntity
{
  String getLowerLimit();
  IntervalTypeEnum getLowerLimitIntervalType();
  String getUpperLimit();
  IntervalTypeEnum getUpperLimitIntervalType();
}
