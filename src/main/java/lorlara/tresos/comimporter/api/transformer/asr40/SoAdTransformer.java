package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.EthernetSocketInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISoConnIpduIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment.ISocketAdapterRoutingGroup;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.SoAdModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.instancefilter.asr40.DefaultPduInstanceComparator;
import lorlara.tresos.configurators.internal.transformer.helpers.OrderedGrouper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CryptoServiceInfoCollector.TLSConnection;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticConnectionCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticConnectionCollector.DiagnosticConnectionInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetTpAPIHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdPduTypeVisitor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdPduTypeVisitor.PduInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.PduAndSocketConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConn;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoAdSoConnGroup;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SoConnInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SoAdSocketCollector.SocketAddress;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.EventGroupControlTypeEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.PduCollectionSemanticsEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.PduCollectionTriggerEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ITcpTp;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.ITcpUdpConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposePdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Imports SoAd configuration parameters from FIBEX or ARXML files into a SoAd 4.x configuration set.
 * <p/>
 * Uses SoAdPduExporter to export PDUs from declared socket connections/groups
 *
 */
public class SoAdTransformer extends AbstractV2ComTransformer {




   /**
      * TLS information for a single HW channel.
      */
   private static class TLSInfo {

      /**
         * TLS connections identified by the LocalAddress.
         */
      public final Map<SocketAddress,List<TLSConnection>> localAddressToTLSConnectionList;

      /**
         * The {@link INameMangler}.
         */
      public final INameMangler nm;

      /**
         * Collector for TLS information.
         * @param tlsConnections The TLS connections as computed by the {@link CryptoServiceInfoCollector}.
         * @param nm The {@link INameMangler}.
         */
      public TLSInfo(List<TLSConnection> tlsConnections, INameMangler nm) {

         localAddressToTLSConnectionList = tlsConnections.stream().
            collect(OrderedGrouper.groupingBy(TLSConnection::getLocalAddress));
         this.nm = nm;

      }

   }







   /**
      * Exports SoAdPduRoutes and SoAdSocketRoutes of all SocketContainers and SocketGroupContainers.
      */
   private static class SoAdPduExporter {

      /**
         * Base name for pdu routes
         */
      private static final String PREFIX_PDU_ROUTE = "PR";

      /**
         * Base name for socket routes
         */
      private static final String PREFIX_SOCKET_ROUTE = "SR";

      /**
         * Mapping of an enum value to a particular string value
         */
      private static final LinkedHashMap<PduCollectionTriggerEnum,String> TRIGGER_ENUM_2_TRIGGER_MODE = createTriggerEnum2TriggerModeLookUp();

      /**
         * Mapping of an enum value to a particular string value
         */
      private static final LinkedHashMap<PduCollectionSemanticsEnum,String> PDU_COLLECTION_SEMANTICS_MAP = createPduCollectionsSemanticsMap();

      /**
         * The configuration set
         */
      private final DCtxt configSet;

      /**
         * All exported SoConnGroups and SoConns
         */
      private final LinkedHashMap<Object, DCtxt> exportedSocketConns;

      /**
         * add the instance name to Instance + suffix + Pdu shortname
         */
      private final boolean addInstanceSuffix;

      /**
         * Collected SoCons and SoConGroups
         */
      private final SoConnInfo soAdSoConnInfo;

      /**
         * Name Mangler
         */
      private final INameMangler nm;

      /**
         * import options
         */
      private final Map<String,String> options;

      /**
         * contains the operation status to add all occured problems
         */
      private final APIOperationStatus status;

      /**
         * all UUDTPdus of the ecu
         */
      private final Set<AbstractPduInstance> uUDTDcmIPdus;
      private final EthernetTpAPIHelper ethTpApiHelper;





      /**
         * creates mapping of the enum-values to the string-values.
         * @return - mapping of the enum-values to the string-values
         */
      private static LinkedHashMap<PduCollectionTriggerEnum,String> createTriggerEnum2TriggerModeLookUp() {

         LinkedHashMap<PduCollectionTriggerEnum,String> ret = new LinkedHashMap<>();
         ret.put(PduCollectionTriggerEnum.ALWAYS,"TRIGGER_ALWAYS"); //$NON-NLS-1$
         ret.put(PduCollectionTriggerEnum.NEVER,"TRIGGER_NEVER"); //$NON-NLS-1$
         return ret;

      }

      /**
         * creates mapping of the enum-values to the string-values.
         * @return - mapping of the enum-values to the string-values
         */
      private static LinkedHashMap<PduCollectionSemanticsEnum,String> createPduCollectionsSemanticsMap() {
         LinkedHashMap<PduCollectionSemanticsEnum,String> ret = new LinkedHashMap<>();
         ret.put(PduCollectionSemanticsEnum.LASTISBEST,"SOAD_COLLECT_LAST_IS_BEST");
         ret.put(PduCollectionSemanticsEnum.QUEUED,"SOAD_COLLECT_QUEUED");
         return ret;
      }



      /**
         * Prepares all necessary data which is needed to export the data.
         * @param configSet
         *         configuration set
         * @param exportedSocketConns
         *         All exported SoConnGroups and SoConns
         * @param addInstanceSuffix
         *         add name suffix to all pdus
         * @param soAdSoConnInfo
         *         contains all information of locally used connections
         * @param nm
         *         name-mangler
         * @param options
         *         import options
         * @param dic
         *         datagram instances
         * @param status
         *         operation status
         */
      public SoAdPduExporter(DCtxt configSet,LinkedHashMap<Object,DCtxt> exportedSocketConns,boolean addInstanceSuffix,SoConnInfo soAdSoConnInfo,INameMangler nm,Map<String,String> options,DatagramInstanceCollector dic, APIOperationStatus status) {

         this.configSet = configSet;
         this.exportedSocketConns = exportedSocketConns;
         this.addInstanceSuffix = addInstanceSuffix;
         this.soAdSoConnInfo = soAdSoConnInfo;
         this.nm = nm;
         this.options = options;
         this.status = status;

         this.uUDTDcmIPdus = getUUDTDcmIPdusOfEcu(dic);
         this.ethTpApiHelper = new EthernetTpAPIHelper(dic.getSystem());

      }



