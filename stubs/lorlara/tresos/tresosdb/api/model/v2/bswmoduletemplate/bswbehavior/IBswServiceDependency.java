/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.bswmoduletemplate.bswbehavior;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IServiceNeeds;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IBswServiceDependencyIdent;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IBswServiceDependency extends IIdentifiable
{
  Set<? extends IRoleBasedBswModuleEntryAssignment> getAssignedEntryRoles();
  IBswServiceDependencyIdent getIdent();
  IServiceNeeds getServiceNeeds();
}
