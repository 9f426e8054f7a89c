package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.generated.operationstatus.ComModelTransformerOperationStatus;
import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.SmartMap2List;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IGateway;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4multiplatform.IISignalMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignal;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalGroup;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationCluster;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This helper class finds the mappings of signal instances due to COM gateway configuration.
 */
public class ComSignalGatewayHelper {
	
	
	/**
	 * Maps each signal or signal group, together with its communication cluster, to its signal instances.
	 */
	private final SmartMap2List<Pair<IIdentifiable, ICommunicationCluster>, SignalInstance> m_sigAndClstToSignalInstances;
	
	private final APIOperationStatus m_status;
		
	private final IGateway m_gw;
	
	
	/**
	 * @param gw Gateway for which to find signal mappings.
	 * @param sigInstances Usually all signal instances found in the system template.
	 * @param status
	 */
	private ComSignalGatewayHelper(IGateway gw, Set<SignalInstance> sigInstances, APIOperationStatus status) {
		m_gw = gw;
		m_status = status;
		m_sigAndClstToSignalInstances = getSigAndClstToSignalInstances(sigInstances);	
	}
	
	

	/**
	 * @return The signal instance mappings corresponding to signal mappings on a gateway, including 
	 * signal instance mappings for instances of signal groups.
	 */
	private SmartMap2List<SignalInstance, SignalInstance> getSignalInstanceMappingsOfGateway() {
		
		Pair<LinkedHashSet<Pair<SignalInstance, SignalInstance>>, LinkedHashSet<Pair<SignalInstance, SignalInstance>>> explicitSigInstMappings 
				= getExplicitSigInstMappings(m_gw);
		return getSignalInstanceMappingsOfGateway(explicitSigInstMappings.getFirst(), explicitSigInstMappings.getLast());
	}
	

	/**
	 * @param gw Gateway for which to find signal mappings.
	 * @param sigInstances Usually all signal instances found in the system template.
	 * @param status
	 * @return The signal instance mappings corresponding to signal mappings on a gateway, including 
	 * signal instance mappings for instances of signal groups.
	 */
	public static SmartMap2List<SignalInstance, SignalInstance> getSignalInstanceMappingsOfGateway(IGateway gw, Set<SignalInstance> sigInstances, 
			APIOperationStatus status) {
		
		ComSignalGatewayHelper helper = new ComSignalGatewayHelper(gw, sigInstances, status);
		return helper.getSignalInstanceMappingsOfGateway();

	}
	
	
	private final SmartMap2List<SignalInstance, SignalInstance> getSignalInstanceMappingsOfGateway(LinkedHashSet<Pair<SignalInstance, SignalInstance>> sigGroupInstMappings, LinkedHashSet<Pair<SignalInstance, SignalInstance>> explicitSigInstMappings) {
		
		SmartMap2List<SignalInstance, SignalInstance> ret = new SmartMap2List<SignalInstance, SignalInstance>();
		LinkedHashSet<Pair<SignalInstance, SignalInstance>> grpSigInstMappingsOfCompletelyMappedSigGroups = new LinkedHashSet<Pair<SignalInstance, SignalInstance>>();
		LinkedHashSet<Pair<SignalInstance, SignalInstance>> implicitAndExplicitSigInstMappings = new LinkedHashSet<Pair<SignalInstance, SignalInstance>>(explicitSigInstMappings);
		for (Pair<SignalInstance, SignalInstance> sigGroupInstMapping : sigGroupInstMappings) {
			
			LinkedHashSet<Pair<SignalInstance, SignalInstance>> grpSigMappings = getExplicitGrpSigMappings(m_gw.getSignalMappings(), sigGroupInstMapping);
			if (grpSigMappings.isEmpty()) {
				grpSigMappings = getImplicitGrpSigMappingsViaShortName(sigGroupInstMapping);
				implicitAndExplicitSigInstMappings.addAll(grpSigMappings);
			}
			Collection<Pair<SignalInstance, SignalInstance>> validGrpSigMappings = AbstractInstanceFilter.apply(new GrpSigMappingsFilter(), grpSigMappings);
			if (areAllGroupSigsMapped(validGrpSigMappings, sigGroupInstMapping)) {
				grpSigInstMappingsOfCompletelyMappedSigGroups.addAll(validGrpSigMappings);
				ret.putElem(sigGroupInstMapping.getFirst(), sigGroupInstMapping.getLast());
			}
		}	
				
		// Prevent double adding of signal instances: add only those signal instances that do not appear in the set of validated signal group mappings
		for (Pair<SignalInstance, SignalInstance> sigInstMapping : implicitAndExplicitSigInstMappings) {
			if (!grpSigInstMappingsOfCompletelyMappedSigGroups.contains(sigInstMapping)) {
				ret.putElem(sigInstMapping.getFirst(), sigInstMapping.getLast());
			}
		}
		
		return ret;
	}
	
	
	private boolean areAllGroupSigsMapped(Collection<Pair<SignalInstance, SignalInstance>> validGrpSigMappings, Pair<SignalInstance, SignalInstance> sigGroupInstMapping) {
		
		LinkedHashSet<IISignal> mappedSrcGrpSigs = new LinkedHashSet<IISignal>();
		LinkedHashSet<IISignal> mappedTgtGrpSigs = new LinkedHashSet<IISignal>();
		
		IISignalGroup srcSigGrp = sigGroupInstMapping.getFirst().getISignalToIPdumapping().getISignalGroup();
		IISignalGroup tgtSigGrp = sigGroupInstMapping.getLast().getISignalToIPdumapping().getISignalGroup();
		for (Pair<SignalInstance, SignalInstance> grpSigMapping : validGrpSigMappings) {
			mappedSrcGrpSigs.add(grpSigMapping.getFirst().getISignalToIPdumapping().getISignal());
			mappedTgtGrpSigs.add(grpSigMapping.getLast().getISignalToIPdumapping().getISignal());
		}
		if (mappedSrcGrpSigs.containsAll(srcSigGrp.getISignals()) && mappedTgtGrpSigs.containsAll(tgtSigGrp.getISignals())) {
			return true;
		}
		return false;
	}

	
	/**
	 * Filters those signal group mappings that should be applied automatically. Note that the result depends on the order in
	 * which the mappings have been reported to the filter. It is best to report them in an order that results in a maximum number of instance mappings for
	 * a particular signal group mapping.
	 */
	private class GrpSigMappingsFilter extends AbstractInstanceFilter<Pair<SignalInstance, SignalInstance>> {
		
