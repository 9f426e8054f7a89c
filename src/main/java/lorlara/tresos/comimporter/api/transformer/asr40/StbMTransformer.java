/*
 * Builds StbM synchronized time base containers from the global time domains of an ECU.
 * doTransform gathers the ECU's domains, drops those that appear as keys of the target-to-source
 * domain mapping, and exports one container per remaining domain. It records each domain's
 * container in an insertion-ordered map. Only after every domain is exported does a second pass
 * add offset time base references, because the referenced container must already exist. Each
 * container gets an identifier, a sync loss timeout, the master flag, any correction properties
 * and, when the ECU is a slave in the domain, its time-leap values.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GlobalTimeDomainCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeSlave;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Transformer for the StbM synchronized time bases of the global time domains of an ECU.
 */
public class StbMTransformer extends AbstractV2ComTransformer
{
  public StbMTransformer()
  {
    super("StbM");
  }

  @Override
  public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
      Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext,
      INameMangler nm) throws APIException
  {
    // removeAll below changes this returned collection in place, so it must be mutable.
    Collection<IGlobalTimeDomain> gtDomains = GlobalTimeDomainCollector
        .getGlobalTimeDomainsOfEcu(systemModel, ecuInstance);
    // domains that are keys of the target-to-source mapping are not exported
    gtDomains.removeAll(GlobalTimeDomainCollector
        .getTgtToSrcGlobalTimeDomains(ecuInstance, systemModel, gtDomains).keySet());

    if (!gtDomains.isEmpty())
    {
      DCtxt timeBaseList = dataContext.ctr.nsAddCtrLst("StbMSynchronizedTimeBase");
      // LinkedHashMap keeps export order, so the linking pass visits domains in the same order
      // they were exported.
      LinkedHashMap<IGlobalTimeDomain, DCtxt> gdDomainToGtDCtrMap = new LinkedHashMap<>();
      for (IGlobalTimeDomain gtDomain : gtDomains)
      {
        gdDomainToGtDCtrMap.put(gtDomain,
            exportGlobalTimeDomain(ecuInstance, gtDomain, timeBaseList, nm));
      }
      linkOffsetTimeBasesToGlobalTimeBases(gdDomainToGtDCtrMap);
    }
    else
    {
      addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("global time domain"));
    }
  }

  /**
   * For each exported domain, looks up the container of its offset time domain in the map. A
   * domain with no offset domain, or whose offset domain was removed or was never in the ECU's
   * list, gets null from the map and no reference. For example, if domain A has offset domain B
   * and both were exported, A's container gets a "StbMOffsetTimeBase" reference to B's container.
   */
  private void linkOffsetTimeBasesToGlobalTimeBases(
      LinkedHashMap<IGlobalTimeDomain, DCtxt> gdDomainToGtDCtrMap)
  {
    for (IGlobalTimeDomain offsetTimeBase : gdDomainToGtDCtrMap.keySet())
    {
      DCtxt offsetTimeBaseCtr = gdDomainToGtDCtrMap.get(offsetTimeBase);
      DCtxt syncTimeBaseCtr = gdDomainToGtDCtrMap.get(offsetTimeBase.getOffsetTimeDomain());
      if (syncTimeBaseCtr != null)
      {
        RefHelper.addRefWithCtr(offsetTimeBaseCtr, "StbMOffsetTimeBase", syncTimeBaseCtr);
      }
    }
  }

  private DCtxt exportGlobalTimeDomain(IEcuInstance ecu, IGlobalTimeDomain gtDomain,
      DCtxt timeBaseList, INameMangler nm)
  {
    // The name mangler decides the container name, and that name is reused below to build the time
    // validation container name.
    String timeBaseName = nm.getMangledName(gtDomain);
    DCtxt timeBaseCtr = timeBaseList.ctr.nsAddCtr("IDENTIFIABLE", timeBaseName);

    // A domain ID not marked valid is passed as null. This setter reports to m_status, unlike the
    // setters that use a discarded local status.
    Long domainId = gtDomain.isDomainIdValid() ? gtDomain.getDomainId() : null;
    ParameterSetter.setLong(domainId, timeBaseCtr, "StbMSynchronizedTimeBaseIdentifier", false,
        m_status);

    if (gtDomain.isSyncLossTimeoutValid())
    {
      timeBaseCtr.var.nsAddFloat("FLOAT", "StbMSyncLossTimeout", gtDomain.getSyncLossTimeout());
    }

    // When no master flag can be determined, the parameter is left out and a could-not-set status
    // with the container path is recorded instead.
    Optional<Boolean> isGlobalTimeMaster = getIsEcuGlobalTimeMasterForDomain(ecu, gtDomain);
    if (isGlobalTimeMaster.isPresent())
    {
      timeBaseCtr.var.nsAddBool("BOOLEAN", "StbMIsSystemWideGlobalTimeMaster",
          isGlobalTimeMaster.get());
    }
    else
    {
      addStatus(CommonModelTransformerOperationStatus
          .COULD_NOT_SET_PARAMETER("StbMIsSystemWideGlobalTimeMaster", timeBaseCtr.getPath()));
    }

    exportGTCorrectionPropAttributes_ASR44(gtDomain, timeBaseCtr);

    // A null result means the ECU is not a slave in this domain, and all three time-leap
    // parameters are skipped.
    IGlobalTimeSlave gtSlave = GlobalTimeDomainCollector.getGlobalTimeSlaveOfEcuInTimeDomain(gtDomain,
        ecu);
    if (gtSlave != null)
    {
      if (gtSlave.isTimeLeapFutureThresholdValid())
      {
        timeBaseCtr.var.nsAddFloat("FLOAT", "StbMTimeLeapFutureThreshold",
            gtSlave.getTimeLeapFutureThreshold());
      }
      // A valid healing counter is written twice: as "StbMClearTimeleapCount" and as the record
      // table block count of a nested container. For a time base named "TB1", that container is
      // named "TB1TimeValidation". The container exists only in this case.
      if (gtSlave.isTimeLeapHealingCounterValid())
      {
        timeBaseCtr.var.nsAddInt("INTEGER", "StbMClearTimeleapCount",
            gtSlave.getTimeLeapHealingCounter());

        DCtxt timeValidationCtr = ShortNameHelper.createCtrWithSnAttr(timeBaseCtr,
            "StbMTimeValidation", timeBaseName + "TimeValidation");
        timeValidationCtr.var.nsAddInt("INTEGER", "StbMTimeValidationRecordTableBlockCount",
            gtSlave.getTimeLeapHealingCounter());
      }
      if (gtSlave.isTimeLeapPastThresholdValid())
      {
        timeBaseCtr.var.nsAddFloat("FLOAT", "StbMTimeLeapPastThreshold",
            gtSlave.getTimeLeapPastThreshold());
      }
    }

    return timeBaseCtr;
  }

  private Optional<Boolean> getIsEcuGlobalTimeMasterForDomain(IEcuInstance ecu,
      IGlobalTimeDomain gtDomain)
  {
    // The lambda yields the master flag only when it is marked valid and empty otherwise.
    // Boolean.FALSE is passed to the collector as a further argument.
    return GlobalTimeDomainCollector.getGlobalTimeMasterAttribute(ecu, gtDomain,
        (gtm) -> gtm.isIsSystemWideGlobalTimeMasterValid()
            ? Optional.of(gtm.getIsSystemWideGlobalTimeMaster()) : Optional.empty(),
        Boolean.FALSE);
  }

  /**
   * Creates the "StbMTimeCorrection" container whenever the GlobalTimeCorrectionProps entity
   * exists, even if none of its four attributes are present, so the container can end up empty.
   * Each attribute is written only when present: the three doubles go through the BigDecimal
   * conversion, and the per-duration count is written as an integer.
   */
  private void exportGTCorrectionPropAttributes_ASR44(IGlobalTimeDomain gtDomain, DCtxt timeBaseCtr)
  {
    Optional<IEntity> gtCorrectionPropsOpt = new ParameterRetrieverAR44<IEntity>()
        .getAttribute(gtDomain, "GlobalTimeCorrectionProps");
    if (gtCorrectionPropsOpt.isPresent())
    {
      DCtxt timeCorrectionCtr = timeBaseCtr.ctr.nsAddCtr("IDENTIFIABLE", "StbMTimeCorrection");
      // Results from these setters go into a local status that is never read, so they do not reach
      // m_status.
      APIOperationStatus ignoreStatus = APIOperationStatus.getOkStatus();
      IEntity correctionProps = gtCorrectionPropsOpt.get();
      Optional<Double> offsetCorrectionAdaptionIntervalOpt = new ParameterRetrieverAR44<Double>()
          .getAttribute(correctionProps, "OffsetCorrectionAdaptionInterval");
      Optional<Double> offsetCorrectionJumpThresholdOpt = new ParameterRetrieverAR44<Double>()
          .getAttribute(correctionProps, "OffsetCorrectionJumpThreshold");
      Optional<Double> rateCorrectionMeasurementDurationOpt = new ParameterRetrieverAR44<Double>()
          .getAttribute(correctionProps, "RateCorrectionMeasurementDuration");
      Optional<Long> rateCorrectionsPerMeasurementDurationOpt = new ParameterRetrieverAR44<Long>()
          .getAttribute(correctionProps, "RateCorrectionsPerMeasurementDuration");

      if (offsetCorrectionAdaptionIntervalOpt.isPresent())
      {
        ParameterSetter.setBigDecimal(
            ParameterSetter.optDoubleToBigDecimal(offsetCorrectionAdaptionIntervalOpt),
            timeCorrectionCtr, "StbMOffsetCorrectionAdaptionInterval", true, ignoreStatus);
      }
      if (offsetCorrectionJumpThresholdOpt.isPresent())
      {
        ParameterSetter.setBigDecimal(
            ParameterSetter.optDoubleToBigDecimal(offsetCorrectionJumpThresholdOpt),
            timeCorrectionCtr, "StbMOffsetCorrectionJumpThreshold", true, ignoreStatus);
      }
      if (rateCorrectionMeasurementDurationOpt.isPresent())
      {
        ParameterSetter.setBigDecimal(
            ParameterSetter.optDoubleToBigDecimal(rateCorrectionMeasurementDurationOpt),
            timeCorrectionCtr, "StbMRateCorrectionMeasurementDuration", true, ignoreStatus);
      }
      if (rateCorrectionsPerMeasurementDurationOpt.isPresent())
      {
        timeCorrectionCtr.var.nsAddInt("INTEGER", "StbMRateCorrectionsPerMeasurementDuration",
            rateCorrectionsPerMeasurementDurationOpt.get());
      }
    }
  }
}
