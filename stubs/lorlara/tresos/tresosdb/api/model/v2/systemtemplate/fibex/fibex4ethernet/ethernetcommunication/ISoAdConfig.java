/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;

public interface ISoAdConfig extends IEntity
{
  Map<String, ? extends ISocketConnectionBundle> getConnectionBundleMap();
  Map<String, ? extends ISocketAddress> getSocketAddresss();
  IEthernetPhysicalChannel getEthernetPhysicalChannel();
}
