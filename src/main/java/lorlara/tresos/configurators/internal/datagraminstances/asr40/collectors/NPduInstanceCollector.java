/*
 * Builds PDU instances for the N-PDUs of one ECU instance in two stages. getNPdusOfEcuInstance
 * first maps each N-PDU to the SduInstances of the ECU's FlexRay TP, FlexRay ArTp, CAN TP and LIN
 * TP connections. It also adds N-PDUs carried directly in FlexRay frames and reports CAN and LIN
 * connections that lack an SduInstance in the operation status. createInstances then takes that
 * map with one N-PDU and its containment and keeps only the SduInstances on the containing frame's
 * physical channel. From these it builds a plain NPduInstance, one shared with FrTpSduInstances,
 * or CanTp-specific instances that share one instance per RxNPdu and give each TxNPdu use a
 * distinct name.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanTpNPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.FrTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.NPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.ChannelPortInfoCollector.ChannelPortInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.SduInstanceCollector.SduInfo;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.instancefilter.asr40.DefaultPduInstanceComparator;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2List;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraycommunication.IFlexrayFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayArTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.IFlexrayTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ILinTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ITpConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BiFunction;

public class NPduInstanceCollector {

  /**
   * In the plain and FrTp cases the result holds exactly one instance. In the CAN case it can be
   * empty when nPdu is neither the Rx nor the Tx N-PDU of any matching CanTpSduInstance. The
   * SduInstances in the map are changed as a side effect: FrTp ones get the new NPduInstance
   * added, and CanTp ones get theirs set.
   */
  public static LinkedHashSet<PduInstance> createInstances(LinkedHashMap<INPdu, LinkedList<SduInstance>> nPdusOfEcuInstance,
      INPdu nPdu, AbstractContainment containment, INameMangler nameMangler) {
    LinkedHashSet<PduInstance> pduInstances = new LinkedHashSet<>();
    // A null containment yields an empty list, so the first branch is taken and
    // containment.getFrameInstance() below is never called on null.
    List<SduInstance> sduInstancesOfFrameInstanceAndNPdu =
        containment != null ? getSduInstancesOfFrameInstanceAndNPdu(containment.getFrameInstance(), nPdu, nPdusOfEcuInstance)
            : Collections.<SduInstance> emptyList();


    if (sduInstancesOfFrameInstanceAndNPdu.isEmpty()) {
      pduInstances.add(new NPduInstance(containment, nPdu, nameMangler));
    } else if (containment.getFrameInstance() instanceof CanFrameInstance) {
      // The raw cast relies on every SduInstance found on a CAN frame's channel being a
      // CanTpSduInstance, because the loop in createCanTpNPduInstances treats each element as one.
      pduInstances.addAll(createCanTpNPduInstances(nPdu, containment, nameMangler,
          (LinkedList) sduInstancesOfFrameInstanceAndNPdu));
    } else {
      // One NPduInstance serves all SduInstances of this N-PDU on the channel. Only
      // FrTpSduInstances are linked to it; other SduInstance kinds are left untouched.
      NPduInstance pduInstForNPdu = new NPduInstance(containment, nPdu, nameMangler);
      pduInstances.add(pduInstForNPdu);
      for (SduInstance sduInstanceOfNPdu : sduInstancesOfFrameInstanceAndNPdu) {
        if (sduInstanceOfNPdu instanceof FrTpSduInstance) {
          ((FrTpSduInstance) sduInstanceOfNPdu).addNPduInstance(pduInstForNPdu);
        }
      }
    }
    return pduInstances;
  }

  /**
   * Merges five per-source maps into one map from N-PDU to SduInstance list. The CAN part takes
   * its connections from sduInfo's exported CanTp channels, not from ecuInst or sysCfg.
   */
  public static LinkedHashMap<INPdu, LinkedList<SduInstance>> getNPdusOfEcuInstance(IEcuInstance ecuInst, ISystem sysCfg,
      SduInfo sduInfo, ChannelPortInfo cpi, APIOperationStatus status) {

    SmartMap2List<INPdu, SduInstance> tmp = new SmartMap2List<>();

    tmp.putAll(getFlexrayTpNPdusOfEcuInstance(ecuInst, sysCfg, sduInfo, cpi));

    // The ArTp result is kept in a variable because its emptiness later decides how N-PDUs of
    // plain FlexRay frames are filtered.
    SmartMap2List<INPdu, SduInstance> frArNPduInstances = getFlexrayArTpNPdusOfEcuInstance(ecuInst, sysCfg, sduInfo, cpi);
    tmp.putAll(frArNPduInstances);
    tmp.putAll(getCanNPdusOfEcuInstance(sduInfo, cpi, status));

    tmp.putAll(getLinNPdusOfEcuInstance(ecuInst, sysCfg, sduInfo, cpi, status));

    // we are in AUDI mode when the FlexrayArTpConnections of this ECU yield NPdus
    boolean isAUDIMode = !frArNPduInstances.isEmpty();
    // Must run after the ArTp lookup, since it depends on the flag derived from that result.
    tmp.putAll(getFrNPdusOfEcuInstanceWithoutTpChannel(ecuInst, sysCfg, isAUDIMode, cpi));

    // Copies the merged SmartMap2List into a LinkedHashMap, the type that createInstances expects.
    return new LinkedHashMap<>(tmp);
  }

  /**
   * A connection without an SduInstance contributes no N-PDUs. It is reported as
   * TP_CONNECTION_WITHOUT_SDU, labelled "LinTpConnection", with its configuration path.
   */
  private static SmartMap2List<INPdu, SduInstance> getLinNPdusOfEcuInstance(IEcuInstance ecuInst,
      ISystem sysCfg, SduInfo sduInfo, ChannelPortInfo cpi, APIOperationStatus status) {
    SmartMap2List<INPdu, SduInstance> ret = new SmartMap2List<>();
    LinkedHashSet<ILinTpConnection> linTpConnections = TpInfoCollector.getLinTpConnectionsOfEcuInstance(ecuInst, sysCfg);
    for (ILinTpConnection linTpConnection : linTpConnections) {
      SduInstance sduInst = sduInfo.getSduInstanceOfConnection(linTpConnection);
      if (sduInst != null) {
        for (INPdu npdu : TpInfoCollector.getNPdusOfTpConnection(linTpConnection, cpi)) {
          ret.putElem(npdu, sduInst);
        }
      } else {
        status.addStatus(CommonModelTransformerOperationStatus.TP_CONNECTION_WITHOUT_SDU("LinTpConnection",
            getTpConnectionPath(linTpConnection, linTpConnection.getLinTpConfig())));
      }
    }
    return ret;
  }

  /**
   * Builds the path used in status messages: the getASPath result for the TP configuration, joined
   * by "/" to the connection name. For example, "/Sys/Cfg" and "Conn1" give "/Sys/Cfg/Conn1".
   */
  private static String getTpConnectionPath(ITpConnection tpConn, ITpConfig tpConfig) {
    return String.join("/", SystemModelAdaptor.getASPath(tpConfig), getTpConnectionName(tpConn));
  }

  /**
   * Falls back to "unknown" when the connection has no ident or its short name is not valid, so a
   * path can still be built.
   */
  private static String getTpConnectionName(ITpConnection tpConn) {
    String tpConnectionName = "unknown";
    ITpConnectionIdent ident = tpConn.getIdent();
    if (ident != null && ident.isShortNameValid()) {
      tpConnectionName = ident.getShortName();
    }
    return tpConnectionName;
  }

  /**
   * A FlexRay TP connection may yield both a direct and a reversed SduInstance, and both are
   * attached to each of its N-PDUs.
   */
  private static SmartMap2List<INPdu, SduInstance> getFlexrayTpNPdusOfEcuInstance(IEcuInstance ecuInst, ISystem sysCfg,
      SduInfo sduInfo, ChannelPortInfo cpi) {
    LinkedHashSet<IFlexrayTpConnection> frTpConnections = TpInfoCollector.getFrTpConnectionsOfEcuInstance(ecuInst, sysCfg);
    return getNPduToSduInstanceMap(frTpConnections, sduInfo, cpi,
        (conn, sduInf) -> sduInf.getSduInstanceOfConnection((IFlexrayTpConnection) conn),
        (conn, sduInf) -> sduInf.getReversedSduInstanceOfConnection((IFlexrayTpConnection) conn));
  }

  /**
   * Same lookup as for FlexRay TP, but for ArTp connections. The cast inside each getter must
   * match the connection type collected here.
   */
  private static SmartMap2List<INPdu, SduInstance> getFlexrayArTpNPdusOfEcuInstance(IEcuInstance ecuInst, ISystem sysCfg,
      SduInfo sduInfo, ChannelPortInfo cpi) {
    LinkedHashSet<IFlexrayArTpConnection> frArTpConnections = TpInfoCollector.getFrArTpConnectionsOfEcuInstance(ecuInst, sysCfg);
    return getNPduToSduInstanceMap(frArTpConnections, sduInfo, cpi,
        (conn, sduInf) -> sduInf.getSduInstanceOfConnection((IFlexrayArTpConnection) conn),
        (conn, sduInf) -> sduInf.getReversedSduInstanceOfConnection((IFlexrayArTpConnection) conn));
  }

  /**
   * The two getters supply the direct and reversed SduInstance for each connection. A connection
   * for which both return null adds nothing, and unlike the CAN and LIN helpers nothing is
   * reported for it. putElem is called once per non-null SduInstance for each N-PDU of the
   * connection.
   */
  private static SmartMap2List<INPdu, SduInstance> getNPduToSduInstanceMap(Collection<? extends ITpConnection> tpConns,
      SduInfo sduInfo, ChannelPortInfo cpi,
      BiFunction<ITpConnection, SduInfo, SduInstance> directSduGetter,
      BiFunction<ITpConnection, SduInfo, SduInstance> reverseSduGetter) {
    SmartMap2List<INPdu, SduInstance> ret = new SmartMap2List<>();
    for (ITpConnection tpConn : tpConns) {
      SduInstance sduInst = directSduGetter.apply(tpConn, sduInfo);
      // Both lookups happen once per connection, outside the N-PDU loop, because they do not
      // depend on the N-PDU.
      SduInstance revSduInst = reverseSduGetter.apply(tpConn, sduInfo);
      for (INPdu nPduOfConn : TpInfoCollector.getNPdusOfTpConnection(tpConn, cpi)) {
        if (sduInst != null) {
          ret.putElem(nPduOfConn, sduInst);
        }
        if (revSduInst != null) {
          ret.putElem(nPduOfConn, revSduInst);
        }
      }
    }
    return ret;
  }

  /**
   * Each qualifying N-PDU is put with a null value instead of an SduInstance. Non-FlexRay
   * triggerings and triggerings without a frame are skipped, and the direction in each pair is not
   * used.
   */
  private static SmartMap2List<INPdu, SduInstance> getFrNPdusOfEcuInstanceWithoutTpChannel(IEcuInstance ecuInst,
      ISystem sysCfg, boolean isAUDIMode, ChannelPortInfo cpi) {
    SmartMap2List<INPdu, SduInstance> ret = new SmartMap2List<>();

    Collection<Pair<IFrameTriggering, CommunicationDirectionType>> ftDirs =
        FrameTriggeringCollector.getFrameTriggeringsOfECUInstance(ecuInst, sysCfg);
    for (Pair<IFrameTriggering, CommunicationDirectionType> ftDir : ftDirs) {
      IFrameTriggering ft = ftDir.getFirst();
      if (ft instanceof IFlexrayFrameTriggering) {
        IFrame frame = ft.getFrame();

        if (frame != null) {
          Collection<IPdu> pdus = Collector.getPdusOfFrame(frame);
          for (IPdu pdu : pdus) {
            // Other PDU kinds in the frame are ignored. The check uses this triggering's physical
            // channel, so the same N-PDU can pass on one channel and fail on another.
            if ((pdu instanceof INPdu) && isNPduRequiredOnPhysChannel((INPdu) pdu, isAUDIMode, cpi, ft.getPhysicalChannel())) {
              ret.put((INPdu) pdu, null);
            }
          }
        }
      }
    }
    return ret;
  }

  /**
   * With the flag false, every N-PDU passes. With it true, which happens when the ArTp map was
   * non-empty, an N-PDU is kept only if cpi lists it among the Rx or Tx PDUs of chn.
   */
  private static boolean isNPduRequiredOnPhysChannel(INPdu nPdu, boolean isAUDIMode, ChannelPortInfo cpi,
      IPhysicalChannel chn) {
    return !isAUDIMode || cpi.getRxPdusOfChannel(chn).contains(nPdu) || cpi.getTxPdusOfChannel(chn).contains(nPdu);
  }

  /**
   * Each connection without an SduInstance adds no N-PDUs and is reported as
   * TP_CONNECTION_WITHOUT_SDU, labelled "CanTpConnection".
   */
  private static SmartMap2List<INPdu, SduInstance> getCanNPdusOfEcuInstance(SduInfo sduInfo,
      ChannelPortInfo cpi, APIOperationStatus status) {
    SmartMap2List<INPdu, SduInstance> ret = new SmartMap2List<>();
    LinkedHashMap<ICanTpChannel, LinkedHashSet<ICanTpConnection>> canTpChnsAndConns = sduInfo.getCanTpChannelConnectionsToExport();
    for (LinkedHashSet<ICanTpConnection> tpConns : canTpChnsAndConns.values()) {
      for (ICanTpConnection tpConn : tpConns) {
        SduInstance sduInst = sduInfo.getSduInstanceOfConnection(tpConn);
        if (sduInst != null) {
          for (INPdu nPdu : TpInfoCollector.getNPdusOfTpConnection(tpConn, cpi)) {
            ret.putElem(nPdu, sduInst);
          }
        } else {
          status.addStatus(CommonModelTransformerOperationStatus.TP_CONNECTION_WITHOUT_SDU("CanTpConnection",
              getTpConnectionPath(tpConn, tpConn.getCanTpConfig())));
        }
      }
    }
    return ret;
  }

  /**
   * Each CanTpSduInstance gets setNPduInstance with the instance created or reused for it. One
   * whose Rx and Tx N-PDUs both differ from nPdu is skipped and gets none. The shared Rx instance
   * appears once in the result, because adding the same object to a LinkedHashSet again leaves the
   * set unchanged.
   */
  private static LinkedHashSet<PduInstance> createCanTpNPduInstances(INPdu nPdu, AbstractContainment containment,
      INameMangler nameMangler, LinkedList<CanTpSduInstance> sduInstancesOfFrameInstanceAndNPdu) {
    LinkedHashSet<PduInstance> pduInstances = new LinkedHashSet<>();
    // Holds the first Rx instance created, so that later CanTpSduInstances with the same RxNPdu
    // reuse it.
    CanTpNPduInstance pduInstForRxNPdu = null;

    for (CanTpSduInstance canTpSduInstanceOfNPdu : sduInstancesOfFrameInstanceAndNPdu) {

      /*
       * The same RxNPdu may be configured in several CanTpSduInstances. Only one CanTpNPduInstance is created for it;
       * pduInstForRxNPdu holds that instance and is reused for the following CanTpSduInstances.
       * 
       * For TxNPdus a separate CanTpNPduInstance is created per CanTpSduInstance.
       */

      CanTpNPduInstance pduInstForNPdu = null;
      // The Rx check comes first, so if nPdu is both the Rx and the Tx N-PDU of one SduInstance it
      // is handled as Rx, with an empty suffix.
      if (canTpSduInstanceOfNPdu.getRxNPdu() == nPdu) {
        if (pduInstForRxNPdu == null) {
          pduInstForNPdu = new CanTpNPduInstance(canTpSduInstanceOfNPdu, containment, nPdu, "", nameMangler);
          pduInstForRxNPdu = pduInstForNPdu;
        } else {
          pduInstForNPdu = pduInstForRxNPdu;
        }
      } else if (canTpSduInstanceOfNPdu.getTxNPdu() == nPdu) {
        // The suffix is computed over every SduInstance on the list, so instances sharing this
        // TxNPdu get different names.
        pduInstForNPdu = new CanTpNPduInstance(canTpSduInstanceOfNPdu, containment, nPdu,
            getInstanceSuffixPrefix(canTpSduInstanceOfNPdu, nPdu, sduInstancesOfFrameInstanceAndNPdu), nameMangler);
      }
      if (pduInstForNPdu != null) {
        pduInstances.add(pduInstForNPdu);
        canTpSduInstanceOfNPdu.setNPduInstance(pduInstForNPdu);
      }
    }
    return pduInstances;
  }

  private static String getInstanceSuffixPrefix(CanTpSduInstance sduInstance,
      INPdu pdu, Collection<CanTpSduInstance> allSduInstancesOfNPduAndFrameInstance) {
    /*
     * Several CanTpSduInstances may share the same TxNPdu, so each one needs a distinct PduInstance name. If the
     * TxNPdu is used both as DataPdu and as FlowControlPdu, the data instance gets the type suffix "D". If there are
     * more than 2 instances, or more than one of a kind, the name of the CanTpSduInstance is appended as well.
     */
    TreeSet<CanTpSduInstance> uniqueSduInstances = new TreeSet<>(DefaultPduInstanceComparator.INSTANCE);
    // The counts run over this set, so SduInstances that the comparator treats as equal are
    // counted once. Any SduInstance using pdu as its TxNPdu without it being its connection's data
    // PDU is counted as flow control.
    uniqueSduInstances.addAll(allSduInstancesOfNPduAndFrameInstance);
    int usedAsDataPdu = 0;
    int usedAsFcPdu = 0;
    String txNPduSuffix = "";
    for (CanTpSduInstance sduInstOfAll : uniqueSduInstances) {
      if (sduInstOfAll.getTxNPdu() == pdu) {
        if (sduInstOfAll.getCanTpConnection().getDataPdu() == pdu) {
          usedAsDataPdu++;
        } else {
          usedAsFcPdu++;
        }
      }
    }
    String typeSuffix = "";
    // "D" goes only to the data use, and only when the same TxNPdu is also counted as flow
    // control. With a single kind of use, no type suffix is needed.
    if (sduInstance.getCanTpConnection().getDataPdu() == pdu && (usedAsDataPdu >= 1 && usedAsFcPdu >= 1)) {
      typeSuffix = "D";
    }
    String typeSduInstanceSeparator = typeSuffix.isEmpty()
        ? ""
        : "_";

    // With one data use and one flow-control use, the data instance gets "D" and the other gets
    // "". With two data uses and no flow-control use, both the type suffix and the separator are
    // empty, so the suffix is the SduInstance name alone. With two data uses and one flow-control
    // use, the data instances get "D_" plus their name and the flow-control instance gets its name
    // only.
    if ((usedAsDataPdu + usedAsFcPdu) <= 2 && usedAsDataPdu <= 1 && usedAsFcPdu <= 1) {
      txNPduSuffix = typeSuffix;
    } else {
      txNPduSuffix = typeSuffix + typeSduInstanceSeparator + sduInstance.getInstanceName(true);
    }
    return txNPduSuffix;
  }

  /**
   * Returns a new list. It is empty when fi is null, when the map has no entry for nPdu, or when
   * the frame triggering has no physical channel.
   */
  private static LinkedList<SduInstance>
      getSduInstancesOfFrameInstanceAndNPdu(AbstractFrameInstance fi, INPdu nPdu,
          LinkedHashMap<INPdu, LinkedList<SduInstance>> nPdusOfEcuInstance) {
    LinkedList<SduInstance> sduInstancesOfFrameInstanceAndNPdu = new LinkedList<>();

    LinkedList<SduInstance> sduInstancesOfNPdu = nPdusOfEcuInstance.get(nPdu);
    IPhysicalChannel ch = fi != null
        ? fi.getFrameTriggering().getPhysicalChannel()
        : null;
    if (sduInstancesOfNPdu != null && ch != null) {
      // keep only the SduInstances on the physical channel of the frame instance
      for (SduInstance sduInstanceOfNPdu : sduInstancesOfNPdu) {
        // Channels are compared by reference, so an SduInstance matches only when it holds the
        // very channel object of the frame triggering.
        if (sduInstanceOfNPdu.getPhysicalChannel() == fi.getFrameTriggering().getPhysicalChannel()) {
          sduInstancesOfFrameInstanceAndNPdu.add(sduInstanceOfNPdu);
        }
      }
    }

    return sduInstancesOfFrameInstanceAndNPdu;
  }

}
