/*
 * Stand-in for EB tresos Studio's system model API (tresosdb), which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.tresosdb.api.model.types;

import java.math.BigDecimal;

/**
 * A numerical value of the model: a number, or INF / -INF.
 */
public class Numerical extends Number
{
  private static final long serialVersionUID = 1L;

  private final BigDecimal m_value;

  private final int m_inf;

  public Numerical(String text)
  {
    String t = text.trim();
    m_inf = "INF".equals(t) || "+INF".equals(t) ? 1 : "-INF".equals(t) ? -1 : 0;
    m_value = m_inf != 0 ? null : t.startsWith("0x") || t.startsWith("0X") ? new BigDecimal(new java.math.BigInteger(t.substring(2), 16)) : new BigDecimal(t);
  }

  public boolean isPositiveINF()
  {
    return m_inf > 0;
  }

  public boolean isNegativeINF()
  {
    return m_inf < 0;
  }

  public BigDecimal bigDecimalValue()
  {
    return m_value;
  }

  @Override
  public int intValue()
  {
    return m_inf != 0 ? (m_inf > 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE) : m_value.intValue();
  }

  @Override
  public long longValue()
  {
    return m_inf != 0 ? (m_inf > 0 ? Long.MAX_VALUE : Long.MIN_VALUE) : m_value.longValue();
  }

  @Override
  public float floatValue()
  {
    return (float) doubleValue();
  }

  @Override
  public double doubleValue()
  {
    return m_inf != 0 ? (m_inf > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY) : m_value.doubleValue();
  }

  @Override
  public String toString()
  {
    return m_inf != 0 ? (m_inf > 0 ? "INF" : "-INF") : m_value.toString();
  }
}
