/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication;

import java.util.Collection;

import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;

public interface ISocketConnection extends IEntity
{
  boolean getClientIpAddrFromConnectionRequest();
  boolean isClientIpAddrFromConnectionRequestValid();
  ISocketAddress getClientPort();
  boolean isClientPortValid();
  boolean getClientPortFromConnectionRequest();
  boolean isClientPortFromConnectionRequestValid();
  INPdu getNPdu();
  long getPduCollectionMaxBufferSize();
  boolean isPduCollectionMaxBufferSizeValid();
  double getPduCollectionTimeout();
  boolean isPduCollectionTimeoutValid();
  Collection<? extends ISocketConnectionIpduIdentifier> getPdus();
  RuntimeAddressConfigurationEnum getRuntimeIpAddressConfiguration();
  boolean isRuntimeIpAddressConfigurationValid();
  RuntimeAddressConfigurationEnum getRuntimePortConfiguration();
  boolean isRuntimePortConfigurationValid();
  String getShortLabel();
  boolean isShortLabelValid();
  ISocketConnectionBundle getSocketConnectionBundle();
}
