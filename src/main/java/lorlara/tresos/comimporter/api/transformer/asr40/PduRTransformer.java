/*
 * Turns one ECU's PDUs, SDUs, gateway mappings, diagnostic connections and partial-network
 * settings from the system model into a PduR routing table: one list of PduRRoutingPath containers
 * plus PduRRoutingPathGroup references. doTransform builds the container chain, then creates
 * PduRRoutingPath objects, each holding a source and a list of PduRRoutingPathDest, first for PDU
 * instances and then for SDU instances, and exports them into the same path list. Export hands
 * back every instance-based destination together with its new container, and the path groups later
 * reference exactly those containers, so the groups must be written after both path exports.
 * Partial-network paths are written last and no group references them. Problems are recorded as
 * status entries through the inherited m_status and addStatus instead of stopping the run.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.ContainerPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.MultiplexPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NmUserDataPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.ContainerPduContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.PduRModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticConnectionCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GatewayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SecOCHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.diagnosticextract.diagnosticcontribution.IDiagnosticServiceTable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDiagnosticConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IDefaultValueElement;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IPduMappingDefaultValue;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.ITargetIPduRef;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IJ1939DcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IMultiplexedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdurIPduGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * doTransform is the only entry point; every other member is a helper that reads the collector and
 * gateway mapping info built at its start and writes below the containers it hands down.
 */
public class PduRTransformer extends AbstractV2ComTransformer {

   /**
    * One destination of a routing path; the factory methods choose what is set: a bare name, an
    * instance, or an instance plus the gateway mapping reference that enables threshold and
    * default-value export.
    */
   private static class PduRRoutingPathDest {

      /**
       * Destination containers get this suffix so they never clash with the path container named
       * after the source; for a local path "Pdu1" the path holds "Pdu1_S" and "Pdu1_D", while both
       * references are still built from "Pdu1".
       */
      private static final String DEST_PDU_SUFFIX = "_D";
      private final String m_destPduName;
      private final AbstractPduInstance m_destPduInst;
      private final ITargetIPduRef m_targetIPduRef;
      /**
       * Used here only to look up the destination PDU length when checking default-value
       * positions.
       */
      private final DatagramInstanceCollector m_dic;

      private PduRRoutingPathDest(String destPduName,
                                  AbstractPduInstance destPduInst,
                                  ITargetIPduRef targetIPduRef,
                                  DatagramInstanceCollector dic) {
         m_destPduName = destPduName;
         m_destPduInst = destPduInst;
         m_targetIPduRef = targetIPduRef;
         m_dic = dic;
      }

      /**
       * Name-only destination used for partial-network paths; with no instance, the owning path
       * reports no container pair for it, so no PduR group can ever reference it.
       */
      public static PduRRoutingPathDest createLocalByName(String destPduName,
                                                          DatagramInstanceCollector dic) {
         return new PduRRoutingPathDest(destPduName, null, null, dic);
      }

      /**
       * Destination identified by instance but without a mapping reference, so export writes only
       * the container and its PduRDestPduRef.
       */
      public static PduRRoutingPathDest createLocalByInstance(AbstractPduInstance destPduInst,
                                                              DatagramInstanceCollector dic) {
         return new PduRRoutingPathDest(null, destPduInst, null, dic);
      }

      /**
       * Gateway destination; the mapping reference makes export write PduRTpThreshold and the
       * default values taken from the IPdu mapping.
       */
      public static PduRRoutingPathDest createForGwRouting(AbstractPduInstance destPduInst,
                                                           ITargetIPduRef targetIPduRef,
                                                           DatagramInstanceCollector dic) {
         return new PduRRoutingPathDest(null, destPduInst, targetIPduRef, dic);
      }

      /**
       * Null for name-only destinations; PduRRoutingPath.export checks this to decide whether to
       * return the destination's container.
       */
      public AbstractPduInstance getPduInstance() {
         return m_destPduInst;
      }

      /**
       * Creates this destination's container below the given list and returns it.
       * totalNumberOfDestPaths is the number of destinations on the owning path and controls only
       * whether the TP threshold is written.
       */
      public DCtxt export(DCtxt routingPathDestList,
                          boolean addInstanceSuffix,
                          int totalNumberOfDestPaths,
                          Map<String, String> optionsMap,
                          APIOperationStatus status) {
         // The instance name wins over the stored name when an instance is present, and the suffix
         // option then decides the exact name.
         String destPduName = (m_destPduInst != null) ? m_destPduInst.getInstanceName(addInstanceSuffix) : m_destPduName;
         DCtxt pduRDestPdu = routingPathDestList.ctr.nsAddCtr("IDENTIFIABLE", destPduName + DEST_PDU_SUFFIX);

         // The reference is derived from the plain destination name, not from the suffixed
         // container name.
         String ecuCPduRef = RefHelper.getEcuCPduReference(destPduName, optionsMap);
         RefHelper.addRefWithValue(pduRDestPdu, "PduRDestPduRef", ecuCPduRef);

         if (m_targetIPduRef != null) {
            // set PduRTpThreshold with chunkSize value from IPduMapping
            // but only for single routing destination
            IIPduMapping pduMapping = m_targetIPduRef.getIPduMapping();
            if (totalNumberOfDestPaths == 1) {
               // When the mapping's chunk size is not marked valid, null is passed to
               // ParameterSetter instead of a number.
               Long pdurTpChunkSize = pduMapping.isPdurTpChunkSizeValid() ?
                  Long.valueOf(pduMapping.getPdurTpChunkSize()) : null;
               ParameterSetter.setLong(pdurTpChunkSize, pduRDestPdu, "PduRTpThreshold", true, status);
            }
            // Unlike the threshold, default values are exported for every gateway destination,
            // whatever the number of destinations on the path.
            exportDefaultValues(pduRDestPdu, m_targetIPduRef.getDefaultValue(), status);
         }
         return pduRDestPdu;
      }

      /**
       * Relies on m_destPduInst being set; this holds because it is reached only through
       * exportDefaultValues, which runs only when m_targetIPduRef is set, and only
       * createForGwRouting sets that reference, always together with an instance.
       */
      private boolean requiresDefaultValues() {
         return !(m_destPduInst.getContainment() instanceof SocketContainment);
      }

