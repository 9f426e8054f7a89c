/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum ResumePosition implements IEnumValue
{
  CONTINUEATITPOSITION("CONTINUE-AT-IT-POSITION"),
  STARTFROMBEGINNING("START-FROM-BEGINNING");

  private final String m_value;

  ResumePosition(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
