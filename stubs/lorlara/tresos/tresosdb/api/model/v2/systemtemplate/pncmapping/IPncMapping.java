/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.pncmapping;

import java.util.Collection;
import java.util.Set;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdurIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

public interface IPncMapping extends IEntity
{
  Collection<? extends IISignalIPduGroup> getPncGroups();
  long getPncIdentifier();
  boolean isPncIdentifierValid();

  // read by name
  Set<? extends IPhysicalChannel> getPhysicalChannels();
  Set<? extends IPdurIPduGroup> getPncPdurGroups();
  boolean getPncWakeupEnable();
  boolean isPncWakeupEnableValid();
}
