/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum TransformerClassEnum implements IEnumValue
{
  SAFETY("SAFETY"),
  SERIALIZER("SERIALIZER");

  private final String m_value;

  TransformerClassEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
