package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.DcmModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DcmCommonElementHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DcmGlobalParameterHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticCommunicationsHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticConnectionCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticConnectionCollector.DiagnosticConnectionInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticDIDHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticDIDInfoConfigurationHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticPIDConfiguration;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticProtocolHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticProtocolHelper.ProtocolType;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticRequestVehiclesHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticRoutinesHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticServiceDispatcher;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GenericCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IDiagnosticServiceInstanceHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IDiagnosticServiceInstanceHandler.DiagnosticContext;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PidHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.commondiagnostics.IDiagnosticDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.DiagnosticJumpToBootLoaderEnum;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSecurityLevel;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.IDiagnosticSession;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.commonservice.IDiagnosticServiceInstance;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.dynamicallydefinedataidentifier.IDiagnosticDynamicallyDefineDataIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.memorybyaddress.IDiagnosticMemoryIdentifier;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.securityaccess.IDiagnosticSecurityAccess;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.dcm.diagnosticservice.sessioncontrol.IDiagnosticSessionControl;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcommonprops.IDiagnosticCommonProps;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticContributionSet;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticProtocol;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.servicemapping.IDiagnosticServiceSwMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDiagnosticConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDoIpTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the Dcm configuration (DcmDsl, DcmDsp, DcmDsd, DcmGeneral) from the diagnostic service
 * tables of one ECU and its diagnostic connections. Instance fields hold containers created during
 * a run, so one doTransform call fills them before later steps read them.
 */
public class DcmTransformer extends AbstractV2ComTransformer
{
    private static final String SUFFIX_RESPONSE_ON_EVENT = "_ResponseOnEvent";
    private static final String SUFFIX_PERIODIC_TX = "_PeriodicTransmission";
    private static final String SUFFIX_MAIN = "_Main";

    private static final String BUFFER_ID = "DcmBuffer_0";

    private static final String DCM_PERIODIC_ON_CAN = "DCM_PERIODIC_ON_CAN";
    private static final String DCM_PERIODIC_ON_FLEXRAY = "DCM_PERIODIC_ON_FLEXRAY";
    private static final String DCM_PERIODICTRANS_ON_IP = "DCM_PERIODICTRANS_ON_IP";

    private static final String DCM_ROE_ON_CAN = "DCM_ROE_ON_CAN";
    private static final String DCM_ROE_ON_FLEXRAY = "DCM_ROE_ON_FLEXRAY";
    private static final String DCM_ROE_ON_IP = "DCM_ROE_ON_IP";

    private static final String DCM_UDS_ON_CAN = "DCM_UDS_ON_CAN";
    private static final String DCM_UDS_ON_FLEXRAY = "DCM_UDS_ON_FLEXRAY";
    private static final String DCM_UDS_ON_IP = "DCM_UDS_ON_IP";
    
    private static final String DCM_OBD_ON_CAN = "DCM_OBD_ON_CAN";
    private static final String DCM_OBD_ON_FLEXRAY = "DCM_OBD_ON_FLEXRAY";
    private static final String DCM_OBD_ON_IP = "DCM_OBD_ON_IP";
    

    private static final String DCM_DSL_PROTOCOL_ID = "DcmDslProtocolID";
    private static final String DCM_DSL_SERVICE_TABLE = "DcmDslServiceTable";

    private static final String DCM_CONFIG_SET = "DcmConfigSet";

    /**
     * Set by createDcmDslProtocolRowList and read by createDcmDslBufferList, so the buffer list
     * can only be created after the protocol rows.
     */
    private DCtxt dcmDsl;

    /**
     * The single DcmDspSession container created by createDcmDspSessionRowList. Every protocol row
     * references it, so it must exist before exportDcmDslProtocolRow runs.
     */
    private DCtxt dcmDspSesion;

    private enum BusSystemType { CAN, FLEXRAY, ETHERNET };

    /**
     * Unmapped or null jump-to-boot values give null from this lookup, and that null is written as
     * DcmDspSessionForBoot.
     */
    private static final LinkedHashMap<Object, String> JUMP_TO_BOOT_LOADER = getJumpToBootLoader();

    private static LinkedHashMap<Object, String> getJumpToBootLoader()
    {
        LinkedHashMap<Object, String> ret = new LinkedHashMap<Object, String>();
        ret.put(DiagnosticJumpToBootLoaderEnum.NOBOOT, "DCM_NO_BOOT");
        ret.put(DiagnosticJumpToBootLoaderEnum.OEMBOOT, "DCM_OEM_BOOT");
        ret.put(DiagnosticJumpToBootLoaderEnum.SYSTEMSUPPLIERBOOT, "DCM_SYS_BOOT");
        return ret;
    }

    /**
     * Default constructor.
     */
    public DcmTransformer()
    {
        super("Dcm");
    }

