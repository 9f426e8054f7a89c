/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;

/**
 * Declares read-only accessors for cluster-level FlexRay parameters as boxed numbers and flags;
 * only the first four getters have a boolean is...Valid partner, and the rest have none.
 */
public interface IFlexrayCluster extends ICommunicationCluster
{
  Double getBit();
  boolean isBitValid();

  Double getCycle();
  boolean isCycleValid();

  Long getNumberOfStaticSlots();
  boolean isNumberOfStaticSlotsValid();

  Double getSampleClockPeriod();
  boolean isSampleClockPeriodValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  Long getSyncFrameIdCountMax();

  Long getWakeupRxIdle();

  Long getWakeupRxLow();

  Long getWakeupTxIdle();

  Long getWakeupTxActive();

  Long getPayloadLengthStatic();

  Long getNetworkManagementVectorLength();

  Long getSafetyMargin();

  Long getCasRxLowMax();

  Long getSymbolWindowActionPointOffset();

  Long getIgnoreAfterTx();

  Long getWakeupRxWindow();

  Long getCycleCountMax();

  Long getColdStartAttempts();

  Long getActionPointOffset();

  Long getDynamicSlotIdlePhase();

  Long getMinislotDuration();

  Long getMinislotActionPointOffset();

  Long getNetworkIdleTime();

  Long getStaticSlotDuration();

  Long getSymbolWindow();

  Long getTransmissionStartSequenceDuration();

  Long getListenNoise();

  Long getMacroPerCycle();

  Long getMaxWithoutClockCorrectionPassive();

  Long getMaxWithoutClockCorrectionFatal();

  Long getNumberOfMinislots();

  Long getOffsetCorrectionStart();

  Boolean getDetectNitError();

  Double getMacrotickDuration();
}
