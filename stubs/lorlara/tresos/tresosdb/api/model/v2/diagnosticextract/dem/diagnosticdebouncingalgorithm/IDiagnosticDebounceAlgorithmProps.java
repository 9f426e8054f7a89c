/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticdebouncingalgorithm;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IDiagEventDebounceAlgorithm;

public interface IDiagnosticDebounceAlgorithmProps extends IEntity
{
  IDiagEventDebounceAlgorithm getDebounceAlgorithm();

  DiagnosticDebounceBehaviorEnum getDebounceBehavior();

  Boolean getDebounceCounterStorage();

  boolean isDebounceCounterStorageValid();
}
