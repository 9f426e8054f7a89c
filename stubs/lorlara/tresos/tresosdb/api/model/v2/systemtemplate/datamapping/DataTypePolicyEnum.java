/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DataTypePolicyEnum implements IEnumValue
{
  LEGACY("LEGACY"),
  NETWORKREPRESENTATIONFROMCOMSPEC("NETWORK-REPRESENTATION-FROM-COM-SPEC"),
  OVERRIDE("OVERRIDE"),
  TRANSFORMINGISIGNAL("TRANSFORMING-I-SIGNAL");

  private final String m_value;

  DataTypePolicyEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