      /**
         * Collect all uuds used by the current ecu instance
         * @param dic datagram-instances of ecu instance
         * @return all uudt-pdus used by the current ecu instance
         */
      private Set<AbstractPduInstance> getUUDTDcmIPdusOfEcu(DatagramInstanceCollector dic) {

         Set<AbstractPduInstance> ret = new LinkedHashSet<>();

         Collection<DiagnosticConnectionInfo> diagConnInfos = DiagnosticConnectionCollector.getDiagnosticConnectionInfo(dic);
         for (DiagnosticConnectionInfo diagConnInfo : diagConnInfos) {
            ret.addAll(diagConnInfo.m_uudtPeriodicResPdus);
         }

         return ret;

      }



      /**
         * All necessary configuration data will be exported.
         */
      public void export() {

         exportSoAdPduRoutes();
         exportSoAdSocketRoutes();

      }



      /**
         * Exports all pdu-routes
         */
      private void exportSoAdPduRoutes() {

         DCtxt soAdPduRouteLst = configSet.ctr.nsAddCtrLst("SoAdPduRoute");

         // Single route
         Map<AbstractPduInstance,LinkedList<Pair<SoAdSoConn,ISoConnIpduIdentifier>>> pduRoutes = soAdSoConnInfo.getTxRoutesOfSockets();
         for (AbstractPduInstance pduInst : pduRoutes.keySet()) {

            exportPduRoute(soAdPduRouteLst,pduInst,pduRoutes.get(pduInst));

         }

         // Group route
         Map<AbstractPduInstance,Pair<SoAdSoConnGroup,Collection<ISoConnIpduIdentifier>>> pduGroupRoutes = soAdSoConnInfo.getTxGroupRoutesOfSockets();
         for (AbstractPduInstance pduInst : pduGroupRoutes.keySet()) {

            exportPduGroupRoute(soAdPduRouteLst,pduInst,pduGroupRoutes.get(pduInst));

         }

      }



      /**
         * Export all socket-routes
         */
      private void exportSoAdSocketRoutes() {

         DCtxt soAdSocketRouteLst = configSet.ctr.nsAddCtrLst("SoAdSocketRoute");

         // Single route
         Map<Pair<SoAdSoConn,Long>,LinkedList<AbstractPduInstance>> socketRoutes = soAdSoConnInfo.getRxRoutesOfSockets();
         for (Pair<SoAdSoConn,Long> rxRouteOfSocket : socketRoutes.keySet()) {

            exportSocketRoute(soAdSocketRouteLst,socketRoutes,rxRouteOfSocket);

         }

         // Group route
         Map<Pair<SoAdSoConnGroup,Long>,TreeSet<AbstractPduInstance>> socketGroupRoutes = soAdSoConnInfo.getRxBundleRoutesOfSockets();
         for (Pair<SoAdSoConnGroup,Long> rxRouteOfGroup : socketGroupRoutes.keySet()) {

            exportSocketGroupRoute(soAdSocketRouteLst,rxRouteOfGroup,socketGroupRoutes.get(rxRouteOfGroup));

         }

      }



      /**
         * writes information for single pdu-routes
         * @param soAdPduRouteLst
         *         where to write data
         * @param pduInst
         *         current pdu
         * @param pduRouteTgts
         *         connection informations
         */
      private void exportPduRoute(DCtxt soAdPduRouteLst,AbstractPduInstance pduInst,LinkedList<Pair<SoAdSoConn,ISoConnIpduIdentifier>> pduRouteTgts) {

         String pduInstanceName = pduInst.getInstanceName(addInstanceSuffix);
         // Generate and insert
         DCtxt soAdPduRoute = exportPduRouteCtr(soAdPduRouteLst,pduInstanceName,getPduUpperLayerType(pduInst));

         // PduRouteDest list
         DCtxt soAdPduRouteDestLst = soAdPduRoute.ctr.nsAddCtrLst("SoAdPduRouteDest");
         LinkedHashSet<Pair<SoAdSoConn,Long>> usedSocketInstsAndHeaderIds = new LinkedHashSet<>();
         LinkedHashSet<PduCollectionSemanticsEnum> collectionSemanticsOfPduRoute = new LinkedHashSet<>();
         for (Pair<SoAdSoConn,ISoConnIpduIdentifier> socketHeaderId : pduRouteTgts) {

            SoAdSoConn soAdSoConn = socketHeaderId.getFirst();

            String socketInstName = soAdSoConn.getInstanceName(addInstanceSuffix);

            ISoConnIpduIdentifier scpi = socketHeaderId.getLast();
            Long headerId = getHeaderId(scpi);

            if (!instanceAndHeaderIdAlreadyUsed(soAdSoConn,headerId,usedSocketInstsAndHeaderIds)) {

               usedSocketInstsAndHeaderIds.add(new Pair<SoAdSoConn,Long>(soAdSoConn,headerId));
               exportPduRoutDestCtr(soAdPduRouteDestLst, getRouteCtrName(socketInstName,headerId), Arrays.asList(scpi), exportedSocketConns.get(soAdSoConn));

            } else {

               status.addStatus(SoAdModelTransformerOperationStatus.SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_TX(socketInstName,pduInstanceName,getHeaderIdString(headerId)));

            }

            if (scpi.isPduCollectionSemanticsValid()) {

               collectionSemanticsOfPduRoute.add(scpi.getPduCollectionSemantics());

            }

         }

         // The parameter is mandatory
         if (collectionSemanticsOfPduRoute.size() == 1) {

            String pduCollectionSemantics = PDU_COLLECTION_SEMANTICS_MAP.get(collectionSemanticsOfPduRoute.iterator().next());
            soAdPduRoute.var.nsAddValue("ENUMERATION","SoAdTxPduCollectionSemantics",pduCollectionSemantics);

         } else {

            status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("SoAdTxPduCollectionSemantics",soAdPduRoute.getPath()));

         }

      }



