/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate;

import java.util.Set;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.instancerefs.IPortGroupInSystemInstanceRef;

public interface IComManagementMapping extends IIdentifiable
{

  // read by name
  Set<? extends IISignalIPduGroup> getComManagementGroups();
  Set<? extends IPortGroupInSystemInstanceRef> getComManagementPortGroups();
  Set<? extends IPhysicalChannel> getPhysicalChannels();
}
