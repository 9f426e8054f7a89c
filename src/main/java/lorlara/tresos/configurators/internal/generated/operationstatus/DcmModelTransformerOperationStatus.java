/*
 * Defines a set of status codes for the model transformer and builds status objects carrying those
 * codes, a severity and message parameters. Class loading first registers a resource bundle under
 * the key "DcmModelTransformerOperationStatus" and then registers 32 codes with
 * OperationStatusRegistry, in source order. Each code is kept in a public String constant.
 * Statuses are built in two ways. The nested factory looks up each code's severity in the
 * registry, while the 32 static creators pass a severity literal that matches the one given when
 * their code was registered. Every path here creates the status with userStatus set to false.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

/**
 * DcmModelTransformerOperationStatuss for the IOperationStatus facility
 */
public class DcmModelTransformerOperationStatus extends APIOperationStatus {

    /* id of the transformer */
    public static final String CODEPREFIX = "DCMTRANSFORMER";

    // the resource bundle has to be known before the codes are registered
    static {
        // Java runs static initializers in textual order, so this block runs before any of the
        // register calls below. The key given here is the same string that getResourceBundleName
        // returns, so the two must be changed together. The class loader of this class is passed
        // so that the bundle path can be found from the loader that loaded this type.
        ResourceHandler.registerResourceBundle("DcmModelTransformerOperationStatus",
                "lorlara.tresos.configurators.internal.generated.resources.OperationStatus",
                DcmModelTransformerOperationStatus.class.getClassLoader());
    }

