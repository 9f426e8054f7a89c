/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum FlexrayNmScheduleVariant implements IEnumValue
{
  SCHEDULEVARIANT1("SCHEDULE-VARIANT-1"),
  SCHEDULEVARIANT2("SCHEDULE-VARIANT-2"),
  SCHEDULEVARIANT3("SCHEDULE-VARIANT-3"),
  SCHEDULEVARIANT4("SCHEDULE-VARIANT-4"),
  SCHEDULEVARIANT5("SCHEDULE-VARIANT-5"),
  SCHEDULEVARIANT6("SCHEDULE-VARIANT-6"),
  SCHEDULEVARIANT7("SCHEDULE-VARIANT-7");

  private final String m_value;

  FlexrayNmScheduleVariant(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