      /**
       * Checks each default value element, keeps the valid ones keyed by byte position, then
       * writes them in ascending position order; the PduRDefaultValue container appears only if at
       * least one element survives the checks.
       */
      private void exportDefaultValues(DCtxt pduRDestGWPdu,
                                       IPduMappingDefaultValue defVal,
                                       APIOperationStatus status) {
         if (defVal != null && requiresDefaultValues()) {
            DCtxt pduRDefaultValue = null;
            DCtxt pduRDefaultValueElementList = null;

            IPduTriggering pt = defVal.getTargetIPduRef().getTargetIPdu();
            Optional<Long> pduLenBytesOpt = m_dic.getPduLengthBytes(m_destPduInst);
            // When the length is unknown, Long.MAX_VALUE disables the length check, since no
            // position can exceed MAX_VALUE - 1. With a known length of 8, positions 0 to 7 pass
            // and 8 is rejected; with length 0 every non-negative position is rejected.
            long pduLength = pduLenBytesOpt.orElse(Long.MAX_VALUE);
            // default value elements are kept sorted by ascending position

            TreeMap<Long, IDefaultValueElement> defValElements = new TreeMap<>();
            for (IDefaultValueElement defValElement : defVal.getDefaultValueElements()) {
               // Elements lacking either a byte value or a position are reported against the
               // target PDU triggering's short name and dropped.
               if (!defValElement.isElementByteValueValid() || !defValElement.isElementPositionValid()) {
                  status.addStatus(PduRModelTransformerOperationStatus.
                                      DEFVAL_VAL_OR_POS_UNDEFINED(pt.getShortName()));
                  continue;
               }

               Long pos = new Long(defValElement.getElementPosition());
               Long val = new Long(defValElement.getElementByteValue());
               // Only the first failing check in this order is reported: duplicate position, then
               // beyond the PDU length, then negative position, then value outside 0..255. The
               // first element at a position is kept, so a second element at position 3 is
               // reported as a duplicate and ignored.
               if (defValElements.containsKey(pos)) {
                  status.addStatus(
                     PduRModelTransformerOperationStatus.DUPLICATE_DEFVAL_POS(pt.getShortName(), pos.toString()));
               } else if (pos > pduLength - 1) {
                  status.addStatus(
                     PduRModelTransformerOperationStatus.DEFVAL_VAL_POS_EXCEEDS_PDU_LENGTH(pt.getShortName(),
                                                                                           pos.toString(),
                                                                                           Long.valueOf(pduLength)
                                                                                               .toString()));
               } else if (pos < 0) {
                  status.addStatus(
                     PduRModelTransformerOperationStatus.DEFVAL_VAL_POS_NEGATIVE(pt.getShortName(), pos.toString()));
               } else if (val < 0 || val > 255) {
                  status.addStatus(PduRModelTransformerOperationStatus.DEFVAL_VAL_OUT_OF_RANGE(pt.getShortName(),
                                                                                               val.toString()));
               } else {
                  defValElements.put(pos, defValElement);
               }
            }
            // TreeMap iteration yields ascending positions, so output order does not depend on the
            // model's element order.
            for (IDefaultValueElement defValElement : defValElements.values()) {
               // Created lazily so that an empty PduRDefaultValue never appears when all elements
               // were rejected or none exist.
               if (pduRDefaultValue == null) {
                  pduRDefaultValue = pduRDestGWPdu.ctr.nsAddCtr("IDENTIFIABLE", "PduRDefaultValue");
                  pduRDefaultValueElementList = pduRDefaultValue.ctr.nsAddCtrLst("PduRDefaultValueElement");
               }

               // The element container is named after its position, for example
               // "PduRDefaultValueElement_3" for position 3; positions are unique here because
               // duplicates were filtered above.
               DCtxt pduRDefaultValueElement = pduRDefaultValueElementList.ctr.nsAddCtr("IDENTIFIABLE",
                                                                                        "PduRDefaultValueElement_"
                                                                                           + defValElement
                                                                                              .getElementPosition());
               // Copies the element's byte value into PduRDefaultValueElement and its position
               // into PduRDefaultValueElementBytePosition on the new container.
               ParameterTransformer ptf = new ParameterTransformer(defValElement,
                                                                   pduRDefaultValueElement);
               ptf.setIntParam("ElementByteValue", "PduRDefaultValueElement", status);
               ptf.setIntParam("ElementPosition", "PduRDefaultValueElementBytePosition", status);
            }
         }
      }
   }

   /**
    * A source PDU with its destinations. A stored name takes precedence over the instance name on
    * export, while the instance is what getPduRRoutingPathsOfPduInstances matches on.
    */
   private static class PduRRoutingPath {

      private static final String SRC_PDU_SUFFIX = "_S";
      private final Collection<PduRRoutingPathDest> m_destRoutingPaths;
      private final String m_sourcePduName;
      private final AbstractPduInstance m_sourcePduInst;

      private PduRRoutingPath(String sourcePduName,
                              AbstractPduInstance sourcePduInst,
                              Collection<PduRRoutingPathDest> destRoutingPaths) {
         m_sourcePduName = sourcePduName;
         m_sourcePduInst = sourcePduInst;
         m_destRoutingPaths = destRoutingPaths;
      }

      /**
       * The resulting path has a null source instance, so it cannot be found again by instance;
       * used for partial-network paths and for merged upper-layer fan-out paths.
       */
      public static PduRRoutingPath createByName(String sourcePduName, Collection<PduRRoutingPathDest> destRoutingPaths) {
         return new PduRRoutingPath(sourcePduName, null, destRoutingPaths);
      }

      public static PduRRoutingPath createByInstance(AbstractPduInstance sourcePduInst,
                                                     Collection<PduRRoutingPathDest> destRoutingPaths) {
         return new PduRRoutingPath(null, sourcePduInst, destRoutingPaths);
      }

      /**
       * The name overrides the instance name on export, while the instance keeps the path
       * matchable by source instance.
       */
      public static PduRRoutingPath createByInstanceAndName(String sourcePduName,
                                                            AbstractPduInstance sourcePduInst,
                                                            Collection<PduRRoutingPathDest> destRoutingPaths) {
         return new PduRRoutingPath(sourcePduName, sourcePduInst, destRoutingPaths);
      }

      public AbstractPduInstance getSourcePduInstance() {
         return m_sourcePduInst;
      }

      public Collection<PduRRoutingPathDest> getRoutingPathsDests() {
         return m_destRoutingPaths;
      }

      /**
       * Writes the path container, its source container and one container per destination, and
       * returns a pair for each destination that has an instance. For example, a path with one
       * name-only and two instance destinations writes three destination containers but returns
       * two pairs.
       */
      public Collection<Pair<AbstractPduInstance, DCtxt>> export(DCtxt pduRRoutingPathList, boolean addInstanceSuffix,
                                                                 Map<String, String> optionsMap,
                                                                 APIOperationStatus status) {
         Collection<Pair<AbstractPduInstance, DCtxt>> ret = new LinkedList<Pair<AbstractPduInstance, DCtxt>>();

         String sourcePduName = (m_sourcePduName != null) ? m_sourcePduName
                                                          : m_sourcePduInst.getInstanceName(addInstanceSuffix);
         // The path container carries the plain source name; source and destination containers
         // below it get the _S and _D suffixes.
         DCtxt pduRRoutingPath = pduRRoutingPathList.ctr.nsAddCtr("IDENTIFIABLE", sourcePduName);

         // The source container carries a short-name attribute with the suffixed name.
         DCtxt pduRSrcPdu = ShortNameHelper.createCtrWithSnAttr(pduRRoutingPath,
                                                                "PduRSrcPdu",
                                                                sourcePduName + SRC_PDU_SUFFIX);
         String ecuCPduRef = RefHelper.getEcuCPduReference(sourcePduName, optionsMap);
         RefHelper.addRefWithValue(pduRSrcPdu, "PduRSrcPduRef", ecuCPduRef);
         // Every destination adds its own container to this list; the path size is passed so a
         // destination can tell whether it is the only one.
         DCtxt pduRPathDestPduList = pduRRoutingPath.ctr.nsAddCtrLst("PduRDestPdu");
         for (PduRRoutingPathDest dest : m_destRoutingPaths) {
            DCtxt destCtr = dest.export(pduRPathDestPduList, addInstanceSuffix, m_destRoutingPaths.size(), optionsMap,
                                        status);
            AbstractPduInstance destInstance = dest.getPduInstance();
            if (destInstance != null) {
               ret.add(new Pair<AbstractPduInstance, DCtxt>(destInstance, destCtr));
            }
         }
         return ret;
      }
   }

