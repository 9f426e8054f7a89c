/*
 * Builds the EcuC PDU collection for one ECU. doTransform creates an EcucPduCollection container
 * holding a Pdu container list, then fills that list in four passes, in this order: one container
 * per retained PDU instance, one per Tx fanout source PDU, one per PNC ERA/EIRA PDU, and one per
 * PduR upper-layer Tx fanout source. A single DatagramInstanceCollector is shared by the passes
 * and supplies PDU instances, byte lengths and fanout info. A missing length does not stop the
 * export: the container is still created and an operation status is recorded through addStatus.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.LinFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.Collector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.MetaDataHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.PncHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4lin.lincommunication.ILinFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrame;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduToFrameMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class EcuCTransformer extends AbstractV2ComTransformer {

	private final static String CTR_NAME_PDU = "Pdu";
	
	public EcuCTransformer() {
		super("EcuC");
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> moduleConfigs,
			Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
		
		// The four export passes below all add their containers to the one Pdu list under this
		// collection, so their order decides the order of containers in the list.
		DCtxt pduCollCtr = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "EcucPduCollection");
		DCtxt pduCollCtrList = pduCollCtr.ctr.nsAddCtrLst(CTR_NAME_PDU);
		// The collector is created once per transform and receives this transformer's m_status;
		// every pass reads instances, lengths and fanout info from this same object.
		DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
		
		// get all PDU instances that must be exported for this ECUs EcuC
		Collection<AbstractPduInstance> ecuCPduInstances = getEcuCPduInstances(dic);

		// The metadata helper is handed the collection container rather than the Pdu list; only
		// the per-instance pass in exportPdus uses it.
		MetaDataHelper mdh = new MetaDataHelper(systemModel, ecuInstance, dic, pduCollCtr);
		
		exportPdus(pduCollCtrList, ecuCPduInstances, dic, mdh);

		exportTxFanOutSrcPdus(nm, pduCollCtrList, ecuCPduInstances, dic);
		
		exportPncPdus(systemModel, ecuInstance, pduCollCtrList, nm);
		
		exportPduRUpperLayerTxFanoutPdus(pduCollCtrList, dic, isAddInstanceSuffixOptionSet());
	}

	private void exportPdus(DCtxt pduCollCtrList, Collection<AbstractPduInstance> allEcuPduInstances,
			DatagramInstanceCollector dic, MetaDataHelper mdh) {
		// export container for all PDU instances and set their properties
		for (AbstractPduInstance pduInst : allEcuPduInstances) {
			transformPduInstance(pduCollCtrList, pduInst, isAddInstanceSuffixOptionSet(), dic, mdh);
		}
	}

	/**
	 * Creates one container per PDU that has an instance active for Tx fanout. The LinkedHashMap
	 * keeps the first such instance per PDU, in encounter order. Example: A1 (PDU P, active), A2
	 * (P, active), B1 (Q, inactive) gives {P→A1}, so one container is named from P and its length
	 * is taken from A1.
	 */
	private void exportTxFanOutSrcPdus(INameMangler nameMangler, DCtxt pduCollCtrList, Collection<AbstractPduInstance> allEcuPduInstances, DatagramInstanceCollector dic) {
		// construct mapping:
		// PDU such that for Tx Fanout Source PDUs we map the PduInstances of a single Tx instance of a PDU
		LinkedHashMap<IPdu, AbstractPduInstance> txPduFanoutSrcPduInstAndPdus = new LinkedHashMap<>();
		for (AbstractPduInstance inst : allEcuPduInstances) {
			IPdu pdu = inst.getPdu();
			// containsKey makes the first active instance win; later instances of the same PDU are
			// ignored.
			if (inst.isActiveForTxFanout() && !txPduFanoutSrcPduInstAndPdus.containsKey(pdu)) {
				txPduFanoutSrcPduInstAndPdus.put(pdu, inst);
			}
		}
		PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo = dic.getPduRUpperLayerTxFanoutInfo();
		for (IPdu txPduFanoutSrcPdu : txPduFanoutSrcPduInstAndPdus.keySet()) {
			AbstractPduInstance txPduFanoutSrcPduInst = txPduFanoutSrcPduInstAndPdus.get(txPduFanoutSrcPdu);
			// must not be a PduR upper layer Tx Fanout destination PDU
			if (!pduRULTxFanoutInfo.isPduRUpperLayerTxFanoutDestPduInst(txPduFanoutSrcPduInst)) {
				// The container name is derived from the PDU itself rather than from the instance,
				// so each PDU yields at most one source container.
				addPduContainerAndPduLength(pduCollCtrList, TxPduFanoutHelper.getTxFanoutSourcePduName(txPduFanoutSrcPdu, nameMangler), dic.getPduLengthBytes(txPduFanoutSrcPduInst));	
			}
		}
	}
	
	/**
	 * Adds one ERA PDU container per channel handle whose ECU receives ERA PDUs. It then adds at
	 * most one fixed-name EIRA PDU for each NM kind (CanNm, FrNm, UdpNm) that has a PNC-enabled
	 * cluster.
	 */
	private void exportPncPdus(ISystem systemModel, IEcuInstance ecuInstance, DCtxt pduCollCtrList, INameMangler nm) {
		// prepare PNC helper
		PncHelper pncHelper = new PncHelper(systemModel, ecuInstance);
		// add container for each PNC channel handle whose ECU receives ERA PDUs
		for (PncHelper.AbstractPNCChannelHandle pncChnHnd : pncHelper.getPncChannelHandles()) {
			if (pncChnHnd.isEcuReceivingEraPDUs()) {
				exportPncPdu(pduCollCtrList, pncChnHnd.getEraPduName(nm), pncHelper);	
			}
		}
		// add CanNm PNC PDU if existing (Cluster with CanNm present)
		if(pncHelper.isPncEnabledCanNmClusterPresent()) {
			exportPncPdu(pduCollCtrList, "CanNmPnEiraRxNSdu", pncHelper);	
		}
		// add FlexRayNm PNC PDU if existing (Cluster with FrNm present)
		if(pncHelper.isPncEnabledFrNmClusterPresent()) {
			exportPncPdu(pduCollCtrList, "FlexRayNmPnEiraRxNSdu", pncHelper);	
		}
		// add UdpNm PNC PDU if existing (Cluster with UdpNm present)
		if(pncHelper.isPncEnabledUdpNmClusterPresent()) {
			exportPncPdu(pduCollCtrList, "UdpNmPnEiraRxNSdu", pncHelper);	
		}
	}
	
	/**
	 * PNC PDUs take their PduLength from the PNC vector length, not from a PDU length. If that
	 * length is null, the container is still created without PduLength, and the status names
	 * pncVectorLength in the System as the missing source.
	 */
	private void exportPncPdu(DCtxt pduCollCtrList, String pncPduName, PncHelper pncHelper) {
		DCtxt ecuCPdu = pduCollCtrList.ctr.nsAddCtr("IDENTIFIABLE", pncPduName);
		// add PNC vector length as PDU length if set
		if (pncHelper.getPNCVectorLength() != null) {
			ecuCPdu.var.nsAddInt("INTEGER", "PduLength", pncHelper.getPNCVectorLength());	
		} 
		// report error if PNC vector length is not set
		else {
			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER_BECAUSE_NOT_DEFINED_IN_SYS_MODEL("PduLength", ecuCPdu.getPath(), "pncVectorLength", "System"));
		}
	}

	private void exportPduRUpperLayerTxFanoutPdus(DCtxt pduCollCtrList, DatagramInstanceCollector dic, boolean addInstanceSuffix) {
		PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo = dic.getPduRUpperLayerTxFanoutInfo();
		// The fanout info supplies ready-made container names, using the same instance-suffix
		// option as the per-instance pass, each paired with the instance whose length is exported.
		for (Pair<AbstractPduInstance, String> srcPduInstAndName : pduRULTxFanoutInfo.getTxFanoutSourcePduInstsAndCtrNames(addInstanceSuffix)) {
			addPduContainerAndPduLength(pduCollCtrList, srcPduInstAndName.getLast(), dic.getPduLengthBytes(srcPduInstAndName.getFirst()));
		}
	}

	/**
	 * Creates the instance's container with its length. It adds a MetaDataTypeRef only when the
	 * helper returns a metadata container, and a SysTPduToFrameMappingRef only when the instance
	 * has a PDU-to-frame mapping whose frame is set.
	 */
	private void transformPduInstance(DCtxt pduCollCtrList, AbstractPduInstance pduInst, boolean addInstanceSuffix, DatagramInstanceCollector dic, MetaDataHelper mdh) {
		// add new PDU container
		String pduInstanceName = pduInst.getInstanceName(addInstanceSuffix);
		DCtxt ecuCPdu = addPduContainerAndPduLength(pduCollCtrList, pduInstanceName, dic.getPduLengthBytes(pduInst));	

		// add meta data type ref
		DCtxt dcTxtMetaData = mdh.getMetaDataType(pduInst);
		if (dcTxtMetaData != null) {
			RefHelper.addRefWithCtr(ecuCPdu, "MetaDataTypeRef", dcTxtMetaData);
		}
		// add PDU to FRAME mapping
		if (pduInst.getPduToFrameMapping()!=null){
			IPduToFrameMapping pduToFrameMapping = pduInst.getPduToFrameMapping();
         if(pduToFrameMapping!=null){
             IFrame frm = pduToFrameMapping.getFrame();
             if(frm!=null){
           	String pduToFrameMappingShortName = pduToFrameMapping.getShortName();
               // The reference addresses the mapping as a child of its frame: ref prefix +
               // qualified frame name + "/" + mapping short name. For example, a qualified name
               // Pkg/Frm1 and a mapping Map1 give prefix + "Pkg/Frm1/Map1".
               String sysTPduToFrameMappingRef = SystemModelAdaptor.getRefPathPrefix() + Collector.getQualifiedName(frm, frm.getARPackage()) + "/" + pduToFrameMappingShortName;
               ecuCPdu.ref.nsAddValue("REFERENCE", "SysTPduToFrameMappingRef", sysTPduToFrameMappingRef);
             }
         }
		}
	}

	/**
	 * Returns the new container so callers can add references to it. An empty length yields a
	 * container without PduLength plus a COULD_NOT_SET_PARAMETER status, rather than an exception.
	 */
	private DCtxt addPduContainerAndPduLength(DCtxt pduCollCtrList, String pduCtrName, Optional<Long> pduLengthBytes) {
		DCtxt ecuCPdu = pduCollCtrList.ctr.nsAddCtr("IDENTIFIABLE", pduCtrName);
		if (pduLengthBytes.isPresent()) {
			ecuCPdu.var.nsAddInt("INTEGER", "PduLength", pduLengthBytes.get());
		} else {
			addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("PduLength", ecuCPdu.getPath()));	
		}
		return ecuCPdu;
	}

	/**
	 * Rejects only N-PDUs carried in a LIN frame whose triggering has a valid identifier of 60 or
	 * 61. All other instances are kept, including N-PDUs on other buses and LIN N-PDUs with no
	 * valid identifier.
	 */
	private boolean isEcuCPduInstance(AbstractPduInstance inst) {
		if (inst.getPdu() instanceof INPdu) {
			AbstractFrameInstance frmInst = inst.getFrameInstance();
			if (frmInst instanceof LinFrameInstance) {
				ILinFrameTriggering linFt = ((LinFrameInstance) frmInst).getFrameTriggering();
				if (linFt.isIdentifierValid()) {
					long linId = linFt.getIdentifier();
					// LIN master request (0x3C) and slave response (0x3D) frames
					if (linId == 60L || linId == 61L) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private Collection<AbstractPduInstance> getEcuCPduInstances(DatagramInstanceCollector dic) {
		// The anonymous filter delegates to isEcuCPduInstance and is applied to every PDU instance
		// the collector knows.
		return AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {
			@Override
			public boolean retainInst(AbstractPduInstance inst) {
				return isEcuCPduInstance(inst);
			}
		}, dic.getAllPduInstances());
	}

}
