/*
 * Defines the statuses a CanNm model transformation reports: WARNING_NUMBER_OF_NMPDUS_TOO_MANY and
 * WARNING_NUMBER_OF_NMPDUS_NONE for a channel and direction, and NO_CANNM_CLUSTERS without
 * arguments. Class initialization registers the bundle key and then the three codes, all with
 * severity 2, before any factory method reads them. The nested factory rebuilds statuses from a
 * code by looking up that severity, and getResourceBundleName returns the registered key.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

public class CanNmModelTransformerOperationStatus extends APIOperationStatus {

	/**
	 * The three code strings registered below each begin with this prefix.
	 */
	public static final String CODEPREFIX = "CANNMTRANSFORMER";
	
	public static final String CODE_WARNING_NUMBER_OF_NMPDUS_TOO_MANY;
	public static final String CODE_WARNING_NUMBER_OF_NMPDUS_NONE;
	public static final String CODE_NO_CANNM_CLUSTERS;
	
	static {
		ResourceHandler.registerResourceBundle("CanNmModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", CanNmModelTransformerOperationStatus.class.getClassLoader());
		
		// Each named factory method passes the same literal 2 used here. Changing one without the
		// other makes directly built statuses differ from those the nested factory rebuilds.
		CODE_WARNING_NUMBER_OF_NMPDUS_TOO_MANY = OperationStatusRegistry.register(CanNmModelTransformerOperationStatus.class, "WARNING_NUMBER_OF_NMPDUS_TOO_MANY", "CANNMTRANSFORMER_5", 2);
		CODE_WARNING_NUMBER_OF_NMPDUS_NONE = OperationStatusRegistry.register(CanNmModelTransformerOperationStatus.class, "WARNING_NUMBER_OF_NMPDUS_NONE", "CANNMTRANSFORMER_6", 2);
		CODE_NO_CANNM_CLUSTERS = OperationStatusRegistry.register(CanNmModelTransformerOperationStatus.class, "NO_CANNM_CLUSTERS", "CANNMTRANSFORMER_7", 2);
	}
	
	/**
	 * Lets callers holding only a code string and parameter array rebuild a status; userStatus is
	 * fixed to false on both newStatus paths.
	 */
	public static class CanNmModelTransformerOperationStatusFactory implements IOperationStatusFactory<CanNmModelTransformerOperationStatus> {
		public CanNmModelTransformerOperationStatus newStatus(String code, Object[] params) {
			return new CanNmModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CanNmModelTransformerOperationStatus.class, code), params, false);
		}
		public CanNmModelTransformerOperationStatus newStatus(String code, Object[] params, java.util.Date timestamp) {
			return new CanNmModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CanNmModelTransformerOperationStatus.class, code), params, false, timestamp);
		}
		public Class<CanNmModelTransformerOperationStatus> getOperationStatusClass() {
			return CanNmModelTransformerOperationStatus.class;
		}
	}
	
	protected CanNmModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}
	
	public CanNmModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, java.util.Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}
	
	public String getResourceBundleName() {
		return "CanNmModelTransformerOperationStatus";
	}
	
	/**
	 * Takes the channel name, the direction and the count, all as strings, so the count arrives
	 * already formatted; the array keeps this order.
	 */
	public static final CanNmModelTransformerOperationStatus WARNING_NUMBER_OF_NMPDUS_TOO_MANY(final String chnName, final String dir, final String number) {
		return new CanNmModelTransformerOperationStatus( CODE_WARNING_NUMBER_OF_NMPDUS_TOO_MANY, 2, new Object[] { chnName, dir, number }, false);
	}

	/**
	 * Takes the same arguments as the too-many case, minus the count.
	 */
	public static final CanNmModelTransformerOperationStatus WARNING_NUMBER_OF_NMPDUS_NONE(final String chnName, final String dir) {
		return new CanNmModelTransformerOperationStatus( CODE_WARNING_NUMBER_OF_NMPDUS_NONE, 2, new Object[] { chnName, dir }, false);
	}

	public static final CanNmModelTransformerOperationStatus NO_CANNM_CLUSTERS() {
		return new CanNmModelTransformerOperationStatus( CODE_NO_CANNM_CLUSTERS, 2, new Object[] {}, false);
	}

}