      /**
         * write pdu-group-routes
         * @param soAdPduRouteLst
         *         where to write data
         * @param pduInst
         *         current pdu
         * @param soConnGrpSoConnIdent
         *         connection
         */
      private void exportPduGroupRoute(DCtxt soAdPduRouteLst,AbstractPduInstance pduInst,Pair<SoAdSoConnGroup,Collection<ISoConnIpduIdentifier>> soConnGrpSoConnIdent) {

         String pduInstanceName = pduInst.getInstanceName(addInstanceSuffix);
         // Generate and insert
         DCtxt soAdPduRoute = exportPduRouteCtr(soAdPduRouteLst,pduInstanceName,getPduUpperLayerType(pduInst));

         // PduRouteDest list
         DCtxt soAdPduRouteDestLst = soAdPduRoute.ctr.nsAddCtrLst("SoAdPduRouteDest");

         // Only one route allowed
         SoAdSoConnGroup soAdSoConnGrp = soConnGrpSoConnIdent.getFirst();
         Collection<ISoConnIpduIdentifier> scpis = soConnGrpSoConnIdent.getLast();

         exportPduRoutDestCtr(soAdPduRouteDestLst,getRouteCtrName(soAdSoConnGrp.getMangledName(),getHeaderId(scpis.iterator().next())),scpis,exportedSocketConns.get(soAdSoConnGrp));

      }



      /**
         * creates data-structures for every pdu-route
         * @param soAdPduRouteLst
         *         where to write the data
         * @param pduInstName
         *         current pdu
         * @param upperLayerType
         *         type of the pdu
         * @return
         *      data-structure for the connection
         */
      private DCtxt exportPduRouteCtr(DCtxt soAdPduRouteLst,String pduInstName,String upperLayerType) {

         // Generate and insert
         DCtxt soAdPduRoute = soAdPduRouteLst.ctr.nsAddCtr("IDENTIFIABLE",PREFIX_PDU_ROUTE + pduInstName);

         // Add SoAdTxPduRef
         RefHelper.addRefWithValue(soAdPduRoute,"SoAdTxPduRef",RefHelper.getEcuCPduReference(pduInstName,options));

         // Add SoAdTxUpperLayerType enum
         soAdPduRoute.var.nsAddValue("ENUMERATION","SoAdTxUpperLayerType",upperLayerType);

         return soAdPduRoute;

      }



      /**
         * writes the destinations of pdu-routes
         * @param soAdPduRouteDestLst
         *         where to write data
         * @param ctrName
         *         name of the route
         * @param scpis
         *         connection
         * @param refSoConnOrGrp
         *         reference to the connection
         */
      private void exportPduRoutDestCtr(DCtxt soAdPduRouteDestLst,String ctrName,Collection<ISoConnIpduIdentifier> scpis,DCtxt refSoConnOrGrp) {

         // Generate and insert PduRouteDest
         DCtxt soAdPduRouteDest = soAdPduRouteDestLst.ctr.nsAddCtr("IDENTIFIABLE",ctrName);

         // SoAdTxSocketConnOrSocketConnBundleRef
         soAdPduRouteDest.ref.nsAddRef("REFERENCE", "SoAdTxSocketConnOrSocketConnBundleRef", refSoConnOrGrp);

         // Header ID
         ISoConnIpduIdentifier scpi = scpis.iterator().next();
         Long headerId = getHeaderId(scpi);
         if (headerId != null) {

            soAdPduRouteDest.var.nsAddInt("INTEGER","SoAdTxPduHeaderId",headerId);

         }

         // SoAdTxUdpTriggerMode
         if (scpi.isPduCollectionTriggerValid()) {

            soAdPduRouteDest.var.nsAddValue("ENUMERATION","SoAdTxUdpTriggerMode" , TRIGGER_ENUM_2_TRIGGER_MODE.get(scpi.getPduCollectionTrigger()));

         }

         // SoAdTxUdpTriggerTimeout
         if (scpi.isPduCollectionPduTimeoutValid()) {

            soAdPduRouteDest.var.nsAddFloat("FLOAT","SoAdTxUdpTriggerTimeout",scpi.getPduCollectionPduTimeout());

         }

         // Export SoAdTxRoutingGroupRefs
         exportRoutingGroupAndRefs(soAdPduRouteDest,"SoAdTxRoutingGroupRef",getRoutingGroupsOfSocketConnectionIPduIdents(scpis));

      }



      /**
         * extracts the routing-group from the socket-connection
         * @param scpis
         *         connection
         * @return
         * routing-group
         */
      private Collection<ISocketAdapterRoutingGroup> getRoutingGroupsOfSocketConnectionIPduIdents(Collection<ISoConnIpduIdentifier> scpis) {

         Set<ISocketAdapterRoutingGroup> ret = new LinkedHashSet<>();
         for (ISoConnIpduIdentifier scpi : scpis) {

            ret.addAll(scpi.getRoutingGroups());

         }

         return ret;

      }



      /**
         * write socket-routes
         * @param soAdSocketRouteLst
         *         where to write the data
         * @param socketRoutes
         *         all socket routes
         * @param rxRouteOfSocket
         *         selected route
         */
      private void exportSocketRoute(DCtxt soAdSocketRouteLst,Map<Pair<SoAdSoConn,Long>,LinkedList<AbstractPduInstance>> socketRoutes,Pair<SoAdSoConn,Long> rxRouteOfSocket) {

         SoAdSoConn soAdSoConn = rxRouteOfSocket.getFirst();

         Long headerId = rxRouteOfSocket.getLast();
         String headerIdString = getHeaderIdString(headerId);

         boolean isLocalAddressMulticast = SoConnInfo.isLocalAddressStaticMulticastOrDynamicMulticastSetBySd(soAdSoConn.getSoConnGroup());
         String socketRouteContName = getRouteCtrName(soAdSoConn.getInstanceName(addInstanceSuffix),headerId);

         // Generate and insert
         DCtxt soAdSocketRoute = exportSocketRouteCtr(soAdSocketRouteLst,headerId,socketRouteContName,exportedSocketConns.get(soAdSoConn));

         // SoAdSocketRouteDest
         DCtxt soAdSocketRouteDestLst = soAdSocketRoute.ctr.nsAddCtrLst("SoAdSocketRouteDest");
         LinkedHashSet<Pair<AbstractPduInstance,String>> usedPduInstsAndHeaderIds = new LinkedHashSet<>();
         for (AbstractPduInstance pduInst : socketRoutes.get(rxRouteOfSocket)) {

            String pduInstanceName = pduInst.getInstanceName(addInstanceSuffix);

            if (!pduInstanceAndHeaderIdAlreadyUsed(pduInst,headerIdString,usedPduInstsAndHeaderIds)) {

               usedPduInstsAndHeaderIds.add(new Pair<AbstractPduInstance,String>(pduInst,headerIdString));
               exportSocketRouteDestCtr(soAdSocketRouteDestLst,pduInst,isLocalAddressMulticast);

            } else {

               status.addStatus(SoAdModelTransformerOperationStatus.SOCKETCONNECTION_SAME_PDU_AND_HEADER_ID_RX(socketRouteContName,pduInstanceName,headerIdString));

            }

         }

      }



