/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dem.diagnosticoperationcycle;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum DiagnosticOperationCycleTypeEnum implements IEnumValue
{
  IGNITION("IGNITION"),
  OBDDRIVINGCYCLE("OBD-DRIVING-CYCLE"),
  OTHER("OTHER"),
  POWER("POWER"),
  TIME("TIME"),
  WARMUP("WARMUP");

  private final String m_value;

  DiagnosticOperationCycleTypeEnum(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
