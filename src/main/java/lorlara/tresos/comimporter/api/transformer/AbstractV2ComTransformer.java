package lorlara.tresos.comimporter.api.transformer;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.namemangler.NameMangler;
import lorlara.tresos.configurators.internal.transformer.helpers.OperationStatusParser;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.ITresosDBFactory;
import lorlara.tresos.tresosdb.api.model.v2.factory.TresosDBFactory;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class represents a base class for all instances transforming a description of a communication into v2 configuration of modules.
 */
public abstract class AbstractV2ComTransformer extends AbstractComTransformerBase<lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem, IEcuInstance>
{

  // The supported min TresosDBSystemVersionMetaModel
  private static final int SUPPORTED_TRESOSDB_SYSTEM_VERSION_METAMODEL_MIN = 17;

  // The supported max TresosDBSystemVersionMetaModel
  private static final int SUPPORTED_TRESOSDB_SYSTEM_VERSION_METAMODEL_MAX = 24;

  private final String m_moduleType;

  public AbstractV2ComTransformer(String moduleType)
  {
    m_moduleType = moduleType;
  }

  protected String getModuleType()
  {
    return m_moduleType;
  }

  public ITresosDBFactory getTresosDBFactory()
  {
    return TresosDBFactory.getInstance();
  }

  @Override
  public boolean isTdbVersionSupported(Map<String, String> options)
  {
    return this.isTdbVersionSupported(options, SUPPORTED_TRESOSDB_SYSTEM_VERSION_METAMODEL_MIN,
      SUPPORTED_TRESOSDB_SYSTEM_VERSION_METAMODEL_MAX);
  }

  /**
   * Starts the transformation of a com definition into modules
   * and reduces multiple "code couldn't set parameter" operation status and use the "code couldn't set parameter multi"
   * message by invoking the abstract method doTransform.
   * 
   * @param systemModel the system model
   * @param ecuInstance the ecu instance
   * @param modules the currently existing modules in the current project
   * @param options the options of this com transformer invocation
   * @param dataContext the data context of the root node of a newly created config
   * @param nm
   * @throws APIException if the transformer determines that an error occurred
   * preventing the completion of the task.
   * Note that cases which can be handled by a generate operation status
   * should not result in an exception.
   *
   */
  @Override
  public void transform(lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules,
    Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException
  {
    // perform common pre transform checks before really transform
    if (!passedPreTransformChecks(systemModel, ecuInstance, options))
    {
      return;
    }

    // initialize NameMangler
    nm = NameMangler.mangleNames(systemModel, ecuInstance, this.getPrefix());

    doTransform(systemModel, ecuInstance, modules, options, dataContext, nm);

    reduceDidNotConfigureOperationStatusEntries();
  }

  /**
   * invoke transform with checked pre conditions and added name mangler parameter 
   * 
   * @param systemModel the system model
   * @param ecuInstance the ecu instance
   * @param modules the currently existing modules in the current project
   * @param options the options of this com transformer invocation
   * @param dataContext the data context of the root node of a newly created config
   * @param nm
   * @throws APIException if the transformer determines that an error occurred
   * preventing the completion of the task.
   * Note that cases which can be handled by a generate operation status
   * should not result in an exception.
   */
  public abstract void doTransform(lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules,
    Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException;

  /**
   * Reduces multiple "code couldn't set parameter" operation status and use the "code couldn't set parameter multi" message.
   */
  private void reduceDidNotConfigureOperationStatusEntries()
  {
    LinkedHashMap<String, List<Pair<String, APIOperationStatus>>> notCfgParamToPathListMap = this.getNotCfgParamToPathListMap();
    LinkedHashSet<APIOperationStatus> statiToRemove = new LinkedHashSet<>();
    for (String param : notCfgParamToPathListMap.keySet())
    {
      List<Pair<String, APIOperationStatus>> paths = notCfgParamToPathListMap.get(param);
      if (paths.size() > 1)
      {
        List<String> pathList = new LinkedList<>();
        // compile list of paths for this particular parameter and transfer status entries to remove
        for (Pair<String, APIOperationStatus> path : paths)
        {
          statiToRemove.add(path.getLast());
          pathList.add(path.getFirst());
        }
        // add "couldn't set parameter multi" with common path and list of sub paths
        String commonPath = OperationStatusParser.getCommonPath(pathList);
        String subPathList = getSubPathList(commonPath, pathList);
        m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER_MULTI(param,
          commonPath.substring(0, commonPath.length() - 1), subPathList));
      }
    }
    // eliminate superfluous operation status entries
    for (APIOperationStatus apiOpStatusToRemove : statiToRemove)
    {
      m_status.removeChildStatus(apiOpStatusToRemove);
    }
  }

  /**
   * Finds parameters for which multiple "code couldn't set parameter" messages exist and putting them in a map
   * with their parameter names as key.
   * 
   * @return the hash map mapping the multiple "code couldn't set parameter" parameter names to a list of path
   * and the "code couldn't set parameter" operation status. 
   */
  private LinkedHashMap<String, List<Pair<String, APIOperationStatus>>> getNotCfgParamToPathListMap()
  {
    LinkedHashMap<String, List<Pair<String, APIOperationStatus>>> notCfgParamToPathListMap = new LinkedHashMap<>();
    Map<APIOperationStatus, List<String>> opStatusToTokenListMap = OperationStatusParser.getOpStatusTokenListMap(m_status.getChilds(),
      Arrays.asList(5, 7), CommonModelTransformerOperationStatus.CODE_COULD_NOT_SET_PARAMETER);
    for (APIOperationStatus apiOpStatus : opStatusToTokenListMap.keySet())
    {
      List<String> tokenList = opStatusToTokenListMap.get(apiOpStatus);
      String param = tokenList.get(0);
      String path = tokenList.get(1);
      List<Pair<String, APIOperationStatus>> value = null;
      if (notCfgParamToPathListMap.containsKey(param))
      {
        value = notCfgParamToPathListMap.get(param);
      }
      else
      {
        value = new LinkedList<>();
        notCfgParamToPathListMap.put(param, value);
      }
      value.add(new Pair<>(path, apiOpStatus));
    }

    return notCfgParamToPathListMap;
  }

  /**
   * Appends all substrings of the paths list after a common sub path to a string.
   * 
   * @param commonSubPath the sub path entries in the paths list have in common
   * @param paths the paths
   * @return the sub paths of the paths after the common part
   */
  private String getSubPathList(String commonSubPath, List<String> paths)
  {
    boolean start = true;
    int startIdx = commonSubPath.length();
    StringBuilder b = new StringBuilder();
    for (String path : paths)
    {
      if (!start)
      {
        b.append(",").append(System.lineSeparator()); //$NON-NLS-1$
      }
      b.append(path.substring(startIdx, path.length()));
      start = false;
    }
    return b.toString();
  }

}
