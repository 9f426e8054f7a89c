/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum PncGatewayTypeEnum implements IEnumValue
{
  ACTIVE("ACTIVE"),
  NONE("NONE"),
  PASSIVE("PASSIVE");

  private final String m_value;

  PncGatewayTypeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
