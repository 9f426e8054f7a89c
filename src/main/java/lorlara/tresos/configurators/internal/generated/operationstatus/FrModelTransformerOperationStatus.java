/*
 * Defines a single warning status for the FlexRay model transformer, signalling that there is
 * nothing to import. Loading the class registers a resource bundle key and then the one code.
 * Callers use the parameterless helper, or the nested factory, which takes the severity from the
 * registry.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

public class FrModelTransformerOperationStatus extends APIOperationStatus {

  /**
   * With the "_2" suffix below, this yields the code "FRTRANSFORMER_2".
   */
  public static final String CODEPREFIX = "FRTRANSFORMER";

  static {
    // Registered before the code below, because static initializers run in textual order. The key
    // must equal what getResourceBundleName returns.
    ResourceHandler.registerResourceBundle("FrModelTransformerOperationStatus",
      "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
      FrModelTransformerOperationStatus.class.getClassLoader());
  }

  public static final String CODE_NOTHING_TO_IMPORT = OperationStatusRegistry.register(FrModelTransformerOperationStatus.class, "NOTHING_TO_IMPORT", CODEPREFIX + "_2", IStatus.WARNING);

  /**
   * Builds statuses from a code and raw parameters. The severity comes from the registry entry for
   * this class, and the user-status flag is always false.
   */
  public static class FrModelTransformerOperationStatusFactory implements IOperationStatusFactory<FrModelTransformerOperationStatus> {
    public FrModelTransformerOperationStatus newStatus(String code, Object[] params) {
      return new FrModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(FrModelTransformerOperationStatus.class, code), params, false);
    }
    public FrModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {
      return new FrModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(FrModelTransformerOperationStatus.class, code), params, false, timestamp);
    }
    public Class<FrModelTransformerOperationStatus>getOperationStatusClass() {
      return FrModelTransformerOperationStatus.class;
    }
  }

  protected FrModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }

  public FrModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  public String getResourceBundleName() {
    return "FrModelTransformerOperationStatus";
  }

  /**
   * Has no arguments, so it passes an empty parameter array together with the WARNING severity
   * that the code was registered with.
   */
  public static final FrModelTransformerOperationStatus NOTHING_TO_IMPORT() {
    return new FrModelTransformerOperationStatus(CODE_NOTHING_TO_IMPORT, IStatus.WARNING, new Object[] {}, false);
  }
}
