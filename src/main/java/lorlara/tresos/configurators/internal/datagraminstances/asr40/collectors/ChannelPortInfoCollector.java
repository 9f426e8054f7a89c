/*
 * Builds, for one ECU instance of a system model, a per-physical-channel index of the signals and
 * signal groups it receives and sends, its PDUs with their triggerings, PDUs it routes as a
 * gateway (with their largest PduMaxLength), and payload PDUs of its secured PDUs.
 * getChannelPortInfo creates a ChannelPortInfo, whose constructor does all collecting up front. It
 * walks each communication cluster of the ECU, each channel of the cluster, and the ECU's
 * connector ports on that channel, and stores one PortInfo per channel. The public query methods
 * only read that stored PortInfo, or an empty one for channels that were not collected.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GatewayInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SecOCHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPduPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommConnectorPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ChannelPortInfoCollector {

  /**
   * Keeps ports the ECU receives on that are signal ports; getSigsAndSigGroupsOfChn uses it with
   * the TX filter below to split signals by direction.
   */
  private static final AbstractInstanceFilter<ICommConnectorPort> RX_SIGNAL_PORT_FILTER =
      new AbstractInstanceFilter<ICommConnectorPort>() {
        @Override
        public boolean retainInst(ICommConnectorPort inst) {
          return inst.getCommunicationDirection() == CommunicationDirectionType.IN
              && inst instanceof IISignalPort;
        }
      };

  private static final AbstractInstanceFilter<ICommConnectorPort> TX_SIGNAL_PORT_FILTER =
      new AbstractInstanceFilter<ICommConnectorPort>() {
        @Override
        public boolean retainInst(ICommConnectorPort inst) {
          return inst.getCommunicationDirection() == CommunicationDirectionType.OUT
              && inst instanceof IISignalPort;
        }
      };

  /**
   * Delegates to SecOCHelper.isCryptoPdu; getPayloadPdusOfCryptographicPdusOfChannel casts every
   * PDU this filter keeps to ISecuredIPdu.
   */
  private static final AbstractInstanceFilter<IPdu> CRYPTO_PDU_FILTER =
      new AbstractInstanceFilter<IPdu>() {
        @Override
        public boolean retainInst(IPdu inst) {
          return SecOCHelper.isCryptoPdu(inst);
        }
      };

  /**
   * Per-channel snapshot for one ECU, filled completely in the private constructor; there are no
   * methods that change it afterwards.
   */
  public static class ChannelPortInfo {

    private static class PortInfo {
      private final Set<IIdentifiable> m_rxSigsAndSigGroups;
      private final Set<IIdentifiable> m_txSigsAndSigGroups;
      /**
       * Maps each PDU to its triggerings; after the constructor it also holds the gateway source
       * triggerings (rx) or gateway target triggerings (tx).
       */
      private final Map<IPdu, Set<IPduTriggering>> m_rxPdus;
      private final Map<IPdu, Set<IPduTriggering>> m_txPdus;
      /**
       * Gateway PDUs kept apart from m_rxPdus so getPduMappingPduMaxLengthForPduAndDirOnChannel
       * can still reach the max length stored with each triggering.
       */
      private final Map<IPdu, Set<GatewayPduInfo>> m_rxPdusGwSource;
      private final Map<IPdu, Set<GatewayPduInfo>> m_txPdusGwTarget;
      /**
       * Only payload PDUs that are themselves in the same direction's PDU set of the channel are
       * listed here.
       */
      private final Set<IPdu> m_rxPayloadPdusOfCryptoPDUs;
      private final Set<IPdu> m_txPayloadPdusOfCryptoPdus;

      private PortInfo(
          Set<IIdentifiable> rxSigsAndSigGroups,
          Set<IIdentifiable> txSigsAndSigGroups,
          LinkedHashMap<IPdu, Set<IPduTriggering>> rxPdus,
          LinkedHashMap<IPdu, Set<IPduTriggering>> txPdus,
          LinkedHashMap<IPdu, Set<GatewayPduInfo>> rxPdusGwSource,
          LinkedHashMap<IPdu, Set<GatewayPduInfo>> txPdusGwTarget,
          Set<IPdu> rxPayloadPdusOfCryptoPDUs,
          Set<IPdu> txPayloadPdusOfCryptoPDUs) {
        this.m_rxSigsAndSigGroups = rxSigsAndSigGroups;
        this.m_txSigsAndSigGroups = txSigsAndSigGroups;
        // gateway PDU triggerings are merged into the rx- and tx PDU maps
        this.m_rxPdus = mergeMaps(rxPdus, rxPdusGwSource);
        this.m_txPdus = mergeMaps(txPdus, txPdusGwTarget);
        this.m_rxPdusGwSource = rxPdusGwSource;
        this.m_txPdusGwTarget = txPdusGwTarget;
        this.m_rxPayloadPdusOfCryptoPDUs = rxPayloadPdusOfCryptoPDUs;
        this.m_txPayloadPdusOfCryptoPdus = txPayloadPdusOfCryptoPDUs;
      }

      /**
       * Used only for EMPTY_PORT_INFO; every collection is an immutable empty one, so nothing may
       * be added to it.
       */
      private PortInfo() {
        this.m_rxSigsAndSigGroups = Collections.emptySet();
        this.m_txSigsAndSigGroups = Collections.emptySet();
        this.m_rxPdus = Collections.emptyMap();
        this.m_txPdus = Collections.emptyMap();
        this.m_rxPdusGwSource = Collections.emptyMap();
        this.m_txPdusGwTarget = Collections.emptyMap();
        this.m_rxPayloadPdusOfCryptoPDUs = Collections.emptySet();
        this.m_txPayloadPdusOfCryptoPdus = Collections.emptySet();
      }

      /**
       * For each gateway PDU, the triggerings are pulled out of its GatewayPduInfos into a new set
       * and either added to the PDU's existing set or stored as a new entry; duplicates collapse.
       * Example: first {P1:{t1}}, second {P1:{info(t1)}, P2:{info(t2)}} gives {P1:{t1}, P2:{t2}}.
       */
      private LinkedHashMap<IPdu, Set<IPduTriggering>> mergeMaps(
          LinkedHashMap<IPdu, Set<IPduTriggering>> first,
          LinkedHashMap<IPdu, Set<GatewayPduInfo>> second) {
        LinkedHashMap<IPdu, Set<IPduTriggering>> ret = first;
        for (IPdu pdu : second.keySet()) {
          Set<IPduTriggering> gwPduTriggerings =
              new LinkedHashSet<IPduTriggering>(
                  second.get(pdu).stream()
                      .map(gwpi -> gwpi.pduTriggering)
                      .collect(Collectors.toList()));
          if (ret.containsKey(pdu)) {
            // The existing set was created by addToPduToTrgMap as a LinkedHashSet, so it accepts
            // additions.
            ret.get(pdu).addAll(gwPduTriggerings);
          } else {
            ret.put(pdu, gwPduTriggerings);
          }
        }
        return ret;
      }
    }

    /**
     * Pairs a gateway-side triggering with the largest PduMaxLength of the gateway mappings it
     * came from. equals is not overridden, so sets hold two instances with the same triggering as
     * separate members.
     */
    private static class GatewayPduInfo {
      public final Optional<Long> maxLength;
      public final IPduTriggering pduTriggering;

      public GatewayPduInfo(Optional<Long> maxLength, IPduTriggering pduTriggering) {
        this.maxLength = maxLength;
        this.pduTriggering = pduTriggering;
      }
    }

    /**
     * Shared fallback that getPortInfo returns, so queries on an unknown channel give empty
     * results instead of failing on null.
     */
    private static final PortInfo EMPTY_PORT_INFO = new PortInfo();

    /**
     * Insertion order follows cluster and channel order; a channel reached through two clusters is
     * recomputed and the later put replaces the earlier entry.
     */
    private final LinkedHashMap<IPhysicalChannel, PortInfo> m_portInfo =
        new LinkedHashMap<IPhysicalChannel, ChannelPortInfo.PortInfo>();

    private ChannelPortInfo(IEcuInstance ecu, ISystem system) {

      for (ICommunicationCluster clst : Collector.getCommunicationClustersOfECUInstance(ecu, system)) {
        for (IPhysicalChannel chn : SystemModelAdaptor.getPhysChannelsOfCluster(clst)) {
          // Copied into a LinkedHashSet because the helpers below take that exact type; duplicate
          // ports are dropped.
          LinkedHashSet<ICommConnectorPort> portsOfEcuAndChn =
              new LinkedHashSet<ICommConnectorPort>(
                  getCommConnectorPortsOfECUInstanceAndChannelWithoutLinSlaves(
                      chn, ecu.getConnectors().values()));
  
          LinkedHashSet<IIdentifiable> rxSigsAndSigGroups =
              getSigsAndSigGroupsOfChn(chn, portsOfEcuAndChn, RX_SIGNAL_PORT_FILTER);
          LinkedHashSet<IIdentifiable> txSigsAndSigGroups =
              getSigsAndSigGroupsOfChn(chn, portsOfEcuAndChn, TX_SIGNAL_PORT_FILTER);
          LinkedHashMap<IPdu, Set<IPduTriggering>> rxPdus =
              getPdusOfChnAndDir(chn, portsOfEcuAndChn, CommunicationDirectionType.IN);
          
          // Signals and signal groups mapped to received NM PDUs are also added to the set of
          // received signals and signal groups.
          rxSigsAndSigGroups.addAll(getRxSigsAndSigGroupsOfNmPdus(rxPdus.keySet()));
  
          // Gateway PDUs are looked up independently of the ECU's ports, through the ECU's gateway
          // element.
          LinkedHashMap<IPdu, Set<GatewayPduInfo>> rxPdusGwSource =
              getGwSourcePdusOfChannel(ecu, system, chn);
          LinkedHashMap<IPdu, Set<IPduTriggering>> txPdus =
              getPdusOfChnAndDir(chn, portsOfEcuAndChn, CommunicationDirectionType.OUT);
          LinkedHashMap<IPdu, Set<GatewayPduInfo>> txPdusGwTarget =
              getGwTargetPdusOfChannel(ecu, system, chn);
          
          // Computed from rxPdus before PortInfo merges the gateway PDUs into it, so a PDU reached
          // only through the gateway is not checked here; the NM PDU signals above are collected
          // from the same unmerged key set.
          Set<IPdu> rxPayloadPdusOfCryptoPDUs =
              getPayloadPdusOfCryptographicPdusOfChannel(rxPdus.keySet());
          Set<IPdu> txPayloadPdusOfCryptoPDUs =
              getPayloadPdusOfCryptographicPdusOfChannel(txPdus.keySet());
  
          m_portInfo.put(
              chn,
              new PortInfo(
                  rxSigsAndSigGroups,
                  txSigsAndSigGroups,
                  rxPdus,
                  txPdus,
                  rxPdusGwSource,
                  txPdusGwTarget,
                  rxPayloadPdusOfCryptoPDUs,
                  txPayloadPdusOfCryptoPDUs));
        }
      }
    }

    /**
     * Filters the received PDUs down to NM PDUs and, for each of their signal-to-PDU mappings,
     * takes the signal group if one is set, otherwise the signal; mappings with neither are
     * skipped.
     */
    private Set<IIdentifiable> getRxSigsAndSigGroupsOfNmPdus(Set<IPdu> rxPdus) {
      Set<IIdentifiable> ret = new LinkedHashSet<IIdentifiable>();
      Collection<IPdu> nmPdus =
          AbstractInstanceFilter.apply(
              new AbstractInstanceFilter<IPdu>() {
                @Override
                public boolean retainInst(IPdu inst) {
                  return inst instanceof INmPdu;
                }
              },
              rxPdus);
      for (IPdu nmPdu : nmPdus) {
        for (IISignalToIPduMapping s2p : ((INmPdu) nmPdu).getISignalToIPduMappings().values()) {
          IISignalGroup sg = s2p.getISignalGroup();
          if (sg != null) {
            ret.add(sg);
          } else {
            IISignal s = s2p.getISignal();
            if (s != null) {
              ret.add(s);
            }
          }
        }
      }
      return ret;
    }

    /**
     * For each crypto PDU in pdus, follows its payload triggering to the payload PDU and keeps it
     * only if that PDU is also in pdus. Example: secured S whose payload points to P gives {P} for
     * pdus {S, P} and {} for {S}.
     */
    private Set<IPdu> getPayloadPdusOfCryptographicPdusOfChannel(Set<IPdu> pdus) {
      Set<IPdu> ret = new LinkedHashSet<IPdu>();
      Collection<IPdu> cryptoPdus = AbstractInstanceFilter.apply(CRYPTO_PDU_FILTER, pdus);
      for (IPdu cryptoPdu : cryptoPdus) {
        IPduTriggering ptPayloadPDU = ((ISecuredIPdu) cryptoPdu).getPayload();
        if (ptPayloadPDU != null) {
          IPdu payloadPdu = ptPayloadPDU.getIPdu();
          if (pdus.contains(payloadPdu)) {
            ret.add(payloadPdu);
          }
        }
      }
      return ret;
    }

    /**
     * Collects all port instances of those given connectors that are also connectors of chn; the
     * channel's connector collection is fetched again for each connector.
     */
    public static Collection<? extends ICommConnectorPort>
        getCommConnectorPortsOfECUInstanceAndChannelWithoutLinSlaves(
            IPhysicalChannel chn, Collection<? extends ICommunicationConnector> commConns) {
      LinkedHashSet<ICommConnectorPort> ret = new LinkedHashSet<ICommConnectorPort>();
      for (ICommunicationConnector conn : commConns) {
        if (SystemModelAdaptor.getCommConnectorsOfPhysChannel(chn).contains(conn)) {
          ret.addAll(conn.getEcuCommPortInstances().values());
        }
      }
  
      return ret;
    }

    public Set<IIdentifiable> getRxSignalsOfChannel(IPhysicalChannel chn) {
      return getSignalsOfChannel(chn, CommunicationDirectionType.IN);
    }

    public Set<IIdentifiable> getTxSignalsOfChannel(IPhysicalChannel chn) {
      return getSignalsOfChannel(chn, CommunicationDirectionType.OUT);
    }

    /**
     * Returns a fresh copy so callers can change the result without touching the stored set.
     */
    private Set<IIdentifiable> getSignalsOfChannel(
        IPhysicalChannel chn, CommunicationDirectionType dir) {
      Set<IIdentifiable> ret = new LinkedHashSet<IIdentifiable>();
  
      PortInfo pi = getPortInfo(chn);
      ret.addAll(
          dir == CommunicationDirectionType.IN ? pi.m_rxSigsAndSigGroups : pi.m_txSigsAndSigGroups);
  
      return ret;
    }

    public Set<IPdu> getRxPdusOfChannel(IPhysicalChannel chn) {
      return getPdusOfChannel(chn, CommunicationDirectionType.IN);
    }

    public Set<IPdu> getTxPdusOfChannel(IPhysicalChannel chn) {
      return getPdusOfChannel(chn, CommunicationDirectionType.OUT);
    }

    /**
     * Unlike getRxPdusOfChannel, this returns the key set of the stored map itself rather than a
     * copy.
     */
    public Set<IPdu> getGwSourceRxPdusOfChannel(IPhysicalChannel chn) {
      return getPortInfo(chn).m_rxPdusGwSource.keySet();
    }

    public Set<IPdu> getGwTargetTxPdusOfChannel(IPhysicalChannel chn) {
      return getPortInfo(chn).m_txPdusGwTarget.keySet();
    }

    /**
     * Result is a copy of the stored triggerings, which for PDUs include the merged gateway
     * triggerings; for a PDU not on this channel and direction it is an immutable empty set.
     */
    public Set<IPduTriggering> getPduTriggeringsOfPduChannelAndDir(
        IPdu pdu, IPhysicalChannel chn, CommunicationDirectionType dir) {
      Set<IPduTriggering> ret = Collections.emptySet();
      PortInfo pi = getPortInfo(chn);
  
      Map<IPdu, Set<IPduTriggering>> map = dir == CommunicationDirectionType.IN ? pi.m_rxPdus : pi.m_txPdus;
      if (map.containsKey(pdu)) {
        ret = new LinkedHashSet<IPduTriggering>(map.get(pdu));
      }
      return ret;
    }

    /**
     * Any dir other than IN reads the tx set.
     */
    public boolean isPayloadPduOfCryptoPduInChannel(
        IPdu pdu, CommunicationDirectionType dir, IPhysicalChannel ch) {
      PortInfo pi = getPortInfo(ch);
      Set<IPdu> authPDUsOfCryptoPDUs =
          dir == CommunicationDirectionType.IN
              ? pi.m_rxPayloadPdusOfCryptoPDUs
              : pi.m_txPayloadPdusOfCryptoPdus;
      return authPDUsOfCryptoPDUs.contains(pdu);
    }

    /**
     * IN reads the gateway source map, every other dir the target map; the result is empty when
     * the PDU is not a gateway PDU there or no matching mapping has a PduMaxLength.
     */
    public Optional<Long> getPduMappingPduMaxLengthForPduAndDirOnChannel(
        IPdu pdu, CommunicationDirectionType dir, IPhysicalChannel chn) {
      Optional<Long> ret = Optional.empty();
      PortInfo pi = getPortInfo(chn);
  
      Map<IPdu, Set<GatewayPduInfo>> pduToGwPduInfoMap =
          CommunicationDirectionType.IN.equals(dir) ? pi.m_rxPdusGwSource : pi.m_txPdusGwTarget;
  
      if (pduToGwPduInfoMap.containsKey(pdu)) {
        ret = getMaxPduMaxLengthOfGatewayPduInfos(pduToGwPduInfoMap.get(pdu));
      }
  
      return ret;
    }

    /**
     * Takes the largest length among the infos, treating an absent length as lowest. Example:
     * [empty, 8, 64] gives 64; [empty, empty] gives empty; an empty collection makes tmp empty and
     * also gives empty.
     */
    private Optional<Long> getMaxPduMaxLengthOfGatewayPduInfos(
        Collection<GatewayPduInfo> gwPduInfos) {
      Optional<Optional<Long>> tmp =
          gwPduInfos.stream()
              .map(gwpi -> gwpi.maxLength)
              .max(ChannelPortInfo::compareOptionalLongs);
      return tmp.isPresent() ? tmp.get() : Optional.empty();
    }

    private Set<IPdu> getPdusOfChannel(IPhysicalChannel chn, CommunicationDirectionType dir) {
      Set<IPdu> ret = new LinkedHashSet<IPdu>();
      PortInfo pi = getPortInfo(chn);
  
      ret.addAll(dir == CommunicationDirectionType.IN ? pi.m_rxPdus.keySet() : pi.m_txPdus.keySet());
  
      return ret;
    }

    /**
     * The triggering yields either a signal or a signal group, held as Object, so it is added
     * through a raw set type; that is what the suppression covers.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static LinkedHashSet<IIdentifiable> getSigsAndSigGroupsOfChn(
        IPhysicalChannel chn,
        LinkedHashSet<ICommConnectorPort> portsOfEcuAndChn,
        AbstractInstanceFilter<ICommConnectorPort> f) {
      Collection<ICommConnectorPort> sigPortsOfEcu =
          AbstractInstanceFilter.apply(f, portsOfEcuAndChn);
  
      LinkedHashSet<IIdentifiable> ret = new LinkedHashSet<IIdentifiable>();
      // A triggering counts for the ECU when at least one of its signal ports is among the ECU's
      // ports that the filter kept.
      for (IISignalTriggering trg : chn.getISignalTriggerings().values()) {
        if (!Collections.disjoint(trg.getISignalPorts(), sigPortsOfEcu)) {
          // the signal, or the signal group if the triggering has no signal
          Object iSignal = trg.getISignal();
          if (iSignal == null) {
            iSignal = trg.getISignalGroup();
          }
          if (iSignal != null) {
            ((LinkedHashSet) ret).add(iSignal);
          }
        }
      }
  
      return ret;
    }

    /**
     * dir is final so the anonymous filter can capture it; ports must match dir and be PDU ports.
     */
    private static LinkedHashMap<IPdu, Set<IPduTriggering>> getPdusOfChnAndDir(
        IPhysicalChannel chn,
        LinkedHashSet<ICommConnectorPort> portsOfEcuAndChn,
        final CommunicationDirectionType dir) {
      Collection<ICommConnectorPort> pduPortsOfEcu =
          AbstractInstanceFilter.apply(
              new AbstractInstanceFilter<ICommConnectorPort>() {
                @Override
                public boolean retainInst(ICommConnectorPort inst) {
                  return inst.getCommunicationDirection() == dir && inst instanceof IIPduPort;
                }
              },
              portsOfEcuAndChn);
  
      LinkedHashMap<IPdu, Set<IPduTriggering>> ret = new LinkedHashMap<IPdu, Set<IPduTriggering>>();
      for (IPduTriggering trg : chn.getPduTriggerings().values()) {
        if (!Collections.disjoint(trg.getIPduPorts(), pduPortsOfEcu)) {
          IPdu pdu = trg.getIPdu();
          // Triggerings without a PDU are skipped, so every key in the result is non-null.
          if (pdu != null) {
            addToPduToTrgMap(ret, pdu, trg);
          }
        }
      }
  
      return ret;
    }

    /**
     * Each key of the gateway's PDU mappings is a source triggering; those on chn are recorded
     * with the largest PduMaxLength over all mappings of that source.
     */
    private LinkedHashMap<IPdu, Set<GatewayPduInfo>> getGwSourcePdusOfChannel(
        IEcuInstance ecu, ISystem system, IPhysicalChannel chn) {
      LinkedHashMap<IPdu, Set<GatewayPduInfo>> ret = new LinkedHashMap<IPdu, Set<GatewayPduInfo>>();
      IGateway gw = GatewayInfoCollector.getGatewayElementOfECUInstance(system, ecu);
      if (gw != null) {
        for (Map.Entry<IPduTriggering, Collection<IIPduMapping>> e :
             GatewayInfoCollector.getPduMappingsOfGateway(gw).entrySet()) {
          IPduTriggering srcPduTrgOfGw = e.getKey();
          if (srcPduTrgOfGw.getPhysicalChannel() == chn) {
            Optional<Long> maxPduMaxLenOpt = getMaxPduMaxLenOfPduMappings(e.getValue());
            addToPduToTrgMap(
                ret,
                srcPduTrgOfGw.getIPdu(),
                new GatewayPduInfo(maxPduMaxLenOpt, srcPduTrgOfGw));
          }
        }
      }
  
      return ret;
    }

    /**
     * The max length is computed once over all mappings of a source triggering and then attached
     * to each of their target triggerings that lies on chn, so targets of one source share the
     * same value.
     */
    private LinkedHashMap<IPdu, Set<GatewayPduInfo>> getGwTargetPdusOfChannel(
        IEcuInstance ecu, ISystem system, IPhysicalChannel chn) {
      LinkedHashMap<IPdu, Set<GatewayPduInfo>> ret = new LinkedHashMap<IPdu, Set<GatewayPduInfo>>();
      IGateway gw = GatewayInfoCollector.getGatewayElementOfECUInstance(system, ecu);
      if (gw != null) {
        for (Collection<IIPduMapping> iPduMappings :
             GatewayInfoCollector.getPduMappingsOfGateway(gw).values()) {
          Optional<Long> maxPduMaxLenOpt = getMaxPduMaxLenOfPduMappings(iPduMappings);
  
          for (IIPduMapping iPduMapping : iPduMappings) {
            IPduTriggering tgtPduTrg = iPduMapping.getTargetIPdu().getTargetIPdu();
            if (tgtPduTrg.getPhysicalChannel() == chn) {
              addToPduToTrgMap(ret, tgtPduTrg.getIPdu(), new GatewayPduInfo(maxPduMaxLenOpt, tgtPduTrg));
            }
          }
        }
      }
  
      return ret;
    }

    /**
     * Generic so it serves both the triggering maps and the GatewayPduInfo maps; the set for a PDU
     * is created on first use and kept in insertion order.
     */
    private static <T> void addToPduToTrgMap(
        LinkedHashMap<IPdu, Set<T>> map, IPdu pdu, T gwPduInfo) {
      Set<T> pduTrgList = null;
      if (map.containsKey(pdu)) {
        pduTrgList = map.get(pdu);
      } else {
        pduTrgList = new LinkedHashSet<T>();
        map.put(pdu, pduTrgList);
      }
      pduTrgList.add(gwPduInfo);
    }

    /**
     * Falls back to the shared empty PortInfo, so callers never see null.
     */
    private PortInfo getPortInfo(IPhysicalChannel ch) {
      return m_portInfo.containsKey(ch) ? m_portInfo.get(ch) : EMPTY_PORT_INFO;
    }

    /**
     * Same max rule as getMaxPduMaxLengthOfGatewayPduInfos, applied to the attribute read from
     * each mapping.
     */
    private Optional<Long> getMaxPduMaxLenOfPduMappings(Collection<IIPduMapping> iPduMappings) {
      Optional<Optional<Long>> tmp =
          iPduMappings.stream()
              .map(ChannelPortInfo::getPduMaxLen)
              .max(ChannelPortInfo::compareOptionalLongs);
      return tmp.isPresent() ? tmp.get() : Optional.empty();
    }

    private static Optional<Long> getPduMaxLen(IIPduMapping iPduMapping) {
      // A new retriever is created per call; the attribute is read by its name string.
      return new ParameterRetrieverAR44<Long>().getAttribute(iPduMapping, "PduMaxLength");
    }

    /**
     * An absent value ranks as Long.MIN_VALUE, so any present value is larger; a present
     * Long.MIN_VALUE ties with absent.
     */
    private static int compareOptionalLongs(Optional<Long> first, Optional<Long> last) {
      Long compFirst = first.orElse(Long.MIN_VALUE);
      Long compLast = last.orElse(Long.MIN_VALUE);
      return compFirst.compareTo(compLast);
    }
  }

  /**
   * Each call builds a new ChannelPortInfo and walks the whole model again for this ECU.
   */
  public static ChannelPortInfo getChannelPortInfo(IEcuInstance ecu, ISystem system) {
    return new ChannelPortInfo(ecu, system);
  }
}
