package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import org.eclipse.core.runtime.IStatus;

public class SoAdModelTransformerOperationStatus extends APIOperationStatus {
  public static final String CODEPREFIX = "SOADTRANSFORMER";
     
  static {
    ResourceHandler.registerResourceBundle("SoAdModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", SoAdModelTransformerOperationStatus.class.getClassLoader());
  }
   
  /**
   * Message code of the OperationStatus: "NOTHING_TO_IMPORT"
   */
  public static final String CODE_NOTHING_TO_IMPORT 
    = OperationStatusRegistry.register(SoAdModelTransformerOperationStatus.class, "NOTHING_TO_IMPORT", CODEPREFIX + "_2", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "NO_PROTOCOL_CHC"
   */
  public static final String CODE_NO_PROTOCOL_CHC 
    = OperationStatusRegistry.register(SoAdModelTransformerOperationStatus.class, "NO_PROTOCOL_CHC", CODEPREFIX + "_3", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_TX"
   */
  public static final String CODE_SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_TX 
    = OperationStatusRegistry.register(SoAdModelTransformerOperationStatus.class, "SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_TX", CODEPREFIX + "_4", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_RX"
   */
  public static final String CODE_SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_RX 
    = OperationStatusRegistry.register(SoAdModelTransformerOperationStatus.class, "SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_RX", CODEPREFIX + "_5", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "SOCKET_CONNECTION_NO_SHORTLABEL_GIVEN"
   */
  public static final String CODE_SOCKET_CONNECTION_NO_SHORTLABEL_GIVEN 
    = OperationStatusRegistry.register(SoAdModelTransformerOperationStatus.class, "SOCKET_CONNECTION_NO_SHORTLABEL_GIVEN", CODEPREFIX + "_6", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "LOCAL_SOCKET_ADDRESS_NO_VALID_ENDPOINT"
   */
  public static final String CODE_LOCAL_SOCKET_ADDRESS_NO_VALID_ENDPOINT 
    = OperationStatusRegistry.register(SoAdModelTransformerOperationStatus.class, "LOCAL_SOCKET_ADDRESS_NO_VALID_ENDPOINT", CODEPREFIX + "_7", IStatus.ERROR);
  
  /**
   * Generated {@link IOperationStatusFactory} that can create instances of
   * {@link SoAdModelTransformerOperationStatus}
   */
  public static class SoAdModelTransformerOperationStatusFactory implements IOperationStatusFactory<SoAdModelTransformerOperationStatus> {
    @Override
    public SoAdModelTransformerOperationStatus newStatus (final String code, final Object[] parameters) {
      return new SoAdModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(SoAdModelTransformerOperationStatus.class, code), parameters, false);
    }
     
    @Override
    public SoAdModelTransformerOperationStatus newStatus (final String code, final Object[] parameters, final java.util.Date timestamp) {
      return new SoAdModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(SoAdModelTransformerOperationStatus.class, code), parameters, false, timestamp);
    }

    public Class<SoAdModelTransformerOperationStatus> getOperationStatusClass() {
      return SoAdModelTransformerOperationStatus.class;
    }
    
  }

  /**
   * Constructor used by the factory and the creation methods
   */
  protected SoAdModelTransformerOperationStatus (String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  
  public SoAdModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus,
      java.util.Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

   
  /**
   * Name of the resurceBundle that contains the messages for the OperationStatus
   */
  public String getResourceBundleName() {
    return "SoAdModelTransformerOperationStatus";
  }
   
  /**
   * Creates a SoAdModelTransformerOperationStatus with code NOTHING_TO_IMPORT
   * and severity warning
   * 
   * @return a new SoAdModelTransformerOperationStatus for this message
   */
  public static final SoAdModelTransformerOperationStatus NOTHING_TO_IMPORT (
    
  ) {
    return new SoAdModelTransformerOperationStatus(CODE_NOTHING_TO_IMPORT, IStatus.WARNING, new Object [] {}, false);
  }
   
  /**
   * Creates a SoAdModelTransformerOperationStatus with code NO_PROTOCOL_CHC
   * and severity warning
   * 
   * @param socketConnGrp name of socket connection group 
   * @return a new SoAdModelTransformerOperationStatus for this message
   */
  public static final SoAdModelTransformerOperationStatus NO_PROTOCOL_CHC (
    
    final String socketConnGrp
  ) {
    return new SoAdModelTransformerOperationStatus(CODE_NO_PROTOCOL_CHC, IStatus.WARNING, new Object [] { socketConnGrp}, false);
  }
   
  /**
   * Creates a SoAdModelTransformerOperationStatus with code SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_TX
   * and severity warning
   * 
   * @param connection name of socket connection 
   * @param pdu pdu name
   * @param headerID header id
   * @return a new SoAdModelTransformerOperationStatus for this message
   */
  public static final SoAdModelTransformerOperationStatus SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_TX (
    
    final String connection,
    
    final String pdu,
    
    final String headerID
  ) {
    return new SoAdModelTransformerOperationStatus(CODE_SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_TX, IStatus.WARNING, new Object [] { connection,pdu,headerID}, false);
  }
   
  /**
   * Creates a SoAdModelTransformerOperationStatus with code SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_RX
   * and severity warning
   * 
   * @param connection name of socket connection 
   * @param pdu pdu name
   * @param headerID header id
   * @return a new SoAdModelTransformerOperationStatus for this message
   */
  public static final SoAdModelTransformerOperationStatus SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_RX (
    
    final String connection,
    
    final String pdu,
    
    final String headerID
  ) {
    return new SoAdModelTransformerOperationStatus(CODE_SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_RX, IStatus.WARNING, new Object [] { connection,pdu,headerID}, false);
  }
   
  /**
   * Creates a SoAdModelTransformerOperationStatus with code SOCKET_CONNECTION_NO_SHORTLABEL_GIVEN
   * and severity warning
   * 
   * @param soConnBundlePath soConnBundle 
   * @param generatedName name as shortlabel
   * @return a new SoAdModelTransformerOperationStatus for this message
   */
  public static final SoAdModelTransformerOperationStatus SOCKET_CONNECTION_NO_SHORTLABEL_GIVEN (
    
    final String soConnBundlePath,
    
    final String generatedName
  ) {
    return new SoAdModelTransformerOperationStatus(CODE_SOCKET_CONNECTION_NO_SHORTLABEL_GIVEN, IStatus.WARNING, new Object [] { soConnBundlePath,generatedName}, false);
  }
   
  /**
   * Creates a SoAdModelTransformerOperationStatus with code LOCAL_SOCKET_ADDRESS_NO_VALID_ENDPOINT
   * and severity error
   * 
   * @param socketAddress ipv4 address of localSocketAddress 
   * @return a new SoAdModelTransformerOperationStatus for this message
   */
  public static final SoAdModelTransformerOperationStatus LOCAL_SOCKET_ADDRESS_NO_VALID_ENDPOINT (
    
    final String socketAddress
  ) {
    return new SoAdModelTransformerOperationStatus(CODE_LOCAL_SOCKET_ADDRESS_NO_VALID_ENDPOINT, IStatus.ERROR, new Object [] { socketAddress}, false);
  }
  
}
