/*
 * Builds the CanIf module configuration for one ECU instance from a system model. doTransform
 * walks every CAN cluster of the ECU and every controller in it, and exportController then writes
 * a controller entry, optional HOH and buffer entries, and one Rx or Tx PDU entry per exported PDU
 * instance. The containers all of these are added to live in a single CanIfTransformerCtxt that is
 * created once per run and shared across controllers, so every controller appends to the same
 * lists. Static lookup tables turn addressing mode plus frame behavior into CAN ID type strings,
 * and upper-layer types into upper-layer enumeration strings.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstanceIdentifier;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.CanNmPduInstanceAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter.FilterPduInstanceDuplicates;
import lorlara.tresos.configurators.internal.generated.operationstatus.CanIfModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.instancefilter.asr40.DefaultPduInstanceComparator;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartTreeMap2List;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CanInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.CanInfoCollector.CanHohInfo;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GatewayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IfUpperLayerPduHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.IfUpperLayerPduHelper.IfUpperLayerType;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.J1939Helper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanAdressingModeType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanFrameRxBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanFrameTxBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmNode;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.ICanNmRangeConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.networkmanagement.INmNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Transformer registered under the module name CanIf; problems are reported through addStatus and
 * the shared m_status instead of being thrown, so most failure paths add a status and then skip a
 * parameter, a PDU or a whole controller.
 */
public class CanIfTransformer extends AbstractV2ComTransformer
{

  /**
   * Keyed by addressing mode and Tx behavior; a combination not listed yields null from get, and
   * callers then leave CanIfTxPduCanIdType unset.
   */
  private static final LinkedHashMap<Pair<CanAdressingModeType, CanFrameTxBehaviorEnum>, String> CAN_ADRESSING_MODE_TX_BEHAVIOR_2_CAN_ID_TYPE = createCanIdTxLookUp();
  /**
   * Rx counterpart of the Tx table, with an extra ANY behavior that maps to the plain STANDARD_CAN
   * or EXTENDED_CAN type.
   */
  private static final LinkedHashMap<Pair<CanAdressingModeType, CanFrameRxBehaviorEnum>, String> CAN_ADRESSING_MODE_RX_BEHAVIOR_2_CAN_ID_TYPE = createCanIdRxLookUp();

  /**
   * Upper-layer strings for plain CAN channels; chosen per physical channel by
   * getULTypeToULStringMapForPhysicalChannel.
   */
  private static final LinkedHashMap<IfUpperLayerType, String> CAN_UL_TYPE_TO_UL_STRING_MAP = setupCanPduTypeToUpperLayerMap();
  /**
   * Upper-layer strings for J1939 channels; they differ from the CAN table only in the NM and TP
   * entries.
   */
  private static final LinkedHashMap<IfUpperLayerType, String> J1939_UL_TYPE_TO_UL_STRING_MAP = setupJ1939PduTypeToUpperLayerMap();

  /**
   * Example: STANDARD addressing with CANFD Tx behavior maps to STANDARD_FD_CAN, and EXTENDED with
   * CAN20 maps to EXTENDED_CAN.
   */
  private static LinkedHashMap<Pair<CanAdressingModeType, CanFrameTxBehaviorEnum>, String> createCanIdTxLookUp()
  {
    LinkedHashMap<Pair<CanAdressingModeType, CanFrameTxBehaviorEnum>, String> ret = new LinkedHashMap<>();
    ret.put(new Pair<>(CanAdressingModeType.STANDARD, CanFrameTxBehaviorEnum.CAN20), "STANDARD_CAN");
    ret.put(new Pair<>(CanAdressingModeType.EXTENDED, CanFrameTxBehaviorEnum.CAN20), "EXTENDED_CAN");
    ret.put(new Pair<>(CanAdressingModeType.STANDARD, CanFrameTxBehaviorEnum.CANFD), "STANDARD_FD_CAN");
    ret.put(new Pair<>(CanAdressingModeType.EXTENDED, CanFrameTxBehaviorEnum.CANFD), "EXTENDED_FD_CAN");
    return ret;
  }

  /**
   * For Rx the CAN20 behavior maps to the NO_FD variants, while ANY maps to the plain type; for
   * example STANDARD with ANY gives STANDARD_CAN but STANDARD with CAN20 gives STANDARD_NO_FD_CAN.
   */
  private static LinkedHashMap<Pair<CanAdressingModeType, CanFrameRxBehaviorEnum>, String> createCanIdRxLookUp()
  {
    LinkedHashMap<Pair<CanAdressingModeType, CanFrameRxBehaviorEnum>, String> ret = new LinkedHashMap<>();
    ret.put(new Pair<>(CanAdressingModeType.STANDARD, CanFrameRxBehaviorEnum.CAN20), "STANDARD_NO_FD_CAN");
    ret.put(new Pair<>(CanAdressingModeType.EXTENDED, CanFrameRxBehaviorEnum.CAN20), "EXTENDED_NO_FD_CAN");
    ret.put(new Pair<>(CanAdressingModeType.STANDARD, CanFrameRxBehaviorEnum.CANFD), "STANDARD_FD_CAN");
    ret.put(new Pair<>(CanAdressingModeType.EXTENDED, CanFrameRxBehaviorEnum.CANFD), "EXTENDED_FD_CAN");
    ret.put(new Pair<>(CanAdressingModeType.STANDARD, CanFrameRxBehaviorEnum.ANY), "STANDARD_CAN");
    ret.put(new Pair<>(CanAdressingModeType.EXTENDED, CanFrameRxBehaviorEnum.ANY), "EXTENDED_CAN");
    return ret;
  }

