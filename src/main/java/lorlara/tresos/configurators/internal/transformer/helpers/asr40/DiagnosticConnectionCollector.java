package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceGrouper;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.IDiagnosticConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.diagnosticconnection.ITpConnectionIdent;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDcmIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPduTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a class aggregating various data points for each diagnostic
 * connection ({@link IDiagnosticConnection}). An instance of
 * {@link DiagnosticConnectionInfo} has all PDUs of various categories namely
 * functional request, physical request, response, Response on event (roe) and
 * periodic response, related to a specific {@link IDiagnosticConnection} .
 * 
 * To determine the association of PDUs with {@link IDiagnosticConnection} an
 * external {@link DatagramInstanceCollector} is queried, which has PDU &
 * PDUInstance (Pdu Triggering) related data as determined by bus traversal.
 */
public class DiagnosticConnectionCollector {

	/** filter to extract Diag PDUs */
	private static final AbstractInstanceFilter<AbstractPduInstance> FILTER_DIAG_UUDT = new AbstractInstanceFilter<AbstractPduInstance>() {
		@Override
		public boolean retainInst(AbstractPduInstance inst) {
			return inst.getPdu() instanceof IDcmIPdu;
		}
	};

	/** filter to extract all TX Doip PDU instances */
	private static final AbstractInstanceFilter<AbstractPduInstance> FILTER_TX = new AbstractInstanceFilter<AbstractPduInstance>() {
		@Override
		public boolean retainInst(AbstractPduInstance inst) {
			return CommunicationDirectionType.OUT == inst.getDirection();
		}
	};

	/** filter to extract all response SDU instances */
	private static final AbstractInstanceFilter<SduInstance> FILTER_RESP = new AbstractInstanceFilter<SduInstance>() {
		@Override
		public boolean retainInst(SduInstance inst) {
			return CommunicationDirectionType.OUT == inst.getDirection();
		}
	};

	/** filter to extract all request SDU instances */
	private static final AbstractInstanceFilter<SduInstance> FILTER_REQ = AbstractInstanceFilter
			.not(FILTER_RESP);

	/**
	 * This class assembles PDU instances and SDU instances related to a
	 * specific {@link IDiagnosticConnection}.
	 */
	public static class DiagnosticConnectionInfo {

		/** the related {@link IDiagnosticConnection} */
		public final IDiagnosticConnection m_diagnosticConn;

		/** all Sdu insts related to {@link IFunctionalRequest} */
		public final Set<SduInstance> m_funcReqSdus;

		/** all Sdu insts related to {@link IPhysicalRequest} */
		public final Set<SduInstance> m_physReqSdus;

		/** all Sdu insts related to {@link IResponse} */
		public final Set<SduInstance> m_respSdus;

		/** all Sdu insts related to {@link IResponseOnEvent} */
		public final Set<SduInstance> m_roeSdus;

		/**
		 * all Uudt Pdu insts related to {@link IDiagnosticConnection} is created
		 * for PeriodicResponseType.
		 */
		public final Set<AbstractPduInstance> m_uudtPeriodicResPdus;

		/**
		 * All data point of other the params is gathered from various sources.
		 * Refer {@link DiagnosticConnectionCollector} for more details.
		 * 
		 * @param diagnosticConn
		 * @param funcReqSdus
		 * @param physReqSdus
		 * @param respSdus
		 * @param roeSdus
		 * @param uudtPeriodicResPdus
		 */
		public DiagnosticConnectionInfo(IDiagnosticConnection diagnosticConn,
				Set<SduInstance> funcReqSdus, Set<SduInstance> physReqSdus,
				Set<SduInstance> respSdus, Set<SduInstance> roeSdus,
				Set<AbstractPduInstance> uudtPeriodicResPdus) {
			m_diagnosticConn = diagnosticConn;
			m_funcReqSdus = funcReqSdus;
			m_physReqSdus = physReqSdus;
			m_respSdus = respSdus;
			m_roeSdus = roeSdus;
			m_uudtPeriodicResPdus = uudtPeriodicResPdus;
		}
	}

