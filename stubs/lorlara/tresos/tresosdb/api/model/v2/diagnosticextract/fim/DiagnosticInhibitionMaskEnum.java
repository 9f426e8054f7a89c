/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.fim;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticInhibitionMaskEnum implements IEnumValue
{
  LASTFAILED("LAST-FAILED"),
  NOTTESTED("NOT-TESTED"),
  TESTED("TESTED"),
  TESTEDANDFAILED("TESTED-AND-FAILED");

  private final String m_value;

  DiagnosticInhibitionMaskEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