   /**
    * Names this transformer "PduR" for the base class.
    */
   public PduRTransformer() {
      super("PduR");
   }

   /**
    * Returns without writing anything when no PduR configuration is present. The order of steps
    * matters: both path exports must finish before the groups are written, because the groups
    * reference the destination containers they return.
    */
   @Override
   public void doTransform(ISystem sys,
                           IEcuInstance ecu,
                           Map<String, ModuleConfiguration> moduleConfigs,
                           Map<String, String> options,
                           DCtxt dataContext,
                           INameMangler nm) throws APIException {
      DCtxt currentConfig = getCurrentConfig(moduleConfigs, "PduR");
      if (currentConfig == null) {
         return;
      }

      // A single collector is created per call and passed to every helper that needs instances,
      // PDU lengths or ECU data.
      DatagramInstanceCollector dic = new DatagramInstanceCollector(ecu, sys, nm, m_status);
      IGateway gw = GatewayInfoCollector.getGatewayElementOfECUInstance(sys, ecu);
      // Builds the fixed chain PduRRoutingTables, PduRRoutingTable and its PduRRoutingPath list;
      // PDU, SDU and partial-network paths are all added to this one list.
      final DCtxt routingTablesList = dataContext.ctr.nsAddCtrLst("PduRRoutingTables");
      final DCtxt routingTables = routingTablesList.ctr.nsAddCtr("IDENTIFIABLE", "PduRRoutingTables");
      final DCtxt routingTableList = routingTables.ctr.nsAddCtrLst("PduRRoutingTable");
      final DCtxt routingTable = routingTableList.ctr.nsAddCtr("IDENTIFIABLE", "PduRRoutingTable");
      final DCtxt pduRRoutingPathList = routingTable.ctr.nsAddCtrLst("PduRRoutingPath");

      // Holds the gateway mappings: srcPduInsts maps each source instance to its mapped targets,
      // and tgtPduInsts holds the target instances; both are consulted throughout to tell routed
      // from local traffic.
      GatewayInfoCollector.PduMappingInfo pmi = new GatewayInfoCollector.PduMappingInfo(gw, dic);
      Collection<PduRRoutingPath> pduRoutingPaths = createRoutingPathsForPdus(dic, pmi, nm);
      // Pairs of destination instance and destination container for the PDU paths, kept for the
      // group export below.
      Collection<Pair<AbstractPduInstance, DCtxt>> mapIPdu2DestPduCtrs = exportRoutingPathsForPdus(pduRoutingPaths,
                                                                                                   pduRRoutingPathList);

      // Diagnostic SDUs are computed first because both the local SDU selection and each SDU path
      // decision consult them.
      LinkedHashSet<SduInstance> sdusOfDiagnosticConn = getLocallyRoutedSduInstancesViaDiagnosticConnections(dic, ecu);
      LinkedHashSet<SduInstance> localProcSduInsts = getLocallyRoutedPduRSduInstances(dic, pmi, sdusOfDiagnosticConn);
      // SDU paths are exported into the same list as the PDU paths, and their destination
      // containers are grouped by instance for the groups.
      Map<AbstractPduInstance, Collection<DCtxt>> sdu2DCtxts = groupByFirst(
         exportSdus(pmi, localProcSduInsts, sdusOfDiagnosticConn, pduRRoutingPathList, dic));

      // Created only after all paths exist, since groups only hold references to destination
      // containers written above.
      DCtxt routingPathGroupList = routingTables.ctr.nsAddCtrLst("PduRRoutingPathGroup");

      Map<AbstractPduInstance, Collection<DCtxt>> iPdu2DCtxts = groupByFirst(mapIPdu2DestPduCtrs);
      // One group per PduR IPdu group associated with the ECU; a group whose triggerings match no
      // exported destination is not written.
      for (IPdurIPduGroup pduRGroup : ecu.getAssociatedPdurIPduGroups()) {
         exportPduRGroup(routingPathGroupList, pduRGroup, nm, iPdu2DCtxts, sdu2DCtxts, dic);
      }

      // Written last; its returned pairs are ignored, so no group refers to partial-network
      // destinations.
      exportPncPdus(sys, ecu, pduRRoutingPathList, nm, dic);
   }

   /**
    * Splits the PduR-relevant PDU instances by isActiveForTxFanout; the first element holds the
    * fan-out instances and the last holds the rest, as read by createRoutingPathsForPdus.
    */
   private Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> getFanOutAndNonFanOutPdus(
      DatagramInstanceCollector dic) {
      return AbstractInstanceFilter.split(new AbstractInstanceFilter<AbstractPduInstance>() {

         @Override
         public boolean retainInst(AbstractPduInstance inst) {
            return inst.isActiveForTxFanout();
         }
      }, getPduRPduInstances(dic));
   }

   /**
    * Builds and exports one path per SDU instance except tester DoIP SDUs and SDUs that are
    * outgoing gateway targets; those targets appear as destinations on their source's path
    * instead.
    */
   private Collection<Pair<AbstractPduInstance, DCtxt>> exportSdus(GatewayInfoCollector.PduMappingInfo pmi,
                                                                   LinkedHashSet<SduInstance> localProcSduInsts,
                                                                   LinkedHashSet<SduInstance> sdusOfDiagnosticConn,
                                                                   DCtxt pduRRoutingPathList,
                                                                   DatagramInstanceCollector dic) {
      Collection<Pair<AbstractPduInstance, DCtxt>> ret = new LinkedList<Pair<AbstractPduInstance, DCtxt>>();
      Collection<SduInstance> pduRSduInsts = AbstractInstanceFilter.apply(new AbstractInstanceFilter<SduInstance>() {

         // tester DoIP SDU instances are skipped
         @Override
         public boolean retainInst(SduInstance inst) {
            return !DoIPHelper.isTesterDoIpSduInstance(inst);
         }
      }, dic.getAllSduInstances());
      LinkedList<PduRRoutingPath> sduRoutingPaths = new LinkedList<PduRRoutingPath>();
      for (SduInstance sduInst : pduRSduInsts) {
         if (!isPduInstRoutedViaGateway(sduInst, pmi)) {
            sduRoutingPaths.add(createRoutingPathForSduInstance(sduInst, pmi, localProcSduInsts, sdusOfDiagnosticConn,
                                                                dic));
         }
      }
      for (PduRRoutingPath sduRoutingPath : sduRoutingPaths) {
         // All SDU paths are built before any is exported; the returned pairs are concatenated in
         // path order.
         ret.addAll(sduRoutingPath.export(pduRRoutingPathList, isAddInstanceSuffixOptionSet(), getOptionsMap(),
                                          m_status));
      }
      return ret;
   }

