/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime;

import java.util.Map;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposePdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

public interface IGlobalTimeDomain extends IIdentifiable
{
  Double getDebounceTime();
  boolean isDebounceTimeValid();

  Long getDomainId();
  boolean isDomainIdValid();

  Double getFollowUpTimeoutValue();
  boolean isFollowUpTimeoutValueValid();

  Map<String, ? extends IGlobalTimeGateway> getGateways();

  IAbstractGlobalTimeDomainProps getGlobalTimeDomainProps();

  IGeneralPurposePdu getGlobalTimePdu();

  IPduTriggering getGlobalTimePduTriggering();

  IGlobalTimeMaster getMaster();

  IGlobalTimeDomain getOffsetTimeDomain();

  Map<String, ? extends IGlobalTimeSlave> getSlaves();

  Set<? extends IGlobalTimeDomain> getSubDomains();

  Double getSyncLossTimeout();
  boolean isSyncLossTimeoutValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  IGlobalTimeMaster getGlobalTimeMaster();

  IPduTriggering getPduTriggering();

  IAbstractGlobalTimeDomainProps getGlobalTimeDomainProperty();

  Set<? extends IGlobalTimeDomain> getGlobalTimeSubDomains();

  INetworkSegmentIdentification getNetworkSegmentId();

  IGlobalTimeCorrectionProps getGlobalTimeCorrectionProps();
}
