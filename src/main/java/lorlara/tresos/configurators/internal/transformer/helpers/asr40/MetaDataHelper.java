/*
 * Decides which meta data type, if any, a PDU instance needs. It creates that type once in a data
 * context and returns the same context on later requests. getMetaDataType first looks for an
 * ISignalIPdu carried directly in a socket whose single signal is a client/server call or return
 * signal, and gives it the socket connection id type. Otherwise, on a J1939 cluster, PDUs in a
 * frame may get the CAN id type and PDUs outside a frame the J1939 TP SDU type; both cases skip
 * gateway target PDUs. The MetaDataType list and each type container are created lazily and
 * cached, so repeated requests add no duplicates.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.FrameContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystemMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.IClientServerToSignalMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.IDataMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IJ1939Cluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainerIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IJ1939DcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.INmPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Class that helps to create MetaDataType data context entities.
 *
 */
public class MetaDataHelper {

	/**
	 * The first set holds call signals and the last set holds return signals of every
	 * client/server-to-signal mapping in the system; it is built once in the constructor and only
	 * read afterwards.
	 */
	private final Pair<Set<ISystemSignal>, Set<ISystemSignal>> clientCallServerReturnSignalsOfCSMappings;
	private final DCtxt pduCollCtr;
	/**
	 * Its tgtPduInsts set lists PDU instances that are excluded from both J1939 meta data types.
	 */
	private final GatewayInfoCollector.PduMappingInfo pmi;
	/**
	 * Stays null until the first meta data type is created, so a helper that never finds a match
	 * adds no MetaDataType list to the data context.
	 */
	private DCtxt metaDataTypeList;
	/**
	 * Keys are compared by identity, since MetaDataInfo does not override equals or hashCode; this
	 * works because only the three static constants are ever passed in, giving at most three
	 * entries.
	 */
	private final Map<MetaDataInfo, DCtxt> metaDataInfoToDCtxtMap;

	/**
	 * One meta data item, whose length and enumeration literal become the MetaDataItemLength and
	 * MetaDataItemType values of its container.
	 */
	private static class MetaDataItem {
		public final String itemName;
		public final long byteLen;
		public final String dataTypeEnum;

		public MetaDataItem(String itemName, long byteLen, String dataTypeEnum) {
			this.itemName = itemName;
			this.byteLen = byteLen;
			this.dataTypeEnum = dataTypeEnum;
		}
	}

	/**
	 * A named meta data type together with its items, which are written in iteration order.
	 */
	private static class MetaDataInfo {
		public final String typeName;
		public final Collection<MetaDataItem> metaDataitems;

		public MetaDataInfo(String typeName, Collection<MetaDataItem> metaDataitems) {
			this.typeName = typeName;
			this.metaDataitems = metaDataitems;
		}
	}

	/*
	 * PDU class list where all PDUs in it and all its subclasses support Meta Data.
	 */
	private static final List<Class<?>> FRM_PDU_CLASSES_SUPPORTING_META_DATA = Arrays.asList(IJ1939DcmIPdu.class,
			INmPdu.class, INPdu.class, IContainerIPdu.class);

        //@formatter:off
	private static final MetaDataInfo MDI_SOCKET_ID = new MetaDataInfo(
                "MetaDataTypeSocketConnectionId", 
                Arrays.asList(
                    new MetaDataItem("MetaDataItemSocketConnectionId", 2, "SOCKET_CONNECTION_ID_16")
                    )
                );
	/**
	 * Used for J1939 PDUs inside a frame, with a single 4-byte item.
	 */
	private static final MetaDataInfo MDI_CAN_ID = new MetaDataInfo(
                "MetaDataTypeCanId", 
                Arrays.asList(
                    new MetaDataItem("MetaDataItemCanId", 4, "CAN_ID_32")
                    )
                );
	/**
	 * Used for J1939 PDUs outside a frame; its three items add up to 1 + 2 + 2 = 5 bytes and are
	 * written in the listed order.
	 */
	private static final MetaDataInfo MDI_J1939TP_SDU = new MetaDataInfo(
                "MetaDataTypeJ1939TpSdu",
                Arrays.asList(
                    new MetaDataItem("Priority", 1, "PRIORITY_8"),
                    new MetaDataItem("SourceAddress", 2, "SOURCE_ADDRESS_16"), 
                    new MetaDataItem("TargetAddress", 2, "TARGET_ADDRESS_16")
                        )
                );
         //@formatter:on

