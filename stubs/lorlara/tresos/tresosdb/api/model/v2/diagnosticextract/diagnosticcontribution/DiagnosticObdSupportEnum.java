/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticObdSupportEnum implements IEnumValue
{
  MASTERECU("MASTER-ECU"),
  NOOBDSUPPORT("NO-OBD-SUPPORT"),
  PRIMARYECU("PRIMARY-ECU"),
  SECONDARYECU("SECONDARY-ECU");

  private final String m_value;

  DiagnosticObdSupportEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
