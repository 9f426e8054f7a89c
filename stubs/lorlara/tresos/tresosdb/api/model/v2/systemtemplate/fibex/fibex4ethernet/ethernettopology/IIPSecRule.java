/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;

/** Held by the code as IEntity: its members are read by name. */
public interface IIPSecRule extends IIdentifiable
{
  IIPSecConfig getIPSecConfig();
  CommunicationDirectionType getDirection();
  IPsecIpProtocolEnum getIpProtocol();
  IPsecPolicyEnum getPolicy();
  IkeAuthenticationMethodEnum getIkeAuthenticationMethod();
  IPsecHeaderTypeEnum getHeaderType();
  Collection<? extends INetworkEndpoint> getRemoteIpAddresss();
  long getRemotePortRangeStart();
  boolean isRemotePortRangeStartValid();
  long getRemotePortRangeEnd();
  boolean isRemotePortRangeEndValid();
  long getLocalPortRangeStart();
  boolean isLocalPortRangeStartValid();
  long getLocalPortRangeEnd();
  boolean isLocalPortRangeEndValid();
}
