/*
 * Pairs an ISignal-to-IPdu mapping with the PDU instance that holds it. The instance name is the
 * mangled name of the mapping's signal, or of its signal group when there is no signal. The
 * instance suffix is taken from the owning PDU instance.
 */
package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.tresosdb.api.model.v2.genericstructure.generaltemplateclasses.identifiable.IIdentifiable;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;

public class SignalInstance extends AbstractDatagramInstance {
    private AbstractPduInstance m_pduInstance;
    private IISignalToIPduMapping m_signalToPduMapping;

    public SignalInstance(AbstractPduInstance pduInstance, IISignalToIPduMapping signalToPduMapping, INameMangler nm) {
        // Java requires the super call first, so the name is resolved before the null check below.
        // A null mapping therefore reaches the mangler as null before the exception is thrown.
        super(nm.getMangledName(getSignalOrSignalGroup(signalToPduMapping)), nm);

        if (pduInstance == null || signalToPduMapping == null) {
            throw new IllegalArgumentException("Parameters for creation of SignalInstance must not be null!");
        }

        m_pduInstance = pduInstance;
        m_signalToPduMapping = signalToPduMapping;
    }

    @Override
    public String getInstanceSuffix() {
        // Each signal in the same PDU instance gets that PDU's suffix.
        return m_pduInstance.getInstanceSuffix();
    }

    public IISignalToIPduMapping getISignalToIPdumapping() {
        return m_signalToPduMapping;
    }

    public AbstractPduInstance getPduInstance() {
        return m_pduInstance;
    }

    private static IIdentifiable getSignalOrSignalGroup(IISignalToIPduMapping spm) {
        Object o = null;
        if (spm != null) {
            // The signal takes precedence over the group. If both are null, the result is null.
            o = spm.getISignal() != null ? spm.getISignal() : spm.getISignalGroup();
        }
        return (IIdentifiable) o;
    }

    @Override
    public String toString() {
        // Appends the owning PDU's description after a "|" separator.
        return super.toString() + "|" + m_pduInstance.toString();
    }
}
