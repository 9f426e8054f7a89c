/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum Ipv6AddressSourceEnum implements IEnumValue
{
  DHCPV6("DHCPV6"),
  FIXED("FIXED"),
  LINKLOCAL("LINK-LOCAL"),
  LINKLOCAL_DOIP("LINK-LOCAL--DOIP"),
  ROUTERADVERTISEMENT("ROUTER-ADVERTISEMENT");

  private final String m_value;

  Ipv6AddressSourceEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
