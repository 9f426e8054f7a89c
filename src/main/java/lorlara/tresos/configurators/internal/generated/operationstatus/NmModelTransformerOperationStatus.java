/*
 * Sets up the status type for the Nm model transformer: loading the class registers its resource
 * bundle, and the nested factory or the constructors build statuses from a code and parameters.
 * Unlike its sibling classes it registers no codes and offers no named message methods, so every
 * status comes from the factory or a constructor.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.ResourceHandler;

import java.util.Date;

public class NmModelTransformerOperationStatus extends APIOperationStatus {
	public final static String CODEPREFIX = "NMTRANSFORMER";

	public static class NmModelTransformerOperationStatusFactory implements
			lorlara.tresos.lib2.util.IOperationStatusFactory<NmModelTransformerOperationStatus> {

		/**
		 * Severity for the given code is taken from the registry, since this class fixes no
		 * severities of its own.
		 */
		public NmModelTransformerOperationStatus newStatus(String code, Object[] params) {			
			return new NmModelTransformerOperationStatus(code, lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
					.getSeverity(NmModelTransformerOperationStatus.class, code), params, false);
		}

		public NmModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {			
			return new NmModelTransformerOperationStatus(code, lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
					.getSeverity(NmModelTransformerOperationStatus.class, code), params, false, timestamp);
		}

		public Class<NmModelTransformerOperationStatus> getOperationStatusClass() {
			return NmModelTransformerOperationStatus.class;
		}
	}

	static {
		// Uses the same key that getResourceBundleName returns.
		ResourceHandler.registerResourceBundle( "NmModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", NmModelTransformerOperationStatus.class.getClassLoader() );
	}


	/**
	 * Protected, so code outside this package and its subclasses creates statuses through the
	 * factory or the public timestamped constructor.
	 */
	protected NmModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}

	public NmModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}

	public String getResourceBundleName() {
		return "NmModelTransformerOperationStatus";
	}


}
