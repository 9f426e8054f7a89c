package lorlara.tresos.configurators.internal.generated.operationstatus;

// Internal class. DO NOT EDIT !!!!

/**
 * Error messages of the model transformers.
 */
public class J1939NmModelTransformerOperationStatus extends lorlara.tresos.lib2.api.log.APIOperationStatus {

	// resource loading stuff
	static {
		lorlara.tresos.lib2.util.ResourceHandler.registerResourceBundle("J1939NmModelTransformerOperationStatus",
				"lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
				J1939NmModelTransformerOperationStatus.class.getClassLoader());
	}

	/**
	 * The prefix that all internal codes of this cluster share.
	 */
	public static final String CODEPREFIX = "J1939NMTRANSFORMER";

	/**
	 * registered internal code.
	 */
	public static final String CODE_NO_VALID_CLUSTER_REF = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(J1939NmModelTransformerOperationStatus.class, "NO_VALID_CLUSTER_REF", "J1939NMTRANSFORMER_1",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * Factory class for substitution purposes in the
	 * IOperationStatusService
	 */
	public static class J1939NmModelTransformerOperationStatusFactory
			implements lorlara.tresos.lib2.util.IOperationStatusFactory<J1939NmModelTransformerOperationStatus> {

		/**
		 * Factory method to create a new operation status.
		 * @param code the internal code
		 * @param params the parameters for message text insertions
		 */
		public J1939NmModelTransformerOperationStatus newStatus(String code, Object[] params) {
			return new J1939NmModelTransformerOperationStatus(code,
					lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.getSeverity(
							J1939NmModelTransformerOperationStatus.class, code), params, false);
		}

		/**
		 * Factory method to create a new operation status.
		 * @param code the internal code
		 * @param params the parameters for message text insertions
		 * @param timestamp the custom timestamp 
		 */
		public J1939NmModelTransformerOperationStatus newStatus(String code, Object[] params,
				java.util.Date timestamp) {
			return new J1939NmModelTransformerOperationStatus(code,
					lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.getSeverity(
							J1939NmModelTransformerOperationStatus.class, code), params, false, timestamp);
		}

		/**
		 * Get the Class of the created status.
		 */
		public Class<J1939NmModelTransformerOperationStatus> getOperationStatusClass() {
			return J1939NmModelTransformerOperationStatus.class;
		}
	}

	/**
	 * Create the status with params.
	 * @param severity
	 * @param internalCode
	 * @param parameters
	 * @param userStatus
	 */
	protected J1939NmModelTransformerOperationStatus(String internalCode, int severity, Object[] parameters,
			boolean userStatus) {
		super(internalCode, severity, parameters, userStatus);
	}

	/**
	 * Create the status with params and custom timestamp.
	 * @param severity
	 * @param internalCode
	 * @param parameters
	 * @param userStatus
	 * @param timestamp custom timestamp 
	 */
	public J1939NmModelTransformerOperationStatus(String internalCode, int severity, Object[] parameters,
			boolean userStatus, java.util.Date timestamp) {
		super(internalCode, severity, parameters, userStatus, timestamp);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getResourceBundleName() {
		return "J1939NmModelTransformerOperationStatus";
	}

	/**
	 * No valid F_CLUSTER reference in %1$s
	 *
	 */
	public static final J1939NmModelTransformerOperationStatus NO_VALID_CLUSTER_REF(String name) {
		return new J1939NmModelTransformerOperationStatus(CODE_NO_VALID_CLUSTER_REF,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{name}, false);
	}
}
