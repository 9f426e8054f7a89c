package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;

import java.util.LinkedHashMap;

/**
 * ParameterTransformer takes care of doing the translation of parameter values
 * when the mapping is one to one. The translation is done by retrieving a value
 * from the system model object based on the member's name and writing it to a
 * parameter with the given name in the configuration container.
 */

public class ParameterTransformer {

    // -- Member Variables ------------------------------------------------- //
    /**
     * System model object that has the information for the node.
     */
    private final IEntity m_sysModelObj;
    /**
     * Configuration container to which model data transformed will be written.
     */
    private final DCtxt m_nodeCfgContainer;

    /**
     * Flag for raising a warning in some methods when a parameter was not set
     */
    private final boolean m_issueWarning;

    // -- Constructor Methods ---------------------------------------------- //
    /**
     * Constructor method for ParameterTransformer.
     *
     * @param sysModelObj
     *            the ECUC specific SystemTemplate model object.
     * @param nodeCfgContainer
     *            the configuration container to which model data transfored
     *            will be written.
     */
    public ParameterTransformer(final IEntity sysModelObj, final DCtxt nodeCfgContainer) {
        this(sysModelObj, nodeCfgContainer, true);
    }

    /**
     * Constructor method for ParameterTransformer.
     *
     * @param sysModelObj
     *            the ECUC specific SystemTemplate model object
     * @param nodeCfgContainer
     *            the configuration container to which model data transfored
     *            will be written
     * @param issueWarning
     *            indicates whether to report a status on each failed
     *            transformation
     */
    public ParameterTransformer(final IEntity sysModelObj, final DCtxt nodeCfgContainer, final boolean issueWarning) {
        this.m_sysModelObj = SystemModelAdaptor.getContent(sysModelObj);
        this.m_nodeCfgContainer = nodeCfgContainer;
        this.m_issueWarning = issueWarning;
    }

    // -- Interface Methods ------------------------------------------------ //

    /**
     * Translate to an Integer parameter.
     *
     * @param memberName
     *            the name of the member
     * @param parameterName
     *            the parameter name
     * @param status
     */
    public void setIntParam(final String memberName, final String parameterName, final APIOperationStatus status) {
        translateParam(memberName, parameterName, ParameterTransformersHelper.PARAM_TYPE_INT, status);
    }

    /**
     * Translate to a Float parameter.
     *
     * @param memberName
     *            the name of the member
     * @param parameterName
     *            the parameter name
     * @param status
     */
    public void setFloatParam(final String memberName, final String parameterName, final APIOperationStatus status) {
        translateParam(memberName, parameterName, ParameterTransformersHelper.PARAM_TYPE_FLOAT, status);
    }

    /**
     * Translate to a Boolean parameter.
     *
     * @param memberName
     *            the name of the member
     * @param parameterName
     *            the parameter name
     * @param status
     */
    public void setBooleanParam(final String memberName, final String parameterName, final APIOperationStatus status) {
        translateParam(memberName, parameterName, ParameterTransformersHelper.PARAM_TYPE_BOOLEAN, status);
    }

    /**
     * Translate to a String parameter.
     *
     * @param memberName
     *            the name of the member
     * @param parameterName
     *            the parameter name
     * @param status
     */
    public void setStringParam(final String memberName, final String parameterName, final APIOperationStatus status) {
        translateParam(memberName, parameterName, ParameterTransformersHelper.PARAM_TYPE_STRING, status);
    }

    /**
     * Translate to an Enum parameter.
     *
     * @param memberName
     *            the name of the member
     * @param parameterName
     *            the parameter name
     * @param mappings
     *            a map that contains key-values that map the model element to
     *            its enumeration representation.
     * @param status
     */
    public void setEnumParam(final String memberName, final String parameterName, final LinkedHashMap<Object, String> mappings, final APIOperationStatus status) {
        final Object val = SystemModelAdaptor.getCanonicalVal(this.m_sysModelObj, memberName, status);
        final Object mappedVal = mappings.get(val);
        ParameterTransformersHelper.writeConfigParam(this.m_nodeCfgContainer, parameterName, mappedVal, ParameterTransformersHelper.PARAM_TYPE_ENUM, status, this.m_issueWarning);
    }

    // -- Private Methods -------------------------------------------------- //
    /**
     * Generic method for translating any type of value.
     *
     * @param memberName
     *            the name of the member
     * @param parameterName
     *            the parameter name
     * @param status
     */
    private void translateParam(final String memberName, final String parameterName, final int type, final APIOperationStatus status) {
        final Object val = SystemModelAdaptor.getCanonicalVal(this.m_sysModelObj, memberName, status);
        ParameterTransformersHelper.writeConfigParam(this.m_nodeCfgContainer, parameterName, val, type, status, this.m_issueWarning);
    }
}
