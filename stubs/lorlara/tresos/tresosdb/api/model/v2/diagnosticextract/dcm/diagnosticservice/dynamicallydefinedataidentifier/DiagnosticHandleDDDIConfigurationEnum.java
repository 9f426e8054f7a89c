/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticHandleDDDIConfigurationEnum implements IEnumValue
{
  NONVOLATILE("NON-VOLATILE"),
  VOLATILE("VOLATILE");

  private final String m_value;

  DiagnosticHandleDDDIConfigurationEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
