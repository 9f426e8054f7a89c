/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;

public interface IGlobalTimeMaster extends IIdentifiable
{
  ICommunicationConnector getCommunicationConnector();

  IGlobalTimeDomain getGlobalTimeDomain();

  Double getImmediateResumeTime();
  boolean isImmediateResumeTimeValid();

  Boolean getIsSystemWideGlobalTimeMaster();
  boolean isIsSystemWideGlobalTimeMasterValid();

  Double getSyncPeriod();
  boolean isSyncPeriodValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  IGlobalTimeDomain getGlobalTimeDomainOfGlobalTimeMaster();
}