  /**
   * Entries shared by the CAN and J1939 tables; each caller gets a fresh map, so adding the
   * bus-specific NM and TP entries never leaks between the two tables.
   */
  private static LinkedHashMap<IfUpperLayerType, String> setupCommonPduTypeToUpperLayerMap()
  {
    LinkedHashMap<IfUpperLayerType, String> ret = new LinkedHashMap<>();
    ret.put(IfUpperLayerType.PDUR, "PDUR");
    ret.put(IfUpperLayerType.CDD, "CDD");
    ret.put(IfUpperLayerType.TSYN, "CAN_TSYN");
    return ret;
  }

  /**
   * Extends the shared entries with the CAN network-management and transport-protocol strings.
   */
  private static LinkedHashMap<IfUpperLayerType, String> setupCanPduTypeToUpperLayerMap()
  {
    LinkedHashMap<IfUpperLayerType, String> ret = setupCommonPduTypeToUpperLayerMap();
    ret.put(IfUpperLayerType.NM, "CAN_NM");
    ret.put(IfUpperLayerType.TP, "CAN_TP");
    return ret;
  }

  /**
   * Extends the shared entries with the J1939 NM and TP strings, so an NM PDU on a J1939 channel
   * is announced as J1939NM instead of CAN_NM.
   */
  private static LinkedHashMap<IfUpperLayerType, String> setupJ1939PduTypeToUpperLayerMap()
  {
    LinkedHashMap<IfUpperLayerType, String> ret = setupCommonPduTypeToUpperLayerMap();
    ret.put(IfUpperLayerType.NM, "J1939NM");
    ret.put(IfUpperLayerType.TP, "J1939TP");
    return ret;
  }

  /**
   * Holds the list containers that the whole transformation appends to; the constructor must run
   * before any controller is exported because every export step writes into these fields.
   */
  private final static class CanIfTransformerCtxt
  {
    public final DCtxt ctrlList;
    public final DCtxt rxPduList;
    public final DCtxt txPduList;
    public final DCtxt hrhList;
    public final DCtxt hthList;
    public final DCtxt bufferCfgList;

    /**
     * The HOH init container is created first because both the controller driver reference and the
     * HRH and HTH lists hang off it; the PDU and buffer lists go directly under the init
     * configuration.
     */
    public CanIfTransformerCtxt(final DCtxt initCfg, final DCtxt ctrlDrvCfg, final Map<String, String> options)
    {
      DCtxt initHohCfgLst = initCfg.ctr.nsAddCtrLst("CanIfInitHohCfg");
      DCtxt initHohCfg = initHohCfgLst.ctr.nsAddCtr("IDENTIFIABLE", "CanIfInitHohCfg");
      // Points the HOH init configuration at the Can driver's config set path built from the
      // options.
      RefHelper.addRefWithValue(initHohCfg, "CanIfInitRefCfgSet", getCanHohConfigRef(options));

      RefHelper.addRefWithValue(ctrlDrvCfg, "CanIfCtrlDrvNameRef", getCanDriverRef(options));
      // Links the controller driver configuration to the HOH init container created just above, so
      // the two containers stay paired.
      ctrlDrvCfg.ref.nsAddRef("REFERENCE", "CanIfCtrlDrvInitHohConfigRef", initHohCfg);

      ctrlList = ctrlDrvCfg.ctr.nsAddCtrLst("CanIfCtrlCfg");
      hrhList = initHohCfg.ctr.nsAddCtrLst("CanIfHrhCfg");
      hthList = initHohCfg.ctr.nsAddCtrLst("CanIfHthCfg");
      rxPduList = initCfg.ctr.nsAddCtrLst("CanIfRxPduCfg");
      txPduList = initCfg.ctr.nsAddCtrLst("CanIfTxPduCfg");
      bufferCfgList = initCfg.ctr.nsAddCtrLst("CanIfBufferCfg");
    }

    /**
     * Also used by getCanHohRef, so HOH symbolic references and the init config reference share
     * the same CanConfigSet prefix.
     */
    public String getCanHohConfigRef(final Map<String, String> options)
    {
      return RefHelper.getConfigPath("Can", options) + "/CanConfigSet";
    }

    private String getCanDriverRef(final Map<String, String> options)
    {
      return RefHelper.getConfigPath("Can", options) + "/CanGeneral";
    }
  }

  /**
   * Value bundle for one PDU instance to export: the instance, its CAN frame triggering, its
   * direction and the CAN ID bounds that exportRxPdu turns into either a single ID or a range.
   */
  private static class PduInstFTDir
  {
    public final AbstractPduInstance m_pduInst;
    public final ICanFrameTriggering m_ft;
    public final CommunicationDirectionType m_dir;
    /**
     * May be null when no bound could be derived; exportRxPdu then reports that CanIfRxPduCanId
     * could not be set.
     */
    public final Long m_lowerCanId;
    public final Long m_upperCanId;

    private PduInstFTDir(final AbstractPduInstance pduInst,
                         final ICanFrameTriggering ft,
                         final CommunicationDirectionType dir,
                         final Long lowerCanId,
                         final Long upperCanId)
    {
      m_pduInst = pduInst;
      m_ft = ft;
      m_dir = dir;
      m_lowerCanId = lowerCanId;
      m_upperCanId = upperCanId;
    }

    public static PduInstFTDir create(final AbstractPduInstance pduInst,
                                      final ICanFrameTriggering ft,
                                      final CommunicationDirectionType dir,
                                      final Long lowerCanId,
                                      final Long upperCanId)
    {
      return new PduInstFTDir(pduInst, ft, dir, lowerCanId, upperCanId);
    }

    @Override
    public String toString()
    {
      // Concatenates the instance text with the two bounds, for example bounds 256 and 511 give
      // the suffix _256-511; a missing bound prints as null.
      return m_pduInst.toString() + "_" + m_lowerCanId + "-" + m_upperCanId;
    }
  }

