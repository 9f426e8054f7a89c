/*
 * Converts the FlexRay controller settings of one ECU instance from a system model into Fr module
 * configuration data. doTransform gathers the cluster and controller pairs of the ECU and stops
 * with a NOTHING_TO_IMPORT status when there are none. Otherwise it builds the
 * FrMultipleConfiguration container, whose nesting depends on the Fr module release version, and
 * adds one FrController list. exportController then fills one controller container per pair, using
 * ParameterTransformer for plain values and private helpers for values that need a lookup or a
 * conditional check. Values that are missing or cannot be mapped are reported through addStatus or
 * m_status, and the import carries on.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.FrModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ModuleSpecVersionHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.FlexRayInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;

public class FrTransformer extends AbstractV2ComTransformer {

  public FrTransformer() {
    // The constructor only hands "Fr" to the base transformer.
    super("Fr");
  }

  @Override
  public void doTransform (ISystem systemModel, IEcuInstance ecuInstance, Map<String,ModuleConfiguration> modules, Map<String,String> options, 
    DCtxt dataContext, INameMangler nameMangler) throws APIException {

    // The LinkedHashSet keeps insertion order, so controllers are written in the order the
    // collector returns them.
    LinkedHashSet<Pair<IFlexrayCluster,IFlexrayCommunicationController>> exportFlexrayClstCCs = FlexRayInfoCollector.getFlexRayClustersAndCtrsOfEcuInstance(ecuInstance, systemModel);

    // When the set is empty, no configuration containers are created at all.
    if (exportFlexrayClstCCs.isEmpty()) {
      addStatus(FrModelTransformerOperationStatus.NOTHING_TO_IMPORT());
      return;
    }

    DCtxt frMultipleConf = createFrMultipleConfig(dataContext, modules);
    // A single FrController list is created here and shared by every pair in the loop below.
    DCtxt ctrlList = frMultipleConf.ctr.nsAddCtrLst("FrController");

    for (Pair<IFlexrayCluster,IFlexrayCommunicationController> frClstCtr : exportFlexrayClstCCs)
      exportController(ctrlList, ecuInstance, frClstCtr.getFirst(), frClstCtr.getLast(), nameMangler);

  }

  /**
   * Adds a controller container named by the name mangler and writes the Fr controller parameters
   * into it. Most values are copied through ParameterTransformer, while enumerations and key slot
   * IDs go through the helpers below. The helpers report unset values with addStatus.
   */
  private void exportController (DCtxt ctrlList, IEcuInstance ecuInstance, IFlexrayCluster clst, IFlexrayCommunicationController ctrl, INameMangler nameMangler) {

    String ctrlName = nameMangler.getMangledName(ctrl);
    DCtxt ctrlDCtxt = ctrlList.ctr.nsAddCtr("IDENTIFIABLE", ctrlName);

    ParameterTransformer ptCtr = new ParameterTransformer(ctrl, ctrlDCtxt);
    // This transformer reads from the cluster but writes into the same controller container. Only
    // FrPOffsetCorrectionStart is taken from it.
    ParameterTransformer ptClst = new ParameterTransformer(clst, ctrlDCtxt);

    // Each call names the source attribute and the target parameter, and is handed m_status.
    ptCtr.setBooleanParam ("AllowHaltDueToClock","FrPAllowHaltDueToClock",m_status);
    ptCtr.setIntParam ("AllowPassiveToActive","FrPAllowPassiveToActive",m_status);
    // CHANNEL_NAMES is passed as the table of enumeration literals that the collector chooses
    // from.
    ctrlDCtxt.var.nsAddValue ("ENUMERATION","FrPChannels",FlexRayInfoCollector.getChannels(ecuInstance, ctrl, clst, CHANNEL_NAMES));
    ptCtr.setIntParam ("ClusterDriftDamping","FrPClusterDriftDamping",m_status);
    ptCtr.setIntParam ("AcceptedStartupRange","FrPdAcceptedStartupRange",m_status);
    ptCtr.setIntParam ("DecodingCorrection","FrPDecodingCorrection",m_status);
    ptCtr.setIntParam ("DelayCompensationA","FrPDelayCompensationA",m_status);
    ptCtr.setIntParam ("DelayCompensationB","FrPDelayCompensationB",m_status);
    ptCtr.setIntParam ("ListenTimeout","FrPdListenTimeout",m_status);

    // Writes FrPdMicrotick only when the duration maps to a known literal; otherwise it records a
    // status.
    exportMicrotick(ctrl, ctrlDCtxt);

    ptCtr.setBooleanParam ("ExternalSync","FrPExternalSync",m_status);
    ptCtr.setBooleanParam ("FallBackInternal","FrPFallBackInternal",m_status);
    // FrPKeySlotId is written only when the controller defines a key slot ID.
    exportKeySlotId(ctrl, ctrlDCtxt);
    ptCtr.setBooleanParam ("KeySlotOnlyEnabled","FrPKeySlotOnlyEnabled",m_status);
    ptCtr.setBooleanParam ("KeySlotUsedForStartUp","FrPKeySlotUsedForStartup",m_status);
    ptCtr.setBooleanParam ("KeySlotUsedForSync","FrPKeySlotUsedForSync",m_status);
    ptCtr.setIntParam ("LatestTX","FrPLatestTx",m_status);
    ptCtr.setIntParam ("MacroInitialOffsetA","FrPMacroInitialOffsetA",m_status);
    ptCtr.setIntParam ("MacroInitialOffsetB","FrPMacroInitialOffsetB",m_status);
    ptCtr.setIntParam ("MicroInitialOffsetA","FrPMicroInitialOffsetA",m_status);
    ptCtr.setIntParam ("MicroInitialOffsetB","FrPMicroInitialOffsetB",m_status);
    ptCtr.setIntParam ("MicroPerCycle","FrPMicroPerCycle",m_status);
    ptCtr.setBooleanParam ("NmVectorEarlyUpdate","FrPNmVectorEarlyUpdate",m_status);
    ptCtr.setIntParam ("OffsetCorrectionOut","FrPOffsetCorrectionOut",m_status);
    ptClst.setIntParam ("OffsetCorrectionStart","FrPOffsetCorrectionStart",m_status);
    ptCtr.setIntParam ("MaximumDynamicPayloadLength","FrPPayloadLengthDynMax",m_status);
    ptCtr.setIntParam ("RateCorrectionOut","FrPRateCorrectionOut",m_status);

    exportSamplesPerMicrotick(ctrl, ctrlDCtxt);

    exportSecondKeySlotId(ctrl, ctrlDCtxt);

    ptCtr.setBooleanParam ("TwoKeySlotMode","FrPTwoKeySlotMode",m_status);
    // A value is always written here, because getWakeupChannel falls back to FR_CHANNEL_A.
    ctrlDCtxt.var.nsAddValue ("ENUMERATION","FrPWakeupChannel", getWakeupChannel(clst, ecuInstance, ctrl));
    ptCtr.setIntParam ("WakeUpPattern","FrPWakeupPattern",m_status);

    // The timer container is added only when FrAbsoluteTimer has no first child. This guarantees
    // one timer without adding a second when one already exists.
    DCtxt existingFrAbsoluteTimer = ctrlDCtxt.xpath.get("FrAbsoluteTimer/*[1]");
    if (existingFrAbsoluteTimer == null) {
      DCtxt ctrList = ctrlDCtxt.ctr.nsAddCtrLst("FrAbsoluteTimer");
      ctrList.ctr.nsAddCtr("IDENTIFIABLE", "FrAbsoluteTimer");
    }
  }

  /**
   * Walks the controller's connectors on this ECU and stops at the first FlexRay connector flagged
   * as the wakeup channel. It then searches the cluster's physical channels for the one that holds
   * that connector and maps the channel ID to a name. For example, ID 1 gives FR_CHANNEL_B.
   */
  private String getWakeupChannel (IFlexrayCluster clst, IEcuInstance ecuInstance, IFlexrayCommunicationController ctrl) {

    Collection<ICommunicationConnector> connsOfCtr = Collector.getCommunicationConnectorsOfController(ecuInstance, ctrl);
    for (ICommunicationConnector conn : connsOfCtr) {
      if (conn instanceof IFlexrayCommunicationConnector && ((IFlexrayCommunicationConnector)conn).getWakeUpChannel()) {
        for (IPhysicalChannel clstPhysChn : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
          for (ICommunicationConnector connOfChn : SystemModelAdaptor.getCommConnectorsOfPhysChannel(clstPhysChn)) {
            // Reference comparison: the connector must be the very same object attached to the
            // cluster channel.
            if (conn == connOfChn) {
              int channelId = FlexRayInfoCollector.getChannelId(clstPhysChn);
              // An ID of -1 is skipped, and the search goes on with the remaining channels and
              // connectors.
              if (channelId != -1)
                return CHANNEL_NAMES[channelId];
            }
          }
        }
      } 
    }
    // No match was found, so an INVALID_VALUE status names the FR_CHANNEL_A default before it is
    // returned.
    addStatus(CommonModelTransformerOperationStatus.INVALID_VALUE("FrPWakeupChannel", CHANNEL_NAMES[0]));
    return CHANNEL_NAMES[0];
  }

  /**
   * Writes FrPSecondKeySlotId when present. When it is absent, a status is recorded only if
   * two-key-slot mode is on, and an absent mode counts as off.
   */
  private void exportSecondKeySlotId (IFlexrayCommunicationController ctrl, DCtxt ctrlDCtxt) {
    Optional<Long> optSecondKeySlotId = SystemModelAdaptor.getSecondKeySlotId(ctrl);
    if (optSecondKeySlotId.isPresent()) {
      ctrlDCtxt.var.nsAddInt("INTEGER","FrPSecondKeySlotId", optSecondKeySlotId.get());
    } else {
      Optional<Boolean> optTwoKeySlotMode = SystemModelAdaptor.getTwoKeySlotMode(ctrl);
      if (optTwoKeySlotMode.orElse(false))
        addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrPSecondKeySlotId", ctrlDCtxt.getPath()));
    }
  }

  /**
   * Maps the sample count through SAMPLE_MAP. An absent value, or one outside 1, 2 and 4 (for
   * example 3), yields null and a COULD_NOT_SET_PARAMETER status.
   */
  private void exportSamplesPerMicrotick (IFlexrayCommunicationController ctrl, DCtxt ctrlDCtxt) {
    Optional<Long> optSamplesPerMicrotick = SystemModelAdaptor.getSamplesPerMicrotick(ctrl);
    String nSamples = optSamplesPerMicrotick.isPresent() ? SAMPLE_MAP.get(optSamplesPerMicrotick.get()) : null;
    if (nSamples != null)
      ctrlDCtxt.var.nsAddValue ("ENUMERATION","FrPSamplesPerMicrotick", nSamples);
    else
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrPSamplesPerMicrotick", ctrlDCtxt.getPath()));
  }

  /**
   * All three key slot flags are read up front. A missing key slot ID is reported only when at
   * least one of them is true, and absent flags count as false.
   */
  private void exportKeySlotId (IFlexrayCommunicationController ctrl, DCtxt ctrlDCtxt) {
    Optional<Long> optKeySlotID = SystemModelAdaptor.getKeySlotID(ctrl);
    Optional<Boolean> optKeySlotUsedForStartup = SystemModelAdaptor.getKeySlotUsedForStartup(ctrl);
    Optional<Boolean> optKeySlotUsedForSync = SystemModelAdaptor.getKeySlotUsedForSync(ctrl);
    Optional<Boolean> optKeySlotOnlyEnabled = SystemModelAdaptor.getKeySlotOnlyEnabled(ctrl);
    if (optKeySlotID.isPresent())
      ctrlDCtxt.var.nsAddInt("INTEGER","FrPKeySlotId", optKeySlotID.get());
    else if (optKeySlotUsedForStartup.orElse(false) || optKeySlotUsedForSync.orElse(false) || optKeySlotOnlyEnabled.orElse(false))
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrPKeySlotId", ctrlDCtxt.getPath()));
  }

  private void exportMicrotick (IFlexrayCommunicationController ctrl, DCtxt ctrlDCtxt) {
    Optional<Double> optMicrotickDuration = SystemModelAdaptor.getMicrotickDuration(ctrl);
    String pdMicrotick = optMicrotickDuration.isPresent() ? microTicksToEnum(optMicrotickDuration.get()) : null;
    if (pdMicrotick != null)
      ctrlDCtxt.var.nsAddValue ("ENUMERATION","FrPdMicrotick", pdMicrotick);
    else
      addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrPdMicrotick", ctrlDCtxt.getPath()));
  }

  /**
   * Scales seconds by 1e10 to get tenths of a nanosecond, and rounds to absorb floating-point
   * error. For example, 2.5e-8 s becomes 250 and maps to T25NS, and 1.25e-8 s becomes 125 and maps
   * to T12_5NS. Any duration not in the map returns null.
   */
  private String microTicksToEnum (double mtdSeconds) {
    long mtdNanoSecondTenths = Math.round(mtdSeconds * 10000000000.0);
    return MICROTICK_DURATION_MAP.get(mtdNanoSecondTenths);
  }


  /**
   * Reads the Fr module release version, with VERSION_4_0_3 passed as the third argument. For
   * versions from 4.2.1 up, the FrMultipleConfiguration container is added directly to
   * dataContext.
   */
  private DCtxt createFrMultipleConfig (DCtxt dataContext, Map<String,ModuleConfiguration> modules) {
    ModuleVersion modReleaseVer = ModuleSpecVersionHelper.getModuleReleaseVersion("Fr", modules, ModuleSpecVersionHelper.VERSION_4_0_3);
    if (ModuleSpecVersionHelper.compareModuleVersions(modReleaseVer, ModuleSpecVersionHelper.VERSION_4_2_1) < 0) {
      // releases before 4.2.1 keep the multiple configuration inside a container list
      dataContext = dataContext.ctr.nsAddCtrLst("FrMultipleConfiguration");
    }
    // dataContext is either the original context or the new container list, depending on the
    // version check above.
    return dataContext.ctr.nsAddCtr("IDENTIFIABLE", "FrMultipleConfiguration");
  }

  /**
   * Index 0 is A, 1 is B and 2 is AB. Channel IDs index this array, and index 0 is the wakeup
   * fallback.
   */
  private static final String[] CHANNEL_NAMES = new String[] { "FR_CHANNEL_A", "FR_CHANNEL_B", "FR_CHANNEL_AB" };

  /**
   * Keys are samples per microtick as read from the controller.
   */
  private static final LinkedHashMap<Long,String> SAMPLE_MAP = createSampleMap();

  private static final LinkedHashMap<Long,String> createSampleMap () {
    LinkedHashMap<Long,String> ret = new LinkedHashMap<Long,String>();
    ret.put(1l, "N1SAMPLES");
    ret.put(2l, "N2SAMPLES");
    ret.put(4l, "N4SAMPLES");
    return ret;
  }

  /**
   * Keys are microtick durations in tenths of a nanosecond, matching the scaling in
   * microTicksToEnum.
   */
  private static final LinkedHashMap<Long,String> MICROTICK_DURATION_MAP = createMicrotickDurationMap();

  private static final LinkedHashMap<Long,String> createMicrotickDurationMap () {
    LinkedHashMap<Long,String> ret = new LinkedHashMap<Long,String>();
    ret.put(2000l, "T200NS");  //  200NS
    ret.put(1000l, "T100NS");  //  100NS
    ret.put( 500l, "T50NS");   //   50NS
    ret.put( 250l, "T25NS");   //   25NS
    ret.put( 125l, "T12_5NS"); //   12.5NS
    return ret;
  }

}
