/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.swcinternalbehavior.servicemapping;

import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.commonstructure.serviceneeds.IServiceNeeds;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.components.IPortGroup;

public interface ISwcServiceDependency extends IIdentifiable
{
  Set<? extends IRoleBasedPortAssignment> getAssignedPorts();
  IPortGroup getRepresentedPortGroup();
  IServiceNeeds getServiceNeeds();
}
