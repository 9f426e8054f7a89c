/*
 * Defines the operation status type for the UdpNm model transformer: each status carries a code, a
 * severity and message parameters. The nested factory builds instances and looks up each severity
 * in the registry by code. The static block ties the type to a resource bundle under the same key
 * that getResourceBundleName returns. One warning code is registered, and a helper method builds
 * it.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

public class UdpNmModelTransformerOperationStatus extends APIOperationStatus
{
	public static final String 			CODEPREFIX 			= "UDPNMTRANSFORMER";
	public static class UdpNmModelTransformerOperationStatusFactory implements IOperationStatusFactory<UdpNmModelTransformerOperationStatus>
	{
		public UdpNmModelTransformerOperationStatus newStatus (String code, Object [] params)
		{
			// Severity is not a parameter here; it is looked up from what was registered for this
			// code, and user status is always false.
			return new UdpNmModelTransformerOperationStatus (code, OperationStatusRegistry.getSeverity (UdpNmModelTransformerOperationStatus.class, code), params, false);
		}
		public UdpNmModelTransformerOperationStatus newStatus (String code, Object [] params, Date timestamp)
		{
			return new UdpNmModelTransformerOperationStatus (code, OperationStatusRegistry.getSeverity (UdpNmModelTransformerOperationStatus.class, code), params, false, timestamp);
		}
		public Class<UdpNmModelTransformerOperationStatus> getOperationStatusClass ()
		{
			return UdpNmModelTransformerOperationStatus.class;
		}
	}
	protected 			UdpNmModelTransformerOperationStatus (String code, int severity, Object [] parameters, boolean userStatus)
	{
		super (code, severity, parameters, userStatus);
	}
	public 				UdpNmModelTransformerOperationStatus (String code, int severity, Object [] parameters, boolean userStatus, Date timestamp)
	{
		super (code, severity, parameters, userStatus, timestamp);
	}
	static
	{
		// The first argument must equal the string returned by getResourceBundleName.
		ResourceHandler.registerResourceBundle ("UdpNmModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", UdpNmModelTransformerOperationStatus.class.getClassLoader ()); //$NON-NLS-1$
	}
	public 	String 		getResourceBundleName ()
	{
		return "UdpNmModelTransformerOperationStatus"; //$NON-NLS-1$
	}	
	/**
	 * Static initializers run in textual order, so this registration happens after the bundle
	 * registration above.
	 */
	public static final String 	CODE_WARNING_NO_RX_NMPDU 	 = OperationStatusRegistry.register (UdpNmModelTransformerOperationStatus.class, "WARNING_NO_RX_NMPDU", CODEPREFIX + "_1", 2);
	public static final UdpNmModelTransformerOperationStatus WARNING_NO_RX_NMPDU (String chnName)
 	{
		// Severity 2 is hard-coded here to match the value passed at registration, and the channel
		// name is the only message parameter.
		return new UdpNmModelTransformerOperationStatus (CODE_WARNING_NO_RX_NMPDU, 2, new Object[] { chnName }, false);
 	}
}
