/*
 * Passes the system model object, node configuration container and warning flag straight to the
 * ParameterTransformer base class, adding no behaviour of its own.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr44;

import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.tresosdb.api.model.IEntity;

public class ParameterTransformerAR44 extends ParameterTransformer {
	
	public ParameterTransformerAR44(IEntity sysModelObj, DCtxt nodeCfgContainer, boolean issueWarning) {
		super(sysModelObj, nodeCfgContainer, issueWarning);
	}

	/**
	 * Passes false as the issueWarning argument, so only the three-argument constructor can turn
	 * that flag on.
	 */
	public ParameterTransformerAR44(IEntity sysModelObj, DCtxt nodeCfgContainer) {
		super(sysModelObj, nodeCfgContainer, false);
	}

}
