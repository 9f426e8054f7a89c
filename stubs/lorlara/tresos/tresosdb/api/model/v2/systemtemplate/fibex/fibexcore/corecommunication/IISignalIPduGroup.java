/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import java.util.Collection;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface IISignalIPduGroup extends IIdentifiable
{
  CommunicationDirectionType getCommunicationDirection();
  Collection<? extends IISignalIPduGroup> getContainedISignalIPduGroups();
  Collection<? extends IISignalIPdu> getISignalIPdus();
  Collection<? extends INmPdu> getNmPdus();
}
