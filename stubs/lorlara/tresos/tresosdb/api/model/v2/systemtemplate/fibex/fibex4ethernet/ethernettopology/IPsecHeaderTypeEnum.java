/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum IPsecHeaderTypeEnum implements IEnumValue
{
  AH("AH"),
  ESP("ESP"),
  NONE("NONE");

  private final String m_value;

  IPsecHeaderTypeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