    /**
     * Each register call ties a symbolic name, a code and a severity to this class and returns the
     * String kept as the constant. The code is built by concatenation: CODEPREFIX "DCMTRANSFORMER"
     * plus "_1" gives "DCMTRANSFORMER_1". The suffixes run from _1 to _32 without gaps, so a new
     * entry would take "_33".
     */
    public static final String CODE_NO_REQUEST_FOR_MAIN_CONN = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_REQUEST_FOR_MAIN_CONN", CODEPREFIX + "_1", 2);
    public static final String CODE_MULTIPLE_TESTER_ADDR_FOR_MAIN_CONN = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "MULTIPLE_TESTER_ADDR_FOR_MAIN_CONN", CODEPREFIX + "_2", 2);
    public static final String CODE_NO_SESSION_FOR_SESSION_CONTROL = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_SESSION_FOR_SESSION_CONTROL", CODEPREFIX + "_3", 2);
    public static final String CODE_NO_DIAGNOSTIC_SESSION_CONTROL_CLASS = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_DIAGNOSTIC_SESSION_CONTROL_CLASS", CODEPREFIX + "_4", 2);
    public static final String CODE_NO_DIAGNOSTIC_ACCESS_PERMISSION_VALIDITY = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_DIAGNOSTIC_ACCESS_PERMISSION_VALIDITY", CODEPREFIX + "_5", 2);
    public static final String CODE_NO_DIAGNOSTIC_SERVICE_CLASS = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_DIAGNOSTIC_SERVICE_CLASS", CODEPREFIX + "_6", 2);
    /**
     * Among the registered codes, only this one, the security-row code below and the two duplicate
     * codes (_10 and _11) are registered with severity 4. Every other code uses 2. The matching
     * static creators hard-code the same 4, so a change here must also be made in
     * NO_SESSION_ROW_POSSIBLE.
     */
    public static final String CODE_NO_SESSION_ROW_POSSIBLE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_SESSION_ROW_POSSIBLE", CODEPREFIX + "_7", 4);
    public static final String CODE_NO_SECURITY_ROW_POSSIBLE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_SECURITY_ROW_POSSIBLE", CODEPREFIX + "_8", 4);
    public static final String CODE_UNABLE_TO_DETERMINE_DATA_TYPE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "UNABLE_TO_DETERMINE_DATA_TYPE", CODEPREFIX + "_9", 2);
    public static final String CODE_DUPLICATE_DATA_ELEMENT = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "DUPLICATE_DATA_ELEMENT", CODEPREFIX + "_10", 4);
    public static final String CODE_DUPLICATE_SUB_SERVICE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "DUPLICATE_SUB_SERVICE", CODEPREFIX + "_11", 4);
    public static final String CODE_UNABLE_TO_DETERMINE_DATA_SIZE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "UNABLE_TO_DETERMINE_DATA_SIZE", CODEPREFIX + "_12", 2);
    public static final String CODE_UNABLE_TO_DETERMINE_BASE_TYPE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "UNABLE_TO_DETERMINE_BASE_TYPE", CODEPREFIX + "_13", 2);
    public static final String CODE_NO_ROUTINE_FOR_ROUTINE_CONTROL = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_ROUTINE_FOR_ROUTINE_CONTROL", CODEPREFIX + "_14", 2);
    public static final String CODE_NO_START_FOR_ROUTINE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_START_FOR_ROUTINE", CODEPREFIX + "_15", 2);
    public static final String CODE_NO_CATEGORY_IS_SET_FOR_READDTCINFORMATION = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_CATEGORY_IS_SET_FOR_READDTCINFORMATION", CODEPREFIX + "_16", 2);
    public static final String CODE_INVALID_CATEGORY_FOR_READ_DTC_INFORMATION = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "INVALID_CATEGORY_FOR_READ_DTC_INFORMATION", CODEPREFIX + "_17", 2);
    public static final String CODE_NO_CATEGORY_IS_SET_FOR_ECURESET = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_CATEGORY_IS_SET_FOR_ECURESET", CODEPREFIX + "_18", 2);
    public static final String CODE_INVALID_CATEGORY_FOR_ECURESET = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "INVALID_CATEGORY_FOR_ECURESET", CODEPREFIX + "_19", 2);
    public static final String CODE_INVALID_DTC_SETTING_PARAMETER = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "INVALID_DTC_SETTING_PARAMETER", CODEPREFIX + "_20", 2);
    public static final String CODE_NO_SUBFUNCTION_IS_SET_FOR_DYNAMICALLYDEFINEDATAIDENTIFIER = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_SUBFUNCTION_IS_SET_FOR_DYNAMICALLYDEFINEDATAIDENTIFIER", CODEPREFIX + "_21", 2);
    public static final String CODE_MULTIPLE_DIFFERENT_CONNECTIONS_FOR_A_SERVICE_TABLE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "MULTIPLE_DIFFERENT_CONNECTIONS_FOR_A_SERVICE_TABLE", CODEPREFIX + "_22", 2);
    public static final String CODE_MULTIPLE_CHANNELS_FOR_A_PERIODIC_RESPONSE_UUDTS = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "MULTIPLE_CHANNELS_FOR_A_PERIODIC_RESPONSE_UUDTS", CODEPREFIX + "_23", 2);
    public static final String CODE_INVALID_DIAGNOSTIC_COMPARE_TYPE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "INVALID_DIAGNOSTIC_COMPARE_TYPE", CODEPREFIX + "_24", 2);
    public static final String CODE_INCOMPLETE_CONFIGURATION = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "INCOMPLETE_CONFIGURATION", CODEPREFIX + "_25", 2);
    public static final String CODE_NO_CATEGORY_IS_SET_FOR_COMCONTROL = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "NO_CATEGORY_IS_SET_FOR_COMCONTROL", CODEPREFIX + "_26", 2);
    public static final String CODE_INVALID_CATEGORY_FOR_COMCONTROL = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "INVALID_CATEGORY_FOR_COMCONTROL", CODEPREFIX + "_27", 2);
    public static final String CODE_INCONSISTENT_FOR_DCMDDDIDSTORAGE = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "INCONSISTENT_FOR_DCMDDDIDSTORAGE", CODEPREFIX + "_28", 2);
    public static final String CODE_CHANNEL_NOT_SUPPORTED_FOR_COM_CONTROL = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "CHANNEL_NOT_SUPPORTED_FOR_COM_CONTROL", CODEPREFIX + "_29", 2);
    public static final String CODE_MULTIPLE_AUTH_SESSION_TIMEOUTS_DETECTED = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "MULTIPLE_AUTH_SESSION_TIMEOUTS_DETECTED", CODEPREFIX + "_30", 2);
    public static final String CODE_VEHICLE_INFO_MISSING_ID = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "VEHICLE_INFO_MISSING_ID", CODEPREFIX + "_31", 2);
    /**
     * This is the last registration. Its creator further down takes no arguments and passes an
     * empty parameter array, so no values are filled into its message.
     */
    public static final String CODE_DIAGNOSTIC_ENV_DATA_CONDITION_NOT_SUPPORTED = OperationStatusRegistry.register(DcmModelTransformerOperationStatus.class, "DIAGNOSTIC_ENV_DATA_CONDITION_NOT_SUPPORTED", CODEPREFIX + "_32", 2);

    
    // Factory implementations    
    public static class DcmModelTransformerOperationStatusFactory implements IOperationStatusFactory<DcmModelTransformerOperationStatus> {
        /**
         * The severity is read from the registry by class and code rather than passed in, so a
         * status built here matches whatever was registered for that code. The params array is
         * handed on as given. This overload leaves the timestamp to the four-argument constructor
         * of the superclass.
         */
        public DcmModelTransformerOperationStatus newStatus(String code, Object[] params) {
            return new DcmModelTransformerOperationStatus(code,
                    OperationStatusRegistry.getSeverity(DcmModelTransformerOperationStatus.class, code), params, false);
        }

        /**
         * This does the same registry lookup as the overload above but forwards an explicit
         * timestamp through the public five-argument constructor. It lets callers stamp a status
         * with a given Date rather than relying on the superclass.
         */
        public DcmModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {
            return new DcmModelTransformerOperationStatus(code,
                    OperationStatusRegistry.getSeverity(DcmModelTransformerOperationStatus.class, code), params, false,
                    timestamp);
        }

        /**
         * This returns the concrete class that the factory produces, the same class object used as
         * the registry key in both newStatus methods.
         */
        public Class<DcmModelTransformerOperationStatus> getOperationStatusClass() {
            return DcmModelTransformerOperationStatus.class;
        }
    }

    /**
     * This constructor is protected, so outside this class, its subclasses and its package,
     * statuses are made through the factory, the static creators or the public timestamped
     * constructor. Every call site shown passes false for userStatus.
     */
    protected DcmModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
        super(code, severity, parameters, userStatus);
    }

    /**
     * This is the only public constructor. The caller supplies the code, severity, parameters,
     * user flag and timestamp directly, with no registry lookup, so nothing here checks that the
     * severity agrees with the registered one.
     */
    public DcmModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
         super(code, severity, parameters, userStatus, timestamp);
    }

    /**
     * This key must equal the first argument of registerResourceBundle in the static block.
     * Otherwise the status would name a bundle key other than the one registered there.
     */
    public String getResourceBundleName() {
        return "DcmModelTransformerOperationStatus";
    }


    /**
     * Each static creator below follows one pattern: it pairs the matching CODE_ constant with a
     * severity literal and wraps its arguments in an Object array in declaration order. Here the
     * single connection name becomes parameter 0.
     */
    public final static DcmModelTransformerOperationStatus NO_REQUEST_FOR_MAIN_CONN(String diagConn) {
        return new DcmModelTransformerOperationStatus(CODE_NO_REQUEST_FOR_MAIN_CONN, 2,
                new Object[] {diagConn}, false);
    }
    
    
    /**
     * The tester address arrives as a primitive long and goes into the parameter array as its
     * second element, after the connection name.
     */
    public final static DcmModelTransformerOperationStatus MULTIPLE_TESTER_ADDR_FOR_MAIN_CONN(String diagConn, long testerAddr) {
        // The Object array cannot hold a primitive, so the address is boxed into a Long before it
        // is stored.
        return new DcmModelTransformerOperationStatus(CODE_MULTIPLE_TESTER_ADDR_FOR_MAIN_CONN, 2,
                new Object[] {diagConn, new Long(testerAddr)}, false);
    }
    

    public final static DcmModelTransformerOperationStatus NO_SESSION_FOR_SESSION_CONTROL(String sessionControl) {
        return new DcmModelTransformerOperationStatus(CODE_NO_SESSION_FOR_SESSION_CONTROL, 2,
                new Object[] {sessionControl}, false);
    }

    public final static DcmModelTransformerOperationStatus NO_DIAGNOSTIC_SESSION_CONTROL_CLASS(String sessionControl) {
        return new DcmModelTransformerOperationStatus(CODE_NO_DIAGNOSTIC_SESSION_CONTROL_CLASS, 2,
                new Object[] {sessionControl}, false);
    }

    public final static DcmModelTransformerOperationStatus NO_DIAGNOSTIC_ACCESS_PERMISSION_VALIDITY(String sessionControl) {
        return new DcmModelTransformerOperationStatus(CODE_NO_DIAGNOSTIC_ACCESS_PERMISSION_VALIDITY, 2,
                new Object[] {sessionControl}, false);
    }

    public final static DcmModelTransformerOperationStatus NO_DIAGNOSTIC_SERVICE_CLASS(String serviceInstance) {
        return new DcmModelTransformerOperationStatus(CODE_NO_DIAGNOSTIC_SERVICE_CLASS, 2,
                new Object[] {serviceInstance}, false);
    }

    /**
     * The severity is 4, matching the registration of CODE_NO_SESSION_ROW_POSSIBLE, unlike the 2
     * used by most of the creators.
     */
    public final static DcmModelTransformerOperationStatus NO_SESSION_ROW_POSSIBLE(String sessionControl) {
        return new DcmModelTransformerOperationStatus(CODE_NO_SESSION_ROW_POSSIBLE, 4,
                new Object[] {sessionControl}, false);
    }

    /**
     * The severity is also 4 here, to stay in step with the registration of
     * CODE_NO_SECURITY_ROW_POSSIBLE.
     */
    public final static DcmModelTransformerOperationStatus NO_SECURITY_ROW_POSSIBLE(String securityAccess) {
        return new DcmModelTransformerOperationStatus(CODE_NO_SECURITY_ROW_POSSIBLE, 4,
                new Object[] {securityAccess}, false);
    }

    public final static DcmModelTransformerOperationStatus UNABLE_TO_DETERMINE_DATA_TYPE(String dataElement) {
    	return new DcmModelTransformerOperationStatus(CODE_UNABLE_TO_DETERMINE_DATA_TYPE, 2,
                new Object[] {dataElement}, false);
    }

    /**
     * Severity 4 matches the _10 registration. The single data element name is the only parameter.
     */
    public final static DcmModelTransformerOperationStatus DUPLICATE_DATA_ELEMENT(String dataElement) {
        return new DcmModelTransformerOperationStatus(CODE_DUPLICATE_DATA_ELEMENT, 4,
                new Object[] {dataElement}, false);
    }

    /**
     * Severity 4 matches the _11 registration, and the service name becomes parameter 0.
     */
    public final static DcmModelTransformerOperationStatus DUPLICATE_SUB_SERVICE(String serviceName) {
        return new DcmModelTransformerOperationStatus(CODE_DUPLICATE_SUB_SERVICE, 4,
                new Object[] {serviceName}, false);
    }
    
    public final static DcmModelTransformerOperationStatus UNABLE_TO_DETERMINE_DATA_SIZE(String dataElement) {
        return new DcmModelTransformerOperationStatus(CODE_UNABLE_TO_DETERMINE_DATA_SIZE, 2,
                new Object[] {dataElement}, false);
    }

    public final static DcmModelTransformerOperationStatus UNABLE_TO_DETERMINE_BASE_TYPE(String dataElement) {
        return new DcmModelTransformerOperationStatus(CODE_UNABLE_TO_DETERMINE_BASE_TYPE, 2,
                new Object[] {dataElement}, false);
    }
    
    public final static DcmModelTransformerOperationStatus NO_ROUTINE_FOR_ROUTINE_CONTROL(String routineControl) {
        return new DcmModelTransformerOperationStatus(CODE_NO_ROUTINE_FOR_ROUTINE_CONTROL, 2,
                new Object[] {routineControl}, false);
    }

    public final static DcmModelTransformerOperationStatus NO_START_FOR_ROUTINE(String routine) {
    	return new DcmModelTransformerOperationStatus(CODE_NO_START_FOR_ROUTINE, 2,
                new Object[] {routine}, false);
    }

    public final static DcmModelTransformerOperationStatus NO_CATEGORY_IS_SET_FOR_READDTCINFORMATION(String readDTCInformation) {
        return new DcmModelTransformerOperationStatus(CODE_NO_CATEGORY_IS_SET_FOR_READDTCINFORMATION, 2,
                new Object[] {readDTCInformation}, false);
    }
    
    /**
     * This creator takes two parameters: the request element at index 0 and the rejected category
     * at index 1. The argument order fixes the array positions, so swapping the arguments swaps
     * the values in the status.
     */
    public final static DcmModelTransformerOperationStatus INVALID_CATEGORY_FOR_READ_DTC_INFORMATION(String readDTCInformation, String category) {
        return new DcmModelTransformerOperationStatus(CODE_INVALID_CATEGORY_FOR_READ_DTC_INFORMATION, 2,
                new Object[] {readDTCInformation, category}, false);
    }

    public final static DcmModelTransformerOperationStatus NO_CATEGORY_IS_SET_FOR_ECURESET(String ecuReset) {
        return new DcmModelTransformerOperationStatus(CODE_NO_CATEGORY_IS_SET_FOR_ECURESET, 2,
                new Object[] {ecuReset}, false);
    }
    
    /**
     * This has the same two-slot layout as the read-DTC creator above: the reset element first and
     * the category second.
     */
    public final static DcmModelTransformerOperationStatus INVALID_CATEGORY_FOR_ECURESET(String ecuReset, String category) {
        return new DcmModelTransformerOperationStatus(CODE_INVALID_CATEGORY_FOR_ECURESET, 2,
                new Object[] {ecuReset, category}, false);
    }

    public final static DcmModelTransformerOperationStatus INVALID_DTC_SETTING_PARAMETER(String controlDTCSetting) {
        return new DcmModelTransformerOperationStatus(CODE_INVALID_DTC_SETTING_PARAMETER, 2,
                new Object[] {controlDTCSetting}, false);
    }

    /**
     * The two strings are stored in order, the define-data element at index 0 and the subfunction
     * value at index 1.
     */
    public final static DcmModelTransformerOperationStatus NO_SUBFUNCTION_IS_SET_FOR_DYNAMICALLYDEFINEDATAIDENTIFIER(String dynamicallyDefineData, String subfunctionEnum) {
        return new DcmModelTransformerOperationStatus(CODE_NO_SUBFUNCTION_IS_SET_FOR_DYNAMICALLYDEFINEDATAIDENTIFIER, 2,
                new Object[] {dynamicallyDefineData, subfunctionEnum}, false);
    }

    public final static DcmModelTransformerOperationStatus MULTIPLE_DIFFERENT_CONNECTIONS_FOR_A_SERVICE_TABLE(String serviceTable) {
        return new DcmModelTransformerOperationStatus(CODE_MULTIPLE_DIFFERENT_CONNECTIONS_FOR_A_SERVICE_TABLE, 2,
                new Object[] {serviceTable}, false);
    }

    public final static DcmModelTransformerOperationStatus MULTIPLE_CHANNELS_FOR_A_PERIODIC_RESPONSE_UUDTS(String diagnosticConnection) {
        return new DcmModelTransformerOperationStatus(CODE_MULTIPLE_CHANNELS_FOR_A_PERIODIC_RESPONSE_UUDTS, 2,
                new Object[] {diagnosticConnection}, false);
    }

    public final static DcmModelTransformerOperationStatus INVALID_DIAGNOSTIC_COMPARE_TYPE(String diagnosticCompareType) {
        return new DcmModelTransformerOperationStatus(CODE_INVALID_DIAGNOSTIC_COMPARE_TYPE, 2,
                new Object[] {diagnosticCompareType}, false);
    }

    public final static DcmModelTransformerOperationStatus INCOMPLETE_CONFIGURATION(String diagnosticDataElement) {
        return new DcmModelTransformerOperationStatus(CODE_INCOMPLETE_CONFIGURATION, 2,
                new Object[] {diagnosticDataElement}, false);
    }
    
    public final static DcmModelTransformerOperationStatus NO_CATEGORY_IS_SET_FOR_COMCONTROL(String comControl) {
        return new DcmModelTransformerOperationStatus(CODE_NO_CATEGORY_IS_SET_FOR_COMCONTROL, 2,
                new Object[] {comControl}, false);
    }
    
    /**
     * The communication-control element goes to index 0 and the category to index 1, the same as
     * in the other invalid-category creators.
     */
    public final static DcmModelTransformerOperationStatus INVALID_CATEGORY_FOR_COMCONTROL(String comControl, String category) {
        return new DcmModelTransformerOperationStatus(CODE_INVALID_CATEGORY_FOR_COMCONTROL, 2,
                new Object[] {comControl, category}, false);
    }

	public final static DcmModelTransformerOperationStatus INCONSISTENT_FOR_DCMDDDIDSTORAGE(String paramName) {
		return new DcmModelTransformerOperationStatus(CODE_INCONSISTENT_FOR_DCMDDDIDSTORAGE, 2,
                new Object[] {paramName}, false);
	}

	/**
	 * This creator takes three parameters, the most of any creator here. The array order is
	 * container, then service, then channel. Reordering the parameters changes which value sits at
	 * each index.
	 */
	public final static DcmModelTransformerOperationStatus CHANNEL_NOT_SUPPORTED_FOR_COM_CONTROL(
			String containerName, String serviceName, String channelName) {
		return new DcmModelTransformerOperationStatus(CODE_CHANNEL_NOT_SUPPORTED_FOR_COM_CONTROL, 2,
                new Object[] {containerName, serviceName, channelName}, false);
	}

	public final static DcmModelTransformerOperationStatus MULTIPLE_AUTH_SESSION_TIMEOUTS_DETECTED(
			String sessionTimeoutParamValueName, String configuredSessionTimeout) {
		// Both values are passed as Strings. The timeout value is not converted to a number here,
		// so any formatting is left to the caller. The parameter name goes first and the
		// configured timeout second.
		return new DcmModelTransformerOperationStatus(
				CODE_MULTIPLE_AUTH_SESSION_TIMEOUTS_DETECTED,
				2,
                new Object[] {sessionTimeoutParamValueName, configuredSessionTimeout}, false);
	}

	public final static DcmModelTransformerOperationStatus VEHICLE_INFO_MISSING_ID(
			String diagVehicleInfo) {
		// The vehicle info element name is the only parameter, with severity 2 as registered for
		// _31.
		return new DcmModelTransformerOperationStatus(
				CODE_VEHICLE_INFO_MISSING_ID,
				2,
                new Object[] {diagVehicleInfo}, false);
	}

	/**
	 * This creator takes no arguments. It builds the status for code _32 with severity 2 and no
	 * parameters.
	 */
	public final static DcmModelTransformerOperationStatus DIAGNOSTIC_ENV_DATA_CONDITION_NOT_SUPPORTED(
			) {
		// An empty array is passed rather than null, so the status still holds a parameter array
		// of length zero.
		return new DcmModelTransformerOperationStatus(
				CODE_DIAGNOSTIC_ENV_DATA_CONDITION_NOT_SUPPORTED,
				2,
                new Object[] {}, false);
	}

}
