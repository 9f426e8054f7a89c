/*
 * Defines the single status message the LinTp model transformer reports, a warning about one SDU.
 * Loading the class registers its resource bundle and then the message code. The static
 * MULTIPLE_RECEIVERS_BUT_NO_MULTICAST method builds the status with a fixed WARNING severity,
 * while the nested factory builds one from any code and parameter array, taking the severity from
 * the registry.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.ResourceHandler;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

public class LinTpModelTransformerOperationStatus extends APIOperationStatus {
	public final static String CODEPREFIX = "LINTPTRANSFORMER";

	public static class LinTpModelTransformerOperationStatusFactory implements
			lorlara.tresos.lib2.util.IOperationStatusFactory<LinTpModelTransformerOperationStatus> {

		/**
		 * Severity is read from the registry by class and code; userStatus is false here, as in
		 * the message method.
		 */
		public LinTpModelTransformerOperationStatus newStatus(String code, Object[] params) {			
			return new LinTpModelTransformerOperationStatus(code, lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
					.getSeverity(LinTpModelTransformerOperationStatus.class, code), params, false);
		}

		public LinTpModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {			
			return new LinTpModelTransformerOperationStatus(code, lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
					.getSeverity(LinTpModelTransformerOperationStatus.class, code), params, false, timestamp);
		}

		public Class<LinTpModelTransformerOperationStatus> getOperationStatusClass() {
			return LinTpModelTransformerOperationStatus.class;
		}
	}

	static {
		// Runs before the CODE_ field initializer below, by textual order of static
		// initialization, and uses the key returned by getResourceBundleName.
		ResourceHandler.registerResourceBundle( "LinTpModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", LinTpModelTransformerOperationStatus.class.getClassLoader() );
	}

	/**
	 * Holds the value register returns for this message name, identifier and WARNING severity.
	 */
	public final static String CODE_MULTIPLE_RECEIVERS_BUT_NO_MULTICAST = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinTpModelTransformerOperationStatus.class, "MULTIPLE_RECEIVERS_BUT_NO_MULTICAST", "LINTPTRANSFORMER_1", IStatus.WARNING);

	protected LinTpModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}

	public LinTpModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}

	public String getResourceBundleName() {
		return "LinTpModelTransformerOperationStatus";
	}

	// Messages
	public final static LinTpModelTransformerOperationStatus MULTIPLE_RECEIVERS_BUT_NO_MULTICAST(String sdu) {
		// The severity passed matches the one registered above; the SDU name is the only message
		// parameter.
		return new LinTpModelTransformerOperationStatus(CODE_MULTIPLE_RECEIVERS_BUT_NO_MULTICAST, IStatus.WARNING, new Object[] { sdu }, false);
	}

}