      /**
         * extracts the socket properties of a pdu instance
         * @param pduInst
         *         current pdu
         * @return
         *      socket properties
         */
      private ISoConnIpduIdentifier getSoConnIPduIdentifier(AbstractPduInstance pduInst) {

         ISoConnIpduIdentifier ret = null;
         AbstractContainment containment = pduInst.getContainment();
         if (containment instanceof SocketContainment) {

            ret = ((SocketContainment)containment).getSoConnIPduIdentifier();

         }

         return ret;

      }



      /**
         * write socket-group-route
         * @param soAdSocketRouteLst
         *         where to write the data
         * @param rxRouteOfGroup
         *         all routes of a group
         * @param pduInsts
         *         all pdus which are send via this connection-group
         */
      private void exportSocketGroupRoute(DCtxt soAdSocketRouteLst,Pair<SoAdSoConnGroup,Long> rxRouteOfGroup,Set<AbstractPduInstance> pduInsts) {

         SoAdSoConnGroup soAdSoConnGrp = rxRouteOfGroup.getFirst();
         Long headerId = rxRouteOfGroup.getLast();
         String socketRouteContName = getRouteCtrName(soAdSoConnGrp.getMangledName(),headerId);

         // Generate and insert
         DCtxt soAdSocketRoute = exportSocketRouteCtr(soAdSocketRouteLst,headerId,socketRouteContName,exportedSocketConns.get(soAdSoConnGrp));

         boolean isLocalAddressMulticast = SoConnInfo.isLocalAddressStaticMulticastOrDynamicMulticastSetBySd(soAdSoConnGrp);

         // SoAdSocketRouteDest
         DCtxt soAdSocketRouteDestLst = soAdSocketRoute.ctr.nsAddCtrLst("SoAdSocketRouteDest");
         for (AbstractPduInstance pduInst : pduInsts) {

            exportSocketRouteDestCtr(soAdSocketRouteDestLst,pduInst,isLocalAddressMulticast);

         }

      }



      /**
         * crates data-structure for a socket-route
         * @param soAdSocketRouteLst
         *         where to write the data
         * @param headerId
         *         header-id of the connection
         * @param socketRouteContName
         *         name of the connection
         * @param socketOrSocketGroup
         *         connection
         * @return
         *      data-structure representing the socket-route
         */
      private DCtxt exportSocketRouteCtr(DCtxt soAdSocketRouteLst,Long headerId,String socketRouteContName,DCtxt socketOrSocketGroup) {

         // Generate and insert
         DCtxt soAdSocketRoute = soAdSocketRouteLst.ctr.nsAddCtr("IDENTIFIABLE",PREFIX_SOCKET_ROUTE + socketRouteContName);

         // SoAdRxSocketConnOrSocketConnBundleRef
         soAdSocketRoute.ref.nsAddRef("REFERENCE", "SoAdRxSocketConnOrSocketConnBundleRef", socketOrSocketGroup);

         // Header ID
         if (headerId != null) {

            soAdSocketRoute.var.nsAddInt("INTEGER","SoAdRxPduHeaderId",headerId);

         }

         return soAdSocketRoute;

      }



      /**
         * write socket-route-destinations
         * @param soAdSocketRouteDestLst
         *         where to write the data
         * @param pduInst
         *         route-destination
         * @param isLocalAddressMulticast
         *         flac to indicate a multicast
         */
      private void exportSocketRouteDestCtr(DCtxt soAdSocketRouteDestLst,AbstractPduInstance pduInst,boolean isLocalAddressMulticast) {

         // Generate and insert
         String pduInstanceName = pduInst.getInstanceName(addInstanceSuffix);

         DCtxt soAdPduRouteDest = soAdSocketRouteDestLst.ctr.nsAddCtr("IDENTIFIABLE",pduInstanceName);

         // SoAdRxPduRef
         RefHelper.addRefWithValue(soAdPduRouteDest,"SoAdRxPduRef",RefHelper.getEcuCPduReference(pduInstanceName,options));

         // SoAdRxUpperLayerType
         soAdPduRouteDest.var.nsAddValue("ENUMERATION","SoAdRxUpperLayerType",getPduUpperLayerType(pduInst));

         // SoAdRxRoutingGroupRefs
         ISoConnIpduIdentifier scpi = getSoConnIPduIdentifier(pduInst);
         exportRoutingGroupAndRefs(soAdPduRouteDest,"SoAdRxRoutingGroupRef",getFilteredRoutingGroups(scpi,isLocalAddressMulticast));

      }



      /**
         * adds the routing-group to the pdu
         * @param refParentCtr
         *         where to write the data
         * @param refName
         *         name of the reference
         * @param routingGroups
         *         all routing-groups of the pdu
         */
      private void exportRoutingGroupAndRefs(DCtxt refParentCtr,String refName,Collection<ISocketAdapterRoutingGroup> routingGroups) {

         if (routingGroups.size() > 0) {

            DCtxt routingGrpLst = configSet.xpath.get("SoAdRoutingGroup");
            if (routingGrpLst == null) {

               routingGrpLst = configSet.ctr.nsAddCtrLst("SoAdRoutingGroup");

            }

            DCtxt routingGrpRefsLst = refParentCtr.ctr.nsAddLst(null,refName);
            for (ISocketAdapterRoutingGroup routingGroup : routingGroups) {

               // SoAdRoutingGroup
               String routingGroupName = EthernetInfoCollector.getSoAdRoutingGroupName(routingGroup,nm);
               DCtxt routingGroupDCtxt = routingGrpLst.xpath.get(routingGroupName);
               if (routingGroupDCtxt == null) {

                  // Generate and insert
                  routingGroupDCtxt = routingGrpLst.ctr.nsAddCtr("IDENTIFIABLE",routingGroupName);
                  if (EthernetInfoCollector.isTriggerRoutingGroup(routingGroup)) {

                     routingGroupDCtxt.var.nsAddBool("BOOLEAN","SoAdRoutingGroupTxTriggerable",true);

                  }

               }

               // Routing group reference
               routingGrpRefsLst.ref.nsAddRef("REFERENCE",null,routingGroupDCtxt);

            }

         }

      }



