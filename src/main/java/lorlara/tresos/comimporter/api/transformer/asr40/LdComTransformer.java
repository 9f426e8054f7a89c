/*
 * Builds the LdCom module configuration for one ECU from a system description. It collects the
 * ECU's signal PDU instances, keeps those that pass a combined filter, and writes one LdComIPdu
 * container per kept instance holding two references, an API type and a direction. doTransform
 * creates the containers and drives the steps, makeLdComPduInstanceFilter builds the filter, and
 * exportPdus fills the entries. One DatagramInstanceCollector is shared by all steps, so the same
 * PduR upper-layer Tx fan-out info is used both to filter instances and to name them.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.LdComPduInstanceFilter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComDataTypeHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ComInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.EthernetTpAPIHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalPort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LdCom configurator
 * 
 */
public class LdComTransformer extends AbstractV2ComTransformer {

	/**
	 * Maps a COM signal PDU type to the LdComApiType enumeration value; a type not present as a
	 * key makes getLdComAPIType return null, because Map.get returns null for absent keys.
	 */
	private static final Map<String, String> COM_TO_LDCOM_PDU_TYPE_MAP = createComToLdComPduTypeMap();

	/**
	 * Filter that drops every PDU instance the fan-out info marks as a PduR upper-layer Tx fan-out
	 * destination and keeps all others.
	 */
	private static class UpperLayerTxFanoutFilter extends AbstractInstanceFilter<AbstractPduInstance> {
		private final PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo m_pduRULTxFanoutInfo;

		public UpperLayerTxFanoutFilter(PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo) {
			m_pduRULTxFanoutInfo = pduRULTxFanoutInfo;
		}

		@Override
		public boolean retainInst(AbstractPduInstance inst) {
			// Negated so that retaining means "not a fan-out destination".
			return !m_pduRULTxFanoutInfo.isPduRULTxFanoutDestInstance(inst);
		}
	}

	private static Map<String, String> createComToLdComPduTypeMap() {
		Map<String, String> ret = new LinkedHashMap<>();
		// For example, a COM PDU of type NORMAL is configured with the LDCOM_IF API type, and TP
		// with LDCOM_TP.
		ret.put("NORMAL", "LDCOM_IF");
		ret.put("TP", "LDCOM_TP");
		return ret;
	}

	public LdComTransformer() {
		super("LdCom");
	}

	@Override
	public void doTransform(ISystem sys, IEcuInstance ecu, Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext, INameMangler nm) throws APIException {
		// All PDU entries go into the LdComIPdu list inside this LdComConfig container.
		DCtxt config = dataContext.ctr.nsAddCtr("IDENTIFIABLE", "LdComConfig");
		DCtxt pduList = config.ctr.nsAddCtrLst("LdComIPdu");

		DatagramInstanceCollector dic = new DatagramInstanceCollector(ecu, sys, nm, m_status);
		// Maps each PDU instance to its signal instances; only the keys are used here.
		LinkedHashMap<AbstractPduInstance, List<SignalInstance>> allEcuPduInstances = dic.getAllSignalPduInstances();
		AbstractInstanceFilter<AbstractPduInstance> ldComPduInstFilter = makeLdComPduInstanceFilter(dic);
		// The result contains only the instances accepted by the combined filter from
		// makeLdComPduInstanceFilter.
		Collection<AbstractPduInstance> ldComPduInstances = AbstractInstanceFilter.apply(ldComPduInstFilter, allEcuPduInstances.keySet());
		EthernetTpAPIHelper ethTpAPIHelper = new EthernetTpAPIHelper(sys);
		exportPdus(ldComPduInstances, pduList, dic, ethTpAPIHelper, nm);
	}

	private AbstractInstanceFilter<AbstractPduInstance> makeLdComPduInstanceFilter(DatagramInstanceCollector dic) {
		// The signal port map is keyed by an identifiable paired with its communication direction,
		// and the LdCom PDU filter uses it to decide which PDUs qualify.
		LinkedHashMap<Pair<IIdentifiable, CommunicationDirectionType>, IISignalPort> signalPortMap = ComInfoCollector.getSignalPortMap(dic.getEcu(), dic.getSystem());
		AbstractInstanceFilter<AbstractPduInstance> upperLayerTxFanoutFilter = new UpperLayerTxFanoutFilter(dic.getPduRUpperLayerTxFanoutInfo());
		AbstractInstanceFilter<AbstractPduInstance> ldComPduInstFilter = new LdComPduInstanceFilter(true, new ComDataTypeHelper.SwDataDefPropsHelper(dic.getSystem()), signalPortMap, dic.getEcu(), dic.getSystem());
		// An instance is kept only if both filters retain it.
		return AbstractInstanceFilter.and(upperLayerTxFanoutFilter, ldComPduInstFilter);
	}

	private void exportPdus(Collection<AbstractPduInstance> ldComPduInstances, DCtxt pduList, DatagramInstanceCollector dic, EthernetTpAPIHelper ethTpAPIHelper, INameMangler nm) {
		for (AbstractPduInstance pduInst : ldComPduInstances) {
			// The same derived name is used for both the container name and the EcuC PDU
			// reference, so the two stay consistent.
			String pduInstName = TxPduFanoutHelper.getTxFanoutPduInstNameForModulesAbovePduR(pduInst, dic.getPduRUpperLayerTxFanoutInfo(), nm, isAddInstanceSuffixOptionSet());
			DCtxt pduCtr = pduList.ctr.nsAddCtr("IDENTIFIABLE", pduInstName);
			RefHelper.addRefWithValue(pduCtr, "LdComPduRef", RefHelper.getEcuCPduReference(pduInstName, getOptionsMap()));
			// The cast requires the instance's PDU to be an IISignalIPdu; any other type throws
			// ClassCastException.
			IISignalIPdu pdu = (IISignalIPdu) pduInst.getPdu();
			// Only the first signal-to-PDU mapping is used. A PDU with no mappings makes next()
			// throw NoSuchElementException.
			IISignalToIPduMapping sigToPduMapping = pdu.getISignalToPduMappings().values().iterator().next();
			RefHelper.addRefWithValue(pduCtr, "LdComSystemTemplateSignalRef",
					ComInfoCollector.getSysTPathToIPduMapping(pduInst.getPdu(), sigToPduMapping));
			pduCtr.var.nsAddValue("ENUMERATION", "LdComApiType", getLdComAPIType(pduInst, ethTpAPIHelper));
			// IN becomes LDCOM_RECEIVE, and every other direction becomes LDCOM_SEND.
			pduCtr.var.nsAddValue("ENUMERATION", "LdComIPduDirection", pduInst.getDirection() == CommunicationDirectionType.IN
					? "LDCOM_RECEIVE" : "LDCOM_SEND");
		}
	}

	private String getLdComAPIType(AbstractPduInstance pduInst, EthernetTpAPIHelper ethTpAPIHelper) {
		// The COM PDU type is derived with the Ethernet TP helper and then translated. For
		// example, "TP" yields "LDCOM_TP".
		return COM_TO_LDCOM_PDU_TYPE_MAP.get(ComInfoCollector.getComSignalPduType(pduInst, ethTpAPIHelper));
	}
}