    @Override
    public void doTransform(
        ISystem sys, IEcuInstance ecu, Map<String, ModuleConfiguration> modules,
        Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException
    {
        DiagnosticProtocolHelper protocolHelper = new DiagnosticProtocolHelper(sys, ecu);
        Set<IDiagnosticServiceTable> dsts = protocolHelper.getDiagnosticServiceTables();
        if (!dsts.isEmpty())
        {
            DCtxt currentConfig = getCurrentConfig(modules, "Dcm");
            // No status is added here, unlike the case of an empty table set below.
            if (currentConfig == null)
            {
                return;
            }
            // Create the DcmConfigSet container at first level
            DCtxt configSet = createCtrFromExisting(currentConfig, dataContext, DCM_CONFIG_SET, "");

            // create general list
            DCtxt dcmDslProtocolRowList = createDcmDslProtocolRowList(configSet);
            DCtxt dcmdsp = createDcmDsp(configSet);
            DCtxt dcmDspSessionRowList = createDcmDspSessionRowList(dcmdsp);
            DCtxt dcmDspSecurityRowList = createDcmDspSecurityRowList(dcmdsp);

            // The ReadDTCInformation container is only created when a 3-byte OBD DTC value is
            // configured.
            boolean obdDTCValue3ByteConfigured = DiagnosticInfoCollector.isObdDTCValue3ByteConfigured(ecu);
            if (obdDTCValue3ByteConfigured)
            {
                createDcmDspReadDTCInformation(dcmdsp);
            }

            DiagnosticRoutinesHandler diagnosticRoutinesHandler = null;
            DiagnosticCommunicationsHandler diagnosticCommunicationsHandler =null;
            DiagnosticDIDHandler diagnosticDIDHandler = null;
            DiagnosticRequestVehiclesHandler diagnosticReqVehiclesHandler = null;
            
            DCtxt dcmGeneral = createDcmGeneral(configSet);
            boolean setDcmRteUsage = false;
            
            // Configure the services of the DST
            Map<String, DCtxt> sessionControlrows = new LinkedHashMap<String, DCtxt>();
            Map<String, DCtxt> securityControlrows = new LinkedHashMap<String, DCtxt>();
            // This map contains the DIDs from the Did container as key
            Map<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt> didToDidInfoMap = new LinkedHashMap<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt>();
            // Maps the DiagnosticConditionFromulaComponent to a configuration context in the view of the DCM module
            Map<Object,DCtxt> diagCondFormulaCompToDcxt = new LinkedHashMap<Object,DCtxt>();
            // Export all services of the DST
            Set<IDiagnosticServiceSwMapping> dssm = DiagnosticInfoCollector.getIDiagnosticServiceSwMapping(ecu);
            DiagnosticDIDInfoConfigurationHandler didInfoCfgHandler = new DiagnosticDIDInfoConfigurationHandler(dsts);

            Set<IDiagnosticDataIdentifier> didsMappedToSRPorts = getDIDsMappedToSenderReceiverPorts(ecu);
            Collection<IDiagnosticContributionSet> diagnosticContributionSetsOfEcu = DiagnosticInfoCollector.getDiagnosticContributionSetsOfEcu(ecu);
            PidHelper pidHelper = new PidHelper();
            for (IDiagnosticServiceTable dst : dsts)
            {
                // Session and security rows must exist before the DID, routine and request
                // handlers of the same table run, because those handlers receive the row maps. The
                // maps grow across tables, so a session or level already exported by an earlier
                // table is reused rather than created again.
                exportDcmDspSessionRow(dst, dcmDspSessionRowList, sessionControlrows, nm);
                exportDcmDspSecurityRow(dst, dcmDspSecurityRowList, securityControlrows, diagnosticContributionSetsOfEcu, nm);
                diagnosticDIDHandler = new DiagnosticDIDHandler(dst, dssm, dcmdsp, sessionControlrows, securityControlrows, didsMappedToSRPorts, m_status, nm);
                didToDidInfoMap.putAll(diagnosticDIDHandler.configureDcmDspAndGetDidToDidInfoMap(didInfoCfgHandler));
                diagnosticRoutinesHandler = new DiagnosticRoutinesHandler(dst, dssm, dcmdsp, sessionControlrows, securityControlrows, m_status);
                diagnosticRoutinesHandler.configureDcmDsp(nm);
                diagnosticReqVehiclesHandler = new DiagnosticRequestVehiclesHandler(dst, dssm, dcmdsp, sessionControlrows, securityControlrows, m_status);
                diagnosticReqVehiclesHandler.configureDcmDsp(nm);
                diagnosticCommunicationsHandler = new DiagnosticCommunicationsHandler(sys, ecu, dst, dssm, dcmdsp, sessionControlrows, securityControlrows, m_status, getOptionsMap());
                diagnosticCommunicationsHandler.configureDcmDsp(nm);
                // One PidHelper is shared by every table, so the check covers PIDs of all tables
                // seen so far.
                pidHelper.checkForPidSameReference(dst);
                DiagnosticPIDConfiguration diagnosticPIDConfiguration = new DiagnosticPIDConfiguration(dst, dcmdsp, nm, dssm, pidHelper, m_status);
                diagnosticPIDConfiguration.getCurrentPowertrainDataAndPowertrainFreezeFrame();
                
                // check if any DID or routine uses RTE ports
                 setDcmRteUsage = setDcmRteUsage || getDcmRteUsage(diagnosticDIDHandler, diagnosticRoutinesHandler);
            }
            
            if(setDcmRteUsage)
            {
                // DcmRteUsage is written only when true; otherwise the parameter is left absent.
                dcmGeneral.var.nsAddBool("BOOLEAN", "DcmRteUsage", setDcmRteUsage);
            }

            DatagramInstanceCollector dic = new DatagramInstanceCollector(ecu, sys, nm, m_status);
  
            Map<IDiagnosticConnection, DiagnosticConnectionInfo> dcis = getDiagnosticConnectionInfo(dic);
            // export DcmDsd
            DCtxt dcmDsd = createDcmDsd(configSet);
            DCtxt dcmDsdServiceTable = dcmDsd.ctr.nsAddCtrLst("DcmDsdServiceTable");
            Map<IDiagnosticMemoryIdentifier, DCtxt> memoryIdentifiers = new LinkedHashMap<IDiagnosticMemoryIdentifier, DCtxt>();
            //Contains all Main connections of each DST
            Map<IDiagnosticServiceTable, List<DCtxt>> mainConnectionCtrsOfDiagnosticServiceTable = new LinkedHashMap<IDiagnosticServiceTable, List<DCtxt>>();
            // This second pass starts only after all tables have filled the session and security
            // row maps, so DSD services can reference rows contributed by any table.
            for (IDiagnosticServiceTable dst : dsts)
            {
                DCtxt serviceTable = exportDcmDsdServiceTable(dcmDsdServiceTable, dst, nm, sessionControlrows, securityControlrows, memoryIdentifiers, diagCondFormulaCompToDcxt);
                // The empty list is registered before either branch, so the get(dst) calls below
                // never return null.
                mainConnectionCtrsOfDiagnosticServiceTable.put(dst, new ArrayList<DCtxt>());
                List<IDiagnosticProtocol> diagProtocolsOfDiagServiceTable = getProtocolsOfDiagnosticServiceTable(dst);
                // When protocols reference the table, one protocol row is created per protocol,
                // named after the protocol, with priority and Dem client set. Otherwise a single
                // row named after the table is built from the table's own connections, with
                // neither priority nor Dem client.
                if(diagProtocolsOfDiagServiceTable.size() > 0)
                {
                    Set<ProtocolType> demClientTypes = protocolHelper.getDemClientTypesOfDiagnosticServiceTable(dst);
                    for (IDiagnosticProtocol dp : diagProtocolsOfDiagServiceTable)
                    {
                        ProtocolType protocolType = protocolHelper.getProtocolTypeOfDiagnosticServiceTable(dst, dp);
                        String protcolRowName = nm.getMangledName(dp);
                        Collection<? extends IDiagnosticConnection> diagConns = 
                                SystemModelAdaptor.getDiagnosticConnections(dp);
                        Pair<DCtxt, List<DCtxt>> dcmdslPRAndMainConnections = 
                            exportDcmDslProtocolRow(dcmDslProtocolRowList, serviceTable, protcolRowName,  diagConns ,dcis, ecu, nm, protocolType);
                        setProtocolPriority(dcmdslPRAndMainConnections.getFirst(), dp, dst);
                        mainConnectionCtrsOfDiagnosticServiceTable.get(dst).addAll(dcmdslPRAndMainConnections.getLast());
                        if(demClientTypes.contains(protocolType))
                        {
                            // Produces a reference path of the form <Dem config
                            // path>/DemGeneral/DemClient<type>, only for protocol types the
                            // table's Dem clients cover.
                            setDemClientReference("DemClient" + protocolType.asString(), dcmdslPRAndMainConnections.getFirst(), options);
                        }
                    }
                }
                else
                {
                    ProtocolType protocolType = protocolHelper.getProtocolTypeOfDiagnosticServiceTable(dst, null);
                    String protcolRowName = nm.getMangledName(dst);
                    Collection<? extends IDiagnosticConnection> diagConns = SystemModelAdaptor.getDiagnosticConnections(dst);
                    Pair<DCtxt, List<DCtxt>> dcmdslPRAndMainConnections = exportDcmDslProtocolRow(dcmDslProtocolRowList, serviceTable, protcolRowName, diagConns, dcis, ecu, nm, protocolType);
                    mainConnectionCtrsOfDiagnosticServiceTable.get(dst).addAll(dcmdslPRAndMainConnections.getLast());
                }
            }
            
            // set DcmDspAuthentication
            configureDcmDspAuthentication(dcmdsp, mainConnectionCtrsOfDiagnosticServiceTable);
            // calculate the values of the global parameters in DcmDsp, DcmGeneral
            exportGlobalParameters(dsts, didToDidInfoMap, dcmdsp, dcmGeneral);
            // Relies on the dcmDsl field set when the protocol row list was created.
            createDcmDslBufferList();
        }
        else {
            addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("DcmDsdServiceTable"));
        }
    }

    /**
     * Creates the DcmDspReadDTCInformation container and enables the OBD/UDS DTC separation in it
     * @param dcmdsp
     * the DcmDsp container to which the DcmDspReadDTCInformation should be added as child
     */
    private void createDcmDspReadDTCInformation(DCtxt dcmdsp)
    {
        DCtxt dcmDspReadDTCInformation = dcmdsp.ctr.nsAddCtr("IDENTIFIABLE", "DcmDspReadDTCInformation");
        dcmDspReadDTCInformation.var.nsAddBool("BOOLEAN", "DcmDspReadDTCInformationSupportedObdUdsDtcSeparation", true);
    }

    /**
     * Configure the values of the parameters from the DcmDspAuthentication container calculating the values of the 
     * parameters DcmDspAuthenticationDefaultSessionTimeOut and add all the DcmDspAuthenticationConnection container
     * with the corresponding DcmDspAuthenticationConnectionMainConnectionRef, if these values exist. Do not create
     * the DcmDspAuthentication container if no DcmDspAuthenticationConnection and no DcmDspAuthenticationDefaultSessionTimeOut 
     * exist.
     * 
     * @param dcmDsp
     * @param mainConnectionCtrsOfDiagnosticServiceTable
     */
    private void configureDcmDspAuthentication(DCtxt dcmDsp, Map<IDiagnosticServiceTable, List<DCtxt>> mainConnectionCtrsOfDiagnosticServiceTable)
    {
        // first, retrieve the DcmDspAuthenticationDefaultSessionTimeOut from all the authentication services of all the dspts
        Pair<Optional<Double>, List<DCtxt>> defSessionTimeoutAndAuthMainConnCtrs = getDefaultSessionTimeoutAndAuthMainConnectionCtrs(mainConnectionCtrsOfDiagnosticServiceTable);
        Optional<Double> optDefaultSessionTimeout = defSessionTimeoutAndAuthMainConnCtrs.getFirst();
        List<DCtxt> mainConnCtrsforAuthentication = defSessionTimeoutAndAuthMainConnCtrs.getLast();

        // create the DcmDspAuthentication container
        if(optDefaultSessionTimeout.isPresent() || !mainConnCtrsforAuthentication.isEmpty())
        {
            DCtxt dcmDspAuthentication = dcmDsp.ctr.nsAddCtr("IDENTIFIABLE", "DcmDspAuthentication");
            if(!mainConnCtrsforAuthentication.isEmpty())
            {
                // create the list container for all DcmDspAuthenticationConnection
                DCtxt authConnList = dcmDspAuthentication.ctr.nsAddCtrLst("DcmDspAuthenticationConnection");
                // create the configurations of the DcmDspAuthenticationConnectionMainConnectionRef
                for (DCtxt mainConnectionCtr : mainConnCtrsforAuthentication)
                {
                    // The main connection container sits inside the choice created by
                    // addDcmDslConnectionCtr, so its parent carries the connection name. For
                    // example, "Conn1_Main" gives an authentication entry named "Conn1_Main".
                    String mainConnectionParentName = mainConnectionCtr.getParent().getName();
                    DCtxt authMainConnEntry = authConnList.ctr.nsAddCtr("IDENTIFIABLE", mainConnectionParentName);
                    RefHelper.addRefWithCtr(authMainConnEntry, "DcmDspAuthenticationConnectionMainConnectionRef", mainConnectionCtr);
                }
            }

            if(optDefaultSessionTimeout.isPresent())
            {
                double defaultSessionTimeout  = optDefaultSessionTimeout.get().doubleValue();
                dcmDspAuthentication.var.nsAddFloat("FLOAT", "DcmDspAuthenticationDefaultSessionTimeOut", defaultSessionTimeout);
            }
        }
    }

