/*
 * Defines three statuses for the ComM model transformer. Two are at severity 4 and concern PNC
 * identifiers, and one is at severity 2 and concerns signal length. Each is registered with
 * OperationStatusRegistry and built by a static factory method. Class loading registers the
 * resource bundle before the codes, and the nested factory rebuilds a status from a code by
 * reading its registered severity.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

public class ComMModelTransformerOperationStatus extends APIOperationStatus {

  /**
   * Each registered code is this prefix, an underscore and a number, such as COMMTRANSFORMER_2.
   */
  public static final String CODEPREFIX = "COMMTRANSFORMER";

  static {
    // This runs before the register calls below because static initializers run in textual order.
    // The key equals the string returned by getResourceBundleName.
    ResourceHandler.registerResourceBundle("ComMModelTransformerOperationStatus",
        "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
        ComMModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * The last argument differs by code: 4 for the two identifier codes and 2 for the signal length
   * code. Each static method below passes the same number for its code.
   */
  public static final String CODE_NO_VALID_PNC_IDENTIFIER_FOUND = OperationStatusRegistry
      .register(ComMModelTransformerOperationStatus.class, "NO_VALID_PNC_IDENTIFIER_FOUND",
          "COMMTRANSFORMER_1", 4);

  public static final String CODE_DUPLICATE_PNC_IDENTIFIERS_FOUND = OperationStatusRegistry
      .register(ComMModelTransformerOperationStatus.class, "DUPLICATE_PNC_IDENTIFIERS_FOUND",
          "COMMTRANSFORMER_2", 4);

  public static final String CODE_COM_SIGNAL_LENGTH_GREATER_THAN_PNC_VECTOR_LENGTH = OperationStatusRegistry
      .register(ComMModelTransformerOperationStatus.class, "COM_SIGNAL_LENGTH_GREATER_THAN_PNC_VECTOR_LENGTH",
          "COMMTRANSFORMER_3", 2);

  public static class ComMModelTransformerOperationStatusFactory
      implements IOperationStatusFactory<ComMModelTransformerOperationStatus> {

    /**
     * Uses the severity registered for the given code rather than a fixed value, since this class
     * mixes severities 4 and 2.
     */
    @Override
    public ComMModelTransformerOperationStatus newStatus(String code, Object[] parameters) {
      return new ComMModelTransformerOperationStatus(code, OperationStatusRegistry
          .getSeverity(ComMModelTransformerOperationStatus.class, code), parameters, false);
    }

    @Override
    public ComMModelTransformerOperationStatus newStatus(String code, Object[] parameters, Date time) {
      return new ComMModelTransformerOperationStatus(code, OperationStatusRegistry
          .getSeverity(ComMModelTransformerOperationStatus.class, code), parameters, false, time);
    }

    public Class<ComMModelTransformerOperationStatus> getOperationStatusClass() {
      return ComMModelTransformerOperationStatus.class;
    }
  }

  protected ComMModelTransformerOperationStatus(String code, int severity, Object[] parameters,
      boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }

  public ComMModelTransformerOperationStatus(String code, int severity, Object[] parameters,
      boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  public String getResourceBundleName() {
    return "ComMModelTransformerOperationStatus";
  }

  /**
   * This status takes no message arguments, so an empty parameter array is passed.
   */
  public static final ComMModelTransformerOperationStatus NO_VALID_PNC_IDENTIFIER_FOUND() {
    return new ComMModelTransformerOperationStatus(CODE_NO_VALID_PNC_IDENTIFIER_FOUND, 4, new Object[] {

        }, false);
  }
  
  public static final ComMModelTransformerOperationStatus DUPLICATE_PNC_IDENTIFIERS_FOUND() {
    return new ComMModelTransformerOperationStatus(CODE_DUPLICATE_PNC_IDENTIFIERS_FOUND, 4, new Object[] {

        }, false);
  }
  
  /**
   * The Long is stored in the array without unboxing, so a null bit size stays null there.
   * Severity 2 matches the registration of this code.
   */
  public static final ComMModelTransformerOperationStatus COM_SIGNAL_LENGTH_GREATER_THAN_PNC_VECTOR_LENGTH(String signalName, Long i3Signal_BitSize) {
    return new ComMModelTransformerOperationStatus(CODE_COM_SIGNAL_LENGTH_GREATER_THAN_PNC_VECTOR_LENGTH, 2, new Object[] {
        signalName, i3Signal_BitSize}, false);
  }
  
}
