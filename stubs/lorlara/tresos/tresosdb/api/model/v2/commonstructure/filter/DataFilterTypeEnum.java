/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.commonstructure.filter;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DataFilterTypeEnum implements IEnumValue
{
  ALWAYS("ALWAYS"),
  MASKEDNEWDIFFERSMASKEDOLD("MASKED-NEW-DIFFERS-MASKED-OLD"),
  MASKEDNEWDIFFERSX("MASKED-NEW-DIFFERS-X"),
  MASKEDNEWEQUALSX("MASKED-NEW-EQUALS-X"),
  NEVER("NEVER"),
  NEWISDIFFERENT("NEW-IS-DIFFERENT"),
  NEWISOUTSIDE("NEW-IS-OUTSIDE"),
  NEWISWITHIN("NEW-IS-WITHIN"),
  ONEEVERYN("ONE-EVERY-N");

  private final String m_value;

  DataFilterTypeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
