/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology;

import lorlara.tresos.tresosdb.api.model.IEnumValue;

public enum CycleRepetitionType implements IEnumValue
{
  CYCLEREPETITION1("CYCLE-REPETITION-1"),
  CYCLEREPETITION2("CYCLE-REPETITION-2"),
  CYCLEREPETITION4("CYCLE-REPETITION-4"),
  CYCLEREPETITION8("CYCLE-REPETITION-8"),
  CYCLEREPETITION16("CYCLE-REPETITION-16"),
  CYCLEREPETITION32("CYCLE-REPETITION-32"),
  CYCLEREPETITION64("CYCLE-REPETITION-64");

  private final String m_value;

  CycleRepetitionType(String value)
  {
    m_value = value;
  }

  @Override
  public String getStringValue()
  {
    return m_value;
  }
}
