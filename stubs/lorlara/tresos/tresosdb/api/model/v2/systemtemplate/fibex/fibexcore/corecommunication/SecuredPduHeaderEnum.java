/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum SecuredPduHeaderEnum implements IEnumValue
{
  NOHEADER("NO-HEADER"),
  SECUREDPDUHEADER08BIT("SECURED-PDU-HEADER-08-BIT"),
  SECUREDPDUHEADER16BIT("SECURED-PDU-HEADER-16-BIT"),
  SECUREDPDUHEADER32BIT("SECURED-PDU-HEADER-32-BIT");

  private final String m_value;

  SecuredPduHeaderEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
