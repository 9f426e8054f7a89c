/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticJumpToBootLoaderEnum implements IEnumValue
{
  NOBOOT("NO-BOOT"),
  OEMBOOT("OEM-BOOT"),
  SYSTEMSUPPLIERBOOT("SYSTEM-SUPPLIER-BOOT");

  private final String m_value;

  DiagnosticJumpToBootLoaderEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