   /**
    * Groups pair values by their first element, keeping first-seen key order and pair order inside
    * each group. For example (A,x), (B,y), (A,z) gives A: [x, z] and B: [y]; keys are matched with
    * equals and hashCode.
    */
   private <C, T> Map<C, Collection<T>> groupByFirst(Collection<Pair<C, T>> pairs) {
      Map<C, Collection<T>> ret = new LinkedHashMap<C, Collection<T>>();
      for (Pair<C, T> pair : pairs) {
         C key = pair.getFirst();
         Collection<T> collection = ret.get(key);
         if (collection == null) {
            collection = new LinkedList<T>();
            ret.put(key, collection);
         }
         collection.add(pair.getLast());
      }
      return ret;
   }

   /**
    * For each upper-layer fan-out source, removes the paths whose source instance is one of its
    * destination instances and replaces them with one name-only path holding all their
    * destinations. For example, source S whose destinations D1 and D2 have paths with destinations
    * [a] and [b, c] yields one path named for S with [a, b, c]. Works on a copy, so the input
    * collection is unchanged. If none of the destinations has a path, a path with no destinations
    * is still added.
    */
   private Collection<PduRRoutingPath> resolveUpperLayerTxFanoutRoutingPaths(Collection<PduRRoutingPath> routingPathsOriginal,
                                                                             PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRUpperLayerFanoutInfo) {
      Collection<PduRRoutingPath> routingPaths = new LinkedList<>(routingPathsOriginal);
      Collection<Pair<AbstractPduInstance, String>> txFanoutSrcInsts = pduRUpperLayerFanoutInfo.getTxFanoutSourcePduInstsAndCtrNames(
         isAddInstanceSuffixOptionSet());
      for (Pair<AbstractPduInstance, String> srcInstAndName : txFanoutSrcInsts) {
         AbstractPduInstance srcInst = srcInstAndName.getFirst();
         Set<AbstractPduInstance> destInsts = pduRUpperLayerFanoutInfo.getTxFanoutDestinationPduInstanceSet(srcInst);
         Collection<PduRRoutingPath> routingPathsOfDestInsts = getPduRRoutingPathsOfPduInstances(destInsts,
                                                                                                 routingPaths);
         Collection<PduRRoutingPathDest> routingPathDests = new LinkedList<>();
         for (PduRRoutingPath routingPathOfDestInst : routingPathsOfDestInsts) {
            routingPathDests.addAll(routingPathOfDestInst.getRoutingPathsDests());
         }
         // The merged path has no source instance, so a later fan-out source in this loop cannot
         // pick it up again.
         routingPaths.removeAll(routingPathsOfDestInsts);
         routingPaths
            .add(PduRRoutingPath.createByName(srcInstAndName.getLast(), routingPathDests));
      }
      return routingPaths;
   }

   /**
    * Returns the paths whose source instance is contained in the given collection; matching relies
    * on the collection's contains.
    */
   private Collection<PduRRoutingPath> getPduRRoutingPathsOfPduInstances(Collection<AbstractPduInstance> pduInstances,
                                                                         Collection<PduRRoutingPath> routingPaths) {
      Collection<PduRRoutingPath> ret = new LinkedList<>();
      for (PduRRoutingPath routingPath : routingPaths) {
         if (pduInstances.contains(routingPath.getSourcePduInstance())) {
            ret.add(routingPath);
         }
      }
      return ret;
   }

   /**
    * Builds the PDU paths in three stages: ordinary paths for the non-fan-out instances, one path
    * per IPdu for Tx fan-out instances, then the merge of upper-layer fan-out paths over all of
    * them.
    */
   private Collection<PduRRoutingPath> createRoutingPathsForPdus(DatagramInstanceCollector dic,
                                                                 GatewayInfoCollector.PduMappingInfo pmi,
                                                                 INameMangler nm) {
      Collection<PduRRoutingPath> routingPaths = new LinkedList<>();
      Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> pduInsts = getFanOutAndNonFanOutPdus(dic);
      Collection<AbstractPduInstance> pduInstances = pduInsts.getLast();
      Collection<AbstractPduInstance> txFanoutPduInstances = pduInsts.getFirst();
      // The instances that get a local destination are computed once here and reused for every
      // path.
      LinkedHashSet<AbstractPduInstance> localProcPduInsts = getLocallyRoutedPduRPduInstances(dic, pmi);
      PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRUpperLayerFanoutInfo = dic.getPduRUpperLayerTxFanoutInfo();
      for (AbstractPduInstance pduInst : pduInstances) {
         PduRRoutingPath routingPath = createRoutingPathForPduInstance(pmi, localProcPduInsts, pduInst, dic);
         if (routingPath != null) {
            routingPaths.add(routingPath);
         }
      }
      // Fan-out instances that are gateway targets are dropped; this changes the collection
      // returned by the split.
      txFanoutPduInstances.removeAll(pmi.tgtPduInsts);
      // Instances are grouped by their IPdu. For example, one IPdu sent on two channels gives
      // instances I1 and I2; I1 becomes the source and both I1 and I2 become local destinations.
      Map<AbstractPduInstance, Collection<AbstractPduInstance>> src2TgtPduInstTxFanout = getSrc2TgtPduInstsTxFanout(
         txFanoutPduInstances);
      for (Map.Entry<AbstractPduInstance, Collection<AbstractPduInstance>> entry : src2TgtPduInstTxFanout.entrySet()) {
         // The path name comes from the IPdu through TxPduFanoutHelper, not from the key
         // instance's own name.
         String pduInstName = TxPduFanoutHelper.getTxFanoutSourcePduName(entry.getKey().getPdu(), nm);
         Collection<PduRRoutingPathDest> txFanoutRoutingPathDests = new LinkedList<>();
         for (AbstractPduInstance tgtPduInstance : entry.getValue()) {
            txFanoutRoutingPathDests.add(PduRRoutingPathDest.createLocalByInstance(tgtPduInstance, dic));
         }
         PduRRoutingPath txFanoutRoutingPath = PduRRoutingPath.createByInstanceAndName(pduInstName, entry.getKey(),
                                                                                       txFanoutRoutingPathDests);
         routingPaths.add(txFanoutRoutingPath);
      }
      // Runs last so that it can find and merge ordinary paths as well as Tx fan-out paths.
      return resolveUpperLayerTxFanoutRoutingPaths(routingPaths, pduRUpperLayerFanoutInfo);
   }

