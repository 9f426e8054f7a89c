package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

/**
 * This class provides constants for the possible {@link IStatus} of the DEM model transformation.
 */
public class DemModelTransformerOperationStatus extends APIOperationStatus {
  /**
   * The class's code prefix.
   */
  public static final String CODEPREFIX = "DEMTRANSFORMER";

  // Register the resource bundle when the class is loaded
  static {
    ResourceHandler.registerResourceBundle("DemModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", DemModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * Factory for {@link DemModelTransformerOperationStatus}.
   */
  public static class DemModelTransformerOperationStatusFactory implements IOperationStatusFactory<DemModelTransformerOperationStatus> {
    @Override
    public DemModelTransformerOperationStatus newStatus(String code,
        Object[] params) {
      return new DemModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(DemModelTransformerOperationStatus.class, code), params, false);
    }

    @Override
    public DemModelTransformerOperationStatus newStatus(String code,
        Object[] params, Date timestamp) {
      return new DemModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(DemModelTransformerOperationStatus.class, code), params, false, timestamp);
    }

    @Override
    public Class<DemModelTransformerOperationStatus> getOperationStatusClass() {
      return DemModelTransformerOperationStatus.class;
    }
  }

  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean)}
   */
  protected DemModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }
  /**
   * @see {@link APIOperationStatus#APIOperationStatus(String, int, Object[], boolean, Date)}
   */
  public DemModelTransformerOperationStatus(String code, int severity,
      Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * @see {@link APIOperationStatus#getResourceBundleName()}
   */
  @Override
  public String getResourceBundleName() {
    return "DemModelTransformerOperationStatus";
  }

  /*~ Definitions of the operation status */

  /**
   * The code of the MAXNUMBER_FREEZE_FRAME_VS_FREEZE_FRAME status.
   */
  public static final String CODE_MAXNUMBER_FREEZE_FRAME_VS_FREEZE_FRAME = OperationStatusRegistry.register(DemModelTransformerOperationStatus.class, "MAXNUMBER_FREEZE_FRAME_VS_FREEZE_FRAME", "DEMTRANSFORMER_1", IStatus.WARNING);

  /**
   * @param {@code dtcProps} - the Diagnostic Trouble Code (UDS) properties of the container
   * 
   * @return A new {@link DemModelTransformerOperationStatus} instance
   */
  public static final DemModelTransformerOperationStatus MAXNUMBER_FREEZE_FRAME_VS_FREEZE_FRAME(String dtcProps){
    return new DemModelTransformerOperationStatus(CODE_MAXNUMBER_FREEZE_FRAME_VS_FREEZE_FRAME,  IStatus.WARNING, new Object[] { dtcProps }, false);
  }

  /**
   * The code of the FREEZE_FRAME_SHALL_EXISTS status.
   */
  public static final String CODE_FREEZE_FRAME_SHALL_EXISTS = OperationStatusRegistry.register(DemModelTransformerOperationStatus.class, "FREEZE_FRAME_SHALL_EXISTS", "DEMTRANSFORMER_2", IStatus.WARNING);

  /**
   * @param {@code dtcProps} - the Diagnostic Trouble Code (UDS) properties of the container
   * 
   * @return A new {@link DemModelTransformerOperationStatus} instance
   */
  public static final DemModelTransformerOperationStatus FREEZE_FRAME_SHALL_EXISTS(String dtcProps){
    return new DemModelTransformerOperationStatus(CODE_FREEZE_FRAME_SHALL_EXISTS,  IStatus.WARNING, new Object[] { dtcProps }, false);
  }

  /**
   * The code of the UNABLE_TO_DETERMINE_DATA_SIZE status.
   */
  public static final String CODE_UNABLE_TO_DETERMINE_DATA_SIZE = OperationStatusRegistry.register(DemModelTransformerOperationStatus.class, "UNABLE_TO_DETERMINE_DATA_SIZE", "DEMTRANSFORMER_3", IStatus.WARNING);

  /**
   * @param {@code dataElement} - The data element name
   * 
   * @return A new {@link DemModelTransformerOperationStatus} instance
   */
  public static final DemModelTransformerOperationStatus UNABLE_TO_DETERMINE_DATA_SIZE(String dataElement){
    return new DemModelTransformerOperationStatus(CODE_UNABLE_TO_DETERMINE_DATA_SIZE,  IStatus.WARNING, new Object[] { dataElement }, false);
  }

  /**
   * The code of the DIAGNOSTIC_TROUBLE_CODE_UDS_IS_MISSING status.
   */
  public static final String CODE_DIAGNOSTIC_TROUBLE_CODE_UDS_IS_MISSING = OperationStatusRegistry.register(DemModelTransformerOperationStatus.class, "DIAGNOSTIC_TROUBLE_CODE_UDS_IS_MISSING", "DEMTRANSFORMER_7", IStatus.WARNING);

  /**
   * @param {@code diagnosticEvent} - Diagnostic Event Name
   * 
   * @return A new {@link DemModelTransformerOperationStatus} instance
   */
  public static final DemModelTransformerOperationStatus DIAGNOSTIC_TROUBLE_CODE_UDS_IS_MISSING(String diagnosticEvent){
    return new DemModelTransformerOperationStatus(CODE_DIAGNOSTIC_TROUBLE_CODE_UDS_IS_MISSING,  IStatus.WARNING, new Object[] { diagnosticEvent }, false);
  }

  /**
   * The code of the DEM_EVENT_SIGNIFICANCE status.
   */
  public static final String CODE_DEM_EVENT_SIGNIFICANCE = OperationStatusRegistry.register(DemModelTransformerOperationStatus.class, "DEM_EVENT_SIGNIFICANCE", "DEMTRANSFORMER_8", IStatus.WARNING);

  /**
   * @param {@code diagnosticEvent} - Diagnostic Event Name
   * 
   * @return A new {@link DemModelTransformerOperationStatus} instance
   */
  public static final DemModelTransformerOperationStatus DEM_EVENT_SIGNIFICANCE(String diagnosticEvent){
    return new DemModelTransformerOperationStatus(CODE_DEM_EVENT_SIGNIFICANCE,  IStatus.WARNING, new Object[] { diagnosticEvent }, false);
  }

  /**
   * The code of the DEM_EVENT_DESTINATION status.
   */
  public static final String CODE_DEM_EVENT_DESTINATION = OperationStatusRegistry.register(DemModelTransformerOperationStatus.class, "DEM_EVENT_DESTINATION", "DEMTRANSFORMER_9", IStatus.WARNING);

  /**
   * @param {@code diagnosticEvent} - Diagnostic Event Name
   * 
   * @return A new {@link DemModelTransformerOperationStatus} instance
   */
  public static final DemModelTransformerOperationStatus DEM_EVENT_DESTINATION(String diagnosticEvent){
    return new DemModelTransformerOperationStatus(CODE_DEM_EVENT_DESTINATION,  IStatus.WARNING, new Object[] { diagnosticEvent }, false);
  }

  /**
   * The code of the DEM_PROVIDER status.
   */
  public static final String CODE_DEM_PROVIDER = OperationStatusRegistry.register(DemModelTransformerOperationStatus.class, "DEM_PROVIDER", "DEMTRANSFORMER_10", IStatus.WARNING);

  /**
   * @param {@code dataClass} - The data element class (identifier, value...)
   * @param {@code dataProvider} - The provider containing this information
   * 
   * @return A new {@link DemModelTransformerOperationStatus} instance
   */
  public static final DemModelTransformerOperationStatus DEM_PROVIDER(String dataClass, String dataProvider){
    return new DemModelTransformerOperationStatus(CODE_DEM_PROVIDER,  IStatus.WARNING, new Object[] { dataClass, dataProvider }, false);
  }

  /**
   * The code of the UNABLE_TO_DETERMINE_DEM_CONTAINER status.
   */
  public static final String CODE_UNABLE_TO_DETERMINE_DEM_CONTAINER = OperationStatusRegistry.register(DemModelTransformerOperationStatus.class, "UNABLE_TO_DETERMINE_DEM_CONTAINER", "DEMTRANSFORMER_11", IStatus.WARNING);

  /**
   * @param {@code containerTypeName} - The container type name queried
   * @param {@code diagnosticTroubleCodeObd} - the Diagnostic Trouble Code (OBD) in which the container has assigned
   * 
   * @return A new {@link DemModelTransformerOperationStatus} instance
   */
  public static final DemModelTransformerOperationStatus UNABLE_TO_DETERMINE_DEM_CONTAINER(String containerTypeName, String diagnosticTroubleCodeObd){
    return new DemModelTransformerOperationStatus(CODE_UNABLE_TO_DETERMINE_DEM_CONTAINER,  IStatus.WARNING, new Object[] { containerTypeName, diagnosticTroubleCodeObd }, false);
  }

}
