package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.ParameterSetter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.BusTSynIdList;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.GlobalTimeDomainCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.RefHelper;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.ShortNameHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4flexray.flexraytopology.IFlexrayCommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IAbstractGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeDomain;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.IGlobalTimeSlave;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.fr.IFrGlobalTimeDomainProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.fr.IGlobalTimeFrMaster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.globaltime.fr.IGlobalTimeFrSlave;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the FrTSyn configuration for the FlexRay global time domains of one ECU: a time base per
 * domain with its master, slave, StbM reference and data ID lists.
 */
public class FrTSynTransformer extends AbstractV2ComTransformer {

    /** global time filter for filtering global time domains
     * which have one of the types FlexRay master, FlexRay slave or
     * FlexRay communication connector */
    private static final GlobalTimeDomainCollector.IGlobalTimeFilter GT_FILTER =
            new GlobalTimeDomainCollector.GlobalTimeDomainFilter(
                    IGlobalTimeFrMaster.class, IGlobalTimeFrSlave.class, IFlexrayCommunicationConnector.class);

    public FrTSynTransformer() {
        // The module name given here identifies this transformer's target module.
        super("FrTSyn");
    }

    @Override
    public void doTransform(
            ISystem systemModel, IEcuInstance ecuInstance, Map<String, ModuleConfiguration> modules, Map<String, String> options,
            DCtxt dataContext, INameMangler nm) throws APIException {

        Collection<IGlobalTimeDomain> allGtDomains = GlobalTimeDomainCollector.getGlobalTimeDomainsOfEcu(systemModel, ecuInstance);
        // The map is built from all domains of the ECU, not only the FlexRay ones, so a FlexRay
        // target can map to a source on any bus. Domains without a source give null from get.
        LinkedHashMap<IGlobalTimeDomain, IGlobalTimeDomain> tgtToSrcGtDomains = GlobalTimeDomainCollector.getTgtToSrcGlobalTimeDomains(ecuInstance, systemModel, allGtDomains);
        // Only domains that pass GT_FILTER (FlexRay master, FlexRay slave or FlexRay communication
        // connector) are exported; the other domains only feed the target-to-source map.
        Collection<IGlobalTimeDomain> gtDomains = GlobalTimeDomainCollector.getBusTypeGlobalTimeDomains(ecuInstance, allGtDomains, GT_FILTER);
        if (!gtDomains.isEmpty()) {
            // One collector serves all domains, so PDU lookups for masters and slaves share the
            // same datagram instances and status.
            DatagramInstanceCollector dic = new DatagramInstanceCollector(ecuInstance, systemModel, nm, m_status);

            // The list container is created only when at least one FlexRay domain exists, so an
            // ECU without one gets no empty FrTSynGlobalTimeDomain list.
            DCtxt timeBaseList = dataContext.ctr.nsAddCtrLst("FrTSynGlobalTimeDomain");

            for (IGlobalTimeDomain gtDomain:gtDomains) {
                // create global time domain container
                DCtxt globalTimeDomainCtr
                    = exportGlobalTimeDomain(ecuInstance, gtDomain, tgtToSrcGtDomains.get(gtDomain), timeBaseList, dic, nm);

                // The ID lists go into the same time base container, after the master and slave
                // containers have been added.
                exportIdListsOfGlobalTimeDomain(globalTimeDomainCtr, gtDomain);
           }
        } else {
            // Reported when the ECU has no FlexRay global time domain, including when it has
            // domains on other buses only.
            addStatus(
                    CommonModelTransformerOperationStatus.NOTHING_TO_IMPORT("FlexRay global time domain"));
        }
    }

