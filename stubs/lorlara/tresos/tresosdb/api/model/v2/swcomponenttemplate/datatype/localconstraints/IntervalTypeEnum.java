/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.swcomponenttemplate.datatype.localconstraints;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum IntervalTypeEnum implements IEnumValue
{
  CLOSED("CLOSED"),
  INFINITE("INFINITE"),
  OPEN("OPEN");

  private final String m_value;

  IntervalTypeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
