/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdRoutingGroup;

public interface IConsumedServiceInstance extends IAbstractServiceInstance
{
  Map<String, ? extends IConsumedEventGroup> getConsumedEventGroups();
  IProvidedServiceInstance getProvidedServiceInstance();
  Collection<? extends ISoAdRoutingGroup> getRoutingGroups();
  ISdClientConfig getSdClientConfig();
  boolean isSdClientConfigValid();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  String getMinorVersion();
  String getInstanceIdentifier();
  ISomeipSdClientServiceInstanceConfig getSdClientTimerConfig();
  boolean getAutoRequire();
  boolean isAutoRequireValid();
  VersionDrivenFindBehaviorEnum getVersionDrivenFindBehavior();
  Set<? extends ISomeipServiceVersion> getBlacklistedVersions();
}
