package lorlara.tresos.configurators.internal.generated.operationstatus;

// Internal class. DO NOT EDIT !!!!

/**
 * Warning or Error messages of the Collectors.
 */
public class InternalCollectorOperationStatus extends lorlara.tresos.lib2.api.log.APIOperationStatus {

	// resource loading stuff
	static {
		lorlara.tresos.lib2.util.ResourceHandler.registerResourceBundle("InternalCollectorOperationStatus",
				"lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
				InternalCollectorOperationStatus.class.getClassLoader());
	}

	/**
	 * The prefix that all internal codes of this cluster share.
	 */
	public static final String CODEPREFIX = "CONFIGURATOR_COLLECTOR";

	/**
	 * registered internal code.
	 */
	public static final String CODE_FRAME_TRIGGERING_NO_FRAME = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "FRAME_TRIGGERING_NO_FRAME", "CONFIGURATOR_COLLECTOR_4",
					org.eclipse.core.runtime.IStatus.ERROR);

	/**
	 * registered internal code.
	 */
	public static final String CODE_SAME_SIG_MULTIPLY_ASSIGNED = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "SAME_SIG_MULTIPLY_ASSIGNED", "CONFIGURATOR_COLLECTOR_5",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_INIT_VAL_TOO_LONG = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "INIT_VAL_TOO_LONG", "CONFIGURATOR_COLLECTOR_6",
					org.eclipse.core.runtime.IStatus.ERROR);

	/**
	 * registered internal code.
	 */
	public static final String CODE_INIT_VAL_INVALID_CHAR = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "INIT_VAL_INVALID_CHAR", "CONFIGURATOR_COLLECTOR_7",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_WARNING_INCONSISTENT_NM_ADDRESS =
			lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.register(InternalCollectorOperationStatus.class,
					"WARNING_INCONSISTENT_NM_ADDRESS", "CONFIGURATOR_COLLECTOR_9",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_PDUMAPPING_NO_SIG_DEFINED = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "PDUMAPPING_NO_SIG_DEFINED", "CONFIGURATOR_COLLECTOR_10",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_INVALID_REV_SDU_DIR = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "INVALID_REV_SDU_DIR", "CONFIGURATOR_COLLECTOR_12",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_MUX_PART_NO_PDU = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.register(
			InternalCollectorOperationStatus.class, "MUX_PART_NO_PDU", "CONFIGURATOR_COLLECTOR_13",
			org.eclipse.core.runtime.IStatus.ERROR);

	public static final String CODE_PDU_REFERENCED_BY_MULTIPLE_DPAS = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "PDU_REFERENCED_BY_MULTIPLE_DPAS",
					"CONFIGURATOR_COLLECTOR_14", org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_INVALID_CHAR = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.register(
			InternalCollectorOperationStatus.class, "INVALID_CHAR", "CONFIGURATOR_COLLECTOR_15",
			org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_TWO_USER_DATA_PDUS_FOUND = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "TWO_USER_DATA_PDUS_FOUND",
					"CONFIGURATOR_COLLECTOR_16", org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_COULD_NOT_DETERMINE_NON_USER_DATA_LENGTH =
			lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.register(InternalCollectorOperationStatus.class,
					"COULD_NOT_DETERMINE_NON_USER_DATA_LENGTH", "CONFIGURATOR_COLLECTOR_18",
					org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_WARNING_TX_NM_PDUS_FANOUT =
			lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.register(InternalCollectorOperationStatus.class,
					"WARNING_TX_NM_PDUS_FANOUT", "CONFIGURATOR_COLLECTOR_19", org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * registered internal code.
	 */
	public static final String CODE_CONTAINED_PDU_MULTIPLE_CONTAINER_PDUS =
			lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.register(InternalCollectorOperationStatus.class,
					"CONTAINED_PDU_MULTIPLE_CONTAINER_PDUS", "CONFIGURATOR_COLLECTOR_21",
					org.eclipse.core.runtime.IStatus.ERROR);

	/**
	 * registered internal code.
	 */
	public static final String CODE_PDU_TO_FRAME_MAPPING_NO_VALID_PDU_REF = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "PDU_TO_FRAME_MAPPING_NO_VALID_PDU_REF",
					"CONFIGURATOR_COLLECTOR_22", org.eclipse.core.runtime.IStatus.ERROR);

	/**
	 * registered internal code.
	 */
	public static final String CODE_SERVICE_KEY_NOT_UNIQUE = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(InternalCollectorOperationStatus.class, "SERVICE_KEY_NOT_UNIQUE", "CONFIGURATOR_COLLECTOR_23",
					org.eclipse.core.runtime.IStatus.ERROR);

	public static final String CODE_UNKNOWN_SDU_DIR = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.register(
			InternalCollectorOperationStatus.class, "UNKNOWN_SDU_DIR", "CONFIGURATOR_COLLECTOR_24",
			org.eclipse.core.runtime.IStatus.WARNING);

	/**
	 * Factory class for substitution purposes in the
	 * IOperationStatusService
	 */
	public static class InternalCollectorOperationStatusFactory
			implements lorlara.tresos.lib2.util.IOperationStatusFactory<InternalCollectorOperationStatus> {

		/**
		 * Factory method to create a new operation status.
		 * @param code the internal code
		 * @param params the parameters for message text insertions
		 */
		public InternalCollectorOperationStatus newStatus(String code, Object[] params) {
			return new InternalCollectorOperationStatus(code,
					lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.getSeverity(
							InternalCollectorOperationStatus.class, code), params, false);
		}

		/**
		 * Factory method to create a new operation status.
		 * @param code the internal code
		 * @param params the parameters for message text insertions
		 * @param timestamp the custom timestamp 
		 */
		public InternalCollectorOperationStatus newStatus(String code, Object[] params,
				java.util.Date timestamp) {
			return new InternalCollectorOperationStatus(code,
					lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry.getSeverity(
							InternalCollectorOperationStatus.class, code), params, false, timestamp);
		}

		/**
		 * Get the Class of the created status.
		 */
		public Class<InternalCollectorOperationStatus> getOperationStatusClass() {
			return InternalCollectorOperationStatus.class;
		}
	}

	/**
	 * Create the status with params.
	 * @param severity
	 * @param internalCode
	 * @param parameters
	 * @param userStatus
	 */
	protected InternalCollectorOperationStatus(String internalCode, int severity, Object[] parameters,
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
	public InternalCollectorOperationStatus(String internalCode, int severity, Object[] parameters,
			boolean userStatus, java.util.Date timestamp) {
		super(internalCode, severity, parameters, userStatus, timestamp);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getResourceBundleName() {
		return "InternalCollectorOperationStatus";
	}

	/**
	 * Could not set framereference for frame: %1$s
	 *
	 */
	public static final InternalCollectorOperationStatus FRAME_TRIGGERING_NO_FRAME(String frameName) {
		return new InternalCollectorOperationStatus(CODE_FRAME_TRIGGERING_NO_FRAME,
				org.eclipse.core.runtime.IStatus.ERROR, new Object[]{frameName}, false);
	}

	/**
	 * Signal %1$s is assigned multiple times to: %2$s
	 *
	 */
	public static final InternalCollectorOperationStatus SAME_SIG_MULTIPLY_ASSIGNED(String signalName,
			String frameName) {
		return new InternalCollectorOperationStatus(CODE_SAME_SIG_MULTIPLY_ASSIGNED,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{signalName, frameName}, false);
	}

	/**
	 * Invalid initial value for signal: %1$s: Value exceeds max. length: %2$s.
	 *
	 */
	public static final InternalCollectorOperationStatus INIT_VAL_TOO_LONG(String initVal) {
		return new InternalCollectorOperationStatus(CODE_INIT_VAL_TOO_LONG, org.eclipse.core.runtime.IStatus.ERROR,
				new Object[]{initVal}, false);
	}

	/**
	 * Invalid initial value for signal: %1$s: Value contains invalid character: %2$s
	 *
	 */
	public static final InternalCollectorOperationStatus INIT_VAL_INVALID_CHAR(String initVal) {
		return new InternalCollectorOperationStatus(CODE_INIT_VAL_INVALID_CHAR,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{initVal}, false);
	}

	/**
	 * Network-Management address is not allocated in ECU: %1$s at cluster: %2$s with address: %3$s
	 *
	 */
	public static final InternalCollectorOperationStatus WARNING_INCONSISTENT_NM_ADDRESS(String ecuName,
			String clusterName, long nmAddress) {
		return new InternalCollectorOperationStatus(CODE_WARNING_INCONSISTENT_NM_ADDRESS,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{ecuName, clusterName, new Long(nmAddress)},
				false);
	}

	/**
	 * Missing ISignal definition in PDU mapping: %1$s
	 *
	 */
	public static final InternalCollectorOperationStatus PDUMAPPING_NO_SIG_DEFINED(String pduMappingName) {
		return new InternalCollectorOperationStatus(CODE_PDUMAPPING_NO_SIG_DEFINED,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{pduMappingName}, false);
	}

	/**
	 * Invalid communication direction of ISignal in receivable SDU group.
	 *
	 */
	public static final InternalCollectorOperationStatus INVALID_REV_SDU_DIR() {
		return new InternalCollectorOperationStatus(CODE_INVALID_REV_SDU_DIR,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{}, false);
	}

	/**
	 * Multiplexed ISignal Part: %1$s is not connected to an Pdu.
	 *
	 */
	public static final InternalCollectorOperationStatus MUX_PART_NO_PDU(String multPart) {
		return new InternalCollectorOperationStatus(CODE_MUX_PART_NO_PDU, org.eclipse.core.runtime.IStatus.ERROR,
				new Object[]{multPart}, false);
	}

	/**
	 * Pdu is not allowed to be referenced by multiple DiagnosticPowerAccess blocks.
	 * The transformation for this objects is skipped: %1$s
	 *
	 */
	public static final InternalCollectorOperationStatus PDU_REFERENCED_BY_MULTIPLE_DPAS(String selfName) {
		return new InternalCollectorOperationStatus(CODE_PDU_REFERENCED_BY_MULTIPLE_DPAS,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{selfName}, false);
	}

	/**
	 * Invalid value for %1$s: %2$s
	 *
	 */
	public static final InternalCollectorOperationStatus INVALID_CHAR(String param, String contextName, String val) {
		return new InternalCollectorOperationStatus(CODE_INVALID_CHAR, org.eclipse.core.runtime.IStatus.WARNING,
				new Object[]{param, contextName, val}, false);
	}

	/**
	 * More than one UserData ISignals.pdu1: %1$s pdu2: %2$s
	 *
	 */
	public static final InternalCollectorOperationStatus TWO_USER_DATA_PDUS_FOUND(String ipdu1, String ipdu2) {
		return new InternalCollectorOperationStatus(CODE_TWO_USER_DATA_PDUS_FOUND,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{ipdu1, ipdu2}, false);
	}

	/**
	 * could not determine non UserData length at ECU: %1$s
	 *
	 */
	public static final InternalCollectorOperationStatus COULD_NOT_DETERMINE_NON_USER_DATA_LENGTH(String ecuName) {
		return new InternalCollectorOperationStatus(CODE_COULD_NOT_DETERMINE_NON_USER_DATA_LENGTH,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{ecuName}, false);
	}

	/**
	 * To few transmission Pdus (split Pdu) in NmPdu.
	 * Splitting of pdu: %1$s is skipped
	 *
	 */
	public static final InternalCollectorOperationStatus WARNING_TX_NM_PDUS_FANOUT(String nmPduName) {
		return new InternalCollectorOperationStatus(CODE_WARNING_TX_NM_PDUS_FANOUT,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{nmPduName}, false);
	}

	/**
	 * ContainedPdu: %1$s is contained in multiple ContainerPdus. ContainerPdu1: %2$s ContainerPdu2: %3$s
	 *
	 */
	public static final InternalCollectorOperationStatus CONTAINED_PDU_MULTIPLE_CONTAINER_PDUS(String containedPdu,
			String containerPdu1, String containerPdu2) {
		return new InternalCollectorOperationStatus(CODE_CONTAINED_PDU_MULTIPLE_CONTAINER_PDUS,
				org.eclipse.core.runtime.IStatus.ERROR,
				new Object[]{containedPdu, containerPdu1, containerPdu2}, false);
	}

	public static final InternalCollectorOperationStatus PDU_TO_FRAME_MAPPING_NO_VALID_PDU_REF(String ptofMappingRef) {
		return new InternalCollectorOperationStatus(CODE_PDU_TO_FRAME_MAPPING_NO_VALID_PDU_REF,
				org.eclipse.core.runtime.IStatus.ERROR, new Object[]{ptofMappingRef}, false);
	}

	public static final InternalCollectorOperationStatus SERVICE_KEY_NOT_UNIQUE(String thisServiceContextName,
			String otherServiceContextName, long serviceId, long instanceId, long majorVersion) {
		return new InternalCollectorOperationStatus(CODE_SERVICE_KEY_NOT_UNIQUE,
				org.eclipse.core.runtime.IStatus.ERROR,
				new Object[]{thisServiceContextName, otherServiceContextName, new Long(serviceId), new Long(instanceId),
						new Long(majorVersion)}, false);
	}

	/**
	 * Could not determine the customer  side of PDU: %1$s in physicalChannel %2$s
	 *
	 */
	public static final InternalCollectorOperationStatus UNKNOWN_SDU_DIR(String pduName,
			String physicalChannelName) {
		return new InternalCollectorOperationStatus(CODE_UNKNOWN_SDU_DIR,
				org.eclipse.core.runtime.IStatus.WARNING, new Object[]{pduName, physicalChannelName}, false);
	}
}
