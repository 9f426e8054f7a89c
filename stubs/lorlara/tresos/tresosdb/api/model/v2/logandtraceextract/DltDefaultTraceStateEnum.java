/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.logandtraceextract;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DltDefaultTraceStateEnum implements IEnumValue
{
  DEFAULTTRACESTATEDISABLED("DEFAULT-TRACE-STATE-DISABLED"),
  DEFAULTTRACESTATEENABLED("DEFAULT-TRACE-STATE-ENABLED");

  private final String m_value;

  DltDefaultTraceStateEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
