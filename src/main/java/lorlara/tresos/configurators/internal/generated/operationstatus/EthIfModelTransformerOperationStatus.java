package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

/**
 * This class provides constants for the possible {@link IStatus} of the EthIf model transformation.
 */
public class EthIfModelTransformerOperationStatus extends APIOperationStatus {
  /**
   * The class's code prefix.
   */
  public static final String CODEPREFIX = "ETHIFTRANSFORMER";

  // Register the resource bundle when the class is loaded
  static {
    ResourceHandler.registerResourceBundle("EthIfModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", EthIfModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * Factory for {@link EthIfModelTransformerOperationStatus}.
   */
  public static class EthIfModelTransformerOperationStatusFactory implements IOperationStatusFactory<EthIfModelTransformerOperationStatus> {
    @Override
    public EthIfModelTransformerOperationStatus newStatus(String code,
        Object[] params) {
      return new EthIfModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(EthIfModelTransformerOperationStatus.class, code), params, false);
    }

    @Override
    public EthIfModelTransformerOperationStatus newStatus(String code,
        Object[] params, Date timestamp) {
      return new EthIfModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(EthIfModelTransformerOperationStatus.class, code), params, false, timestamp);
    }

    @Override
    public Class<EthIfModelTransformerOperationStatus> getOperationStatusClass() {
      return EthIfModelTransformerOperationStatus.class;
    }
  }

  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean)}
   */
  protected EthIfModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean, Date)}
   */
  public EthIfModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * @see {@link APIOperationStatus#getResourceBundleName()}
   */
  @Override
  public String getResourceBundleName() {
    return "EthIfModelTransformerOperationStatus";
  }

  /*~ Definitions of the operation status */

  /**
   * The code of the NOTHING_TO_IMPORT status.
   */
  public static final String CODE_NOTHING_TO_IMPORT = OperationStatusRegistry.register(EthIfModelTransformerOperationStatus.class, "NOTHING_TO_IMPORT", "ETHIFTRANSFORMER_2", IStatus.WARNING);

  /**
   * @return A new {@link EthIfModelTransformerOperationStatus} instance
   */
  public static final EthIfModelTransformerOperationStatus NOTHING_TO_IMPORT(){
    return new EthIfModelTransformerOperationStatus(CODE_NOTHING_TO_IMPORT,  IStatus.WARNING, new Object[] {  }, false);
  }

  /**
   * The code of the NO_SPG_SINCE_NO_VALID_PNC_IDENTIFIER status.
   */
  public static final String CODE_NO_SPG_SINCE_NO_VALID_PNC_IDENTIFIER = OperationStatusRegistry.register(EthIfModelTransformerOperationStatus.class, "NO_SPG_SINCE_NO_VALID_PNC_IDENTIFIER", "ETHIFTRANSFORMER_3", IStatus.ERROR);

  /**
   * @return A new {@link EthIfModelTransformerOperationStatus} instance
   */
  public static final EthIfModelTransformerOperationStatus NO_SPG_SINCE_NO_VALID_PNC_IDENTIFIER(){
    return new EthIfModelTransformerOperationStatus(CODE_NO_SPG_SINCE_NO_VALID_PNC_IDENTIFIER,  IStatus.ERROR, new Object[] {  }, false);
  }

}
