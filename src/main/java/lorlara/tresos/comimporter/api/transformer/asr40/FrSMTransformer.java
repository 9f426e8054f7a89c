/*
 * Exports the FrSM configuration for one ECU by handing FlexRay-specific names to a shared
 * state-manager export helper. doTransform builds the helper from the system model, the ECU, the
 * name mangler and the options. It then runs the export into the data context and records the
 * status only when that status is not fully OK. The helper supplies the container and reference
 * names, and it names a channel only for FlexRay clusters. For each channel it adds a reference to
 * the matching FrIf cluster.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.AbstractSMTransformerHelperBase;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Map;

public class FrSMTransformer extends AbstractV2ComTransformer {
    private static class FrSMTransformerHelper extends AbstractSMTransformerHelperBase{
        public FrSMTransformerHelper(IEcuInstance ecu, ISystem sys, INameMangler nm, Map<String, String> options) {
            super(ecu, sys, nm, options);
        }

        @Override
        protected String getConfigCtrName() {
            return "FrSMConfig";
        }
        @Override
        protected String getSMChannelListName() {
            return "FrSMCluster";
        }
        @Override
        protected String getComMChannelRefName() {
            return "FrSMComMNetworkHandleRef";
        }
        @Override
        protected String getSMChannelName(ICommunicationCluster clst) {
            // Any cluster that is not FlexRay gets null, while a FlexRay cluster is named by its
            // mangled name.
            return clst instanceof IFlexrayCluster ? m_nm.getMangledName(clst) : null;
        }
        @Override
        protected APIOperationStatus exportClusterSpecificParams(DCtxt smChn, ICommunicationCluster clst) {
            RefHelper.addRefWithValue(smChn, "FrSMFrIfClusterRef", getFrIfClstRef(clst));
            return APIOperationStatus.getOkStatus();
        }

        /**
         * The reference is the FrIf configuration path taken from the options, then
         * "/FrIfConfig/", then the mangled cluster name, the same name getSMChannelName gives the
         * channel.
         */
        private String getFrIfClstRef(ICommunicationCluster clst) {
            StringBuilder configPathFrIfClst = new StringBuilder(RefHelper.getConfigPath("FrIf", m_options));
            return configPathFrIfClst.append("/FrIfConfig/").append(m_nm.getMangledName(clst)).toString();
        }
    }
    public FrSMTransformer() {
        super("FrSM");
    }
    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules,
            Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
        APIOperationStatus exportStatus = new FrSMTransformerHelper(ecuInstance, systemModel, nm, options).doExport(dataContext);
        // A fully OK export adds nothing, so the transformer's collected status changes only for
        // warnings or errors.
        if(!exportStatus.isAbsolutelyOk()) {
            addStatus(exportStatus);
        }
    }
}
