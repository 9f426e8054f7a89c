/*
 * Stand-in for EB tresos Studio, the host of the COM transformers, which cannot be had: it does the host's
 * part and no more. It reads the registration (plugin.xml), creates the transformer registered for a module,
 * reads a system description (see SystemDescription), calls transform(...) and prints the resulting
 * configuration and operation statuses.
 *
 *   Launcher <moduleId or transformer id> <system-description-file> <ecu-short-name>
 */
package lorlara.tresos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;

import lorlara.tresos.comimporter.api.transformer.AbstractComTransformer;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleDescription;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.launcher2.api.project.Project;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

public final class Launcher
{
  private static final String PLUGIN_ID = "lorlara.tresos.comimporter";

  private static final String EXTENSION_POINT = PLUGIN_ID + ".comtransformer";

  private static final String DEFAULT_MODULE_VERSION = "4.0.3";

  /** The result of one transformer run. */
  public static class Run
  {
    public final DCtxt config;

    public final APIOperationStatus status;

    Run(DCtxt config, APIOperationStatus status)
    {
      this.config = config;
      this.status = status;
    }

    /** One "path = value" line per node of the configuration. */
    public List<String> configLines()
    {
      return config.dump();
    }

    /** One "SEVERITY CODE: message" line per operation status. */
    public List<String> statusLines()
    {
      List<String> lines = new ArrayList<>();
      addStatusLines(status, lines);
      return lines;
    }

    private static void addStatusLines(APIOperationStatus status, List<String> lines)
    {
      for (APIOperationStatus child : status.getChilds())
      {
        lines.add(severity(child.getSeverity()) + " " + child.getCode() + ": " + child.getMessage(false));
        addStatusLines(child, lines);
      }
    }

    private static String severity(int severity)
    {
      return severity == IStatus.ERROR ? "ERROR" : severity == IStatus.WARNING ? "WARNING" : severity == IStatus.INFO ? "INFO" : "OK";
    }
  }

  private Launcher()
  {
  }

  public static void main(String[] args)
  {
    if (args.length != 3)
    {
      System.err.println("usage: Launcher <moduleId> <system-description-file> <ecu-short-name>");
      System.exit(2);
    }
    try
    {
      Run run = run(args[0], Paths.get(args[1]), args[2]);
      run.configLines().forEach(System.out::println);
      run.statusLines().forEach(System.out::println);
    }
    catch (APIException e)
    {
      System.err.println("transformer failed: " + e.getMessage());
      System.exit(1);
    }
    catch (IllegalArgumentException | IOException | CoreException e)
    {
      System.err.println(e.getMessage());
      System.exit(2);
    }
  }

  /**
   * Runs the transformer registered for the module (or with the id) on the system description, for the ECU.
   */
  @SuppressWarnings("unchecked")
  public static Run run(String module, Path file, String ecuName) throws IOException, CoreException, APIException
  {
    if (!Files.isRegularFile(file))
    {
      throw new IllegalArgumentException("no such system description file: " + file);
    }
    IConfigurationElement[] registered = getRegisteredTransformers();
    IConfigurationElement element = null;
    for (IConfigurationElement e : registered)
    {
      if (element == null && (module.equals(e.getAttribute("moduleId")) || e.getAttribute("id").endsWith("." + module) && module.contains(".")))
      {
        element = e;
      }
    }
    if (element == null)
    {
      throw new IllegalArgumentException("no transformer registered for module " + module);
    }
    SystemDescription desc = new SystemDescription(file);
    Map<String, String> options = new LinkedHashMap<>(desc.getOptions());
    options.putIfAbsent("project", "Project");
    Project project = Project.create(options.get("project"));
    Map<String, ModuleConfiguration> modules = new LinkedHashMap<>();
    Map<String, String> moduleVersions = new LinkedHashMap<>(desc.getModules());
    if (moduleVersions.isEmpty())
    {
      for (IConfigurationElement e : registered)
      {
        moduleVersions.put(e.getAttribute("moduleId"), DEFAULT_MODULE_VERSION);
      }
    }
    for (Map.Entry<String, String> mv : moduleVersions.entrySet())
    {
      ModuleVersion version = new ModuleVersion(mv.getValue() != null ? mv.getValue() : DEFAULT_MODULE_VERSION);
      ModuleConfiguration mc = new ModuleConfiguration(mv.getKey(), version, version, new ModuleVersion("1.0.0"));
      mc.addConfiguration(DCtxt.createRoot(mv.getKey()));
      modules.put(mv.getKey(), mc);
      project.addModuleConfiguration(mc);
    }

    AbstractComTransformer<ISystem, IEcuInstance> transformer =
      (AbstractComTransformer<ISystem, IEcuInstance>) element.createExecutableExtension("class");
    String moduleId = element.getAttribute("moduleId");
    if (!transformer.canTransformModule(new ModuleDescription(moduleId), options))
    {
      throw new IllegalArgumentException(element.getAttribute("id") + " does not transform module " + moduleId);
    }
    transformer.setOptionsMap(options);
    DCtxt dataContext = DCtxt.createRoot(moduleId);
    transformer.transform(desc.find(ISystem.class, null), desc.find(IEcuInstance.class, ecuName), modules, options,
      dataContext, null);
    return new Run(dataContext, transformer.getStatus());
  }

  private static IConfigurationElement[] getRegisteredTransformers() throws IOException
  {
    Object token = new Object();
    IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
    try (InputStream in = Launcher.class.getResourceAsStream("/plugin.xml"))
    {
      registry.addContribution(in, ContributorFactorySimple.createContributor(PLUGIN_ID), false, "plugin.xml", null, token);
    }
    return registry.getConfigurationElementsFor(EXTENSION_POINT);
  }
}
