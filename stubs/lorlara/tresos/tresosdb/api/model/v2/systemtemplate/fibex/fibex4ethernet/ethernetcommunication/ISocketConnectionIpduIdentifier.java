/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;

public interface ISocketConnectionIpduIdentifier extends IEntity
{
  Long getHeaderId();
  boolean isHeaderIdValid();
  IPdu getPdu();
  double getPduCollectionPduTimeout();
  boolean isPduCollectionPduTimeoutValid();
  PduCollectionSemanticsEnum getPduCollectionSemantics();
  boolean isPduCollectionSemanticsValid();
  PduCollectionTriggerEnum getPduCollectionTrigger();
  boolean isPduCollectionTriggerValid();
  IPduTriggering getPduTriggering();
  boolean isPduTriggeringValid();
  Collection<? extends ISoAdRoutingGroup> getRoutingGroups();
}