   /**
    * Exports every path in order and concatenates the instance-to-container pairs they return.
    */
   private Collection<Pair<AbstractPduInstance, DCtxt>> exportRoutingPathsForPdus(Collection<PduRRoutingPath> routingPaths,
                                                                                  DCtxt pduRRoutingPathList) {
      Collection<Pair<AbstractPduInstance, DCtxt>> ret = new LinkedList<>();
      for (PduRRoutingPath routingPath : routingPaths) {
         Collection<Pair<AbstractPduInstance, DCtxt>> exportedRoutingPaths = routingPath.export(pduRRoutingPathList,
                                                                                                isAddInstanceSuffixOptionSet(),
                                                                                                getOptionsMap(),
                                                                                                m_status);
         for (Pair<AbstractPduInstance, DCtxt> exportedRoutingPath : exportedRoutingPaths) {
            ret.add(exportedRoutingPath);
         }
      }
      return ret;
   }

   /**
    * Maps the first instance of each IPdu group, in the group's iteration order, to the whole
    * group including that instance; LinkedHashMap keeps the grouper's order.
    */
   private Map<AbstractPduInstance, Collection<AbstractPduInstance>> getSrc2TgtPduInstsTxFanout(
      Collection<AbstractPduInstance> pduInstances) {
      Map<AbstractPduInstance, Collection<AbstractPduInstance>> ret = new LinkedHashMap<>();
      Map<IPdu, Collection<AbstractPduInstance>> src2TgtPdusTxFanout = AbstractInstanceGrouper.group(
         new AbstractInstanceGrouper<IPdu, AbstractPduInstance>() {

            @Override
            public IPdu getGroup(AbstractPduInstance inst) {
               return inst.getPdu();
            }
         }, pduInstances);
      for (Collection<AbstractPduInstance> pduInsts : src2TgtPdusTxFanout.values()) {
         ret.put(pduInsts.iterator().next(), pduInsts);
      }
      return ret;
   }

   /**
    * Only outgoing instances that are gateway targets count as routed through the gateway here;
    * incoming instances in tgtPduInsts are not caught by this check.
    */
   private boolean isPduInstRoutedViaGateway(AbstractPduInstance pduInstance, GatewayInfoCollector.PduMappingInfo pmi) {
      return pduInstance.getDirection() == CommunicationDirectionType.OUT
             && pmi.tgtPduInsts.contains(pduInstance);
   }

   /**
    * Returns null when the instance's PDU type is not handled by PduR, when it is an outgoing
    * gateway target, or when it is neither a gateway source nor locally processed. Only the last
    * case is reported, and only if the instance is not a gateway target at all, so an incoming
    * target that is not a source stays silent.
    */
   private PduRRoutingPath createRoutingPathForPduInstance(GatewayInfoCollector.PduMappingInfo pmi,
                                                           LinkedHashSet<AbstractPduInstance> localProcPduInsts,
                                                           AbstractPduInstance pduInstance,
                                                           DatagramInstanceCollector dic) {
      PduRRoutingPath ret = null;
      if (isPduRPduInstance(pduInstance, pmi)) {
         if (!isPduInstRoutedViaGateway(pduInstance, pmi)) {
            if (pmi.srcPduInsts.containsKey(pduInstance) || localProcPduInsts.contains(pduInstance)) {
               ret = createRoutingPath(pduInstance, pmi, localProcPduInsts, dic);
            } else if (!pmi.tgtPduInsts.contains(pduInstance)) {
               addStatus(PduRModelTransformerOperationStatus.
                            DID_NOT_IMPORT_PDU(pduInstance.getInstanceName(isAddInstanceSuffixOptionSet())));
            }
         }
      }
      return ret;
   }

   /**
    * Adds one single-destination path per channel handle on which the ECU receives ERA PDUs, plus
    * one EIRA path for each bus type with a PNC-enabled NM cluster, then exports them all.
    */
   private void exportPncPdus(ISystem systemModel,
                              IEcuInstance ecuInstance,
                              DCtxt pduRRoutingPathList,
                              INameMangler nm,
                              DatagramInstanceCollector dic) {
      Collection<PduRRoutingPath> pncRoutingPaths = new LinkedList<PduRRoutingPath>();
      PncHelper pncHelper = new PncHelper(systemModel, ecuInstance);

      for (PncHelper.AbstractPNCChannelHandle pncChnHnd : pncHelper.getPncChannelHandles()) {
         if (pncChnHnd.isEcuReceivingEraPDUs()) {
            pncRoutingPaths.add(createPNCPduRRoutingPath(pncChnHnd.getEraPduName(nm), dic));
         }
      }
      if (pncHelper.isPncEnabledCanNmClusterPresent()) {
         // The EIRA path names are fixed strings; each becomes the source name, the destination
         // name and the basis of both references.
         pncRoutingPaths.add(createPNCPduRRoutingPath("CanNmPnEiraRxNSdu", dic));
      }
      if (pncHelper.isPncEnabledFrNmClusterPresent()) {
         pncRoutingPaths.add(createPNCPduRRoutingPath("FlexRayNmPnEiraRxNSdu", dic));
      }
      if (pncHelper.isPncEnabledUdpNmClusterPresent()) {
         pncRoutingPaths.add(createPNCPduRRoutingPath("UdpNmPnEiraRxNSdu", dic));
      }

      for (PduRRoutingPath pncRoutingPath : pncRoutingPaths) {
         pncRoutingPath.export(pduRRoutingPathList, isAddInstanceSuffixOptionSet(), getOptionsMap(), m_status);
      }
   }

   /**
    * The source and destination share one name, so "CanNmPnEiraRxNSdu" gives the path container
    * "CanNmPnEiraRxNSdu", source "CanNmPnEiraRxNSdu_S" and destination "CanNmPnEiraRxNSdu_D".
    */
   private PduRRoutingPath createPNCPduRRoutingPath(String routingPathName, DatagramInstanceCollector dic) {
      PduRRoutingPathDest dest = PduRRoutingPathDest.createLocalByName(routingPathName, dic);
      return PduRRoutingPath.createByName(routingPathName, Arrays.asList(dest));
   }

