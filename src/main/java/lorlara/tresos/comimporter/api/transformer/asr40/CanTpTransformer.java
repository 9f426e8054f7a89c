/*
 * Builds the CanTp module configuration for one ECU instance from the system model. doTransform
 * creates a CanTpConfig container with a channel list and asks a DatagramInstanceCollector which
 * CanTp channels and connections to export. Each channel becomes a channel container, and each of
 * its connections becomes an Rx or Tx N-SDU according to the direction of its SDU instance. Each
 * N-SDU gets data and flow-control N-PDU references, addressing values, padding, target address
 * type and timing parameters. Values that cannot be set are recorded through addStatus or the
 * shared m_status instead of being thrown. After all channels, the main function period is taken
 * from the ECU's TP ECU entries and checked for consistency.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.CanTpModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterConsistencyChecker;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TpInfoCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.CanTpAddressingFormatType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.CanTpChannelModeType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpAddress;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpConnection;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpEcu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transportprotocols.ICanTpNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CanTpTransformer extends AbstractV2ComTransformer { 

    public CanTpTransformer() {
        super("CanTp"); //$NON-NLS-1$
    }
    
    /**
     * Maps the three addressing formats to their configuration enumerator literals; setEnumParam
     * uses it to translate a connection's AddressingFormat, and LinkedHashMap keeps the listed
     * order.
     */
    private static final LinkedHashMap<Object, String> ADDRESSING_FORMAT_VALS = getAddressingFormatVals();
    
    private static LinkedHashMap<Object, String> getAddressingFormatVals() {
        LinkedHashMap<Object, String> ret = new LinkedHashMap<Object, String>();
        ret.put(CanTpAddressingFormatType.STANDARD, "CANTP_STANDARD"); //$NON-NLS-1$
        ret.put(CanTpAddressingFormatType.EXTENDED, "CANTP_EXTENDED"); //$NON-NLS-1$
        ret.put(CanTpAddressingFormatType.MIXED, "CANTP_MIXED"); //$NON-NLS-1$
        return ret;
    }
    
    /**
     * Maps the full- and half-duplex channel modes to their enumerator literals for the channel's
     * CanTpChannelMode parameter.
     */
    private static final LinkedHashMap<Object, String> CHANNEL_MODE_VALS = getChannelModeVals();
    
    private static LinkedHashMap<Object, String> getChannelModeVals() {
        LinkedHashMap<Object, String> ret = new LinkedHashMap<Object, String>();
        ret.put(CanTpChannelModeType.FULLDUPLEXMODE, "CANTP_MODE_FULL_DUPLEX"); //$NON-NLS-1$
        ret.put(CanTpChannelModeType.HALFDUPLEXMODE, "CANTP_MODE_HALF_DUPLEX"); //$NON-NLS-1$
        return ret;
    }    
    
    @Override
    public void doTransform(ISystem systemModel, IEcuInstance ecuInstance, 
            Map<String, ModuleConfiguration> modules, Map<String, String> options, 
            DCtxt dataContext, INameMangler nm) throws APIException {
        // The suffix option is read once and passed down, so SDU and PDU instance names are built
        // the same way for container names and for the references that point at them.
        final boolean addInstanceSuffix = isAddInstanceSuffixOptionSet();
        // Nesting is CanTpConfig list, one CanTpConfig, then a CanTpChannel list; these containers
        // are created even when there is nothing to export, leaving an empty channel list.
        DCtxt configList = dataContext.ctr.nsAddCtrLst("CanTpConfig"); //$NON-NLS-1$
        DCtxt config = configList.ctr.nsAddCtr("IDENTIFIABLE", "CanTpConfig"); //$NON-NLS-1$ //$NON-NLS-2$
        DCtxt chnList = config.ctr.nsAddCtrLst("CanTpChannel"); //$NON-NLS-1$
        final DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);
        LinkedHashMap<ICanTpChannel, LinkedHashSet<ICanTpConnection>> canTpChnsAndConns = dic.getCanTpChannelConnectionsToExport();
        LinkedHashSet<ICanTpEcu> allTpEcus = new LinkedHashSet<ICanTpEcu>();
        for (final ICanTpChannel tpChn : canTpChnsAndConns.keySet()) {
            exportCanTpChannel(tpChn, canTpChnsAndConns.get(tpChn), addInstanceSuffix, nm, chnList, dic);
            // Collects the TP ECUs of every exported channel's configuration; the LinkedHashSet
            // drops duplicates when several channels share one configuration, and it keeps
            // first-seen order.
            allTpEcus.addAll(tpChn.getCanTpConfig().getTpEcus());
            
        }
        // With no channels, no main function period is written and no consistency check runs.
        if (canTpChnsAndConns.size() > 0) {
            exportMainFunctionPeriod(allTpEcus, ecuInstance, config);
        }
    }

    /**
     * Keeps only the TP ECUs whose ECU instance is the very same object as ecuInstance, skipping
     * null entries. Only the first match in set order supplies CycleTimeMainFunction as
     * CanTpMainFunctionPeriod. All matches, including that first one, are then checked for an
     * equal CycleTimeMainFunction. If none match, no period is written and the check gets an empty
     * set.
     */
    private void exportMainFunctionPeriod(LinkedHashSet<ICanTpEcu> allTpEcus, IEcuInstance ecuInstance,
            DCtxt canTpConfig) {
        LinkedHashSet<ICanTpEcu> tpEcusOfEcuInstance = new LinkedHashSet<ICanTpEcu>();
        for (ICanTpEcu tpEcu : allTpEcus) {
            if (tpEcu != null && tpEcu.getEcuInstance() == ecuInstance) {
                // The empty-set test makes the parameter come from the first matching TP ECU only,
                // before it is added.
                if (tpEcusOfEcuInstance.size() == 0) {
                    ParameterTransformer pt = new ParameterTransformer(tpEcu, canTpConfig);
                    pt.setFloatParam("CycleTimeMainFunction", "CanTpMainFunctionPeriod", m_status); //$NON-NLS-1$ //$NON-NLS-2$
                }
                tpEcusOfEcuInstance.add(tpEcu);
            }
        }
        
        ParameterConsistencyChecker.checkConsistency(tpEcusOfEcuInstance, new String[] {"CycleTimeMainFunction"}, m_status); //$NON-NLS-1$
    }

    private void exportCanTpChannel(final ICanTpChannel tpChn, LinkedHashSet<ICanTpConnection> canTpConnections,
            boolean addInstanceSuffix, final INameMangler nameMangler, DCtxt chnList, final DatagramInstanceCollector dic) {
        // The channel container is named by the mangled channel name. Both the Rx and Tx N-SDU
        // lists are always created, even when one stays empty.
        String chnName = nameMangler.getMangledName(tpChn);
        DCtxt chn = chnList.ctr.nsAddCtr("IDENTIFIABLE", chnName); //$NON-NLS-1$
        ParameterTransformer pt = new ParameterTransformer(tpChn, chn);
        pt.setEnumParam("ChannelMode", "CanTpChannelMode", CHANNEL_MODE_VALS, m_status); //$NON-NLS-1$ //$NON-NLS-2$
        DCtxt rxNSduList = chn.ctr.nsAddCtrLst("CanTpRxNSdu"); //$NON-NLS-1$
        DCtxt txNSduList = chn.ctr.nsAddCtrLst("CanTpTxNSdu"); //$NON-NLS-1$
        for (final ICanTpConnection tpConn : canTpConnections) {
            CanTpSduInstance sduInst = dic.getSduInstanceOfConnection(tpConn);
            String sduName = sduInst.getInstanceName(addInstanceSuffix);
            CommunicationDirectionType dirOfConn = sduInst.getDirection();
            AbstractPduInstance nPduInstance = sduInst.getDataNPduInstance();
            AbstractPduInstance fcNPduInstance = sduInst.getFcNPduInstance();
            final boolean isMulticast = sduInst.isMulticast();
            // Connections whose SDU direction is neither IN nor OUT produce no N-SDU.
            if (dirOfConn == CommunicationDirectionType.IN) {
                exportNSdu(rxNSduList, tpConn, nPduInstance, fcNPduInstance, addInstanceSuffix, true, false, isMulticast, sduName);
            } else if (dirOfConn == CommunicationDirectionType.OUT) {
                // For Tx, every connection carrying the same SDU instance is considered. More than
                // one makes the N-SDU functional (CANTP_FUNCTIONAL) even when the SDU is not
                // flagged multicast. If their first receivers have different TP addresses, for
                // example 0x10 and 0x20, CanTpNTa is left out.
                Collection<ICanTpConnection> allConnectionsOfSdu = dic.getCanTpConnectionsOfSduInstance(sduInst);
                final boolean connsHaveDifferentRxAdr = checkTxConns(allConnectionsOfSdu);
                final boolean isVwMulticast = allConnectionsOfSdu.size() > 1;
                exportNSdu(txNSduList, tpConn, nPduInstance, fcNPduInstance, addInstanceSuffix, false, 
                           connsHaveDifferentRxAdr, isMulticast || isVwMulticast, sduName);
            }
        }
    }
    
    /**
     * Compares every connection against the first one and returns whether any pair has different
     * first-receiver TP addresses. A pair where either address is unknown does not count. Example:
     * addresses 5, 5 and 7 give true; 5 and null give false. Differences in the data PDU,
     * flow-control PDU, addressing format, padding or transmitter, or in their validity flags,
     * raise one warning at the end, named after the first connection's TP SDU. The collection must
     * not be empty, because its first element is read unconditionally.
     */
    private boolean checkTxConns(Collection<ICanTpConnection> allConnectionsOfSdu) {
        boolean inconsistentParams = false;
        boolean differntRxAdr = false;
        ICanTpConnection firstConn = allConnectionsOfSdu.iterator().next();
        final IIPdu txSdu = firstConn.getTpSdu();
        final Long rxAddressOfFirstConn = getTpAddressValueOfFirstReceiver(firstConn.getReceivers());
        for (final ICanTpConnection conn : allConnectionsOfSdu) {
            // The first connection is the reference, so it is not compared with itself.
            if (conn == firstConn) continue;
            if (    conn.isDataPduValid() != firstConn.isDataPduValid()
                    || conn.getDataPdu() != firstConn.getDataPdu()
                    || conn.isFlowControlPduValid() != firstConn.isFlowControlPduValid() 
                    || conn.getFlowControlPdu() != firstConn.getFlowControlPdu()
                    || conn.isAddressingFormatValid() != firstConn.isAddressingFormatValid() 
                    || conn.getAddressingFormat() != firstConn.getAddressingFormat()
                    || conn.isPaddingActivationValid() != firstConn.isPaddingActivationValid() 
                    || conn.getPaddingActivation() != firstConn.getPaddingActivation()
                    || conn.isTransmitterValid() != firstConn.isTransmitterValid() 
                    || conn.getTransmitter() != firstConn.getTransmitter()
               ) {
                inconsistentParams = true;
            }
            Long rxAddress = getTpAddressValueOfFirstReceiver(conn.getReceivers());
            if (rxAddressOfFirstConn != null && rxAddress != null) {
                if (!rxAddressOfFirstConn.equals(rxAddress)) {
                    differntRxAdr = true;
                }
            }
        }
        if (inconsistentParams) {
            addStatus(CanTpModelTransformerOperationStatus.WARNING_INCONSISTENT_CONNECTIONS(txSdu.getShortName()));
        }
        return differntRxAdr;
    }

    /**
     * Creates the N-SDU container named after the SDU instance and fills it in a fixed order.
     * First come the data and flow-control N-PDUs and the reference to the ECU-C PDU of the same
     * name. Then follow the addressing-specific values, padding, target address type and
     * addressing format, and last the direction-specific timing parameters.
     */
    private void exportNSdu(DCtxt nSduList, ICanTpConnection tpConn, final AbstractPduInstance pduInstance,
                            AbstractPduInstance fcNPduInstance, boolean addInstanceSuffix, final boolean isRx, final boolean connsHaveDifferentRxAdr,
                            boolean isMulticast, String sduName) {
        DCtxt nSdu = nSduList.ctr.nsAddCtr("IDENTIFIABLE", sduName); //$NON-NLS-1$
        exportNPdu(nSdu, sduName, pduInstance, isRx, false, addInstanceSuffix);
        exportNPdu(nSdu, sduName, fcNPduInstance, isRx, true, addInstanceSuffix);
        String dirString = isRx ? "Rx" : "Tx"; //$NON-NLS-1$ //$NON-NLS-2$
        RefHelper.addRefWithValue(nSdu, "CanTp" + dirString + "NSduRef",  //$NON-NLS-1$ //$NON-NLS-2$
                                  RefHelper.getEcuCPduReference(sduName, getOptionsMap()));
        // With EXTENDED addressing, CanTpNSa is always attempted and CanTpNTa only when the Tx
        // connections agree on the receiver address; Rx callers pass false, so Rx always attempts
        // it. MIXED writes only CanTpNAe, STANDARD none. If the format is not valid, none of them
        // are written and no status is added here.
        if (tpConn.isAddressingFormatValid()) {
            final CanTpAddressingFormatType addressingFormat = tpConn.getAddressingFormat();
            if (addressingFormat == CanTpAddressingFormatType.EXTENDED) {
                if (!connsHaveDifferentRxAdr) {
                    exportCanTpNTa(nSdu, tpConn);
                }
                exportCanTpNSa(nSdu, tpConn);
            }
            if (addressingFormat == CanTpAddressingFormatType.MIXED) {
                exportCanTpNAe(nSdu, tpConn);
            }
        }
        exportCanTpPaddingActivation(isRx, tpConn, nSdu);
        exportCanTpTaType(isRx, nSdu, isMulticast);
        exportCanTpAddressingFormat(isRx, tpConn, nSdu);
        if (isRx) {
            exportRxNSduParams(nSdu, tpConn);
        } else {
            exportTxNSduParams(nSdu, tpConn);
        }
    }
    
    private void exportCanTpAddressingFormat(boolean isRx, ICanTpConnection tpConn, DCtxt sdu) {
        String afString = isRx ? "CanTpRxAddressingFormat" : "CanTpTxAddressingFormat"; //$NON-NLS-1$ //$NON-NLS-2$
        ParameterTransformer pt = new ParameterTransformer(tpConn, sdu);
        pt.setEnumParam("AddressingFormat", afString, ADDRESSING_FORMAT_VALS, m_status); //$NON-NLS-1$
    }

    /**
     * Written directly rather than through a ParameterTransformer, so every N-SDU gets a target
     * address type: CANTP_FUNCTIONAL for multicast, CANTP_PHYSICAL otherwise.
     */
    private void exportCanTpTaType(boolean isRx, DCtxt sdu, boolean isMulticast) {
        String taTypeString = isRx ? "CanTpRxTaType" : "CanTpTxTaType"; //$NON-NLS-1$ //$NON-NLS-2$
        final String taTypeValue = 
                isMulticast ? "CANTP_FUNCTIONAL" //$NON-NLS-1$
                            : "CANTP_PHYSICAL"; //$NON-NLS-1$
        sdu.var.nsAddValue("ENUMERATION", taTypeString, taTypeValue); //$NON-NLS-1$
    }

    /**
     * A valid padding flag becomes CANTP_ON or CANTP_OFF. Otherwise a could-not-set status with
     * the N-SDU path is recorded and the parameter is left out.
     */
    private void exportCanTpPaddingActivation(boolean isRx, ICanTpConnection tpConn, DCtxt sdu) {
        String paString = isRx? "CanTpRxPaddingActivation": "CanTpTxPaddingActivation"; //$NON-NLS-1$ //$NON-NLS-2$
        if (tpConn.isPaddingActivationValid()) {
            String paValue = tpConn.getPaddingActivation() 
                    ? "CANTP_ON" //$NON-NLS-1$
                    : "CANTP_OFF"; //$NON-NLS-1$
            sdu.var.nsAddValue("ENUMERATION", paString, paValue); //$NON-NLS-1$
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(paString, sdu.getPath()));
        }
    }

    /**
     * The transmit-side extension comes from the transmitter's TP address. The receive side comes
     * from the multicast address if present, otherwise from the first receiver's address. When a
     * multicast address exists but has no valid extension, the receive side stays null and the
     * receivers are not consulted.
     */
    private void exportCanTpNAe(DCtxt sdu, ICanTpConnection tpConn) {
        Long rxAe = null;
        Long txAe = null;
        ICanTpNode transmitter = tpConn.getTransmitter();
        if (transmitter != null) {
            ICanTpAddress tpAddress = transmitter.getTpAddress();
            if (tpAddress != null && tpAddress.isTpAddressExtensionValueValid()) {
                txAe = new Long(tpAddress.getTpAddressExtensionValue());
            }
        }
        ICanTpAddress mcAddress = tpConn.getMulticast();
        if (mcAddress != null) {
            rxAe = mcAddress.isTpAddressExtensionValueValid() ? new Long(mcAddress.getTpAddressExtensionValue()) : null;
        } else {
            Set<? extends ICanTpNode> receivers = tpConn.getReceivers();
            if (receivers != null && receivers.size() > 0) {
                ICanTpAddress receiverTpAddress = receivers.iterator().next().getTpAddress();
                if (receiverTpAddress != null && receiverTpAddress.isTpAddressExtensionValueValid()) {
                    rxAe = receiverTpAddress.getTpAddressExtensionValue();
                }
            }
        }
        
        // CanTpNAe is written only when both extensions are known and equal; for example 3 and 3
        // give CanTpNAe 3. Values 3 and 4, or any missing value, record a could-not-set status
        // instead.
        if (txAe != null && rxAe != null && txAe.equals(rxAe)) {
            DCtxt tpNAe = sdu.ctr.nsAddCtr("IDENTIFIABLE", "CanTpNAe"); //$NON-NLS-1$ //$NON-NLS-2$
            tpNAe.var.nsAddInt("INTEGER", "CanTpNAe", txAe); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanTpNAe", sdu.getPath())); //$NON-NLS-1$
        }
    }

    private void exportCanTpNSa(DCtxt sdu, ICanTpConnection tpConn) {
        // The source address is the transmitter's TP address as resolved by TpInfoCollector; a
        // null result records a could-not-set status and no CanTpNSa container.
        Long canTpSa = TpInfoCollector.getTpAddressOfNode(tpConn.getTransmitter());
        if (canTpSa != null) {
            DCtxt tpNSa = sdu.ctr.nsAddCtr("IDENTIFIABLE", "CanTpNSa"); //$NON-NLS-1$ //$NON-NLS-2$
            tpNSa.var.nsAddInt("INTEGER", "CanTpNSa", canTpSa); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanTpNSa", sdu.getPath())); //$NON-NLS-1$
        }
    }

    private void exportCanTpNTa(DCtxt sdu, ICanTpConnection tpConn) {
        Set<? extends ICanTpNode> receivers = tpConn.getReceivers();
        Long mcAddressValue = TpInfoCollector.getMulticastTpAddressValue(tpConn);
        Long canTpNTaValue = null;
        // Several receivers with no multicast address have no single target, so only the dedicated
        // status is recorded and no generic could-not-set status follows. Example: two receivers
        // and no multicast address hit this branch.
        if (receivers.size() > 1 && mcAddressValue == null) {
            addStatus(CanTpModelTransformerOperationStatus.MULTIPLE_RECEIVERS_BUT_NO_MULTICAST(sdu.getPath()));
        } else {
            // The multicast address wins over the receivers; otherwise the first receiver's
            // address is used, which is the only one once the branch above has ruled out several
            // receivers without multicast.
            if (mcAddressValue != null) {
                canTpNTaValue = mcAddressValue;
            } else {
                canTpNTaValue = getTpAddressValueOfFirstReceiver(receivers);
            }
            if (canTpNTaValue != null) {
                DCtxt tpNTa = sdu.ctr.nsAddCtr("IDENTIFIABLE", "CanTpNTa"); //$NON-NLS-1$ //$NON-NLS-2$
                tpNTa.var.nsAddInt("INTEGER", "CanTpNTa", canTpNTaValue); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("CanTpNTa", sdu.getPath())); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns null for an empty set. With several receivers, "first" means the set's iteration
     * order, so the result depends on that order.
     */
    private Long getTpAddressValueOfFirstReceiver(Set<? extends ICanTpNode> receivers) {
        return receivers.size() > 0 ? TpInfoCollector.getTpAddressOfNode(receivers.iterator().next()) : null;
    }

    /**
     * The As timeout is read from the transmitter node, while Bs, Cs and cancellation come from
     * the connection itself. Each ParameterTransformer is handed m_status for reporting.
     */
    private void exportTxNSduParams(DCtxt sdu, ICanTpConnection tpConn) {
        ICanTpNode tpNode = tpConn.getTransmitter();
        ParameterTransformer ptNode = new ParameterTransformer(tpNode, sdu);        
        ParameterTransformer ptConn = new ParameterTransformer(tpConn, sdu);        
        ptNode.setFloatParam("TimeoutAs", "CanTpNas", m_status); //$NON-NLS-1$ //$NON-NLS-2$
        ptConn.setFloatParam("TimeoutBs", "CanTpNbs", m_status); //$NON-NLS-1$ //$NON-NLS-2$
        ptConn.setFloatParam("TimeoutCs", "CanTpNcs", m_status); //$NON-NLS-1$ //$NON-NLS-2$
        ptConn.setBooleanParam("Cancellation", "CanTpTc", m_status); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * BS, Br and Cr come from the connection. Wait-frame maximum, Ar and STmin come from the
     * receiving node, and are written only when getTpNodeOfP2PConnection finds one; otherwise they
     * are silently omitted.
     */
    private void exportRxNSduParams(DCtxt sdu, ICanTpConnection tpConn) {
        ParameterTransformer ptConn = new ParameterTransformer(tpConn, sdu);
        ptConn.setIntParam("MaxBlockSize", "CanTpBs", m_status); //$NON-NLS-1$ //$NON-NLS-2$
        ptConn.setFloatParam("TimeoutBr", "CanTpNbr", m_status); //$NON-NLS-1$ //$NON-NLS-2$
        ptConn.setFloatParam("TimeoutCr", "CanTpNcr", m_status); //$NON-NLS-1$ //$NON-NLS-2$
        ICanTpNode rxNode = getTpNodeOfP2PConnection(tpConn);
        if (rxNode != null) {
            ParameterTransformer ptNode = new ParameterTransformer(rxNode, sdu);
            ptNode.setIntParam("MaxFcWait", "CanTpRxWftMax", m_status); //$NON-NLS-1$ //$NON-NLS-2$
            ptNode.setFloatParam("TimeoutAr", "CanTpNar", m_status); //$NON-NLS-1$ //$NON-NLS-2$
            ptNode.setFloatParam("StMin", "CanTpSTmin", m_status); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * A connection counts as point-to-point only when it has no multicast address and exactly one
     * receiver. Then that receiver is returned; otherwise null.
     */
    private ICanTpNode getTpNodeOfP2PConnection(ICanTpConnection tpConn) {
        if (   tpConn.getMulticast() == null
            && tpConn.getReceivers().size() == 1) {
            return tpConn.getReceivers().iterator().next();
        }
        return null;
    }

    private void exportNPdu(DCtxt sdu, String sduName, AbstractPduInstance pduInstance, final boolean isRx, 
            final boolean isFc, boolean addInstanceSuffix) {
        // For an Rx N-SDU, the data PDU is received and flow control is sent, so the names are
        // RxNPdu and TxFcNPdu. For a Tx N-SDU, both are reversed.
        String nPduString = isRx ? (isFc ? "CanTpTxFcNPdu" : "CanTpRxNPdu") //$NON-NLS-1$ //$NON-NLS-2$
                                 : (isFc ? "CanTpRxFcNPdu" : "CanTpTxNPdu"); //$NON-NLS-1$ //$NON-NLS-2$
        String ecuCrefString = isRx ? (isFc ? "CanTpTxFcNPduRef" : "CanTpRxNPduRef") //$NON-NLS-1$ //$NON-NLS-2$
                                    : (isFc ? "CanTpRxFcNPduRef" : "CanTpTxNPduRef"); //$NON-NLS-1$ //$NON-NLS-2$
        if (pduInstance != null) {
            String pduName = pduInstance.getInstanceName(addInstanceSuffix);
            // The N-PDU container's short name joins the SDU and PDU names, for example "Diag" and
            // "DiagFc" give "Diag_DiagFc". The reference uses the plain PDU name.
            String pduNameInCanTpSdu = new StringBuilder(sduName).append("_").append(pduName).toString(); //$NON-NLS-1$
            DCtxt nPdu = ShortNameHelper.createCtrWithSnAttr(sdu, nPduString, pduNameInCanTpSdu);
            RefHelper.addRefWithValue(nPdu, ecuCrefString, RefHelper
                    .getEcuCPduReference(pduName, getOptionsMap()));
        } else if (!isFc) {
            addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(
                            nPduString + "/" + ecuCrefString, sdu.getPath())); //$NON-NLS-1$
        }
    }
}