    /**
     * Exports the id lists of the global time domain property of the given global time domain.
     *
     * @param frTSynGlobalTimeDomain  the global time domain container
     * @param gtDomain                the global time domain
     */
    private void exportIdListsOfGlobalTimeDomain(DCtxt frTSynGlobalTimeDomain, IGlobalTimeDomain gtDomain) {
        IFrGlobalTimeDomainProps gtp = getFrGlobalTimeDomainProps(gtDomain);
        if (gtp != null) {
            // Ofs data id list
            BusTSynIdList ofsDataIdList = BusTSynIdList.getIdList(
                    gtp,
                    (p) -> {
                        // An empty list maps to null so that no empty IDENTIFIABLE container is
                        // created below. The adaptor is called twice, once for the size test and
                        // once for the list.
                        return SystemModelAdaptor.getOfsDataIdList(p).size() > 0 ? new BusTSynIdList(SystemModelAdaptor.getOfsDataIdList(p)) : null;
                    });
            if (ofsDataIdList != null) {
                DCtxt dctxtIdCtr =
                        frTSynGlobalTimeDomain.ctr.nsAddCtr("IDENTIFIABLE", "FrTSynGlobalTimeOfsDataIDList");
                DCtxt dctxtDataIdList = dctxtIdCtr.ctr.nsAddCtrLst("FrTSynGlobalTimeOfsDataIDListElement");
                BusTSynIdList.export(dctxtDataIdList, "FrTSynGlobalTimeOfsDataIDListIndex", "FrTSynGlobalTimeOfsDataIDListValue", ofsDataIdList);
            }

            // sync data id list
            BusTSynIdList syncDataIdList = BusTSynIdList.getIdList(
                    gtp,
                    (p) -> {
                        // Same null-on-empty rule as for the Ofs list.
                        return SystemModelAdaptor.getSyncDataIDLists(p).size() > 0 ? new BusTSynIdList(SystemModelAdaptor.getSyncDataIDLists(p)) : null;
                    });
            if (syncDataIdList != null) {
                DCtxt dctxtIdCtr =
                        frTSynGlobalTimeDomain.ctr.nsAddCtr("IDENTIFIABLE", "FrTSynGlobalTimeSyncDataIDList");
                DCtxt dctxtDataIdList = dctxtIdCtr.ctr.nsAddCtrLst("FrTSynGlobalTimeSyncDataIDListElement");
                BusTSynIdList.export(dctxtDataIdList, "FrTSynGlobalTimeSyncDataIDListIndex", "FrTSynGlobalTimeSyncDataIDListValue", syncDataIdList);
            }
        }
    }

    /**
     * @param gtd  the global time domain
     *
     * @return null if no FlexRay global time domain property is available for the given global time domain.
     */
	private IFrGlobalTimeDomainProps getFrGlobalTimeDomainProps(IGlobalTimeDomain gtd) {
		IFrGlobalTimeDomainProps ret = null;
		
		IAbstractGlobalTimeDomainProps gtdp
			= GlobalTimeDomainCollector.getGlobalTimeDomainPropertyOfGlobalTimeDomain(gtd);
		// A null property or one of another bus type fails instanceof, so the caller gets null and
		// exports no ID lists.
		if (gtdp instanceof IFrGlobalTimeDomainProps) {
			ret = (IFrGlobalTimeDomainProps)gtdp;
		}
		
		return ret;
	}

