/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticSignificanceEnum implements IEnumValue
{
  FAULT("FAULT"),
  OCCURENCE("OCCURENCE");

  private final String m_value;

  DiagnosticSignificanceEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
