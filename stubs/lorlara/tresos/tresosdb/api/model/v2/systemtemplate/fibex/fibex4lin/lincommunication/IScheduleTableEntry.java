/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface IScheduleTableEntry extends IEntity
{
  ILinScheduleTable getLinScheduleTable();

  Long getPositionInTable();
  boolean isPositionInTableValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  Double getDelay();
}
