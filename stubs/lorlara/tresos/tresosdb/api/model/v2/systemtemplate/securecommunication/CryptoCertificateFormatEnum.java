/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.securecommunication;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum CryptoCertificateFormatEnum implements IEnumValue
{
  CVC("CVC"),
  X509("X-509");

  private final String m_value;

  CryptoCertificateFormatEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
