/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.implementationdatatypes;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum ArraySizeSemanticsEnum implements IEnumValue
{
  VARIABLESIZE("VARIABLE-SIZE");

  private final String m_value;

  ArraySizeSemanticsEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
