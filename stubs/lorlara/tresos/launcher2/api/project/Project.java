/*
 * Stand-in for EB tresos Studio's Project, which cannot be had:
 * written from the project's callers, called members only (plus create and
 * addModuleConfiguration, by which the host sets a project up).
 */
package lorlara.tresos.launcher2.api.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A project of the host with its module configurations, found by name.
 */
public class Project
{
  private static final Map<String, Project> PROJECTS = new ConcurrentHashMap<>();

  private final String m_name;
  private final List<ModuleConfiguration> m_moduleConfigurations = new ArrayList<>();

  private Project(String name)
  {
    m_name = name;
  }

  /**
   * Creates a project and registers it under its name (replacing a project of the same name).
   *
   * @param name the project name
   * @return the new project
   */
  public static Project create(String name)
  {
    Project project = new Project(name);
    PROJECTS.put(name, project);
    return project;
  }

  /**
   * @param name the project name
   * @return the project registered under the name, or <code>null</code>
   */
  public static Project get(String name)
  {
    return name != null ? PROJECTS.get(name) : null;
  }

  public String getName()
  {
    return m_name;
  }

  public void addModuleConfiguration(ModuleConfiguration moduleConfiguration)
  {
    m_moduleConfigurations.add(moduleConfiguration);
  }

  /**
   * @return the module configurations of the project (unmodifiable)
   */
  public List<ModuleConfiguration> getModuleConfigurations()
  {
    return Collections.unmodifiableList(m_moduleConfigurations);
  }
}