	/**
	 * Constructor.
	 * 
	 * @param sys        {@link ISystem}.
	 * @param ecu        {@link IEcuInstance}.
	 * @param dic        {@link DatagramInstanceCollector}.
	 * @param pduCollCtr Data context to add the Meta Data type elements to.
	 */
	public MetaDataHelper(ISystem sys, IEcuInstance ecu, DatagramInstanceCollector dic, DCtxt pduCollCtr) {
		// Reads the mappings of the whole system, not just those of the given ECU.
		clientCallServerReturnSignalsOfCSMappings = getclientCallServerReturnSignalsOfCSMappings(sys);
		this.pduCollCtr = pduCollCtr;
		metaDataTypeList = null;
		metaDataInfoToDCtxtMap = new LinkedHashMap<>();
		// Built from the gateway element of the given ECU, so exclusions for target PDU instances
		// depend on that ECU.
		pmi = new GatewayInfoCollector.PduMappingInfo(GatewayInfoCollector.getGatewayElementOfECUInstance(sys, ecu),
				dic);
	}

	/**
	 * Returns the {@link DCtxt} for the Meta Data type of the {@link MetaDataInfo}
	 * corresponding to the passed {@link AbstractPduInstance} if applicable. For
	 * all {@link AbstractPduInstance}s where no {@link MetaDataInfo} can be
	 * determined 'null' will be returned.
	 * 
	 * @param pduInst {@link AbstractPduInstance}.
	 * @return Meta Data type {@link DCtxt}. May return 'null'.
	 */
	public DCtxt getMetaDataType(AbstractPduInstance pduInst) {
		MetaDataInfo info = null;
		DCtxt ret = null;

		// The socket check runs first, so a PDU matching it never reaches the J1939 checks.
		if (isServerMetaDataCallReturnPDU(pduInst)) {
			info = MDI_SOCKET_ID;
		} else if (isJ1939PduInstance(pduInst)) {
			info = getJ1939MetaDataForPduInstance(pduInst);
		}

		// When neither branch matches, nothing is created and null is returned.
		if (info != null) {
			ret = getMetaDataDCtxtForMetaDataInfo(info);
		}

		return ret;
	}

	private boolean isJ1939PduInstance(AbstractPduInstance pduInst) {
		// The PDU counts as J1939 when the cluster owning its physical channel is an
		// IJ1939Cluster.
		return SystemModelAdaptor.getClusterOfPhysicalChannel(pduInst.getPhysicalChannel()) instanceof IJ1939Cluster;
	}

	private MetaDataInfo getJ1939MetaDataForPduInstance(AbstractPduInstance pduInst) {
		// A PDU inside a FrameContainment takes the frame path, which can yield the CAN id type;
		// any other PDU takes the SDU path, which can yield the J1939 TP SDU type.
		return getFrameInstance(pduInst) != null ? getJ1939MetaDataForFramePduInstance(pduInst)
				: getJ1939MetaDataForSduInstance(pduInst);
	}

	private MetaDataInfo getJ1939MetaDataForFramePduInstance(AbstractPduInstance pduInst) {
		MetaDataInfo ret = null;
		// A gateway target instance gets no CAN id type even if its PDU type would support it.
		if (!pmi.tgtPduInsts.contains(pduInst) && isFramePduInstanceSupportingMetaData(pduInst)) {
			ret = MDI_CAN_ID;
		}
		return ret;
	}

