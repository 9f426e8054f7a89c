/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;

public interface IDiagnosticTroubleCodeObd extends IDiagnosticCommonElement
{
  Boolean getConsiderPtoStatus();

  IDiagnosticTroubleCodeProps getDtcProps();

  String getEventObdReadinessGroup();

  Long getObdDTCValue();

  /** Read by name (SystemModelAdaptor.getObdDTCValue3Byte). */
  Long getObdDTCValue3Byte();

  boolean isConsiderPtoStatusValid();

  boolean isEventObdReadinessGroupValid();

  boolean isObdDTCValueValid();
}
