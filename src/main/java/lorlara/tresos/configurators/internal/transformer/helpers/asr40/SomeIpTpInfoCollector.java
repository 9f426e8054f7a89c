/*
 * Supplies two instance filters for SOME/IP-TP handling: a shared one that keeps only
 * SomeIpTpSduInstance SDUs, and a per-PDU one that keeps PDU instances bound to one PDU, physical
 * channel and direction. The per-PDU filter keeps an instance only when that PDU is a
 * general-purpose IPdu of the segmented category.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SomeIpTpSduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.filters.AbstractInstanceFilter;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IGeneralPurposeIPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IPdu;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IPhysicalChannel;

/**
 * Collects SoMe/IP-TP information.
 *
 */
public class SomeIpTpInfoCollector {

	/**
	 * Isolates the SoMe/IP-TP SDU instances.
	 */
	public final static AbstractInstanceFilter<SduInstance> FILTER_SOMEIP_TP_SDUS =
		new AbstractInstanceFilter<SduInstance>() {
		@Override
		public boolean retainInst(final SduInstance inst) {
			// Subclasses of SomeIpTpSduInstance also pass, and a null instance fails the test.
			return inst instanceof SomeIpTpSduInstance;
		}
	};

	public static final String CATEGORY_SOMEIPTP = "SOMEIP_SEGMENTED_IPDU";
	
	
	public static final class SomeIpTpNPduInstFilter extends
	AbstractInstanceFilter<AbstractPduInstance> {

		public SomeIpTpNPduInstFilter(IPdu pdu, IPhysicalChannel ch,
				CommunicationDirectionType dir) {
			m_pdu = pdu;
			m_ch = ch;
			m_dir = dir;
		}

		@Override
		public boolean retainInst(AbstractPduInstance inst) {
			// The direction is compared with equals, so a null direction passed to the constructor
			// throws here. The channel and PDU are compared by reference, so only those exact
			// objects match.
			return m_dir.equals(inst.getDirection())
					&& m_ch == inst.getPhysicalChannel() && m_pdu == inst.getPdu()
					&& isSomeIpTpNPdu(inst.getPdu());
		}

		private boolean isSomeIpTpNPdu(IPdu pdu) {
			// Calling equals on the constant makes a null category give false rather than throw.
			return pdu instanceof IGeneralPurposeIPdu
					&& (CATEGORY_SOMEIPTP
							.equals(((IGeneralPurposeIPdu) pdu).getCategory()));
		}

		private final IPdu m_pdu;
		private final IPhysicalChannel m_ch;
		private final CommunicationDirectionType m_dir;

	}


}
