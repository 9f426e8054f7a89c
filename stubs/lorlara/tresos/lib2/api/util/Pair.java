/*
 * Stand-in for EB tresos Studio's Pair, which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.lib2.api.util;

import java.util.Objects;

/**
 * An immutable pair of two values; equal when both values are equal (used as a map key).
 */
public class Pair<F, L>
{
  private final F m_first;
  private final L m_last;

  public Pair(F first, L last)
  {
    m_first = first;
    m_last = last;
  }

  public F getFirst()
  {
    return m_first;
  }

  public L getLast()
  {
    return m_last;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Pair))
    {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) obj;
    return Objects.equals(m_first, other.m_first) && Objects.equals(m_last, other.m_last);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(m_first, m_last);
  }

  @Override
  public String toString()
  {
    return "(" + m_first + ", " + m_last + ")";
  }
}
