/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;
import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdRoutingGroup;

public interface IConsumedEventGroup extends IIdentifiable
{
  IApplicationEndpoint getApplicationEndpoint();
  boolean isApplicationEndpointValid();
  long getEventGroupIdentifier();
  boolean isEventGroupIdentifierValid();
  long getPriority();
  boolean isPriorityValid();
  Collection<? extends ISoAdRoutingGroup> getRoutingGroups();
  ISdClientConfig getSdClientConfig();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  Collection<? extends IApplicationEndpoint> getEventMulticastAddresss();
  Map<String, ? extends IPduActivationRoutingGroup> getPduActivationRoutingGroupMap();
  ISomeipSdClientEventGroupTimingConfig getSdClientTimerConfig();
  boolean getAutoRequire();
  boolean isAutoRequireValid();
}
