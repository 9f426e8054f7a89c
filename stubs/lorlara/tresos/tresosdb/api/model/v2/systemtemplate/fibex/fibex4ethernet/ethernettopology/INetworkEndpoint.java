/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;

public interface INetworkEndpoint extends IIdentifiable
{
  IEthernetPhysicalChannel getEthernetPhysicalChannel();
  String getFullyQualifiedDomainName();
  boolean isFullyQualifiedDomainNameValid();
  Collection<? extends INetworkEndpointAddress> getNetworkEndpointAddresss();
  long getPriority();
  boolean isPriorityValid();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  IIPSecConfig getIpSecConfig();
}
