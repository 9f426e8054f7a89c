/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.readdatabyperiodicid;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticPeriodicRateCategoryEnum implements IEnumValue
{
  PERIODICRATEFAST("PERIODIC-RATE-FAST"),
  PERIODICRATEMEDIUM("PERIODIC-RATE-MEDIUM"),
  PERIODICRATESLOW("PERIODIC-RATE-SLOW");

  private final String m_value;

  DiagnosticPeriodicRateCategoryEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
