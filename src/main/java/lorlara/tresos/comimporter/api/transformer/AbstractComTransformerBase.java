package lorlara.tresos.comimporter.api.transformer;

import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.datamodel2.api.model.CtxtException;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleDescription;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.launcher2.api.project.Project;
import lorlara.tresos.lib2.api.log.Log;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Base class for all COM transformers
 * 
 * It provides basic functionality shared by the COM transformers
 *
 */
public abstract class AbstractComTransformerBase<M, E> extends AbstractComTransformer<M, E>
{

  protected static final String OPTION_TRESOSDB_METAMODEL_VERSION = "tresosDB.System.VersionMetaModel"; //$NON-NLS-1$

  /**
   * returns the value of the parameter with given name or the default value
   * not possible to distinguish default value or null
   * @param parameterName the parameter name
   * @param defaultValue the default value, if parameter not set
   * @return the parameter value or the default value
   * @throws NumberFormatException 
   */
  protected int getParameterValueAsInt(String parameterName, int defaultValue) throws NumberFormatException
  {
    String paramVal = getParameterValue(parameterName);
    if (paramVal == null)
    {
      return defaultValue;
    }

    // Non-numeric text, surrounding whitespace or a value outside the int range throws
    // NumberFormatException to the caller.
    return Integer.parseInt(paramVal);
  }

  /**
   * read parameter as int from plugin.xml and return a value
   * if the parameter is not specified by the user or if it is ill formatted then a default value is used
   * @param parameterName
   * @param defaultValue
   * @return
   */
  protected int getPluginXMLParamValueAsInt(String parameterName, int defaultValue)
  {
    // Starting from the default means a parse failure returns the default, and the failure only
    // shows up as a status.
    int val = defaultValue;

    try
    {
      val = this.getParameterValueAsInt(parameterName, defaultValue);
    }
    catch (NumberFormatException e)
    {
      String comTransformerId = this.getConfigElement().getAttribute("id"); //$NON-NLS-1$
      String moduleId = this.getConfigElement().getAttribute("moduleId"); //$NON-NLS-1$
      addStatus(CommonModelTransformerOperationStatus.INVALID_PLUGIN_XML_PARAM(comTransformerId, moduleId, parameterName));
    }

    return val;
  }

  /**
   * read parameter as int from plugin.xml and return true if its value is 1
   * @param parameterName
   * @param defaultValue
   * @return
   */
  protected boolean getPluginXMLParamValueAsBoolean(String parameterName, boolean defaultValue)
  {
    int val = this.getPluginXMLParamValueAsInt(parameterName, defaultValue ? 1 : 0);

    // Only exactly 1 means true; 2 or -1 give false. If the value cannot be parsed, the default
    // becomes 1 or 0, so the boolean default still holds.
    return val == 1;
  }

