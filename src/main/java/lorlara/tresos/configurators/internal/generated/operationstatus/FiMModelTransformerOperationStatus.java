/*
 * Defines the warning statuses raised by the FiM model transformer. There are six codes, covering
 * events whose group is not found, inhibition sources and missing configuration. Class loading
 * registers a resource bundle key first and then the codes, because static initializers run in
 * textual order. Static helpers return a status with a fixed code, WARNING severity and the
 * arguments packed into a parameter array. The nested factory instead rebuilds a status from any
 * code and a raw array, reading its severity from the registry. getResourceBundleName ties each
 * instance back to the key registered at load time.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

public class FiMModelTransformerOperationStatus extends APIOperationStatus {

  /**
   * The prefix is concatenated with a suffix for every code, so ONLY_INHIBITION becomes
   * "FIMTRANSFORMER_6".
   */
  public static final String CODEPREFIX = "FIMTRANSFORMER";

  static {
    // Runs before the register calls below because it comes first in the class. The key must equal
    // what getResourceBundleName returns. The bundle base name is shared with the other status
    // classes in the package.
    ResourceHandler.registerResourceBundle("FiMModelTransformerOperationStatus",
      "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
      FiMModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * The six codes are numbered _1 through _6 and all are registered as WARNING. A status built
   * through the factory with one of these codes takes its severity from this registration rather
   * than from the helpers' constant, so keep the two in step.
   */
  public static final String CODE_GROUP_NOT_FOUND_ACTUAL_EVENT = OperationStatusRegistry.register(FiMModelTransformerOperationStatus.class, "GROUP_NOT_FOUND_ACTUAL_EVENT", CODEPREFIX + "_1", IStatus.WARNING);
  public static final String CODE_GROUP_NOT_FOUND_ALIAS_EVENT = OperationStatusRegistry.register(FiMModelTransformerOperationStatus.class, "GROUP_NOT_FOUND_ALIAS_EVENT", CODEPREFIX + "_2", IStatus.WARNING);
  public static final String CODE_MORE_THAN_ONE_INHIBITION_SOURCE = OperationStatusRegistry.register(FiMModelTransformerOperationStatus.class, "MORE_THAN_ONE_INHIBITION_SOURCE", CODEPREFIX + "_3", IStatus.WARNING);
  public static final String CODE_NO_MAPPING_INHIBITION = OperationStatusRegistry.register(FiMModelTransformerOperationStatus.class, "NO_MAPPING_INHIBITION", CODEPREFIX + "_4", IStatus.WARNING);
  public static final String CODE_NO_CONFIGURATION = OperationStatusRegistry.register(FiMModelTransformerOperationStatus.class, "NO_CONFIGURATION", CODEPREFIX + "_5", IStatus.WARNING);
  public static final String CODE_ONLY_INHIBITION = OperationStatusRegistry.register(FiMModelTransformerOperationStatus.class, "ONLY_INHIBITION", CODEPREFIX + "_6", IStatus.WARNING);

  /**
   * Serves callers that hold only a code string and parameters. The severity comes from the
   * registry lookup for this class, and the user-status flag is always false.
   */
  public static class FiMModelTransformerOperationStatusFactory implements IOperationStatusFactory<FiMModelTransformerOperationStatus> {
    public FiMModelTransformerOperationStatus newStatus(String code, Object[] params) {
      return new FiMModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(FiMModelTransformerOperationStatus.class, code), params, false);
    }
    public FiMModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {
      return new FiMModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(FiMModelTransformerOperationStatus.class, code), params, false, timestamp);
    }
    public Class<FiMModelTransformerOperationStatus>getOperationStatusClass() {
      return FiMModelTransformerOperationStatus.class;
    }
  }

  /**
   * The four-argument form has no timestamp. The public overload below accepts one and is what the
   * factory's timestamp variant calls.
   */
  protected FiMModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }

  public FiMModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * Returns the same key the static block registered. Changing one without the other breaks the
   * link between statuses and their bundle.
   */
  public String getResourceBundleName() {
    return "FiMModelTransformerOperationStatus";
  }

  /**
   * Wraps the single event argument in a one-element parameter array with WARNING severity.
   */
  public static final FiMModelTransformerOperationStatus GROUP_NOT_FOUND_ACTUAL_EVENT(String diagActualEvent) {
    return new FiMModelTransformerOperationStatus(CODE_GROUP_NOT_FOUND_ACTUAL_EVENT, IStatus.WARNING, new Object[] {diagActualEvent}, false);
  }
  public static final FiMModelTransformerOperationStatus GROUP_NOT_FOUND_ALIAS_EVENT(String diagAliasEvent) {
    return new FiMModelTransformerOperationStatus(CODE_GROUP_NOT_FOUND_ALIAS_EVENT, IStatus.WARNING, new Object[] {diagAliasEvent}, false);
  }
  public static final FiMModelTransformerOperationStatus MORE_THAN_ONE_INHIBITION_SOURCE(String inhibitSources) {
    return new FiMModelTransformerOperationStatus(CODE_MORE_THAN_ONE_INHIBITION_SOURCE, IStatus.WARNING, new Object[] {inhibitSources}, false);
  }
  public static final FiMModelTransformerOperationStatus NO_MAPPING_INHIBITION(String inhibitSourcesMapping) {
    return new FiMModelTransformerOperationStatus(CODE_NO_MAPPING_INHIBITION, IStatus.WARNING, new Object[] {inhibitSourcesMapping}, false);
  }
  /**
   * The only helper here with two parameters. The configuration goes in first and the inhibit
   * source second, in the order the array is built.
   */
  public static final FiMModelTransformerOperationStatus NO_CONFIGURATION(String fiMInhibitionConfiguration, String diagnosticFunctionInhibitSource) {
    return new FiMModelTransformerOperationStatus(CODE_NO_CONFIGURATION, IStatus.WARNING, new Object[] {fiMInhibitionConfiguration, diagnosticFunctionInhibitSource}, false);
  }
  /**
   * Takes only the inhibit source, unlike NO_CONFIGURATION, which also carries the configuration.
   */
  public static final FiMModelTransformerOperationStatus ONLY_INHIBITION(String diagnosticFunctionInhibitSource) {
    return new FiMModelTransformerOperationStatus(CODE_ONLY_INHIBITION, IStatus.WARNING, new Object[] {diagnosticFunctionInhibitSource}, false);
  }
}