      /**
         * filters the routing-groups: keeps only those whose multicast type matches the local address
         * @param scpi
         *         socket
         * @param isLocalAddressMulticast
         *         flag to indicate multicast
         * @return
         *      list of relevant routing-groups
         */
      private Collection<ISocketAdapterRoutingGroup> getFilteredRoutingGroups(ISoConnIpduIdentifier scpi,boolean isLocalAddressMulticast) {

         Collection<ISocketAdapterRoutingGroup> ret = new LinkedList<>();
         for (ISocketAdapterRoutingGroup rg : scpi.getRoutingGroups()) {

            EventGroupControlTypeEnum egct = EthernetInfoCollector.getEventGroupControlType(rg);
            boolean isRGTypeForMulticast = egct == EventGroupControlTypeEnum.ACTIVATIONMULTICAST;

            if (isRGTypeForMulticast == isLocalAddressMulticast) {

               ret.add(rg);

            }

         }

         return ret;

      }



      /**
         * extract the type of the pdus
         * @param pduInst
         *         pdu
         * @return
         *      upper layer type (IF or TP)
         */
      private String getPduUpperLayerType(AbstractPduInstance pduInst) {

         String ret = UL_IF; // default value
         if (isUUDTDcmIPdu(pduInst)) {

            ret = UL_IF;

         } else if (isTpSignalIPdu(pduInst)) {

            ret = UL_TP;

         } else {

            ret = PDU_INFO_TO_UPPER_LAYER_VISITOR.get(pduInst);

         }

         return ret;

      }



      /**
         * test if current pdu is an Uuudt-Pdu
         * @param pduInst
         *         current pdu
         * @return
         *      test-result
         */
      private boolean isUUDTDcmIPdu(AbstractPduInstance pduInst) {

         return uUDTDcmIPdus.contains(pduInst);

      }



      /**
         * test if current pdu is an signal-pdu
         * @param pduInst
         *         current pdu
         * @return
         *      test-result
         */
      private boolean isTpSignalIPdu(AbstractPduInstance pduInst) {

         return "TP".equals(ComInfoCollector.getComSignalPduType(pduInst,ethTpApiHelper));

      }



      /**
         * Returns the header-id of the pdu (can be null)
         * @param scii
         *         socket-identifier
         * @return
         *      header id of the current pdu or null
         */
      private Long getHeaderId(ISoConnIpduIdentifier scii) {

         return scii.isHeaderIdValid() ? scii.getHeaderId() : null;

      }



      /**
         * converts the id to a string
         * @param headerId
         *         id
         * @return
         *      string
         */
      private String getHeaderIdString(Long headerId) {

         return headerId != null ? headerId.toString() : "<undefined>"; //$NON-NLS-1$

      }



      /**
         * adds the header-id to the pdu name
         * @param baseName
         *         pdu-name
         * @param headerId
         *         pdu id
         * @return
         *      pdu shortname + pdu id
         */
      private String getRouteCtrName(String baseName,Long headerId) {

         // socketConnName_headerId
         StringBuilder b = new StringBuilder(baseName);
         if (headerId != null) {

            b.append('_').append(headerId.longValue());

         }

         return b.toString();

      }



      /**
         * tests if a socket and header-id are already in use
         * @param soConn
         *         connection
         * @param headerId
         *         header-id of the connection
         * @param instAndHeaderId
         *         all expored header-ids
         * @return
         *      test-result
         */
      private boolean instanceAndHeaderIdAlreadyUsed(SoAdSoConn soConn,Long headerId,LinkedHashSet<Pair<SoAdSoConn,Long>> instAndHeaderId) {

         return instAndHeaderId.contains(new Pair<SoAdSoConn,Long>(soConn,headerId));

      }



