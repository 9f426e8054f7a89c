/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;
import java.util.Set;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;

public interface IAbstractServiceInstance extends IIdentifiable
{
  long getServiceIdentifier();
  boolean isServiceIdentifierValid();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  long getMajorVersion();
  boolean isMajorVersionValid();
  Collection<? extends ITagWithOptionalValue> getCapabilityRecords();
  Set<? extends IApplicationEndpoint> getLocalUnicastAddresss();
  Set<? extends IApplicationEndpoint> getRemoteUnicastAddresss();
  IPduActivationRoutingGroup getMethodActivationRoutingGroup();
}
