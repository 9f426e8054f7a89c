/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum MaximumMessageLengthType implements IEnumValue
{
  I4G("I-4G"),
  ISO("ISO"),
  ISO6("ISO-6");

  private final String m_value;

  MaximumMessageLengthType(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