      /**
         * tests if a socket and header-id are already in use
         * @param inst
         *         pdu
         * @param headerIdString
         *         header-id of the connection
         * @param instAndHeaderIds
         *         all expored header-ids
         * @return
         *      test-result
         */
      private boolean pduInstanceAndHeaderIdAlreadyUsed(AbstractPduInstance inst,String headerIdString,LinkedHashSet<Pair<AbstractPduInstance,String>> instAndHeaderIds) {

         boolean ret = false;

         for (Pair<AbstractPduInstance,String> instAndHeaderId : instAndHeaderIds) {

            if (instAndHeaderId.getLast().equals(headerIdString) && DefaultPduInstanceComparator.INSTANCE.compare(inst,instAndHeaderId.getFirst()) == 0) {

               ret = true;

               // No more checks necessary
               break;

            }

         }

         return ret;

      }


   }







   private static final String UL_TP = "TP"; //$NON-NLS-1$

   private static final String UL_IF = "IF"; //$NON-NLS-1$

   private static final SoAdPduTypeVisitor<String> PDU_INFO_TO_UPPER_LAYER_VISITOR;

   static {

      PDU_INFO_TO_UPPER_LAYER_VISITOR = new SoAdPduTypeVisitor<>(
         Arrays.<Pair<PduInfo,String>>asList(
            new Pair<PduInfo,String>(new PduInfo(IGeneralPurposePdu.class,"DoIP","Tcp"),UL_TP),
            new Pair<PduInfo,String>(new PduInfo(IGeneralPurposeIPdu.class,"Dlt_TP",null),UL_TP),
            new Pair<PduInfo,String>(new PduInfo(IGeneralPurposeIPdu.class,"Dlt_IF",null),UL_IF),
            // Ethernet diagnostic
            new Pair<PduInfo,String>(new PduInfo(IUserDefinedPdu.class,"EthDiagMM","Tcp"),UL_TP), //$NON-NLS-1$ //$NON-NLS-2$
            new Pair<PduInfo,String>(new PduInfo(IUserDefinedIPdu.class,"GM_DOIP","Tcp"),UL_TP), //$NON-NLS-1$ //$NON-NLS-2$
            new Pair<PduInfo,String>(new PduInfo(IDcmIPdu.class,null,null),UL_TP)
         ),
         UL_IF
      );

   }







   /**
      * Constructor
      */
   public SoAdTransformer() {

      super("SoAd");

   }







   /**
      * {@inheritDoc}
      */
   @Override
   public void doTransform(ISystem systemModel,IEcuInstance ecuInstance,Map<String,ModuleConfiguration> modules,Map<String,String> options,DCtxt dataContext,INameMangler nameMangler) throws APIException {

      DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance,systemModel,nameMangler,m_status);

      SoConnInfo soAdSoConnInfo = SoAdSocketCollector.getSoConnInfo(dic,nameMangler,m_status);

      // Collection TLSConnections and store information in an data structure suitable for RefHelper export methods
      TLSInfo tlsInfo = new TLSInfo(
         new CryptoServiceInfoCollector(dic,Optional.of(soAdSoConnInfo)).getTLSConnections(), // Collect information on TLSConnection on this HW channel
         nameMangler
      );

      LinkedList<SoAdSoConnGroup> soConnGroups = soAdSoConnInfo.getSoConnGroups();

      // Only create container|list if there are connection groups (otherwise there are no elements in the list)
      if (!soConnGroups.isEmpty()) {

         DCtxt configSetLst = dataContext.ctr.nsAddCtrLst("SoAdConfig");

         DCtxt configSet = configSetLst.ctr.nsAddCtr("IDENTIFIABLE","SoAdConfig");
         LinkedHashMap<Object,DCtxt> exportedSocketConns = exportSocketConnections(ecuInstance,configSet,soConnGroups,tlsInfo,dic);
         new SoAdPduExporter(configSet,exportedSocketConns,isAddInstanceSuffixOptionSet(),soAdSoConnInfo,nameMangler,options,dic,m_status).export();

      } else {

         addStatus(SoAdModelTransformerOperationStatus.NOTHING_TO_IMPORT());

      }

   }



   /**
      * exports the socket-connections
      * @param ecuInstance
      *         current ecu-instance
      * @param configSet
      *         where to write the data
      * @param soConnGroups
      *         all connection-groups
      * @param tlsInfo
      *         TLS information
      * @param dic
      *         datagram-instances
      * @return
      *      all exported socket-connection
      */
   private LinkedHashMap<Object,DCtxt> exportSocketConnections(IEcuInstance ecuInstance,DCtxt configSet,LinkedList<SoAdSoConnGroup> soConnGroups,TLSInfo tlsInfo,DatagramInstanceCollector dic) {

      DCtxt soAdSocketConnLst = configSet.ctr.nsAddCtrLst("SoAdSocketConnectionGroup");

      LinkedHashMap<Object,DCtxt> ret = new LinkedHashMap<>();
      for (SoAdSoConnGroup soConnGroup : soConnGroups) {

         ret.putAll(exportSocketConnectionGroup(ecuInstance,soConnGroup,soAdSocketConnLst,tlsInfo,dic));

      }

      return ret;

   }



   /**
      * Method exports a group of Socket Connections to the given destination container (<code>SoAdConfig/SoAdSocketConnectionGroup</code>)
      * @param ecuInstance
      *         Current ECU instance
      * @param soConnGroup
      *         Socket connection group
      * @param soAdSocketConnGrpLst
      *         <code>SoAdSocketConnectionGroup</code>
      * @param tlsInfo
      *         TLS info
      * @param dic
      *         Datagram instances
      * @return Exported containers Map [Socket connection group - Export container]
      */
   private LinkedHashMap<Object,DCtxt> exportSocketConnectionGroup(IEcuInstance ecuInstance,SoAdSoConnGroup soConnGroup,DCtxt soAdSocketConnGrpLst,TLSInfo tlsInfo,DatagramInstanceCollector dic) {

      LinkedHashMap<Object,DCtxt> ret = new LinkedHashMap<>();
      SoAdSocketCollector.TcpIpLocalAddr ecuTcpIpLocalAddr = soConnGroup.getLocalTcpIpAddr();
      String grpName = soConnGroup.getMangledName();
      DCtxt socketConnectionGroupCtr = soAdSocketConnGrpLst.ctr.nsAddCtr("IDENTIFIABLE",grpName);

      ret.put(soConnGroup,socketConnectionGroupCtr);

      List<TLSConnection> tlsConnections = getTLSConnectionsForSocketConnectionGroup(soConnGroup,tlsInfo);

      // Take the first TLSConnection available.
      // If TLSConnection information does not exist (TLSConnection list is empty) - assume no TLS will be configured.
      TLSConnection firstTlsConnection = tlsConnections.isEmpty() ? null : tlsConnections.iterator().next(); // Might return null
      String tlsConnectionRef = firstTlsConnection != null
         ? getTLSConnectionRef(firstTlsConnection,getOptionsMap(),tlsInfo.nm)
         : null;

      exportSoAdSocketProtocol(ecuInstance,soConnGroup,socketConnectionGroupCtr,tlsConnectionRef,dic);

      // Local address ref
      String addrRef = getTcpIpAddrRef(ecuTcpIpLocalAddr,getOptionsMap());
      if (addrRef != null) {

         RefHelper.addRefWithValue(socketConnectionGroupCtr, "SoAdSocketLocalAddressRef", addrRef);

      }

      // Socket frame prio
      exportSocketFramePriority(soConnGroup.getSocketFramePriority(),socketConnectionGroupCtr);

      // Get the local socket port of the group
      exportSocketLocalPort(soConnGroup,socketConnectionGroupCtr);

      // Header ID
      exportSoAdPduHeaderEnable(soConnGroup,socketConnectionGroupCtr);

      // SoAdSocketConnection
      DCtxt soConnLst = socketConnectionGroupCtr.ctr.nsAddCtrLst("SoAdSocketConnection");
      String tcpTlsConnectionRef = "Tcp".equals(soConnGroup.getLocalAddress().getProtocol()) ? tlsConnectionRef : null;
      for (SoAdSoConn soConn : soConnGroup.getSoConns()) {

         ret.put(soConn,exportSocketConnection(soConnLst,soConn,tcpTlsConnectionRef));

      }

      return ret;

   }


   /**
    * Return value to use for socket connection's local IP address reference
    *
    * @param ecuTcpIpLocalAddr
    *           TCP/IP local address
    * @param options
    *           Import options
    * @return TCP/IP local address reference
    */
   private String getTcpIpAddrRef(SoAdSocketCollector.TcpIpLocalAddr ecuTcpIpLocalAddr, Map<String, String> options) {

      return RefHelper.getConfigPath("TcpIp",options) + "/TcpIpConfig/" + ecuTcpIpLocalAddr.mangledName;

   }



   /**
    * A unique frame header will be attached iff there are header IDs used
    * in this socket connection group.
    *
    * @param soConnGroup
    *           Socket connection group
    * @param socketConnectionGroupCtr
    *           Socket connection group container
    */
   private void exportSoAdPduHeaderEnable(SoAdSoConnGroup soConnGroup,DCtxt socketConnectionGroupCtr) {

      boolean headerIdSupportReq = !soConnGroup.getUsedHeaderIds().isEmpty();
      socketConnectionGroupCtr.var.nsAddBool("BOOLEAN","SoAdPduHeaderEnable",headerIdSupportReq);

   }



   /**
    * Gets the frame priority of a socket connection group and writes it to the group container
    * if it is available.
    *
    * @param socketFramePriority
    *           Socket frame priority
    * @param socketConnectionGroupCtr
    *           Socket connection group container
    */
   private void exportSocketFramePriority(Long socketFramePriority,DCtxt socketConnectionGroupCtr) {

      if (socketFramePriority != null) {

         socketConnectionGroupCtr.var.nsAddInt("INTEGER","SoAdSocketFramePriority", socketFramePriority);

      }

   }



   /**
      * Export the local port for all sockets
      * @param soConnGroup
      *         Socket connection group
      * @param socketConnectionGroupCtr
      *         Socket connection group container
      */
   private void exportSocketLocalPort(SoAdSoConnGroup soConnGroup,DCtxt socketConnectionGroupCtr) {

      SoAdSoConn firstSoConn = soConnGroup.getSoConns().iterator().next();
      EthernetSocketInstance firstSocketInstOfGroup = firstSoConn.getAllRoutes().iterator().next().socketInst;
      Long port = firstSocketInstOfGroup.isLocalPortSetAtRuntime() ? Long.valueOf(0L) : soConnGroup.getLocalAddress().getPort();
      if (port != null) {

         socketConnectionGroupCtr.var.nsAddInt("INTEGER","SoAdSocketLocalPort", port);

      }

   }



   /**
      * Exports SoAdSocketProtocol choice container.
      * @param ecuInstance
      *         Current ECU instance
      * @param soConnGroup
      *         Socket connection group
      * @param socketConnectionGroupCtr
      *         Socket connection group container
      * @param tlsConnectionRef
      *         TLS connection reference. Can be null which means no TLS connection is available
      * @param dic
      *         Datagram instances
      */
   private void exportSoAdSocketProtocol(IEcuInstance ecuInstance,SoAdSoConnGroup soConnGroup,DCtxt socketConnectionGroupCtr,String tlsConnectionRef,DatagramInstanceCollector dic) {

      // SoAdSocketProtocol
      SocketAddress localAddress = soConnGroup.getLocalAddress();
      String protocolName = localAddress.getProtocol();

      if (protocolName != null) {

         String choiceContainerType = "SoAdSocket" + protocolName; //$NON-NLS-1$

         DCtxt chc = socketConnectionGroupCtr.chc.nsAddChc("IDENTIFIABLE","SoAdSocketProtocol",choiceContainerType);
         DCtxt socketProtocolCtr = chc.ctr.nsAddCtr("IDENTIFIABLE",choiceContainerType);

         // TCP specific parameters
         ITcpUdpConfig tuConfig = localAddress.getTcpUdpConfig();
         if (tuConfig instanceof ITcpTp) {

            ITcpTp tcpTp = (ITcpTp)tuConfig;

            socketProtocolCtr.var.nsAddBool("BOOLEAN","SoAdSocketTcpInitiate",soConnGroup.isClientContainingSingleSoConn());

            // nagles algorithm
            if (tcpTp.isNaglesAlgorithmValid()) {

               socketProtocolCtr.var.nsAddBool("BOOLEAN","SoAdSocketTcpNoDelay",!tcpTp.getNaglesAlgorithm());

            }

            // Delegate the export of all valid TCP/IP related TCP parameters
            ParameterTransformer ptTcpTp = new ParameterTransformer(tcpTp,socketProtocolCtr,false);

            ptTcpTp.setIntParam("KeepAliveProbesMax","SoAdSocketTcpKeepAliveProbesMax",m_status);
            ptTcpTp.setFloatParam("KeepAliveInterval","SoAdSocketTcpKeepAliveInterval",m_status);
            ptTcpTp.setFloatParam("KeepAliveTime","SoAdSocketTcpKeepAliveTime",m_status);

            if (EthernetInfoCollector.needsTcpKeepAlivesEnabled(tcpTp)) {

               // TcpKeepAlive
               socketProtocolCtr.var.nsAddBool("BOOLEAN","SoAdSocketTcpKeepAlive",true);

            }

         }

         if (protocolName.equals("Udp")) {

            if (!soConnGroup.getUdpPduInstancesThatRequireFragmentation(ecuInstance,dic).isEmpty()) {

               socketProtocolCtr.var.nsAddBool("BOOLEAN","SoAdSocketUdpRetryEnabled",true);

            }

            exportSoAdSocketUdp(soConnGroup,socketProtocolCtr,tlsConnectionRef);

         }

      } else {

         addStatus(SoAdModelTransformerOperationStatus.NO_PROTOCOL_CHC(socketConnectionGroupCtr.getPath()));

      }

   }



   /**
    * Exports SoAdSocketUdp container
    *
    * @param soConnGroup
    *           Socket connection group
    * @param socketProtocolCtr
    *           Socket protocol container
    * @param tlsConnectionRef
    *           TLS connection reference. Can be null which means no TLS connection is available
    */
   private void exportSoAdSocketUdp(SoAdSoConnGroup soConnGroup,DCtxt socketProtocolCtr,String tlsConnectionRef) {

      Long pduCollectionMaxBufferSize = null;
      Double pduCollectionTimeout = null;

      // Do not export pdu collection parameters for TCP, SD, ...
      RefHelper.addRefWithValue(socketProtocolCtr,"SoAdDatagramTlsConnectionRef",tlsConnectionRef);

      // Trigger
      for (SoAdSoConn soConn : soConnGroup.getSoConns()) {

         for (PduAndSocketConnInfo pduAndSoConnInfo : soConn.getAllRoutes()) {

            EthernetSocketInstance socketConnectionOfGroup = pduAndSoConnInfo.socketInst;
            if (socketConnectionOfGroup.isPduCollectionMaxBufferSizeValid() && (pduCollectionMaxBufferSize == null)) {

               pduCollectionMaxBufferSize = socketConnectionOfGroup.getPduCollectionMaxBufferSize();

            }

            if (socketConnectionOfGroup.isPduCollectionTimeoutValid() && (pduCollectionTimeout == null)) {

               pduCollectionTimeout = socketConnectionOfGroup.getPduCollectionTimeout();

            }

         }

      }

      // SoAdnPduUdpTxBufferMin
      if (pduCollectionMaxBufferSize != null) {

         socketProtocolCtr.var.nsAddInt("INTEGER","SoAdSocketnPduUdpTxBufferMin", pduCollectionMaxBufferSize);

      }

      // SoAdUdpTriggerTimeout
      if (pduCollectionTimeout != null) {

         socketProtocolCtr.var.nsAddFloat("FLOAT","SoAdSocketUdpTriggerTimeout", pduCollectionTimeout);

      }

   }



   /**
      * exports single socket-connection
      * @param soAdSocketConnLst
      *         where to write data
      * @param soConn
      *         current connection
      * @param tcpTlsConnectionRef
      *         TLS connection reference, may be null
      * @return
      *      all data
      */
   private DCtxt exportSocketConnection(DCtxt soAdSocketConnLst,SoAdSoConn soConn,String tcpTlsConnectionRef) {

      String soConnMangledName = soConn.getMangledName();
      checkSoConnShortLabel(soConn,soConnMangledName);
      DCtxt ret = soAdSocketConnLst.ctr.nsAddCtr("IDENTIFIABLE",soConnMangledName);

      // SoAdSocketRemoteAddress
      DCtxt ctrRemoteAddress = ret.ctr.nsAddCtr("IDENTIFIABLE","SoAdSocketRemoteAddress");

      // SoAdSocketRemoteIpAddress
      exportSocketRemoteIpAddress(ctrRemoteAddress,soConn);

      // SoAdSocketRemotePort
      exportSocketRemotePort(ctrRemoteAddress,soConn);

      RefHelper.addRefWithValue(ret, "SoAdTlsConnectionRef", tcpTlsConnectionRef);

      return ret;

   }



   /**
      * Return a value for the TLSConnection reference
      *
      * @param tlsConn
      *           TLS connection
      * @param options
      *           Import options
      * @param nm
      *           Name mangler
      * @return TLS connection reference value
      */
   private String getTLSConnectionRef(TLSConnection tlsConn,Map<String,String> options,INameMangler nm) {

      return RefHelper.getConfigPath("Tls",options) + "/" + tlsConn.getTlsConnectionContainerName(nm);

   }



   /**
     * Filters the TLS connections for a set of TLS connections that are applicable for a set of
     * SoAd socket connections of the same socket connection group.
     *
     * @param soConnGrp
     *           Socket connection group
     * @param tlsInfo
     *           TLS connection info
     * @return list of TLS connections
     */
    private List<TLSConnection> getTLSConnectionsForSocketConnectionGroup(SoAdSoConnGroup soConnGrp,TLSInfo tlsInfo) {

       List<TLSConnection> tlsConns = tlsInfo.localAddressToTLSConnectionList.get(soConnGrp.getLocalAddress());
       return ((tlsConns != null) ? tlsConns : Collections.<TLSConnection>emptyList());

    }



   /**
      * check for a short-label
      * @param soConn
      *         current connection
      * @param soConnMangledName
      *         name of the current connection
      */
   private void checkSoConnShortLabel(SoAdSoConn soConn,String soConnMangledName) {

      if (!soConn.hasSocketConnectionValidShortLabel()) {

         addStatus(SoAdModelTransformerOperationStatus.SOCKET_CONNECTION_NO_SHORTLABEL_GIVEN(soConn.getSocketConnectionBundlePath(),soConnMangledName));

      }

   }



   /**
      * Exports SoAdSocketRemoteIpAddress
      * @param container
      *         where to store the data
      * @param soConn
      *         socket-connection
      */
   private void exportSocketRemoteIpAddress(DCtxt container,SoAdSoConn soConn) {

      String remoteIpAddress = soConn.isRemoteIPAddressSetAtRuntime() ? "ANY" : soConn.getRemoteAddress().getIPAddress();
      if (remoteIpAddress != null) {

         container.var.nsAddValue("STRING","SoAdSocketRemoteIpAddress",remoteIpAddress);

      }

   }



   /**
      * Exports SoAdSocketRemotePort
      * @param container
      *         where to store the data
      * @param soConn
      *         socket-connection
      */
   private void exportSocketRemotePort(DCtxt container,SoAdSoConn soConn) {

      Long remotePort = soConn.isRemotePortSetAtRuntime() ? Long.valueOf(0L) : soConn.getRemoteAddress().getPort();
      if (remotePort != null) {

         container.var.nsAddInt("INTEGER","SoAdSocketRemotePort", remotePort);

      }

   }


}
