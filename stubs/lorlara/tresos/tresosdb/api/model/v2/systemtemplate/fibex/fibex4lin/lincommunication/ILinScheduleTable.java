/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lintopology.ILinPhysicalChannel;

public interface ILinScheduleTable extends IIdentifiable
{
  ILinPhysicalChannel getLinPhysicalChannel();

  Set<? extends IScheduleTableEntry> getTableEntrys();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  RunMode getRunMode();

  ResumePosition getResumePosition();
}
