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
public class SdModelTransformerOperationStatus extends APIOperationStatus {
  /**
   * Prefix of the message codes registered by this class
   */
  public static final String CODEPREFIX = "SDTRANSFORMER";
     
  static {
    ResourceHandler.registerResourceBundle("SdModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", SdModelTransformerOperationStatus.class.getClassLoader());
  }
   
  /**
   * Message code of the OperationStatus: "MULTIPLE_RGS_FOUND"
   */
  public static final String CODE_MULTIPLE_RGS_FOUND 
    = OperationStatusRegistry.register(SdModelTransformerOperationStatus.class, "MULTIPLE_RGS_FOUND", CODEPREFIX + "_3", IStatus.WARNING);
  
  /**
   * Generated {@link IOperationStatusFactory} that can create instances of
   * {@link SdModelTransformerOperationStatus}
   */
  public static class SdModelTransformerOperationStatusFactory implements IOperationStatusFactory<SdModelTransformerOperationStatus> {
    @Override
    public SdModelTransformerOperationStatus newStatus (final String code, final Object[] parameters) {
      return new SdModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(SdModelTransformerOperationStatus.class, code), parameters, false);
    }
     
    @Override
    public SdModelTransformerOperationStatus newStatus (final String code, final Object[] parameters, final java.util.Date timestamp) {
      return new SdModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(SdModelTransformerOperationStatus.class, code), parameters, false, timestamp);
    }

    public Class<SdModelTransformerOperationStatus> getOperationStatusClass() {
      return SdModelTransformerOperationStatus.class;
    }
    
  }

  /**
   * Constructor used by the factory and the creation methods
   */
  protected SdModelTransformerOperationStatus (String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  
  public SdModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus,
      java.util.Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

   
  /**
   * Name of the resurceBundle that contains the messages for the OperationStatus
   */
  public String getResourceBundleName() {
    return "SdModelTransformerOperationStatus";
  }
   
  /**
   * Creates a SdModelTransformerOperationStatus with code MULTIPLE_RGS_FOUND
   * and severity warning
   * 
   * @param refName name of the reference node 
   * @param parent parent of the reference node 
   * @param value value that will be taken 
   * @return a new SdModelTransformerOperationStatus for this message
   */
  public static final SdModelTransformerOperationStatus MULTIPLE_RGS_FOUND (
    
    final String refName,
    
    final String parent,
    
    final String value
  ) {
    return new SdModelTransformerOperationStatus(CODE_MULTIPLE_RGS_FOUND, IStatus.WARNING, new Object [] { refName,parent,value}, false);
  }
  
}
