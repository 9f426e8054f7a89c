/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnostictroublecode;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticUdsSeverityEnum implements IEnumValue
{
  CHECKATNEXTHALT("CHECK-AT-NEXT-HALT"),
  IMMEDIATELY("IMMEDIATELY"),
  MAINTENANCEONLY("MAINTENANCE-ONLY"),
  NOSEVERITY("NO-SEVERITY");

  private final String m_value;

  DiagnosticUdsSeverityEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
