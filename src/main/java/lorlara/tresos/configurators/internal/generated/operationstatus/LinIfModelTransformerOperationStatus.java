/*
 * Defines the status messages the LinIf model transformer can report, each as a named code with a
 * default severity and a list of message parameters. Loading the class first registers a resource
 * bundle under the key that getResourceBundleName returns. It then registers each code with the
 * status registry and keeps the returned value in a CODE_ constant. Statuses come either from the
 * named static methods, which pass a fixed severity and typed arguments, or from the nested
 * factory, which takes a code and raw parameters and asks the registry for the severity. Every
 * status created here has userStatus set to false.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.ResourceHandler;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;

public class LinIfModelTransformerOperationStatus extends APIOperationStatus {
	/**
	 * Common prefix of this class's status identifiers; the identifiers passed to register below
	 * spell it out literally, so changing this constant alone does not rename them.
	 */
	public final static String CODEPREFIX = "LINIFTRANSFORMER";

	/**
	 * Builds statuses from a code and a parameter array, for callers that hold only the code
	 * instead of calling a typed message method; as a static nested class it needs no enclosing
	 * status instance.
	 */
	public static class LinIfModelTransformerOperationStatusFactory implements
			lorlara.tresos.lib2.util.IOperationStatusFactory<LinIfModelTransformerOperationStatus> {

		/**
		 * Severity is not passed in but looked up in the registry by this class and the given
		 * code; params are handed on unchanged.
		 */
		public LinIfModelTransformerOperationStatus newStatus(String code, Object[] params) {			
			return new LinIfModelTransformerOperationStatus(code, lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
					.getSeverity(LinIfModelTransformerOperationStatus.class, code), params, false);
		}

		/**
		 * Same as the two-argument form but keeps the caller's timestamp, so it goes through the
		 * public five-argument constructor.
		 */
		public LinIfModelTransformerOperationStatus newStatus(String code, Object[] params, Date timestamp) {			
			return new LinIfModelTransformerOperationStatus(code, lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
					.getSeverity(LinIfModelTransformerOperationStatus.class, code), params, false, timestamp);
		}

		/**
		 * Tells the generic factory interface which status class this factory produces.
		 */
		public Class<LinIfModelTransformerOperationStatus> getOperationStatusClass() {
			return LinIfModelTransformerOperationStatus.class;
		}
	}

	static {
		// Static initializers run in textual order, so this block registers the bundle before any
		// CODE_ field below calls register; the first argument is the same key
		// getResourceBundleName returns, while the bundle base name is shared by the sibling
		// status classes in this package, each under its own key.
		ResourceHandler.registerResourceBundle( "LinIfModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", LinIfModelTransformerOperationStatus.class.getClassLoader() );
	}

	/**
	 * Each CODE_ constant holds what register returns for this class, a message name, an
	 * identifier and a default severity; the matching message method below passes the same
	 * severity literal, e.g. WARNING both here and in NO_LIN_CLUSTER().
	 */
	public final static String CODE_NO_LIN_CLUSTER = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "NO_LIN_CLUSTER", "LINIFTRANSFORMER_2", IStatus.WARNING);
	/**
	 * Identifiers are not consecutive (2, 13, then 26 to 33); they are fixed strings, so
	 * reordering these fields changes neither identifier nor severity.
	 */
	public final static String CODE_LIN_CLUSTER_WRONGNUMBEROFCHANNELS = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "LIN_CLUSTER_WRONGNUMBEROFCHANNELS", "LINIFTRANSFORMER_13", IStatus.ERROR);
	public final static String CODE_COULD_NOT_EXPORT_PDU_BAD_INSTANCES = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "COULD_NOT_EXPORT_PDU_BAD_INSTANCES", "LINIFTRANSFORMER_26", IStatus.WARNING);
	public final static String CODE_LIN_CLUSTER_NO_LIN_CHANNEL = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "LIN_CLUSTER_NO_LIN_CHANNEL", "LINIFTRANSFORMER_27", IStatus.ERROR);
	public final static String CODE_SUBSTITUTED_FRAME_NOT_USED = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "SUBSTITUTED_FRAME_NOT_USED", "LINIFTRANSFORMER_28", IStatus.WARNING);
	public final static String CODE_FRAME_REFERENCED_BY_MULTIPLE_FTS = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "FRAME_REFERENCED_BY_MULTIPLE_FTS", "LINIFTRANSFORMER_29", IStatus.WARNING);
	public final static String CODE_COULD_NOT_CALC_FIXED_FRAME_SDU_BYTES = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "COULD_NOT_CALC_FIXED_FRAME_SDU_BYTES", "LINIFTRANSFORMER_30", IStatus.ERROR);
	public final static String CODE_LIN_SLAVE_CONFIG_NO_IDENT_GIVEN = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "LIN_SLAVE_CONFIG_NO_IDENT_GIVEN", "LINIFTRANSFORMER_31", IStatus.WARNING);
	public final static String CODE_LIN_SCHTAB_REFERS_TO_FT_OF_LOCAL_LINSLAVE_CC = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "LIN_SCHTAB_REFERS_TO_FT_OF_LOCAL_LINSLAVE_CC", "LINIFTRANSFORMER_32", IStatus.WARNING);
	public final static String CODE_MORE_THAN_ONE_CC_ON_LIN_CHANNEL = lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry
			.register(LinIfModelTransformerOperationStatus.class, "MORE_THAN_ONE_CC_ON_LIN_CHANNEL", "LINIFTRANSFORMER_33", IStatus.ERROR);

	/**
	 * Protected, so code outside this package and its subclasses gets statuses from the message
	 * methods or the factory rather than constructing them directly.
	 */
	protected LinIfModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}

	/**
	 * Public form that carries an explicit timestamp; the factory's three-argument newStatus uses
	 * it.
	 */
	public LinIfModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}

	/**
	 * Returns the same key the static block registered the bundle under, so the two strings must
	 * be changed together.
	 */
	public String getResourceBundleName() {
		return "LinIfModelTransformerOperationStatus";
	}

	// Messages
	public final static LinIfModelTransformerOperationStatus NO_LIN_CLUSTER() {
		// The message takes no parameters, so an empty array rather than null is passed.
		return new LinIfModelTransformerOperationStatus(CODE_NO_LIN_CLUSTER, IStatus.WARNING, new Object[] {}, false);
	}
	public final static LinIfModelTransformerOperationStatus LIN_CLUSTER_WRONGNUMBEROFCHANNELS(String clustername, int channelNr) {
		// The int is boxed into an Integer to fit the Object[] parameter list; arguments keep
		// their declared order, cluster name first, then channel number.
		return new LinIfModelTransformerOperationStatus(CODE_LIN_CLUSTER_WRONGNUMBEROFCHANNELS, IStatus.ERROR, new Object[] { clustername, new Integer(channelNr) }, false);
	}
	public final static LinIfModelTransformerOperationStatus COULD_NOT_EXPORT_PDU_BAD_INSTANCES(String pdu, String ft) {
		return new LinIfModelTransformerOperationStatus(CODE_COULD_NOT_EXPORT_PDU_BAD_INSTANCES, IStatus.WARNING, new Object[] { pdu, ft }, false);
	}
	public final static LinIfModelTransformerOperationStatus LIN_CLUSTER_NO_LIN_CHANNEL(String clustername, String channelName) {
		return new LinIfModelTransformerOperationStatus(CODE_LIN_CLUSTER_NO_LIN_CHANNEL, IStatus.ERROR, new Object[] { clustername, channelName }, false);
	}
	public final static LinIfModelTransformerOperationStatus SUBSTITUTED_FRAME_NOT_USED(String substFrameName) {
		return new LinIfModelTransformerOperationStatus(CODE_SUBSTITUTED_FRAME_NOT_USED, IStatus.WARNING, new Object[] { substFrameName }, false);
	}
	public final static LinIfModelTransformerOperationStatus FRAME_REFERENCED_BY_MULTIPLE_FTS(String frameName) {
		return new LinIfModelTransformerOperationStatus(CODE_FRAME_REFERENCED_BY_MULTIPLE_FTS, IStatus.WARNING, new Object[] { frameName }, false);
	}
	public final static LinIfModelTransformerOperationStatus COULD_NOT_CALC_FIXED_FRAME_SDU_BYTES(String linIfFrameType, String scheduleTableName, String posInTable) {
		// posInTable arrives as a String here, unlike the long position taken by
		// LIN_SCHTAB_REFERS_TO_FT_OF_LOCAL_LINSLAVE_CC, so callers convert the position before the
		// call.
		return new LinIfModelTransformerOperationStatus(CODE_COULD_NOT_CALC_FIXED_FRAME_SDU_BYTES, IStatus.ERROR, new Object[] { linIfFrameType, scheduleTableName, posInTable }, false);
	}
	public final static LinIfModelTransformerOperationStatus LIN_SLAVE_CONFIG_NO_IDENT_GIVEN(String linMasterPath, String generatedName) {
		return new LinIfModelTransformerOperationStatus(CODE_LIN_SLAVE_CONFIG_NO_IDENT_GIVEN, IStatus.WARNING, new Object[] { linMasterPath, generatedName }, false);
	}
	public final static LinIfModelTransformerOperationStatus LIN_SCHTAB_REFERS_TO_FT_OF_LOCAL_LINSLAVE_CC(String linScheduleTable, long positionInTable) {
		// The long position is boxed into a Long for the parameter array, after the schedule table
		// name.
		return new LinIfModelTransformerOperationStatus(CODE_LIN_SCHTAB_REFERS_TO_FT_OF_LOCAL_LINSLAVE_CC, IStatus.WARNING, new Object[] { linScheduleTable, new Long(positionInTable) }, false);
	}
	public final static LinIfModelTransformerOperationStatus MORE_THAN_ONE_CC_ON_LIN_CHANNEL(String linCluster, String linCCs) {
		// As with the other ERROR messages in this class (identifiers 13, 27, 30 and 33), the
		// severity passed here matches the one registered for the code.
		return new LinIfModelTransformerOperationStatus(CODE_MORE_THAN_ONE_CC_ON_LIN_CHANNEL, IStatus.ERROR, new Object[] { linCluster, linCCs }, false);
	}

}
