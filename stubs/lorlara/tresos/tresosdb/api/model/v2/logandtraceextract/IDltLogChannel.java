/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.logandtraceextract;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

/** Held by the code as IEntity: its members are read by name. */
public interface IDltLogChannel extends IIdentifiable
{
  String getLogChannelId();
  boolean getSegmentationSupported();
  boolean isSegmentationSupportedValid();
  LogTraceDefaultLogLevelEnum getLogTraceDefaultLogThreshold();
  DltDefaultTraceStateEnum getDefaultTraceState();
  IPduTriggering getTxPduTriggering();
  Set<? extends IDltContext> getApplicationContexts();
}
