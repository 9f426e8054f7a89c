/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.primitivetypes;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum ByteOrderEnum implements IEnumValue
{
  MOSTSIGNIFICANTBYTEFIRST("MOST-SIGNIFICANT-BYTE-FIRST"),
  MOSTSIGNIFICANTBYTELAST("MOST-SIGNIFICANT-BYTE-LAST"),
  OPAQUE("OPAQUE");

  private final String m_value;

  ByteOrderEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
