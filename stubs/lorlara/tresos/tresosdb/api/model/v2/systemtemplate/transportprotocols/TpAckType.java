/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum TpAckType implements IEnumValue
{
  ACKWITHRT("ACK-WITH-RT"),
  NOACK("NO-ACK");

  private final String m_value;

  TpAckType(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