    /**
     * Exports the given global time domain.
     *
     * @param gtDomain  the global time domain
     * @param timeBaseList  the list container
     * @param dic       datagram instance collector
     * @param nm        name mangler
     * @return container of the exported global time domain
     */
    private DCtxt exportGlobalTimeDomain(IEcuInstance ecu, IGlobalTimeDomain gtDomain, IGlobalTimeDomain srcGtDomain, 
    		DCtxt timeBaseList, DatagramInstanceCollector dic, INameMangler nm) {

        // create time base
        String timeBaseName = nm.getMangledName(gtDomain);
        // The mangled domain name is the container name and also the StbM time base name when
        // there is no source domain.
        DCtxt timeBaseCtr
            = timeBaseList.ctr.nsAddCtr("IDENTIFIABLE", timeBaseName);

        
        // add domain id
        Long domainId = gtDomain.isDomainIdValid() ?
                gtDomain.getDomainId() : null;

        ParameterSetter.setLong(domainId, timeBaseCtr, "FrTSynGlobalTimeDomainId", false, m_status);

        // add network segment id
        Long gtdSegmentId = GlobalTimeDomainCollector.getNetworkSegmentId(gtDomain);

        ParameterSetter.setLong(gtdSegmentId, timeBaseCtr, "FrTSynGlobalTimeNetworkSegmentId", false, m_status);
        
        
        StringBuilder b = new StringBuilder(RefHelper.getConfigPath("StbM", getOptionsMap()));

        // The StbM time base is named after the source domain when this domain has one in the
        // target-to-source map, else after this domain's own time base. A target domain therefore
        // references the synchronized time base of its source, not one of its own.
        b.append('/').append((srcGtDomain != null) ? nm.getMangledName(srcGtDomain) : timeBaseName);

        // add synchronized time base
        RefHelper.addRefWithValue(timeBaseCtr, "FrTSynSynchronizedTimeBaseRef", b.toString());

        // export global master
        exportGlobalTimeMaster(gtDomain, ecu, timeBaseCtr, dic, nm);

        // export global time slave
        exportGlobalTimeSlave(gtDomain, ecu, timeBaseCtr, dic, nm);

        return timeBaseCtr;
    }

    /**
     * Export the global time slave of the given ecu in the given global time domain.
     *
     *
     * @param gtDomain      global time domain
     * @param ecu           ECU instance owning the global time slave
     * @param timeBaseCtr   time base container
     * @param dic           datagram instance collector
     * @param nm            name mangler
     */
    private void exportGlobalTimeSlave(IGlobalTimeDomain gtDomain, IEcuInstance ecu, DCtxt timeBaseCtr,
                                       DatagramInstanceCollector dic, INameMangler nm) {
        IGlobalTimeSlave gtSlave
            = GlobalTimeDomainCollector.getGlobalTimeSlaveOfEcuInTimeDomain(gtDomain, ecu);
        // instanceof is false for null as well, so an ECU that has no slave in this domain, or a
        // slave of another bus type, gets no slave container and no status.
        if (gtSlave instanceof IGlobalTimeFrSlave) {
            IGlobalTimeFrSlave gtFrSlave = (IGlobalTimeFrSlave) gtSlave;
            DCtxt slaveCtr =
                    ShortNameHelper.createCtrWithSnAttr(timeBaseCtr, "FrTSynGlobalTimeSlave", nm.getMangledName(gtFrSlave));

            // add crc validation
            String crcValidation = GlobalTimeDomainCollector.getCRCValidationEnumString(gtFrSlave.getCrcValidated());

            // A CRC value that maps to no enum literal is reported as a status and the export goes
            // on; no parameter is written.
            if (crcValidation != null) {
                slaveCtr.var.nsAddValue("ENUMERATION", "FrTSynRxCrcValidated", crcValidation);
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrTSynRxCrcValidated", slaveCtr.getPath()));
            }

            // add global time Slave PDU
            Collection<AbstractPduInstance> gtdSlavePdus = GlobalTimeDomainCollector.getGlobalTimeSlavePdus(gtFrSlave, dic);
            // An empty PDU collection is reported as a status, not thrown; only the first PDU in
            // iteration order is used.
            if (!gtdSlavePdus.isEmpty()) {
                // ASSUMPTION: there is only one slave PDU
                configureGTDPduEcuCRef(gtdSlavePdus.iterator().next(), slaveCtr, "FrTSynGlobalTimeSlavePdu");
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrTSynGlobalTimeSlavePdu", slaveCtr.getPath()));
            }

            // add sequence counter jump width
            Long seqCounterJW = gtFrSlave.isSequenceCounterJumpWidthValid()
                    ? gtFrSlave.getSequenceCounterJumpWidth()
                    : null;

            ParameterSetter.setLong(seqCounterJW, slaveCtr, "FrTSynGlobalTimeSequenceCounterJumpWidth", false, m_status);
        }
    }

