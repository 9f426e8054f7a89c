/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;

/**
 * Declares read-only accessors for controller-level FlexRay parameters; the first eight getters
 * each have an is...Valid partner, while those from getAllowPassiveToActive on return boxed values
 * with no validity check.
 */
public interface IFlexrayCommunicationController extends ICommunicationController
{
  Long getKeySlotID();
  boolean isKeySlotIDValid();

  Boolean getKeySlotOnlyEnabled();
  boolean isKeySlotOnlyEnabledValid();

  Boolean getKeySlotUsedForStartUp();
  boolean isKeySlotUsedForStartUpValid();

  Boolean getKeySlotUsedForSync();
  boolean isKeySlotUsedForSyncValid();

  Double getMicrotickDuration();
  boolean isMicrotickDurationValid();

  Long getSamplesPerMicrotick();
  boolean isSamplesPerMicrotickValid();

  Long getSecondKeySlotId();
  boolean isSecondKeySlotIdValid();

  Boolean getTwoKeySlotMode();
  boolean isTwoKeySlotModeValid();

  // read by name (ParameterTransformer / ParameterRetrieverAR44)
  Long getAllowPassiveToActive();

  Long getClusterDriftDamping();

  Long getAcceptedStartupRange();

  Long getDecodingCorrection();

  Long getDelayCompensationA();

  Long getDelayCompensationB();

  Long getListenTimeout();

  Long getLatestTX();

  Long getMacroInitialOffsetA();

  Long getMacroInitialOffsetB();

  Long getMicroInitialOffsetA();

  Long getMicroInitialOffsetB();

  Long getMicroPerCycle();

  Long getOffsetCorrectionOut();

  Long getMaximumDynamicPayloadLength();

  Long getRateCorrectionOut();

  Long getWakeUpPattern();

  Boolean getAllowHaltDueToClock();

  Boolean getExternalSync();

  Boolean getFallBackInternal();

  Boolean getNmVectorEarlyUpdate();
}