   /**
    * Decides the destinations of one SDU: optionally a local destination to the SDU itself, plus
    * one gateway destination per distinct mapped target. The path is created even when it ends
    * with no destinations.
    */
   private PduRRoutingPath createRoutingPathForSduInstance(SduInstance sduInst, GatewayInfoCollector.PduMappingInfo pmi,
                                                           LinkedHashSet<SduInstance> localProcSduInsts,
                                                           LinkedHashSet<SduInstance> sdusOfDiagnosticConn,
                                                           DatagramInstanceCollector dic) {
      String sduName = sduInst.getInstanceName(isAddInstanceSuffixOptionSet());
      boolean isLocallySent = (sduInst.getDirection() == CommunicationDirectionType.OUT) && localProcSduInsts
         .contains(sduInst);
      boolean isLocallyReceived = (sduInst.getDirection() == CommunicationDirectionType.IN) && localProcSduInsts
         .contains(sduInst);
      // Being a gateway source is what counts as routed here, regardless of direction.
      boolean isRouted = pmi.srcPduInsts.containsKey(sduInst);
      boolean isProcessedInDiagnosticConnection = sdusOfDiagnosticConn.contains(sduInst);
      boolean isSecuredSdu = sduInst.getAuthenticatedSduInstance() != null;
      Collection<PduRRoutingPathDest> destSduRoutingPaths = new LinkedList<>();
      // "local" means destination PduR -> Com/Dcm, this is always
      // needed - except when it's routed via GW and it is explicitly not to be
      // processed locally
      if (isLocallySent || (isLocallyReceived
                            && (!isRouted || isProcessedInDiagnosticConnection || sduInst.isMulticast()
                                || isSecuredSdu))) {
         destSduRoutingPaths.add(PduRRoutingPathDest.createLocalByInstance(sduInst, dic));
      }
      if (isRouted) {
         // A fresh set per SDU, so a target mapped twice from this SDU is reported once and only
         // its first mapping becomes a destination.
         Set<AbstractPduInstance> tgtPduInsts = new LinkedHashSet<>();
         for (GatewayInfoCollector.MappedPduInstance mpi : pmi.srcPduInsts.get(sduInst)) {
            ITargetIPduRef tgtPduRef = mpi.pduMapping.getTargetIPdu();
            PduRRoutingPathDest gwRoutingPathDest = createRoutingPathDestForGwTargetPdu(sduName,
                                                                                        tgtPduInsts, tgtPduRef,
                                                                                        mpi.tgtPduInst,
                                                                                        dic);
            if (gwRoutingPathDest != null) {
               destSduRoutingPaths.add(gwRoutingPathDest);
            }
         }
      }
      return PduRRoutingPath.createByInstance(sduInst, destSduRoutingPaths);
   }

   /**
    * Writes one PduRRoutingPathGroup named by the name mangler, with a PduRDestPduRef reference to
    * each destination container belonging to the group's triggerings; skipped entirely when
    * nothing matches.
    */
   private void exportPduRGroup(DCtxt routingPathGroupList,
                                IPdurIPduGroup pduRGroup,
                                INameMangler nameMangler,
                                Map<AbstractPduInstance, Collection<DCtxt>> mapIPdu2DestPduCtrs,
                                Map<AbstractPduInstance, Collection<DCtxt>> mapSduInsts2DestPduCtrs,
                                DatagramInstanceCollector dic) {
      Collection<DCtxt> destCtrsOfPduRGroup = getDestCtrsOfPduRGroup(pduRGroup, mapIPdu2DestPduCtrs,
                                                                      mapSduInsts2DestPduCtrs,
                                                                      dic);
      if (!destCtrsOfPduRGroup.isEmpty()) {
         DCtxt routingPathGroup = routingPathGroupList.ctr.nsAddCtr("IDENTIFIABLE",
                                                                    nameMangler.getMangledName(pduRGroup));
         DCtxt refs = routingPathGroup.ctr.nsAddLst(null, "PduRDestPduRef");
         for (DCtxt destPdu : destCtrsOfPduRGroup) {
            refs.ref.nsAddRef("REFERENCE", null, destPdu);
         }
      }
   }

   /**
    * For each triggering, the SDU map is looked up first and the PDU map only when it has no
    * entry; the LinkedHashSet drops duplicate containers while keeping first-seen order.
    */
   private Collection<DCtxt> getDestCtrsOfPduRGroup(IPdurIPduGroup pduRGroup,
                                                     Map<AbstractPduInstance, Collection<DCtxt>> mapIPdu2DestPduCtrs,
                                                     Map<AbstractPduInstance, Collection<DCtxt>> mapSduInsts2DestPduCtrs,
                                                     DatagramInstanceCollector dic) {
      Collection<DCtxt> ret = new LinkedHashSet<DCtxt>();
      for (IPduTriggering pt : SystemModelAdaptor.getIPdus(pduRGroup)) {
         Collection<DCtxt> destPdus = mapSduInsts2DestPduCtrs.get(dic.getSduInstanceOfPduTriggering(pt));
         if (destPdus == null) {
            destPdus = getPduRDestPdusForPduInstances(mapIPdu2DestPduCtrs, pt);
         }
         if (destPdus != null) {
            ret.addAll(destPdus);
         }
      }
      return ret;
   }

   /**
    * Linear search for the first instance whose IPdu and physical channel are the same objects as
    * the triggering's; returns null when none matches. If several instances share both, only the
    * first in map order contributes.
    */
   private Collection<DCtxt> getPduRDestPdusForPduInstances(Map<AbstractPduInstance, Collection<DCtxt>> mapIPdu2DestPduCtrs,
                                                            IPduTriggering pt) {
      Collection<DCtxt> ret = null;
      for (AbstractPduInstance pduInst : mapIPdu2DestPduCtrs.keySet()) {
         if (pduInst.getPdu() == pt.getIPdu() && pduInst.getPhysicalChannel() == pt.getPhysicalChannel()) {
            ret = mapIPdu2DestPduCtrs.get(pduInst);
            break;
         }
      }
      return ret;
   }

   /**
    * Puts the local destination first, when the instance is locally processed, followed by the
    * gateway destinations, which fixes the order of destination containers.
    */
   private PduRRoutingPath createRoutingPath(AbstractPduInstance pduInst, GatewayInfoCollector.PduMappingInfo pmi,
                                             LinkedHashSet<AbstractPduInstance> localProcPduInsts,
                                             DatagramInstanceCollector dic) {
      String pduInstName = pduInst.getInstanceName(isAddInstanceSuffixOptionSet());
      LinkedList<PduRRoutingPathDest> pduRRoutingPathsDest = new LinkedList<PduRRoutingPathDest>();
      if (localProcPduInsts.contains(pduInst)) {
         pduRRoutingPathsDest.add(PduRRoutingPathDest.createLocalByInstance(pduInst, dic));
      }
      pduRRoutingPathsDest.addAll(exportGwTargetPdus(pduInst, pmi, pduInstName, dic));
      return PduRRoutingPath.createByInstance(pduInst, pduRRoutingPathsDest);
   }

   /**
    * Empty when the instance is not a gateway source; otherwise one destination per distinct
    * target instance across all its mappings.
    */
   private Collection<PduRRoutingPathDest> exportGwTargetPdus(AbstractPduInstance pduInst,
                                                              GatewayInfoCollector.PduMappingInfo pmi,
                                                              String pduInstName, DatagramInstanceCollector dic) {
      Collection<PduRRoutingPathDest> ret = new LinkedList<PduRRoutingPathDest>();
      if (pmi.srcPduInsts.containsKey(pduInst)) {
         Set<AbstractPduInstance> tgtPduInsts = new LinkedHashSet<>();
         for (GatewayInfoCollector.MappedPduInstance mpi : pmi.srcPduInsts.get(pduInst)) {
            ITargetIPduRef tgtPduRef = mpi.pduMapping.getTargetIPdu();
            PduRRoutingPathDest routingPathDest = createRoutingPathDestForGwTargetPdu(pduInstName,
                                                                                      tgtPduInsts,
                                                                                      tgtPduRef,
                                                                                      mpi.tgtPduInst, dic);
            if (routingPathDest != null) {
               ret.add(routingPathDest);
            }
         }
      }
      return ret;
   }