    /**
     * Retrieves the minimum AuthenticationTimeout value of all Authentication diagnostic service instances of the connections of
     * the diagnostic service tables (DST) in an optional. In addition, it collects the Main connection configurations (DcmDslMainConnection)
     * for which there are Authentication service instances present in a list. If more than one timeout value is found in the
     * Authentication diagnostic service instances, the minimum value will be imported and a status message is added.
     * 
     * @param mainConnectionCtrsOfDiagnosticServiceTable
     * All the Main connections of connections of the diagnostic service tables (DST)
     * @return
     * a Pair containing the optional DcmDspAuthenticationDefaultSessionTimeOut value and the Main connection DCtxts to be used for creating the node 
     * DcmDspAuthenticationConnection with subnodes DcmDspAuthenticationConnectionMainConnectionRef.
     */
    private Pair<Optional<Double>, List<DCtxt>> getDefaultSessionTimeoutAndAuthMainConnectionCtrs(Map<IDiagnosticServiceTable, List<DCtxt>> mainConnectionCtrsOfDiagnosticServiceTable)
    {
        Optional<Double> minSessionTimeout = Optional.empty();
        List<DCtxt> mainConnectionCtrsForAuth = new ArrayList<DCtxt>();
        // When the platform provides no authentication class, the result is an empty timeout and
        // an empty list, so no DcmDspAuthentication container is created.
        if(SystemModelAdaptor.DIAGNOSTIC_AUTHENTICATION_CLASS != null)
        {
            // collect all Authentication service instances of all dspts
            List<IDiagnosticServiceInstance> allAuthServiceInsts = new ArrayList<IDiagnosticServiceInstance>();
            for (Entry<IDiagnosticServiceTable, List<DCtxt>> entry : mainConnectionCtrsOfDiagnosticServiceTable.entrySet())
            {
                List<IDiagnosticServiceInstance> authServiceInsts = entry.getKey().getServiceInstances().stream()
                        .filter(service -> SystemModelAdaptor.DIAGNOSTIC_AUTHENTICATION_CLASS.isAssignableFrom(service.getClass()))
                        .collect(Collectors.toList());
                if(!authServiceInsts.isEmpty())
                {
                    // All main connections of a table are added once the table has at least one
                    // authentication instance, not only the connections that carry one.
                    mainConnectionCtrsForAuth.addAll(entry.getValue());
                    allAuthServiceInsts.addAll(authServiceInsts);
                }
            }
            
            // retrieve all AuthenticationTimeout values of all authentication service instances
            ParameterRetrieverAR44<Double> timeoutRetriever = new ParameterRetrieverAR44<Double>();
            List<Double> timeoutsOfAllAuthServices = allAuthServiceInsts.stream()
                    .map(service -> timeoutRetriever.getAttribute(service, "AuthenticationTimeout"))
                    .filter(timeout -> timeout.isPresent())
                    .map(timeout -> timeout.get())
                    .sorted()
                    .collect(Collectors.toList());
            //get the minimum timeout of all authentication Services instances of all DSPs
            if(!timeoutsOfAllAuthServices.isEmpty())
            {
                minSessionTimeout = Optional.of(timeoutsOfAllAuthServices.get(0));
                // add a status message if multiple timeout values exist
                if(timeoutsOfAllAuthServices.size() > 1)
                {
                    m_status.addStatus(DcmModelTransformerOperationStatus.MULTIPLE_AUTH_SESSION_TIMEOUTS_DETECTED("DcmDspAuthenticationDefaultSessionTimeOut", minSessionTimeout.get().toString()));
                }
            }
        }
        return new Pair<>(minSessionTimeout, mainConnectionCtrsForAuth);
    }

    /**
     * 
     * @param ecu
     * @return
     * a set of all DIDs referenced by the valid data elements of the diagnostic service data mappings
     * of the ECU. There will be no duplicates in this set.
     */
    private Set<IDiagnosticDataIdentifier> getDIDsMappedToSenderReceiverPorts(IEcuInstance ecu)
    {
        // Only mappings with a valid data element count. The LinkedHashSet removes duplicate DIDs
        // while keeping mapping order.
        return new LinkedHashSet<IDiagnosticDataIdentifier>(DiagnosticInfoCollector.getDiagnosticServiceDataMappings(ecu).stream()
                .filter(dsdm -> dsdm.isDiagnosticDataElementValid())
                .map(dsdm -> dsdm.getDiagnosticDataElement())
                .map(dde -> dde.getDiagnosticParameter())
                .map(dp -> SystemModelAdaptor.getDiagnosticDataIdentifier(dp))
                .collect(Collectors.toList()));
    }

    /**
     * Sets the DcmDemClientRef of the given DCtxt to the given Dem client.
     * @param ctr
     * the DCtxt where the references should be set.
     */
    private void setDemClientReference(String demClientName, DCtxt ctr, Map<String, String> options)
    {
        String refValue = RefHelper.getConfigPath("Dem", options) + "/DemGeneral/" + demClientName;
        RefHelper.addRefWithValue(ctr, "DcmDemClientRef", refValue);
    }

    private boolean getDcmRteUsage(DiagnosticDIDHandler diagnosticDIDHandler, DiagnosticRoutinesHandler diagnosticRoutinesHandler)
    {
        return diagnosticDIDHandler.isDcmDataUsePortSet() || diagnosticRoutinesHandler.isRoutineUsePortStateSet();
    }

    /**
     * Export the tree of DcmDsdService container.
     * @param dcmDsdServiceTable
     * the DcmDsdServiceTable list container to which the DcmDsdServiceTable container should be added.
     * @param dst
     * the IDiagnoticServiceTable container that should be exported
     * @param nm
     * INameMangler instance used to mangle the names
     * @return
     * the created DcmDsdServiceTable container
     */
    private DCtxt exportDcmDsdServiceTable(DCtxt dcmDsdServiceTable, IDiagnosticServiceTable dst, INameMangler nm,
                                           Map<String, DCtxt> sessionControlRows, Map<String, DCtxt> securityControlRows, Map<IDiagnosticMemoryIdentifier, DCtxt> memoryIdentifiers,
                                           Map<Object,DCtxt> diagCondFormulaCompToDcxt)
    {
        // Contains the diagnostic services that are already exported,
        // the service reference values as key
        Map<Integer, DCtxt> diagnosticServices = new LinkedHashMap<Integer, DCtxt>();

        DCtxt serviceTable = dcmDsdServiceTable.ctr.nsAddCtr("IDENTIFIABLE", nm.getMangledName(dst));
        DcmCommonElementHelper dcmCommonElementHelper = new DcmCommonElementHelper(dst);
        // Access permissions are checked once per table before any service is exported.
        dcmCommonElementHelper.checkAccessPermissionsForServiceInstances();

        DCtxt dcmDsdServiceLst = serviceTable.ctr.nsAddCtrLst("DcmDsdService");
        for (IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances())
        {
            DiagnosticContext context = new DiagnosticContext(diagnosticServices, dcmDsdServiceLst, serviceInstance, sessionControlRows, securityControlRows,
                    memoryIdentifiers, dcmCommonElementHelper, diagCondFormulaCompToDcxt, nm);
            exportDcmdsdService(context);
        }
        return serviceTable;
    }

