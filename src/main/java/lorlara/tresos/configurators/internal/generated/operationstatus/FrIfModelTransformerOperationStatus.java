/*
 * Defines the statuses raised by the FlexRay interface model transformer. There are three codes: a
 * missing cluster, an already processed frame triggering, and a frame triggering with no channel
 * name. Class loading registers the resource bundle key and then the codes, in that order. Static
 * helpers create statuses with a fixed code, severity and parameter array. The nested factory
 * rebuilds a status from a code and raw parameters, using the severity registered for the code.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

public class FrIfModelTransformerOperationStatus extends APIOperationStatus {

  /**
   * Combined with suffixes "_3" to "_5", producing codes such as "FRIFTRANSFORMER_5".
   */
  public static final String CODEPREFIX = "FRIFTRANSFORMER";

  static {
    ResourceHandler.registerResourceBundle("FrIfModelTransformerOperationStatus",
      "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
      FrIfModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * FT_NO_CHANNEL_NAME is registered as ERROR, the only code in these classes with that severity;
   * the other two are WARNING.
   */
  public static final String CODE_NO_FR_CLUSTER = OperationStatusRegistry.register(FrIfModelTransformerOperationStatus.class, "NO_FR_CLUSTER", CODEPREFIX + "_3", IStatus.WARNING);
  public static final String CODE_FT_ALREADY_PROCESSED = OperationStatusRegistry.register(FrIfModelTransformerOperationStatus.class, "FT_ALREADY_PROCESSED", CODEPREFIX + "_4", IStatus.WARNING);
  public static final String CODE_FT_NO_CHANNEL_NAME = OperationStatusRegistry.register(FrIfModelTransformerOperationStatus.class, "FT_NO_CHANNEL_NAME", CODEPREFIX + "_5", IStatus.ERROR);

  /**
   * Passes the code to the registry lookup for this class to obtain the severity, and always
   * passes false for the user-status flag.
   */
  public static class FrIfModelTransformerOperationStatusFactory implements IOperationStatusFactory<FrIfModelTransformerOperationStatus> {
    public FrIfModelTransformerOperationStatus newStatus(String code, Object[] params) {
      return new FrIfModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(FrIfModelTransformerOperationStatus.class, code), params, false);
    }
    public FrIfModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {
      return new FrIfModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(FrIfModelTransformerOperationStatus.class, code), params, false, timestamp);
    }
    public Class<FrIfModelTransformerOperationStatus>getOperationStatusClass() {
      return FrIfModelTransformerOperationStatus.class;
    }
  }

  protected FrIfModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }

  public FrIfModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * Must match the key registered in the static block.
   */
  public String getResourceBundleName() {
    return "FrIfModelTransformerOperationStatus";
  }

  /**
   * Takes no arguments, so it passes an empty parameter array rather than null.
   */
  public static final FrIfModelTransformerOperationStatus NO_FR_CLUSTER() {
    return new FrIfModelTransformerOperationStatus(CODE_NO_FR_CLUSTER, IStatus.WARNING, new Object[] {}, false);
  }
  public static final FrIfModelTransformerOperationStatus FT_ALREADY_PROCESSED(String frameName, String frameNameOrig) {
    return new FrIfModelTransformerOperationStatus(CODE_FT_ALREADY_PROCESSED, IStatus.WARNING, new Object[] {frameName, frameNameOrig}, false);
  }
  /**
   * Uses ERROR here to match the registration of CODE_FT_NO_CHANNEL_NAME. The frame triggering
   * comes first in the array and the channel second.
   */
  public static final FrIfModelTransformerOperationStatus FT_NO_CHANNEL_NAME(String frameTriggering, String channel) {
    return new FrIfModelTransformerOperationStatus(CODE_FT_NO_CHANNEL_NAME, IStatus.ERROR, new Object[] {frameTriggering, channel}, false);
  }
}
