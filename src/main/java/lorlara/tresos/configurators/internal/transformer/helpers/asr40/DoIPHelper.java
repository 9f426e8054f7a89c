package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.datagraminstances.asr40.SduInstance;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibex4ethernet.ethernettopology.IEthernetPhysicalChannel;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.CommunicationDirectionType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.DiagPduType;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IDcmIPdu;

/**
 * The {@link DoIPHelper} class helps with DoIP specific issues in AR40 context.
 * Usually you won't need this helper class, but only in special cases.<br>
 *
 */
public class DoIPHelper {

    /**
     * The method {@linkplain #isTesterDoIpSduInstance(SduInstance) checks}
     * whether a given {@link SduInstance} on an Ethernet Physical Channel is a
     * DoIP {@link SduInstance} of the tester, i.e. an incoming diagnostic
     * response or an outgoing diagnostic request.
     *
     * @param inst
     *        The {@link SduInstance} in question
     *
     * @return true if the tester is responsible for this {@link SduInstance},
     *         false otherwise
     */
    public static boolean isTesterDoIpSduInstance(SduInstance inst) {
        boolean ret = false;
        if (inst.getPdu() instanceof IDcmIPdu && inst.getPhysicalChannel() instanceof IEthernetPhysicalChannel) {
            ret = ((((IDcmIPdu) inst.getPdu()).getDiagPduType() == DiagPduType.DIAGRESPONSE)
                    && (inst.getDirection() == CommunicationDirectionType.IN))
                    || ((((IDcmIPdu) inst.getPdu()).getDiagPduType() == DiagPduType.DIAGREQUEST)
                    && (inst.getDirection() == CommunicationDirectionType.OUT));
        }

        return ret;
    }

}