    /**
     * Exports the DcmDsdService of a single servicetable.
     * @param context
     * a context object with all state information needed for creating the service instances
     */
    private void exportDcmdsdService(DiagnosticContext context)
    {
        Optional<IDiagnosticServiceInstanceHandler> serviceInstanceHandler = DiagnosticServiceDispatcher.getHandlerForServiceInstance(context.serviceInstance);
        // Service instances without a registered handler are skipped without any status.
        if(serviceInstanceHandler.isPresent())
        {
            List<APIOperationStatus> status = serviceInstanceHandler.get().doExport(context);
            if(status != null && !status.isEmpty())
            {
                for (APIOperationStatus apiOperationStatus : status)
                {
                    addStatus(apiOperationStatus);
                }
            }
        }
    }

    /**
     * Gather the global parameter values by collecting all services instances of each DST of the ECU.
     * Then calculate the Value for the global parameter and set the calculated
     * values accordingly.
     *
     * @param dsts
     *            A collection of diagnostic service tables
     * @param dcmdsp
     *            the DcmDsp container
     * @param dcmGeneral
     *            the DcmGeneral container.
     */
    private void exportGlobalParameters(Set<IDiagnosticServiceTable> dsts,
                                        Map<IDiagnosticDynamicallyDefineDataIdentifier, DCtxt> didToDidInfoMap,
                                        DCtxt dcmdsp, DCtxt dcmGeneral)
    {
        // create a list of all diagnostic services
        List<IDiagnosticServiceInstance> diagnosticServiceList = new ArrayList<IDiagnosticServiceInstance>();
        for (IDiagnosticServiceTable dst : dsts)
        {
            // Instances of all tables are merged into one list so the global parameters are
            // computed across the whole ECU.
            for (IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances())
            {
                diagnosticServiceList.add(serviceInstance);
            }
        }
        DcmGlobalParameterHelper dcmGlobalParameterHelper = new DcmGlobalParameterHelper(dcmdsp, dcmGeneral, diagnosticServiceList, didToDidInfoMap, m_status);
        dcmGlobalParameterHelper.calculateGlobalParameterValues();
    }

    /**
     * Add the DcmDsd template container to with the context.
     * @param configSet
     * the DcmConfigSet container to which the DcmDsd container should be inserted
     * as child
     * @return
     * the created DcmDsd container
     */
    private DCtxt createDcmDsd(DCtxt configSet)
    {
        return configSet.ctr.nsAddCtr("IDENTIFIABLE", "DcmDsd");
    }

    /**
     * Add the DcmDsp template container to with the context.
     * @param configSet
     * the DcmConfigSet container to which the DcmDsp container should be inserted
     * as child
     * @return
     * the created DcmDsp container
     */
    private DCtxt createDcmDsp(DCtxt configSet)
    {
        DCtxt dcmDsp = configSet.ctr.nsAddCtr("IDENTIFIABLE", "DcmDsp");
        // These list containers are created up front, even if they stay empty, because the DID and
        // routine handlers add entries to them.
        dcmDsp.ctr.nsAddCtrLst("DcmDspDid");
        dcmDsp.ctr.nsAddCtrLst("DcmDspData");
        dcmDsp.ctr.nsAddCtrLst("DcmDspDataInfo");
        dcmDsp.ctr.nsAddCtrLst("DcmDspDidInfo");
        dcmDsp.ctr.nsAddCtrLst("DcmDspRoutine");
        dcmDsp.ctr.nsAddCtrLst("DcmDspRoutineInfo");

        return dcmDsp;
    }

    /**
     * Add the DcmGeneral template container to with the context.
     * @param configSet
     * the DcmConfigSet container to which the DcmGeneral container should be inserted
     * as child
     * @return
     * the created DcmGeneral container
     */
    private DCtxt createDcmGeneral(DCtxt configSet)
    {
        return configSet.ctr.nsAddCtr("IDENTIFIABLE", "DcmGeneral");
    }

    /**
     * Add the DcmDspSessionRow template container to with the context.
     * @return
     * the created DcmDspSessionRow list container
     */
    private DCtxt createDcmDspSessionRowList(DCtxt dcmDsp)
    {
        DCtxt dcmDspSesionList = dcmDsp.ctr.nsAddCtrLst("DcmDspSession");
        dcmDspSesion = dcmDspSesionList.ctr.nsAddCtr("IDENTIFIABLE", "DcmDspSession");
        return dcmDspSesion.ctr.nsAddCtrLst("DcmDspSessionRow");
    }

    /**
     * Add the DcmDspSecurityRow template container to with the context.
     * @return
     * the created DcmDspSecurityRow list container
     */
    private DCtxt createDcmDspSecurityRowList(DCtxt dcmDsp)
    {
        DCtxt dcmDspSecurity = dcmDsp.ctr.nsAddCtr("IDENTIFIABLE", "DcmDspSecurity");
        return dcmDspSecurity.ctr.nsAddCtrLst("DcmDspSecurityRow");
    }

    /**
     * This method exports one DcmDspSessionRow for each distinct session of the session control services.
     *
     * @param dst diagnostic service table container
     * @param dcmDspSessionRowList DcmDspSessionRow list container
     * @param sessionControlrows the already exported session rows by mangled session name
     * @param nm INameMangler instance used to mangle the names
     */
    private void exportDcmDspSessionRow(
        IDiagnosticServiceTable dst, DCtxt dcmDspSessionRowList, Map<String,DCtxt> sessionControlrows, INameMangler nm)
    {
        for (IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances())
        {
            if (serviceInstance instanceof IDiagnosticSessionControl)
            {
                IDiagnosticSessionControl sessionControl = (IDiagnosticSessionControl)serviceInstance;
                IDiagnosticSession session = sessionControl.getDiagnosticSession();
                String mangledNameOfSession = session!=null ? nm.getMangledName(session) : null;
                // The first session with a given mangled name creates the row; later session
                // controls with the same name reuse it silently. A session control without a
                // session only gets a status.
                if(session != null && !sessionControlrows.containsKey(mangledNameOfSession))
                {
                    DCtxt dcmDspPR = dcmDspSessionRowList.ctr.nsAddCtr("IDENTIFIABLE", mangledNameOfSession);
                    String enumValue = JUMP_TO_BOOT_LOADER
                        .get(session.getJumpToBootLoader());
                    dcmDspPR.var.nsAddValue("ENUMERATION", "DcmDspSessionForBoot", enumValue);

                    Optional<Long> optSessionId = SystemModelAdaptor.getIdentifier(session);
                    if (optSessionId.isPresent())
                    {
                        // DcmDspSessionLevel is written only when the session carries an
                        // identifier.
                        dcmDspPR.var.nsAddInt("INTEGER", "DcmDspSessionLevel", optSessionId.get());
                    }
                    if(session.isP2ServerMaxValid())
                    {
                        dcmDspPR.var.nsAddFloat("FLOAT", "DcmDspSessionP2ServerMax", session.getP2ServerMax());
                    }
                    if(session.isP2StarServerMaxValid())
                    {
                        dcmDspPR.var.nsAddFloat("FLOAT", "DcmDspSessionP2StarServerMax", session.getP2StarServerMax());
                    }

                    sessionControlrows.put(mangledNameOfSession, dcmDspPR);
                }
                else if(session == null)
                {
                    addStatus(DcmModelTransformerOperationStatus.NO_SESSION_ROW_POSSIBLE(sessionControl.getShortName()));
                }
            }
        }
    }

