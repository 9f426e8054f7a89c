/*
 * Builds the Service Discovery configuration of one ECU from an AUTOSAR system model and writes it
 * into a configuration data context. doTransform collects the ECU's Ethernet socket instances and
 * groups them by physical channel. It then creates one SdInstance per channel, or, when
 * SystemModelAdaptor.isBMEcu holds, one per channel and Ethernet controller of the ECU on that
 * channel. Each SdInstance gets a hostname, PDU references, server and client service containers,
 * event handlers, consumed event groups, capability records and subscribe-eventgroup retry
 * parameters. Within one SdInstance, timers with equal settings share one timer container through
 * a per-role TreeMap. Values that cannot be set are reported to m_status.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.SdModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdInstanceHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdPduInstanceCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdTimer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.sd.SdTransformerEnums;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.tagwithoptionalvalue.ITagWithOptionalValue;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Transformer for the "Sd" module; it keeps no instance state of its own apart from the status and
 * options it inherits.
 */
public class SdTransformer extends AbstractV2ComTransformer {
    /**
     * Static, stateless grouper that keys each socket instance by its physical channel;
     * doTransform uses it to split the ECU's sockets per channel.
     */
    private static final AbstractInstanceGrouper<IEthernetPhysicalChannel, EthernetSocketInstance> GRP_CHN = createChannelGrouper();

    /**
     * Returns an anonymous grouper whose only rule is the socket's physical channel, so sockets on
     * the same channel fall into one group.
     */
    private static AbstractInstanceGrouper<IEthernetPhysicalChannel, EthernetSocketInstance> createChannelGrouper() {
        return new AbstractInstanceGrouper<IEthernetPhysicalChannel, EthernetSocketInstance>() {
            @Override
            public IEthernetPhysicalChannel getGroup(EthernetSocketInstance inst) {
                return inst.getPhysicalChannel();
            }
        };
    };


    /**
     * Lookup from the model's version-driven find behaviour value to the enumeration literal
     * written for clients; Map.get yields null for a key that is absent.
     */
    private static final Map<String, String> VERSION_DRIVEN_FIND_BEHAVIOR_MAP = SystemModelAdaptor.createVersionDrivenFindBehaviorMap();

