/*
 * Defines the statuses a CanTp model transformation reports: inconsistent connections for an SDU,
 * several receivers without multicast for an SDU, and a connection without an SDU on a channel.
 * Class initialization registers the bundle key and the three codes, all with severity 2. The
 * named factory methods pass that same literal, and the nested factory reads it back from the
 * registry by code, so both paths produce equal statuses for a code.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

public class CanTpModelTransformerOperationStatus extends APIOperationStatus {

	public static final String CODEPREFIX = "CANTPTRANSFORMER";
	
	public static final String CODE_WARNING_INCONSISTENT_CONNECTIONS;
	public static final String CODE_MULTIPLE_RECEIVERS_BUT_NO_MULTICAST;
	public static final String CODE_CONNECTION_NO_SDU;
	
	static {
		// Registers this key before the codes. The CODE_ fields are final, so they are set exactly
		// once here, before any static factory method can use them.
		ResourceHandler.registerResourceBundle("CanTpModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", CanTpModelTransformerOperationStatus.class.getClassLoader());
		
		// The numeric suffixes run from 1 to 3 here; the severity literal 2 is repeated in the
		// named factory methods below and must match.
		CODE_WARNING_INCONSISTENT_CONNECTIONS = OperationStatusRegistry.register(CanTpModelTransformerOperationStatus.class, "WARNING_INCONSISTENT_CONNECTIONS", "CANTPTRANSFORMER_1", 2);
		CODE_MULTIPLE_RECEIVERS_BUT_NO_MULTICAST = OperationStatusRegistry.register(CanTpModelTransformerOperationStatus.class, "MULTIPLE_RECEIVERS_BUT_NO_MULTICAST", "CANTPTRANSFORMER_2", 2);
		CODE_CONNECTION_NO_SDU = OperationStatusRegistry.register(CanTpModelTransformerOperationStatus.class, "CONNECTION_NO_SDU", "CANTPTRANSFORMER_3", 2);
	}
	
	public static class CanTpModelTransformerOperationStatusFactory implements IOperationStatusFactory<CanTpModelTransformerOperationStatus> {
		public CanTpModelTransformerOperationStatus newStatus(String code, Object[] params) {
			return new CanTpModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CanTpModelTransformerOperationStatus.class, code), params, false);
		}
		public CanTpModelTransformerOperationStatus newStatus(String code, Object[] params, java.util.Date timestamp) {
			return new CanTpModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CanTpModelTransformerOperationStatus.class, code), params, false, timestamp);
		}
		public Class<CanTpModelTransformerOperationStatus> getOperationStatusClass() {
			return CanTpModelTransformerOperationStatus.class;
		}
	}
	
	protected CanTpModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}
	
	public CanTpModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, java.util.Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}
	
	/**
	 * Returns the key used in the static registration, linking each status of this class to the
	 * shared OperationStatus bundle base name.
	 */
	public String getResourceBundleName() {
		return "CanTpModelTransformerOperationStatus";
	}
	
	public static final CanTpModelTransformerOperationStatus WARNING_INCONSISTENT_CONNECTIONS(final String sdu) {
		return new CanTpModelTransformerOperationStatus( CODE_WARNING_INCONSISTENT_CONNECTIONS, 2, new Object[] { sdu }, false);
	}

	public static final CanTpModelTransformerOperationStatus MULTIPLE_RECEIVERS_BUT_NO_MULTICAST(final String sdu) {
		return new CanTpModelTransformerOperationStatus( CODE_MULTIPLE_RECEIVERS_BUT_NO_MULTICAST, 2, new Object[] { sdu }, false);
	}

	/**
	 * Reports the CanTp channel name as the only message argument.
	 */
	public static final CanTpModelTransformerOperationStatus CONNECTION_NO_SDU(final String canTpChannel) {
		return new CanTpModelTransformerOperationStatus( CODE_CONNECTION_NO_SDU, 2, new Object[] { canTpChannel }, false);
	}

}
