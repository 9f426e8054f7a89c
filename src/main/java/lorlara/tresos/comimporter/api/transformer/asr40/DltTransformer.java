/*
 * Imports the DLT logging setup of one ECU from a system model into the Dlt module's configuration
 * tree. doTransform collects the ECU's PDU instances, keeps the general-purpose PDUs of category
 * "DLT", and has DltConfigHelper build a DltConfig from them. It then chooses one of two container
 * layouts, depending on whether the Dlt module release is at least 4.8.0. It writes protocol
 * settings, Rx/Tx PDU references, one DltSwc container per application with its contexts, and one
 * container per log channel. Last, it writes assignment containers that refer to both, so the SWC
 * and log-channel containers must already exist in the maps returned by their export methods.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr51.dlt.DltConfigHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr51.dlt.DltConfigHelper.DltApplication;
import lorlara.tresos.configurators.internal.transformer.helpers.asr51.dlt.DltConfigHelper.DltConfig;
import lorlara.tresos.configurators.internal.transformer.helpers.asr51.dlt.DltConfigHelper.DltContext;
import lorlara.tresos.configurators.internal.transformer.helpers.asr51.dlt.DltConfigHelper.DltLogChannel;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * V2 transformer for Dlt module.
 */
public class DltTransformer extends AbstractV2ComTransformer {

    /**
     * Compared case-sensitively with the PDU category in isDltPduInstance; only an exact "DLT"
     * qualifies.
     */
    private static final String CATEGORY_DLT = "DLT";

    /** Constructor. */
    public DltTransformer() {
        super("Dlt");
    }

    /**
     * Keys are Optionals, so the Optional returned by getLogTraceDefaultLogThreshold is used
     * directly as the lookup key. For example, Optional.of("WARN") maps to "DLT_LOG_WARN", while
     * an empty Optional or an unlisted level yields null and no threshold is written.
     */
    private final static Map<Optional<String>, String> DLT_CHN_THRESHOLD_MAP = createDltChannelThresholdMap();

    /**
     * Works like the threshold map: only the two listed trace states map to a flag, and any other
     * value, including an empty Optional, yields null and the flag is omitted.
     */
    private final static Map<Optional<String>, Boolean> DLT_CHN_TRACE_STATE_MAP = createDltChannelTraceStateMap();

    private static Map<Optional<String>, String> createDltChannelThresholdMap() {
        final Map<Optional<String>, String> ret = new LinkedHashMap<>();
        ret.put(Optional.of("FATAL"), "DLT_LOG_FATAL");
        ret.put(Optional.of("ERROR"), "DLT_LOG_ERROR");
        ret.put(Optional.of("WARN"), "DLT_LOG_WARN");
        ret.put(Optional.of("INFO"), "DLT_LOG_INFO");
        ret.put(Optional.of("DEBUG"), "DLT_LOG_DEBUG");
        ret.put(Optional.of("VERBOSE"), "DLT_LOG_VERBOSE");
        ret.put(Optional.of("OFF"), "DLT_LOG_OFF");
        return ret;
    }