	private boolean isFramePduInstanceSupportingMetaData(AbstractPduInstance pduInst) {
		IPdu pdu = pduInst.getPdu();
		// Any one condition is enough: it is a requestable lower layer instance, its PGN is ACKM
		// or RQST, or its PDU object is one of the listed types.
		return J1939Helper.isComRequestableLowerLayerInstance(pduInst) || isRqstOrAckmPDU(pduInst)
				|| isPduTypeSupportingMetaData(pdu.getClass());
	}

	private boolean isRqstOrAckmPDU(AbstractPduInstance pduInst) {
		boolean ret = false;
		// Without an extended CAN id the PGN cannot be derived, so the check yields false.
		Optional<Long> optExtCanIdOfPduInst = J1939Helper.getExtendedCanId(pduInst);
		if (optExtCanIdOfPduInst.isPresent()) {
			long pgn = J1939Helper.getPGNFromExtendedCanId(optExtCanIdOfPduInst.get());
			ret = (pgn == J1939Helper.PGN_ACKM || pgn == J1939Helper.PGN_RQST);
		}
		return ret;
	}

	private boolean isPduTypeSupportingMetaData(Class<?> pduClass) {
		// isAssignableFrom compares against the runtime class of the PDU object, so any
		// implementation of, for example, INmPdu matches.
		return FRM_PDU_CLASSES_SUPPORTING_META_DATA.stream().anyMatch(clazz -> clazz.isAssignableFrom(pduClass));
	}

	private MetaDataInfo getJ1939MetaDataForSduInstance(AbstractPduInstance pduInst) {
		MetaDataInfo ret = null;
		IPdu sdu = pduInst.getPdu();
		// Like the frame path, this excludes gateway target instances; otherwise a requestable
		// lower layer instance or a J1939 DCM I-PDU qualifies.
		if (!pmi.tgtPduInsts.contains(pduInst)
				&& (J1939Helper.isComRequestableLowerLayerInstance(pduInst) || sdu instanceof IJ1939DcmIPdu)) {
			ret = MDI_J1939TP_SDU;
		}
		return ret;
	}

	private DCtxt getMetaDataDCtxtForMetaDataInfo(MetaDataInfo info) {
		DCtxt ret = metaDataInfoToDCtxtMap.get(info);

		if (ret == null) {
			// Creation happens only on a cache miss, so each meta data type container is added to
			// the data context once per helper.
			ret = createMetaDataType(info);
			metaDataInfoToDCtxtMap.put(info, ret);
		}

		return ret;
	}

	private DCtxt createMetaDataType(MetaDataInfo info) {
		DCtxt metaDataTypeCtrList = getMetaDataTypeList();
		// The type container is named after typeName inside the shared MetaDataType list and gets
		// its own MetaDataItem list.
		DCtxt metaDataTypeCtr = metaDataTypeCtrList.ctr.nsAddCtr("IDENTIFIABLE", info.typeName);
		DCtxt metaDataItemCtrList = metaDataTypeCtr.ctr.nsAddCtrLst("MetaDataItem");
		for (MetaDataItem item : info.metaDataitems) {
			DCtxt metaDataItemCtr = metaDataItemCtrList.ctr.nsAddCtr("IDENTIFIABLE", item.itemName);
			// For the CAN id type this writes MetaDataItemLength 4 and MetaDataItemType CAN_ID_32.
			metaDataItemCtr.var.nsAddInt("INTEGER", "MetaDataItemLength", item.byteLen);
			metaDataItemCtr.var.nsAddValue("ENUMERATION", "MetaDataItemType", item.dataTypeEnum);
		}

		return metaDataTypeCtr;
	}

	private DCtxt getMetaDataTypeList() {
		if (metaDataTypeList == null) {
			// Created under the PDU collection container passed to the constructor.
			metaDataTypeList = pduCollCtr.ctr.nsAddCtrLst("MetaDataType");
		}
		return metaDataTypeList;
	}

