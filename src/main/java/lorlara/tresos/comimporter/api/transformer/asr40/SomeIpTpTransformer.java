/*
 * Imports SOME/IP TP connections of an ECU into the configuration tree. doTransform uses one
 * DatagramInstanceCollector for two jobs: it picks out the SOME/IP TP SDU instances, then finds
 * each SDU's transport N-PDU instance. For each SDU it writes one channel container holding timing
 * values, a direction-specific SDU container with a PDU reference and, when an N-PDU instance was
 * found, a nested N-PDU container with its own reference. Direction OUT produces "Tx" names, and
 * every other direction produces "Rx" names. If no SDU matches, only a nothing-to-import status is
 * added.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SomeIpTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.SomeIpTpInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ISomeipTpConnection;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public class SomeIpTpTransformer extends AbstractV2ComTransformer
{
  public SomeIpTpTransformer()
  {
    super("SomeIpTp");
  }

  @Override
  public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> moduleConfigs,
      Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException
  {
    // The collector is built once and shared with getNpduInstanceOfSomeIpTpSduInstance, so SDU
    // filtering and N-PDU lookup see the same set of instances.
    DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);

    Collection<SduInstance> someIpTpSduInsts = AbstractInstanceFilter
        .apply(SomeIpTpInfoCollector.FILTER_SOMEIP_TP_SDUS, dic.getAllSduInstances());

    // The "SomeIpTpChannel" list container is created only when at least one SDU matched, so an
    // empty import leaves the data context unchanged.
    if (!someIpTpSduInsts.isEmpty())
    {
      DCtxt someIpTpChnListCtr = dataContext.ctr.nsAddCtrLst("SomeIpTpChannel");

      for (SduInstance sduInst : someIpTpSduInsts)
      {
        // The cast depends on FILTER_SOMEIP_TP_SDUS keeping only SomeIpTpSduInstance objects; any
        // other element would raise a ClassCastException here.
        SomeIpTpSduInstance someIpTpSduInst = (SomeIpTpSduInstance) sduInst;

        // May be null when the connection has no transport PDU triggering or no PDU instance
        // matches it; exportSomeIpTpSduInstance then skips the N-PDU container.
        AbstractPduInstance someIpTpNPduInst = getNpduInstanceOfSomeIpTpSduInstance(
            someIpTpSduInst, dic);

        exportSomeIpTpSduInstance(someIpTpSduInst, someIpTpNPduInst, someIpTpChnListCtr);
      }
    }
    else
    {
      addStatus(CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("SomeIpTpConnection"));
    }
  }

  private void exportSomeIpTpSduInstance(SomeIpTpSduInstance sduInst,
      AbstractPduInstance someIpTpNPduInst, DCtxt someIpTpChnListCtr)
  {
    // The same instance name is used for both the channel container and the SDU container below,
    // and it is also the target of the SDU's PDU reference.
    String someIpTpSduInstName = sduInst.getInstanceName(isAddInstanceSuffixOptionSet());
    DCtxt someIpTpChn = someIpTpChnListCtr.ctr.nsAddCtr("IDENTIFIABLE", someIpTpSduInstName);

    CommunicationDirectionType dir = sduInst.getDirection();

    ISomeipTpConnection tpConn = sduInst.getTpConnection();

    // Timing values come from the connection's TpChannel entity first; the AR44 retriever returns
    // empty when the attribute is absent, and both times then start out empty.
    Optional<IEntity> someIpTpChannelOpt = new ParameterRetrieverAR44<IEntity>()
        .getAttribute(tpConn, "TpChannel");
    // by configuration:
    Optional<Double> optSeparationTime = Optional.empty();
    Optional<Double> optTimeoutTime = Optional.empty();
    if (someIpTpChannelOpt.isPresent())
    {
      optSeparationTime = new ParameterRetrieverAR44<Double>().getAttribute(someIpTpChannelOpt.get(),
          "SeparationTime");
      optTimeoutTime = new ParameterRetrieverAR44<Double>().getAttribute(someIpTpChannelOpt.get(),
          "RxTimeoutTime");
    }

    // Only the separation time falls back to the value held inline on the connection, and only
    // when it is marked valid. The RX timeout time has no fallback and stays empty unless the
    // channel supplied it.
    if (!optSeparationTime.isPresent())
    {
      // or by value inline:
      if (tpConn.isSeparationTimeValid())
      {
        optSeparationTime = Optional.of(tpConn.getSeparationTime());
      }
    }

    // Both setters get a local OK status instead of m_status, so whatever they report for a
    // missing time is not added to the transformer's status.
    APIOperationStatus ignoreStatus = APIOperationStatus.getOkStatus();
    ParameterSetter.setBigDecimal(ParameterSetter.optDoubleToBigDecimal(optSeparationTime),
        someIpTpChn, "SomeIpTpNPduSeparationTime", true, ignoreStatus);
    ParameterSetter.setBigDecimal(ParameterSetter.optDoubleToBigDecimal(optTimeoutTime), someIpTpChn,
        "SomeIpTpRxTimeoutTime", true, ignoreStatus);

    // For example, direction OUT gives "SomeIpTpTxNSdu", while IN gives "SomeIpTpRxNSdu".
    String sduListCtrName = getParamName(dir, "SomeIpTp", "NSdu");
    DCtxt sduListCtr = someIpTpChn.ctr.nsAddCtrLst(sduListCtrName);
    DCtxt sduCtr = sduListCtr.ctr.nsAddCtr("IDENTIFIABLE", someIpTpSduInstName);
    // The reference name is picked directly here rather than built with getParamName.
    String sduRefName = CommunicationDirectionType.OUT.equals(dir) ? "SomeIpTpTxNSduRef"
        : "SomeIpTpRxSduRef";
    RefHelper.addEcuCPduRef(sduCtr, sduRefName, getOptionsMap(), someIpTpSduInstName);

    if (someIpTpNPduInst != null)
    {
      String npduInstName = someIpTpNPduInst.getInstanceName(isAddInstanceSuffixOptionSet());
      String npduCtrTypeName = getParamName(dir, "SomeIpTp", "NPdu");
      DCtxt nPduCtr = ShortNameHelper.createCtrWithSnAttr(sduCtr, npduCtrTypeName, npduInstName);
      String nPduRefName = getParamName(dir, "SomeIpTp", "NPduRef");
      RefHelper.addEcuCPduRef(nPduCtr, nPduRefName, getOptionsMap(), npduInstName);
    }
  }

  /**
   * Finds the N-PDU instance that carries an SDU. It builds a filter from the transport PDU
   * triggering's IPdu and physical channel together with the SDU's direction, and returns the
   * first instance of the filtered collection. The result is null if the triggering is missing or
   * nothing matches. When several instances match, only the first one in iteration order is used.
   */
  private AbstractPduInstance getNpduInstanceOfSomeIpTpSduInstance(final SomeIpTpSduInstance sduInst,
      DatagramInstanceCollector dic)
  {
    AbstractPduInstance ret = null;
    ISomeipTpConnection tpConn = sduInst.getTpConnection();
    IPduTriggering ptOfNPdu = tpConn.getTransportPdu();

    if (ptOfNPdu != null)
    {
      SomeIpTpInfoCollector.SomeIpTpNPduInstFilter f = new SomeIpTpInfoCollector.SomeIpTpNPduInstFilter(
          ptOfNPdu.getIPdu(), ptOfNPdu.getPhysicalChannel(), sduInst.getDirection());
      Collection<AbstractPduInstance> nPduInsts = AbstractInstanceFilter
          .apply(f, dic.getAllPduInstances());
      if (!nPduInsts.isEmpty())
      {
        ret = nPduInsts.iterator().next();
      }
    }

    return ret;
  }

  /**
   * Builds prefix + "Tx" or "Rx" + suffix. For example, (OUT, "SomeIpTp", "NPduRef") gives
   * "SomeIpTpTxNPduRef". A null or IN direction fails the OUT check and gives "SomeIpTpRxNPduRef".
   */
  private String getParamName(CommunicationDirectionType dir, String prefix, String suffix)
  {
    StringBuilder b = new StringBuilder(prefix);
    b.append(CommunicationDirectionType.OUT.equals(dir) ? "Tx" : "Rx");
    b.append(suffix);
    return b.toString();
  }
}