   /**
    * tgtPduInsts is shared across calls for the same source and records targets already used.
    * Example: source A mapped to target T twice gives a destination for the first mapping, while
    * the second is reported as TGT_PDU_MAPPED_MORE_THAN_ONCE and yields null.
    */
   private PduRRoutingPathDest createRoutingPathDestForGwTargetPdu(String pduInstName,
                                                                   Set<AbstractPduInstance> tgtPduInsts,
                                                                   ITargetIPduRef tgtPduRef,
                                                                   AbstractPduInstance tgtPduInst,
                                                                   DatagramInstanceCollector dic) {
      PduRRoutingPathDest ret = null;
      String tgtPduInstName = tgtPduInst.getInstanceName(isAddInstanceSuffixOptionSet());
      if (tgtPduInsts.contains(tgtPduInst)) {
         addStatus(
            PduRModelTransformerOperationStatus.TGT_PDU_MAPPED_MORE_THAN_ONCE(pduInstName, tgtPduInstName));
      } else {
         tgtPduInsts.add(tgtPduInst);
         ret = PduRRoutingPathDest.createForGwRouting(tgtPduInst, tgtPduRef, dic);
      }
      return ret;
   }

   /**
    * Accepts the listed IPdu types outright, NM user data by instance class, and N-PDUs only when
    * they are gateway sources or J1939 transport N-PDUs carried in a container PDU.
    */
   private boolean isPduRPduInstance(AbstractPduInstance inst, GatewayInfoCollector.PduMappingInfo pmi) {
      IPdu pdu = inst.getPdu();
      return ((pdu instanceof IISignalIPdu) || (pdu instanceof IMultiplexedIPdu) ||
              (pdu instanceof IContainerIPdu) || (pdu instanceof IDcmIPdu)
              || (pdu instanceof IUserDefinedIPdu) || (pdu instanceof IGeneralPurposeIPdu)
              || (pdu instanceof ISecuredIPdu) || (pdu instanceof IJ1939DcmIPdu)
              || (inst instanceof NmUserDataPduInstance)
              || (pdu instanceof INPdu && pmi.srcPduInsts.containsKey(inst))
              // J1939 TP N-PDUs passed via IpduM
              || isJ1939TpNPduPassedViaIpduM(inst));
   }

   /**
    * All three conditions must hold: an N-PDU, contained in a container PDU, on a channel whose
    * cluster is a J1939 cluster.
    */
   private boolean isJ1939TpNPduPassedViaIpduM(AbstractPduInstance inst) {
      boolean ret = ((inst.getPdu() instanceof INPdu) && inst.getContainment() instanceof ContainerPduContainment
                     && SystemModelAdaptor
         .getClusterOfPhysicalChannel(inst.getPhysicalChannel()) instanceof IJ1939Cluster);
      return ret;
   }

   /**
    * A J1939 DCM IPdu counts only when it has a frame instance.
    */
   private boolean isJ1939DcmIpdu(AbstractPduInstance inst) {
      return ((inst.getPdu() instanceof IJ1939DcmIPdu) && (inst.getFrameInstance() != null));
   }

