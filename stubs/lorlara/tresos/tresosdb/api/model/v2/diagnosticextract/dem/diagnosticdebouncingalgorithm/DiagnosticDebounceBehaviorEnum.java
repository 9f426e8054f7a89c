/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticdebouncingalgorithm;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticDebounceBehaviorEnum implements IEnumValue
{
  FREEZE("FREEZE"),
  RESET("RESET");

  private final String m_value;

  DiagnosticDebounceBehaviorEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
