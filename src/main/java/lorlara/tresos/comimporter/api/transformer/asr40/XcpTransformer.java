/*
 * Builds the Xcp configuration for one ECU. It gathers that ECU's general-purpose PDU instances of
 * category XCP and drops those that are routed, where the XCP PDU is an inner PDU of a container
 * PDU. For each remaining instance it adds an entry under XcpPdu that references the EcuC PDU of
 * the same instance name, with Rx or Tx chosen by direction. If no instance remains, nothing is
 * added to the data context.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RoutedPduCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

/**
 * Transformer for creating Xcp configuration from a system model.
 */
public class XcpTransformer extends AbstractV2ComTransformer {

  public XcpTransformer() {
    super("Xcp");
  }

  @Override
  public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
                             Map<String, ModuleConfiguration> modules,
                             Map<String, String> options, DCtxt dataContext, INameMangler nameMangler)
      throws APIException {
    DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel,
        nameMangler, m_status);

    Collection<AbstractPduInstance> xcpPduInsts = getXcpPduInstances(dic);
    // The XcpConfig containers are created only when at least one XCP instance survives the
    // filtering.
    if (!xcpPduInsts.isEmpty()) {
      DCtxt configSetList = dataContext.ctr.nsAddCtrLst("XcpConfig");
      DCtxt configSet = configSetList.ctr.nsAddCtr("IDENTIFIABLE",
          "XcpConfig");
      DCtxt xcpPduList = configSet.ctr.nsAddCtrLst("XcpPdu");

      for (AbstractPduInstance xcpPduInst : xcpPduInsts) {
        exportXcpPdu(xcpPduList, xcpPduInst);
      }
    }
  }

  private void exportXcpPdu(DCtxt xcpPduList, AbstractPduInstance xcpPduInst) {
    // The instance name serves both as the entry name and as the target of the EcuC PDU reference,
    // so the two must match.
    String xcpCtrName = xcpPduInst.getInstanceName(isAddInstanceSuffixOptionSet());
    String pduDir = xcpPduInst.getDirection() == CommunicationDirectionType.IN ? "Rx" : "Tx";
    String xcpPduType = "Xcp" + pduDir + "Pdu";
    String xcpPduRef = "Xcp" + pduDir + "PduRef";

    // The choice entry is named after the instance and created with the direction-specific type,
    // such as XcpRxPdu. The nested container of that same type then holds the XcpRxPduRef or
    // XcpTxPduRef.
    DCtxt xcpPduChCtr = xcpPduList.chc.nsAddChc("IDENTIFIABLE", xcpCtrName,
        xcpPduType);
    DCtxt xcpPduCtr = xcpPduChCtr.ctr.nsAddCtr("IDENTIFIABLE", xcpPduType);
    RefHelper.addRefWithValue(xcpPduCtr, xcpPduRef,
        RefHelper.getEcuCPduReference(xcpCtrName, getOptionsMap()));
  }

  private Collection<AbstractPduInstance> getXcpPduInstances(DatagramInstanceCollector dic) {
    // XCP PDU can be a general purpose PDU or a routed PDU, for this case (Routed PDU belongs to AutosarContainerIPdu
    // and XCP appears as inner PDU) we will try a different approach. We will adapt xcp general purpose pdu instances
    // and then remove the routed XCP pdu instances.
    RoutedPduCollector routedXcpPduInstCollector = new RoutedPduCollector(dic,
        pdu -> pdu instanceof IGeneralPurposeIPdu && "XCP".equals(pdu.getCategory()));

    Collection<AbstractPduInstance> onlyGeneralPurposeXCPPduInstances = new LinkedList<>();
    // The first pass keeps every general-purpose XCP instance, whether routed or not.
    for (AbstractPduInstance inst : dic.getAllPduInstances()) {
      if (inst.getPdu() instanceof IGeneralPurposeIPdu && "XCP".equals(inst.getPdu().getCategory())) {
        onlyGeneralPurposeXCPPduInstances.add(inst);
      }
    }
    // get only General Purpose XCP
    return AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {

      @Override
      public boolean retainInst(AbstractPduInstance inst) {
        // An instance is dropped only if its PDU is routed for that same direction and physical
        // channel, so the same PDU on a channel where it is not routed is kept.
        return !routedXcpPduInstCollector.isRoutedPdu(inst.getPdu(), inst.getDirection(),
            inst.getPhysicalChannel());
      }
    }, onlyGeneralPurposeXCPPduInstances);
  }

}
