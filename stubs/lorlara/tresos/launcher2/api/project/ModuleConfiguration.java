/*
 * Stand-in for EB tresos Studio's ModuleConfiguration, which cannot be had:
 * written from the project's callers, called members only (plus the constructor and
 * addConfiguration, by which the host sets it up).
 */
package lorlara.tresos.launcher2.api.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;

/**
 * A module configured in a project: the module's name (e.g. "ComM"), its versions and its configurations.
 */
public class ModuleConfiguration
{
  private final String m_name;
  private final ModuleVersion m_specVersion;
  private final ModuleVersion m_relVersion;
  private final ModuleVersion m_swVersion;
  private final List<DCtxt> m_configurations = new ArrayList<>();

  /**
   * @param name the module name
   * @param specVersion the AUTOSAR specification version the module implements
   * @param relVersion the AUTOSAR release version
   * @param swVersion the module's software version
   */
  public ModuleConfiguration(String name, ModuleVersion specVersion, ModuleVersion relVersion, ModuleVersion swVersion)
  {
    m_name = name;
    m_specVersion = specVersion;
    m_relVersion = relVersion;
    m_swVersion = swVersion;
  }

  /**
   * Adds a configuration (data tree) of the module; the first one added is the current one.
   */
  public void addConfiguration(DCtxt configuration)
  {
    m_configurations.add(configuration);
  }

  public String getName()
  {
    return m_name;
  }

  public ModuleVersion getSpecVersion()
  {
    return m_specVersion;
  }

  public ModuleVersion getRelVersion()
  {
    return m_relVersion;
  }

  public ModuleVersion getSwVersion()
  {
    return m_swVersion;
  }

  /**
   * @return the configurations of the module (unmodifiable)
   */
  public List<DCtxt> getConfigurations()
  {
    return Collections.unmodifiableList(m_configurations);
  }
}
