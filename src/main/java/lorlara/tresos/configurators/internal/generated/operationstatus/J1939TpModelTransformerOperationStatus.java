package lorlara.tresos.configurators.internal.generated.operationstatus;

// Internal class. DO NOT EDIT !!!!

/**
 * Error messages of the model transformers.
 */
public class J1939TpModelTransformerOperationStatus extends lorlara.tresos.lib2.api.log.APIOperationStatus {

	// resource loading stuff
	static {
		lorlara.tresos.lib2.util.ResourceHandler.registerResourceBundle("J1939TpModelTransformerOperationStatus",
				"lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
				J1939TpModelTransformerOperationStatus.class.getClassLoader());
	}

	/**
	 * The prefix that all internal codes of this cluster share.
	 */
	public static final String CODEPREFIX = "J1939TPTRANSFORMER";

	/**
	 * registered internal code.
	 */
	public static final String CODE_TP_CFG_NO_CLUSTER = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(J1939TpModelTransformerOperationStatus.class, "TP_CFG_NO_CLUSTER", "J1939TPTRANSFORMER_1",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * Factory class for substitution purposes in the
	 * IOperationStatusService
	 */
	public static class J1939TpModelTransformerOperationStatusFactory
			implements lorlara.tresos.lib2.util.IOperationStatusFactory<J1939TpModelTransformerOperationStatus> {

		/**
		 * Factory method to create a new operation status.
		 * @param code the internal code
		 * @param params the parameters for message text insertions
		 */
		public J1939TpModelTransformerOperationStatus newStatus(String code, Object[] params) {
			return new J1939TpModelTransformerOperationStatus(code,
					lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.getSeverity(
							J1939TpModelTransformerOperationStatus.class, code), params, false);
		}

		/**
		 * Factory method to create a new operation status.
		 * @param code the internal code
		 * @param params the parameters for message text insertions
		 * @param timestamp the custom timestamp 
		 */
		public J1939TpModelTransformerOperationStatus newStatus(String code, Object[] params,
				java.util.Date timestamp) {
			return new J1939TpModelTransformerOperationStatus(code,
					lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.getSeverity(
							J1939TpModelTransformerOperationStatus.class, code), params, false, timestamp);
		}

		/**
		 * Get the Class of the created status.
		 */
		public Class<J1939TpModelTransformerOperationStatus> getOperationStatusClass() {
			return J1939TpModelTransformerOperationStatus.class;
		}
	}

	/**
	 * Create the status with params.
	 * @param severity
	 * @param internalCode
	 * @param parameters
	 * @param userStatus
	 */
	protected J1939TpModelTransformerOperationStatus(String internalCode, int severity, Object[] parameters,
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
	public J1939TpModelTransformerOperationStatus(String internalCode, int severity, Object[] parameters,
			boolean userStatus, java.util.Date timestamp) {
		super(internalCode, severity, parameters, userStatus, timestamp);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getResourceBundleName() {
		return "J1939TpModelTransformerOperationStatus";
	}

	/**
	 * No J1939Tp Cluster reference found for J1939TpCfg: %1$s
	 *
	 */
	public static final J1939TpModelTransformerOperationStatus TP_CFG_NO_CLUSTER(String tpCfg) {
		return new J1939TpModelTransformerOperationStatus(CODE_TP_CFG_NO_CLUSTER,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{tpCfg}, false);
	}
}
