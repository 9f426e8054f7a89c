package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

/**
 * Configurator specific operation status implementation.
 * 
 * <p>This class collects operation states/messages that are specific
 * to this configurator.
 * 
 * 
 */

public class CommonModelTransformerOperationStatus extends APIOperationStatus {

	public static final String CODEPREFIX = "CMTC";
	
	static {
		ResourceHandler.registerResourceBundle("CommonModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", CommonModelTransformerOperationStatus.class.getClassLoader());
	}


	/**
	 * Message code for message id:
	 * TRESOSDB_VERSION_NOT_SUPPORTED
	 */	
	public static final String CODE_TRESOSDB_VERSION_NOT_SUPPORTED = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "TRESOSDB_VERSION_NOT_SUPPORTED", CODEPREFIX + "_" + 1, 4);

	/**
	 * Message code for message id:
	 * INVALID_PLUGIN_XML_PARAM
	 */	
	public static final String CODE_INVALID_PLUGIN_XML_PARAM = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "INVALID_PLUGIN_XML_PARAM", CODEPREFIX + "_" + 2, 4);

	/**
	 * Message code for message id:
	 * CANNOT_RETRIEVE_MODULE
	 */	
	public static final String CODE_CANNOT_RETRIEVE_MODULE = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "CANNOT_RETRIEVE_MODULE", CODEPREFIX + "_" + 3, 4);

	/**
	 * Message code for message id:
	 * UNUSEDBITPATTERN_EXCEEDS_RANGE
	 */	
	public static final String CODE_UNUSEDBITPATTERN_EXCEEDS_RANGE = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "UNUSEDBITPATTERN_EXCEEDS_RANGE", CODEPREFIX + "_" + 4, 2);

	/**
	 * Message code for message id:
	 * COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL
	 */	
	public static final String CODE_COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL", CODEPREFIX + "_" + 5, 2);

	/**
	 * Message code for message id:
	 * WARNING_PDUS_OF_CHANNEL
	 */	
	public static final String CODE_WARNING_PDUS_OF_CHANNEL = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "WARNING_PDUS_OF_CHANNEL", CODEPREFIX + "_" + 6, 2);

	/**
	 * Message code for message id:
	 * COULD_NOT_SET_PARAMETER
	 */	
	public static final String CODE_COULD_NOT_SET_PARAMETER = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "COULD_NOT_SET_PARAMETER", CODEPREFIX + "_" + 7, 1);

	/**
	 * Message code for message id:
	 * NOTHING_TO_IMPORT
	 */	
	public static final String CODE_NOTHING_TO_IMPORT = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "NOTHING_TO_IMPORT", CODEPREFIX + "_" + 8, 2);

	/**
	 * Message code for message id:
	 * INCONSISTENT_NM_USER_DATA_LENGTH
	 */	
	public static final String CODE_INCONSISTENT_NM_USER_DATA_LENGTH = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "INCONSISTENT_NM_USER_DATA_LENGTH", CODEPREFIX + "_" + 9, 2);

	/**
	 * Message code for message id:
	 * COULD_NOT_SET_PARAMETER_MULTI
	 */	
	public static final String CODE_COULD_NOT_SET_PARAMETER_MULTI = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "COULD_NOT_SET_PARAMETER_MULTI", CODEPREFIX + "_" + 10, 1);

	/**
	 * Message code for message id:
	 * CANNOT_EXPORT_COMM_PNCS
	 */	
	public static final String CODE_CANNOT_EXPORT_COMM_PNCS = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "CANNOT_EXPORT_COMM_PNCS", CODEPREFIX + "_" + 11, 2);

	/**
	 * Message code for message id:
	 * PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE
	 */	
	public static final String CODE_PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE", CODEPREFIX + "_" + 12, 4);

	/**
	 * Message code for message id:
	 * INVALID_VALUE
	 */	
	public static final String CODE_INVALID_VALUE = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "INVALID_VALUE", CODEPREFIX + "_" + 13, 2);

	/**
	 * Message code for message id:
	 * SYSTEM_CONFIG_INVALID
	 */	
	public static final String CODE_SYSTEM_CONFIG_INVALID = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "SYSTEM_CONFIG_INVALID", CODEPREFIX + "_" + 14, 4);

	/**
	 * Message code for message id:
	 * NO_ECU_INSTANCE_DEFINED
	 */	
	public static final String CODE_NO_ECU_INSTANCE_DEFINED = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "NO_ECU_INSTANCE_DEFINED", CODEPREFIX + "_" + 15, 4);

	/**
	 * Message code for message id:
	 * COULD_NOT_PARSE_CUSTOM_PARAMETER
	 */	
	public static final String CODE_COULD_NOT_PARSE_CUSTOM_PARAMETER = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "COULD_NOT_PARSE_CUSTOM_PARAMETER", CODEPREFIX + "_" + 16, 2);

	/**
	 * Message code for message id:
	 * UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN
	 */	
	public static final String CODE_UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN", CODEPREFIX + "_" + 17, 2);

	/**
	 * Message code for message id:
	 * KEYLEN_NOT_DIVISIBLE_BY_EIGHT
	 */	
	public static final String CODE_KEYLEN_NOT_DIVISIBLE_BY_EIGHT = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "KEYLEN_NOT_DIVISIBLE_BY_EIGHT", CODEPREFIX + "_" + 18, 2);

	/**
	 * Message code for message id:
	 * TP_CONNECTION_WITHOUT_SDU
	 */	
	public static final String CODE_TP_CONNECTION_WITHOUT_SDU = OperationStatusRegistry.register(CommonModelTransformerOperationStatus.class, "TP_CONNECTION_WITHOUT_SDU", CODEPREFIX + "_" + 19, 2);

	
	/**
	 * Helper class for creating new status instances for
	 * {@link lorlara.tresos.lib2.util.OperationStatusFactory}.
	 * 
	 */
	public static class CommonModelTransformerOperationStatusFactory implements IOperationStatusFactory<CommonModelTransformerOperationStatus> {
		public CommonModelTransformerOperationStatus newStatus(String code, Object[] params) {
			return new CommonModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CommonModelTransformerOperationStatus.class, code), params, false);
		}

		public CommonModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {
			return new CommonModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CommonModelTransformerOperationStatus.class, code), params, false, timestamp);
		}

		public Class<CommonModelTransformerOperationStatus> getOperationStatusClass() {
			return CommonModelTransformerOperationStatus.class;
		}
	}
	
	
	/**
	 * Constructor.
	 * 
	 * <p>This constructor should be used to create operation statuses when 
	 * an operation finished. Used to report operation termination status.
	 *
	 * @param code the code for the finished operation
	 * @param severity the severity of the final message
	 * @param parameters the parameters for this operation (can be <code>null</code>)
	 * @param userStatus if <code>true</code>, this is an user defined operation status, 
	 *                   a lib code otherwise
	 */
	protected CommonModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}
	
	/**
	 * Constructor.
	 * 
	 * <p>This constructor should be used to create operation statuses when 
	 * an operation finished. Used to report operation termination status.
	 *
	 * @param code the code for the finished operation
	 * @param severity the severity of the final message
	 * @param parameters the parameters for this operation (can be <code>null</code>)
	 * @param userStatus if <code>true</code>, this is an user defined operation status, 
	 *                   a lib code otherwise
 	 * @param timestamp creation timestamp to use (ie. if this status is created elsewhere)
	 */
	public CommonModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getResourceBundleName() {
		return "CommonModelTransformerOperationStatus";
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>TRESOSDB_VERSION_NOT_SUPPORTED</code>.
	 * 
	 * <p>
	 * Used to report that the Model cannot be transformed.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_TRESOSDB_VERSION_NOT_SUPPORTED
	 */
	public static final CommonModelTransformerOperationStatus TRESOSDB_VERSION_NOT_SUPPORTED(int currentMetaModelVersion, int minMetaModelVersion, int maxMetaModelVersion) {
		return new CommonModelTransformerOperationStatus(CODE_TRESOSDB_VERSION_NOT_SUPPORTED, 4, new Object[] { 
		new Integer(currentMetaModelVersion), 
		new Integer(minMetaModelVersion), 
		new Integer(maxMetaModelVersion)
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>INVALID_PLUGIN_XML_PARAM</code>.
	 * 
	 * <p>
	 * Used to report an invalid configuration of the plugin.xml file.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_INVALID_PLUGIN_XML_PARAM
	 */
	public static final CommonModelTransformerOperationStatus INVALID_PLUGIN_XML_PARAM(String comtransformer, String moduleId, String parameter) {
		return new CommonModelTransformerOperationStatus(CODE_INVALID_PLUGIN_XML_PARAM, 4, new Object[] { 
		comtransformer, 
		moduleId, 
		parameter
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>CANNOT_RETRIEVE_MODULE</code>.
	 * 
	 * <p>
	 * Used to report that e.g. an ECUC model could not be retrieved.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_CANNOT_RETRIEVE_MODULE
	 */
	public static final CommonModelTransformerOperationStatus CANNOT_RETRIEVE_MODULE(String modtype) {
		return new CommonModelTransformerOperationStatus(CODE_CANNOT_RETRIEVE_MODULE, 4, new Object[] { 
		modtype
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>UNUSEDBITPATTERN_EXCEEDS_RANGE</code>.
	 * 
	 * <p>
	 * Used to report that the unused bit pattern of a Pdu exceeds the range.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_UNUSEDBITPATTERN_EXCEEDS_RANGE
	 */
	public static final CommonModelTransformerOperationStatus UNUSEDBITPATTERN_EXCEEDS_RANGE(String pdu, long val) {
		return new CommonModelTransformerOperationStatus(CODE_UNUSEDBITPATTERN_EXCEEDS_RANGE, 2, new Object[] { 
		pdu, 
		new Long(val)
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL</code>.
	 * 
	 * <p>
	 * Used to report that the parameter could not be set.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL
	 */
	public static final CommonModelTransformerOperationStatus COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL(String paramName, String nodePath, String paramNameSysModel, String entitySysModel) {
		return new CommonModelTransformerOperationStatus(CODE_COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL, 2, new Object[] { 
		paramName, 
		nodePath, 
		paramNameSysModel, 
		entitySysModel
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>WARNING_PDUS_OF_CHANNEL</code>.
	 * 
	 * <p>
	 * Used to report a warning about the PDUs of the given channel.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_WARNING_PDUS_OF_CHANNEL
	 */
	public static final CommonModelTransformerOperationStatus WARNING_PDUS_OF_CHANNEL(String chnName) {
		return new CommonModelTransformerOperationStatus(CODE_WARNING_PDUS_OF_CHANNEL, 2, new Object[] { 
		chnName
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>COULD_NOT_SET_PARAMETER</code>.
	 * 
	 * <p>
	 * Used to report that the parameter could not be set.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_COULD_NOT_SET_PARAMETER
	 */
	public static final CommonModelTransformerOperationStatus COULD_NOT_SET_PARAMETER(String paramName, String nodePath) {
		return new CommonModelTransformerOperationStatus(CODE_COULD_NOT_SET_PARAMETER, 1, new Object[] { 
		paramName, 
		nodePath
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>NOTHING_TO_IMPORT</code>.
	 * 
	 * <p>
	 * Used to report that there is nothing to import.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_NOTHING_TO_IMPORT
	 */
	public static final CommonModelTransformerOperationStatus NOTHING_TO_IMPORT(String missingEntityTypee) {
		return new CommonModelTransformerOperationStatus(CODE_NOTHING_TO_IMPORT, 2, new Object[] { 
		missingEntityTypee
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>INCONSISTENT_NM_USER_DATA_LENGTH</code>.
	 * 
	 * <p>
	 * Used to report that the user data length of the NM PDUs is inconsistent.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_INCONSISTENT_NM_USER_DATA_LENGTH
	 */
	public static final CommonModelTransformerOperationStatus INCONSISTENT_NM_USER_DATA_LENGTH(String txNmPduPath, String rxNmPduPath, Long configuredUserDataLen, String configParamName) {
		return new CommonModelTransformerOperationStatus(CODE_INCONSISTENT_NM_USER_DATA_LENGTH, 2, new Object[] { 
		txNmPduPath, 
		rxNmPduPath, 
		configuredUserDataLen, 
		configParamName
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>COULD_NOT_SET_PARAMETER_MULTI</code>.
	 * 
	 * <p>
	 * Used to report that the parameter could not be set.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_COULD_NOT_SET_PARAMETER_MULTI
	 */
	public static final CommonModelTransformerOperationStatus COULD_NOT_SET_PARAMETER_MULTI(String paramName, String commonPath, String subPathList) {
		return new CommonModelTransformerOperationStatus(CODE_COULD_NOT_SET_PARAMETER_MULTI, 1, new Object[] { 
		paramName, 
		commonPath, 
		subPathList
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>CANNOT_EXPORT_COMM_PNCS</code>.
	 * 
	 * <p>
	 * Used to report that the ComM PNCs could not be exported.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_CANNOT_EXPORT_COMM_PNCS
	 */
	public static final CommonModelTransformerOperationStatus CANNOT_EXPORT_COMM_PNCS(String spec) {
		return new CommonModelTransformerOperationStatus(CODE_CANNOT_EXPORT_COMM_PNCS, 2, new Object[] { 
		spec
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE</code>.
	 * 
	 * <p>
	 * Used to report that the PNC identifier is not in the PNC vector range.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE
	 */
	public static final CommonModelTransformerOperationStatus PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE(long pncID) {
		return new CommonModelTransformerOperationStatus(CODE_PNC_IDENTIFIER_NOT_IN_PNC_VECTOR_RANGE, 4, new Object[] { 
		new Long(pncID)
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>INVALID_VALUE</code>.
	 * 
	 * <p>
	 * Used to report an invalid value of a parameter.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_INVALID_VALUE
	 */
	public static final CommonModelTransformerOperationStatus INVALID_VALUE(String param, String value) {
		return new CommonModelTransformerOperationStatus(CODE_INVALID_VALUE, 2, new Object[] { 
		param, 
		value
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>SYSTEM_CONFIG_INVALID</code>.
	 * 
	 * <p>
	 * Used to report that the system configuration is not valid.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_SYSTEM_CONFIG_INVALID
	 */
	public static final CommonModelTransformerOperationStatus SYSTEM_CONFIG_INVALID() {
		return new CommonModelTransformerOperationStatus(CODE_SYSTEM_CONFIG_INVALID, 4, new Object[] { 
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>NO_ECU_INSTANCE_DEFINED</code>.
	 * 
	 * <p>
	 * Used to report that the system configuration does not have any defined ECU instances.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_NO_ECU_INSTANCE_DEFINED
	 */
	public static final CommonModelTransformerOperationStatus NO_ECU_INSTANCE_DEFINED() {
		return new CommonModelTransformerOperationStatus(CODE_NO_ECU_INSTANCE_DEFINED, 4, new Object[] { 
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>COULD_NOT_PARSE_CUSTOM_PARAMETER</code>.
	 * 
	 * <p>
	 * Used to report that the custom parameter could not be parsed.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_COULD_NOT_PARSE_CUSTOM_PARAMETER
	 */
	public static final CommonModelTransformerOperationStatus COULD_NOT_PARSE_CUSTOM_PARAMETER(String paramName, String className, String value) {
		return new CommonModelTransformerOperationStatus(CODE_COULD_NOT_PARSE_CUSTOM_PARAMETER, 2, new Object[] { 
		paramName, 
		className, 
		value
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN</code>.
	 * 
	 * <p>
	 * Used to report that the TLS configuration of the connection has a selected TLS ciphersuite which is not supported.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN
	 */
	public static final CommonModelTransformerOperationStatus UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN(String tlsConnection) {
		return new CommonModelTransformerOperationStatus(CODE_UNSUPPORTED_TLS_CIPHERSUITE_FOR_TLSCONN, 2, new Object[] { 
		tlsConnection
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>KEYLEN_NOT_DIVISIBLE_BY_EIGHT</code>.
	 * 
	 * <p>
	 * Used to report that a key length parameter is not divisible by 8.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_KEYLEN_NOT_DIVISIBLE_BY_EIGHT
	 */
	public static final CommonModelTransformerOperationStatus KEYLEN_NOT_DIVISIBLE_BY_EIGHT(String keyLenParamPath, long keyLenBits) {
		return new CommonModelTransformerOperationStatus(CODE_KEYLEN_NOT_DIVISIBLE_BY_EIGHT, 2, new Object[] { 
		keyLenParamPath, 
		new Long(keyLenBits)
		}, false);
	}

	/**
	 * Creates a {@link CommonModelTransformerOperationStatus} instance for 
	 * message id <code>TP_CONNECTION_WITHOUT_SDU</code>.
	 * 
	 * <p>
	 * Used to report that a TP connection without SDU was found.
	 * </p>
	 * 
	 * 
	 * @return the new operation status of the specified type
	 * 
	 * @see #CODE_TP_CONNECTION_WITHOUT_SDU
	 */
	public static final CommonModelTransformerOperationStatus TP_CONNECTION_WITHOUT_SDU(String tpConnectionType, String connectionPath) {
		return new CommonModelTransformerOperationStatus(CODE_TP_CONNECTION_WITHOUT_SDU, 2, new Object[] { 
		tpConnectionType, 
		connectionPath
		}, false);
	}

}
