package lorlara.tresos.configurators.internal.generated.operationstatus;

// Internal class. DO NOT EDIT !!!!

/**
 * Missing parameters in input model.
 */
public class InternalModelTransformerOperationStatus extends lorlara.tresos.lib2.api.log.APIOperationStatus {

	// resource loading stuff
	static {
		lorlara.tresos.lib2.util.ResourceHandler.registerResourceBundle("InternalModelTransformerOperationStatus",
				"lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
				InternalModelTransformerOperationStatus.class.getClassLoader());
	}

	/**
	 * The prefix that all internal codes of this cluster share.
	 */
	public static final String CODEPREFIX = "CONFIGURATOR_INTERNAL";

	/**
	 * registered internal code.
	 */
	public static final String CODE_INVALID_MAPPING = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalModelTransformerOperationStatus.class, "INVALID_MAPPING", "CONFIGURATOR_INTERNAL_7",
					org.eclipse.core.runtime.IStatus.ERROR);

	/**
	 * registered internal code.
	 */
	public static final String CODE_INVALID_PARAMETER = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalModelTransformerOperationStatus.class, "INVALID_PARAMETER", "CONFIGURATOR_INTERNAL_9",
					org.eclipse.core.runtime.IStatus.ERROR);

	/**
	 * registered internal code.
	 */
	public static final String CODE_INCONSISTENT_PARAMETER =
			lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.register(
					InternalModelTransformerOperationStatus.class, "INCONSISTENT_PARAMETER", "CONFIGURATOR_INTERNAL_10",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_NO_SOURCE_OBJECT_FOUND = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalModelTransformerOperationStatus.class, "NO_SOURCE_OBJECT_FOUND", "CONFIGURATOR_INTERNAL_11",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * Factory class for substitution purposes in the
	 * IOperationStatusService
	 */
	public static class InternalModelTransformerOperationStatusFactory
			implements lorlara.tresos.lib2.util.IOperationStatusFactory<InternalModelTransformerOperationStatus> {

		/**
		 * Factory method to create a new operation status.
		 * @param code the internal code
		 * @param params the parameters for message text insertions
		 */
		public InternalModelTransformerOperationStatus newStatus(String code, Object[] params) {
			return new InternalModelTransformerOperationStatus(code,
					lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.getSeverity(
							InternalModelTransformerOperationStatus.class, code), params, false);
		}

		/**
		 * Factory method to create a new operation status.
		 * @param code the internal code
		 * @param params the parameters for message text insertions
		 * @param timestamp the custom timestamp 
		 */
		public InternalModelTransformerOperationStatus newStatus(String code, Object[] params,
				java.util.Date timestamp) {
			return new InternalModelTransformerOperationStatus(code,
					lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.getSeverity(
							InternalModelTransformerOperationStatus.class, code), params, false, timestamp);
		}

		/**
		 * Get the Class of the created status.
		 */
		public Class<InternalModelTransformerOperationStatus> getOperationStatusClass() {
			return InternalModelTransformerOperationStatus.class;
		}
	}

	/**
	 * Create the status with params.
	 * @param severity
	 * @param internalCode
	 * @param parameters
	 * @param userStatus
	 */
	protected InternalModelTransformerOperationStatus(String internalCode, int severity, Object[] parameters,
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
	public InternalModelTransformerOperationStatus(String internalCode, int severity, Object[] parameters,
			boolean userStatus, java.util.Date timestamp) {
		super(internalCode, severity, parameters, userStatus, timestamp);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getResourceBundleName() {
		return "InternalModelTransformerOperationStatus";
	}

	/**
	 * No Mapping for %1$s found at AR node %2$s
	 *
	 */
	public static final InternalModelTransformerOperationStatus INVALID_MAPPING(String parameter,
			String containerPath) {
		return new InternalModelTransformerOperationStatus(CODE_INVALID_MAPPING,
				org.eclipse.core.runtime.IStatus.ERROR, new Object[]{parameter, containerPath}, false);
	}

	/**
	 * Parameter %1$s not available in mapping class: %2$s
	 *
	 */
	public static final InternalModelTransformerOperationStatus INVALID_PARAMETER(String parameter,
			String mappingClass) {
		return new InternalModelTransformerOperationStatus(CODE_INVALID_PARAMETER,
				org.eclipse.core.runtime.IStatus.ERROR, new Object[]{parameter, mappingClass}, false);
	}

	/**
	 * Inconsistency between model values and mapping specification.
	 * Parameter %1$s interpreted as: %2$s
	 *
	 */
	public static final InternalModelTransformerOperationStatus INCONSISTENT_PARAMETER(String parameter,
			String mappingClass) {
		return new InternalModelTransformerOperationStatus(CODE_INCONSISTENT_PARAMETER,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{parameter, mappingClass}, false);
	}

	/**
	 * There was no %1$s object for the given containerpath %2$s, or the containerpath does not exist.
	 *
	 */
	public static final InternalModelTransformerOperationStatus NO_SOURCE_OBJECT_FOUND(String objecttypename,
			String containerpath) {
		return new InternalModelTransformerOperationStatus(CODE_NO_SOURCE_OBJECT_FOUND,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{objecttypename, containerpath},
				false);
	}
}