		/**
		 * The bit offset difference must be the same for ALL mappings of ALL signal groups. However, it's not checked
		 * if for every signal group mapping ALL signal mappings are validated. This is effectively a heuristic!
		 */
		private Long m_commonBitOffsetDiff = null;
				
		
		@Override
		public boolean retainInst(Pair<SignalInstance, SignalInstance> grpSigMapping) {
			
			SignalInstance srcGrpSigInst = grpSigMapping.getFirst();
			SignalInstance tgtGrpSigInst = grpSigMapping.getLast();
			IISignalToIPduMapping srcGrpSigPduMapping = srcGrpSigInst.getISignalToIPdumapping();
			IISignalToIPduMapping tgtGrpSigPduMapping = tgtGrpSigInst.getISignalToIPdumapping();
			
			Long grpSigBitOffsetDiff = getGrpSigBitOffsetDiff(srcGrpSigPduMapping, tgtGrpSigPduMapping);
			if (m_commonBitOffsetDiff == null) {
				m_commonBitOffsetDiff = grpSigBitOffsetDiff;
			} 
				
			return isPackingByteOrderMatching(srcGrpSigPduMapping, tgtGrpSigPduMapping) && (grpSigBitOffsetDiff != null && grpSigBitOffsetDiff % 8 == 0 && grpSigBitOffsetDiff.equals(m_commonBitOffsetDiff));

		}
		
		
		private boolean isPackingByteOrderMatching(IISignalToIPduMapping srcGrpSigPduMapping, IISignalToIPduMapping tgtGrpSigPduMapping) {
			return srcGrpSigPduMapping.isPackingByteOrderValid() && tgtGrpSigPduMapping.isPackingByteOrderValid() && srcGrpSigPduMapping.getPackingByteOrder() == tgtGrpSigPduMapping.getPackingByteOrder();
		}
		
		
		private Long getGrpSigBitOffsetDiff(IISignalToIPduMapping srcGrpSigPduMapping, IISignalToIPduMapping tgtGrpSigPduMapping) {
			Long ret = null;
			if (srcGrpSigPduMapping.isStartPositionValid() && tgtGrpSigPduMapping.isStartPositionValid()) {
				ret = srcGrpSigPduMapping.getStartPosition() - tgtGrpSigPduMapping.getStartPosition();
			}
			return ret;
		}
		
		
	};
	
	
	private Pair<LinkedHashSet<Pair<SignalInstance, SignalInstance>>, LinkedHashSet<Pair<SignalInstance, SignalInstance>>> getExplicitSigInstMappings(IGateway gw) {
		
		LinkedHashSet<Pair<SignalInstance, SignalInstance>> sigGroupInstMappings = new LinkedHashSet<Pair<SignalInstance, SignalInstance>>();
		LinkedHashSet<Pair<SignalInstance, SignalInstance>> sigInstMappings = new LinkedHashSet<Pair<SignalInstance, SignalInstance>>();
		for (IISignalMapping map : gw.getSignalMappings()) {
			IISignalTriggering srcSigTrg = map.getSourceSignal();
			IISignalTriggering tgtSigTrg = map.getTargetSignal();
			if (srcSigTrg != null && tgtSigTrg != null) {
				LinkedHashSet<SignalInstance> srcSigInsts = getSigInstsForSigTrg(srcSigTrg, CommunicationDirectionType.IN);
				LinkedHashSet<SignalInstance> tgtSigInsts = getSigInstsForSigTrg(tgtSigTrg, CommunicationDirectionType.OUT);
				for (SignalInstance srcSigInst : srcSigInsts) {
					for (SignalInstance tgtSigInst : tgtSigInsts) {
						if (srcSigTrg.getISignalGroup() != null && tgtSigTrg.getISignalGroup() != null) {
							sigGroupInstMappings.add(new Pair<SignalInstance, SignalInstance>(srcSigInst, tgtSigInst));
							continue;
						} if (srcSigTrg.getISignal() != null && tgtSigTrg.getISignal() != null) {
							sigInstMappings.add(new Pair<SignalInstance, SignalInstance>(srcSigInst, tgtSigInst));
							continue;
						}
					}
				}
			}
		}
		
		return new Pair<LinkedHashSet<Pair<SignalInstance, SignalInstance>>, LinkedHashSet<Pair<SignalInstance, SignalInstance>>>(sigGroupInstMappings, sigInstMappings);
	}
	
	
	/**
	 * @param sigGroupInstMapping The two signal group or signal instances that have a signal group mapping on a gateway.
	 * @return All mappings of the FIRST signal instance of sigGroupInstMapping to the LAST signal instance of sigGroupInstMapping, based on matching signal 
	 * short names, including those mappings with multiple target signal instances per source signal instance.
	 */
	private LinkedHashSet<Pair<SignalInstance, SignalInstance>> getImplicitGrpSigMappingsViaShortName(Pair<SignalInstance, SignalInstance> sigGroupInstMapping) {
		
		LinkedHashSet<Pair<SignalInstance, SignalInstance>> ret = new LinkedHashSet<Pair<SignalInstance, SignalInstance>>();
		
		IISignalGroup srcSigGrp = sigGroupInstMapping.getFirst().getISignalToIPdumapping().getISignalGroup();
		IISignalGroup tgtSigGrp = sigGroupInstMapping.getLast().getISignalToIPdumapping().getISignalGroup();
		LinkedHashMap<String, IISignal> tgtGrpSigNamesToSigs = getGrpSigNamesToSigs(tgtSigGrp);
		
		for (IISignal srcGrpSig : srcSigGrp.getISignals()) {
			if (tgtGrpSigNamesToSigs.containsKey(srcGrpSig.getShortName())) {
				LinkedHashSet<SignalInstance> srcGrpSigInsts = getSigInstsForSigOrSigGrp(srcGrpSig, CommunicationDirectionType.IN, sigGroupInstMapping.getFirst().getPduInstance().getCommunicationCluster());
				LinkedHashSet<SignalInstance> tgtGrpSigInsts = getSigInstsForSigOrSigGrp(tgtGrpSigNamesToSigs.get(srcGrpSig.getShortName()), CommunicationDirectionType.OUT, 
						sigGroupInstMapping.getLast().getPduInstance().getCommunicationCluster());
				ret.addAll(getGrpSigMappings(srcGrpSigInsts, tgtGrpSigInsts, sigGroupInstMapping));
			}
		}
		return ret;
	}
	
	
	/**
	 * @param sigGrp A signal group of which to get the signals.
	 * @return A name-signal pairs map containing the signals in sigGrp.
	 */
	private static LinkedHashMap<String, IISignal> getGrpSigNamesToSigs(IISignalGroup sigGrp) {
		LinkedHashMap<String, IISignal> ret = new LinkedHashMap<String, IISignal>();
		for (IISignal sig : sigGrp.getISignals()) {
			ret.put(sig.getShortName(), sig);
		}
		return ret;
	}