  public CanIfTransformer()
  {
    super("CanIf");
  }

  /**
   * Stops early with a status when the ECU has no CAN cluster, and silently when no existing CanIf
   * configuration is available to start from.
   */
  @Override
  public void doTransform(final ISystem systemModel,
                          final IEcuInstance ecuInstance,
                          final Map<String, ModuleConfiguration> modules,
                          final Map<String, String> options,
                          final DCtxt dataContext,
                          final INameMangler nm) throws APIException
  {
    Collection<IAbstractCanCluster> canClusters = Collector.getCanClustersOfEcuInstance(ecuInstance, systemModel);
    if (canClusters.isEmpty())
    {
      addStatus(CanIfModelTransformerOperationStatus.NO_CAN_CLUSTER());
      return;
    }

    DCtxt currentConfig = getCurrentConfig(modules, "CanIf");

    if (currentConfig == null)
    {
      return;
    }

    // Init configuration is taken over without a prefix, while the controller driver configuration
    // gets getPrefix, then both are handed to the context constructor which builds the child
    // containers.
    DCtxt initCfg = createCtrFromExisting(currentConfig, dataContext, "CanIfInitCfg", "");
    DCtxt ctrlDrvCfg = createCtrFromExisting(currentConfig, dataContext, "CanIfCtrlDrvCfg", getPrefix());
    CanIfTransformerCtxt ctxt = new CanIfTransformerCtxt(initCfg, ctrlDrvCfg, getOptionsMap());

    // The collector shares m_status, so warnings it raises land in the same status as this
    // transformer's own messages.
    DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);

    // A single helper instance serves every PDU of every controller, since it is built on the one
    // collector.
    IfUpperLayerPduHelper ifUlHelper = new IfUpperLayerPduHelper(dic);

