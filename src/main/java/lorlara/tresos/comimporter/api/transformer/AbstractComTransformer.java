package lorlara.tresos.comimporter.api.transformer;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleDescription;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of the COM transformers: the plug-in classes that the tool registers and creates,
 * and whose transform method turns a system model into the configuration of one module.
 *
 * @param <M> the type of the system model
 * @param <E> the type of the ECU instance
 */
public abstract class AbstractComTransformer<M, E> implements IExecutableExtension
{
  // Option telling whether the instance names of PDUs get their instance suffix
  protected static final String OPTION_ADD_INSTANCE_SUFFIX = "addInstanceSuffix"; //$NON-NLS-1$

  // The status tree of this transformer invocation
  protected APIOperationStatus m_status = APIOperationStatus.getOkStatus();

  private IConfigurationElement m_configElement;

  private Map<String, String> m_options = new HashMap<>();

  /**
   * Called by the tool with the registration element of this transformer when it creates it.
   */
  @Override
  public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
  {
    m_configElement = config;
  }

  /**
   * @return the registration element of this transformer
   */
  public IConfigurationElement getConfigElement()
  {
    return m_configElement;
  }

  /**
   * Sets the options of this transformer invocation.
   * @param options the options
   */
  public void setOptionsMap(Map<String, String> options)
  {
    m_options = options;
  }

  /**
   * @return the options of this transformer invocation
   */
  public Map<String, String> getOptionsMap()
  {
    return m_options;
  }

  /**
   * @return the status tree of this transformer invocation
   */
  public APIOperationStatus getStatus()
  {
    return m_status;
  }

  /**
   * Adds an operation status to the status of this transformer invocation.
   * @param status the status to add
   */
  protected void addStatus(APIOperationStatus status)
  {
    m_status.addStatus(status);
  }

  /**
   * Returns the value of a parameter of the registration of this transformer.
   * @param parameterName the name of the parameter
   * @return the value or null if the parameter is not registered
   */
  public String getParameterValue(String parameterName)
  {
    for (IConfigurationElement param : m_configElement.getChildren("parameter")) //$NON-NLS-1$
    {
      if (parameterName.equals(param.getAttribute("name"))) //$NON-NLS-1$
      {
        return param.getAttribute("value"); //$NON-NLS-1$
      }
    }
    return null;
  }

  /**
   * @return the variants of the registration of this transformer
   */
  public List<String> getVariants()
  {
    List<String> variants = new ArrayList<>();
    for (IConfigurationElement variant : m_configElement.getChildren("variant")) //$NON-NLS-1$
    {
      variants.add(variant.getAttribute("name")); //$NON-NLS-1$
    }
    return variants;
  }

  /**
   * Checks if the transformer can transform the given module: the module is of the type registered for it.
   * @param moduleDesc the description of the module
   * @param options the options of this transformer invocation
   * @return true if the transformer configures the module
   */
  public boolean canTransformModule(ModuleDescription moduleDesc, Map<String, String> options)
  {
    return moduleDesc != null && moduleDesc.getName().equals(m_configElement.getAttribute("moduleId")); //$NON-NLS-1$
  }

  /**
   * @return true if the option to add the instance suffix to the instance names is set
   */
  protected boolean isAddInstanceSuffixOptionSet()
  {
    return Boolean.parseBoolean(m_options.get(OPTION_ADD_INSTANCE_SUFFIX));
  }

  /**
   * Transforms the system model of the ECU instance into the configuration of the module.
   *
   * @param systemModel the system model
   * @param ecuInstance the ecu instance
   * @param modules the currently existing modules in the current project
   * @param options the options of this com transformer invocation
   * @param dataContext the data context of the root node of a newly created config
   * @param nm the name mangler
   * @throws APIException if an error occurred preventing the completion of the task
   */
  public abstract void transform(M systemModel, E ecuInstance, Map<String, ModuleConfiguration> modules,
    Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException;
}
