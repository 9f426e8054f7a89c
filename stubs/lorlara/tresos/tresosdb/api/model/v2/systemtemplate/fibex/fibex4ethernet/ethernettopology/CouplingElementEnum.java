/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum CouplingElementEnum implements IEnumValue
{
  SWITCH("SWITCH");

  private final String m_value;

  CouplingElementEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
