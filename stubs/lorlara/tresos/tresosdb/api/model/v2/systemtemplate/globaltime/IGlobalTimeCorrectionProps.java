/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime;

import lorlara.tresos.tresosdb.api.model.IEntity;

/** The value of IGlobalTimeDomain.getGlobalTimeCorrectionProps(), which StbMTransformer reads by name only. */
public interface IGlobalTimeCorrectionProps extends IEntity
{
  Double getOffsetCorrectionAdaptionInterval();

  Double getOffsetCorrectionJumpThreshold();

  Double getRateCorrectionMeasurementDuration();

  Long getRateCorrectionsPerMeasurementDuration();
}