  /**
   * checks whether the given variant is among the variants of this transformer
   * @param variantValue
   * @return
   */
  protected boolean isPluginXMLVariantAvailable(String variantValue)
  {
    for (String variant : this.getVariants())
    {
      if (variant.equals(variantValue))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the transformer can transform the given module description
   * by delegating to the super implementation.
   */
  @Override
  public boolean canTransformModule(ModuleDescription moduleDesc, Map<String, String> options)
  {
    return super.canTransformModule(moduleDesc, options);
  }

  /**
   * get version of tresos system meta model, returns -1 if not specified (or not number)
   * @param options
   * @return
   */
  protected int getTdbSystemVersionMetaModel(Map<String, String> options)
  {
    int ret = -1;
    // Null options are accepted and treated like an absent version.
    if ((options != null) && options.containsKey(OPTION_TRESOSDB_METAMODEL_VERSION))
    {
      try
      {
        ret = Integer.parseInt(options.get(OPTION_TRESOSDB_METAMODEL_VERSION));
      }
      catch (NumberFormatException e)
      {
        // The error is only logged. The result stays -1, so any range check on it fails.
        Log.log(e);
      }
    }

    return ret;
  }

  /**
   * Validate common parameter for transform, e.g. system model valid, tresosDB VersionMetaModel ok, ...
   * @param systemModel
   * @param ecuInstance
   * @param options
   * @return true if all pre condition fulfilled
   */
  protected boolean passedPreTransformChecks(M systemModel, E ecuInstance, Map<String, String> options)
  {
    // The version check runs first, so an unsupported version is reported even when the model or
    // ECU instance is null. Each check returns at its first failure, so at most one status is
    // added here.
    if (!isTdbVersionSupported(options))
    {
      return false;
    }
    if (systemModel == null)
    {
      addStatus(CommonModelTransformerOperationStatus.SYSTEM_CONFIG_INVALID());
      return false;
    }
    if (ecuInstance == null)
    {
      addStatus(CommonModelTransformerOperationStatus.NO_ECU_INSTANCE_DEFINED());
      return false;
    }
    return true;
  }

  /**
   * Checks tresos db system version is supported
   * @param options
   * @return <code>true</code> if supported otherwise <code>false</code>.
   */
  protected abstract boolean isTdbVersionSupported(Map<String, String> options);

  /**
   * Checks tresos db system version lies between minTdbVersion and maxTdbVersion (inclusive)
   * @param options
   * @return <code>true</code> if supported otherwise <code>false</code>.
   */
  protected boolean isTdbVersionSupported(Map<String, String> options, int minTdbVersion, int maxTdbVersion)
  {
    int tresosDBSystemVersionMetaModel = getTdbSystemVersionMetaModel(options);
    // The -1 sentinel is rejected even when minTdbVersion is -1 or lower, so a missing or
    // unparsable version always fails, and the status then reports -1 as the found version.
    boolean ok = ((tresosDBSystemVersionMetaModel != -1) && (tresosDBSystemVersionMetaModel >= minTdbVersion) && (tresosDBSystemVersionMetaModel <= maxTdbVersion));
    if (!ok)
    {
      m_status.addStatus(CommonModelTransformerOperationStatus.TRESOSDB_VERSION_NOT_SUPPORTED(tresosDBSystemVersionMetaModel, minTdbVersion, maxTdbVersion));
    }
    return ok;
  }

  /**
   * Retrieves the current context for the given module name.
   * If the methods returns null then the corresponding status is set.
   * @param modules
   *          the modules contained in the current project
   * @param moduleName
   *          the name of the module.
   * @return the current context of the module ot null
   *          if module does not exist or no current configuration exists.
   */
  protected DCtxt getCurrentConfig(Map<String, ModuleConfiguration> modules, String moduleName)
  {
    DCtxt currentConfig = null;
    ModuleConfiguration module = modules.get(moduleName);
    if (module == null)
    {
      addStatus(CommonModelTransformerOperationStatus.CANNOT_RETRIEVE_MODULE(moduleName));
    }
    else
    {
      List<DCtxt> moduleConfigs = module.getConfigurations();
      if (moduleConfigs.size() > 0)
      {
        // Only the first configuration counts as current. An existing module with an empty
        // configuration list yields null and, unlike a missing module, adds no status.
        currentConfig = moduleConfigs.get(0);
      }
    }
    return currentConfig;
  }

  /**
   * Utility method to create configuration of a object of a particular list.
   * <br><br>
   * The method first checks if an object for the current context is configured.
   * If so, it uses the name of that object to configure a corresponding object
   * for the import context.
   * <br><br>
   * If the current context does not contain a corresponding object in the given list
   * then an object using the given name with the given prefix is configured.
   * @param currentConfig the current context.
   * @param dataContext the datacontext to configure.
   * @param ctrName the name of the list.
   * @param prefix the prefix to apply when necessary.
   * @return the created object.
   */
  protected DCtxt createCtrFromExisting(DCtxt currentConfig, DCtxt dataContext, String ctrName, String prefix)
  {
    DCtxt listCtr = dataContext.ctr.nsAddCtrLst(ctrName);
    // XPath indices start at 1, so this picks the first child of the list in the current config.
    // Its name is reused so the imported object matches it. Without one, the name is prefix plus
    // list name, e.g. prefix "Pre" and list "ComCfg" give "PreComCfg".
    DCtxt existingCtr = currentConfig.xpath.get(ctrName + "/*[1]"); //$NON-NLS-1$
    DCtxt newCtr = null;
    if (existingCtr == null)
    {
      // we have to use prefix
      newCtr = listCtr.ctr.nsAddCtr("IDENTIFIABLE", prefix + ctrName); //$NON-NLS-1$
    }
    else
    {
      String existingCtrName = existingCtr.getName();
      newCtr = listCtr.ctr.nsAddCtr("IDENTIFIABLE", existingCtrName); //$NON-NLS-1$
    }
    return newCtr;
  }

  /**
   * retrieves the prefix to use for elements that will be created from scratch
   * Empty string if prefix not specified
   * 
   * @return the prefix, should not be null
   */
  protected String getPrefix()
  {
    Map<String, String> options = getOptionsMap();
    String prefix = options.get("prefix"); //$NON-NLS-1$
    if (prefix == null)
    {
      // An empty string lets callers prepend the prefix without null checks.
      prefix = ""; //$NON-NLS-1$
    }
    return prefix;
  }

  /**
   * Gets value from pre import config or return null if not specified or pre import config is null
   * 
   * @param currentCfg the current config
   * @param importCtr the import config
   * @param subPath the sub path to the configuration element
   * @return the string representation of the value set in the pre import config, null if not set
   */
  protected String getPreImportParamValue(DCtxt currentCfg, DCtxt importCtr, String subPath)
  {
    return getPreImportParameterProperty(currentCfg, importCtr, subPath, (d, v) -> d.var.getString(v), null);
  }

  /**
   * Gets enable state from pre import config.
   * 
   * @param importCtr the import config
   * @param subPath the sub path to the configuration element
   * @return true if the parameter is enabled otherwise false
   */
  protected boolean isPreImportParamValueEnabled(DCtxt currentCfg, DCtxt importCtr, String subPath)
  {
    return getPreImportParameterProperty(currentCfg, importCtr, subPath, (d, v) -> d.var.isEnabled(v), Boolean.FALSE);
  }

  /**
   * Gets the property of parameter in the pre import config.
   * 
   * @param preImportConfig the config of the pre import module
   * @param importCtr the context of the import module
   * @param subPath the sub path of the parameter in the import module
   * @param getter the getter for the parameter property
   * @param defaultVal the default value to return
   * @return the property value of the parameter in the pre import taking into account a default value
   */
  private <T> T getPreImportParameterProperty(DCtxt preImportConfig, DCtxt importCtr, String subPath, BiFunction<DCtxt, String, T> getter, T defaultVal)
  {
    T ret = defaultVal;
    if (preImportConfig != null)
    {
      // The parameter is looked up in the pre-import config under the import container's path, so
      // both configs must share that structure.
      String path = new StringBuilder(importCtr.getPath()).append('/').append(subPath).toString();
      try
      {
        ret = getter.apply(preImportConfig, path);
      }
      catch (CtxtException e)
      {
        // A CtxtException from the getter, e.g. for a path that does not resolve, gives the
        // default: null for string values, FALSE for the enabled state.
        ret = defaultVal;
      }
    }
    return ret;
  }

  protected Long safeGetLongFromString(String s, Long defaultValue)
  {
    // Both a null string and an unparsable one give defaultValue, which may itself be null.
    Long ret = defaultValue;
    if (s != null)
    {
      try
      {
        ret = Long.valueOf(s);
      }
      catch (NumberFormatException e)
      {
        ret = defaultValue;
      }
    }
    return ret;
  }

  protected boolean projectContainsModuleOfType(String moduleType)
  {
    boolean ret = false;
    // Needs the "project" option. Modules are matched by configuration name, and the loop stops at
    // the first match.
    Project project = Project.get(getOptionsMap().get("project")); //$NON-NLS-1$
    for (ModuleConfiguration moduleConfig : project.getModuleConfigurations())
    {
      if (moduleType.equals(moduleConfig.getName()))
      {
        ret = true;
        break;
      }
    }
    return ret;
  }

}
