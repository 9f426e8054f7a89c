/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;

public interface IDiagnosticEvent extends IDiagnosticCommonElement
{
  Boolean getAgingAllowed();

  /** The connected indicators by short name. */
  Map<String, ? extends IDiagnosticConnectedIndicator> getConnectedIndicators();

  DiagnosticEventClearAllowedEnum getEventClearAllowed();

  Long getEventFailureCycleCounterThreshold();

  DiagnosticEventKindEnum getEventKind();

  Boolean getPrestorageFreezeFrame();

  boolean isAgingAllowedValid();

  boolean isEventClearAllowedValid();

  boolean isEventFailureCycleCounterThresholdValid();

  boolean isEventKindValid();

  boolean isPrestorageFreezeFrameValid();
}
