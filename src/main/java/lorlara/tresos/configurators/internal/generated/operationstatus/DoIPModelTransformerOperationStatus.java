package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

/**
 * This class provides constants for the possible {@link IStatus} of the DoIP model transformation.
 */
public class DoIPModelTransformerOperationStatus extends APIOperationStatus {
  /**
   * The class's code prefix.
   */
  public static final String CODEPREFIX = "DOIPTRANSFORMER";

  // Register the resource bundle when the class is loaded
  static {
    ResourceHandler.registerResourceBundle("DoIPModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", DoIPModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * Factory for {@link DoIPModelTransformerOperationStatus}.
   */
  public static class DoIPModelTransformerOperationStatusFactory implements IOperationStatusFactory<DoIPModelTransformerOperationStatus> {
    @Override
    public DoIPModelTransformerOperationStatus newStatus(String code,
        Object[] params) {
      return new DoIPModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(DoIPModelTransformerOperationStatus.class, code), params, false);
    }

    @Override
    public DoIPModelTransformerOperationStatus newStatus(String code,
        Object[] params, Date timestamp) {
      return new DoIPModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(DoIPModelTransformerOperationStatus.class, code), params, false, timestamp);
    }

    @Override
    public Class<DoIPModelTransformerOperationStatus> getOperationStatusClass() {
      return DoIPModelTransformerOperationStatus.class;
    }
  }

  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean)}
   */
  protected DoIPModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean, Date)}
   */
  public DoIPModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * @see {@link APIOperationStatus#getResourceBundleName()}
   */
  @Override
  public String getResourceBundleName() {
    return "DoIPModelTransformerOperationStatus";
  }

  /*~ Definitions of the operation status */

  /**
   * The code of the NO_PDU_FOUND status.
   */
  public static final String CODE_NO_PDU_FOUND = OperationStatusRegistry.register(DoIPModelTransformerOperationStatus.class, "NO_PDU_FOUND", "DOIPTRANSFORMER_1", IStatus.WARNING);

  /**
   * @param {@code direction} - The PDU direction
   * @param {@code type} - The PDU type
   * @param {@code diagConn} - The CommCon of the PDU
   * 
   * @return A new {@link DoIPModelTransformerOperationStatus} instance
   */
  public static final DoIPModelTransformerOperationStatus NO_PDU_FOUND(String direction, String type, String diagConn){
    return new DoIPModelTransformerOperationStatus(CODE_NO_PDU_FOUND,  IStatus.WARNING, new Object[] { direction, type, diagConn }, false);
  }

  /**
   * The code of the MULTIPLE_PDUS_FOUND status.
   */
  public static final String CODE_MULTIPLE_PDUS_FOUND = OperationStatusRegistry.register(DoIPModelTransformerOperationStatus.class, "MULTIPLE_PDUS_FOUND", "DOIPTRANSFORMER_2", IStatus.WARNING);

  /**
   * @param {@code direction} - The PDU direction
   * @param {@code type} - The PDU type
   * @param {@code diagConn} - The CommCon of the PDU
   * @param {@code usedPDUName} - The name of the used PDU
   * 
   * @return A new {@link DoIPModelTransformerOperationStatus} instance
   */
  public static final DoIPModelTransformerOperationStatus MULTIPLE_PDUS_FOUND(String direction, String type, String diagConn, String usedPDUName){
    return new DoIPModelTransformerOperationStatus(CODE_MULTIPLE_PDUS_FOUND,  IStatus.WARNING, new Object[] { direction, type, diagConn, usedPDUName }, false);
  }

}
