/*
 * Gathers CAN hardware-object information for one ECU on one cluster from the system model.
 * getCanHohInfos turns each CAN frame triggering whose frame port reaches a given controller into
 * a CanHohInfo key of addressing mode, direction and frame behavior, and getName maps such a key
 * to one of six fixed names. The other helpers pick out CAN controllers, read a buffer-assignment
 * option, merge CAN ID ranges across triggerings and check that their addressing modes agree.
 * LinkedHashSet results keep the collectors' order and merge equal entries.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.FrameTriggeringCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.collectors.TopologyCollector;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanAdressingModeType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanFrameRxBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.CanFrameTxBehaviorEnum;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.ICanFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cancommunication.IRxIdentifierRange;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.IAbstractCanCluster;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4can.cantopology.ICanCommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFramePort;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IFrameTriggering;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationConnector;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.ICommunicationController;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class CanInfoCollector {
	public static class CanHohInfo {
		private static final String HRHSTD = "HOH_0";
		private static final String HRHEXT = "HOH_1";
		private static final String HTHSTD = "HOH_2";
		private static final String HTHEXT = "HOH_3";
		private static final String HTHSTD_FD = "HOH_4";
		private static final String HTHEXT_FD = "HOH_5";
		/**
		 * Filled once when the class is initialized; lookups succeed only because the constructor
		 * normalizes keys the same way for stored and queried instances.
		 */
		private static final LinkedHashMap<CanHohInfo, String> HOH_INFO_TO_HOH_NAME = 
				createHohInfoToHohName();
		private final CanAdressingModeType addressing;
		private final CommunicationDirectionType direction;
		/**
		 * Holds either a transmit or a receive behavior constant; since enum equality is identity,
		 * a transmit value never equals a receive value.
		 */
		private final Enum<?> canFrameBehaviorEnum;
		private static LinkedHashMap<CanHohInfo, String> createHohInfoToHohName() {
			LinkedHashMap<CanHohInfo, String> ret = 
					new LinkedHashMap<CanHohInfo, String>();
			ret.put(new CanHohInfo(CanAdressingModeType.STANDARD, CommunicationDirectionType.OUT, 
					CanFrameTxBehaviorEnum.CAN20), HTHSTD);
			ret.put(new CanHohInfo(CanAdressingModeType.EXTENDED, CommunicationDirectionType.OUT, 
					CanFrameTxBehaviorEnum.CAN20), HTHEXT);
			ret.put(new CanHohInfo(CanAdressingModeType.STANDARD, CommunicationDirectionType.IN, 
					CanFrameRxBehaviorEnum.ANY), HRHSTD);
			ret.put(new CanHohInfo(CanAdressingModeType.EXTENDED, CommunicationDirectionType.IN, 
					CanFrameRxBehaviorEnum.ANY), HRHEXT);
			ret.put(new CanHohInfo(CanAdressingModeType.STANDARD, CommunicationDirectionType.OUT, 
					CanFrameTxBehaviorEnum.CANFD), HTHSTD_FD);
			ret.put(new CanHohInfo(CanAdressingModeType.EXTENDED, CommunicationDirectionType.OUT, 
					CanFrameTxBehaviorEnum.CANFD), HTHEXT_FD);
			return ret;
		}

		public String toString() {
			return addressing+"|"+direction+"|"+canFrameBehaviorEnum;
		}
		
		/**
		 * A null addressing mode becomes STANDARD, but direction is stored as given and is
		 * dereferenced by hashCode and equals, so it must not be null.
		 */
		public CanHohInfo(CanAdressingModeType addressing, 
				CommunicationDirectionType direction, Enum<?> canFrameBehaviorEnum) {
			this.addressing = addressing != null ? addressing : CanAdressingModeType.STANDARD;
			this.direction = direction;
			this.canFrameBehaviorEnum = getCanFrameBehaviorEnum(canFrameBehaviorEnum, direction);
		}
		
		/**
		 * Every receive key collapses to ANY whatever is passed in, so receive objects are told
		 * apart only by addressing mode; for example, EXTENDED, IN and CAN20 becomes EXTENDED, IN
		 * and ANY, which maps to HOH_1. A null transmit behavior becomes CAN20.
		 */
		private Enum<?> getCanFrameBehaviorEnum(Enum<?> canFrmBehEnum, CommunicationDirectionType dir) {
			Enum<?> ret;
			if (dir == CommunicationDirectionType.IN) {
				ret = CanFrameRxBehaviorEnum.ANY;
			} else {
				ret = canFrmBehEnum != null ? canFrmBehEnum : CanFrameTxBehaviorEnum.CAN20;
			}
			return ret;
		}

		public String getName() {
			// Yields null for any combination that is not one of the six map entries.
			return HOH_INFO_TO_HOH_NAME.get(this);
		}
		
		/**
		 * Chooses between two caller-supplied contexts by addressing mode alone.
		 */
		public DCtxt getFilterMask(DCtxt fmStd, DCtxt fmExt) {
			return addressing == CanAdressingModeType.STANDARD ? fmStd : fmExt;			
		}
		
		/**
		 * Any direction other than OUT selects the receive list.
		 */
		public DCtxt getHohList(DCtxt hrhList, DCtxt hthList) {
			return direction == CommunicationDirectionType.OUT ? hthList : hrhList;			
		}

		public CanAdressingModeType getAddressingMode() {
			return addressing;
		}

		public String getCanObjectType() {
			return direction == CommunicationDirectionType.OUT ? "TRANSMIT" : "RECEIVE";
		}

		public String getHohType() {
			return direction == CommunicationDirectionType.OUT ? "Hth" : "Hrh";
		}

		public CommunicationDirectionType getDirection() {
			return direction;
		}

		/**
		 * Combines the same three fields that equals compares, so equal keys hash alike in the
		 * static map and in result sets.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + addressing.hashCode();
			result = prime * result + canFrameBehaviorEnum.hashCode();
			result = prime * result + direction.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CanHohInfo other = (CanHohInfo) obj;
			return addressing.equals(other.addressing)
					&& canFrameBehaviorEnum.equals(other.canFrameBehaviorEnum)
					&& direction.equals(other.direction);
		}
	}
	
	/**
	 * One key is added per frame port whose connector belongs to ctr, so the result is the set of
	 * distinct hardware-object kinds that controller needs. For example, two standard receive
	 * frames produce a single entry. Non-CAN triggerings are skipped.
	 */
	public static LinkedHashSet<CanHohInfo> getCanHohInfos(IEcuInstance ecu, 
			ISystem sys, IAbstractCanCluster cluster, ICanCommunicationController ctr) {
		LinkedHashSet<CanHohInfo> ret = new LinkedHashSet<CanHohInfo>();
		for (Pair<? extends IFrameTriggering, CommunicationDirectionType> frmTrgDir : 
			FrameTriggeringCollector.getFrameTriggeringsOfECUInstanceAndCluster(ecu, sys, cluster)) {
			IFrameTriggering frmTrg = frmTrgDir.getFirst();
			CommunicationDirectionType dir = frmTrgDir.getLast();
			if (!(frmTrg instanceof ICanFrameTriggering)) {
				continue;
			}
			ICanFrameTriggering canFt = (ICanFrameTriggering) frmTrg;
			for (IFramePort fp : frmTrg.getFramePorts()) {
				ICommunicationConnector conn = fp.getCommunicationConnector();
				// The controller is matched by reference, not by equals; ports with no connector
				// are ignored.
				if (conn != null && conn.getCommController() == ctr) {
					ret.add(new CanHohInfo(canFt.getCanAddressingMode(), dir, 
							dir == CommunicationDirectionType.OUT 
								? getFrameTxBehavior(canFt) 
								: getFrameRxBehavior(canFt)));
				} 
			}
		}
		return ret;
	}

	/**
	 * Falls back to CAN20 when the model marks the receive behavior as not set.
	 */
	public static CanFrameRxBehaviorEnum getFrameRxBehavior(ICanFrameTriggering ft) {
		return ft.isCanFrameRxBehaviorValid() ? ft.getCanFrameRxBehavior() 
				: CanFrameRxBehaviorEnum.CAN20;
	}
	
	/**
	 * Falls back to CAN20 when the model marks the transmit behavior as not set.
	 */
	public static CanFrameTxBehaviorEnum getFrameTxBehavior(ICanFrameTriggering ft) {
		return ft.isCanFrameTxBehaviorValid() ? ft.getCanFrameTxBehavior() 
				: CanFrameTxBehaviorEnum.CAN20;
	}

	/**
	 * Keeps only the CAN controllers, in topology order, without duplicates.
	 */
	public static Collection<ICanCommunicationController> getCanControllersOfEcuInstanceAndCluster(
			IEcuInstance ecu, IAbstractCanCluster clst) {
		LinkedHashSet<ICanCommunicationController> ret = 
				new LinkedHashSet<ICanCommunicationController>();
		for (ICommunicationController ctr : 
			TopologyCollector.getControllersOfEcuInstanceAndCluster(ecu, clst)) {
			if (ctr instanceof ICanCommunicationController) {
				ret.add((ICanCommunicationController) ctr);
			}
		}
		return ret;
	}

	/**
	 * True only when the option is exactly DefaultBufAssignment; a missing key gives false.
	 */
	public static boolean createDefaultBufAss(Map<String, String> options) {
		String bufAs = options.get("CanCanIfBufferAssignment");
		if ("DefaultBufAssignment".equals(bufAs)) {
			return true;
		}
		return false;
	}

	/**
	 * The single identifier gives a one-point range, and each valid bound of the receive
	 * identifier range replaces its side on its own. For example, identifier 0x100 with only an
	 * upper bound 0x1FF gives (0x100, 0x1FF). Either side stays null when nothing valid sets it.
	 */
	public static Pair<Long, Long> getCanIdRangeOfCanFT(ICanFrameTriggering ft) {
		Long lowerCanId = null, upperCanId = null;
		if (ft.isIdentifierValid()) {
			lowerCanId = ft.getIdentifier();
			upperCanId = lowerCanId;
		}
		IRxIdentifierRange range = ft.getRxIdentifierRange();
		if (range != null) {
			if (range.isLowerCanIdValid()) {
				lowerCanId = range.getLowerCanId();
			}
			if (range.isUpperCanIdValid()) {
				upperCanId = range.getUpperCanId();
			}
		}
		return new Pair<Long, Long>(lowerCanId, upperCanId);
	}
	
	/**
	 * A null argument counts as absent, so the other value is returned; two nulls give null.
	 */
	private static Long min(Long l1, Long l2) {
		return l1 == null ? l2 : l2 == null ? l1 : Long.valueOf(Math.min(l1.longValue(), l2.longValue()));
	}
	
	private static Long max(Long l1, Long l2) {
		return l1 == null ? l2 : l2 == null ? l1 : Long.valueOf(Math.max(l1.longValue(), l2.longValue()));
	}

	/**
	 * Widens the range over all triggerings, skipping null bounds; for example, (0x10, 0x10) and
	 * (0x05, null) give (0x05, 0x10). An empty collection gives (null, null).
	 */
	public static Pair<Long, Long> getCanIdRangeOfCanFTs(Collection<ICanFrameTriggering> fts) {
		Long lowerCanId = null, upperCanId = null;
		for (ICanFrameTriggering ft : fts) {
			Pair<Long, Long> canIdRng = getCanIdRangeOfCanFT(ft);
			lowerCanId = min(lowerCanId, canIdRng.getFirst());
			upperCanId = max(upperCanId, canIdRng.getLast());
		}
		return new Pair<Long, Long>(lowerCanId, upperCanId);
	}

	/**
	 * True when at most one distinct mode is found, including for an empty collection. Unlike
	 * CanHohInfo, a null mode is not turned into STANDARD here, so null and STANDARD count as two
	 * modes.
	 */
	public static boolean areCanIdTypesConsistent(Collection<ICanFrameTriggering> fts) {
		LinkedHashSet<CanAdressingModeType> usedAddressingModes = 
				new LinkedHashSet<CanAdressingModeType>();
		for (ICanFrameTriggering ft : fts) {
			usedAddressingModes.add(ft.getCanAddressingMode());
		}
		return usedAddressingModes.size() <= 1;
	}
}
