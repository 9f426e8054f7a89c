/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticDynamicallyDefineDataIdentifierSubfunctionEnum implements IEnumValue
{
  DEFINEBYIDENTIFIER("DEFINE-BY-IDENTIFIER"),
  DEFINEBYMEMORYADDRESS("DEFINE-BY-MEMORY-ADDRESS"),
  CLEARDYNAMICALLYDEFINEDATAIDENTIFIER("CLEAR-DYNAMICALLY-DEFINE-DATA-IDENTIFIER");

  private final String m_value;

  DiagnosticDynamicallyDefineDataIdentifierSubfunctionEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
