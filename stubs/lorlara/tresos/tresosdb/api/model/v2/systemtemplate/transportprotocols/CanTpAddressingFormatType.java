/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum CanTpAddressingFormatType implements IEnumValue
{
  EXTENDED("EXTENDED"),
  MIXED("MIXED"),
  STANDARD("STANDARD");

  private final String m_value;

  CanTpAddressingFormatType(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