    /**
     * This method exports one DcmDspSecurityRow for each distinct security level of the security access services.
     *
     * @param dst diagnostic service table container
     * @param dcmDspSecurityRowList DcmDspSecurityRow list container
     * @param nm INameMangler instance used to mangle the names
     */
    private void exportDcmDspSecurityRow(
        IDiagnosticServiceTable dst, DCtxt dcmDspSecurityRowList,
        Map<String,DCtxt> securityControlrows, Collection<IDiagnosticContributionSet> diagnosticContributionSetsOfEcu, INameMangler nm)
    {
        // retrieve the common properties element to retrieve SecurityDelayTimeOnBoot
        IDiagnosticCommonProps commonPropsElement = getCommonPropsElement(diagnosticContributionSetsOfEcu);
        for (IDiagnosticServiceInstance serviceInstance : dst.getServiceInstances())
        {
            if (serviceInstance instanceof IDiagnosticSecurityAccess)
            {
                IDiagnosticSecurityAccess securityAccess = (IDiagnosticSecurityAccess)serviceInstance;
                IDiagnosticSecurityLevel securityLevel = securityAccess.getSecurityLevel();
                String mangledNameOfSecurityLevel = securityLevel!=null ? nm.getMangledName(securityLevel) : null;
                // Same rule as for sessions: one row per mangled level name, first occurrence
                // wins, and a missing level only gets a status.
                if(securityLevel != null && !securityControlrows.containsKey(mangledNameOfSecurityLevel))
                {
                    DCtxt dcmDspPR = dcmDspSecurityRowList.ctr.nsAddCtr("IDENTIFIABLE", mangledNameOfSecurityLevel);
                    if(securityLevel.isAccessDataRecordSizeValid())
                    {
                        dcmDspPR.var.nsAddInt("INTEGER", "DcmDspSecurityADRSize", securityLevel.getAccessDataRecordSize());
                    }
                    if(securityLevel.isSecurityDelayTimeValid())
                    {
                        dcmDspPR.var.nsAddFloat("FLOAT", "DcmDspSecurityDelayTime", securityLevel.getSecurityDelayTime());
                    }
                    // The same on-boot delay is written to every security row, taken from the
                    // common properties of the first contribution set only.
                    if(commonPropsElement != null && commonPropsElement.isSecurityDelayTimeOnBootValid())
                    {
                        dcmDspPR.var.nsAddFloat("FLOAT", "DcmDspSecurityDelayTimeOnBoot", commonPropsElement.getSecurityDelayTimeOnBoot());
                    }
                    if(securityLevel.isKeySizeValid())
                    {
                        dcmDspPR.var.nsAddInt("INTEGER", "DcmDspSecurityKeySize", securityLevel.getKeySize());
                    }
                    // The model stores the request seed sub-function, which relates to the level
                    // as seed = level*2-1. The inverse (seed+1)/2 maps seed 1 to level 1, seed 3
                    // to level 2 and seed 5 to level 3.
                    if(securityAccess.isRequestSeedIdValid())
                    {
                        // DcmDspSecurityLevel value defined by request seed id (n*2)-1
                        // inverse calculation for extracting DcmDspSecurityLevel value
                        dcmDspPR.var.nsAddInt("INTEGER", "DcmDspSecurityLevel", (securityAccess.getRequestSeedId()+1)/2);
                    }
                    if(securityLevel.isNumFailedSecurityAccessValid())
                    {
                        dcmDspPR.var.nsAddInt("INTEGER", "DcmDspSecurityNumAttDelay", securityLevel.getNumFailedSecurityAccess());
                    }
                    if(securityLevel.isSeedSizeValid())
                    {
                        dcmDspPR.var.nsAddInt("INTEGER", "DcmDspSecuritySeedSize", securityLevel.getSeedSize());
                    }
                    securityControlrows.put(mangledNameOfSecurityLevel, dcmDspPR);
                }
                else if(securityLevel == null)
                {
                    addStatus(DcmModelTransformerOperationStatus.NO_SECURITY_ROW_POSSIBLE(securityAccess.getShortName()));
                }

            }
        }
    }

    /**
     * retrieve the common properties element
     *
     * @param diagnosticContributionSetsOfEcu
     * collection of diagnostic contribution sets of the ECU
     * @return
     * the common properties element of the first diagnostic contribution set, or {@code null} if there is none
     */
    private IDiagnosticCommonProps getCommonPropsElement(
            Collection<IDiagnosticContributionSet> diagnosticContributionSetsOfEcu)
    {
        if(!diagnosticContributionSetsOfEcu.isEmpty())
        {
            // Only the first contribution set in iteration order is used; any others are ignored.
            IDiagnosticContributionSet diagnosticContributionSet = diagnosticContributionSetsOfEcu.iterator().next();
            return diagnosticContributionSet.getCommonProperties();
        }
        return null;
    }

    /**
     * This method collects the diagnostic connection info for all connections having at least one SDU or PDU.
     *
     * @param dic DatagramInstanceCollector
     *
     * @return Map with all collected DiagnosticConnectionInfo, with the IDiagnosticConnections as keys
     */
    private Map<IDiagnosticConnection, DiagnosticConnectionInfo> getDiagnosticConnectionInfo(DatagramInstanceCollector dic)
    {
        Map<IDiagnosticConnection, DiagnosticConnectionInfo> ret = new LinkedHashMap<IDiagnosticConnection, DiagnosticConnectionInfo>();

        AbstractInstanceFilter<DiagnosticConnectionInfo> instanceFilter = new AbstractInstanceFilter<DiagnosticConnectionInfo>()
        {
            @Override
            public boolean retainInst(DiagnosticConnectionInfo inst)
            {
                // Connections without any SDU or PDU are dropped, so dcis has no entry for them
                // and exportDcmDslProtocolRow skips them. They still count when the protocol ID is
                // derived.
                return ((inst.m_funcReqSdus.size() + 
                         inst.m_physReqSdus.size() + 
                         inst.m_respSdus.size() + 
                         inst.m_roeSdus.size() + 
                         inst.m_uudtPeriodicResPdus.size()) > 0);
            }
        };

        Collection<DiagnosticConnectionInfo> connectionInfo = DiagnosticConnectionCollector.getDiagnosticConnectionInfo(dic);
        Collection<DiagnosticConnectionInfo> dcis =
            AbstractInstanceFilter.apply(instanceFilter, connectionInfo);
        for (DiagnosticConnectionInfo dci : dcis)
        {
            // If two infos carry the same diagnostic connection, the later one replaces the
            // earlier.
            ret.put(dci.m_diagnosticConn, dci);
        }
        return ret;
    }

    /**
     * Get the SduInstance that shall be exported, if there is an instance of
     * AuthenticatedPduInstance which wraps the given SduInstance, that instance
     * is returned, otherwise the original instance.
     *
     * @param sdu
     *          instance of SduInstance
     *
     * @return SduInstance
     */
    private SduInstance getExportSduInstance(SduInstance sdu)
    {
        SduInstance ret = sdu;
        // A null SDU passes through unchanged, which exportResponseOnEvent relies on when there is
        // no ROE SDU.
        if (ret != null)
        {
            SduInstance authSdu = ret.getAuthenticatedSduInstance();
            if (authSdu != null)
            {
                ret = authSdu;
            }
        }
        return ret;
    }

    /**
     * Creates the DcmDsl and DcmDslProtocol containers.
     * 
     * @param configSet
     *            the DcmConfigSet container
     * @return the created DcmDslProtocolRow list container
     */
    private DCtxt createDcmDslProtocolRowList(DCtxt configSet)
    {
        dcmDsl = configSet.ctr.nsAddCtr("IDENTIFIABLE", "DcmDsl");
        DCtxt dcmDslProtocol = dcmDsl.ctr.nsAddCtr("IDENTIFIABLE", "DcmDslProtocol");
        return dcmDslProtocol.ctr.nsAddCtrLst("DcmDslProtocolRow");
    }

    /**
     * Creates the DcmDslBuffer list with the buffer DcmBuffer_0.
     * 
     */
    private void createDcmDslBufferList()
    {
        DCtxt dcmDslBuffer = dcmDsl.ctr.nsAddCtrLst("DcmDslBuffer");
        dcmDslBuffer.ctr.nsAddCtr("IDENTIFIABLE", BUFFER_ID);
    }

    /**
     * Exports a DcmDslProtocolRow with the connections of the given diagnostic connections.
     * 
     * @param dcmDslProtocolRowList
     *            DcmDslProtocolRow list container
     * @param serviceTable
     *            the DcmDsdServiceTable container referenced by the protocol row
     * @param protocolRowName
     *            name of the protocol row
     * @param dcis
     *            map with all collected data of type DiagnosticConnectionInfo
     * @param nm
     *            INameMangler instance
     * @return returns the created DcmDslProtocolRow container and all
     *            exported main connections 
     */
    private Pair<DCtxt, List<DCtxt>> exportDcmDslProtocolRow(DCtxt dcmDslProtocolRowList, DCtxt serviceTable,
                              String protocolRowName, Collection<? extends IDiagnosticConnection> diagnosticConns,
                              Map<IDiagnosticConnection, DiagnosticConnectionInfo> dcis, IEcuInstance ecu,
                              INameMangler nm, ProtocolType protocolType)
    {
        DCtxt dcmdslPR = dcmDslProtocolRowList.ctr.nsAddCtr("IDENTIFIABLE", protocolRowName);
        List<DCtxt> exportedDcmDlsMainEntries = new ArrayList<>();

        DCtxt dcmdslconnList = dcmdslPR.chc.nsAddChcLst("DcmDslConnection");
        // The LinkedHashSet drops duplicate connections while keeping model order, so each
        // connection is exported only once per row.
        Set<? extends IDiagnosticConnection> diagnosticConnections = new LinkedHashSet<>(diagnosticConns);

        // export diagnosticConnections
        for (IDiagnosticConnection diagnosticConn : diagnosticConnections)
        {
            DiagnosticConnectionInfo diagnosticConnInfo = dcis.get(diagnosticConn);
            if (diagnosticConnInfo != null)
            {
                exportedDcmDlsMainEntries.addAll(exportDcmDslConnections(dcmdslconnList, diagnosticConnInfo, diagnosticConn, ecu, nm));
            }
        }
        // set DcmDslProtocolID
        String protocolIDCategoryToSet = adaptProtocolCategoryString(getDcmDslProtocolIDForDiagnosticConnections(diagnosticConnections), protocolType);
        dcmdslPR.var.nsAddValue("ENUMERATION", DCM_DSL_PROTOCOL_ID, protocolIDCategoryToSet);
        // set DcmDslProtocolSIDTable Reference
        RefHelper.addRefWithCtr(dcmdslPR, "DcmDslProtocolSIDTable", serviceTable);
        // set DcmDslProtocolSessionRef
        RefHelper.addRefWithCtr(dcmdslPR, "DcmDslProtocolSessionRef", dcmDspSesion);
        return new Pair<>(dcmdslPR, exportedDcmDlsMainEntries);
    }

