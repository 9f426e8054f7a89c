/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

public interface IIpv4Configuration extends INetworkEndpointAddress
{
  long getAssignmentPriority();
  boolean isAssignmentPriorityValid();
  String getDefaultGateway();
  boolean isDefaultGatewayValid();
  String getIpv4Address();
  boolean isIpv4AddressValid();
  Ipv4AddressSourceEnum getIpv4AddressSource();
  boolean isIpv4AddressSourceValid();
  String getNetworkMask();
  boolean isNetworkMaskValid();
}
