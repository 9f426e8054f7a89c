/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.filter;

import java.math.BigInteger;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IDataFilter extends IEntity
{
  DataFilterTypeEnum getDataFilterType();
  BigInteger getMask();
  BigInteger getMax();
  BigInteger getMin();
  BigInteger getX();
  // read by name
  Long getOffset();
  Long getPeriod();
}
