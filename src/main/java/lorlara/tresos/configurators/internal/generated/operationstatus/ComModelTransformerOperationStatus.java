/*
 * Defines the status messages that the COM model transformer reports, each a registered code
 * paired with a static method that builds a status carrying the message arguments. Loading the
 * class first registers a resource bundle, then runs each code's registration with
 * OperationStatusRegistry in source order, storing the result in a CODE_ constant. Callers can
 * build a status directly through a named static method, which passes a fixed severity, or through
 * the nested factory, which takes a code string and asks the registry for the severity. Every
 * status is created with the user-status flag set to false.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

/**
 * Of the seventeen registered codes, three carry IStatus.ERROR (suffixes 11, 28 and 30) and the
 * other fourteen carry IStatus.WARNING.
 */
public class ComModelTransformerOperationStatus extends APIOperationStatus 
{
    /**
     * Each code's registered id is this prefix plus an underscore and a number, so the first entry
     * below is registered as "COMTRANSFORMER_11".
     */
    public final static String CODEPREFIX = "COMTRANSFORMER";

    // must run before the status codes below are registered
    static
    {
        // The bundle is registered under the same name that getResourceBundleName returns, so
        // renaming one without the other separates statuses from their bundle; the class's own
        // loader is passed so the bundle is looked up next to this class.
        ResourceHandler.registerResourceBundle("ComModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", ComModelTransformerOperationStatus.class.getClassLoader());
    }

/**
 * Builds statuses from a code string alone, for callers that hold only a code; the severity comes
 * from the registry instead of being passed in.
 */
public static class ComModelTransformerOperationStatusFactory implements IOperationStatusFactory<ComModelTransformerOperationStatus>
{
    /**
     * The code should be one of the CODE_ constants, since its severity is looked up in the
     * registry by this class and that code.
     */
    public ComModelTransformerOperationStatus newStatus(String code, Object[] parameters) 
    {
        // The userStatus flag is always false here, the same as in every static method below.
        return new ComModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(ComModelTransformerOperationStatus.class, code), parameters, false);
    }
    /**
     * Same as the two-argument form, but the given timestamp is passed on to the timestamped
     * constructor.
     */
    public ComModelTransformerOperationStatus newStatus(String code, Object[] parameters, Date timestamp) 
    {
        return new ComModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(ComModelTransformerOperationStatus.class, code), parameters, false, timestamp);    
    }
    /**
     * Lets generic code that holds only the factory find the status class it produces.
     */
    public Class<ComModelTransformerOperationStatus> getOperationStatusClass() {
        return ComModelTransformerOperationStatus.class;
    }
}
    
    /**
     * Protected, so code outside the class and its package, other than subclasses, builds statuses
     * through the static methods or the factory; this form has no timestamp argument.
     */
    protected ComModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) 
    {
        super(code, severity, parameters, userStatus);
    }

    /**
     * Public, unlike the constructor above; it is the only one that takes a timestamp, and the
     * factory's three-argument newStatus uses it.
     */
    public ComModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) 
    {
        super(code, severity, parameters, userStatus, timestamp);
    }

    /**
     * Must return the name that the static block passed to ResourceHandler.registerResourceBundle.
     */
    public String getResourceBundleName() 
    {
        return "ComModelTransformerOperationStatus";
    }

    /**
     * Each entry pairs a registration, which runs once during class initialisation and stores its
     * result in the CODE_ constant, with a static method that builds a status for that code; here
     * the key "RX_GATEWAY_SIGNAL_NOT_RECEIVED" gets id "COMTRANSFORMER_11" and severity ERROR.
     */
    public final static String CODE_RX_GATEWAY_SIGNAL_NOT_RECEIVED= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "RX_GATEWAY_SIGNAL_NOT_RECEIVED", CODEPREFIX+"_11", IStatus.ERROR);
    /**
     * Wraps the one signal name in a one-element argument array; the severity passed matches the
     * one registered above.
     */
    public static final ComModelTransformerOperationStatus RX_GATEWAY_SIGNAL_NOT_RECEIVED(String signalname)
    {
        return new ComModelTransformerOperationStatus (CODE_RX_GATEWAY_SIGNAL_NOT_RECEIVED, IStatus.ERROR, new Object[] {signalname}, false);
    }

    /**
     * Registered as "COMTRANSFORMER_12" with WARNING severity, so the static method below and the
     * factory both give a warning for this code.
     */
    public final static String CODE_TX_GATEWAY_SIGNAL_NOT_SENT= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "TX_GATEWAY_SIGNAL_NOT_SENT", CODEPREFIX+"_12", IStatus.WARNING);
    public static final ComModelTransformerOperationStatus TX_GATEWAY_SIGNAL_NOT_SENT(String signalname)
    {
        return new ComModelTransformerOperationStatus (CODE_TX_GATEWAY_SIGNAL_NOT_SENT, IStatus.WARNING, new Object[] {signalname}, false);
    }

    public final static String CODE_DID_NOT_IMPORT_PDU= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "DID_NOT_IMPORT_PDU", CODEPREFIX+"_13", IStatus.WARNING);
    /**
     * The single argument is a PDU name rather than a signal name.
     */
    public static final ComModelTransformerOperationStatus DID_NOT_IMPORT_PDU(String pduName)
    {
        return new ComModelTransformerOperationStatus (CODE_DID_NOT_IMPORT_PDU, IStatus.WARNING, new Object[] {pduName}, false);
    }

    /**
     * Suffix 16 pairs the key MULTIPLE_COMFILTERS_FOR_SIGNAL with severity WARNING.
     */
    public final static String CODE_MULTIPLE_COMFILTERS_FOR_SIGNAL= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "MULTIPLE_COMFILTERS_FOR_SIGNAL", CODEPREFIX+"_16", IStatus.WARNING);
    public static final ComModelTransformerOperationStatus MULTIPLE_COMFILTERS_FOR_SIGNAL(String signalName)
    {
        return new ComModelTransformerOperationStatus (CODE_MULTIPLE_COMFILTERS_FOR_SIGNAL, IStatus.WARNING, new Object[] {signalName}, false);
    }

    public final static String CODE_NO_TX_MODE_FALSE_TIMING= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "NO_TX_MODE_FALSE_TIMING", CODEPREFIX+"_17", IStatus.WARNING);
    public static final ComModelTransformerOperationStatus NO_TX_MODE_FALSE_TIMING(String pduInstName)
    {
        return new ComModelTransformerOperationStatus (CODE_NO_TX_MODE_FALSE_TIMING, IStatus.WARNING, new Object[] {pduInstName}, false);
    }

    public final static String CODE_UINT8_N_NO_BYTE_ALIGN= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "UINT8_N_NO_BYTE_ALIGN", CODEPREFIX+"_19", IStatus.WARNING);
    public static final ComModelTransformerOperationStatus UINT8_N_NO_BYTE_ALIGN(String signalName)
    {
        return new ComModelTransformerOperationStatus (CODE_UINT8_N_NO_BYTE_ALIGN, IStatus.WARNING, new Object[] {signalName}, false);
    }

    public final static String CODE_CANNOT_CONVERT_SIGNAL_VALUE= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "CANNOT_CONVERT_SIGNAL_VALUE", CODEPREFIX+"_20", IStatus.WARNING);
    /**
     * Takes two arguments and places them in the array in parameter order, signal name first and
     * then the parameter.
     */
    public static final ComModelTransformerOperationStatus CANNOT_CONVERT_SIGNAL_VALUE(String signalName, String signalParameter)
    {
        return new ComModelTransformerOperationStatus (CODE_CANNOT_CONVERT_SIGNAL_VALUE, IStatus.WARNING, new Object[] {signalName,signalParameter}, false);
    }

    public final static String CODE_CANNOT_CONVERT_SIGNAL_VALUE_NUMERIC= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "CANNOT_CONVERT_SIGNAL_VALUE_NUMERIC", CODEPREFIX+"_21", IStatus.WARNING);
    /**
     * Same two-argument shape as CANNOT_CONVERT_SIGNAL_VALUE, but registered under its own key and
     * suffix 21.
     */
    public static final ComModelTransformerOperationStatus CANNOT_CONVERT_SIGNAL_VALUE_NUMERIC(String signalName, String signalParameter)    {
        return new ComModelTransformerOperationStatus (CODE_CANNOT_CONVERT_SIGNAL_VALUE_NUMERIC, IStatus.WARNING, new Object[] {signalName,signalParameter}, false);
    }

    public final static String CODE_COULD_NOT_SET_SIGNAL_VALUE= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "COULD_NOT_SET_SIGNAL_VALUE", CODEPREFIX+"_22", IStatus.WARNING);
    /**
     * The three arguments go into the array in the order signal, parameter, value.
     */
    public static final ComModelTransformerOperationStatus COULD_NOT_SET_SIGNAL_VALUE(String comSignal, String param, String val)
    {
        return new ComModelTransformerOperationStatus (CODE_COULD_NOT_SET_SIGNAL_VALUE, IStatus.WARNING, new Object[] {comSignal,param,val}, false);
    }

    public final static String CODE_COULD_NOT_SET_SIGNAL_VALUE_INSUFFICIENT_PRECISION= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "COULD_NOT_SET_SIGNAL_VALUE_INSUFFICIENT_PRECISION", CODEPREFIX+"_23", IStatus.WARNING);
    /**
     * Registered as suffix 23 and takes the signal and parameter but no value, unlike
     * COULD_NOT_SET_SIGNAL_VALUE.
     */
    public static final ComModelTransformerOperationStatus COULD_NOT_SET_SIGNAL_VALUE_INSUFFICIENT_PRECISION(String comSignal, String param)
    {
        return new ComModelTransformerOperationStatus (CODE_COULD_NOT_SET_SIGNAL_VALUE_INSUFFICIENT_PRECISION, IStatus.WARNING, new Object[] {comSignal,param}, false);
    }

    public final static String CODE_TX_MODE_FALSE_WILL_NEVER_BE_EXECUTED= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "TX_MODE_FALSE_WILL_NEVER_BE_EXECUTED", CODEPREFIX+"_24", IStatus.WARNING);
    /**
     * The PDU comes first in the argument array and the signal second.
     */
    public static final ComModelTransformerOperationStatus TX_MODE_FALSE_WILL_NEVER_BE_EXECUTED(String comPdu, String comSignal)
    {
        return new ComModelTransformerOperationStatus (CODE_TX_MODE_FALSE_WILL_NEVER_BE_EXECUTED, IStatus.WARNING, new Object[] {comPdu,comSignal}, false);
    }

    public final static String CODE_START_POS_OF_SIGNAL_LIES_OUTSIDE_USER_DATA_AREA= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "START_POS_OF_SIGNAL_LIES_OUTSIDE_USER_DATA_AREA", CODEPREFIX+"_25", IStatus.WARNING);
    public static final ComModelTransformerOperationStatus START_POS_OF_SIGNAL_LIES_OUTSIDE_USER_DATA_AREA(String comSignal)
    {
        return new ComModelTransformerOperationStatus (CODE_START_POS_OF_SIGNAL_LIES_OUTSIDE_USER_DATA_AREA, IStatus.WARNING, new Object[] {comSignal}, false);
    }

    public final static String CODE_NO_BITPOS_OF_IRA_SIGNAL= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "NO_BITPOS_OF_IRA_SIGNAL", CODEPREFIX+"_26", IStatus.WARNING);
    /**
     * Registered as suffix 26 and takes only the signal's name.
     */
    public static final ComModelTransformerOperationStatus NO_BITPOS_OF_IRA_SIGNAL(String comSignal)
    {
        return new ComModelTransformerOperationStatus (CODE_NO_BITPOS_OF_IRA_SIGNAL, IStatus.WARNING, new Object[] {comSignal}, false);
    }

    public final static String CODE_COULD_NOT_SET_SIGNAL_VALUE_NO_PACKINGBYTEORDER= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "COULD_NOT_SET_SIGNAL_VALUE_NO_PACKINGBYTEORDER", CODEPREFIX+"_27", IStatus.WARNING);
    /**
     * Registered as suffix 27 and takes the same two arguments as
     * COULD_NOT_SET_SIGNAL_VALUE_INSUFFICIENT_PRECISION.
     */
    public static final ComModelTransformerOperationStatus COULD_NOT_SET_SIGNAL_VALUE_NO_PACKINGBYTEORDER(String comSignal, String param)
    {
        return new ComModelTransformerOperationStatus (CODE_COULD_NOT_SET_SIGNAL_VALUE_NO_PACKINGBYTEORDER, IStatus.WARNING, new Object[] {comSignal,param}, false);
    }

    /**
     * One of the three ERROR codes; when its severity is looked up in the registry, the factory
     * also yields ERROR.
     */
    public final static String CODE_UNSUPPORTED_TRANSFER_PROPERTIES_ERROR= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "UNSUPPORTED_TRANSFER_PROPERTIES_ERROR", CODEPREFIX+"_28", IStatus.ERROR);
    /**
     * Takes three strings, stored in the order transfer properties, signal group, pending transfer
     * property.
     */
    public static final ComModelTransformerOperationStatus UNSUPPORTED_TRANSFER_PROPERTIES_ERROR(String transferProperties, String comSignalGroup, String transferPropertyPending)
    {
        return new ComModelTransformerOperationStatus (CODE_UNSUPPORTED_TRANSFER_PROPERTIES_ERROR, IStatus.ERROR, new Object[] {transferProperties,comSignalGroup,transferPropertyPending}, false);
    }

    public final static String CODE_CANNOT_CONVERT_SIGNAL_VALUE_BYTE_SEQUENCE= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "CANNOT_CONVERT_SIGNAL_VALUE_BYTE_SEQUENCE", CODEPREFIX+"_29", IStatus.WARNING);
    public static final ComModelTransformerOperationStatus CANNOT_CONVERT_SIGNAL_VALUE_BYTE_SEQUENCE(String signalName, String signalParameter)    {
        return new ComModelTransformerOperationStatus (CODE_CANNOT_CONVERT_SIGNAL_VALUE_BYTE_SEQUENCE, IStatus.WARNING, new Object[] {signalName,signalParameter}, false);
    }

    /**
     * The last registration, suffix 30 with ERROR severity; it runs after all the others during
     * class initialisation.
     */
    public final static String CODE_TRANSFER_PROPERTIES_INCONSISTENT_ERROR= OperationStatusRegistry.register(ComModelTransformerOperationStatus.class, "TRANSFER_PROPERTIES_INCONSISTENT_ERROR", CODEPREFIX+"_30", IStatus.ERROR);
    /**
     * Stores the signal group name first, then the group's transfer property, then the transfer
     * properties.
     */
    public static final ComModelTransformerOperationStatus TRANSFER_PROPERTIES_INCONSISTENT_ERROR(String sigGroupName, String signalGroupTransferProperty, String transferProperties)
    {
        return new ComModelTransformerOperationStatus (CODE_TRANSFER_PROPERTIES_INCONSISTENT_ERROR, IStatus.ERROR, new Object[] {sigGroupName,signalGroupTransferProperty,transferProperties}, false);
    }

}
