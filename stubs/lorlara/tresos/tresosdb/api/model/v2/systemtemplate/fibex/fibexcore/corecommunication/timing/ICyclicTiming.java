/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ICyclicTiming extends IEntity
{
  ITimeRangeType getTimeOffset();
  ITimeRangeType getTimePeriod();
}