    /**
     * returns a String (the category) for the DcmDslProtocolID that shall be set, using all the given protocol connections.
     * @param diagnosticConns
     * the diagnostic connections for which the common protocol id has to be found
     * @return
     * a string specifying the category for the common DcmDslProtocolID to set, or {@code null} if no category could be derived
     */
    private String getDcmDslProtocolIDForDiagnosticConnections(Collection<? extends IDiagnosticConnection> diagnosticConns)
    {
        List<String> collectedProtocolIDCategories = new ArrayList<String>();
        for (IDiagnosticConnection diagnosticConn : diagnosticConns)
        {
            if(diagnosticConn != null)
            {
                ITpConnectionIdent response = diagnosticConn.getResponse();
                if(response != null)
                {
                    ITpConnection tpConnection = SystemModelAdaptor.getTpConnection(response);
                    if(tpConnection != null)
                    {
                        BusSystemType diagnosticConnUUDTBusSystemType = getBusSystemTypeForDiagnosticConnectionUUDTPTs(diagnosticConn);
                        boolean	isResponseOnEventConnection = diagnosticConn.isResponseOnEventValid();
                        boolean isPhysicalRequestValidConnection = diagnosticConn.isPhysicalRequestValid();
                        collectedProtocolIDCategories.add(getProtocolType(diagnosticConnUUDTBusSystemType,
                                                                          isResponseOnEventConnection,
                                                                          isPhysicalRequestValidConnection,
                                                                          tpConnection));
                    }
                }
            }
        }
        // remove the null-String values
        collectedProtocolIDCategories.removeIf(collectedProtocolId -> collectedProtocolId == null);

        // raise an error if there are different categories for the DcmDslProtocolID
        if(new LinkedHashSet<String>(collectedProtocolIDCategories).size() > 1)
        {
            addStatus(DcmModelTransformerOperationStatus.MULTIPLE_DIFFERENT_CONNECTIONS_FOR_A_SERVICE_TABLE(DCM_DSL_SERVICE_TABLE));
        }

        // The first non-null category is used even when the connections disagree; the status above
        // is the only trace of the conflict. The result is null when no connection gives a
        // category, and that null is then written as DcmDslProtocolID.
        return collectedProtocolIDCategories.isEmpty() ? null : collectedProtocolIDCategories.get(0);
    }

    /**
     * returns a String (the category) for the protocol according to the given information about the IDiagnosticConnection
     * @param diagnosticConnUUDTBusSystemType
     * the bus system type of the connection derived by collecting the physical channels of the periodic response UUDT PTs.
     * @param isResponseOnEventConnection
     * whether the connection is for ROE (derived from setting the Response On Event attribute of the connection)
     * @param isPhysicalRequestValidConnection
     * whether the connection is for UDS (derived from setting the Physical Request attribute of the connection)
     * @param tpConnection
     * the tpConnection (for determining the transport protocol) of the IDiagnosticConnection
     * @return
     * a string specifying the category for the DcmDslProtocolID to set, or {@code null} if there is no information to derive a valid result
     */
    private String getProtocolType(BusSystemType diagnosticConnUUDTBusSystemType, boolean isResponseOnEventConnection,
            boolean isPhysicalRequestValidConnection, ITpConnection tpConnection)
    {
        String protocolIDCategory = null;
        if(tpConnection instanceof ICanTpConnection)
        {
            // it is a UUDT-PT-based periodic response if the BTS of the periodic response UUDT PT is CAN
            protocolIDCategory = diagnosticConnUUDTBusSystemType == BusSystemType.CAN ?
                    DCM_PERIODIC_ON_CAN : getROEOrUDSCategory(isResponseOnEventConnection, isPhysicalRequestValidConnection, DCM_ROE_ON_CAN, DCM_UDS_ON_CAN);
        }
        else if(tpConnection instanceof IFlexrayTpConnection)
        {
            // it is a UUDT-PT-based periodic response if the BTS of the periodic response UUDT PT is FLEXRAY
            protocolIDCategory = diagnosticConnUUDTBusSystemType == BusSystemType.FLEXRAY ?
                    DCM_PERIODIC_ON_FLEXRAY : getROEOrUDSCategory(isResponseOnEventConnection, isPhysicalRequestValidConnection, DCM_ROE_ON_FLEXRAY, DCM_UDS_ON_FLEXRAY);
        }
        else if(tpConnection instanceof IDoIpTpConnection)
        {
            // it is a UUDT-PT-based periodic response if the BTS of the periodic response UUDT PT is ETHERNET
            protocolIDCategory = diagnosticConnUUDTBusSystemType == BusSystemType.ETHERNET ?
                    DCM_PERIODICTRANS_ON_IP : getROEOrUDSCategory(isResponseOnEventConnection, isPhysicalRequestValidConnection, DCM_ROE_ON_IP, DCM_UDS_ON_IP);
        }
        return protocolIDCategory;
    }

    /**
     * retrieves the BusSystemType {@link BusSystemType} of the physical channels of the Periodic Response UUDT PTs of the
     * given diagnostic connection.
     * @param diagnosticConn
     * the diagnostic connection for which the PT periodic response channels have to be retrieved
     * @return
     * the single bus system type of the PT channels, or {@code null} if it was not possible to have one single BusSystemType
     * for all channels of the UUDT PTs optional PT.
     */
    private BusSystemType getBusSystemTypeForDiagnosticConnectionUUDTPTs(IDiagnosticConnection diagnosticConn)
    {
        Set<BusSystemType> foundBusSystemTypes = new LinkedHashSet<BusSystemType>();
        for (IPduTriggering pt : diagnosticConn.getPeriodicResponseUudts())
        {
            IPhysicalChannel ch = pt.getPhysicalChannel();
            if(ch instanceof IAbstractCanPhysicalChannel)
            {
                foundBusSystemTypes.add(BusSystemType.CAN);
            }
            else if(ch instanceof IFlexrayPhysicalChannel)
            {
                foundBusSystemTypes.add(BusSystemType.FLEXRAY);
            }
            else if(ch instanceof IEthernetPhysicalChannel)
            {
                foundBusSystemTypes.add(BusSystemType.ETHERNET);
            }
        }
        if(foundBusSystemTypes.size() > 1)
        {
            addStatus(DcmModelTransformerOperationStatus.MULTIPLE_CHANNELS_FOR_A_PERIODIC_RESPONSE_UUDTS(diagnosticConn.getShortName()));
        }
        // Returns null both when no periodic UUDT uses a CAN, FlexRay or Ethernet channel and when
        // several of these bus types are mixed. Either way, no periodic category can be chosen for
        // this connection.
        return foundBusSystemTypes.size() == 1 ? foundBusSystemTypes.iterator().next() : null;
    }

    /**
     * returns the CAN, FLEXRAY or OnIP variant category for the ROE or UDS variant, depending on isROE or isPhysicalRequest
     * @param isROE
     * whether the connection is for ROE (derived from setting the Response On Event attribute of the connection)
     * @param isPhysicalRequest
     * whether the connection is for UDS (derived from setting the Physical Request attribute of the connection)
     * @param categoryROE
     * the ROE category that should be returned
     * @param categoryPhysicalRequest
     * the UDS category that should be returned
     * @return
     * the UDS category if isPhysicalRequest is set, else the ROE category if isROE is set, else {@code null}
     */
    private String getROEOrUDSCategory(boolean isROE, boolean isPhysicalRequest, String categoryROE,
            String categoryPhysicalRequest)
    {
        // A valid physical request wins over ROE, so a connection with both flags set yields the
        // UDS category. With neither flag set the result is null, and the connection adds no
        // category.
        return isPhysicalRequest ? categoryPhysicalRequest : isROE ? categoryROE : null;
    }

