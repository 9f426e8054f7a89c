/*
 * Defines the single status a CAN model transformation reports, NOTHING_TO_IMPORT, which takes no
 * message arguments. Class initialization registers the resource bundle key and the code with its
 * severity before NOTHING_TO_IMPORT can read the code field. The nested factory rebuilds a status
 * from a code by reading that severity back from the registry, and getResourceBundleName returns
 * the registered key.
 */
package lorlara.tresos.configurators.internal.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

public class CanModelTransformerOperationStatus extends APIOperationStatus {

	public static final String CODEPREFIX = "CANTRANSFORMER";
	
	public static final String CODE_NOTHING_TO_IMPORT;
	
	static {
		ResourceHandler.registerResourceBundle("CanModelTransformerOperationStatus", "lorlara.tresos.configurators.internal.generated.resources.OperationStatus", CanModelTransformerOperationStatus.class.getClassLoader());
		
		// The severity registered here is the same literal that NOTHING_TO_IMPORT passes directly,
		// so statuses built either way agree.
		CODE_NOTHING_TO_IMPORT = OperationStatusRegistry.register(CanModelTransformerOperationStatus.class, "NOTHING_TO_IMPORT", "CANTRANSFORMER_2", 2);
	}
	
	public static class CanModelTransformerOperationStatusFactory implements IOperationStatusFactory<CanModelTransformerOperationStatus> {
		public CanModelTransformerOperationStatus newStatus(String code, Object[] params) {
			// Takes the severity from the registry rather than from the caller, and userStatus is
			// always false on this path.
			return new CanModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CanModelTransformerOperationStatus.class, code), params, false);
		}
		public CanModelTransformerOperationStatus newStatus(String code, Object[] params, java.util.Date timestamp) {
			return new CanModelTransformerOperationStatus(code, OperationStatusRegistry.getSeverity(CanModelTransformerOperationStatus.class, code), params, false, timestamp);
		}
		public Class<CanModelTransformerOperationStatus> getOperationStatusClass() {
			return CanModelTransformerOperationStatus.class;
		}
	}
	
	protected CanModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus) {
		super(code, severity, parameters, userStatus);
	}
	
	/**
	 * Unlike the four-argument constructor, this one is public, so code outside the package and
	 * its subclasses can build a status with a given timestamp.
	 */
	public CanModelTransformerOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, java.util.Date timestamp) {
		super(code, severity, parameters, userStatus, timestamp);
	}
	
	public String getResourceBundleName() {
		return "CanModelTransformerOperationStatus";
	}
	
	public static final CanModelTransformerOperationStatus NOTHING_TO_IMPORT() {
		return new CanModelTransformerOperationStatus( CODE_NOTHING_TO_IMPORT, 2, new Object[] {}, false);
	}

}
