/*
 * Stand-in for EB tresos Studio's StringUtils, which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.lib2.util;

import java.util.Collection;

public final class StringUtils
{
  private StringUtils()
  {
  }

  /**
   * Joins the string forms of the elements with the separator between them.
   *
   * @param elements the elements to join
   * @param separator the separator
   * @return the joined string
   */
  public static String join(Collection<?> elements, String separator)
  {
    StringBuilder b = new StringBuilder();
    boolean first = true;
    for (Object element : elements)
    {
      if (!first)
      {
        b.append(separator);
      }
      b.append(element);
      first = false;
    }
    return b.toString();
  }
}
