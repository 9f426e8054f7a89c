/*
 * Defines the operation status type for the EcuC model transformation, whose messages come from a
 * resource bundle. The nested factory builds instances from a code and parameters, looks up each
 * code's severity in OperationStatusRegistry for this class, and passes false for the user-status
 * flag in both of its methods. The static block registers the bundle under the same key that
 * getResourceBundleName returns, so the two strings must stay equal.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

/**
 * Operation status of the EcuC model transformation.
 */
public class EcuCModelTransformerOperationStatus extends APIOperationStatus {
  /**
   * The class's code prefix.
   */
  public static final String CODEPREFIX = "ECUCTRANSFORMER";

  // Register the resource bundle when the class is loaded
  static {
    // Runs once when the class loads, before any instance exists, and loads the bundle's base name
    // through this class's class loader.
    ResourceHandler.registerResourceBundle("EcuCModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", EcuCModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * Factory for {@link EcuCModelTransformerOperationStatus}.
   */
  public static class EcuCModelTransformerOperationStatusFactory implements IOperationStatusFactory<EcuCModelTransformerOperationStatus> {
    @Override
    public EcuCModelTransformerOperationStatus newStatus(String code,
        Object[] params) {
      // Callers do not pass a severity; it is looked up by this class and the code, so the
      // registry sets each code's level.
      return new EcuCModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(EcuCModelTransformerOperationStatus.class, code), params, false);
    }

    @Override
    public EcuCModelTransformerOperationStatus newStatus(String code,
        Object[] params, Date timestamp) {
      // Uses the same severity lookup as the two-argument form and hands the caller's timestamp to
      // the superclass.
      return new EcuCModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(EcuCModelTransformerOperationStatus.class, code), params, false, timestamp);
    }

    @Override
    public Class<EcuCModelTransformerOperationStatus> getOperationStatusClass() {
      return EcuCModelTransformerOperationStatus.class;
    }
  }

  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean)}
   */
  protected EcuCModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus) {
    // Because this constructor is protected, code outside the package that is not a subclass gets
    // instances from the factory or from the public timestamp constructor.
    super(code, severity, parameters, userStatus);
  }
  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean, Date)}
   */
  public EcuCModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * @see {@link APIOperationStatus#getResourceBundleName()}
   */
  @Override
  public String getResourceBundleName() {
    return "EcuCModelTransformerOperationStatus";
  }

}