    for (IAbstractCanCluster canCluster : canClusters) // Go over all Can clusters
    {
      for (ICanCommunicationController ctrl : CanInfoCollector.getCanControllersOfEcuInstanceAndCluster(ecuInstance, canCluster)) // Go over all CAN controllers
      {
        // Controllers are exported one after another into the shared context, so the order of the
        // cluster and controller loops fixes the order of entries in each list.
        exportController(ctrl, ecuInstance, systemModel, canCluster, ctxt, nm, ifUlHelper, dic);
      }
    }
  }

  /**
   * The controller container is written first because HOHs reference it and its name becomes the
   * HOH name suffix; a failed check later on returns early but leaves the controller and any HOHs
   * already written in place.
   */
  private void exportController(final ICanCommunicationController ctrl,
                                final IEcuInstance ecuInstance,
                                final ISystem sys,
                                final IAbstractCanCluster canCluster,
                                final CanIfTransformerCtxt ctxt,
                                final INameMangler nameMangler,
                                final IfUpperLayerPduHelper ifUlHelper,
                                final DatagramInstanceCollector dic)
  {
    String ctrlName = nameMangler.getMangledName(ctrl);

    DCtxt ctrlConfig = ctxt.ctrlList.ctr.nsAddCtr("IDENTIFIABLE", ctrlName);
    RefHelper.addRefWithValue(ctrlConfig, "CanIfCtrlCanCtrlRef", getCanCtrlRef(ctrlName));

    // When this option is off the HOH map stays empty, so no PDU gets an HRH or buffer reference
    // because every map lookup returns null.
    boolean createDefaultBufAss = CanInfoCollector.createDefaultBufAss(getOptionsMap());
    boolean addInstanceSuffix = isAddInstanceSuffixOptionSet();

    LinkedHashMap<CanHohInfo, DCtxt> hrhsAndBufCfgs = new LinkedHashMap<>();
    if(createDefaultBufAss)
    {
      hrhsAndBufCfgs = exportHOHs(ecuInstance, sys, canCluster, ctrl, ctxt, ctrlConfig);
    }

    Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs =
        Collector.getFrameTriggeringsOfECUInstanceClusterAndCtrl(ecuInstance, canCluster, ctrl);

    // Aborts the controller when CAN NM frames on one physical channel mix standard and extended
    // IDs, before any PDU entry is written.
    if (!areCanNmIdAddressingModesConsistent(ftDirs, dic))
    {
      addStatus(CanIfModelTransformerOperationStatus.DIFFERENT_STD_EXT_CANNM_PDUS(ctrlName));
      return;
    }

    Set<IPdu> rxPdus = GatewayInfoCollector.getRxIPdusOfECUInstanceClusterAndCtrl(ecuInstance, sys, canCluster, ctrl);
    // Merges the NM ID range configured on the controller's NM node with the range the collector
    // derived from received NM PDUs; the configured bounds win and the PDU bounds only fill
    // missing ones.
    Pair<Long, Long> rxCanNmIdRange = getMinMaxRxCanNmIdRange(getMinMaxCanIdRangeFromRxNmPduOfCanCluster(dic, canCluster),
      getMinMaxCanIdRangeFromNmConfig(sys, canCluster, ctrl),
      m_status);

    // Builds the full candidate list before exporting anything, so a non-CAN frame triggering
    // found midway prevents all PDU entries of this controller.
    LinkedList<PduInstFTDir> pduInstExportCandidates = getPduInstExportCandidates(ftDirs, rxPdus, rxCanNmIdRange, dic);

    // null means a non-CAN frame triggering was found; the status is already reported
    if (pduInstExportCandidates == null)
    {
      return;
    }

    for(PduInstFTDir pduInstFTDir : pduInstExportCandidates)
    {
      exportPdu(pduInstFTDir, addInstanceSuffix, ctxt, hrhsAndBufCfgs, ifUlHelper, dic);
    }
  }

  /**
   * Chooses the Rx or Tx path by direction, then adds the upper-layer enumeration and the
   * reference to the ECU-level PDU under the parameter name chosen for that direction.
   */
  private void exportPdu(final PduInstFTDir pduInstFTDir,
                         final boolean addInstanceSuffix,
                         final CanIfTransformerCtxt ctxt,
                         final LinkedHashMap<CanHohInfo, DCtxt> hrhsAndBufCfgs,
                         final IfUpperLayerPduHelper ifUlHelper,
                         final DatagramInstanceCollector dic)
  {
    // Defaults to the Rx name and is switched to the Tx name only in the else branch, so any
    // direction other than IN is exported as Tx.
    String pduRefParam = "CanIfRxPduRef";
    String pduInstName = pduInstFTDir.m_pduInst.getInstanceName(addInstanceSuffix);

    DCtxt pduCtr = null;
    IPdu pdu = pduInstFTDir.m_pduInst.getPdu();
    Optional<Long> pduLenBytes = dic.getPduLengthBytes(pduInstFTDir.m_pduInst);

    if (pduInstFTDir.m_dir == CommunicationDirectionType.IN)
    {
      pduCtr = exportRxPdu(pduInstFTDir, pduInstName, ctxt.rxPduList, hrhsAndBufCfgs);
      Optional<Long> optDlc = getCanIfRxPduDlcValue(pduLenBytes, pduInstFTDir.m_ft.getFrame());
      // The Rx DLC parameter is added only when the helper produced a value, that is when both the
      // PDU length and a valid frame length are known.
      if(optDlc.isPresent())
      {
        pduCtr.var.nsAddInt("INTEGER", "CanIfRxPduDlc", pduLenBytes.get().longValue());
      }
    }
    else
    {
      pduRefParam = "CanIfTxPduRef";
      pduCtr = exportTxPdu(pduInstFTDir, pduInstName, ctxt.txPduList, hrhsAndBufCfgs);
    }

    exportULparam(pdu, pduCtr, pduInstFTDir.m_dir, pduInstFTDir.m_ft.getPhysicalChannel(), ifUlHelper);

    RefHelper.addRefWithValue(pduCtr, pduRefParam, RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
  }

  /**
   * Yields the frame length only if it does not exceed the PDU length; for example a frame length
   * of 8 with a PDU length of 8 gives 8, while a frame length of 8 with a PDU length of 6 gives
   * empty, as does an unknown PDU length or invalid frame length.
   */
  private Optional<Long> getCanIfRxPduDlcValue(final Optional<Long> pduLength, final IFrame canFrame)
  {
    Optional<Long> ret = Optional.empty();
    if(pduLength.isPresent() && canFrame.isFrameLengthValid() && (canFrame.getFrameLength() <= pduLength.get().longValue()))
    {
      ret = Optional.of(canFrame.getFrameLength());
    }
    return ret;
  }

  /**
   * The parameter name depends on direction: Rx indication for IN, Tx confirmation otherwise; the
   * enumeration value comes from the helper using the table that matches the channel's cluster
   * type, with CDD passed as the last argument.
   */
  private void exportULparam(final IPdu pdu, final DCtxt pduCtr, final CommunicationDirectionType dir, final IPhysicalChannel ch, final IfUpperLayerPduHelper ifUlHelper)
  {
    String paramName = dir == CommunicationDirectionType.IN ? "CanIfRxPduUserRxIndicationUL" : "CanIfTxPduUserTxConfirmationUL";
    String ulString = ifUlHelper.getUpperLayerType(pdu, dir, ch, getULTypeToULStringMapForPhysicalChannel(ch), "CDD");
    pduCtr.var.nsAddValue("ENUMERATION", paramName, ulString);
  }

  /**
   * A channel whose cluster is a J1939 cluster gets the J1939 table; every other cluster gets the
   * plain CAN table.
   */
  private Map<IfUpperLayerType, String> getULTypeToULStringMapForPhysicalChannel(final IPhysicalChannel ch)
  {
    return SystemModelAdaptor.getClusterOfPhysicalChannel(ch) instanceof IJ1939Cluster ? J1939_UL_TYPE_TO_UL_STRING_MAP : CAN_UL_TYPE_TO_UL_STRING_MAP;
  }

  /**
   * Each Tx parameter depends on its own validity flag on the frame triggering; a missing ID or
   * addressing mode is reported as a status, while a missing Tx mask is skipped silently.
   */
  private DCtxt exportTxPdu(final PduInstFTDir pduInstFTDir,
                            final String pduInstName,
                            final DCtxt txPduList,
                            final LinkedHashMap<CanHohInfo, DCtxt> hrhsAndBufCfgs)
  {
    DCtxt pduCtr = txPduList.ctr.nsAddCtr("IDENTIFIABLE", pduInstName);

    if (pduInstFTDir.m_ft.isIdentifierValid())
    {
      long canId = pduInstFTDir.m_ft.getIdentifier();
      pduCtr.var.nsAddInt("INTEGER", "CanIfTxPduCanId", canId);
    }
    else
    {
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanIfTxPduCanId", pduCtr.getPath()));
    }

    if (pduInstFTDir.m_ft.isTxMaskValid())
    {
      long canIdMask = pduInstFTDir.m_ft.getTxMask();
      pduCtr.var.nsAddInt("INTEGER", "CanIfTxPduCanIdMask", canIdMask);
    }
    if (pduInstFTDir.m_ft.isCanAddressingModeValid())
    {
      // The lookup key is rebuilt from addressing mode, direction and Tx behavior, so it only hits
      // when exportHOHs produced a CanHohInfo equal to it; for Tx the value found is the buffer
      // config that exportBufferConfig stored in place of the HTH.
      DCtxt bufCfg = hrhsAndBufCfgs.get(new CanHohInfo(pduInstFTDir.m_ft.getCanAddressingMode(), pduInstFTDir.m_dir, CanInfoCollector.getFrameTxBehavior(pduInstFTDir.m_ft)));
      // A null type string means the combination is not in the Tx table, in which case the ID type
      // parameter is left out without a status.
      String txCanIdType = getTxCanIdTypeString(pduInstFTDir.m_ft);
      if (txCanIdType != null)
      {
        pduCtr.var.nsAddValue("ENUMERATION", "CanIfTxPduCanIdType", txCanIdType);
      }
      if(bufCfg != null)
      {
        pduCtr.ref.nsAddRef("REFERENCE", "CanIfTxPduBufferRef", bufCfg);
      }
    }
    else
    {
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanIfTxPduCanIdType", pduCtr.getPath()));
    }
    return pduCtr;
  }

  private String getTxCanIdTypeString(final ICanFrameTriggering ft)
  {
    CanAdressingModeType addressingModeType = ft.getCanAddressingMode();
    CanFrameTxBehaviorEnum txBehavior = CanInfoCollector.getFrameTxBehavior(ft);
    return CAN_ADRESSING_MODE_TX_BEHAVIOR_2_CAN_ID_TYPE.get(new Pair<>(addressingModeType, txBehavior));
  }

  private String getRxCanIdTypeString(final ICanFrameTriggering ft)
  {
    CanAdressingModeType addressingModeType = ft.getCanAddressingMode();
    CanFrameRxBehaviorEnum rxBehavior = CanInfoCollector.getFrameRxBehavior(ft);
    return CAN_ADRESSING_MODE_RX_BEHAVIOR_2_CAN_ID_TYPE.get(new Pair<>(addressingModeType, rxBehavior));
  }

  /**
   * Writes a single CanIfRxPduCanId when both bounds are equal and a CanIfRxPduCanIdRange
   * container otherwise; for example bounds 0x123 and 0x123 give one ID, while 0x500 and 0x5FF
   * give a range.
   */
  private DCtxt exportRxPdu(final PduInstFTDir pduInstFTDir,
                            final String pduInstName,
                            final DCtxt rxPduList,
                            final LinkedHashMap<CanHohInfo, DCtxt> hrhsAndBufCfgs)
  {
    DCtxt pduCtr = rxPduList.ctr.nsAddCtr("IDENTIFIABLE", pduInstName);

    if (pduInstFTDir.m_lowerCanId != null)
    {
      // Uses equals on the boxed values, so equal IDs compare as equal regardless of the Long
      // instances, and a non-null lower with a null upper falls to the range branch.
      if (pduInstFTDir.m_lowerCanId.equals(pduInstFTDir.m_upperCanId))
      {
        pduCtr.var.nsAddInt("INTEGER", "CanIfRxPduCanId", pduInstFTDir.m_lowerCanId);
      }
      else
      {
        DCtxt range = pduCtr.ctr.nsAddCtr("IDENTIFIABLE", "CanIfRxPduCanIdRange");
        range.var.nsAddInt("INTEGER", "CanIfRxPduCanIdRangeLowerCanId", pduInstFTDir.m_lowerCanId);
        // With only a lower bound known, the range container gets just its lower ID.
        if (pduInstFTDir.m_upperCanId != null)
        {
          range.var.nsAddInt("INTEGER", "CanIfRxPduCanIdRangeUpperCanId", pduInstFTDir.m_upperCanId);
        }
      }
    }
    else
    {
      // A missing lower bound is reported even if an upper bound exists, since the whole ID block
      // is skipped.
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanIfRxPduCanId", pduCtr.getPath()));
    }

    if (pduInstFTDir.m_ft.isRxMaskValid())
    {
      long canIdMask = pduInstFTDir.m_ft.getRxMask();
      pduCtr.var.nsAddInt("INTEGER", "CanIfRxPduCanIdMask", canIdMask);
    }

    if (pduInstFTDir.m_ft.isCanAddressingModeValid())
    {
      // Keyed like the Tx lookup but with Rx behavior; for Rx the map value is the HRH container
      // itself, since buffer configs only replace OUT entries.
      DCtxt hrh = hrhsAndBufCfgs.get(new CanHohInfo(pduInstFTDir.m_ft.getCanAddressingMode(), pduInstFTDir.m_dir, CanInfoCollector.getFrameRxBehavior(pduInstFTDir.m_ft)));
      String rxCanIdType = getRxCanIdTypeString(pduInstFTDir.m_ft);
      if (rxCanIdType != null)
      {
        pduCtr.var.nsAddValue("ENUMERATION", "CanIfRxPduCanIdType", rxCanIdType);
      }
      if (hrh != null)
      {
        // The HRH reference is written into a list container holding one unnamed reference entry.
        DCtxt refs = pduCtr.ctr.nsAddLst(null, "CanIfRxPduHrhIdRef");
        refs.ref.nsAddRef("REFERENCE", null, hrh);
      }
    }
    else
    {
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanIfRxPduCanIdType", pduCtr.getPath()));
    }
    return pduCtr;
  }

  /**
   * For each frame triggering, keeps the interface PDU instances that pass the duplicate filter
   * and assigns them CAN ID bounds: received NM PDUs share the merged NM range, and all other
   * instances take the ID range of the frame triggerings of their fan-in group.
   */
  private LinkedList<PduInstFTDir> getPduInstExportCandidates(final Collection<Pair<IFrameTriggering, CommunicationDirectionType>> frameTrgDirs,
                                                              final Set<IPdu> rxPDUs,
                                                              final Pair<Long, Long> rxCanNmIdRange,
                                                              final DatagramInstanceCollector dic)
  {
    AbstractInstanceFilter<AbstractPduInstance> filter = getDuplicateAndNonIfPduFilter();
    Map<AbstractPduInstance, LinkedList<AbstractPduInstance>> pduInstsToFanInPduInsts = getPduInstanceToFanInPduInstsMap(frameTrgDirs, rxPDUs, dic);
    LinkedList<PduInstFTDir> exportPduInstFTs = new LinkedList<>();
    for(Pair<IFrameTriggering, CommunicationDirectionType> frameTrgDir : frameTrgDirs)
    {
      IFrameTriggering frameTrg = frameTrgDir.getFirst();
      CommunicationDirectionType dir = frameTrgDir.getLast();

      // Returns null instead of a list; the caller treats null as a signal to skip the controller
      // because the status is already recorded here.
      if(!(frameTrg instanceof ICanFrameTriggering))
      {
        addStatus(CanIfModelTransformerOperationStatus.NON_CAN_FT(frameTrg.getShortName()));
        return null;
      }

      ICanFrameTriggering canFrameTrg = (ICanFrameTriggering)frameTrg;
      Collection<AbstractPduInstance> pduInsts = AbstractInstanceFilter.apply(filter, dic.getPduInstancesOfFrameTriggering(canFrameTrg, dir, rxPDUs));

      for(AbstractPduInstance pduInst : pduInsts)
      {
        // Only received NM PDUs use the controller-wide NM range; an NM PDU that is sent goes
        // through the fan-in path like any other PDU.
        if(pduInst.getPdu() instanceof INmPdu && dir == CommunicationDirectionType.IN)
        {
          exportPduInstFTs.add(PduInstFTDir.create(pduInst, canFrameTrg, dir, rxCanNmIdRange.getFirst(), rxCanNmIdRange.getLast()));
        }
        else
        {
          Collection<ICanFrameTriggering> rxFanIncanFTs = getCanFTsOfPduInstances(pduInstsToFanInPduInsts.get(pduInst));
          Pair<Long, Long> canIdRange = CanInfoCollector.getCanIdRangeOfCanFTs(rxFanIncanFTs);
          // A fan-in group whose frame triggerings mix ID types is not exported; a status carrying
          // the instance name and the computed range bounds is added instead.
          if(CanInfoCollector.areCanIdTypesConsistent(rxFanIncanFTs))
          {
            exportPduInstFTs.add(PduInstFTDir.create(pduInst, canFrameTrg, dir, canIdRange.getFirst(), canIdRange.getLast()));
          }
          else
          {
            addStatus(CanIfModelTransformerOperationStatus.RX_FAN_IN_STD_EXT_PDU(pduInst.getInstanceName(isAddInstanceSuffixOptionSet()), canIdRange.getFirst().toString(),canIdRange.getLast().toString()));
          }
        }
      }
    }
    return exportPduInstFTs;
  }

  /**
   * Files each PDU instance of every CAN frame triggering under itself in a map ordered by
   * DefaultPduInstanceComparator, so each key's list collects the instances filed under it;
   * non-CAN frame triggerings are skipped here and reported by the caller.
   */
  private Map<AbstractPduInstance, LinkedList<AbstractPduInstance>> getPduInstanceToFanInPduInstsMap(final Collection<Pair<IFrameTriggering, CommunicationDirectionType>> frameTrgDirs,
                                                                                                    final Set<IPdu> rxPDUs,
                                                                                                    final DatagramInstanceCollector dic)
  {
    SmartTreeMap2List<AbstractPduInstance, AbstractPduInstance> pduInstToFanInPduInstsMap = new SmartTreeMap2List<>(DefaultPduInstanceComparator.INSTANCE);
    for(Pair<IFrameTriggering, CommunicationDirectionType> frameTrgDir : frameTrgDirs)
    {
      IFrameTriggering frameTrg = frameTrgDir.getFirst();
      if(frameTrg instanceof ICanFrameTriggering)
      {
        ICanFrameTriggering canFrameTrg = (ICanFrameTriggering)frameTrg;
        CommunicationDirectionType dir = frameTrgDir.getLast();
        for(AbstractPduInstance pduInst : dic.getPduInstancesOfFrameTriggering(canFrameTrg, dir, rxPDUs))
        {
          pduInstToFanInPduInstsMap.putElem(pduInst, pduInst);
        }
      }
    }
    // Copies the result into a LinkedHashMap, which keeps the iteration order of the source map.
    return new LinkedHashMap<>(pduInstToFanInPduInstsMap);
  }

  /**
   * Collects the frame instance of each PDU instance and hands them to getCanFTsOfFrameInsts,
   * which casts each frame triggering to the CAN type.
   */
  private Collection<ICanFrameTriggering> getCanFTsOfPduInstances(final Collection<AbstractPduInstance> pduInsts)
  {
    LinkedList<AbstractFrameInstance> frmInsts = new LinkedList<>();
    for(AbstractPduInstance pduInst : pduInsts)
    {
      frmInsts.add(pduInst.getFrameInstance());
    }
    return getCanFTsOfFrameInsts(frmInsts);
  }

  /**
   * Exports the HOHs for one Can controller of an ECU Instance and returns a Map that contains all HOHs and their corresponding buffer configs
   * @param ecuInstance The ECU Instance for which the HOHs must be exported
   * @param canCluster One of the ECU Instance's CAN clusters; it must contain the Can controller
   * @return  LinkedHashMap that contains all HOHs and their corresponding buffer configs
   */
  private LinkedHashMap<CanHohInfo, DCtxt> exportHOHs(IEcuInstance ecuInstance, ISystem sys, IAbstractCanCluster canCluster, final ICanCommunicationController ctrl, final CanIfTransformerCtxt ctxt, final DCtxt ctrlConfig)
  {
    // The same map first holds HOH containers and then, for OUT entries, the buffer config that
    // replaces them, so callers see HRHs for Rx and buffers for Tx.
    LinkedHashMap<CanHohInfo, DCtxt> hrhsAndBufCfgs = new LinkedHashMap<>();
    for(CanHohInfo hohInfo : CanInfoCollector.getCanHohInfos(ecuInstance, sys, canCluster, ctrl))
    {
      // getHohList picks the HRH or HTH list for this entry; exportHOH has to run before
      // exportBufferConfig, because the buffer step reads the HOH back from the map and uses its
      // name.
      exportHOH(hohInfo, hohInfo.getHohList(ctxt.hrhList, ctxt.hthList), ctrlConfig, hrhsAndBufCfgs, ctxt);
      if(hohInfo.getDirection() == CommunicationDirectionType.OUT)
      {
        exportBufferConfig(hohInfo, ctxt.bufferCfgList, hrhsAndBufCfgs);
      }
    }
    return hrhsAndBufCfgs;
  }

  /**
   * Names the buffer after its HTH, points it at that HTH through a one-entry reference list and
   * then overwrites the map entry, so a later Tx PDU lookup lands on the buffer, not the HTH.
   */
  private void exportBufferConfig(final CanHohInfo canHohInfo, final DCtxt bufferCfgList, final LinkedHashMap<CanHohInfo, DCtxt> hrhsAndBufCfgs)
  {
    DCtxt hohDCtxt = hrhsAndBufCfgs.get(canHohInfo);
    String bufCfgName = hohDCtxt.getName();
    DCtxt bufCfg = bufferCfgList.ctr.nsAddCtr("IDENTIFIABLE", bufCfgName);
    DCtxt refs = bufCfg.ctr.nsAddLst(null, "CanIfBufferHthRef");
    refs.ref.nsAddRef("REFERENCE", null, hohDCtxt);
    hrhsAndBufCfgs.put(canHohInfo, bufCfg);
  }

  private void exportHOH(final CanHohInfo canHohInfo,
                         final DCtxt hohList,
                         final DCtxt ctrlConfig,
                         final LinkedHashMap<CanHohInfo, DCtxt> hrhsAndBufCfgs,
                         final CanIfTransformerCtxt ctxt)
  {
    // HOH names are made unique per controller by appending the controller container name, for
    // example info name X on controller Ctrl0 gives X_Ctrl0.
    String hohName = canHohInfo.getName() + "_" + ctrlConfig.getName();
    String hohType = canHohInfo.getHohType();

    DCtxt hoh = hohList.ctr.nsAddCtr("IDENTIFIABLE", hohName);
    // The HOH type is spliced into the parameter names, so if getHohType yields Hrh the names
    // become CanIfHrhCanCtrlIdRef and CanIfHrhIdSymRef.
    hoh.ref.nsAddRef("REFERENCE", "CanIf" + hohType + "CanCtrlIdRef", ctrlConfig);
    // Symbolic reference to the Can driver object with the same name under the CanConfigSet path.
    RefHelper.addRefWithValue(hoh, "CanIf" + hohType + "IdSymRef", getCanHohRef(hohName, ctxt));

    hrhsAndBufCfgs.put(canHohInfo, hoh);
  }

  /**
   * Assumes the Can driver holds a controller with the same mangled name directly under its config
   * set.
   */
  private String getCanCtrlRef(final String controllerName)
  {
    return RefHelper.getConfigPath("Can", getOptionsMap()) + "/CanConfigSet/" + controllerName;
  }

  private String getCanHohRef(final String hohName, final CanIfTransformerCtxt ctxt)
  {
    return ctxt.getCanHohConfigRef(getOptionsMap()) + "/" + hohName;
  }

  /**
   * Searches every NM config and cluster for NM nodes that belong to this CAN cluster and
   * controller, comparing by identity; if several CAN NM nodes match, the last valid bound found
   * wins, and a bound stays null when no node supplies a valid one.
   */
  private Pair<Long, Long> getMinMaxCanIdRangeFromNmConfig(final ISystem sys, final IAbstractCanCluster canCluster, final ICanCommunicationController ctrl)
  {
    Long lowerCanId = null;
    Long upperCanId = null;
    for(INmConfig nmCfg : SystemModelAdaptor.getNmConfigsOfSystem(sys))
    {
      for (INmCluster nmClst : nmCfg.getNmClusters().values())
      {
        if (nmClst.getCommunicationCluster() == canCluster)
        {
          for (INmNode nmNode : nmClst.getNmNodes().values())
          {
            if (nmNode.getController() == ctrl && nmNode instanceof ICanNmNode)
            {
              ICanNmNode canNmNode = (ICanNmNode)nmNode;
              ICanNmRangeConfig rangeCfg = canNmNode.getNmRangeConfig();
              if(rangeCfg != null)
              {
                if (rangeCfg.isLowerCanIdValid())
                {
                  lowerCanId = rangeCfg.getLowerCanId();
                }
                if (rangeCfg.isUpperCanIdValid())
                {
                  upperCanId = rangeCfg.getUpperCanId();
                }
              }
            }
          }
        }
      }
    }
    return new Pair<>(lowerCanId, upperCanId);
  }

  /**
   * Configured bounds take precedence and PDU-derived bounds only fill nulls; for example config
   * 0x500 to 0x5FF with PDU range 0x4F0 to 0x580 raises a range-exceeded status because 0x4F0 is
   * below 0x500, and the result stays 0x500 to 0x5FF.
   */
  private Pair<Long, Long> getMinMaxRxCanNmIdRange(final Pair<Long, Long> minMaxCanIdFromRxNmPdu, final Pair<Long, Long> minMaxCanIdFromNmConfig, final APIOperationStatus status)
  {
    Long lowerCanId = minMaxCanIdFromNmConfig.getFirst();
    Long upperCanId = minMaxCanIdFromNmConfig.getLast();
    Long lowerCanIdFromRxNmPdu = minMaxCanIdFromRxNmPdu.getFirst();
    Long upperCanIdFromRxNmPdu = minMaxCanIdFromRxNmPdu.getLast();

    // Because && binds tighter than ||, this reads as two separate checks: a PDU lower bound below
    // the configured lower, or a PDU upper bound above the configured upper; a null on either side
    // disables that check.
    if (lowerCanId != null && lowerCanIdFromRxNmPdu != null && lowerCanIdFromRxNmPdu < lowerCanId ||
        upperCanId != null && upperCanIdFromRxNmPdu != null && upperCanIdFromRxNmPdu > upperCanId)
    {
      status.addStatus(CanIfModelTransformerOperationStatus.RANGE_EXCEEDED_NODES(lowerCanIdFromRxNmPdu + ":" + upperCanIdFromRxNmPdu, lowerCanId + ":" + upperCanId));
    }
    if(lowerCanId == null)
    {
      lowerCanId = lowerCanIdFromRxNmPdu;
    }
    if(upperCanId == null)
    {
      upperCanId = upperCanIdFromRxNmPdu;
    }

    return new Pair<>(lowerCanId, upperCanId);
  }

  /**
   * Gathers the frame instances of all frame triggerings, keeps CAN frame instances whose frame
   * maps at least one NM PDU, groups them by physical channel and requires consistent ID types
   * within each group; with no NM frames there are no groups and the result is true.
   */
  private boolean areCanNmIdAddressingModesConsistent(final Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs, final DatagramInstanceCollector dic)
  {
    boolean ret = true;
    Collection<AbstractFrameInstance> frmInsts = new LinkedList<>();
    for(Pair<IFrameTriggering, CommunicationDirectionType> ftDir : ftDirs)
    {
      frmInsts.addAll(dic.getFrameInstancesOfFrameTriggering(ftDir.getFirst(), ftDir.getLast()));
    }

    AbstractInstanceFilter<AbstractFrameInstance> retainCanNmFrameInsts = new AbstractInstanceFilter<AbstractFrameInstance>()
    {
      @Override
      public boolean retainInst(final AbstractFrameInstance inst)
      {
        return inst instanceof CanFrameInstance && containsNmPdu(inst.getFrame());
      }

      // Scans the frame's PDU mappings and stops at the first NM PDU.
      private boolean containsNmPdu(final IFrame frm)
      {
        for (IPduToFrameMapping p2f : frm.getPduToFrameMappings().values())
        {
          if (p2f.getPdu() instanceof INmPdu)
          {
            return true;
          }
        }
        return false;
      }
    };

    for (Collection<AbstractFrameInstance> frmInstsGrped :
      AbstractInstanceGrouper.group(new AbstractInstanceGrouper<IPhysicalChannel, AbstractFrameInstance>()
      {
        @Override
        public IPhysicalChannel getGroup(final AbstractFrameInstance inst)
        {
          // Assumes the frame triggering of a retained CAN frame instance is a CAN frame
          // triggering, so a different type would throw a ClassCastException here.
          ICanFrameTriggering canFT = (ICanFrameTriggering)inst.getFrameTriggering();
          return canFT.getPhysicalChannel();
        }
      }, AbstractInstanceFilter.apply(retainCanNmFrameInsts, frmInsts)).values())
    {
      // The first channel with mixed standard and extended IDs ends the loop, since a single
      // inconsistent group already decides the result.
      if(!CanInfoCollector.areCanIdTypesConsistent(getCanFTsOfFrameInsts(frmInstsGrped)))
      {
        ret = false;
        break;
      }
    }
    return ret;
  }

  private Collection<ICanFrameTriggering> getCanFTsOfFrameInsts(final Collection<AbstractFrameInstance> frmInsts)
  {
    LinkedList<ICanFrameTriggering> ret = new LinkedList<>();
    for(AbstractFrameInstance frmInst : frmInsts)
    {
      // Unchecked cast: every frame instance passed in must carry a CAN frame triggering or a
      // ClassCastException is thrown.
      ret.add((ICanFrameTriggering)frmInst.getFrameTriggering());
    }
    return ret;
  }

  /**
   * Combines two filters so an instance is kept only if it is not a duplicate and is an interface
   * PDU instance that is not a J1939 requestable upper-layer instance.
   */
  private AbstractInstanceFilter<AbstractPduInstance> getDuplicateAndNonIfPduFilter()
  {
    FilterPduInstanceDuplicates filterDuplicates = new FilterPduInstanceDuplicates();
    AbstractInstanceFilter<AbstractPduInstance> filterNonIf = new AbstractInstanceFilter<AbstractPduInstance>()
    {
      @Override
      public boolean retainInst(final AbstractPduInstance inst)
      {
        return PduInstanceIdentifier.isIfPduInstance(inst) && !J1939Helper.isComRequestableUpperLayerInstance(inst) ;
      }
    };
    return AbstractInstanceFilter.and(filterDuplicates, filterNonIf);
  }

  /**
   * Returns a pair of nulls when the collector has no CAN NM instances for the cluster, which
   * leaves the NM configuration as the only source of bounds.
   */
  private Pair<Long, Long> getMinMaxCanIdRangeFromRxNmPduOfCanCluster(final DatagramInstanceCollector dic, final IAbstractCanCluster clst)
  {
    Long lower = null;
    Long upper = null;
    CanNmPduInstanceAdapter.CanNmPduInstances pduInsts = dic.getCanNmPduInstancesForCluster(clst);
    if(pduInsts != null)
    {
      lower = pduInsts.m_rxLowerCanId;
      upper = pduInsts.m_rxUpperCanId;
    }
    return new Pair<>(lower, upper);
  }
}
