package lorlara.tresos.configurators.internal.datagraminstances.asr40;

import lorlara.tresos.comimporter.api.INameMangler;

/**
 * {@link AbstractDatagramInstance} represents instances of all types of
 * DataGram (e.g. A-PDUs or frames).
 */
public abstract class AbstractDatagramInstance {

    private String m_mangledName;
    /**
     * Indicates if this DG instance is active for TxFanOut mode.
     */
    private boolean m_activeForTxFanout = false;

    protected final INameMangler m_nm;

    /**
     * Creates a new {@link AbstractDatagramInstance} for the given short name.
     * 
     * @param mangledName mangled name of object to retrieve instances of
     *        (e.g., IPdu or IFrame; must not be null)
     * 
     * @throws java.lang.IllegalArgumentException if {@code mangledName} is null
     */
    protected AbstractDatagramInstance(String mangledName, INameMangler nm) {
        if (mangledName == null) {
            throw new IllegalArgumentException(
                    "Name of object to retrieve instances of must not be null!");
        }

        m_mangledName = mangledName;
        m_nm = nm;
    }

    /**
     * Returns the name for this instance of the given DG (e.g. PDU or frame).
     * 
     * @param addInstanceSuffix {@code true} if the instance suffix should be
     *        added to the mangled name, otherwise the mangled short name is
     *        returned
     * 
     * @return name of this instance of the corresponding DG
     */
    public String getInstanceName(boolean addInstanceSuffix) {

        String ret = m_mangledName;
        String suffix = getInstanceSuffix();
        if (addInstanceSuffix && (suffix.length() > 0)) {

            if (!suffix.startsWith("_")) {
                ret += "_";
            }
            ret += suffix;
        }

        return ret;
    }

    /**
     * @return Return the instance (full) suffix, optionally including a
     *         unique suffix to resolve name clashes.
     */
    public abstract String getInstanceSuffix();

    /**
     * @return short name of object whose {@link AbstractDatagramInstance}s are
     *         contained in this instance, mangled to ensure that it is a valid
     *         C identifer
     */
    public String getMangledName() {
        return m_mangledName;
    }

    @Override
    public String toString() {
        return getInstanceName(true);
    }

    /**
     * @return {@code true} if this instance is active in TxFanOut mode
     */
    public boolean isActiveForTxFanout() {
        return m_activeForTxFanout;
    }

    /**
     * Sets or removes the TxFanOut flag of this DG instance.
     * 
     * @param activeForTxFanout if {@code true}, sets the TxFanOut flag, otherwise
     *                          removes it
     */
    public void setActiveForTxFanout(boolean activeForTxFanout) {
        m_activeForTxFanout = activeForTxFanout;
    }

}
