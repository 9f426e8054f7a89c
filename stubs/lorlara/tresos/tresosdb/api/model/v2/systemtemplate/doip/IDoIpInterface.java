/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.doip;

import java.util.Map;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IStaticSocketConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IDoIpTpConfig;

/** Held by the code as IEntity: its members are read by name. */
public interface IDoIpInterface extends IIdentifiable
{
  IDoIpTpConfig getDoipChannelCollection();
  Set<? extends IStaticSocketConnection> getSocketConnections();
  Map<String, ? extends IDoIpRoutingActivation> getDoIpRoutingActivations();
  Double getAliveCheckResponseTimeout();
  Double getGeneralInactivityTime();
  Double getInitialInactivityTime();
  Double getInitialVehicleAnnouncementTime();
  Boolean getIsActivationLineDependent();
  Long getMaxTesterConnections();
  Boolean getUseMacAddressForIdentification();
  Boolean getUseVehicleIdentificationSyncStatus();
  Long getVehicleAnnouncementCount();
  Double getVehicleAnnouncementInterval();
}
