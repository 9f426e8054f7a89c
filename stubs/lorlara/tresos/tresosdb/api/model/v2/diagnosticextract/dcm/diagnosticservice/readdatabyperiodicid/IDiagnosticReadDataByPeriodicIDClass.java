/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceClass;

public interface IDiagnosticReadDataByPeriodicIDClass extends IDiagnosticServiceClass
{
  Long getMaxPeriodicDidToRead();

  boolean isMaxPeriodicDidToReadValid();

  Set<? extends IDiagnosticPeriodicRate> getPeriodicRates();

  Long getSchedulerMaxNumber();

  boolean isSchedulerMaxNumberValid();
}
