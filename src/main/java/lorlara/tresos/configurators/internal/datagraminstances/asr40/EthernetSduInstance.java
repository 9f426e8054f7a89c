/*
 * Represents a DoIP transport connection as an SDU instance. The constructor passes the physical
 * channel and I-PDU of the connection's SDU to the base class. It also builds the instance suffix
 * once from the mangled connection name and the direction. isMulticast picks the local side of the
 * connection's address pair by direction and checks whether that address is functional.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDoIpTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;

public class EthernetSduInstance extends SduInstance {
  /**
   * Computed once in the constructor; getInstanceSuffix returns it unchanged.
   */
  private final String m_instanceSuffix;
  private final IDoIpTpConnection m_doIPTpConn;
  
  public EthernetSduInstance(
    CommunicationDirectionType dir,
    IDoIpTpConnection doIPTpConn,
    SduInstance authSduInstance,
    INameMangler nm
  ) {
    super(
      dir,
      doIPTpConn.getTpSdu().getPhysicalChannel(),
      doIPTpConn.getTpSdu().getIPdu(),
      authSduInstance,
      nm
    );
    m_instanceSuffix = calcInstanceSuffix(dir, doIPTpConn, nm);
    m_doIPTpConn = doIPTpConn;
  }
  
  private String calcInstanceSuffix(
    CommunicationDirectionType dir,
    IDoIpTpConnection doIPTpConn,
    INameMangler nm
  ) {
    StringBuilder str = new StringBuilder();
    str.append(nm.getMangledName(doIPTpConn)).append("_");
    // IN maps to "R" and every other direction to "T". For example, mangled name "Conn1" with IN
    // gives "Conn1_R".
    str.append(dir == CommunicationDirectionType.IN ? "R" : "T");
    return str.toString();
  }
  
  @Override
  public String getInstanceSuffix() {
    return m_instanceSuffix;
  }
  
  @Override
  public ITpConnectionIdent getTpConnectionIdent() {
    return m_doIPTpConn.getIdent();
  }
  
  public IDoIpTpConnection getDoIpTpConnection() {
    return m_doIPTpConn;
  }
  
  private Long getLocalAddress() {
    Long ret = null;
    Pair<Long, Long> srcTgtAddress;
    srcTgtAddress = DoIPConnectionInfoCollector.getSrcTgtAddressOfDoIpTpConnection(m_doIPTpConn);
    // Incoming data takes the second element of the pair as the local address, and any other
    // direction takes the first.
    ret = (getDirection() == CommunicationDirectionType.IN)
      ? srcTgtAddress.getLast()
      : srcTgtAddress.getFirst();
    return ret;
  }

  @Override
  public boolean isMulticast() {
    boolean ret = false;
    final Long localAddress = getLocalAddress();
    // A null local address leaves the result false, so the connection is treated as not multicast.
    if (localAddress != null) {
      ret = DoIPConnectionInfoCollector.isFunctionalAddress(localAddress);
    }
    return ret;
  }
}