    private static Map<Optional<String>, Boolean> createDltChannelTraceStateMap() {
        final Map<Optional<String>, Boolean> ret = new LinkedHashMap<>();
        ret.put(Optional.of("DEFAULT-TRACE-STATE-ENABLED"), Boolean.TRUE);
        ret.put(Optional.of("DEFAULT-TRACE-STATE-DISABLED"), Boolean.FALSE);
        return ret;
    }

    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules,
            Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
        // The collector is given this transformer's m_status, so it shares the same status object.
        final DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
        final DltConfig dltConfig = DltConfigHelper.getDltConfig(ecuInstance, getDltPduInstances(dic));
        final List<DltLogChannel> dltLogChannels = dltConfig.getDltLogChannels();
        // With no log channels nothing is written at all, not even protocol or SWC containers;
        // only a NOTHING_TO_IMPORT status is added.
        if (!dltLogChannels.isEmpty()) {
            final Map<DltLogChannel, Set<DltApplication>> dltLogChnToAppsMap = DltConfigHelper
                    .getDltLogChnToApplicationsMap(dltConfig);

            // A release of 4.8.0 or later (compare result >= 0) selects the newer layout;
            // getDltReleaseVersion passes VERSION_4_0_3 as the fallback argument to the version
            // lookup.
            final boolean isR2211Dlt = ModuleSpecVersionHelper.compareModuleVersions(getDltReleaseVersion(modules),
                    ModuleSpecVersionHelper.VERSION_4_8_0) >= 0;
            final DCtxt configSetCtr = createConfigSetContainer(dataContext, isR2211Dlt);
            // In the older layout, a multiple-configuration container sits directly under
            // dataContext, beside the config set, and holds the protocol and PDU settings. In the
            // newer layout it is null and the config set takes that role.
            final DCtxt asr42MultiCfgCtr = isR2211Dlt ? null
                    : dataContext.ctr.nsAddCtr("IDENTIFIABLE", "DltMultipleConfigurationContainer");

            final DCtxt parentCtr = isR2211Dlt ? configSetCtr : asr42MultiCfgCtr;
            final DCtxt protocolCtr = parentCtr.ctr.nsAddCtr("IDENTIFIABLE", "DltProtocol");
            exportDltProtocolCtr(protocolCtr, dltConfig, isR2211Dlt);
            // The newer layout gets one DltRxPdu entry per Rx instance, while the older one gets a
            // single DltPduConfig referring to at most one Rx and one Tx instance.
            if (isR2211Dlt) {
                exportRxPduInstances(parentCtr, dltConfig);
            } else {
                exportASR42PduInstances(parentCtr, dltConfig);
            }

            // In both layouts the SWC containers go directly under dataContext, not under the
            // config set.
            final Map<DltApplication, DCtxt> appToCtrMap = exportDltSWCContainers(dataContext, dltConfig, nm);

            final DCtxt dltLogOutputCtr = createLogOutputCtr(configSetCtr, isR2211Dlt);
            final Map<DltLogChannel, DCtxt> logChnToCtrMap = exportDltLogChannels(dltLogOutputCtr, dltLogChannels,
                    nm, isR2211Dlt);

            // Must run after both exports above, because it only links containers recorded in
            // appToCtrMap and logChnToCtrMap.
            exportLogAssignments(dltLogOutputCtr, appToCtrMap, logChnToCtrMap, dltLogChnToAppsMap, nm);
        } else {
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("DltLogChannel"));
        }
    }

    /**
     * In the newer layout DltLogOutput sits directly in the config set; in the older one it is
     * wrapped in a DltLogOutput list.
     */
    private DCtxt createLogOutputCtr(DCtxt configSetCtr, boolean isR2211Dlt) {
        final DCtxt parentCtr = isR2211Dlt ? configSetCtr : configSetCtr.ctr.nsAddCtrLst("DltLogOutput");
        return parentCtr.ctr.nsAddCtr("IDENTIFIABLE", "DltLogOutput");
    }

    /**
     * The same layout split as for DltLogOutput: the older layout puts DltConfigSet inside a list
     * of the same name.
     */
    private DCtxt createConfigSetContainer(DCtxt dataContext, boolean isR2211Dlt) {
        final DCtxt parent = isR2211Dlt ? dataContext : dataContext.ctr.nsAddCtrLst("DltConfigSet");
        return parent.ctr.nsAddCtr("IDENTIFIABLE", "DltConfigSet");
    }

    private ModuleVersion getDltReleaseVersion(Map<String, ModuleConfiguration> modules) {
        return ModuleSpecVersionHelper.getModuleReleaseVersion("Dlt", modules, ModuleSpecVersionHelper.VERSION_4_0_3);
    }

    /**
     * Creates one container per (channel, application) pair, named from both mangled names. For
     * example, channel "Chn1" with application "App1" gives "Assignment_Chn1_App1". A pair is
     * skipped when either side has no container in its map, and the list container is created even
     * if no pair is written.
     */
    private void exportLogAssignments(DCtxt dltLogOutputCtr, Map<DltApplication, DCtxt> appToCtrMap,
            Map<DltLogChannel, DCtxt> logChnToCtrMap,
            Map<DltLogChannel, Set<DltApplication>> dltLogChnToAppsMap, INameMangler nm) {
        final DCtxt dltLogChnAssignmentCtrList = dltLogOutputCtr.ctr.nsAddCtrLst("DltLogChannelAssignment");
        for (Map.Entry<DltLogChannel, Set<DltApplication>> entry : dltLogChnToAppsMap.entrySet()) {
            final DltLogChannel dltLogChn = entry.getKey();
            final String dltLogChnName = dltLogChn.getMangledName(nm);
            final DCtxt dltLogChnCtr = logChnToCtrMap.get(dltLogChn);
            if (dltLogChnCtr != null) {
                final Set<DltApplication> apps = entry.getValue();
                for (DltApplication dltApp : apps) {
                    final String dltAppName = dltApp.getMangledName(nm);
                    final DCtxt dltAppCtr = appToCtrMap.get(dltApp);
                    if (dltAppCtr != null) {
                        final DCtxt ctxCtr = dltLogChnAssignmentCtrList.ctr.nsAddCtr("IDENTIFIABLE",
                                "Assignment_" + dltLogChnName + "_" + dltAppName);
                        RefHelper.addRefWithCtr(ctxCtr, "DltLogChannelRef", dltLogChnCtr);
                        RefHelper.addRefWithCtr(ctxCtr, "DltLogChannelAssignmentSwcContextRef", dltAppCtr);
                    }
                }
            }
        }
    }

    /**
     * Returns each application's container keyed by the application, for the assignment step; the
     * map stays empty and no DltSwc list is created when there are no applications.
     */
    private Map<DltApplication, DCtxt> exportDltSWCContainers(DCtxt dataContext, DltConfig dltConfig,
            INameMangler nm) {
        final Map<DltApplication, DCtxt> ret = new LinkedHashMap<>();
        final List<DltApplication> dltApps = DltConfigHelper.getDltApplications(dltConfig);
        if (!dltApps.isEmpty()) {
            final DCtxt swcCtrList = dataContext.ctr.nsAddCtrLst("DltSwc");
            for (DltApplication dltApp : dltApps) {
                final String appName = dltApp.getMangledName(nm);
                final DCtxt swcCtr = swcCtrList.ctr.nsAddCtr("IDENTIFIABLE", appName);
                ret.put(dltApp, swcCtr);
                final List<DltContext> dltContexts = dltApp.getContexts();
                // The DltSwcContext list is created only for applications that have contexts.
                if (!dltContexts.isEmpty()) {
                    final Optional<String> optAppId = dltApp.getApplicationId();
                    final DCtxt ctxListCtr = swcCtr.ctr.nsAddCtrLst("DltSwcContext");
                    for (DltContext dltContext : dltContexts) {
                        final Optional<String> optCtxId = dltContext.getContextId();
                        final DCtxt ctxCtr = ctxListCtr.ctr.nsAddCtr("IDENTIFIABLE",
                                dltContext.getMangledName(nm));
                        // Every context of an application receives that application's id, plus its
                        // own context id, each only when present.
                        if (optAppId.isPresent()) {
                            ctxCtr.var.nsAddString("STRING", "DltSwcApplicationId",
                                    optAppId.get());
                        }
                        if (optCtxId.isPresent()) {
                            ctxCtr.var.nsAddString("STRING", "DltSwcContextId",
                                    optCtxId.get());
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The session ID and timestamp flags are written whenever they are set, independent of
     * isValid. DltHeaderUseEcuId is written only for a valid config, and is false when there is no
     * ECU id.
     */
    private void exportDltProtocolCtr(DCtxt protocolCtr, DltConfig dltConfig, boolean isR2211Dlt) {
        if (dltConfig.getSessionIdSupport().isPresent()) {
            protocolCtr.var.nsAddBool("BOOLEAN", "DltHeaderUseSessionID",
                    dltConfig.getSessionIdSupport().get());
        }
        if (dltConfig.getTimestampSupport().isPresent()) {
            protocolCtr.var.nsAddBool("BOOLEAN", "DltHeaderUseTimestamp",
                    dltConfig.getTimestampSupport().get());
        }
        if (dltConfig.isValid()) {
            final Optional<String> optEcuId = getEcuId(dltConfig);
            protocolCtr.var.nsAddBool("BOOLEAN", "DltHeaderUseEcuId", optEcuId.isPresent());
            if (optEcuId.isPresent()) {
                // The newer layout stores the id in a choice container wrapping a value container;
                // the older one stores the string directly and sets DltEcuIdChoice to "Value".
                if (isR2211Dlt) {
                    final DCtxt ecuIdChc = protocolCtr.chc.nsAddChc("IDENTIFIABLE", "DltEcuId",
                            "DltEcuIdValueChoice");

                    final DCtxt valCtr = ecuIdChc.ctr.nsAddCtr("IDENTIFIABLE", "DltEcuIdValueChoice");
                    valCtr.var.nsAddString("STRING", "DltEcuIdValue", optEcuId.get());
                } else {
                    protocolCtr.var.nsAddString("STRING", "DltEcuId", optEcuId.get());
                    protocolCtr.var.nsAddValue("ENUMERATION", "DltEcuIdChoice", "Value");
                }
            }
        }
    }

    /**
     * Used only in the newer layout; the list is created only when there are Rx instances.
     */
    private void exportRxPduInstances(DCtxt multiCfgCtr, DltConfig dltConfig) {
        final List<AbstractPduInstance> rxPduInsts = dltConfig.getDltRxPduInstances();
        if (!rxPduInsts.isEmpty()) {
            final DCtxt rxPduCtrList = multiCfgCtr.ctr.nsAddCtrLst("DltRxPdu");
            for (AbstractPduInstance rxPduInst : rxPduInsts) {
                exportRxPduInstCtr(rxPduCtrList, rxPduInst);
            }
        }
    }

    /**
     * Used only in the older layout. Only the first Rx and the first Tx instance are referenced,
     * and DltPduConfig is created only when at least one of the two lists is non-empty.
     */
    private void exportASR42PduInstances(DCtxt multiCfgCtr, DltConfig dltConfig) {
        final List<AbstractPduInstance> rxPduInsts = dltConfig.getDltRxPduInstances();
        final List<AbstractPduInstance> txPduInsts = dltConfig.getDltTxPduInstances();
        if (rxPduInsts.size() + txPduInsts.size() > 0) {
            final DCtxt pduConfigCtr = multiCfgCtr.ctr.nsAddCtr("IDENTIFIABLE", "DltPduConfig");
            if (!rxPduInsts.isEmpty()) {
                final String pduInstName = rxPduInsts.iterator().next()
                        .getInstanceName(isAddInstanceSuffixOptionSet());
                RefHelper.addEcuCPduRef(pduConfigCtr, "DltRxPduRef", getOptionsMap(), pduInstName);
            }
            if (!txPduInsts.isEmpty()) {
                final String pduInstName = txPduInsts.iterator().next()
                        .getInstanceName(isAddInstanceSuffixOptionSet());
                RefHelper.addEcuCPduRef(pduConfigCtr, "DltTxPduRef", getOptionsMap(), pduInstName);
            }
        }
    }

    private Map<DltLogChannel, DCtxt> exportDltLogChannels(DCtxt dltLogOutputCtr,
            List<DltLogChannel> dltLogChannels, INameMangler nm, boolean isR2211Dlt) {
        final Map<DltLogChannel, DCtxt> ret = new LinkedHashMap<>();
        // The channel list is always created, since doTransform calls this only with a non-empty
        // channel list.
        final DCtxt dltLogChnCtrList = dltLogOutputCtr.ctr.nsAddCtrLst("DltLogChannel");
        for (DltLogChannel dltLogChannel : dltLogChannels) {
            final String dltLogChnName = dltLogChannel.getMangledName(nm);
            final DCtxt dltLogChnCtr = dltLogChnCtrList.ctr.nsAddCtr("IDENTIFIABLE", dltLogChnName);
            ret.put(dltLogChannel, dltLogChnCtr);
            if (dltLogChannel.getLogChannelId().isPresent()) {
                dltLogChnCtr.var.nsAddString("STRING", "DltLogChannelId",
                        dltLogChannel.getLogChannelId().get());
            }
            // The newer layout stores segmentation on the channel; the older layout stores it
            // further down, as DltITxPduUsesTp on the channel's DltTxPdu container.
            if (isR2211Dlt && dltLogChannel.getSegmentationSupported().isPresent()) {
                dltLogChnCtr.var.nsAddBool("BOOLEAN", "DltLogChannelSegmentationSupported",
                        dltLogChannel.getSegmentationSupported().get());
            }
            final String logThreshold = DLT_CHN_THRESHOLD_MAP.get(dltLogChannel.getLogTraceDefaultLogThreshold());
            if (logThreshold != null) {
                dltLogChnCtr.var.nsAddValue("ENUMERATION", "DltLogChannelThreshold", logThreshold);
            }
            final Boolean defaultTraceState = DLT_CHN_TRACE_STATE_MAP
                    .get(dltLogChannel.getDefaultTraceState());
            if (defaultTraceState != null) {
                dltLogChnCtr.var.nsAddBool("BOOLEAN", "DltLogTraceStatusFlag", defaultTraceState);
            }
            // Without a Tx PDU instance the channel gets no DltTxPdu container in either layout.
            final Optional<AbstractPduInstance> optTxPduInst = dltLogChannel.getTxPduInstance();
            if (optTxPduInst.isPresent()) {
                final AbstractPduInstance pduInst = optTxPduInst.get();
                if (isR2211Dlt) {
                    exportTxPduInstRef(dltLogChnCtr, pduInst);
                } else {
                    final DCtxt txPduCtr = dltLogChnCtr.ctr.nsAddCtr("IDENTIFIABLE", "DltTxPdu");
                    final String pduInstName = pduInst.getInstanceName(isAddInstanceSuffixOptionSet());
                    RefHelper.addEcuCPduRef(txPduCtr, "DltTxPduIdRef", getOptionsMap(), pduInstName);
                    if (dltLogChannel.getSegmentationSupported().isPresent()) {
                        txPduCtr.var.nsAddBool("BOOLEAN", "DltITxPduUsesTp",
                                dltLogChannel.getSegmentationSupported().get());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Each Rx container is named after its PDU instance, and the reference points to that same
     * instance.
     */
    private void exportRxPduInstCtr(DCtxt rxPduCtrList, AbstractPduInstance rxPduInst) {
        final String pduInstName = rxPduInst.getInstanceName(isAddInstanceSuffixOptionSet());
        exportPduInstCtr(rxPduCtrList, pduInstName, pduInstName, "DltRxPduRef");
    }

    /**
     * The Tx container is always named "DltTxPdu", one per log channel container.
     */
    private void exportTxPduInstRef(DCtxt dltLogChnCtr, AbstractPduInstance txPduInst) {
        final String pduInstName = txPduInst.getInstanceName(isAddInstanceSuffixOptionSet());
        exportPduInstCtr(dltLogChnCtr, "DltTxPdu", pduInstName, "DltTxPduRef");
    }

    /**
     * Adds the container and a reference whose value is the EcuC PDU reference built from the
     * instance name and the transformer options.
     */
    private void exportPduInstCtr(DCtxt parent, String ctrName, String pduInstName, String refName) {
        final DCtxt txPduCtr = parent.ctr.nsAddCtr("IDENTIFIABLE", ctrName);
        RefHelper.addRefWithValue(txPduCtr, refName, RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
    }

    /**
     * Empty when the config has no DLT ECU, or when that ECU has no id.
     */
    private Optional<String> getEcuId(DltConfig dltConfig) {
        Optional<String> ret = Optional.empty();
        if (dltConfig.getDltEcu().isPresent()) {
            ret = dltConfig.getDltEcu().get().getEcuId();
        }
        return ret;
    }

    private List<AbstractPduInstance> getDltPduInstances(DatagramInstanceCollector dic) {
        return dic.getAllPduInstances().stream().filter(pduInst -> isDltPduInstance(pduInst))
                .collect(Collectors.toList());
    }

    /**
     * A PDU qualifies only if it is a general-purpose I-PDU and its category is exactly "DLT".
     */
    private boolean isDltPduInstance(final AbstractPduInstance pduInst) {
        final IPdu p = pduInst.getPdu();
        return (p instanceof IGeneralPurposeIPdu) && CATEGORY_DLT.equals(p.getCategory());
    }
}
