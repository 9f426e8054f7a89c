package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.LdComPduInstanceFilter;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.arpackage.IARPackage;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystemMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.IClientServerToSignalMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.IDataMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderReceiverToSignalGroupMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.datamapping.ISenderReceiverToSignalMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISystemSignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.IDataTransformation;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.IDataTransformationSet;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.transformer.ITransformationTechnology;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class XfTransformerHelper {
    // Xfrm container prefixes
    private static final String PREFIX_CTR_COM = ""; //$NON-NLS-1$
    private static final String PREFIX_CTR_LDCOM = "PD"; //$NON-NLS-1$

    public static final AbstractInstanceFilter<IDataMapping> FILTER_SIG_MAPPING=
            new AbstractInstanceFilter<IDataMapping>() {
                @Override
                public boolean retainInst(IDataMapping inst) {
                    return (inst instanceof ISenderReceiverToSignalMapping) ||
                           (inst instanceof IClientServerToSignalMapping);
                }
            };

    public static final AbstractInstanceFilter<IDataMapping> FILTER_SIGGRP_MAPPING =
            new AbstractInstanceFilter<IDataMapping>() {

                @Override
                public boolean retainInst(IDataMapping inst) {
                    return inst instanceof ISenderReceiverToSignalGroupMapping;
                }
            };

    /**
     * Accepts exactly the union of FILTER_SIG_MAPPING and FILTER_SIGGRP_MAPPING.
     */
    public static final AbstractInstanceFilter<IDataMapping> FILTER_SIG_OR_SIGGRP_MAPPING =
            new AbstractInstanceFilter<IDataMapping>() {
                @Override
                public boolean retainInst(IDataMapping inst) {
                    return FILTER_SIG_MAPPING.retainInst(inst) ||
                           FILTER_SIGGRP_MAPPING.retainInst(inst);
                }
            };

    private final AbstractInstanceFilter<ITransformationTechnology> m_xfrmTechFilter;
    private final AbstractInstanceFilter<IDataMapping> m_dataMappingFilter;
    private final String m_xfrmPrefixRx;
    private final String m_xfrmPrefixTx;
    private final String m_xfrmModuleName;

    /**
     * A signal instance together with its transformation technologies and container name.
     */
    public static class XfrmISignal {
        public final SignalInstance m_sigInst;
        public final Collection<ITransformationTechnology> m_xFrms;
        public final String m_containerName;

        public XfrmISignal(SignalInstance sigInst, Collection<ITransformationTechnology> xFrms, String containerName) {
            super();
            this.m_sigInst = sigInst;
            this.m_xFrms = xFrms;
            this.m_containerName = containerName;
        }
    }

    /**
     * The Rx prefix is used for IN PDUs and the Tx prefix for all others. The module name becomes
     * part of the BSW module entry reference path.
     */
    public XfTransformerHelper(String xfrmModuleName,
                               AbstractInstanceFilter<ITransformationTechnology> xfrmTechFilter,
                               AbstractInstanceFilter<IDataMapping> dataMappingFilter,
                               String xfrmPrefixRx,
                               String xfrmPrefixTx) {
        super();
        this.m_xfrmModuleName = xfrmModuleName;
        this.m_xfrmTechFilter = xfrmTechFilter;
        this.m_dataMappingFilter = dataMappingFilter;
        this.m_xfrmPrefixRx = xfrmPrefixRx;
        this.m_xfrmPrefixTx = xfrmPrefixTx;

    }

    private LinkedHashMap<IEntity, LinkedList<IDataMapping>> getSysSigMappings(ISystem sys) {
        LinkedHashMap<IEntity, LinkedList<IDataMapping>> ret = new LinkedHashMap<IEntity, LinkedList<IDataMapping>>();
        // A set, so a mapping found in several system mappings is counted only once. Insertion
        // order is kept so the output order is stable.
        LinkedHashSet<IDataMapping> dataMappings = new LinkedHashSet<IDataMapping>();

        // Get all datamappings
        for (ISystemMapping sysMap : sys.getMappings().values()) {
            dataMappings.addAll(AbstractInstanceFilter.apply(this.m_dataMappingFilter, sysMap.getDataMappings()));
        }
        // Build datamapping/systemsignal map
        for (IDataMapping dataMapping : dataMappings) {
            LinkedList<IDataMapping> dataMappingsForSysSig = null;
            // One mapping can sit under several keys, e.g. a client-server mapping under both its
            // call and return signal. A mapping with no valid signal adds no key.
            for (IEntity mappedSignal : getMappedSystemSignalsForMapping(dataMapping)) {
                if (ret.containsKey(mappedSignal)) {
                    dataMappingsForSysSig = ret.get(mappedSignal);
                } else {
                    dataMappingsForSysSig = new LinkedList<IDataMapping>();
                    ret.put(mappedSignal, dataMappingsForSysSig);
                }
                dataMappingsForSysSig.add(dataMapping);
            }
        }
        return ret;
    }

    private LinkedHashSet<IEntity> getMappedSystemSignalsForMapping(IDataMapping dataMapping) {
        LinkedHashSet<IEntity> ret = new LinkedHashSet<>();

        // The checks are not exclusive. An object matching more than one mapping type contributes
        // all its signals.
        if (dataMapping instanceof ISenderReceiverToSignalMapping) {
            ISenderReceiverToSignalMapping srToSigMapping = (ISenderReceiverToSignalMapping) dataMapping;
            if (srToSigMapping.isSystemSignalValid())
                ret.add(srToSigMapping.getSystemSignal());
        }
        if (dataMapping instanceof IClientServerToSignalMapping) {
            IClientServerToSignalMapping csToSignalMapping = (IClientServerToSignalMapping) dataMapping;
            if (csToSignalMapping.isCallSignalValid())
                ret.add(csToSignalMapping.getCallSignal());
            if (csToSignalMapping.isReturnSignalValid())
                ret.add(csToSignalMapping.getReturnSignal());
        }
        if (dataMapping instanceof ISenderReceiverToSignalGroupMapping) {
            ISenderReceiverToSignalGroupMapping srToSigGrpMapping =
                    (ISenderReceiverToSignalGroupMapping) dataMapping;
            ISystemSignalGroup sysSigGrp = srToSigGrpMapping.getSignalGroup();
            if (sysSigGrp != null)
                ret.add(sysSigGrp);
        }
        return ret;
    }

    /**
     * Returns one entry per signal instance that has a data mapping and at least one accepted
     * transformation technology, ordered by PDU and then by signal.
     */
    public Collection<XfrmISignal> getXfrmISignals(DatagramInstanceCollector dic, IEcuInstance ecu, ISystem sys,
            INameMangler nm, boolean isLdComConfigPresent, boolean addInstanceSuffix)
    {
        LinkedHashSet<XfrmISignal> ret = new LinkedHashSet<>();

        LinkedHashMap<AbstractPduInstance, List<SignalInstance>> allSigPduInsts = dic.getAllSignalPduInstances();

        // getFirst() of the split is used as the LdCom set. Every other signal PDU stays on the
        // Com path.
        LinkedHashSet<AbstractPduInstance> ldComPduInsts = new LinkedHashSet<>(
                getComAndLdComPduInsts(allSigPduInsts.keySet(), ecu, sys, isLdComConfigPresent).getFirst());

        LinkedHashMap<AbstractPduInstance, List<SignalInstance>> comSigPduInsts = new LinkedHashMap<>(allSigPduInsts);
        // LdCom PDUs are removed before the Com container names are built, so names are only
        // computed for PDUs that use them. The loop below still walks all PDUs, in the original
        // insertion order.
        for (AbstractPduInstance ldComPduInst : ldComPduInsts)
            comSigPduInsts.remove(ldComPduInst);

        ComSignalContainerNames cscn =
                ComSignalContainerNames.create(addInstanceSuffix, comSigPduInsts,
                        dic.getPduRUpperLayerTxFanoutInfo(), nm);

        LinkedHashMap<IEntity, LinkedList<IDataMapping>> dataMappings = this.getSysSigMappings(sys);

        for (AbstractPduInstance pduInst : allSigPduInsts.keySet()) {
            boolean isLdCom = ldComPduInsts.contains(pduInst);
            for (SignalInstance sigInst : allSigPduInsts.get(pduInst)) {

                // Any direction other than IN, not just OUT, gets the Tx prefix.
                String apiPrefix = (pduInst.getDirection() == CommunicationDirectionType.IN) ?
                        this.m_xfrmPrefixRx :
                            this.m_xfrmPrefixTx;
                String ctrName = isLdCom ?
                        getLdComPduCtrName(apiPrefix, pduInst, addInstanceSuffix) :
                            getComSigCtrName(apiPrefix, cscn, sigInst);
                // Null means the signal has no data mapping, no data transformation, or no
                // technology accepted by m_xfrmTechFilter. Such signals are skipped.
                XfrmISignal xfrmSig = this.createXfrmISignal(sigInst, ctrName , dataMappings);
                if (xfrmSig != null)
                    ret.add(xfrmSig);
            }
        }
        return ret;
    }

    public void doExport(DCtxt dataContext, Collection<XfrmISignal> xfrmSigs) {
        DCtxt configSetLst = dataContext.ctr.nsAddCtrLst("XfrmImplementationMapping"); //$NON-NLS-1$
        for (XfrmISignal xfrmSig : xfrmSigs) {
            DCtxt xfrmImplMapCtr = configSetLst.ctr.nsAddCtr("IDENTIFIABLE", xfrmSig.m_containerName); //$NON-NLS-1$
            // Add reference to "transformation tech"
            String xFrmTechRef = getTransformationTechnologyRef(xfrmSig.m_xFrms.iterator().next());
            RefHelper.addRefWithValue(xfrmImplMapCtr, "XfrmTransformationTechnologyRef", xFrmTechRef); //$NON-NLS-1$
            // Add signal choice
            DCtxt xfrmSigCtr = ShortNameHelper.createCtrWithSnAttr(xfrmImplMapCtr, "XfrmSignal", //$NON-NLS-1$
                    xfrmSig.m_containerName);
            // Add signal reference
            String sigRefVariant = getXfrmSignalChoiceVariantForSigInst(xfrmSig.m_sigInst);
            // E.g. "XfrmISignalRef" becomes "XfrmISignalRefChoice". The choice and its container
            // share this name.
            String sigRefChoiceCtrName = sigRefVariant + "Choice";
            DCtxt chc = xfrmSigCtr.chc.nsAddChc("IDENTIFIABLE", "XfrmSignalChoice", //$NON-NLS-1$ //$NON-NLS-2$
                    sigRefChoiceCtrName);
            DCtxt xfrmISigChoice = chc.ctr.nsAddCtr("IDENTIFIABLE", sigRefChoiceCtrName); //$NON-NLS-1$
            RefHelper.addRefWithValue(xfrmISigChoice, sigRefVariant, getISignalRefForSigInst(xfrmSig.m_sigInst));

            // Add reference to the (inverse) transformer BSW module entry
            String xfrmBswModuleEntryRef = getXfrmBswModuleEntryRef(xfrmSig.m_containerName);
            // Received (IN) signals reference the inverse transformer entry. Every other direction
            // references the forward transformer.
            String refName = (xfrmSig.m_sigInst.getPduInstance().getDirection() == CommunicationDirectionType.IN)
                    ? "XfrmInvTransformerBswModuleEntryRef" : "XfrmTransformerBswModuleEntryRef"; //$NON-NLS-1$ //$NON-NLS-2$
            RefHelper.addRefWithValue(xfrmImplMapCtr, refName, xfrmBswModuleEntryRef);
        }
    }

    private XfrmISignal createXfrmISignal(SignalInstance sigInst, String ctrName,
            LinkedHashMap<IEntity, LinkedList<IDataMapping>> dataMappings) {
        XfrmISignal ret = null;

        Collection<IDataMapping> mapsForSigInst = getDataMappingsForSigInst(sigInst, dataMappings);

        if (!mapsForSigInst.isEmpty()) {
            IDataTransformation xfrm = getDataTransformationForSigInst(sigInst);
            if (xfrm != null) {
                Collection<ITransformationTechnology> xFrms =
                        AbstractInstanceFilter.apply(this.m_xfrmTechFilter, xfrm.getTransformerChains());

                if (!xFrms.isEmpty()) {
                    ret = new XfrmISignal(sigInst, xFrms, ctrName);
                }
            }
        }
        return ret;
    }

    private Collection<IDataMapping> getDataMappingsForSigInst(SignalInstance sigInst,
            LinkedHashMap<IEntity, LinkedList<IDataMapping>> dataMappings) {
        // Returns the stored list itself when found. Callers must not modify it, and the empty
        // fallback is immutable.
        Collection<IDataMapping> ret = Collections.<IDataMapping>emptyList();
        IEntity sysSigOrGrp = getSystemSignalOrGroupForSigInst(sigInst);
        if (dataMappings.containsKey(sysSigOrGrp)) {
            ret = dataMappings.get(sysSigOrGrp);
        }
        return ret;
    }

    private IEntity getSystemSignalOrGroupForSigInst(SignalInstance sigInst) {
        Object o = null;
        IISignalToIPduMapping sigToPdu = sigInst.getISignalToIPdumapping();
        // The ISignal takes precedence over the ISignal group. If neither is valid, the result is
        // null and no mapping is found for it.
        if (sigToPdu.isISignalValid())
            o = sigToPdu.getISignal().getSystemSignal();
        else if (sigToPdu.isISignalGroupValid())
            o = sigToPdu.getISignalGroup().getSystemSignalGroup();
        return (IEntity) o;
    }

    private IDataTransformation getDataTransformationForSigInst(SignalInstance sigInst) {
        IDataTransformation ret = null;
        IISignalToIPduMapping sigToPdu = sigInst.getISignalToIPdumapping();
        // Null if the signal or group carries no data transformation, or if neither is valid.
        if (sigToPdu.isISignalValid())
            ret = SystemModelAdaptor.getDataTransformation(sigToPdu.getISignal()).orElse(null);
        else if (sigToPdu.isISignalGroupValid())
            ret = SystemModelAdaptor.getDataTransformation(sigToPdu.getISignalGroup()).orElse(null);
        return ret;
    }

    private String getISignalRefForSigInst(SignalInstance sigInst) {
        IARPackage pkg = null;
        Object o = null;

        IISignalToIPduMapping sigToPdu = sigInst.getISignalToIPdumapping();
        if (sigToPdu.isISignalValid()) {
            IISignal isig = sigToPdu.getISignal();
            pkg = isig.getARPackage();
            o = isig;
        } else if (sigToPdu.isISignalGroupValid()) {
            IISignalGroup isigGrp = sigToPdu.getISignalGroup();
            pkg = isigGrp.getARPackage();
            o = isigGrp;
        }
        // Yields an empty reference if the signal has no package, or if neither the ISignal nor
        // the group is valid.
        return (pkg != null && o != null) ?
                new StringBuilder(SystemModelAdaptor.getRefPathPrefix())
                    .append(Collector.getQualifiedName((IIdentifiable) o, pkg))
                    .toString()
                    : ""; //$NON-NLS-1$
    }

    private String getXfrmSignalChoiceVariantForSigInst(SignalInstance sigInst) {
        IISignalToIPduMapping sigToPdu = sigInst.getISignalToIPdumapping();
        // Anything that is not a valid ISignal is treated as a group, including when the group is
        // not valid either.
        return (sigToPdu.isISignalValid())?"XfrmISignalRef":"XfrmISignalGroupRef"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    private Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> getComAndLdComPduInsts(
            Set<AbstractPduInstance> pduInsts, IEcuInstance ecu, ISystem sys, boolean isLdComConfigPresent)
    {
        return AbstractInstanceFilter.split(
                new LdComPduInstanceFilter(
                        isLdComConfigPresent,
                        new ComDataTypeHelper.SwDataDefPropsHelper(sys),
                        ComInfoCollector.getSignalPortMap(ecu, sys),
                        ecu,
                        sys),
                pduInsts
        );
    }

    /**
     * Com containers are named per signal through the precomputed ComSignalContainerNames.
     */
    private String getComSigCtrName(String apiPrefix, ComSignalContainerNames cscn, SignalInstance sigInst) {
        return new StringBuilder(apiPrefix)
                .append(PREFIX_CTR_COM)
                .append(cscn.getContainerName(sigInst))
                .toString();
    }

    /**
     * LdCom containers are named per PDU, not per signal. Example: prefix "X" and instance name
     * "P" give "XPDP", and all signals of that PDU share it.
     */
    private String getLdComPduCtrName(String apiPrefix, AbstractPduInstance pduInst, boolean addInstanceSuffix) {
        return new StringBuilder(apiPrefix)
                .append(PREFIX_CTR_LDCOM)
                .append(pduInst.getInstanceName(addInstanceSuffix))
                .toString();
    }

    private String getXfrmBswModuleEntryRef(String ctrName) {
        return new StringBuilder(SystemModelAdaptor.getRefPathPrefix())
                .append("/AUTOSAR_") //$NON-NLS-1$
                .append(this.m_xfrmModuleName)
                .append("/BswModuleEntrys/") //$NON-NLS-1$
                .append(ctrName)
                .toString();
    }

    private String getTransformationTechnologyRef(ITransformationTechnology xfrmTech) {
        IDataTransformationSet xFrmSet = xfrmTech.getDataTransformationSet();
        // Qualified name of the owning transformation set, then "/" and the technology short name.
        return new StringBuilder(SystemModelAdaptor.getRefPathPrefix())
                .append(Collector.getQualifiedName(xFrmSet, xFrmSet.getARPackage()))
                .append('/')
                .append(xfrmTech.getShortName())
                .toString();
    }
}