	/**
	 * @param signalMappings A subset of all signal mappings on a gateway.
	 * @param sigGroupInstMapping Two signal instances/two trigged signal groups that have been mapped between each other on a gateway.
	 * @return All mappings of signals assigned to the FIRST signal group of sigGroupInstMapping to signals assigned to the LAST signal group of 
	 * sigGroupInstMapping that have been established alongside sigGroupInstMapping.
	 */
	private LinkedHashSet<Pair<SignalInstance, SignalInstance>> getExplicitGrpSigMappings(Set<? extends IISignalMapping> signalMappings, Pair<SignalInstance, SignalInstance> sigGroupInstMapping) {
		
		LinkedHashSet<Pair<SignalInstance, SignalInstance>> ret = new LinkedHashSet<Pair<SignalInstance, SignalInstance>>();
		
		IISignalGroup srcSigGrp = sigGroupInstMapping.getFirst().getISignalToIPdumapping().getISignalGroup();
		IISignalGroup tgtSigGrp = sigGroupInstMapping.getLast().getISignalToIPdumapping().getISignalGroup();
		for (IISignalMapping otherSigMapping : signalMappings) {
			
			// Signal group and signal mapping can only belong together if they access the same pair of clusters
			if (areMappedSigsOnSameCluster(sigGroupInstMapping, otherSigMapping)) {
				IISignal srcGrpSig = otherSigMapping.getSourceSignal().getISignal();
				IISignal tgtGrpSig = otherSigMapping.getTargetSignal().getISignal();
				if (srcSigGrp.getISignals().contains(srcGrpSig) && tgtSigGrp.getISignals().contains(tgtGrpSig)) {
					LinkedHashSet<SignalInstance> srcGrpSigInsts = getSigInstsForSigTrg(otherSigMapping.getSourceSignal(), CommunicationDirectionType.IN);
					LinkedHashSet<SignalInstance> tgtGrpSigInsts = getSigInstsForSigTrg(otherSigMapping.getTargetSignal(), CommunicationDirectionType.OUT);
					ret.addAll(getGrpSigMappings(srcGrpSigInsts, tgtGrpSigInsts, sigGroupInstMapping));
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	 * @param srcGrpSigInsts Some signal instances to be mapped to tgtGrpSigInsts where their PDU instances are in the same groups as those of sigGroupInstMapping.
	 * @param tgtGrpSigInsts Some signal instances to be mapped with srcGrpSigInsts where their PDU instances are in the same groups as those of sigGroupInstMapping.
	 * @param sigGroupInstMapping A pair of signal instances, i.e. their PDU instances, that 
	 * restrict the first sets of signal instances.
	 * @return The mappings between srcGrpSigInsts and tgtGrpSigInsts limited to the lists of PDU instances of sigGroupInstMapping.
	 */
	private LinkedHashSet<Pair<SignalInstance, SignalInstance>> getGrpSigMappings(LinkedHashSet<SignalInstance> srcGrpSigInsts, LinkedHashSet<SignalInstance> tgtGrpSigInsts, Pair<SignalInstance, SignalInstance> sigGroupInstMapping) {
		
		LinkedHashSet<Pair<SignalInstance, SignalInstance>> ret = new LinkedHashSet<Pair<SignalInstance, SignalInstance>>();
		
		for (SignalInstance srcGrpSigInst : srcGrpSigInsts) {
			for (SignalInstance tgtGrpSigInst : tgtGrpSigInsts) {
				if (srcGrpSigInst.getPduInstance() == sigGroupInstMapping.getFirst().getPduInstance() && tgtGrpSigInst.getPduInstance() == sigGroupInstMapping.getLast().getPduInstance()) {
					ret.add(new Pair<SignalInstance, SignalInstance>(srcGrpSigInst, tgtGrpSigInst));
				}
			}
		}
		
		return ret;
	}
	
	
	/** 
	 * @param sigGroupMapping
	 * @param otherSigMapping A signal mapping that was established alongside sigGroupMapping.
	 * @return true if and only if the source and target signals of otherSigMapping are mapped on exactly the same clusters as the signal groups of sigGroupMapping, 
	 * as established by their PDU instances (due to the assumption of one cluster per PDU).
	 */
	private static boolean areMappedSigsOnSameCluster(Pair<SignalInstance, SignalInstance> sigGroupMapping, IISignalMapping otherSigMapping) {
		
		IISignalTriggering otherSrcSigTrg = otherSigMapping.getSourceSignal();
		IISignalTriggering otherTgtSigTrg = otherSigMapping.getTargetSignal();
		if (otherSrcSigTrg != null && otherTgtSigTrg != null) {
			if (sigGroupMapping.getFirst().getPduInstance().getCommunicationCluster() == SystemModelAdaptor.getClusterOfPhysicalChannel(otherSrcSigTrg.getPhysicalChannel()) 
					&& sigGroupMapping.getLast().getPduInstance().getCommunicationCluster() == SystemModelAdaptor.getClusterOfPhysicalChannel(otherTgtSigTrg.getPhysicalChannel())) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * @param sigTrg A signal triggering for an unspecified direction. 
	 * @param dir The communication direction of the signal instances to return.
	 * @return The signal instances corresponding to sigTrg and to the communication direction specified by dir.
	 */
	private LinkedHashSet<SignalInstance> getSigInstsForSigTrg(IISignalTriggering sigTrg, CommunicationDirectionType dir) {
		return getSigInstsForSigOrSigGrp(sigTrg.getISignal() != null ? sigTrg.getISignal() : sigTrg.getISignalGroup(), dir, SystemModelAdaptor.getClusterOfPhysicalChannel(sigTrg.getPhysicalChannel()));
	}


	/**
	 * @return All signal instances of sigOrSigGrp on clst with direction dir; a status is reported if none are known.
	 */
	private LinkedHashSet<SignalInstance> getSigInstsForSigOrSigGrp(IIdentifiable sigOrSigGrp, CommunicationDirectionType dir, ICommunicationCluster clst) {
	
		LinkedHashSet<SignalInstance> ret = new LinkedHashSet<SignalInstance>();
		
		if (sigOrSigGrp != null) {
			
			Pair<IIdentifiable, ICommunicationCluster> sigAndClst = new Pair<IIdentifiable, ICommunicationCluster>(sigOrSigGrp, clst);
			if (m_sigAndClstToSignalInstances.containsKey(sigAndClst)) {
				ret.addAll(getSignalInstancesOfDirection(m_sigAndClstToSignalInstances.get(sigAndClst), dir));
			} else if (dir == CommunicationDirectionType.IN) {
				m_status.addStatus(ComModelTransformerOperationStatus.RX_GATEWAY_SIGNAL_NOT_RECEIVED(sigOrSigGrp.getShortName()));
			} else {
				m_status.addStatus(ComModelTransformerOperationStatus.TX_GATEWAY_SIGNAL_NOT_SENT(sigOrSigGrp.getShortName()));
			}
		}
		
		return ret;
		
	}
	
	
	/**
	 * @return A list of signal instances associated with their signals and their communication cluster pairs.
	 */
	private SmartMap2List<Pair<IIdentifiable, ICommunicationCluster>, SignalInstance> getSigAndClstToSignalInstances(Set<SignalInstance> sigInstances) {
		
		SmartMap2List<Pair<IIdentifiable, ICommunicationCluster>, SignalInstance> sigAndClstToSignalInstances = new SmartMap2List<Pair<IIdentifiable, ICommunicationCluster>, SignalInstance>();
		for (SignalInstance sigInst : sigInstances) {
			IISignalToIPduMapping sigPduMap = sigInst.getISignalToIPdumapping();
			IISignal sigOfSigInst = sigPduMap.getISignal();
			IISignalGroup sigGroupOfSigInst = sigPduMap.getISignalGroup();
			IIdentifiable o = sigOfSigInst != null ? sigOfSigInst : sigGroupOfSigInst;
			sigAndClstToSignalInstances.putElem(new Pair<IIdentifiable, ICommunicationCluster>(o, sigInst.getPduInstance().getCommunicationCluster()), sigInst);
		}
		
		return sigAndClstToSignalInstances;
	}
	
	
	private LinkedHashSet<SignalInstance> getSignalInstancesOfDirection(Collection<SignalInstance> srcInsts, CommunicationDirectionType dir) {
		
		LinkedHashSet<SignalInstance> ret = new LinkedHashSet<SignalInstance>();
		for (SignalInstance inst : srcInsts) {
			if (dir == inst.getPduInstance().getDirection()) {
				ret.add(inst);
			}
		}
		return ret;
		
	}
	

}
