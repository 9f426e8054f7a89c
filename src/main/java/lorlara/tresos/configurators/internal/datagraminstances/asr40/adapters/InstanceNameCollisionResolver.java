/*
 * Gives colliding PDU instance names distinct suffixes through setResolveNameClashSuffix, in three
 * passes. Each pass filters the instance collection, groups the remaining instances by
 * getInstanceName(true) and acts on names shared by more than one instance. The CAN/LIN pass
 * appends the mangled cluster name, the DoIP pass appends the mangled socket name, and the
 * socket/container pass appends a VLAN ID or a contained-PDU header ID. The first two passes leave
 * an instance unchanged when it, or its container PDU instance, is active for tx fan-out, so they
 * only see flags that were already set when they are called. The third pass also suffixes a name
 * that equals a tx fan-out source PDU name, even when no other instance shares it.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.CanFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.LinFrameInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.AbstractContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.ContainerPduContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.containment.SocketContainment;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceGrouper;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DoIPConnectionInfoCollector;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.TxPduFanoutHelper;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IVlanConfig;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IContainedIPduProps;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class InstanceNameCollisionResolver {
	
	/**
	 * Only instances whose frame instance is a CAN or LIN frame instance are considered; all other
	 * instances keep their names even if they share one.
	 */
	public static void resolveCanLinPduInstNameCollisions(
			final Collection<? extends AbstractPduInstance> pduInstsWithFrIfDuplicates, final INameMangler nm) {
		final Collection<AbstractPduInstance> canLinPduInsts = AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {
			public boolean retainInst(final AbstractPduInstance inst) {
				final AbstractFrameInstance frmInst = inst.getFrameInstance();
				return  frmInst instanceof CanFrameInstance ||
						frmInst instanceof LinFrameInstance;
			}
		}, pduInstsWithFrIfDuplicates);
		final Map<String, Collection<AbstractPduInstance>> pduInstsGroupedByInstName = groupPduInstsByName(canLinPduInsts);
		for(final String instName : pduInstsGroupedByInstName.keySet()) {
			final Collection<AbstractPduInstance> collidingPduInsts = pduInstsGroupedByInstName.get(instName);
			// A shared name is left alone when the group is an rx fan-in. Example: two IN
			// instances of PDU P, both inside container PDUs, keep their common name; if one of
			// them were OUT, each non-fan-out member would get "_" plus the mangled name of its
			// own cluster.
			if(collidingPduInsts.size() > 1 && !isNameCollisionResolvedByContainedPDURxFanIn(collidingPduInsts)) {	
				for(final AbstractPduInstance pduInst : collidingPduInsts) {
					if(!isNameCollisionResolvedByTxFanout(pduInst)) // instances active for tx fan-out keep their name
						pduInst.setResolveNameClashSuffix("_" + nm.getMangledName(pduInst.getCommunicationCluster()));
				}
			}
		}
	}
	
	/**
	 * When a container PDU instance exists, its flag replaces the instance's own flag. A contained
	 * instance that is active itself but sits in an inactive container is therefore still
	 * suffixed.
	 */
	private static boolean isNameCollisionResolvedByTxFanout(final AbstractPduInstance pduInst) {
		boolean ret = pduInst.isActiveForTxFanout();
		final AbstractPduInstance containerPduInst = pduInst.getContainerPduInstance();
		if(containerPduInst != null)
			ret = containerPduInst.isActiveForTxFanout();
		return ret;
	}
	
	private static boolean isNameCollisionResolvedByContainedPDURxFanIn(final Collection<AbstractPduInstance> pduInsts) {
		// only applicable, if all pduInsts reference the same PDU, are of direction IN and communicated within ContainedPDUs
		final LinkedHashSet<CommunicationDirectionType> dirs = new LinkedHashSet<CommunicationDirectionType>();
		// Sets reduce the group to its distinct directions, containment classes and PDUs; each
		// later test then requires exactly one distinct value.
		final LinkedHashSet<Class<? extends AbstractContainment>> containments = new LinkedHashSet<Class<? extends AbstractContainment>>();
		final LinkedHashSet<IPdu> refdPDUs = new LinkedHashSet<IPdu>();
		for(final AbstractPduInstance pduInst : pduInsts) {
			dirs.add(pduInst.getDirection());
			// Compares exact getClass() results, so a subclass of ContainerPduContainment does not
			// count as a container containment here.
			containments.add(pduInst.getContainment().getClass());
			refdPDUs.add(pduInst.getPdu());
		}
		return collectionContainsOnlyValue(dirs, CommunicationDirectionType.IN)
				&& collectionContainsOnlyValue(containments, ContainerPduContainment.class)
				&& refdPDUs.size() == 1;
	}
	
	private static <T> boolean collectionContainsOnlyValue(final Collection<T> collection, final T value) {
		// Uses reference equality, which matches the enum constant and Class object passed in; an
		// empty collection yields false.
		return collection.size() == 1 && collection.iterator().next() == value;
	}
	
	/**
	 * Same grouping as the CAN/LIN pass, but over instances recognised by
	 * DoIPConnectionInfoCollector and with no rx fan-in exception.
	 */
	public static void resolveDaimlerdoIPPduInstNameCollisions(final Collection<AbstractPduInstance> pduInstsWithFrIfDuplicates) {
		final Collection<AbstractPduInstance> daimlerDoIPPduInsts = AbstractInstanceFilter.apply(new AbstractInstanceFilter<AbstractPduInstance>() {
			public boolean retainInst(final AbstractPduInstance inst) {
				return DoIPConnectionInfoCollector.isDoIPPduInstance(inst);
			}
		}, pduInstsWithFrIfDuplicates);
		final Map<String, Collection<AbstractPduInstance>> pduInstsGroupedByInstName = groupPduInstsByName(daimlerDoIPPduInsts);
		for(final String instName : pduInstsGroupedByInstName.keySet()) {
			final Collection<AbstractPduInstance> collidingPduInsts = pduInstsGroupedByInstName.get(instName);
			if(collidingPduInsts.size() > 1) {
				for(final AbstractPduInstance pduInst : collidingPduInsts) {
					if(!isNameCollisionResolvedByTxFanout(pduInst)) { // instances active for tx fan-out keep their name
						// use the mangled socket name as suffix
						pduInst.setResolveNameClashSuffix("_" + pduInst.getSocketInstance().getMangledName()); 
					}
				}
			}
		}
	}
	
	public static void resolveSocketPduInstContainerPduInstPduRLowerLayerTxFanoutSourcePduInstNamingCollisons(
			final Collection<AbstractPduInstance> pduInstsWithFrIfDuplicates, final INameMangler nm) {
		// PDU instances with FrIf duplicates eliminated
		final Collection<AbstractPduInstance> pduInstsNoDuplicates = AbstractInstanceFilter.apply(new PduInstanceFilter.FilterPduInstanceDuplicates(), pduInstsWithFrIfDuplicates);
		// Collisions are detected on the deduplicated instances limited to socket and
		// container-PDU containments, so FrIf duplicates alone never count as a collision.
		final Collection<AbstractPduInstance> routedToSocketsOrContainers = AbstractInstanceFilter.apply(FILTER_PDUS_OF_SOCKETS_AND_CONTAINERS, pduInstsNoDuplicates);	
		// Built from the full collection including duplicates, and only from instances active for
		// tx fan-out.
		final Set<String> txFanoutSourcePduInstanceNames = getTxFanoutSourcePduInstanceNames(pduInstsWithFrIfDuplicates, nm);	
		final Map<String, Collection<AbstractPduInstance>> pduInstsGroupedByInstName = groupPduInstsByName(routedToSocketsOrContainers);
		// Suffixes are applied through this full grouping, so every FrIf duplicate of a colliding
		// name gets the same suffix; the filtered instances come from this same collection, so
		// their names are found here too.
		final Map<String, Collection<AbstractPduInstance>> pduInstsWithDuplicatedGroupedByInstName = groupPduInstsByName(pduInstsWithFrIfDuplicates);
		for(final String instName : pduInstsGroupedByInstName.keySet()) {
			final Collection<AbstractPduInstance> collidingPduInsts = pduInstsGroupedByInstName.get(instName);
			if(collidingPduInsts.size() > 1 || txFanoutSourcePduInstanceNames.contains(instName)) { // ensure that each PDU inst name is unique
				// the naming collisions are resolved by a suffix determined by the underlying containment:
				// - VLAN-ID for socket containments
				// - header-ID for container PDU containments
				// The suffix is applied to all instances of that name, including FrIf duplicates.
				final Collection<AbstractPduInstance> collidingPduInstsWithDuplicates = pduInstsWithDuplicatedGroupedByInstName.get(instName);
				for(final AbstractPduInstance pduInst : collidingPduInstsWithDuplicates) {
					// Members of the full group with any other kind of containment keep their
					// names unchanged.
					final AbstractContainment containment = pduInst.getContainment();
					if(containment instanceof SocketContainment) {
						// VLAN 12 gives "_VLAN_12"; a non-Ethernet channel, or one without a valid
						// VLAN or VLAN identifier, yields an empty ID and the bare suffix
						// "_VLAN_".
						pduInst.setResolveNameClashSuffix("_VLAN_" + getVLANIDOfEthernetPhysChannel(pduInst.getPhysicalChannel()));
					} else if (containment instanceof ContainerPduContainment) {
						pduInst.setResolveNameClashSuffix("_HeaderId_" + getHeaderIdSuffixFromContainerPduContainment((ContainerPduContainment) containment));
					}
				}
			}
		}
	}
	
	/**
	 * @param ch the physical channel to retrieve the VLAN ID from. The VLAN ID will not
	 * be returned, if the physical channel is not an IEthernetPhysicalChannel or if VLAN is not enabled
	 */
	private static String getVLANIDOfEthernetPhysChannel(final IPhysicalChannel ch) {
		String ret = "";
		if(ch instanceof IEthernetPhysicalChannel) {
			final IEthernetPhysicalChannel ethChn = (IEthernetPhysicalChannel) ch;
			if(ethChn.isVlanValid()) {
				final IVlanConfig vlanCfg = ethChn.getVlan();
				ret = vlanCfg.isVlanIdentifierValid() ?
						Long.valueOf(vlanCfg.getVlanIdentifier()).toString() :
						"";
			}
		}
		return ret;
	}
	
	private static String getHeaderIdSuffixFromContainerPduContainment(final ContainerPduContainment co) {
		String ret = ""; // invalid by default
		final IContainedIPduProps cpp = co.getContainedPduProps();
		if(cpp != null) {
			if(cpp.isHeaderIdLongHeaderValid())
				ret = Long.valueOf(cpp.getHeaderIdLongHeader()).toString();
			// The short header is checked after the long header, so when both are valid the short
			// header ID wins: long 40 and short 7 give "7". With null props or neither header
			// valid, the result stays empty and the suffix is just "_HeaderId_".
			if(cpp.isHeaderIdShortHeaderValid())
				ret = Long.valueOf(cpp.getHeaderIdShortHeader()).toString();
		}
		return ret;
	}
	
	/**
	 * Collects each distinct tx fan-out source name, as TxPduFanoutHelper derives it from the PDU
	 * and the name mangler, keeping first-seen order.
	 */
	private static Set<String> getTxFanoutSourcePduInstanceNames(final Collection<AbstractPduInstance> pduInstsWithFrIfDuplicates, final INameMangler nm) {
		final Set<String> ret = new LinkedHashSet<String>();
		for(final AbstractPduInstance pduInst : pduInstsWithFrIfDuplicates) {
			if(pduInst.isActiveForTxFanout())
				ret.add(TxPduFanoutHelper.getTxFanoutSourcePduName(pduInst.getPdu(), nm));
		}
		return ret;
	}
	
	/**
	 * Every pass groups through this method, so all three compare names produced by
	 * getInstanceName with the argument true.
	 */
	private static Map<String, Collection<AbstractPduInstance>> groupPduInstsByName(final Collection<AbstractPduInstance> pduInsts) {
		return AbstractInstanceGrouper.group(new AbstractInstanceGrouper<String, AbstractPduInstance>() {
			public String getGroup(final AbstractPduInstance inst) {
				return inst.getInstanceName(true);
			}
		}, pduInsts);
	}
	
	/**
	 * Uses instanceof, so subclasses of either containment type are also kept, unlike the exact
	 * class test in the rx fan-in check.
	 */
	private static final AbstractInstanceFilter<AbstractPduInstance> FILTER_PDUS_OF_SOCKETS_AND_CONTAINERS = new AbstractInstanceFilter<AbstractPduInstance>() {
		public boolean retainInst(final AbstractPduInstance inst) {
			return inst.getContainment() instanceof SocketContainment || inst.getContainment() instanceof ContainerPduContainment;
		}
	};

}
