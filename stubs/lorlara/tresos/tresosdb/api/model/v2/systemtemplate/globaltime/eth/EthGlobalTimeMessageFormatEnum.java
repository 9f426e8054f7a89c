/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.eth;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum EthGlobalTimeMessageFormatEnum implements IEnumValue
{
  IEEE802_1AS("IEEE-802-1AS");

  private final String m_value;

  EthGlobalTimeMessageFormatEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
