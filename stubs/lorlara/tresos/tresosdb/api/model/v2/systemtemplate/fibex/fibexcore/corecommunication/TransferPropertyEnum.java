/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum TransferPropertyEnum implements IEnumValue
{
  PENDING("PENDING"),
  TRIGGERED("TRIGGERED"),
  TRIGGEREDONCHANGE("TRIGGERED-ON-CHANGE"),
  TRIGGEREDONCHANGEWITHOUTREPETITION("TRIGGERED-ON-CHANGE-WITHOUT-REPETITION"),
  TRIGGEREDWITHOUTREPETITION("TRIGGERED-WITHOUT-REPETITION");

  private final String m_value;

  TransferPropertyEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
