/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.IEntity;

public interface ICouplingPortDetails extends IEntity
{
  Map<String, ? extends ICouplingPortStructuralElement> getCouplingPortStructuralElements();
  Map<String, ? extends IEthernetPriorityRegeneration> getEthernetPriorityRegenerationMap();
  Map<String, ? extends ICouplingPortTrafficClassAssignment> getEthernetTrafficClassAssignmentMap();
  IGlobalTimeCouplingPortProps getGlobalTimeProps();
  ICouplingPortScheduler getLastEgressScheduler();
}
