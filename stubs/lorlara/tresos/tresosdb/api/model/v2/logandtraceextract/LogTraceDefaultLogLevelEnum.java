/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.logandtraceextract;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum LogTraceDefaultLogLevelEnum implements IEnumValue
{
  DEBUG("DEBUG"),
  ERROR("ERROR"),
  FATAL("FATAL"),
  INFO("INFO"),
  OFF("OFF"),
  VERBOSE("VERBOSE"),
  WARN("WARN");

  private final String m_value;

  LogTraceDefaultLogLevelEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
