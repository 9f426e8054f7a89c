/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication;

import java.util.Collection;
import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IApplicationEndpoint;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IStaticSocketConnection;

public interface ISocketAddress extends IIdentifiable
{
  IApplicationEndpoint getApplicationEndpoint();
  boolean isApplicationEndpointValid();
  IEthernetCommunicationConnector getConnector();
  boolean isConnectorValid();
  Collection<? extends IEthernetCommunicationConnector> getMulticastConnectors();
  ISoAdConfig getSoAdConfig();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  long getPduCollectionMaxBufferSize();
  boolean isPduCollectionMaxBufferSizeValid();
  double getPduCollectionTimeout();
  boolean isPduCollectionTimeoutValid();
  Map<String, ? extends IStaticSocketConnection> getStaticSocketConnections();
}
