package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.DatagramInstanceCollector;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.PduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.PduInstanceFilter;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.ISecuredIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Helper class for SecOC.
 * This class collects utility methods which are related with SecOC feature,
 * for ex: check ISecuredIPdu is used as a cryptographic I-PDU or not,
 * conversions between payload PDUs and cryptographic PDUs, etc.
 *
 */
public class SecOCHelper {

	/**
	 * Determines if the given PDU instance is the payload PDU instance
	 * of a cryptographic PDU instance.
	 * @param inst
	 * @return
	 */
	public static boolean isPayloadPduInstanceOfCryptographicPduInstance(AbstractPduInstance inst) {
		boolean ret = false;
		if (inst instanceof PduInstance) {
			ret = ((PduInstance)inst).isPayloadPduInstanceOfCryptoPduInstance();
		}
		return ret;
	}

	/**
	 * @param pdu
	 * @return true if the PDU is a secured I-PDU used as cryptographic I-PDU
	 */
	public static boolean isCryptoPdu(IPdu pdu) {
		boolean ret = false;
		if (pdu instanceof ISecuredIPdu) {
			ISecuredIPdu securedIPdu = (ISecuredIPdu) pdu;
			return securedIPdu.isUseAsCryptographicIPduValid()
					&& securedIPdu.getUseAsCryptographicIPdu();
		}
		return ret;
	}

	/**
	 * Split collection of pdus in two into secured and payload pdus.
	 * 
	 * @param dic Datagram instance collector
	 * @return A pair of collections, where the first collection is of secured pdus and the second 
	 * is of payload pdus. 
	 * @see PduInstance#getAuthenticatedPduInstance()
	 */
	public static Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> 
	getSecuredAndPayloadPduInstances(final DatagramInstanceCollector dic) {
		
		final AbstractInstanceFilter<AbstractPduInstance> txFanoutAndSecuredPduInstanceFilter =
			AbstractInstanceFilter.and(new PduInstanceFilter.TxFanOutFilter(),
					new SecuredPduInstanceFilter(dic.getPduRUpperLayerTxFanoutInfo()));
		// filter all secured PduInstances that are not fan out targets of the
		// PduR
		// ie. only the top level 'parent' instances are selected
		final Collection<AbstractPduInstance> securedAndCryptoPdus = 
			AbstractInstanceFilter.apply(txFanoutAndSecuredPduInstanceFilter,
						dic.getAllPduInstances());

		return AbstractInstanceFilter.split(
				new AbstractInstanceFilter<AbstractPduInstance>() {
					@Override
					public boolean retainInst(AbstractPduInstance inst) {
						return !isPayloadPduInstanceOfCryptographicPduInstance(inst); 
					}
		}, securedAndCryptoPdus);
	}
	
	
	/**
	 * Collects Auth Pdus for all secured Pdus.
	 * 
	 * @param dic
	 * @return
	 */
	public static Collection<AbstractPduInstance> getAuthenticatedPduInstances(final DatagramInstanceCollector dic) {
		Collection<AbstractPduInstance> ret = new LinkedList<AbstractPduInstance>();
		Collection<AbstractPduInstance> securedPduInsts = 
			getSecuredAndPayloadPduInstances(dic).getFirst();


		for (AbstractPduInstance securedPduInst : securedPduInsts) {
			PduInstance tmp = (PduInstance) securedPduInst;
			AbstractPduInstance authInst = tmp.getAuthenticatedPduInstance();
			if (authInst != null) {
				ret.add(authInst);
			}
		}
		return ret;
	}

	
	/**
	 * Container for pdu, direction and channel.
	 *
	 */
	public static class PduDirOnChannel {
		private final IPdu pdu;
		private final CommunicationDirectionType dir;
		private final IPhysicalChannel ch;

		public PduDirOnChannel(IPdu pdu, CommunicationDirectionType dir, IPhysicalChannel ch) {
			this.pdu = pdu;
			this.dir = dir;
			this.ch = ch;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			if (this == o) {
				ret = true;
			}else{
				if (o instanceof PduDirOnChannel) {
					PduDirOnChannel other = (PduDirOnChannel) o;
					ret = this.pdu == other.pdu &&
							this.dir == other.dir &&
							this.ch == other.ch;
				}
			}
			return ret;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return this.pdu.hashCode() ^ this.dir.hashCode() ^  this.ch.hashCode();
		}
	}

	


	/**
	 * Group given pduInstances into PduDirOnChannel->AbstractPduInstance map.
	 * 
	 * @param pduInsts
	 * @return
	 */
	public static Map<PduDirOnChannel, AbstractPduInstance> groupPduInstsByDirAndChn(
			final Collection<AbstractPduInstance> pduInsts) {
		Map<PduDirOnChannel, AbstractPduInstance> ret = Collections.emptyMap();

		if (!pduInsts.isEmpty()) {
			ret = new LinkedHashMap<PduDirOnChannel, AbstractPduInstance>();
			for (AbstractPduInstance payloadInst : pduInsts) {
				PduDirOnChannel key = new PduDirOnChannel(payloadInst.getPdu(),
						payloadInst.getDirection(), payloadInst.getPhysicalChannel());
				ret.put(key, payloadInst);
			}
		}
		return ret;
	}

