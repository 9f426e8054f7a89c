/*
 * Configures the ComXf module from the system model. A filter admits only transformation
 * technologies that are serializers with protocol "COMBased" and version "1" or "1.0.0". That
 * filter, the helper's signal-group mapping filter and the Rx/Tx API name prefixes go into one
 * static XfTransformerHelper shared by all instances. doTransform collects the transformed
 * ISignals of the ECU instance through that helper and exports them, or records a
 * nothing-to-import status when none are found.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.XfTransformerHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.ITransformationTechnology;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.TransformerClassEnum;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ComXfTransformer extends AbstractV2ComTransformer {
    
    public ComXfTransformer() {
        super("ComXf"); //$NON-NLS-1$
    }
    
    /** The module name we create. */
    private static final String XFRM_MODULE_NAME = "ComXf"; //$NON-NLS-1$
    /** The prefix for the API names of rx xfrm funcs. */
    private static final String PREFIX_API_XFRM_RX = "ComXf_Inv_"; //$NON-NLS-1$
    /** The prefix for the API names of tx xfrm funcs. */
    private static final String PREFIX_API_XFRM_TX = "ComXf_"; //$NON-NLS-1$

    /** Filter for allowed transf. techs. */
    private static final AbstractInstanceFilter<ITransformationTechnology> FILTER_XFRM_TECH = 
                new AbstractInstanceFilter<ITransformationTechnology>() {
        /** The supported protocol. */
        private static final String ALLOWED_PROTOCOL = "COMBased"; //$NON-NLS-1$
        /** The allowed versions. */
        private final List<String> ALLOWED_VERSIONS = Arrays.asList("1", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
        // All three conditions must hold. A serializer with protocol "COMBased" and version
        // "1.0.0" is kept, while version "1.1" is dropped. A null protocol or version is rejected
        // rather than throwing, since equals and contains are called on the constants.
        @Override
        public boolean retainInst(ITransformationTechnology inst) {
            return TransformerClassEnum.SERIALIZER == inst.getTransformerClass() 
                && ALLOWED_PROTOCOL.equals(inst.getProtocol())
                && ALLOWED_VERSIONS.contains(inst.getVersion());
        }
    };
    
    
    /** Helper for collecting and exporting the transformed iSigs. */
    private static final XfTransformerHelper HLP; 
    static {
        // Built once at class load; the static initializer follows FILTER_XFRM_TECH in textual
        // order, so the filter is already assigned when the helper receives it.
        HLP = new XfTransformerHelper(XFRM_MODULE_NAME, FILTER_XFRM_TECH, 
                XfTransformerHelper.FILTER_SIGGRP_MAPPING, PREFIX_API_XFRM_RX, PREFIX_API_XFRM_TX);
    }
            
    
    @Override
    public void doTransform(final ISystem systemModel, IEcuInstance ecuInstance, 
            Map<String, ModuleConfiguration> modules, Map<String, String> options, 
            DCtxt dataContext, INameMangler nameMangler) throws APIException {
        
        // A new collector is created for each call, so collected instances are not reused between
        // ECU instances.
        DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nameMangler, m_status);
        Collection<XfTransformerHelper.XfrmISignal> xfrmSigs = HLP.getXfrmISignals(dic, ecuInstance, systemModel, nameMangler, 
                projectContainsModuleOfType("LdCom"), isAddInstanceSuffixOptionSet()); //$NON-NLS-1$
        
        // When no transformed signals are found, nothing is written into dataContext by this
        // method and only the status is added.
        if (!xfrmSigs.isEmpty()) {
            HLP.doExport(dataContext, xfrmSigs);            
        } else {
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("ComXf XfrmImplementationMapping")); //$NON-NLS-1$
        }
    }    
}
