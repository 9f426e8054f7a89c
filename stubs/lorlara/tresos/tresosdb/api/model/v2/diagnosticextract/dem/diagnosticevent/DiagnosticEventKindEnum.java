/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticevent;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticEventKindEnum implements IEnumValue
{
  BSW("BSW"),
  SWC("SWC");

  private final String m_value;

  DiagnosticEventKindEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
