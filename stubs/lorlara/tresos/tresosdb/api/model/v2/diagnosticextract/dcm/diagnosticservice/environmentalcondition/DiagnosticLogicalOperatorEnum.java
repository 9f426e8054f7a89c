/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.environmentalcondition;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticLogicalOperatorEnum implements IEnumValue
{
  LOGICALAND("LOGICAL-AND"),
  LOGICALOR("LOGICAL-OR");

  private final String m_value;

  DiagnosticLogicalOperatorEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
