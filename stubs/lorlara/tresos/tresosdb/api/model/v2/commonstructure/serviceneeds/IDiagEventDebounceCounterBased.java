/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds;

public interface IDiagEventDebounceCounterBased extends IDiagEventDebounceAlgorithm
{
  Long getCounterDecrementStepSize();
  boolean isCounterDecrementStepSizeValid();
  Long getCounterFailedThreshold();
  boolean isCounterFailedThresholdValid();
  Long getCounterIncrementStepSize();
  boolean isCounterIncrementStepSizeValid();
  Boolean getCounterJumpDown();
  boolean isCounterJumpDownValid();
  Long getCounterJumpDownValue();
  boolean isCounterJumpDownValueValid();
  Boolean getCounterJumpUp();
  boolean isCounterJumpUpValid();
  Long getCounterJumpUpValue();
  boolean isCounterJumpUpValueValid();
  Long getCounterPassedThreshold();
  boolean isCounterPassedThresholdValid();
}