    /**
     * sets the DcmDslProtocolPriority on the given protocol row, using the priority of the IDiagnosticProtocol {@code dp}
     * only if its protocol kind is valid and matches the protocol kind of the service table and a priority is present
     *
     * @param dcmdslPR
     * @param dp
     * @param dst
     */
    private void setProtocolPriority(DCtxt dcmdslPR, IDiagnosticProtocol dp, IDiagnosticServiceTable dst)
    {
        Optional<Long> optPrio = SystemModelAdaptor.getPriority(dp);
        // The priority is only applied when the protocol kind is valid, matches the table's kind
        // and a priority exists.
        if(dp.isProtocolKindValid() && dp.getProtocolKind().equals(dst.getProtocolKind()) && optPrio.isPresent())
        {
            dcmdslPR.var.nsAddInt("INTEGER", "DcmDslProtocolPriority", optPrio.get());
        }
    }

    /**
     * This method exports the DcmDslConnections of a diagnostic connection: a DcmDslResponseOnEvent if there is
     * a RoeSdu, a DcmDslMainConnection if there is any request or response SDU and a DcmDslPeriodicTransmission
     * if there are periodic response PDUs.
     */
    private List<DCtxt> exportDcmDslConnections(
        DCtxt dcmdslconnList, DiagnosticConnectionInfo diagnosticConnInfo, IDiagnosticConnection diagnosticConn, IEcuInstance ecu, INameMangler nm)
    {
        List<DCtxt> exportedMainEntries = new ArrayList<>();
        String mangledNameDiagnosticConn = nm.getMangledName(diagnosticConn);
        // ROE is exported first so the main connection can reference it. The ROE container is
        // created even when no main connection follows.
        DCtxt responseOnEvent = exportResponseOnEvent(dcmdslconnList, diagnosticConnInfo, mangledNameDiagnosticConn + SUFFIX_RESPONSE_ON_EVENT);

        if (diagnosticConnInfo.m_funcReqSdus.size() + 
            diagnosticConnInfo.m_physReqSdus.size() +
            diagnosticConnInfo.m_respSdus.size() > 0)
        {
            // A connection yields at most one main connection, so the returned list has zero or
            // one entry.
            exportedMainEntries.add(exportMain(dcmdslconnList, diagnosticConnInfo, mangledNameDiagnosticConn + SUFFIX_MAIN, responseOnEvent, ecu, nm));
        }

        if(diagnosticConnInfo.m_uudtPeriodicResPdus.size() > 0)
        {
            exportPeriodicResponse(dcmdslconnList, diagnosticConnInfo, mangledNameDiagnosticConn + SUFFIX_PERIODIC_TX);
        }
        return exportedMainEntries;
    }

    private DCtxt addDcmDslConnectionCtr(DCtxt parent, String name, String type)
    {
        // Creates a choice named after the connection that holds one container named after the
        // type. For example, "Conn1_Main" holds "DcmDslMainConnection". The caller gets the inner
        // container.
        DCtxt chc = parent.chc.nsAddChc("IDENTIFIABLE", name, type);
        return chc.ctr.nsAddCtr("IDENTIFIABLE", type);
    }

    /**
     * This method exports the DcmDslPeriodicTransmission connection.
     */
    private void exportPeriodicResponse(DCtxt dcmdslconnList,
        DiagnosticConnectionInfo diagnosticConnInfo, String ctrName)
    {
        DCtxt periodicResponse = addDcmDslConnectionCtr(dcmdslconnList, ctrName, "DcmDslPeriodicTransmission");
        DCtxt periodicConnCtrList = periodicResponse.ctr.nsAddCtrLst("DcmDslPeriodicConnection");
        exportPeriodicResponsePdus(periodicConnCtrList, diagnosticConnInfo.m_uudtPeriodicResPdus);
    }

    /**
     * This method exports all the uudtPeriodicResPdus.
     */
    private void exportPeriodicResponsePdus(DCtxt periodicConnCtrList, Set<AbstractPduInstance> respPduInsts)
    {
        for (AbstractPduInstance sduInst : respPduInsts)
        {
            // The container name doubles as the EcuC PDU name in the reference, so both follow the
            // instance suffix option.
            String ctrName = sduInst.getInstanceName(isAddInstanceSuffixOptionSet());
            DCtxt periodicConnCtr = periodicConnCtrList.ctr.nsAddCtr("IDENTIFIABLE", ctrName);    
            RefHelper.addRefWithValue(periodicConnCtr, "DcmDslPeriodicTxPduRef", RefHelper.getEcuCPduReference(ctrName, getOptionsMap()));
        }
    }

    /**
     * This method exports the DcmDslMainConnection.
     */
    private DCtxt exportMain(DCtxt dcmdslconnList,
                             DiagnosticConnectionInfo diagnosticConnInfo, String ctrName, DCtxt responseOnEvent,
                             IEcuInstance ecu, INameMangler nm)
    {
        DCtxt main = addDcmDslConnectionCtr(dcmdslconnList, ctrName, "DcmDslMainConnection");
        Set<Long> testerSrcAddrs = getTesterSourceAddresses(diagnosticConnInfo, ecu);
        if (testerSrcAddrs.size() > 0)
        {
            // Request addresses are collected before response addresses, so the first request-side
            // address wins here. Any further distinct addresses are only reported, never exported.
            long testerSrcAddr = testerSrcAddrs.iterator().next();
            if (testerSrcAddrs.size() > 1)
            {
                addStatus(DcmModelTransformerOperationStatus.MULTIPLE_TESTER_ADDR_FOR_MAIN_CONN(main.getPath(), testerSrcAddr));
            }
            main.var.nsAddInt("INTEGER", "DcmDslProtocolRxTesterSourceAddr", testerSrcAddr);
        }
        else
        {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("DcmDslProtocolRxTesterSourceAddr", main.getPath()));
        }

        // A main connection refers to the ROE container of the same diagnostic connection, if one
        // was exported.
        if (responseOnEvent != null)
        {
            RefHelper.addRefWithCtr(main, "DcmDslROEConnectionRef", responseOnEvent);
        }