    /**
     * Passes "Sd" as the module name to the base transformer.
     */
    public SdTransformer() {
        super("Sd");
    }

    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nameMangler)
            throws APIException {
        // The option is read once and handed down to PDU instance naming for every SdInstance.
        boolean addInstNameSuffix = isAddInstanceSuffixOptionSet();
        // The collector shares m_status, so problems it finds while collecting appear in the same
        // status as this transformer's.
        DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nameMangler, m_status);
        Collection<EthernetSocketInstance> socketInsts = dic.getEthernetSockets();
        // With no Ethernet sockets, no SdConfig container is created at all and only
        // NOTHING_TO_IMPORT is reported.
        if (!socketInsts.isEmpty()) {
            // One SdConfig container holds the single SdInstance list that every channel below
            // adds to.
            DCtxt configSetLst = dataContext.ctr.nsAddCtrLst("SdConfig");
            DCtxt configSet = configSetLst.ctr.nsAddCtr("IDENTIFIABLE", "SdConfig");
            DCtxt serviceInstanceLst = configSet.ctr.nsAddCtrLst("SdInstance");

            // Each channel key comes from GRP_CHN, so a channel appears once however many sockets
            // use it.
            Map<IEthernetPhysicalChannel, Collection<EthernetSocketInstance>> chns2SocketInsts = AbstractInstanceGrouper.group(GRP_CHN, socketInsts);
            for (IEthernetPhysicalChannel chn : chns2SocketInsts.keySet()) {
                // The branch depends only on the ECU, so every channel of one ECU takes the same
                // path.
                if (SystemModelAdaptor.isBMEcu(ecuInstance)) {
                    // one SD instance per communication controller of the ECU on this channel
                    Collection<IEthernetCommunicationController> ccsOfEcuOnChannel = getEthernetCCsOfEcuAndPhysicalChannel(ecuInstance, chn);
                    for (IEthernetCommunicationController ccOfEcuOnChn : ccsOfEcuOnChannel) {
                        // The helper is limited to this one controller through Optional.of, so it
                        // only sees the endpoints reachable through it.
                        SdInstanceHelper sdInstanceHelper = new SdInstanceHelper(systemModel, ecuInstance, Optional.of(ccOfEcuOnChn), chn, dic, nameMangler, m_status);
                        String physChnMangledName = nameMangler.getMangledName(chn);
                        // The controller's name is appended to keep names unique when the ECU has
                        // several controllers on one channel; channel "Chn1" with controller "Cc0"
                        // gives "Chn1_Cc0".
                        String sdInstCtrName = physChnMangledName + "_" + nameMangler.getMangledName(ccOfEcuOnChn);
                        exportServiceInstance(sdInstanceHelper, nameMangler, addInstNameSuffix, serviceInstanceLst, sdInstCtrName);
                    }
                } else {
                    // Optional.empty leaves the helper unrestricted to a controller, and the
                    // container is named only by the channel, one SdInstance per channel.
                    SdInstanceHelper sdInstanceHelper = new SdInstanceHelper(systemModel, ecuInstance, Optional.empty(), chn, dic, nameMangler, m_status);
                    String sdInstCtrName = nameMangler.getMangledName(chn);
                    exportServiceInstance(sdInstanceHelper, nameMangler, addInstNameSuffix, serviceInstanceLst, sdInstCtrName);
                }
            }
        } else {
            // Reported under "SocketConnection"; nothing has been written into the data context in
            // this case.
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("SocketConnection"));
        }
    }

    /**
     * Returns true at the first application endpoint that has at least one consumed or provided
     * service instance; with no endpoints, or only empty ones, it returns false.
     */
    private boolean containsSdService(SdInstanceHelper sdInstanceHelper) {
        boolean ret = false;
        for (SdInstanceHelper.IAppEndpoint aep : sdInstanceHelper.getApplicationEndPoints()) {
            if (aep.getConsumedServiceInstances().size() + aep.getProvidedServiceInstances().size() > 0) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private void exportServiceInstance(SdInstanceHelper sdInstanceHelper, INameMangler nameMangler, boolean addInstNameSuffix, DCtxt serviceInstanceLst, String sdInstCtrName) {
        // A channel whose endpoints carry no services produces no SdInstance container, so no
        // empty instance reaches the configuration.
        if (containsSdService(sdInstanceHelper)) {
            DCtxt serviceInstance = serviceInstanceLst.ctr.nsAddCtr("IDENTIFIABLE", sdInstCtrName);
            // The four lists are created for every exported instance, even when no server or
            // client service is added to them afterwards.
            DCtxt serverServiceList = serviceInstance.ctr.nsAddCtrLst("SdServerService");
            DCtxt clientServiceList = serviceInstance.ctr.nsAddCtrLst("SdClientService");
            DCtxt serverTimerList = serviceInstance.ctr.nsAddCtrLst("SdServerTimer");
            DCtxt clientTimerList = serviceInstance.ctr.nsAddCtrLst("SdClientTimer");
            // One map per role and per SdInstance; TreeMap matches keys by SdTimer's ordering, so
            // two timers that compare equal share one container, and timers are never shared
            // across instances.
            TreeMap<SdTimer, DCtxt> serverTimers2DCtxt = new TreeMap<>();
            TreeMap<SdTimer, DCtxt> clientTimers2DCtxt = new TreeMap<>();


            exportSdInstanceHostName(sdInstanceHelper, serviceInstance);
            exportSdPdusOfChannel(serviceInstance, sdInstanceHelper.getSdPduInstances(), addInstNameSuffix);


            // An endpoint that both provides and consumes services feeds both the server and the
            // client lists.
            for (SdInstanceHelper.IAppEndpoint appEndPoint : sdInstanceHelper.getApplicationEndPoints()) {
                if (!appEndPoint.getProvidedServiceInstances().isEmpty()) {
                    exportServerServices(serverServiceList, serverTimerList, serverTimers2DCtxt, appEndPoint, nameMangler);
                }
                if (!appEndPoint.getConsumedServiceInstances().isEmpty()) {
                    exportClientServices(clientServiceList, clientTimerList, clientTimers2DCtxt, appEndPoint, nameMangler);
                }
            }

            // Runs after the services are written; it adds parameters on the SdInstance container
            // itself.
            configureSdInstanceRetryMaxRetryDelay(serviceInstance, sdInstanceHelper);
        }
    }

    /**
     * Each of the two retry values is written only when the helper returns non-null; otherwise the
     * parameter stays unset and COULD_NOT_SET_PARAMETER is reported with the instance's path.
     */
    private void configureSdInstanceRetryMaxRetryDelay(DCtxt serviceInstanceCtr, SdInstanceHelper sdInstanceHelper) {
        Long retryMax = sdInstanceHelper.getConsistentSubscribeEventGroupRetryMaxValue();
        if (retryMax != null) {
            serviceInstanceCtr.var.nsAddInt("INTEGER", "SdSubscribeEventgroupRetryMax", retryMax);
        } else {
            m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("SdSubscribeEventgroupRetryMax", serviceInstanceCtr.getPath()));
        }
        Double retryDelay = sdInstanceHelper.getConsistentSubscribeEventGroupRetryDelayValue();
        if (retryDelay != null) {
            serviceInstanceCtr.var.nsAddFloat("FLOAT", "SdSubscribeEventgroupRetryDelay", retryDelay);
        } else {
            m_status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("SdSubscribeEventgroupRetryDelay", serviceInstanceCtr.getPath()));
        }
    }

    /**
     * The hostname is optional: a null value simply leaves SdInstanceHostname out, and no status
     * is reported.
     */
    private void exportSdInstanceHostName(SdInstanceHelper sdInstanceHelper, DCtxt serviceInstance) {
        String sdInstanceHostName = sdInstanceHelper.getSdInstanceHostName();
        if (sdInstanceHostName != null) {
            serviceInstance.var.nsAddString("STRING", "SdInstanceHostname", sdInstanceHostName);
        }
    }

    /**
     * For each consumed service instance, creates a container named by its mangled name and fills
     * ids, versions, find behaviour, timer, capability records, consumed event groups, method and
     * protocol references, auto-require and blocked versions.
     */
    private void exportClientServices(DCtxt clientServiceList, DCtxt clientTimerList, TreeMap<SdTimer, DCtxt> clientTimers2DCtxt, SdInstanceHelper.IAppEndpoint aep,
            INameMangler nameMangler) {
        for (SdInstanceHelper.IConsumedServiceInst csi : aep.getConsumedServiceInstances()) {
            String mangledNameCSI = csi.getMangledName(nameMangler);
            DCtxt clientInstanceDCtxt = clientServiceList.ctr.nsAddCtr("IDENTIFIABLE", mangledNameCSI);
            exportCSIServiceAndInstanceIds(csi, clientInstanceDCtxt);

            SdInstanceHelper.ISdClientCfg clientConfig = csi.getSdClientConfig();
            // Each version is written only when its validity flag is set; the parameter name is
            // built from the role's string form.
            exportVersionNumbers(csi.isMajorVersionValid(), csi.getMajorVersion(), csi.isMinorVersionValid(), csi.getMinorVersion(), clientInstanceDCtxt, SdTransformerEnums.RoleType.CLIENT);
            if (csi.isVersionDrivenFindBehaviorValid()) {
                // The model value is translated through VERSION_DRIVEN_FIND_BEHAVIOR_MAP before it
                // is written as an enumeration.
                String versionDrivenFindBehavior = VERSION_DRIVEN_FIND_BEHAVIOR_MAP.get(csi.getVersionDrivenFindBehavior());
                clientInstanceDCtxt.var.nsAddValue("ENUMERATION", "SdVersionDrivenFindBehavior", versionDrivenFindBehavior);
            }
            if (clientConfig != null) {
                // exportTimer returns either the container of an equal timer already written for
                // this instance or a newly created one, and the service references it.
                RefHelper.addRefWithCtr(clientInstanceDCtxt, "SdClientServiceTimerRef",
                        exportTimer(SdTimer.newClientTimerInstance(clientConfig), clientTimerList, clientTimers2DCtxt, SdTransformerEnums.RoleType.CLIENT));
            }
            exportCapabilityRecords(csi.getCapabilityRecords(), clientInstanceDCtxt, SdTransformerEnums.RoleType.CLIENT);

            DCtxt sdConsumedEventGroupDCtxt = null;
            Set<SdInstanceHelper.IConsumedEventGrp> consumedEventGroups = csi.getConsumedEventGroups();
            if (!consumedEventGroups.isEmpty()) {
                // The event group list exists only when there is at least one consumed event
                // group.
                sdConsumedEventGroupDCtxt = clientInstanceDCtxt.ctr.nsAddCtrLst("SdConsumedEventGroup");
                exportConsumedEventGroups(consumedEventGroups, clientTimerList, sdConsumedEventGroupDCtxt, clientTimers2DCtxt, nameMangler);
            }

            // Uses the consumed instance's own activation routing group, but the UDP and TCP
            // references come from the shared endpoint.
            exportMethods(aep, csi.getMethodActivationRoutingGroup(), clientInstanceDCtxt, SdTransformerEnums.RoleType.CLIENT, nameMangler);

            if (csi.isAutoRequireValid()) {
                clientInstanceDCtxt.var.nsAddBool("BOOLEAN", "SdClientServiceAutoRequire", csi.getAutoRequire());
            }
            // Runs last for each client service, after all other parameters of its container.
            exportBlockedVersions(clientInstanceDCtxt, mangledNameCSI, csi);
        }
    }

    private void exportBlockedVersions(DCtxt clientInstanceDCtxt, String mangledNameCSI, SdInstanceHelper.IConsumedServiceInst csi) {
        // Keeps only blocked versions with a valid minor version; the LinkedHashSet drops
        // duplicates but keeps first-seen order, so minors 3, 5, 3 export as 3 then 5.
        Set<Long> blockedMinorVersions = new LinkedHashSet<>(csi.getBlockedVersions().stream().filter(bv -> bv.isMinorVersionValid()).map(bv -> bv.getMinorVersion()).collect(Collectors.toList()));
        if (!blockedMinorVersions.isEmpty()) {
            // The list is created only when at least one minor version survives the filter.
            DCtxt bVCtrs = clientInstanceDCtxt.ctr.nsAddCtrLst("SdBlacklistedVersions");
            for (Long blockedMinorVersion : blockedMinorVersions) {
                // Names combine the client's mangled name and the minor version, e.g. "Svc" and 3
                // give "BlockedVersion_Svc_3", unique because the set holds no duplicates.
                StringBuilder b = new StringBuilder("BlockedVersion_");
                b.append(mangledNameCSI).append("_").append(blockedMinorVersion);
                DCtxt bVCtr = bVCtrs.ctr.nsAddCtr("IDENTIFIABLE", b.toString());
                bVCtr.var.nsAddInt("INTEGER", "SdBlacklistedMinorVersion", blockedMinorVersion);
            }
        }

    }

    /**
     * Writes one container per consumed event group, named by its mangled name, with timer,
     * capability records, id, activation references, multicast group references and auto-require.
     */
    private void exportConsumedEventGroups(Set<SdInstanceHelper.IConsumedEventGrp> consumedEvtGrps, DCtxt clientTimerList, DCtxt sdConsumedEventGroupDCtxt,
            TreeMap<SdTimer, DCtxt> clientTimers2DCtxt, INameMangler nameMangler) {
        for (SdInstanceHelper.IConsumedEventGrp ceg : consumedEvtGrps) {
            String cegName = ceg.getMangledName(nameMangler);
            DCtxt cegDCtxt = sdConsumedEventGroupDCtxt.ctr.nsAddCtr("IDENTIFIABLE", cegName);

            SdInstanceHelper.ISdClientCfg clientConfig = ceg.getSdClientConfig();
            if (clientConfig != null) {
                // Shares the client timer map with the client services, so a service and an event
                // group with equal timer settings point to one container.
                RefHelper.addRefWithCtr(cegDCtxt, "SdConsumedEventGroupTimerRef",
                        exportTimer(SdTimer.newClientTimerInstance(clientConfig), clientTimerList, clientTimers2DCtxt, SdTransformerEnums.RoleType.CLIENT));
            }
            exportCapabilityRecords(ceg.getCapabilityRecords(), cegDCtxt, SdTransformerEnums.RoleType.CLIENT);
            // A null event group id leaves SdConsumedEventGroupId unset without any status.
            Long egId = ceg.getEventGroupId();
            if (egId != null) {
                cegDCtxt.var.nsAddInt("INTEGER", "SdConsumedEventGroupId", egId);
            }

            // @formatter:off
            exportFirstRGRef(ceg.getMulticastRGs(),   cegDCtxt,
                    "SdConsumedEventGroupMulticastActivationRef", nameMangler);
            // The multicast, UDP and TCP activation references each take only the first routing
            // group of their collection; extra groups only cause a status.
            exportFirstRGRef(ceg.getUdpActivationRGs(),   cegDCtxt,
                    "SdConsumedEventGroupUdpActivationRef", nameMangler);
            exportFirstRGRef(ceg.getTcpActivationRGs(),   cegDCtxt,
                    "SdConsumedEventGroupTcpActivationRef", nameMangler);
            // @formatter:on
            List<SoAdSocketCollector.SoAdSoConnGroup> mcastSoConnGroups = ceg.getMulticastEventSoAdSocketConnectionGroups();
            // Unlike the activation references, every multicast connection group gets its own
            // reference, in list order, inside one reference list.
            if (!mcastSoConnGroups.isEmpty()) {
                DCtxt mcastRefList = cegDCtxt.ref.nsAddRefLst("SdConsumedEventGroupMulticastGroupRef");
                for (SoAdSocketCollector.SoAdSoConnGroup mcastSoConnGrp : mcastSoConnGroups) {
                    exportSoAdRef(mcastRefList, mcastSoConnGrp.getMangledName(), "SdConsumedEventGroupMulticastGroupRef");
                }
            }
            if (ceg.isAutoRequireValid()) {
                cegDCtxt.var.nsAddBool("BOOLEAN", "SdConsumedEventGroupAutoRequire", ceg.getAutoRequire());
            }
        }
    }

    /**
     * Builds the SoAd path of a routing group: the SoAd config path from the options, then
     * "/SoAdConfig/", then the routing group name, e.g. "<soad>/SoAdConfig/RG_A".
     */
    private String getRGRef(SocketContainment.ISocketAdapterRoutingGroup rg, INameMangler nm) {
        StringBuilder ref = new StringBuilder(RefHelper.getConfigPath("SoAd", getOptionsMap()));
        ref.append("/").append("SoAdConfig").append("/");
        ref.append(EthernetInfoCollector.getSoAdRoutingGroupName(rg, nm));
        return ref.toString();
    }

    /**
     * For each provided service instance, creates a container named by its mangled name and fills
     * ids, versions, timer, capability records, event handlers, method and protocol references and
     * auto-available.
     */
    private void exportServerServices(DCtxt serverServiceList, DCtxt serverTimerList, TreeMap<SdTimer, DCtxt> serverTimers2DCtxt, SdInstanceHelper.IAppEndpoint aep,
            INameMangler nameMangler) {
        for (SdInstanceHelper.IProvidedServiceInst psi : aep.getProvidedServiceInstances()) {
            String mangledName = psi.getMangledName(nameMangler);
            DCtxt serverInstanceDCtxt = serverServiceList.ctr.nsAddCtr("IDENTIFIABLE", mangledName);
            exportPSIServiceAndInstanceIds(psi, serverInstanceDCtxt);
            exportVersionNumbers(psi.isMajorVersionValid(), psi.getMajorVersion(), psi.isMinorVersionValid(), psi.getMinorVersion(), serverInstanceDCtxt, SdTransformerEnums.RoleType.SERVER);
            SdInstanceHelper.ISdServerCfg serverConfig = psi.getSdServerConfig();
            // Without a server config no timer reference is added to the server service, and no
            // status is reported.
            if (serverConfig != null) {
                RefHelper.addRefWithCtr(serverInstanceDCtxt, "SdServerServiceTimerRef",
                        exportTimer(SdTimer.newServerTimerInstance(serverConfig), serverTimerList, serverTimers2DCtxt, SdTransformerEnums.RoleType.SERVER));
            }
            exportCapabilityRecords(psi.getCapabilityRecords(), serverInstanceDCtxt, SdTransformerEnums.RoleType.SERVER);

            DCtxt sdEventHandlerDCtxt = null;
            Collection<SdInstanceHelper.IEventHndlr> eventHandlers = psi.getEventHandlers();
            // The event handler list exists only when the provided instance has at least one event
            // handler.
            if (!eventHandlers.isEmpty()) {
                sdEventHandlerDCtxt = serverInstanceDCtxt.ctr.nsAddCtrLst("SdEventHandler");
                exportEventHandlers(eventHandlers, sdEventHandlerDCtxt, serverTimerList, serverTimers2DCtxt, nameMangler);
            }

            // The UDP and TCP references come from the endpoint, so every provided service of one
            // endpoint gets the same protocol references.
            exportMethods(aep, psi.getMethodActivationRoutingGroup(), serverInstanceDCtxt, SdTransformerEnums.RoleType.SERVER, nameMangler);
            // Auto-available is written only when the model marks it valid.
            if (psi.isAutoAvailableValid()) {
                serverInstanceDCtxt.var.nsAddBool("BOOLEAN", "SdServerServiceAutoAvailable", psi.getAutoAvailable());
            }
        }
    }

    /**
     * Adds a methods container with an activation reference only when a routing group is given;
     * UDP and TCP service references are added whether or not that group exists.
     */
    private void exportMethods(SdInstanceHelper.IAppEndpoint aep, SocketContainment.ISocketAdapterRoutingGroup rgActivation, DCtxt instanceDCtxt, SdTransformerEnums.RoleType role,
            INameMangler nameMangler) {
        if (rgActivation != null) {
            // The first part of the role's METHODS config pair serves as the container's name.
            DCtxt methodsDCtxt = instanceDCtxt.ctr.nsAddCtr("IDENTIFIABLE", role.getConfigParam(SdTransformerEnums.PropType.METHODS).getFirst());
            RefHelper.addRefWithValue(methodsDCtxt, "Sd" + role + "ServiceActivationRef", getRGRef(rgActivation, nameMangler));
        }
        exportProtocolServiceRef(instanceDCtxt, aep.getUdpSocketGroup(), role, "Udp");
        exportProtocolServiceRef(instanceDCtxt, aep.getTcpSocketGroup(), role, "Tcp");
    }

    /**
     * A reference is written only for a non-null group whose local address is not multicast; for
     * role string "Server" and protocol "Udp" the name is "SdServerServiceUdpRef".
     */
    private void exportProtocolServiceRef(DCtxt parent, SoAdSocketCollector.SoAdSoConnGroup group, SdTransformerEnums.RoleType role, String protocol) {
        if (group != null) {
            SoAdSocketCollector.SocketAddress localAddr = group.getLocalAddress();
            if (!localAddr.isMulticastAddress()) {
                // @formatter:off
                exportSoAdRef(parent, group.getMangledName(),
                        new StringBuilder("Sd")
                                .append(role)
                                .append("Service")
                                .append(protocol)
                                .append("Ref").toString());
                // @formatter:on
            }
        }
    }

    /**
     * Returns the timer container for the given settings, creating it and writing its parameters
     * only the first time equal settings are seen in this map.
     */
    private DCtxt exportTimer(SdTimer timer, DCtxt timerList, TreeMap<SdTimer, DCtxt> timers2DCtxt, SdTransformerEnums.RoleType role) {
        DCtxt timerDCtxt = null;
        // containsKey and get use the TreeMap's ordering of SdTimer, not identity, so a freshly
        // built timer with the same values finds the earlier container.
        if (timers2DCtxt.containsKey(timer)) {
            // re-use existing timer dctxt
            timerDCtxt = timers2DCtxt.get(timer);
        } else {
            // Names count up from the map's size: the first timer is "Sd"+role+"Timer1", the
            // second "...Timer2"; the map grows with each new container, so names do not repeat
            // within one list.
            timerDCtxt = timerList.ctr.nsAddCtr("IDENTIFIABLE", "Sd" + role + "Timer" + (timers2DCtxt.size() + 1));
            // The container is stored before its parameters are written, so the map entry exists
            // even if setting a parameter reports a problem.
            timers2DCtxt.put(timer, timerDCtxt);
            exportBigDecimal(timer.m_initialDelayMax, timerDCtxt, role, SdTransformerEnums.PropType.INITIAL_DELAY_MAX);
            exportBigDecimal(timer.m_initialDelayMin, timerDCtxt, role, SdTransformerEnums.PropType.INITIAL_DELAY_MIN);
            exportLong(timer.m_initialRepetitionMax, timerDCtxt, role, SdTransformerEnums.PropType.INITIAL_REPETITION_MAX);
            exportBigDecimal(timer.m_requestResponseMaxDelay, timerDCtxt, role, SdTransformerEnums.PropType.REQUEST_RESPONSE_MAX_DELAY);
            exportBigDecimal(timer.m_requestResponseMinDelay, timerDCtxt, role, SdTransformerEnums.PropType.REQUEST_RESPONSE_MIN_DELAY);
            exportLong(timer.m_ttl, timerDCtxt, role, SdTransformerEnums.PropType.TTL);
            exportBigDecimal(timer.m_initialRepetitionBaseDelay, timerDCtxt, role, SdTransformerEnums.PropType.INITIAL_REPETITION_BASE_DELAY);
            // The cyclic delay is exported for server timers only; client timers never carry it.
            if (role == SdTransformerEnums.RoleType.SERVER) {
                exportBigDecimal(timer.m_cyclicDelay, timerDCtxt, role, SdTransformerEnums.PropType.CYCLIC_DELAY);
            }
        }
        return timerDCtxt;
    }

    /**
     * Both parts of the role's config-parameter pair for the property are passed, with the value
     * and m_status, to ParameterSetter.
     */
    private void exportBigDecimal(BigDecimal val, DCtxt paramParentDCtxt, SdTransformerEnums.RoleType role, SdTransformerEnums.PropType propType) {
        ParameterSetter.setBigDecimal(val, paramParentDCtxt, role.getConfigParam(propType).getFirst(), role.getConfigParam(propType).getLast(), m_status);
    }

    /**
     * Same as exportBigDecimal, for whole-number timer values such as repetitions and TTL.
     */
    private void exportLong(Long val, DCtxt paramParentDCtxt, SdTransformerEnums.RoleType role, SdTransformerEnums.PropType propType) {
        ParameterSetter.setLong(val, paramParentDCtxt, role.getConfigParam(propType).getFirst(), role.getConfigParam(propType).getLast(), m_status);
    }

    /**
     * Each version goes through ParameterSetter.setlong together with its validity flag; the names
     * are built from the role's string form.
     */
    private void exportVersionNumbers(boolean isMajorValid, long major, boolean isMinorValid, long minor, DCtxt instanceCtr, SdTransformerEnums.RoleType role) {
        ParameterSetter.setlong(major, isMajorValid, instanceCtr, "Sd" + role + "ServiceMajorVersion", m_status);
        ParameterSetter.setlong(minor, isMinorValid, instanceCtr, "Sd" + role + "ServiceMinorVersion", m_status);
    }

    /**
     * Builds the same SoAd path as getRGRef but from a ready sub-path, which may hold a slash to
     * reach a nested container such as group/connection.
     */
    private void exportSoAdRef(DCtxt refParentDCtxt, String soAdSubPath, String refName) {
        StringBuilder ref = new StringBuilder(RefHelper.getConfigPath("SoAd", getOptionsMap()));
        ref.append("/").append("SoAdConfig").append("/").append(soAdSubPath);
        RefHelper.addRefWithValue(refParentDCtxt, refName, ref.toString());
    }

    /**
     * The server service and instance ids are each written with their own validity flag.
     */
    private void exportPSIServiceAndInstanceIds(SdInstanceHelper.IProvidedServiceInst psi, DCtxt instanceCtr) {
        ParameterSetter.setlong(psi.getServiceIdentifier(), psi.isServiceIdentifierValid(), instanceCtr, "SdServerServiceId", m_status);
        ParameterSetter.setlong(psi.getInstanceIdentifier(), psi.isInstanceIdentifierValid(), instanceCtr, "SdServerServiceInstanceId", m_status);
    }

    /**
     * Same as exportPSIServiceAndInstanceIds, with the client parameter names.
     */
    private void exportCSIServiceAndInstanceIds(SdInstanceHelper.IConsumedServiceInst csi, DCtxt instanceCtr) {
        ParameterSetter.setlong(csi.getServiceIdentifier(), csi.isServiceIdentifierValid(), instanceCtr, "SdClientServiceId", m_status);
        ParameterSetter.setlong(csi.getInstanceIdentifier(), csi.isInstanceIdentifierValid(), instanceCtr, "SdClientServiceInstanceId", m_status);
    }

    /**
     * Writes one container per event handler with event group id, multicast threshold, multicast
     * part, timer, capability records and TCP and UDP unicast parts.
     */
    private void exportEventHandlers(Collection<SdInstanceHelper.IEventHndlr> eventHandlers, DCtxt sdEventHandlerDCtxt, DCtxt timerList, TreeMap<SdTimer, DCtxt> timers2DCtxt,
            INameMangler nameMangler) {
        for (SdInstanceHelper.IEventHndlr eh : eventHandlers) {
            String ehCtrName = eh.getMangledName(nameMangler);
            DCtxt ehDCtxt = sdEventHandlerDCtxt.ctr.nsAddCtr("IDENTIFIABLE", ehCtrName);
            Long egId = eh.getEventGroupId();
            // A null event group id leaves SdEventHandlerEventGroupId unset without any status.
            if (egId != null) {
                ehDCtxt.var.nsAddInt("INTEGER", "SdEventHandlerEventGroupId", egId);
            }
            ParameterSetter.setlong(eh.getMulticastThreshold(), eh.isMulticastThresholdValid(), ehDCtxt, "SdEventHandlerMulticastThreshold", m_status);
            exportEventHandlerMulticast(nameMangler, eh, ehDCtxt);
            SdInstanceHelper.ISdServerCfg sdServerCfg = eh.getSdServerConfig();
            if (sdServerCfg != null) {
                SdTimer timer = SdTimer.newServerTimerInstance(sdServerCfg);
                // Event handler timers share the server timer map with the server services of the
                // same SdInstance.
                RefHelper.addRefWithCtr(ehDCtxt, "SdEventHandlerTimerRef", exportTimer(timer, timerList, timers2DCtxt, SdTransformerEnums.RoleType.SERVER));
            }
            exportCapabilityRecords(eh.getCapabilityRecords(), ehDCtxt, SdTransformerEnums.RoleType.SERVER);
            // @formatter:off
            Pair<Collection<SocketContainment.ISocketAdapterRoutingGroup>, Collection<SocketContainment.ISocketAdapterRoutingGroup>> tcpRGs = eh.getTcpUnicastRoutingGroups();
            // The pair's first collection is used for activation and its last for triggering
            // routing groups, in the order exportEventHandlerUnicast expects.
            exportEventHandlerUnicast("SdEventHandlerTcp", nameMangler, tcpRGs.getFirst(), tcpRGs.getLast(), ehDCtxt);
            Pair<Collection<SocketContainment.ISocketAdapterRoutingGroup>, Collection<SocketContainment.ISocketAdapterRoutingGroup>> udpRGs = eh.getUdpUnicastRoutingGroups();
            exportEventHandlerUnicast("SdEventHandlerUdp", nameMangler, udpRGs.getFirst(), udpRGs.getLast(), ehDCtxt);
            // @formatter:on
        }
    }

    private void exportEventHandlerUnicast(String ehName, INameMangler nameMangler, Collection<SocketContainment.ISocketAdapterRoutingGroup> actRGs,
            Collection<SocketContainment.ISocketAdapterRoutingGroup> trgRGs, DCtxt ehDCtxt) {
        // The protocol container, "SdEventHandlerTcp" or "SdEventHandlerUdp", is created only when
        // at least one activation or triggering group exists.
        if (actRGs.size() + trgRGs.size() > 0) {
            DCtxt protocolEh = ehDCtxt.ctr.nsAddCtr("IDENTIFIABLE", ehName);
            exportFirstRGRef(actRGs, protocolEh, "SdEventActivationRef", nameMangler);
            exportFirstRGRef(trgRGs, protocolEh, "SdEventTriggeringRef", nameMangler);
        }
    }

    /**
     * Adds a reference to the first routing group only; a status is reported if more than one exists.
     */
    private void exportFirstRGRef(Collection<SocketContainment.ISocketAdapterRoutingGroup> rgs, DCtxt parent, String refName, INameMangler nm) {
        // The first group follows the collection's iteration order; its reference is built before
        // the size check so the status can name the chosen reference.
        if (!rgs.isEmpty()) {
            SocketContainment.ISocketAdapterRoutingGroup rg = rgs.iterator().next();
            String ref = getRGRef(rg, nm);
            // Three groups, for example, still give a single reference plus one MULTIPLE_RGS_FOUND
            // status.
            if (rgs.size() > 1) {
                m_status.addStatus(SdModelTransformerOperationStatus.MULTIPLE_RGS_FOUND(refName, parent.getPath(), ref));
            }

            RefHelper.addRefWithValue(parent, refName, ref);
        }
    }

    /**
     * The multicast container is written only when the handler has multicast routing groups; the
     * socket connection reference is added only when the handler also has a connection and group
     * pair.
     */
    private void exportEventHandlerMulticast(INameMangler nameMangler, SdInstanceHelper.IEventHndlr eh, DCtxt ehDCtxt) {
        Collection<SocketContainment.ISocketAdapterRoutingGroup> mcastRGs = eh.getMulticastRoutingGroups();
        if (!mcastRGs.isEmpty()) {
            DCtxt ehMcDCtxt = ehDCtxt.ctr.nsAddCtr("IDENTIFIABLE", "SdEventHandlerMulticast");
            exportFirstRGRef(mcastRGs, ehMcDCtxt, "SdEventActivationRef", nameMangler);
            Pair<SoAdSocketCollector.SoAdSoConnGroup, SoAdSocketCollector.SoAdSoConn> multicastEvtSoConnAndGrp = eh.getMulticastEventSoConnAndGroup();
            if (multicastEvtSoConnAndGrp != null) {
                // @formatter:off
                exportSoAdRef(ehMcDCtxt,
                              multicastEvtSoConnAndGrp.getFirst().getMangledName()
                              + "/"
                              + multicastEvtSoConnAndGrp.getLast().getMangledName(),
                              "SdMulticastEventSoConRef");
                // @formatter:on
            }
        }

    }

    /**
     * Exports only records with a valid key; the list is created on the first such record, so no
     * empty list is left behind.
     */
    private void exportCapabilityRecords(Set<? extends ITagWithOptionalValue> capabilityRecords, DCtxt crListParentDCtxt, SdTransformerEnums.RoleType role) {
        DCtxt crList = null;
        int autoNumberSuffix = 0;
        for (ITagWithOptionalValue cr : capabilityRecords) {
            if (cr.isKeyValid()) {
                if (crList == null) {
                    crList = crListParentDCtxt.ctr.nsAddCtrLst("Sd" + role + "CapabilityRecord");
                }
                // The suffix counts exported records only: keys valid, invalid, valid give
                // suffixes _0 and _1.
                DCtxt crCtr = crList.ctr.nsAddCtr("IDENTIFIABLE", "Sd" + role + "CapabilityRecord_" + autoNumberSuffix);
                ParameterTransformer ptKey = new ParameterTransformer(cr, crCtr);
                ParameterTransformer ptValue = new ParameterTransformer(cr, crCtr, false);
                // Parameter names join the role's capability-record prefix with "Key" or "Value";
                // the value transformer is constructed with false, unlike the key transformer.
                ptKey.setStringParam("Key", role.getConfigParam(SdTransformerEnums.PropType.CAPABILITY_RECORD_KEY_VALUE_PREFIX).getFirst() + "Key", m_status);
                ptValue.setStringParam("Value", role.getConfigParam(SdTransformerEnums.PropType.CAPABILITY_RECORD_KEY_VALUE_PREFIX).getFirst() + "Value", m_status);
                autoNumberSuffix++;
            }
        }
    }


    /**
     * Each of the transmit, unicast receive and multicast receive PDUs is optional and gets its
     * own container only when present.
     */
    private void exportSdPdusOfChannel(DCtxt sdInstance, SdPduInstanceCollector.SdPduInstances sdPduInsts, boolean addInstanceSuffix) {
        if (sdPduInsts.m_tx != null) {
            addSdInstRef(sdInstance, "SdInstanceTxPdu", "SdTxPduRef", sdPduInsts.m_tx.getInstanceName(addInstanceSuffix));
        }
        if (sdPduInsts.m_rx != null) {
            // Both receive PDUs use the reference name SdRxPduRef, told apart only by their
            // containers.
            addSdInstRef(sdInstance, "SdInstanceUnicastRxPdu", "SdRxPduRef", sdPduInsts.m_rx.getInstanceName(addInstanceSuffix));
        }
        if (sdPduInsts.m_rxMulticast != null) {
            addSdInstRef(sdInstance, "SdInstanceMulticastRxPdu", "SdRxPduRef", sdPduInsts.m_rxMulticast.getInstanceName(addInstanceSuffix));
        }
    }

    /**
     * Creates the named container and adds one reference to the ECU's communication PDU of the
     * given instance name.
     */
    private void addSdInstRef(DCtxt sdInstance, String sdInstCtrName, String refName, String sdPduInstName) {
        DCtxt sdInstPDU = sdInstance.ctr.nsAddCtr("IDENTIFIABLE", sdInstCtrName);
        RefHelper.addRefWithValue(sdInstPDU, refName, RefHelper.getEcuCPduReference(sdPduInstName, getOptionsMap()));
    }

    /**
     * Keeps the controllers of the channel's connectors that are Ethernet controllers, whose
     * connector belongs to exactly this ECU instance and that appear among the ECU's own
     * controllers, in connector order.
     */
    private Collection<IEthernetCommunicationController> getEthernetCCsOfEcuAndPhysicalChannel(IEcuInstance ecu, final IEthernetPhysicalChannel ch) {
        Collection<IEthernetCommunicationController> ret = new LinkedList<>();
        Collection<? extends ICommunicationController> ethCCsOfEcu = ecu.getCommControllers().values();
        for (ICommunicationConnector conn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(ch)) {
            ICommunicationController ccOfConnector = conn.getCommController();
            // The ECU test uses reference identity (==), so only the very ECU instance passed in
            // matches.
            if (ccOfConnector instanceof IEthernetCommunicationController && SystemModelAdaptor.getEcuInstance(conn) == ecu && ethCCsOfEcu.contains(ccOfConnector)) {
                ret.add((IEthernetCommunicationController) ccOfConnector);
            }

        }
        // An empty result means this ECU gets no SdInstance for the channel on the per-controller
        // path.
        return ret;
    }


}
