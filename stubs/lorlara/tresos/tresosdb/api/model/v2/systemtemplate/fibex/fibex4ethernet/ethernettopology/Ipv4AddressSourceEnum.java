/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum Ipv4AddressSourceEnum implements IEnumValue
{
  AUTOIP("AUTO-IP"),
  AUTOIPDHCPV4("AUTO-IP-DHCPV4"),
  AUTOIP_DOIP("AUTO-IP--DOIP"),
  DHCPV4("DHCPV4"),
  FIXED("FIXED");

  private final String m_value;

  Ipv4AddressSourceEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
