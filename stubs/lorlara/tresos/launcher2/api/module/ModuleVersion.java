/*
 * Stand-in for EB tresos Studio's ModuleVersion, which cannot be had:
 * written from the project's callers, called members only.
 */
package lorlara.tresos.launcher2.api.module;

/**
 * A module version "major.minor.patch" (missing parts are 0; a suffix after the patch, such as
 * "4.2.1_beta", is ignored).
 */
public class ModuleVersion
{
  private final int m_major;
  private final int m_minor;
  private final int m_patch;

  /**
   * @param version the version, e.g. "4.2.1"
   * @throws IllegalArgumentException if the version does not start with a number
   */
  public ModuleVersion(String version)
  {
    String[] parts = version.trim().split("\\.");
    int[] numbers = new int[3];
    for (int i = 0; i < 3 && i < parts.length; i++)
    {
      String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
      if (digits.isEmpty())
      {
        if (i == 0)
        {
          throw new IllegalArgumentException("Not a module version: " + version);
        }
        break;
      }
      numbers[i] = Integer.parseInt(digits);
    }
    m_major = numbers[0];
    m_minor = numbers[1];
    m_patch = numbers[2];
  }

  public int getMajor()
  {
    return m_major;
  }

  public int getMinor()
  {
    return m_minor;
  }

  public int getPatch()
  {
    return m_patch;
  }

  @Override
  public String toString()
  {
    return m_major + "." + m_minor + "." + m_patch;
  }
}
