/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticCompareTypeEnum implements IEnumValue
{
  ISEQUAL("IS-EQUAL"),
  ISNOTEQUAL("IS-NOT-EQUAL");

  private final String m_value;

  DiagnosticCompareTypeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
