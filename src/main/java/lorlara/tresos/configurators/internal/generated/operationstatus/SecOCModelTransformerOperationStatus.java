package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import org.eclipse.core.runtime.IStatus;

/**
 * This class is a generated class that implements the API
 * {@link APIOperationStatus} and contains convenience functions to the messages
 * that can be used by an Operation. It also contains the message ID prefix used
 * by Tresos to identify an IOperationStatusFactory that manages the
 * OperationStatus.
 * 
 */
public class SecOCModelTransformerOperationStatus extends APIOperationStatus {
  /**
   * Prefix of the message codes registered by this class
   */
  public static final String CODEPREFIX = "SECOCTRANSFORMER";
     
  static {
    ResourceHandler.registerResourceBundle("SecOCModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", SecOCModelTransformerOperationStatus.class.getClassLoader());
  }
   
  /**
   * Message code of the OperationStatus: "NO_PAYLOAD_PDU_FOUND_FOR_CRYPTO_PDU"
   */
  public static final String CODE_NO_PAYLOAD_PDU_FOUND_FOR_CRYPTO_PDU 
    = OperationStatusRegistry.register(SecOCModelTransformerOperationStatus.class, "NO_PAYLOAD_PDU_FOUND_FOR_CRYPTO_PDU", CODEPREFIX + "_1", IStatus.WARNING);
  
  /**
   * Generated {@link IOperationStatusFactory} that can create instances of
   * {@link SecOCModelTransformerOperationStatus}
   */
  public static class SecOCModelTransformerOperationStatusFactory implements IOperationStatusFactory<SecOCModelTransformerOperationStatus> {
    @Override
    public SecOCModelTransformerOperationStatus newStatus (final String code, final Object[] parameters) {
      return new SecOCModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(SecOCModelTransformerOperationStatus.class, code), parameters, false);
    }
     
    @Override
    public SecOCModelTransformerOperationStatus newStatus (final String code, final Object[] parameters, final java.util.Date timestamp) {
      return new SecOCModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(SecOCModelTransformerOperationStatus.class, code), parameters, false, timestamp);
    }

    public Class<SecOCModelTransformerOperationStatus> getOperationStatusClass() {
      return SecOCModelTransformerOperationStatus.class;
    }
    
  }

  /**
   * Constructor used by the factory and the creation methods
   */
  protected SecOCModelTransformerOperationStatus (String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  
  public SecOCModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus,
      java.util.Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

   
  /**
   * Name of the resurceBundle that contains the messages for the OperationStatus
   */
  public String getResourceBundleName() {
    return "SecOCModelTransformerOperationStatus";
  }
   
  /**
   * Creates a SecOCModelTransformerOperationStatus with code NO_PAYLOAD_PDU_FOUND_FOR_CRYPTO_PDU
   * and severity warning
   * 
   * @param pdu crypto pdu 
   * @param direction direction of the pdu 
   * @param channel channel of the pdu 
   * @return a new SecOCModelTransformerOperationStatus for this message
   */
  public static final SecOCModelTransformerOperationStatus NO_PAYLOAD_PDU_FOUND_FOR_CRYPTO_PDU (
    
    final String pdu,
    
    final String direction,
    
    final String channel
  ) {
    return new SecOCModelTransformerOperationStatus(CODE_NO_PAYLOAD_PDU_FOUND_FOR_CRYPTO_PDU, IStatus.WARNING, new Object [] { pdu,direction,channel}, false);
  }
  
}
