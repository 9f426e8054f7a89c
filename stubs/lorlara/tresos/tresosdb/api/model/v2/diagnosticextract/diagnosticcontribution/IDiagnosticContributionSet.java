/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution;

import java.util.Collection;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticCommonElement;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcommonprops.IDiagnosticCommonProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

public interface IDiagnosticContributionSet extends IEntity
{
  IDiagnosticCommonProps getCommonProperties();

  Set<? extends IEcuInstance> getEcuInstances();

  Collection<? extends IDiagnosticCommonElement> getElements();
}
