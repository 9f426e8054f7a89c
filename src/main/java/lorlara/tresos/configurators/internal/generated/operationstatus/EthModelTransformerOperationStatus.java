package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

/**
 * This class provides constants for the possible {@link IStatus} of the Eth model transformation.
 */
public class EthModelTransformerOperationStatus extends APIOperationStatus {
  /**
   * The class's code prefix.
   */
  public static final String CODEPREFIX = "ETHTRANSFORMER";

  // Register the resource bundle when the class is loaded
  static {
    ResourceHandler.registerResourceBundle("EthModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", EthModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * Factory for {@link EthModelTransformerOperationStatus}.
   */
  public static class EthModelTransformerOperationStatusFactory implements IOperationStatusFactory<EthModelTransformerOperationStatus> {
    @Override
    public EthModelTransformerOperationStatus newStatus(String code,
        Object[] params) {
      return new EthModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(EthModelTransformerOperationStatus.class, code), params, false);
    }

    @Override
    public EthModelTransformerOperationStatus newStatus(String code,
        Object[] params, Date timestamp) {
      return new EthModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(EthModelTransformerOperationStatus.class, code), params, false, timestamp);
    }

    @Override
    public Class<EthModelTransformerOperationStatus> getOperationStatusClass() {
      return EthModelTransformerOperationStatus.class;
    }
  }

  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean)}
   */
  protected EthModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean, Date)}
   */
  public EthModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * @see {@link APIOperationStatus#getResourceBundleName()}
   */
  @Override
  public String getResourceBundleName() {
    return "EthModelTransformerOperationStatus";
  }

  /*~ Definitions of the operation status */

  /**
   * The code of the INCORRECT_MAC_ADDRESS_FORMAT status.
   */
  public static final String CODE_INCORRECT_MAC_ADDRESS_FORMAT = OperationStatusRegistry.register(EthModelTransformerOperationStatus.class, "INCORRECT_MAC_ADDRESS_FORMAT", "ETHTRANSFORMER_1", IStatus.WARNING);

  /**
   * @param {@code ccName} - The CommunicationCluster name
   * @param {@code macAddr} - The incorrect MAC address format
   * @param {@code regex} - The supported Regex
   * 
   * @return A new {@link EthModelTransformerOperationStatus} instance
   */
  public static final EthModelTransformerOperationStatus INCORRECT_MAC_ADDRESS_FORMAT(String ccName, String macAddr, String regex){
    return new EthModelTransformerOperationStatus(CODE_INCORRECT_MAC_ADDRESS_FORMAT,  IStatus.WARNING, new Object[] { ccName, macAddr, regex }, false);
  }

  /**
   * The code of the NOTHING_TO_IMPORT status.
   */
  public static final String CODE_NOTHING_TO_IMPORT = OperationStatusRegistry.register(EthModelTransformerOperationStatus.class, "NOTHING_TO_IMPORT", "ETHTRANSFORMER_2", IStatus.WARNING);

  /**
   * @return A new {@link EthModelTransformerOperationStatus} instance
   */
  public static final EthModelTransformerOperationStatus NOTHING_TO_IMPORT(){
    return new EthModelTransformerOperationStatus(CODE_NOTHING_TO_IMPORT,  IStatus.WARNING, new Object[] {  }, false);
  }

}
