/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum GlobalTimeCrcValidationEnum implements IEnumValue
{
  CRCIGNORED("CRC-IGNORED"),
  CRCNOTVALIDATED("CRC-NOT-VALIDATED"),
  CRCOPTIONAL("CRC-OPTIONAL"),
  CRCVALIDATED("CRC-VALIDATED");

  private final String m_value;

  GlobalTimeCrcValidationEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
