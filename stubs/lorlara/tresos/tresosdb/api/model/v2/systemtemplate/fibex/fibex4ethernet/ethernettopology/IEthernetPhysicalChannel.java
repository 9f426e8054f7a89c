/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.util.Map;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISoAdConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

public interface IEthernetPhysicalChannel extends IPhysicalChannel
{
  Map<String, ? extends INetworkEndpoint> getNetworkEndpoints();
  ISoAdConfig getSoAdConfig();
  IVlanConfig getVlan();
  boolean isVlanValid();
}
