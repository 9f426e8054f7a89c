/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;

public interface IEthernetCluster extends ICommunicationCluster
{
  double getCouplingPortSwitchoffDelay();
  boolean isCouplingPortSwitchoffDelayValid();
  Map<String, ? extends IMacMulticastGroup> getMacMulticastGroups();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  double getCouplingPortStartupActiveTime();
  boolean isCouplingPortStartupActiveTimeValid();
}
