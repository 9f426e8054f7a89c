/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.securecommunication.ITlsCryptoServiceMapping;

public interface IApplicationEndpoint extends IIdentifiable
{
  Map<String, ? extends IConsumedServiceInstance> getConsumedServiceInstances();
  INetworkEndpoint getNetworkEndpoint();
  boolean isNetworkEndpointValid();
  long getPriority();
  boolean isPriorityValid();
  Map<String, ? extends IProvidedServiceInstance> getProvidedServiceInstances();
  ISocketAddress getSocketAddress();
  ITransportProtocolConfiguration getTpConfiguration();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  long getMaxNumberOfConnections();
  boolean isMaxNumberOfConnectionsValid();
  ITlsCryptoServiceMapping getTlsCryptoMapping();
}
