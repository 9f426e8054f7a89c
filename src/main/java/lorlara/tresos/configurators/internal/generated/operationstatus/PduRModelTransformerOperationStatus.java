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
public class PduRModelTransformerOperationStatus extends APIOperationStatus {
  /**
   * Prefix of the message codes registered by this class
   */
  public static final String CODEPREFIX = "PDURTRANSFORMER";
     
  static {
    ResourceHandler.registerResourceBundle("EcuCModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", PduRModelTransformerOperationStatus.class.getClassLoader());
  }
   
  /**
   * Message code of the OperationStatus: "TGT_PDU_MAPPED_MORE_THAN_ONCE"
   */
  public static final String CODE_TGT_PDU_MAPPED_MORE_THAN_ONCE 
    = OperationStatusRegistry.register(PduRModelTransformerOperationStatus.class, "TGT_PDU_MAPPED_MORE_THAN_ONCE", CODEPREFIX + "_9", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "DID_NOT_IMPORT_PDU"
   */
  public static final String CODE_DID_NOT_IMPORT_PDU 
    = OperationStatusRegistry.register(PduRModelTransformerOperationStatus.class, "DID_NOT_IMPORT_PDU", CODEPREFIX + "_10", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "DUPLICATE_DEFVAL_POS"
   */
  public static final String CODE_DUPLICATE_DEFVAL_POS 
    = OperationStatusRegistry.register(PduRModelTransformerOperationStatus.class, "DUPLICATE_DEFVAL_POS", CODEPREFIX + "_11", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "DEFVAL_VAL_OUT_OF_RANGE"
   */
  public static final String CODE_DEFVAL_VAL_OUT_OF_RANGE 
    = OperationStatusRegistry.register(PduRModelTransformerOperationStatus.class, "DEFVAL_VAL_OUT_OF_RANGE", CODEPREFIX + "_12", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "DEFVAL_VAL_POS_EXCEEDS_PDU_LENGTH"
   */
  public static final String CODE_DEFVAL_VAL_POS_EXCEEDS_PDU_LENGTH 
    = OperationStatusRegistry.register(PduRModelTransformerOperationStatus.class, "DEFVAL_VAL_POS_EXCEEDS_PDU_LENGTH", CODEPREFIX + "_13", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "DEFVAL_VAL_POS_NEGATIVE"
   */
  public static final String CODE_DEFVAL_VAL_POS_NEGATIVE 
    = OperationStatusRegistry.register(PduRModelTransformerOperationStatus.class, "DEFVAL_VAL_POS_NEGATIVE", CODEPREFIX + "_15", IStatus.WARNING);
  
  /**
   * Message code of the OperationStatus: "DEFVAL_VAL_OR_POS_UNDEFINED"
   */
  public static final String CODE_DEFVAL_VAL_OR_POS_UNDEFINED 
    = OperationStatusRegistry.register(PduRModelTransformerOperationStatus.class, "DEFVAL_VAL_OR_POS_UNDEFINED", CODEPREFIX + "_16", IStatus.WARNING);
  
  /**
   * Generated {@link IOperationStatusFactory} that can create instances of
   * {@link PduRModelTransformerOperationStatus}
   */
  public static class PduRModelTransformerOperationStatusFactory implements IOperationStatusFactory<PduRModelTransformerOperationStatus> {
    @Override
    public PduRModelTransformerOperationStatus newStatus (final String code, final Object[] parameters) {
      return new PduRModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(PduRModelTransformerOperationStatus.class, code), parameters, false);
    }
     
    @Override
    public PduRModelTransformerOperationStatus newStatus (final String code, final Object[] parameters, final java.util.Date timestamp) {
      return new PduRModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(PduRModelTransformerOperationStatus.class, code), parameters, false, timestamp);
    }

    public Class<PduRModelTransformerOperationStatus> getOperationStatusClass() {
      return PduRModelTransformerOperationStatus.class;
    }
    
  }

  /**
   * Constructor used by the factory and the creation methods
   */
  protected PduRModelTransformerOperationStatus (String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  
  public PduRModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus,
      java.util.Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

   
  /**
   * Name of the resurceBundle that contains the messages for the OperationStatus
   */
  public String getResourceBundleName() {
    return "EcuCModelTransformerOperationStatus";
  }
   
  /**
   * Creates a PduRModelTransformerOperationStatus with code TGT_PDU_MAPPED_MORE_THAN_ONCE
   * and severity warning
   * 
   * @param srcpduname source Pdu 
   * @param tgtpduname target Pdu
   * @return a new PduRModelTransformerOperationStatus for this message
   */
  public static final PduRModelTransformerOperationStatus TGT_PDU_MAPPED_MORE_THAN_ONCE (
    
    final String srcpduname,
    
    final String tgtpduname
  ) {
    return new PduRModelTransformerOperationStatus(CODE_TGT_PDU_MAPPED_MORE_THAN_ONCE, IStatus.WARNING, new Object [] { srcpduname,tgtpduname}, false);
  }
   
  /**
   * Creates a PduRModelTransformerOperationStatus with code DID_NOT_IMPORT_PDU
   * and severity warning
   * 
   * @param pduName name of PDU that could not be imported 
   * @return a new PduRModelTransformerOperationStatus for this message
   */
  public static final PduRModelTransformerOperationStatus DID_NOT_IMPORT_PDU (
    
    final String pduName
  ) {
    return new PduRModelTransformerOperationStatus(CODE_DID_NOT_IMPORT_PDU, IStatus.WARNING, new Object [] { pduName}, false);
  }
   
  /**
   * Creates a PduRModelTransformerOperationStatus with code DUPLICATE_DEFVAL_POS
   * and severity warning
   * 
   * @param ptname target path name 
   * @param pos pos index
   * @return a new PduRModelTransformerOperationStatus for this message
   */
  public static final PduRModelTransformerOperationStatus DUPLICATE_DEFVAL_POS (
    
    final String ptname,
    
    final String pos
  ) {
    return new PduRModelTransformerOperationStatus(CODE_DUPLICATE_DEFVAL_POS, IStatus.WARNING, new Object [] { ptname,pos}, false);
  }
   
  /**
   * Creates a PduRModelTransformerOperationStatus with code DEFVAL_VAL_OUT_OF_RANGE
   * and severity warning
   * 
   * @param ptname target path name 
   * @param val value
   * @return a new PduRModelTransformerOperationStatus for this message
   */
  public static final PduRModelTransformerOperationStatus DEFVAL_VAL_OUT_OF_RANGE (
    
    final String ptname,
    
    final String val
  ) {
    return new PduRModelTransformerOperationStatus(CODE_DEFVAL_VAL_OUT_OF_RANGE, IStatus.WARNING, new Object [] { ptname,val}, false);
  }
   
  /**
   * Creates a PduRModelTransformerOperationStatus with code DEFVAL_VAL_POS_EXCEEDS_PDU_LENGTH
   * and severity warning
   * 
   * @param ptname target path name 
   * @param pos pos index
   * @param length PDU length
   * @return a new PduRModelTransformerOperationStatus for this message
   */
  public static final PduRModelTransformerOperationStatus DEFVAL_VAL_POS_EXCEEDS_PDU_LENGTH (
    
    final String ptname,
    
    final String pos,
    
    final String length
  ) {
    return new PduRModelTransformerOperationStatus(CODE_DEFVAL_VAL_POS_EXCEEDS_PDU_LENGTH, IStatus.WARNING, new Object [] { ptname,pos,length}, false);
  }
   
  /**
   * Creates a PduRModelTransformerOperationStatus with code DEFVAL_VAL_POS_NEGATIVE
   * and severity warning
   * 
   * @param ptname path name 
   * @param pos pos index
   * @return a new PduRModelTransformerOperationStatus for this message
   */
  public static final PduRModelTransformerOperationStatus DEFVAL_VAL_POS_NEGATIVE (
    
    final String ptname,
    
    final String pos
  ) {
    return new PduRModelTransformerOperationStatus(CODE_DEFVAL_VAL_POS_NEGATIVE, IStatus.WARNING, new Object [] { ptname,pos}, false);
  }
   
  /**
   * Creates a PduRModelTransformerOperationStatus with code DEFVAL_VAL_OR_POS_UNDEFINED
   * and severity warning
   * 
   * @param ptname path name 
   * @return a new PduRModelTransformerOperationStatus for this message
   */
  public static final PduRModelTransformerOperationStatus DEFVAL_VAL_OR_POS_UNDEFINED (
    
    final String ptname
  ) {
    return new PduRModelTransformerOperationStatus(CODE_DEFVAL_VAL_OR_POS_UNDEFINED, IStatus.WARNING, new Object [] { ptname}, false);
  }
  
}