        if (diagnosticConnInfo.m_respSdus.size() > 0)
        {
            // Only the first response SDU is exported; any further response SDUs are ignored.
            SduInstance responseSdu = getExportSduInstance(diagnosticConnInfo.m_respSdus.iterator().next());
            String responseSduInstanceName = responseSdu.getInstanceName(isAddInstanceSuffixOptionSet());
            DCtxt dctxtDcmDslProtTx = ShortNameHelper.createCtrWithSnAttr(main, "DcmDslProtocolTx", responseSduInstanceName);
            RefHelper.addRefWithValue(dctxtDcmDslProtTx, "DcmDslProtocolTxPduRef", RefHelper.getEcuCPduReference(responseSduInstanceName, getOptionsMap()));
        }
        else
        {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("DcmDslProtocolTxPduRef", main.getPath()));
        }

        if (diagnosticConnInfo.m_funcReqSdus.size() + diagnosticConnInfo.m_physReqSdus.size() > 0)
        {
            DCtxt protocolRxCtrList = main.ctr.nsAddCtrLst("DcmDslProtocolRx");
            // Functional requests are added before physical ones, and each entry is tagged with
            // its addressing type.
            exportRequestSdus(protocolRxCtrList, diagnosticConnInfo.m_funcReqSdus, "DCM_FUNCTIONAL_TYPE", nm);
            exportRequestSdus(protocolRxCtrList, diagnosticConnInfo.m_physReqSdus, "DCM_PHYSICAL_TYPE", nm);
        }
        else
        {
            addStatus(DcmModelTransformerOperationStatus.NO_REQUEST_FOR_MAIN_CONN(main.getPath()));
        }
        return main;
    }

    /**
     * This method finds the testers source addresses in the provided diagnosticConnInfo.
     *
     * @param diagnosticConnInfo
     * The DiagnosticConnectionInfo to be used to get the IDs of the TpConnectionIdents.
     * @return
     * A set of testers source addresses.
     */
    private Set<Long> getTesterSourceAddresses(DiagnosticConnectionInfo diagnosticConnInfo, IEcuInstance ecu)
    {
        Set<Long> retrievedTesterAddrs = new LinkedHashSet<Long>();
        // Collecting request idents before response idents decides which address exportMain picks
        // first. The set merges identical addresses from both sides.
        for (ITpConnectionIdent tpConnIdent : getRqTpConnIdents(diagnosticConnInfo))
        {
            Long testerAddr = getTesterAddress(tpConnIdent, ecu, true);
            if (testerAddr != null)
            {
                retrievedTesterAddrs.add(testerAddr);
            }
        }

        for (ITpConnectionIdent tpConnIdent : getRsTpConnIdents(diagnosticConnInfo))
        {
            Long testerAddr = getTesterAddress(tpConnIdent, ecu, false);
            if (testerAddr != null)
            {
                retrievedTesterAddrs.add(testerAddr);
            }
        }

        return retrievedTesterAddrs;
    }

    private Long getTesterAddress(ITpConnectionIdent tpConnIdent, IEcuInstance ecu, boolean isRequest)
    {
        return getTesterAddress(SystemModelAdaptor.getTpConnection(tpConnIdent), ecu, isRequest);
    }

    private Long getTesterAddress(ITpConnection tpConn, IEcuInstance ecu, boolean isRequest)
    {
        return tpConn instanceof IDoIpTpConnection ?
            getTesterAddress((IDoIpTpConnection)tpConn, isRequest) :
            getTesterAddress(tpConn, ecu);
    }

    private Long getTesterAddress(ITpConnection tpConn, IEcuInstance ecu)
    {
        // The tester is the peer of this ECU. If the ECU sends on this TP connection, the tester
        // is its first receiver, but only for non-multicast connections. Otherwise the sender
        // itself is the tester. When neither applies, testerNode stays null.
        IEntity testerNode = null;
        IEntity sender = TpInfoCollector.getSenderNodeOfTpConnection(tpConn);
        if (TpInfoCollector.isTpNodeOwnedByEcuInstance(sender, ecu))
        {
            boolean isMulticast = TpInfoCollector.getMulticastTpAddressValue(tpConn) != null;
            Collection<IEntity> receiverNodes = TpInfoCollector.getReceiverNodesOfTpConnection(tpConn);
            if (!isMulticast && receiverNodes.size() > 0)
            {
                testerNode = receiverNodes.iterator().next();
            }
        }
        else
        {
            testerNode = sender;
        }
        return TpInfoCollector.getTpAddressOfNode(testerNode);
    }

    /**
     * @param tpConn
     * IDoIpTpConnection
     * @param isRequest
     * True for requested tester addresses, false for response
     * @return
     * the source or target address if request or response is wanted, null otherwise.
     */
    private Long getTesterAddress(IDoIpTpConnection tpConn, boolean isRequest)
    {
        Long ret = null;
        Pair<Long, Long> srcTgtAddrs = DoIPConnectionInfoCollector.getSrcTgtAddressOfDoIpTpConnection(tpConn);
        if (srcTgtAddrs != null)
        {
            // On DoIP the tester is the source of a request and the target of a response. That is
            // why the request side takes the first address of the pair and the response side takes
            // the second.
            ret = isRequest ? srcTgtAddrs.getFirst() : srcTgtAddrs.getLast();
        }
        return ret;
    }

    private Set<ITpConnectionIdent> getRqTpConnIdents(DiagnosticConnectionInfo diagnosticConnInfo)
    {
        Set<ITpConnectionIdent> ret = new LinkedHashSet<ITpConnectionIdent>(getTpConnIdentsOfSduInsts(diagnosticConnInfo.m_funcReqSdus));
        ret.addAll(getTpConnIdentsOfSduInsts(diagnosticConnInfo.m_physReqSdus));
        return ret;
    }

    private Set<ITpConnectionIdent> getRsTpConnIdents(DiagnosticConnectionInfo diagnosticConnInfo)
    {
        return getTpConnIdentsOfSduInsts(diagnosticConnInfo.m_respSdus);
    }

    private Set<ITpConnectionIdent> getTpConnIdentsOfSduInsts(Set<SduInstance> sduInsts)
    {
        Set<ITpConnectionIdent> ret = new LinkedHashSet<ITpConnectionIdent>();
        for (SduInstance sduInst : sduInsts)
        {
            // SDUs without a TP connection ident contribute no tester address.
            ITpConnectionIdent ident = sduInst.getTpConnectionIdent();
            if (ident != null)
            {
                ret.add(ident);
            }
        }
        return ret;
    }

    /**
     * This method exports all the RequestSdus either in physical or functional addressing mode.
     */
    private void exportRequestSdus(
        DCtxt protocolRxCtrList, Set<SduInstance> reqSdus, String addrType, INameMangler nm)
    {
        for (SduInstance sdu : reqSdus)
        {
            SduInstance reqSdu = getExportSduInstance(sdu);
            String ctrName = reqSdu.getInstanceName(isAddInstanceSuffixOptionSet());

            DCtxt dctxtReqSdu = protocolRxCtrList.ctr.nsAddCtr("IDENTIFIABLE", ctrName);

            dctxtReqSdu.var.nsAddValue("ENUMERATION", "DcmDslProtocolRxAddrType", addrType);
            RefHelper.addRefWithValue(dctxtReqSdu, "DcmDslProtocolRxPduRef", RefHelper.getEcuCPduReference(ctrName, getOptionsMap()));
            Object comMChannelObj = getComMChannelObjectForSdu(reqSdu);
            if(comMChannelObj != null)
            {
                // The channel is a cluster for CAN/FlexRay and a physical channel for Ethernet;
                // see getComMChannelObjectForSdu.
                RefHelper.addRefWithValue(dctxtReqSdu, "DcmDslProtocolRxComMChannelRef", RefHelper.getComMNetworkHandleReference(nm.getMangledName(comMChannelObj), getOptionsMap()));
            }
            else
            {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("DcmDslProtocolRxComMChannelRef", dctxtReqSdu.getPath()));
            }
        }
    }

    /**
     * Gets the ComM channel object for a request/response SduInstance. For CAN/FlexRay, this is a
     * communication cluster while for Ethernet, it is a physical channel.
     */
    private Object getComMChannelObjectForSdu(SduInstance sdu)
    {
        return sdu instanceof EthernetSduInstance ?
            sdu.getPhysicalChannel() : sdu.getCommunicationCluster();
    }

    /**
     * This method exports a ResponseOnEventTx if there is a RoeSdu.
     */
    private DCtxt exportResponseOnEvent(
        DCtxt dcmdslconnList, DiagnosticConnectionInfo diagnosticConnInfo, String ctrName)
    {
        DCtxt ret = null;
        SduInstance responseOnEventSdu =
            getExportSduInstance(GenericCollector.firstOrNull(diagnosticConnInfo.m_roeSdus));

        // The ROE container is created only when there is a ROE SDU; otherwise null is returned
        // and the main connection gets no ROE reference.
        if (responseOnEventSdu != null)
        {
            ret = addDcmDslConnectionCtr(dcmdslconnList, ctrName, "DcmDslResponseOnEvent");
            RefHelper.addRefWithValue(ret, "DcmDslRoeTxPduRef", RefHelper.getEcuCPduReference(responseOnEventSdu.getInstanceName(isAddInstanceSuffixOptionSet()), getOptionsMap()));
        }
        return ret;
    }


    /**
     * Retrieves all diagnostic protocol instances of the AUTOSAR model containing the given entity.
     * @param sysCfg
     * the entity whose AUTOSAR root is searched for protocols.
     * @return
     * A set containing all IDiagnosticProtocols found.
     */
    private static Set<IDiagnosticProtocol> getDiagnosticProtocols(IEntity sysCfg)
    {
        Set<IDiagnosticProtocol> diagProtocol = new LinkedHashSet<IDiagnosticProtocol>();
        // Searches the whole AUTOSAR root of the entity, not just the ECU. Because it is called
        // once per table, the root is scanned again for every table.
        for (IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(sysCfg), IDiagnosticProtocol.class))
        {
            IDiagnosticProtocol dp = (IDiagnosticProtocol)ent;
            diagProtocol.add(dp);
        }
        return diagProtocol;
    }

    /**
     * Retrieves all diagnostic protocol instances referencing the given
     * diagnostic service table.
     *
     * @param dst
     *           IDiagnosticServiceTable
     *
     * @return A list of all protocols referencing the given diagnostic service table.
     */
    private List<IDiagnosticProtocol> getProtocolsOfDiagnosticServiceTable(IDiagnosticServiceTable dst)
    {
         Set<IDiagnosticProtocol> allDiagnosticProtocols = getDiagnosticProtocols(dst);

         /* return only protocols with reference to the given diagnostic service table */
         return allDiagnosticProtocols.stream()
                                      .filter(dp -> SystemModelAdaptor.getServiceTable(dp).isPresent()
                                              && SystemModelAdaptor.getServiceTable(dp).get() == dst)
                                      .collect(Collectors.toList());
    }

    private String adaptProtocolCategoryString(String inputCategory, ProtocolType protocolType)
    {
        // For OBD only the UDS categories are renamed. ROE, periodic and null categories pass
        // through unchanged.
        if(protocolType == ProtocolType.DCM_OBD)
        {
            if(DCM_UDS_ON_CAN.equals(inputCategory))
            {
                inputCategory = DCM_OBD_ON_CAN;
            }
            else if(DCM_UDS_ON_FLEXRAY.equals(inputCategory))
            {
                inputCategory = DCM_OBD_ON_FLEXRAY;
            }
            else if(DCM_UDS_ON_IP.equals(inputCategory))
            {
                inputCategory = DCM_OBD_ON_IP;
            }
        }
        return inputCategory;
    }
}
