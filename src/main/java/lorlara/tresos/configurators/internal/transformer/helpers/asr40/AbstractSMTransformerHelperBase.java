/*
 * Exports per-cluster channel configuration for one ECU instance into a data context. doExport
 * optionally creates a named configuration container, then walks the ECU's communication clusters;
 * for each cluster the subclass names, it adds a channel container holding a ComM network handle
 * reference plus subclass-specific parameters. Subclasses supply every name through the abstract
 * hooks: a null configuration name writes channels directly into the given context, and a null
 * channel name skips that cluster. The returned status collects only the non-OK statuses reported
 * by the subclass.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Map;

public abstract class AbstractSMTransformerHelperBase {
    protected final IEcuInstance m_ecu;
    protected final ISystem m_sys;
    protected final Map<String, String> m_options;
    protected final INameMangler m_nm;

    protected
    AbstractSMTransformerHelperBase(
        IEcuInstance ecu, ISystem sys, INameMangler nm,
        Map<String, String> options)
    {
        m_ecu = ecu;
        m_sys = sys;
        m_nm = nm;
        m_options = options;
    }

    public APIOperationStatus doExport(DCtxt dataContext) {
        APIOperationStatus status = APIOperationStatus.getOkStatus();
        String configCtrName = getConfigCtrName();
        // With a null configuration name, the channel list is added straight under dataContext
        // instead of under a new container.
        DCtxt configCtr = configCtrName != null
                ? createConfigCtr(dataContext, configCtrName)
                : dataContext;

        // The channel list is created lazily, so no empty list is written when the ECU has no
        // clusters or every cluster's channel name is null.
        DCtxt clstCtrList = null;

        for (ICommunicationCluster clst : Collector.getCommunicationClustersOfECUInstance(m_ecu, m_sys)) {
            String clstCtrName = getSMChannelName(clst);
            if (clstCtrName != null) {
                if (clstCtrList == null) {
                    clstCtrList = configCtr.ctr.nsAddCtrLst(getSMChannelListName());
                }
                DCtxt clstDCtxt = clstCtrList.ctr.nsAddCtr("IDENTIFIABLE", clstCtrName);
                exportClusterComMHandleRef(clstDCtxt, clst);
                APIOperationStatus specificStatus = exportClusterSpecificParams(clstDCtxt, clst);
                // Only non-OK statuses are merged, so the result stays the initial OK status when
                // every cluster exports cleanly.
                if (!specificStatus.isAbsolutelyOk()) {
                    status.addStatus(specificStatus);
                }
            }
        }

        return status;
    }

    /**
     * Builds a list named configCtrName and returns its single entry, which carries the same name.
     */
    private DCtxt createConfigCtr(DCtxt dataContext, String configCtrName) {
        DCtxt cfgCtrList = dataContext.ctr.nsAddCtrLst(configCtrName);
        return cfgCtrList.ctr.nsAddCtr("IDENTIFIABLE", configCtrName);
    }

    private void exportClusterComMHandleRef(DCtxt parentCtr, ICommunicationCluster clst) {
        // The reference value is derived from the cluster's mangled name and the options map
        // passed at construction.
        RefHelper.addRefWithValue(
                parentCtr,
                getComMChannelRefName(),
                RefHelper.getComMNetworkHandleReference(m_nm.getMangledName(clst), m_options));
    }

    protected abstract String getConfigCtrName();
    protected abstract String getSMChannelListName();
    protected abstract String getComMChannelRefName();
    protected abstract String getSMChannelName(ICommunicationCluster clst);
    protected abstract APIOperationStatus exportClusterSpecificParams(DCtxt parentCtr, ICommunicationCluster clst);
}
