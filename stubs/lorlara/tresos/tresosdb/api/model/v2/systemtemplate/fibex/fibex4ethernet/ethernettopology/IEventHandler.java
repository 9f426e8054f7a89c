/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;
import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdRoutingGroup;

public interface IEventHandler extends IIdentifiable
{
  IApplicationEndpoint getApplicationEndpoint();
  boolean isApplicationEndpointValid();
  Collection<? extends IConsumedEventGroup> getConsumedEventGroups();
  long getMulticastThreshold();
  boolean isMulticastThresholdValid();
  IProvidedServiceInstance getProvidedServiceInstance();
  Collection<? extends ISoAdRoutingGroup> getRoutingGroups();
  ISdServerConfig getSdServerConfig();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  long getEventGroupIdentifier();
  boolean isEventGroupIdentifierValid();
  IApplicationEndpoint getEventMulticastAddress();
  Map<String, ? extends IPduActivationRoutingGroup> getPduActivationRoutingGroupMap();
  ISomeipSdServerEventGroupTimingConfig getSdServerEgTimingConfig();
}
