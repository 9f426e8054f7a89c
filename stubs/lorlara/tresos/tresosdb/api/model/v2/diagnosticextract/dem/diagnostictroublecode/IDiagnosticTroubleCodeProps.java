/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticaging.IDiagnosticAging;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticextendeddatarecord.IDiagnosticExtendedDataRecord;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticfreezeframe.IDiagnosticFreezeFrame;

public interface IDiagnosticTroubleCodeProps extends IDiagnosticCommonElement
{
  IDiagnosticAging getAging();

  Set<? extends IDiagnosticExtendedDataRecord> getExtendedDataRecords();

  IDiagnosticDataIdentifierSet getFreezeFrameContent();

  Set<? extends IDiagnosticFreezeFrame> getFreezeFrames();

  Boolean getImmediateNvDataStorage();

  /** Read by name (DiagnosticFreezeFrameHandler). */
  IDiagnosticDataIdentifierSet getLegislatedFreezeFrameContentUdsObd();

  /** Read by name (DiagnosticFreezeFrameHandler). */
  IDiagnosticDataIdentifierSet getLegislatedFreezeFrameContentWwhObd();

  Long getMaxNumberFreezeFrameRecords();

  Set<? extends IDiagnosticMemoryDestination> getMemoryDestinations();

  Long getPriority();

  DiagnosticSignificanceEnum getSignificance();

  boolean isAgingValid();

  boolean isFreezeFrameContentValid();

  boolean isImmediateNvDataStorageValid();

  boolean isMaxNumberFreezeFrameRecordsValid();

  boolean isPriorityValid();

  boolean isSignificanceValid();
}