	private Pair<Set<ISystemSignal>, Set<ISystemSignal>> getclientCallServerReturnSignalsOfCSMappings(ISystem sys) {
		Set<ISystemSignal> clientCallSysSigs = new LinkedHashSet<>();
		Set<ISystemSignal> serverReturnSysSigs = new LinkedHashSet<>();
		for (ISystemMapping systemMapping : sys.getMappings().values()) {
			for (IDataMapping dataMapping : systemMapping.getDataMappings()) {
				if (dataMapping instanceof IClientServerToSignalMapping) {
					IClientServerToSignalMapping csToSignalMapping = (IClientServerToSignalMapping) dataMapping;
					ISystemSignal callSig = csToSignalMapping.getCallSignal();
					ISystemSignal retSig = csToSignalMapping.getReturnSignal();
					// Mappings without a call or return signal add nothing to the corresponding
					// set; the sets drop duplicates and keep insertion order.
					if (callSig != null) {
						clientCallSysSigs.add(callSig);
					}
					if (retSig != null) {
						serverReturnSysSigs.add(retSig);
					}
				}
			}
		}

		return new Pair<>(clientCallSysSigs, serverReturnSysSigs);
	}

	private boolean isServerMetaDataCallReturnPDU(AbstractPduInstance pduInst) {
		boolean ret = false;
		CommunicationDirectionType dir = pduInst.getDirection();
		IPdu pdu = pduInst.getPdu();
		// Only an ISignalIPdu placed directly in a SocketContainment is checked further; any other
		// PDU yields false.
		if (pdu instanceof IISignalIPdu && isTransmittedDirectlyInSocket(pduInst)) {
			IISignalIPdu iSignalIPdu = (IISignalIPdu) pdu;
			ret = isMetaDataISignalIPdu(iSignalIPdu, dir);
		}
		return ret;
	}

	private AbstractFrameInstance getFrameInstance(AbstractPduInstance pduInst) {
		AbstractFrameInstance ret = null;
		if (pduInst.getContainment() instanceof FrameContainment) {
			ret = ((FrameContainment) pduInst.getContainment()).getFrameInstance();
		}

		return ret;
	}

	private boolean isMetaDataISignalIPdu(IISignalIPdu iSignalIPdu, CommunicationDirectionType dir) {
		// The && order matters: the signal lookup below reads only the first signal, which
		// requires exactly one to be present.
		return containsExactlyOneISignal(iSignalIPdu)
				&& isFirstISignalReferencedByClientServerToSignalMapping(iSignalIPdu, dir);
	}

	private boolean isFirstISignalReferencedByClientServerToSignalMapping(IISignalIPdu pdu,
			CommunicationDirectionType dir) {
		// Relies on containsExactlyOneISignal having passed, so the iterator has exactly one
		// element.
		IISignal singleISignal = getISignalsOfISignalIPdu(pdu).iterator().next();

		// Direction IN looks up call signals and any other direction looks up return signals; for
		// example, a received PDU whose only signal refers to a mapped call signal matches.
		Set<ISystemSignal> sysSignals = dir == CommunicationDirectionType.IN ? clientCallServerReturnSignalsOfCSMappings.getFirst()
				: clientCallServerReturnSignalsOfCSMappings.getLast();

		return sysSignals.contains(singleISignal.getSystemSignal());
	}

	private boolean containsExactlyOneISignal(IISignalIPdu pdu) {
		// Mappings with a null signal are not counted, so a PDU with two mappings where one lacks
		// a signal still counts as having exactly one.
		return getISignalsOfISignalIPdu(pdu).size() == 1;
	}

	private Collection<IISignal> getISignalsOfISignalIPdu(IISignalIPdu iSignalIPdu) {
		Collection<IISignal> ret = new LinkedList<>();
		// Collects the non-null signals of all signal-to-PDU mappings of the PDU.
		for (IISignalToIPduMapping s2p : iSignalIPdu.getISignalToPduMappings().values()) {
			IISignal iSignal = s2p.getISignal();
			if (iSignal != null) {
				ret.add(iSignal);
			}
		}
		return ret;
	}

	private boolean isTransmittedDirectlyInSocket(AbstractPduInstance pduInst) {
		final AbstractContainment pduContainment = pduInst.getContainment();
		return pduContainment instanceof SocketContainment;
	}
}
