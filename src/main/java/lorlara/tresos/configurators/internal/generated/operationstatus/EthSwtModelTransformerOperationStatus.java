/*
 * Defines the warning statuses raised by the Ethernet switch model transformer. Each status is
 * identified by a code string registered with OperationStatusRegistry under this class. Loading
 * the class first registers a resource bundle key and then registers four codes. Callers build
 * statuses in one of two ways. The static helpers at the end fix the code, the WARNING severity
 * and the parameter array. The nested factory accepts any code with a raw parameter array and
 * looks the severity up in the registry. Every instance reports the bundle key that the static
 * block registered.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

public class EthSwtModelTransformerOperationStatus extends APIOperationStatus {

  /**
   * The prefix is joined with a numeric suffix to form each registered code, so CODEPREFIX + "_1"
   * gives "ETHSWTTRANSFORMER_1".
   */
  public static final String CODEPREFIX = "ETHSWTTRANSFORMER";

  static {
    // Java runs static initializers in textual order, so this registration happens before any
    // register call below. The key passed here is the string getResourceBundleName returns. The
    // base name is the same one the other status classes in this package use; only the key
    // differs.
    ResourceHandler.registerResourceBundle("EthSwtModelTransformerOperationStatus",
      "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
      EthSwtModelTransformerOperationStatus.class.getClassLoader());
  }

  /**
   * Each constant holds whatever register returns for the name, code and severity. All four codes
   * are registered as WARNING, which matches the severity the helper methods pass explicitly.
   */
  public static final String CODE_VLAN_FW_NO_VLAN_ID_FOUND = OperationStatusRegistry.register(EthSwtModelTransformerOperationStatus.class, "VLAN_FW_NO_VLAN_ID_FOUND", CODEPREFIX + "_1", IStatus.WARNING);
  public static final String CODE_VLAN_FW_VLAN_ID_FOUND_MULTIPLE_TIMES = OperationStatusRegistry.register(EthSwtModelTransformerOperationStatus.class, "VLAN_FW_VLAN_ID_FOUND_MULTIPLE_TIMES", CODEPREFIX + "_2", IStatus.WARNING);
  public static final String CODE_INVALID_PRECONFIGURED_MAC = OperationStatusRegistry.register(EthSwtModelTransformerOperationStatus.class, "INVALID_PRECONFIGURED_MAC", CODEPREFIX + "_3", IStatus.WARNING);
  public static final String CODE_FIFO_TRAFFIC_CLASS_FOUND_MULTIPLE_TIMES = OperationStatusRegistry.register(EthSwtModelTransformerOperationStatus.class, "FIFO_TRAFFIC_CLASS_FOUND_MULTIPLE_TIMES", CODEPREFIX + "_4", IStatus.WARNING);

  /**
   * Rebuilds statuses from a code and a raw parameter array. It takes the severity from the
   * registry entry for this class rather than from the caller, and it always passes false for the
   * user-status flag.
   */
  public static class EthSwtModelTransformerOperationStatusFactory implements IOperationStatusFactory<EthSwtModelTransformerOperationStatus> {
    public EthSwtModelTransformerOperationStatus newStatus(String code, Object[] params) {
      return new EthSwtModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(EthSwtModelTransformerOperationStatus.class, code), params, false);
    }
    public EthSwtModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {
      return new EthSwtModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(EthSwtModelTransformerOperationStatus.class, code), params, false, timestamp);
    }
    public Class<EthSwtModelTransformerOperationStatus>getOperationStatusClass() {
      return EthSwtModelTransformerOperationStatus.class;
    }
  }

  /**
   * Protected, but still reachable from the nested factory and the static helpers. The public
   * overload also carries a timestamp.
   */
  protected EthSwtModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
    super(code, severity, parameters, userStatus);
  }

  public EthSwtModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
    super(code, severity, parameters, userStatus, timestamp);
  }

  /**
   * Must stay equal to the key registered in the static block, because that key is what links
   * instances to the registered bundle.
   */
  public String getResourceBundleName() {
    return "EthSwtModelTransformerOperationStatus";
  }

  /**
   * Each helper fixes its code and its severity, and packs its arguments into the parameter array
   * in declaration order.
   */
  public static final EthSwtModelTransformerOperationStatus VLAN_FW_NO_VLAN_ID_FOUND(String vlanMbEntry) {
    return new EthSwtModelTransformerOperationStatus(CODE_VLAN_FW_NO_VLAN_ID_FOUND, IStatus.WARNING, new Object[] {vlanMbEntry}, false);
  }
  public static final EthSwtModelTransformerOperationStatus VLAN_FW_VLAN_ID_FOUND_MULTIPLE_TIMES(long vlanId, String vlanMbEntry) {
    // The long VLAN id is boxed into a Long because the parameter array holds objects. The array
    // order is the id, then the entry text.
    return new EthSwtModelTransformerOperationStatus(CODE_VLAN_FW_VLAN_ID_FOUND_MULTIPLE_TIMES, IStatus.WARNING, new Object[] {new Long(vlanId), vlanMbEntry}, false);
  }
  public static final EthSwtModelTransformerOperationStatus INVALID_PRECONFIGURED_MAC(String macAddress, String macAddressParamList) {
    return new EthSwtModelTransformerOperationStatus(CODE_INVALID_PRECONFIGURED_MAC, IStatus.WARNING, new Object[] {macAddress, macAddressParamList}, false);
  }
  /**
   * The array order is the traffic class first, then the FIFO path.
   */
  public static final EthSwtModelTransformerOperationStatus FIFO_TRAFFIC_CLASS_FOUND_MULTIPLE_TIMES(long trafficClass, String fifoPath) {
    return new EthSwtModelTransformerOperationStatus(CODE_FIFO_TRAFFIC_CLASS_FOUND_MULTIPLE_TIMES, IStatus.WARNING, new Object[] {new Long(trafficClass), fifoPath}, false);
  }
}
