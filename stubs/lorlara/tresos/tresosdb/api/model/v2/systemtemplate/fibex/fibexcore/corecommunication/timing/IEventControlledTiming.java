/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.timing;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IEventControlledTiming extends IEntity
{
  long getNumberOfRepetitions();
  boolean isNumberOfRepetitionsValid();
  ITimeRangeType getRepetitionPeriod();
}