   /**
    * Selects the PduR PDU instances that get a local destination; any one of the conditions in
    * retainInst is enough.
    */
   private LinkedHashSet<AbstractPduInstance> getLocallyRoutedPduRPduInstances(
      final DatagramInstanceCollector dic, final GatewayInfoCollector.PduMappingInfo pmi) {
      // only signal pdus that contain at least one signal need to be processed by PduR
      final LinkedHashMap<AbstractPduInstance, List<SignalInstance>> allSigPduInsts = dic
         .getAllSignalPduInstances();
      // Maps direction and channel to the authenticated instance, so the payload part of a
      // cryptographic PDU can find its partner.
      final Map<SecOCHelper.PduDirOnChannel, AbstractPduInstance> pduDirChnToAuthPduInstMap
         = SecOCHelper.groupPduInstsByDirAndChn(SecOCHelper.getAuthenticatedPduInstances(dic));
      // A set is kept so retainInst can test membership directly for each instance.
      final LinkedHashSet<AbstractPduInstance> nonEmptySigPduInsts = new LinkedHashSet<>(
         AbstractInstanceFilter.apply(new PduInstanceFilter.FilterEmptySignalPduInstances(allSigPduInsts),
                                      allSigPduInsts.keySet()));
      LinkedHashSet<AbstractPduInstance> ret = new LinkedHashSet<AbstractPduInstance>();

      ret.addAll(AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {

         @Override
         public boolean retainInst(AbstractPduInstance inst) {
            return isNonEmptyContainerPduInstance(inst) || isNonEmptyMultiplexPduInstance(inst)
                   || isUserDefinedIPdu(inst)
                   || isNonXcpGeneralPurposeIPdu(inst) || isLocallyProcessedUUDTOrEthernetTunneledDcmIPdu(inst)
                   || isSecuredIPduWithLocallyProcessedAuthenticIPdu(inst)
                   || isLocallyReceivedPayloadPduInstanceOfCryptographicPduInstance(inst)
                   || nonEmptySigPduInsts.contains(inst) || isJ1939TpNPduPassedViaIpduM(inst) || isJ1939DcmIpdu(inst);
         }

         // True for a PduInstance that has an authenticated instance; other instance classes never
         // qualify here.
         private boolean isSecuredIPduWithLocallyProcessedAuthenticIPdu(AbstractPduInstance inst) {
            return inst instanceof PduInstance && ((PduInstance) inst).getAuthenticatedPduInstance() != null;
         }

         private boolean isUserDefinedIPdu(AbstractPduInstance inst) {
            return inst.getPdu() instanceof IUserDefinedIPdu;
         }

         private boolean isNonXcpGeneralPurposeIPdu(AbstractPduInstance inst) {
            IPdu pdu = inst.getPdu();
            // The literal is the receiver of equals, so a PDU with a null category counts as
            // non-XCP and is kept.
            return (pdu instanceof IGeneralPurposeIPdu) && !"XCP".equals(pdu.getCategory());
         }

         private boolean isNonEmptyContainerPduInstance(AbstractPduInstance inst) {
            boolean isNonEmptyContPduInst = false;
            // A container instance qualifies when it has direct child instances or is a dynamic
            // receive container; other classes return false.
            if (inst instanceof ContainerPduInstance) {
               ContainerPduInstance contInst = (ContainerPduInstance) inst;
               return ((contInst.getDirectChildPduInstances().size() > 0) || contInst.isDynamicRxContainer());
            }
            return isNonEmptyContPduInst;
         }

         // routing-only DCM PDU-instances are not local
         private boolean isLocallyProcessedUUDTOrEthernetTunneledDcmIPdu(AbstractPduInstance inst) {
            // Also excluded when the instance is a gateway target.
            return (inst.getPdu() instanceof IDcmIPdu) && !isRoutingOnlyDcmSourcePduInstance(inst) &&
                   !pmi.tgtPduInsts.contains(inst);
         }

         private boolean isRoutingOnlyDcmSourcePduInstance(AbstractPduInstance inst) {
            // A gateway source counts as routing-only unless one of its mapped targets is a
            // multicast SDU.
            return pmi.srcPduInsts.containsKey(inst)
                   && !isMappedToMulticastSduInst(inst, pmi);
         }

         private boolean isNonEmptyMultiplexPduInstance(AbstractPduInstance inst) {
            return ((inst instanceof MultiplexPduInstance)
                    && (((MultiplexPduInstance) inst).getDirectChildPduInstances().size() > 0));
         }

         // True only for a payload instance of a cryptographic PDU whose authenticated instance is
         // found in the direction and channel map.
         private boolean isLocallyReceivedPayloadPduInstanceOfCryptographicPduInstance(AbstractPduInstance inst) {
            return SecOCHelper.isPayloadPduInstanceOfCryptographicPduInstance(inst)
                   && (SecOCHelper.getAuthenticatedPduInstanceFromPayloadPduInstance(inst, pduDirChnToAuthPduInstMap)
                       != null);
         }
      }, getPduRPduInstances(dic)));
      return ret;
   }

   /**
    * Keeps SDU instances whose PDU the ECU receives (for IN) or sends (otherwise), excluding
    * gateway targets and routing-only SDUs; the result drives local destinations in
    * createRoutingPathForSduInstance.
    */
   private LinkedHashSet<SduInstance> getLocallyRoutedPduRSduInstances(DatagramInstanceCollector dic,
                                                                       GatewayInfoCollector.PduMappingInfo pmi,
                                                                       LinkedHashSet<SduInstance> sdusOfDiagnosticConn) {
      final Set<IPdu> rxPDUsOfEcuInst = Collector.getRxIPdusOfECUInstance(dic.getEcu(), dic.getSystem());
      final Set<IPdu> txPDUsOfEcuInst = Collector.getTxIPdusOfECUInstance(dic.getEcu(), dic.getSystem());

      return new LinkedHashSet<SduInstance>(
         AbstractInstanceFilter.apply(new AbstractInstanceFilter<SduInstance>() {

            @Override
            public boolean retainInst(SduInstance inst) {
               IPdu pdu = inst.getPdu();
               CommunicationDirectionType dir = inst.getDirection();
               // Any direction other than IN uses the transmit set.
               Set<IPdu> localProcPDUs = dir == CommunicationDirectionType.IN ? rxPDUsOfEcuInst : txPDUsOfEcuInst;
               return localProcPDUs.contains(pdu) && !pmi.tgtPduInsts.contains(inst)
                      && !isRoutingOnlySduInstance(inst);
            }

            private boolean isSecuredSduInstance(SduInstance inst) {
               return inst.getAuthenticatedSduInstance() != null;
            }

            // routing only sdus should not be locally routed
            private boolean isRoutingOnlySduInstance(SduInstance inst) {
               // Routing-only needs all five to hold: a gateway source, not multicast, not part of
               // an ECU diagnostic connection, not mapped to a multicast SDU and not secured; any
               // one exception makes the SDU eligible for local processing.
               return pmi.srcPduInsts.keySet().contains(inst) && !inst.isMulticast()
                      && !sdusOfDiagnosticConn.contains(inst)
                      && !isMappedToMulticastSduInst(inst, pmi)
                      && !isSecuredSduInstance(inst);
            }
         }, dic.getAllSduInstances()));
   }

   /**
    * Collects the functional request, physical request, response and response-on-event SDUs of
    * every diagnostic connection listed in one of this ECU's diagnostic service tables.
    */
   private LinkedHashSet<SduInstance> getLocallyRoutedSduInstancesViaDiagnosticConnections(
      DatagramInstanceCollector dic, IEcuInstance ecu) {
      Collection<IDiagnosticConnection> diagConnsOfDSTsOfEcu = getDiagnosticConnsOfDiagnosticSVCTablesOfEcu(ecu);
      LinkedHashSet<SduInstance> ret = new LinkedHashSet<SduInstance>();
      for (DiagnosticConnectionCollector.DiagnosticConnectionInfo dci : DiagnosticConnectionCollector.getDiagnosticConnectionInfo(dic)) {
         if (diagConnsOfDSTsOfEcu.contains(dci.m_diagnosticConn)) {
            ret.addAll(dci.m_funcReqSdus);
            ret.addAll(dci.m_physReqSdus);
            ret.addAll(dci.m_respSdus);
            ret.addAll(dci.m_roeSdus);
         }
      }
      return ret;
   }

   /**
    * Scans all diagnostic service tables under the model root of the ECU and keeps connections of
    * tables whose ECU instance is this same object.
    */
   private Collection<IDiagnosticConnection> getDiagnosticConnsOfDiagnosticSVCTablesOfEcu(IEcuInstance ecu) {
      LinkedHashSet<IDiagnosticConnection> ret = new LinkedHashSet<IDiagnosticConnection>();
      for (final IEntity ent : SystemModelAdaptor.getEntitiesByType(SystemModelAdaptor.getASR(ecu),
                                                                    IDiagnosticServiceTable.class)) {
         final IDiagnosticServiceTable dst = (IDiagnosticServiceTable) ent;
         if (dst.getEcuInstance() == ecu) {
            ret.addAll(SystemModelAdaptor.getDiagnosticConnections(dst));
         }
      }
      return ret;
   }

   /**
    * True as soon as one mapped target is a multicast SDU instance; false when the instance is not
    * a gateway source or no such target exists.
    */
   private boolean isMappedToMulticastSduInst(AbstractPduInstance inst, GatewayInfoCollector.PduMappingInfo pmi) {
      boolean mappedToMulticastSduInst = false;
      if (pmi.srcPduInsts.containsKey(inst)) {
         OuterLoop:
         for (GatewayInfoCollector.MappedPduInstance mpi : pmi.srcPduInsts.get(inst)) {
            if (mpi.tgtPduInst instanceof SduInstance) {
               SduInstance sduInst = (SduInstance) mpi.tgtPduInst;
               if (sduInst.isMulticast()) {
                  mappedToMulticastSduInst = true;
                  break OuterLoop;
               }
            }
         }
      }
      return mappedToMulticastSduInst;
   }

   /**
    * Applies the gateway collector's PDU instance filter to all PDU instances; both the fan-out
    * split and the local selection start from this result.
    */
   private static Collection<AbstractPduInstance> getPduRPduInstances(final DatagramInstanceCollector dic) {
      return AbstractInstanceFilter.apply(GatewayInfoCollector.PDU_INSTANCE_FILTER, dic.getAllPduInstances());
   }
}
