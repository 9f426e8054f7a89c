/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

public interface IIpv6Configuration extends INetworkEndpointAddress
{
  long getAssignmentPriority();
  boolean isAssignmentPriorityValid();
  String getDefaultRouter();
  boolean isDefaultRouterValid();
  long getIpAddressPrefixLength();
  boolean isIpAddressPrefixLengthValid();
  String getIpv6Address();
  boolean isIpv6AddressValid();
  Ipv6AddressSourceEnum getIpv6AddressSource();
  boolean isIpv6AddressSourceValid();
}