	/***************************************************************************
	 * 
	 * Collect all instances for an ECU with their respect diagnostic
	 * connection.
	 * 
	 * @param dic
	 * @return
	 */
	public static Collection<DiagnosticConnectionInfo> getDiagnosticConnectionInfo(
			DatagramInstanceCollector dic) {
		/***********************************************************************
		 * 
		 * get all the PDU and SDU instances which are linked to a
		 * diagnostic connection of the system model
		 */

		Collection<DiagnosticConnectionInfo> ret = new LinkedHashSet<DiagnosticConnectionInfo>();
		Set<IDiagnosticConnection> allDCs = getAllDiagnosticConnections(dic
				.getEcu());

		/**
		 * Analyze the TX Doip Pdu instances and map them to their related
		 * diagnostic connections.
		 */
		Map<IDiagnosticConnection, Collection<AbstractPduInstance>> groupedUUDTPduInsts = mapUUDTPduInstsToDiagConn(
				dic, allDCs);

		/*
		 * group SDUs of ecu by their corresponding TP connection ident to
		 * obtain corresponding list of SDUs (usually 2: for req type and 1:
		 * positive response & 1: NRC)
		 */
		Map<ITpConnectionIdent, Collection<SduInstance>> grpedSduInsts = getGroupedSduInsts(dic);
		for (IDiagnosticConnection dc : allDCs) {
			// get request SDU instances by their corresponding
			// request type
			Set<SduInstance> funcReqSdus = getRequestSduInstancesFromIdents(
					dc.getFunctionalRequests(), grpedSduInsts);

			Set<SduInstance> responseSdus = getSduInstancesForIdent(
					dc.getResponse(), grpedSduInsts, FILTER_RESP);

			Set<SduInstance> roeSdus = getSduInstancesForIdent(
					dc.getResponseOnEvent(), grpedSduInsts, FILTER_RESP);

			Set<SduInstance> physReqSdus = getSduInstancesForIdent(
					dc.getPhysicalRequest(), grpedSduInsts, FILTER_REQ);

			Set<AbstractPduInstance> uudtPduInsts = Collections.emptySet();
			if (groupedUUDTPduInsts.containsKey(dc)) {
				uudtPduInsts = new LinkedHashSet<AbstractPduInstance>(
						groupedUUDTPduInsts.get(dc));
			}

			// add new diagnostic info only, when there is contained
			// PDU/SDU.
			if (funcReqSdus.size() + physReqSdus.size() + responseSdus.size()
					+ roeSdus.size() + uudtPduInsts.size() > 0) {
				ret.add(new DiagnosticConnectionInfo(dc, funcReqSdus,
						physReqSdus, responseSdus, roeSdus, uudtPduInsts));
			}
		}

		return ret;
	}

	/***************************************************************************
	 * determine functional and physical request SDUs from diagnostic connection
	 * 
	 * @param idents
	 *            all associated connection ident's along with request type
	 * @param grpedSduInsts
	 *            the cached mapping between {@link ITpConnectionIdent} and its
	 *            corresponding sdu list
	 * @return
	 */
	private static Set<SduInstance> getRequestSduInstancesFromIdents(
			Collection<? extends ITpConnectionIdent> idents,
			Map<ITpConnectionIdent, Collection<SduInstance>> grpedSduInsts) {
		Set<SduInstance> ret = new LinkedHashSet<SduInstance>();
		for (ITpConnectionIdent ident : idents) {
			if (grpedSduInsts.containsKey(ident)) {
				ret.addAll(getSduInstancesForIdent(ident, grpedSduInsts,
						FILTER_REQ));
			}
		}
		return ret;
	}

	/***************************************************************************
	 * find sdu instances in cached mapping for corresponding
	 * {@link ITpConnectionIdent}
	 * 
	 * @param ident
	 *            - search param
	 * @param grpedSduInsts
	 *            - cached mapping between {@link ITpConnectionIdent} and its
	 *            corresponding sdu list
	 * @param filter
	 *            - filter to extract only request or response sdu
	 *            instances
	 * @return
	 */
	private static Set<SduInstance> getSduInstancesForIdent(
			ITpConnectionIdent ident,
			Map<ITpConnectionIdent, Collection<SduInstance>> grpedSduInsts,
			AbstractInstanceFilter<SduInstance> filter) {
		Collection<SduInstance> src = Collections.emptySet();
		if (grpedSduInsts.containsKey(ident)) {
			src = grpedSduInsts.get(ident);
		}
		return new LinkedHashSet<SduInstance>(
				AbstractInstanceFilter.apply(filter, src));
	}