    /**
     * Export the global time master of the given ecu in the given global time domain.
     *
     * @param gtDomain      global time domain
     * @param ecu           ECU instance owning the global master
     * @param timeBaseCtr   time base container
     * @param dic           datagram instance collector
     * @param nm            name mangler
     */
    private void exportGlobalTimeMaster(IGlobalTimeDomain gtDomain, IEcuInstance ecu, DCtxt timeBaseCtr,
            DatagramInstanceCollector dic, INameMangler nm) {
        IGlobalTimeMaster gtMaster
            = GlobalTimeDomainCollector.getGlobalTimeMasterOfEcuInTimeDomain(gtDomain, ecu);
        // Independent of the slave export: an ECU that is both FlexRay master and slave in a
        // domain gets both containers.
        if (gtMaster instanceof IGlobalTimeFrMaster) {
            IGlobalTimeFrMaster gtFrMaster = (IGlobalTimeFrMaster) gtMaster;
            DCtxt masterCtr =
                    ShortNameHelper.createCtrWithSnAttr(timeBaseCtr, "FrTSynGlobalTimeMaster", nm.getMangledName(gtFrMaster));

            // add crc secured
            String crcSecured = GlobalTimeDomainCollector.getCRCSupportEnumString(gtFrMaster.getCrcSecured());

            if (crcSecured != null) {
                masterCtr.var.nsAddValue("ENUMERATION", "FrTSynGlobalTimeTxCrcSecured", crcSecured);
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrTSynGlobalTimeTxCrcSecured", masterCtr.getPath()));
            }

            // add immediate resume time
            BigDecimal immediateResumeTime = gtMaster.isImmediateResumeTimeValid() ?
                    BigDecimal.valueOf(gtMaster.getImmediateResumeTime())
                    : null;

            ParameterSetter.setBigDecimal(immediateResumeTime, masterCtr, "FrTSynCyclicMsgResumeTime", true, m_status);
            
            // add debounce time
            BigDecimal debounceTime = gtDomain.isDebounceTimeValid() ?
                    BigDecimal.valueOf(gtDomain.getDebounceTime())
                    : null;

            ParameterSetter.setBigDecimal(debounceTime, masterCtr, "FrTSynGlobalTimeDebounceTime", true, m_status);

            // add sync period
            BigDecimal syncPeriod = gtMaster.isSyncPeriodValid() ?
                    BigDecimal.valueOf(gtMaster.getSyncPeriod())
                    : null;

            ParameterSetter.setBigDecimal(syncPeriod, masterCtr, "FrTSynGlobalTimeTxPeriod", false, m_status);

            // add global time master PDU
            Collection<AbstractPduInstance> gtdMasterPdus = GlobalTimeDomainCollector.getGlobalTimeMasterPdus(gtMaster, dic);
            if (!gtdMasterPdus.isEmpty()) {
                // ASSUMPTION: there is only one master PDU
                configureGTDPduEcuCRef(gtdMasterPdus.iterator().next(), masterCtr, "FrTSynGlobalTimeMasterPdu");
            } else {
                addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER("FrTSynGlobalTimeMasterPdu", masterCtr.getPath()));
            }
        }
    }

    /**
     * Add the ECUC reference path to the given PDU instance to a new PDU container below the given container.
     *
     * @param pduInst     the PDU instance
     * @param parentCtr   the parent container
     * @param pduCtrName  name of the PDU container to create
     */
    private void configureGTDPduEcuCRef(AbstractPduInstance pduInst, DCtxt parentCtr, String pduCtrName) {
        // The same name is used for the container short name and for the ECUC PDU reference, so
        // both follow the instance suffix option together.
        String gtdPduName =
                pduInst.getInstanceName(isAddInstanceSuffixOptionSet());

        String ecuCPduRef = RefHelper.getEcuCPduReference(gtdPduName, getOptionsMap());
        DCtxt
            gtdPduCtr = ShortNameHelper.createCtrWithSnAttr(parentCtr, pduCtrName, gtdPduName);
        RefHelper.addRefWithValue(gtdPduCtr, "FrTSynGlobalTimePduRef", ecuCPduRef);
    }

}
