/*
 * Stand-in for EB tresos Studio's ModuleDescription, which cannot be had:
 * written from the project's callers. The project only passes it on (canTransformModule);
 * the host creates it for the module it asks a transformer about.
 */
package lorlara.tresos.launcher2.api.module;

/**
 * Describes a module type the host knows (e.g. "CanIf").
 */
public class ModuleDescription
{
  private final String m_name;

  public ModuleDescription(String name)
  {
    m_name = name;
  }

  public String getName()
  {
    return m_name;
  }

  @Override
  public String toString()
  {
    return m_name;
  }
}
