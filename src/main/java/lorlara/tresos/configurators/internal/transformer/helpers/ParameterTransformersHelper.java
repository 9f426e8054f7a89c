package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.InternalModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;

/**
 * Internal class that contains static parameter transformer helps.
 */
public class ParameterTransformersHelper {

    /**
     * Integer parameter type.
     */
    public static final int PARAM_TYPE_INT = 0;

    /**
     * Float parameter type.
     */
    public static final int PARAM_TYPE_FLOAT = 1;

    /**
     * String parameter type.
     */
    public static final int PARAM_TYPE_STRING = 2;

    /**
     * Boolean parameter type.
     */
    public static final int PARAM_TYPE_BOOLEAN = 3;

    /**
     * Enum parameter type.
     */
    public static final int PARAM_TYPE_ENUM = 4;

    /**
     * Method that will access the canonical value from the system model
     * container based on the give memberPath. Upon success the value found
     * is returned.
     *
     * @param sysModelObj
     *            of the system model container.
     * @param memberPath
     *            member path to access the canonical value.
     * @return Object value accessed
     */
    public static Object getCanonicalVal(final IEntity sysModelObj, final String memberPath) {
        // Return status ignored
        APIOperationStatus dontcareStatus = APIOperationStatus.getOkStatus();
        return SystemModelAdaptor.getCanonicalVal(sysModelObj, memberPath, dontcareStatus);
    }

    /**
     * Method that writes the parameter val to a configuration container.
     *
     * @param nodeCfgContainer
     *            the configuration container to which model data transfored
     *            will be written.
     * @param parameterName
     *            name of the parameter associated with val.
     * @param val
     *            to be written.
     * @param type
     *            the type of the value.
     */
    public static void writeConfigParam(final DCtxt nodeCfgContainer, final String parameterName, final Object val, final int type, final APIOperationStatus status, final boolean issueWarning) {
    	// If there is no configuration container we won't be able to do any transformation
    	// and we simply return on that case.
        if(nodeCfgContainer == null) {
            return;
        }

        if (val != null) {
            switch (type) {
                case ParameterTransformersHelper.PARAM_TYPE_INT:
                    nodeCfgContainer.var.nsAddInt("INTEGER",parameterName, (Long) val);
                    break;
                case ParameterTransformersHelper.PARAM_TYPE_FLOAT:
                	nodeCfgContainer.var.nsAddFloat("FLOAT",parameterName, (Double) val);
                    break;
                case ParameterTransformersHelper.PARAM_TYPE_STRING:
                	nodeCfgContainer.var.nsAddString("STRING",parameterName, val.toString());
                    break;
                case ParameterTransformersHelper.PARAM_TYPE_BOOLEAN:
                	nodeCfgContainer.var.nsAddBool("BOOLEAN", parameterName, (Boolean) val);
                    break;
                case ParameterTransformersHelper.PARAM_TYPE_ENUM:
                	nodeCfgContainer.var.nsAddValue("ENUMERATION", parameterName, val.toString());
                    break;
                default:
                    status.addStatus(InternalModelTransformerOperationStatus.INVALID_MAPPING(parameterName,nodeCfgContainer.getPath()));
                    break;
            }
        } else {
            if (issueWarning) {
                status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(parameterName, nodeCfgContainer.getPath()));
            }
        }
    }
}
