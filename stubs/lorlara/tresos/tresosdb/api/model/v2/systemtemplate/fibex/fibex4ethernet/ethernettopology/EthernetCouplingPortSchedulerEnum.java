/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum EthernetCouplingPortSchedulerEnum implements IEnumValue
{
  DEFICITROUNDROBIN("DEFICIT-ROUND-ROBIN"),
  STRICTPRIORITY("STRICT-PRIORITY"),
  WEIGHTEDROUNDROBIN("WEIGHTED-ROUND-ROBIN");

  private final String m_value;

  EthernetCouplingPortSchedulerEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
