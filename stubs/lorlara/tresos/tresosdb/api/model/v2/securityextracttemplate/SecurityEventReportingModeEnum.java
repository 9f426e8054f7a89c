/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.securityextracttemplate;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum SecurityEventReportingModeEnum implements IEnumValue
{
  BRIEF("BRIEF"),
  BRIEFBYPASSINGFILTERS("BRIEF-BYPASSING-FILTERS"),
  DETAILED("DETAILED"),
  DETAILEDBYPASSINGFILTERS("DETAILED-BYPASSING-FILTERS"),
  OFF("OFF");

  private final String m_value;

  SecurityEventReportingModeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
