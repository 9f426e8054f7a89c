package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;

//Variant of ParameterTransformer that falls back to a custom param value

public class ParameterTransformer2 {

    // -- Member Variables ------------------------------------------------- //
    private IEntity m_sysModelObjCustomParam = null;
    /**
     * System model object that has the information for the node.
     */
    private IEntity m_sysModelObj = null;

    /**
     * Configuration container to which model data transformed will be written.
     */
    private DCtxt m_nodeCfgContainer = null;

    // -- Constructor Methods ---------------------------------------------- //
    /**
     * Constructor method for ParameterTransformer2. puts in custom param
     *
     * @param sysModelObj
     *            the ECUC specific SystemTemplate model object. Usually the
     *            container of the attribute having the custom param
     * @param sysModelObjCustomParam
     *            Custom param container since it can be member of the attribute
     *            container, or member of attributes's sub-container
     * @param nodeCfgContainer
     *            the configuration container to which model data transfored
     *            will be written
     */
    public ParameterTransformer2( final IEntity sysModelObj, final IEntity sysModelObjCustomParam,
            final DCtxt nodeCfgContainer ) {
        this.m_sysModelObj = sysModelObj;
        this.m_sysModelObjCustomParam = sysModelObjCustomParam;
        this.m_nodeCfgContainer = nodeCfgContainer;
    }

    // -- Interface Methods ------------------------------------------------ //

    /**
     * Translate to a Float parameter.
     *
     * @param memberName
     *            the name of the member that is associated with the system
     *            attribute
     * @param customParamName
     *            the name of the custom param that is associated with the
     *            system attribute
     * @param parameterName
     *            the parameter name in the config parameter set we wish to set
     *            memberName
     * @param status
     */
    public void setFloatParam( final String memberName,final String customParamName,
            final String parameterName, final APIOperationStatus status ) {
        translateParam( memberName, parameterName, customParamName, ParameterTransformersHelper.PARAM_TYPE_FLOAT,
                status );
    }

    /**
     * Translate to a Boolean parameter.
     *
     * @param memberName
     *            the name of the member that is associated with the system
     *            attribute
     * @param customParamName
     *            the name of the custom param that is associated with the
     *            system attribute
     * @param parameterName
     *            the parameter name in the config parameter set we wish to set
     *            memberName
     * @param status
     */
    public void setBooleanParam( final String memberName,final String customParamName,
            final String parameterName, final APIOperationStatus status ) {
        translateParam( memberName, parameterName, customParamName, ParameterTransformersHelper.PARAM_TYPE_BOOLEAN,
                status );
    }

    // -- Private Methods -------------------------------------------------- //
    /**
     * Generic method for translating any type of value.
     *
     * @param memberName
     *            the name of the member that is associated with the system
     *            attribute
     * @param customParamName
     *            the name of the custom param that is associated with the
     *            system attribute
     * @param parameterName
     *            the parameter name in the config parameter set we wish to set
     *            memberName
     * @param status
     */
    private void translateParam( final String memberName, final String parameterName,
            final String customParamName, final int type, final APIOperationStatus status ) {

        // first try to get the value directly from the attribute
        final Object val = getVal( memberName, customParamName, type, status );
        ParameterTransformersHelper.writeConfigParam( this.m_nodeCfgContainer, parameterName, val, type, status,
                true );
    }

    private Object getVal( final String memberName, final String customParamName,
            final int type, final APIOperationStatus status ) {
        Object val = ParameterTransformersHelper.getCanonicalVal( this.m_sysModelObj, memberName );
        if( val == null ) {
            val = SystemModelAdaptor.getCustomVal( this.m_sysModelObjCustomParam, customParamName, type, status );
        }
        return val;
    }

    /**
     * returns either member value or custom param value
     *
     * @param memberName
     *            the name of the member that is associated with the system
     *            attribute
     * @param customParamName
     *            the name of the custom param that is associated with the
     *            system attribute
     * @param status
     * @return <Long>
     */
    public Long getIntVal( final String memberName, final String customParamName,
            final APIOperationStatus status ) {
        final Object val = getVal( memberName, customParamName, ParameterTransformersHelper.PARAM_TYPE_INT, status );
        return (Long) val;
    }

    /**
     * returns either member value or custom param value
     *
     * @param memberName
     *            the name of the member that is associated with the system
     *            attribute
     * @param customParamName
     *            the name of the custom param that is associated with the
     *            system attribute
     * @param status
     * @return <Boolean>
     */
    public Boolean getBooleanVal( final String memberName, final String customParamName,
            final APIOperationStatus status ) {
        final Object val = getVal( memberName, customParamName, ParameterTransformersHelper.PARAM_TYPE_BOOLEAN, status );
        return (Boolean) val;
    }

}