	/***************************************************************************
	 * find the respective UUDTs for diagnostic connection by traversing doip
	 * messages and construct a backward map between uudt and their
	 * corresponding diag connections
	 */
	private static Map<IDiagnosticConnection, Collection<AbstractPduInstance>> mapUUDTPduInstsToDiagConn(
			DatagramInstanceCollector dic, Set<IDiagnosticConnection> allDCs) {

		// extract all TX Doip PDU instances
		Set<AbstractPduInstance> txDoIPPduInsts = new LinkedHashSet<AbstractPduInstance>(
				AbstractInstanceFilter.apply(
						AbstractInstanceFilter.and(FILTER_DIAG_UUDT, FILTER_TX),
						dic.getAllPduInstances()));

		// group Doip PDU instances by their physical channel
		Map<IPhysicalChannel, Collection<AbstractPduInstance>> txDoIPPduInstsOfPhysChn = AbstractInstanceGrouper
				.group(PduInstanceGrouper.GRP_PHYS_CHN, txDoIPPduInsts);

		// build backward mapping uudt PDU instances to diag connection
		final Map<AbstractPduInstance, IDiagnosticConnection> uudtPduInstToDC = new LinkedHashMap<AbstractPduInstance, IDiagnosticConnection>();
		for (IDiagnosticConnection dc : allDCs) {
			for (IPduTriggering trg : dc.getPeriodicResponseUudts()) {
				IPhysicalChannel physChn = trg.getPhysicalChannel();
				if (txDoIPPduInstsOfPhysChn.containsKey(physChn)) {
					AbstractPduInstance uudtPduInst = getPduInstanceForPdu(
							trg.getIPdu(),
							txDoIPPduInstsOfPhysChn.get(physChn));
					if (uudtPduInst != null) {
						uudtPduInstToDC.put(uudtPduInst, dc);
					}
				}
			}
		}

		// perform grouping
		return AbstractInstanceGrouper.group(
				new AbstractInstanceGrouper<IDiagnosticConnection, AbstractPduInstance>() {
					@Override
					public IDiagnosticConnection getGroup(
							AbstractPduInstance inst) {
						return uudtPduInstToDC.get(inst);
					}
				}, uudtPduInstToDC.keySet());
	}

	/***************************************************************************
	 * find the respective {@link AbstractPduInstance} for a {@link IPdu} in
	 * provided collection
	 * 
	 * @param pdu
	 * @param uudtPduInsts
	 * @return
	 */
	private static AbstractPduInstance getPduInstanceForPdu(IPdu pdu,
			Collection<AbstractPduInstance> uudtPduInsts) {
		for (AbstractPduInstance uudtPduInst : uudtPduInsts) {
			if (uudtPduInst.getPdu() == pdu) {
				return uudtPduInst;
			}
		}
		return null;
	}

	/***************************************************************************
	 * get all IDiagnosticConnections for an ecu
	 * 
	 * @param ecu
	 * @return
	 */
	private static Set<IDiagnosticConnection> getAllDiagnosticConnections(
			IEcuInstance ecu) {
		LinkedHashSet<IDiagnosticConnection> ret = new LinkedHashSet<IDiagnosticConnection>();
		for (IEntity ent : SystemModelAdaptor.getEntitiesByType(
				SystemModelAdaptor.getASR(ecu), IDiagnosticConnection.class)) {
			ret.add((IDiagnosticConnection) ent);
		}
		return ret;
	}

	/***************************************************************************
	 * Returns a <code>Map</code> of SDU instances (induced by diagnostic
	 * connections only) grouped by ConnectionIdent (RX/TX PDU pair)
	 * 
	 * @return
	 */
	private static Map<ITpConnectionIdent, Collection<SduInstance>> getGroupedSduInsts(
			DatagramInstanceCollector dic) {

		// extract all asr4 relevant SDU instances
		Collection<SduInstance> sduInstsValidIdent = AbstractInstanceFilter
				.apply(new AbstractInstanceFilter<SduInstance>() {
					@Override
					public boolean retainInst(SduInstance inst) {
						return inst.getTpConnectionIdent() != null;
					}
				}, dic.getAllSduInstances());

		// group SDU by their corresponding TP connection ident
		// to obtain corresponding list of SDUs
		// (usually 2: for req type and 1: positive response & 1: NRC)
		return AbstractInstanceGrouper.group(
				new AbstractInstanceGrouper<ITpConnectionIdent, SduInstance>() {
					@Override
					public ITpConnectionIdent getGroup(SduInstance inst) {
						return inst.getTpConnectionIdent();
					}
				}, sduInstsValidIdent);
	}
}
