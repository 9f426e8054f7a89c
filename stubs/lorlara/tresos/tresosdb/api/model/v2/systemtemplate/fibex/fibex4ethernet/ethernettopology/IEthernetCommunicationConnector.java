/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import java.math.BigInteger;
import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;

public interface IEthernetCommunicationConnector extends ICommunicationConnector
{
  boolean getIpV6PathMtuEnabled();
  boolean isIpV6PathMtuEnabledValid();
  double getIpV6PathMtuTimeout();
  boolean isIpV6PathMtuTimeoutValid();
  long getMaximumTransmissionUnit();
  boolean isMaximumTransmissionUnitValid();
  long getNeighborCacheSize();
  boolean isNeighborCacheSizeValid();
  Collection<? extends INetworkEndpoint> getNetworkEndpoints();
  boolean getPathMtuEnabled();
  boolean isPathMtuEnabledValid();
  double getPathMtuTimeout();
  boolean isPathMtuTimeoutValid();
  BigInteger getPncFilterDataMask();
  boolean isPncFilterDataMaskValid();
  // read by name (ParameterRetrieverAR44.getAttribute / SystemModelAdaptor.getCanonicalVal)
  IEthIpProps getEthIpProps();
}
