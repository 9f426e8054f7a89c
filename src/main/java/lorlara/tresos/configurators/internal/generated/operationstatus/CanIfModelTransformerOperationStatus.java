/*
 * Defines the statuses a CAN interface model transformation reports, each under a registered code
 * with a fixed severity. Class initialization registers a resource bundle key and then each code
 * with its severity. The static factory methods then build a status from one of those codes plus
 * its message arguments. The nested factory rebuilds a status from a code string alone by reading
 * the severity stored at registration, so both paths give a code the same severity.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

public class CanIfModelTransformerOperationStatus extends APIOperationStatus {

	/**
	 * Each code string passed to the registry below starts with this prefix, followed by an
	 * underscore and a number.
	 */
	public static final String CODEPREFIX = "CANIFTRANSFORMER";
	
	public static final String CODE_NO_CAN_CLUSTER;
	public static final String CODE_NON_CAN_FT;
	public static final String CODE_DIFFERENT_STD_EXT_CANNM_PDUS;
	public static final String CODE_RANGE_EXCEEDED_NODES;
	public static final String CODE_RX_FAN_IN_STD_EXT_PDU;
	
	static {
		// Runs once when the class is initialized, before any static factory method can read the
		// CODE_ fields. The key given here is the one getResourceBundleName returns, which ties
		// statuses of this class to this registration.
		ResourceHandler.registerResourceBundle("CanIfModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", CanIfModelTransformerOperationStatus.class.getClassLoader());
		
		// Each call takes the class, a name matching a factory method, a code string and a
		// severity, and its result becomes the code the statuses carry. The severity given here
		// equals the literal the matching factory method passes (2, 4, 4, 2, 4), and the nested
		// factory reads it back from the registry, so changing one without the other makes the two
		// paths disagree.
		CODE_NO_CAN_CLUSTER = OperationStatusRegistry.register(CanIfModelTransformerOperationStatus.class, "NO_CAN_CLUSTER", "CANIFTRANSFORMER_2", 2);
		CODE_NON_CAN_FT = OperationStatusRegistry.register(CanIfModelTransformerOperationStatus.class, "NON_CAN_FT", "CANIFTRANSFORMER_7", 4);
		CODE_DIFFERENT_STD_EXT_CANNM_PDUS = OperationStatusRegistry.register(CanIfModelTransformerOperationStatus.class, "DIFFERENT_STD_EXT_CANNM_PDUS", "CANIFTRANSFORMER_8", 4);
		CODE_RANGE_EXCEEDED_NODES = OperationStatusRegistry.register(CanIfModelTransformerOperationStatus.class, "RANGE_EXCEEDED_NODES", "CANIFTRANSFORMER_10", 2);
		CODE_RX_FAN_IN_STD_EXT_PDU = OperationStatusRegistry.register(CanIfModelTransformerOperationStatus.class, "RX_FAN_IN_STD_EXT_PDU", "CANIFTRANSFORMER_11", 4);
	}
	
	/**
	 * Lets callers holding only a code and a parameter array rebuild a status; userStatus is fixed
	 * to false on both newStatus paths.
	 */
	public static class CanIfModelTransformerOperationStatusFactory implements IOperationStatusFactory<CanIfModelTransformerOperationStatus> {
		public CanIfModelTransformerOperationStatus newStatus(String code, Object[] params) {
			return new CanIfModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CanIfModelTransformerOperationStatus.class, code), params, false);
		}
		public CanIfModelTransformerOperationStatus newStatus(String code, Object[] params, java.util.Date timestamp) {
			return new CanIfModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CanIfModelTransformerOperationStatus.class, code), params, false, timestamp);
		}
		public Class<CanIfModelTransformerOperationStatus> getOperationStatusClass() {
			return CanIfModelTransformerOperationStatus.class;
		}
	}
	
	protected CanIfModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}
	
	public CanIfModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, java.util.Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}
	
	public String getResourceBundleName() {
		return "CanIfModelTransformerOperationStatus";
	}
	
	public static final CanIfModelTransformerOperationStatus NO_CAN_CLUSTER() {
		return new CanIfModelTransformerOperationStatus( CODE_NO_CAN_CLUSTER, 2, new Object[] {}, false);
	}

	public static final CanIfModelTransformerOperationStatus NON_CAN_FT(final String frmTrgName) {
		return new CanIfModelTransformerOperationStatus( CODE_NON_CAN_FT, 4, new Object[] { frmTrgName }, false);
	}

	public static final CanIfModelTransformerOperationStatus DIFFERENT_STD_EXT_CANNM_PDUS(final String ccName) {
		return new CanIfModelTransformerOperationStatus( CODE_DIFFERENT_STD_EXT_CANNM_PDUS, 4, new Object[] { ccName }, false);
	}

	/**
	 * Stores the range first and the cluster range second in the parameters array.
	 */
	public static final CanIfModelTransformerOperationStatus RANGE_EXCEEDED_NODES(final String range, final String rangeClst) {
		return new CanIfModelTransformerOperationStatus( CODE_RANGE_EXCEEDED_NODES, 2, new Object[] { range, rangeClst }, false);
	}

	/**
	 * Takes the PDU name and both CAN ID bounds as strings, kept in the order name, minimum,
	 * maximum.
	 */
	public static final CanIfModelTransformerOperationStatus RX_FAN_IN_STD_EXT_PDU(final String pduName, final String canIdMin, final String canIdMax) {
		return new CanIfModelTransformerOperationStatus( CODE_RX_FAN_IN_STD_EXT_PDU, 4, new Object[] { pduName, canIdMin, canIdMax }, false);
	}

}
