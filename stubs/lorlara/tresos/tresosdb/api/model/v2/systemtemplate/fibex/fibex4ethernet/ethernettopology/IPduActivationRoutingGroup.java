/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketConnectionIpduIdentifier;

/** Held by the code as IEntity: its members are read by name. */
public interface IPduActivationRoutingGroup extends IIdentifiable
{
  EventGroupControlTypeEnum getEventGroupControlType();
  Collection<? extends ISocketConnectionIpduIdentifier> getIPduIdentifierTcps();
  Collection<? extends ISocketConnectionIpduIdentifier> getIPduIdentifierUdps();
  IAbstractServiceInstance getAbstractServiceInstance();
  IConsumedEventGroup getConsumedEventGroup();
  IEventHandler getEventHandler();
}
