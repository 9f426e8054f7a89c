/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum EthernetPhysicalLayerTypeEnum implements IEnumValue
{
  _1000BASE_T("1000BASE-T"),
  _1000BASE_T1("1000BASE-T1"),
  _100BASE_T1("100BASE-T1"),
  _100BASE_TX("100BASE-TX");

  private final String m_value;

  EthernetPhysicalLayerTypeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
