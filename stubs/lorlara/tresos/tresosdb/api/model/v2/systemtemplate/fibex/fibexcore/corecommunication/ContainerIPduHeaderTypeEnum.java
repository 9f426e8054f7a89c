/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum ContainerIPduHeaderTypeEnum implements IEnumValue
{
  LONGHEADER("LONG-HEADER"),
  NOHEADER("NO-HEADER"),
  SHORTHEADER("SHORT-HEADER");

  private final String m_value;

  ContainerIPduHeaderTypeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
