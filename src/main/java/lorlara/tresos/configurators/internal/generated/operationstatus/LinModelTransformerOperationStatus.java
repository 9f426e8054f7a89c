/*
 * Defines the three status messages the LIN model transformer can report and how they are created.
 * Loading the class registers its resource bundle and then registers each code with a default
 * severity. Named static methods build statuses with fixed severities and typed arguments, while
 * the nested factory builds them from a code and raw parameters and reads the severity from the
 * registry; both paths set userStatus to false.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.ResourceHandler;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

public class LinModelTransformerOperationStatus extends APIOperationStatus {
	/**
	 * Prefix of this class's identifiers; LINTRANSFORMER_1, _3 and _4 below are written out in
	 * full rather than built from it.
	 */
	public final static String CODEPREFIX = "LINTRANSFORMER";

	public static class LinModelTransformerOperationStatusFactory implements
			lorlara.tresos.lib2.util.IOperationStatusFactory<LinModelTransformerOperationStatus> {

		/**
		 * Used where only a code and parameters are at hand; the severity is looked up by this
		 * class and the code instead of being passed in.
		 */
		public LinModelTransformerOperationStatus newStatus(String code, Object[] params) {			
			return new LinModelTransformerOperationStatus(code, lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
					.getSeverity(LinModelTransformerOperationStatus.class, code), params, false);
		}

		public LinModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {			
			return new LinModelTransformerOperationStatus(code, lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
					.getSeverity(LinModelTransformerOperationStatus.class, code), params, false, timestamp);
		}

		public Class<LinModelTransformerOperationStatus> getOperationStatusClass() {
			return LinModelTransformerOperationStatus.class;
		}
	}

	static {
		// Runs before the CODE_ initializers below because static initializers run in textual
		// order; the key is the one getResourceBundleName returns.
		ResourceHandler.registerResourceBundle( "LinModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", LinModelTransformerOperationStatus.class.getClassLoader() );
	}

	/**
	 * Shares its message name with the LinIf status class, but is registered under this class with
	 * its own identifier and severity.
	 */
	public final static String CODE_LIN_CLUSTER_WRONGNUMBEROFCHANNELS = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinModelTransformerOperationStatus.class, "LIN_CLUSTER_WRONGNUMBEROFCHANNELS", "LINTRANSFORMER_1", IStatus.ERROR);
	public final static String CODE_CLST_NOT_CONNECTED = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinModelTransformerOperationStatus.class, "CLST_NOT_CONNECTED", "LINTRANSFORMER_3", IStatus.WARNING);
	public final static String CODE_NO_LIN_CLUSTER = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinModelTransformerOperationStatus.class, "NO_LIN_CLUSTER", "LINTRANSFORMER_4", IStatus.WARNING);

	protected LinModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}

	public LinModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}

	public String getResourceBundleName() {
		return "LinModelTransformerOperationStatus";
	}

	// Messages
	public final static LinModelTransformerOperationStatus LIN_CLUSTER_WRONGNUMBEROFCHANNELS(String clustername, int channelNr) {
		// channelNr is boxed into an Integer for the Object[] parameter list, after the cluster
		// name.
		return new LinModelTransformerOperationStatus(CODE_LIN_CLUSTER_WRONGNUMBEROFCHANNELS, IStatus.ERROR, new Object[] { clustername, new Integer(channelNr) }, false);
	}
	public final static LinModelTransformerOperationStatus CLST_NOT_CONNECTED(String clstName) {
		return new LinModelTransformerOperationStatus(CODE_CLST_NOT_CONNECTED, IStatus.WARNING, new Object[] { clstName }, false);
	}
	public final static LinModelTransformerOperationStatus NO_LIN_CLUSTER() {
		// Takes no parameters, so an empty array rather than null is passed.
		return new LinModelTransformerOperationStatus(CODE_NO_LIN_CLUSTER, IStatus.WARNING, new Object[] {}, false);
	}

}