	/**
	 * Get a map from payload pdu instances to their secured pdu instances.
	 * 
	 * 
	 * @param dic
	 * @return
	 */
	public static Map<AbstractPduInstance, AbstractPduInstance> 
	getPayloadToCryptoPduInstsMap(final DatagramInstanceCollector dic) {
		Map<AbstractPduInstance, AbstractPduInstance> ret =
			new LinkedHashMap<AbstractPduInstance, AbstractPduInstance>();
		Pair<Collection<AbstractPduInstance>, Collection<AbstractPduInstance>> securedAndPayloadPduInsts = getSecuredAndPayloadPduInstances(
				dic);
		Map<PduDirOnChannel, AbstractPduInstance> pduDirOnChnToPayloadPduInstMap =
			groupPduInstsByDirAndChn(securedAndPayloadPduInsts.getLast());

		Collection<AbstractPduInstance> cryptoPduInstances =
			securedAndPayloadPduInsts.getFirst();

		for (AbstractPduInstance inst : cryptoPduInstances) {
			PduInstance securedPduInstance = (PduInstance) inst;
			AbstractPduInstance authInst = securedPduInstance
					.getAuthenticatedPduInstance();
			if (authInst != null) {
				AbstractPduInstance payloadInst =
					getPayloadPduInstanceFromAuthenticatedPduInstance(authInst, pduDirOnChnToPayloadPduInstMap);
				if (payloadInst != null) {
					ret.put(payloadInst, inst);
				}
			}
		}
		return ret;
	}

	/**
	 * Get an authenticated PDU instance from the given payload PDU instance.
	 * 
	 * @see PduInstance#getAuthenticatedPduInstance()
	 * @param payloadPduInstance Payload PDU instance
	 * @param pduDirChannelToAuthPduInstMap Map between PDU direction/channel and Authentication PDU instances
	 * @return authenticated PDU instance
	 */
	public static AbstractPduInstance getAuthenticatedPduInstanceFromPayloadPduInstance(
			AbstractPduInstance payloadPduInstance,
			Map<PduDirOnChannel, AbstractPduInstance> pduDirChannelToAuthPduInstMap) {
		return getPlFromAuthOrAuthFromPl(payloadPduInstance,
				pduDirChannelToAuthPduInstMap);
	}

	
	/**
	 * Get an payload PDU instance from the given authenticated PDU instance.
	 * 
	 * @see PduInstance#getAuthenticatedPduInstance()
	 * @param authPduInstance Authentication PDU instance
	 * @param pduDirChannelToPayloadPduInstMap Map between PDU direction/channel and payload PDU instances
	 * @return payload PDU instance
	 */
	public static AbstractPduInstance getPayloadPduInstanceFromAuthenticatedPduInstance(
			AbstractPduInstance authPduInstance,
			Map<PduDirOnChannel, AbstractPduInstance> pduDirChannelToPayloadPduInstMap) {
		return getPlFromAuthOrAuthFromPl(authPduInstance,
				pduDirChannelToPayloadPduInstMap);
	}

	/**
	 * Get a complement PDU related to the <code>authOrPlPduInstance</code> in the <code>pduDirChannelToOtherPduInstMap</code>.
	 * @param authOrPlPduInstance PDU instance is either an authentication PDU instance or payload PDU instance
	 * @param pduDirChannelToOtherPduInstMap PDU instance map 
	 * @return Complement pdu instance
	 */
	private static AbstractPduInstance getPlFromAuthOrAuthFromPl(
			AbstractPduInstance authOrPlPduInstance,
			Map<PduDirOnChannel, AbstractPduInstance> pduDirChannelToOtherPduInstMap) {

		return pduDirChannelToOtherPduInstMap.get(new PduDirOnChannel(
				authOrPlPduInstance.getPdu(), authOrPlPduInstance
						.getDirection(), authOrPlPduInstance
						.getPhysicalChannel()));
	}
	
	/**
	 * Return true if and only if pdu instance is either a
	 * payload or authentication part of secured pdu and is not
	 * a PduR upper layer Tx fan out destination instance.
	 * 
	 */
	public static class SecuredPduInstanceFilter extends
	AbstractInstanceFilter<AbstractPduInstance> {
        
		public SecuredPduInstanceFilter(
				PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo) {
			m_pduRULTxFanoutInfo = pduRULTxFanoutInfo;
		}

		@Override
		public boolean retainInst(AbstractPduInstance inst) {
			return isSecuredPduInst(inst)
					&& !m_pduRULTxFanoutInfo.isPduRULTxFanoutDestInstance(inst);
		}

		private boolean isSecuredPduInst(AbstractPduInstance inst) {
			boolean ret = false;
			if (inst instanceof PduInstance) {
				PduInstance securedPduInst = (PduInstance)inst;
				ret = securedPduInst.getAuthenticatedPduInstance()!=null ||
						isPayloadPduInstanceOfCryptographicPduInstance(inst);
			}
			return ret;
		}

		private final PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo m_pduRULTxFanoutInfo;

	}
}
