/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface ISocketConnectionBundle extends IIdentifiable
{
  Collection<? extends ISocketConnection> getBundledConnections();
  Collection<? extends ISocketConnectionIpduIdentifier> getPdus();
  ISocketAddress getServerPort();
  boolean isServerPortValid();
  ISoAdConfig getSoAdConfig();
}
