package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import org.eclipse.core.runtime.IStatus;

public class TcpIpModelTransformerOperationStatus extends APIOperationStatus {
  public static final String CODEPREFIX = "TCPIPTRANSFORMER";
     
  static {
    ResourceHandler.registerResourceBundle("TcpIpModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", TcpIpModelTransformerOperationStatus.class.getClassLoader());
  }
   
  /**
   * Message code of the OperationStatus: "NOTHING_TO_IMPORT"
   */
  public static final String CODE_NOTHING_TO_IMPORT 
    = OperationStatusRegistry.register(TcpIpModelTransformerOperationStatus.class, "NOTHING_TO_IMPORT", "TCPIPTRANSFORMER_2", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "COULD_NOT_DETERMINE_DOMAIN"
   */
  public static final String CODE_COULD_NOT_DETERMINE_DOMAIN 
    = OperationStatusRegistry.register(TcpIpModelTransformerOperationStatus.class, "COULD_NOT_DETERMINE_DOMAIN", CODEPREFIX + "_3", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "INCONSISTENT_IP_PARAMETERS"
   */
  public static final String CODE_INCONSISTENT_IP_PARAMETERS 
    = OperationStatusRegistry.register(TcpIpModelTransformerOperationStatus.class, "INCONSISTENT_IP_PARAMETERS", CODEPREFIX + "_4", IStatus.WARNING);
  
  /**
   * Generated {@link IOperationStatusFactory} that can create instances of
   * {@link TcpIpModelTransformerOperationStatus}
   */
  public static class TcpIpModelTransformerOperationStatusFactory implements IOperationStatusFactory<TcpIpModelTransformerOperationStatus> {
    @Override
    public TcpIpModelTransformerOperationStatus newStatus (final String code, final Object[] parameters) {
      return new TcpIpModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(TcpIpModelTransformerOperationStatus.class, code), parameters, false);
    }
     
    @Override
    public TcpIpModelTransformerOperationStatus newStatus (final String code, final Object[] parameters, final java.util.Date timestamp) {
      return new TcpIpModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(TcpIpModelTransformerOperationStatus.class, code), parameters, false, timestamp);
    }

    public Class<TcpIpModelTransformerOperationStatus> getOperationStatusClass() {
      return TcpIpModelTransformerOperationStatus.class;
    }
    
  }

  /**
   * Constructor used by the factory and the creation methods
   */
  protected TcpIpModelTransformerOperationStatus (String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  
  public TcpIpModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus,
      java.util.Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

   
  /**
   * Name of the resurceBundle that contains the messages for the OperationStatus
   */
  public String getResourceBundleName() {
    return "TcpIpModelTransformerOperationStatus";
  }
   
  /**
   * Creates a TcpIpModelTransformerOperationStatus with code NOTHING_TO_IMPORT
   * and severity warning
   * 
   * @return a new TcpIpModelTransformerOperationStatus for this message
   */
  public static final TcpIpModelTransformerOperationStatus NOTHING_TO_IMPORT (
    
  ) {
    return new TcpIpModelTransformerOperationStatus(CODE_NOTHING_TO_IMPORT, IStatus.WARNING, new Object [] {}, false);
  }
   
  /**
   * Creates a TcpIpModelTransformerOperationStatus with code COULD_NOT_DETERMINE_DOMAIN
   * and severity warning
   * 
   * @param commconn communication connection name 
   * @return a new TcpIpModelTransformerOperationStatus for this message
   */
  public static final TcpIpModelTransformerOperationStatus COULD_NOT_DETERMINE_DOMAIN (
    
    final String commconn
  ) {
    return new TcpIpModelTransformerOperationStatus(CODE_COULD_NOT_DETERMINE_DOMAIN, IStatus.WARNING, new Object [] { commconn}, false);
  }
   
  /**
   * Creates a TcpIpModelTransformerOperationStatus with code INCONSISTENT_IP_PARAMETERS
   * and severity warning
   * 
   * @param ipContainerPath Model path 
   * @param subcontainerName Name of subcontainer where IP address type does not match configuration
   * @return a new TcpIpModelTransformerOperationStatus for this message
   */
  public static final TcpIpModelTransformerOperationStatus INCONSISTENT_IP_PARAMETERS (
    
    final String ipContainerPath,
    
    final String subcontainerName
  ) {
    return new TcpIpModelTransformerOperationStatus(CODE_INCONSISTENT_IP_PARAMETERS, IStatus.WARNING, new Object [] { ipContainerPath,subcontainerName}, false);
  }
  
}
