package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.collector.asr40.Collector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernetcommunication.ISocketAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposePdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IUserDefinedPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Optional;
import java.util.Set;

public class SdPduInstanceCollector
{
  private static final Long  BMW_SD_PORT_NUMBER   = 30490L;
  private static final String AUTOSAR_SD_CATEGORY = "Sd";

  public static final class SdPduInstances
  {
    public final AbstractPduInstance m_tx;
    public final AbstractPduInstance m_rx;
    public final AbstractPduInstance m_rxMulticast;

    private SdPduInstances(AbstractPduInstance tx, AbstractPduInstance rx, AbstractPduInstance rxMulticast)
    {
      m_tx = tx;
      m_rx = rx;
      m_rxMulticast = rxMulticast;
    }
  }

  private final SoAdSocketCollector.SoConnInfo m_soConnInfo;
  private final Optional<IEthernetCommunicationController> m_cc;
  private final IEthernetPhysicalChannel m_ch;
  private final Set<IPdu> m_localTxPdus;
  private final Set<IPdu> m_localRxPdus;

  public static SdPduInstances getSdPduInstancesOfEcuInSocketInsts(IEcuInstance ecu, ISystem systemModel, IEthernetPhysicalChannel ch, Optional<IEthernetCommunicationController> cc, SoAdSocketCollector.SoConnInfo soConnInfo)
  {
    return new SdPduInstanceCollector(ecu, systemModel, ch, soConnInfo, cc).getSdPdus();
  }

  private SdPduInstanceCollector(IEcuInstance ecu, ISystem systemModel, IEthernetPhysicalChannel ch, SoAdSocketCollector.SoConnInfo soConnInfo, Optional<IEthernetCommunicationController> cc)
  {
    m_soConnInfo = soConnInfo;
    m_cc = cc;
    m_ch = ch;
    m_localTxPdus = Collector.getTxIPdusOfECUInstance(ecu, systemModel, APIOperationStatus.getOkStatus());
    m_localRxPdus = Collector.getRxIPdusOfECUInstance(ecu, systemModel, APIOperationStatus.getOkStatus());
  }

  private SdPduInstances getSdPdus()
  {
    AbstractPduInstance sdPduInstanceTx = null;
    AbstractPduInstance sdPduInstanceRx = null;
    AbstractPduInstance sdPduInstanceRxMulticast = null;

    for (SoAdSocketCollector.SoAdSoConnGroup grp : m_soConnInfo.getSoConnGroups())
    {
      SoAdSocketCollector.SocketAddress localAddress = grp.getLocalAddress();

      ISocketAddress localSocketAddress = localAddress.getFirstSA(); // the first socket address is used for the multicast and channel checks
      boolean localAddrIsMulticast = EthernetInfoCollector.isMulticastAddress(localSocketAddress);
      Long localPort = localAddress.getPort();

      // only socket groups on the same CC and vlan
      if (isSocketAddressOfCCAndVLAN(localSocketAddress))
      {
        for (SoAdSocketCollector.SoAdSoConn soConn : grp.getSoConns())
        {
          for (SoAdSocketCollector.PduAndSocketConnInfo pduAndSoConnInfo : soConn.getAllRoutes())
          {
            AbstractPduInstance pduInst = pduAndSoConnInfo.pduInst;

            if (isSdPduInstance(pduInst, localPort))
            {
              // the SD PDU is either socketAddressInst_SdPgTx on local ECU or
              // socketAddressInst_SdPgRx for the PDU Tx on another ECU
              if (pduInst.getDirection() == CommunicationDirectionType.IN)
              {
                // local Rx
                if (localAddrIsMulticast)
                {
                  sdPduInstanceRxMulticast = pduInst;
                }
                else
                {
                  sdPduInstanceRx = pduInst;
                }
              }
              else
              {
                // local Tx
                sdPduInstanceTx = pduInst;
              }
            }
          }
        }
      }
    }

    return new SdPduInstances(sdPduInstanceTx, sdPduInstanceRx, sdPduInstanceRxMulticast);
  }

  private boolean isSocketAddressOfCCAndVLAN(ISocketAddress sa)
  {
    boolean ret = false;

    if (sa != null)
    {
      IEthernetPhysicalChannel chOfSocketAddress = sa.getSoAdConfig().getEthernetPhysicalChannel();

      // check that socket address belongs to the same ethernet channel, and same cc if a CC instance exists
      // if no cc exists, a CC-less ethernet channel is assumed
      ret = (chOfSocketAddress == m_ch && (m_cc.isPresent() == false ? true : EthernetInfoCollector.isSocketAddressOfEthernetCC(sa, m_cc.get())));
    }

    return ret;
  }

  private boolean isSdPduInstance(AbstractPduInstance pduInst, Long localPort)
  {
    // check if the PDU instance is locally in use in order to exclude network tools like CANoe etc.
    // the SD PDU is either socketAddressInst_SdPgTx on local ECU or
    // socketAddressInst_SdPgRx for the PDU Tx on another ECU
    if (isLocallySentOrReceived(pduInst))
    {
      IPdu pdu = pduInst.getPdu();

      if (AUTOSAR_SD_CATEGORY.equalsIgnoreCase(pdu.getCategory()) && (pdu instanceof IGeneralPurposePdu))
      {
        return true;
      }
      else if (pdu instanceof IUserDefinedPdu)
      {
        // a user defined PDU on the SD port is treated as SD PDU as well
        if (SdPduInstanceCollector.BMW_SD_PORT_NUMBER.equals(localPort))
        {
          return true;
        }
      }
    }

    return false;
  }

  private boolean isLocallySentOrReceived(AbstractPduInstance pduInst)
  {
    IPdu pdu = pduInst.getPdu();

    return (pduInst.getDirection() == CommunicationDirectionType.IN && m_localRxPdus.contains(pdu))
        || (pduInst.getDirection() == CommunicationDirectionType.OUT && m_localTxPdus.contains(pdu));
  }

}
