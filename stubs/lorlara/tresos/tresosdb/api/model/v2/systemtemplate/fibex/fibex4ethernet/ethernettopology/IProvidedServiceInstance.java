/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;
import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdRoutingGroup;

public interface IProvidedServiceInstance extends IAbstractServiceInstance
{
  IApplicationEndpoint getApplicationEndpoint();
  Map<String, ? extends IEventHandler> getEventHandlerMap();
  long getInstanceIdentifier();
  boolean isInstanceIdentifierValid();
  long getPriority();
  boolean isPriorityValid();
  Collection<? extends ISoAdRoutingGroup> getRoutingGroups();
  ISdServerConfig getSdServerConfig();
  boolean isSdServerConfigValid();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  ISomeipSdServerServiceInstanceConfig getSdServerTimerConfig();
  boolean getAutoAvailable();
  boolean isAutoAvailableValid();
  long getMinorVersion();
  boolean isMinorVersionValid();
}
