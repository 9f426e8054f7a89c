/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.securityextracttemplate;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum SecurityEventContextDataSourceEnum implements IEnumValue
{
  USEFIRSTCONTEXTDATA("USE-FIRST-CONTEXT-DATA"),
  USELASTCONTEXTDATA("USE-LAST-CONTEXT-DATA");

  private final String m_value;

  SecurityEventContextDataSourceEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
