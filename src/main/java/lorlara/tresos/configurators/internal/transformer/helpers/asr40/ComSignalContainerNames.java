/*
 * Assigns Com container names to the signal instances of each PDU instance and answers name
 * lookups afterwards. The constructor walks the PDUs in map order and derives a base name for each
 * signal: the fanout source name for fanout-active PDUs, otherwise the instance name. Plain
 * signals and signal groups are made unique, each within its own kind, while group signals keep
 * their base name. The getters then add "SG", "GR" or no prefix, or build gateway-mapping names
 * that append the owning signal group's name.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.AbstractPduInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.SignalInstance;
import lorlara.tresos.configurators.internal.datagraminstances.asr40.adapters.PduRUpperLayerTxFanoutAdapter;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.corecommunication.IISignalToIPduMapping;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComSignalContainerNames {
    
    public final static String PREFIX_SIGNALS          = "SG";
    private final static String PREFIX_SIGNAL_GROUPS    = "GR";
    private final static String PREFIX_GROUP_SIGNALS    = "";
    private final static String PREFIX_GWMAPPINGS       = "GM";

    /**
     * Unprefixed unique name of each signal instance, in insertion order; its key set also backs
     * getAllSignalInstances.
     */
    private final LinkedHashMap<SignalInstance, String> m_containerNames = new LinkedHashMap<SignalInstance, String>();
    /**
     * Maps each group signal to its signal group instance; being a key here is what marks an
     * instance as a group signal.
     */
    private final LinkedHashMap<SignalInstance, SignalInstance> m_groupSigInstsToSigGroupInsts = new LinkedHashMap<SignalInstance, SignalInstance>();
    
    public static ComSignalContainerNames create(boolean addInstanceSuffix, LinkedHashMap<AbstractPduInstance, List<SignalInstance>> pduInstsToSignalInsts, PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo, INameMangler nm) {
        return new ComSignalContainerNames(addInstanceSuffix, pduInstsToSignalInsts, pduRULTxFanoutInfo, nm);
    }
    
    private ComSignalContainerNames(boolean addInstanceSuffix, LinkedHashMap<AbstractPduInstance, List<SignalInstance>> pduInstsToSignalInsts, PduRUpperLayerTxFanoutAdapter.PduRUpperLayerTxFanoutInfo pduRULTxFanoutInfo, INameMangler nm) {
        // Separate sets, so a signal and a signal group may share a base name; the different
        // prefixes keep their containers apart.
        LinkedHashSet<String> usedSignalNames = new LinkedHashSet<String>();
        LinkedHashSet<String> usedSignalGroupNames = new LinkedHashSet<String>();

        for(AbstractPduInstance pduInst : pduInstsToSignalInsts.keySet()) {
        
            String pduInstName = TxPduFanoutHelper.getTxFanoutPduInstNameForModulesAbovePduR(pduInst, pduRULTxFanoutInfo, nm, addInstanceSuffix);
            
            List<SignalInstance> sigInstList = pduInstsToSignalInsts.get(pduInst);

            Map<SignalInstance, SignalInstance> groupSigInstsToSigGroupInsts = ComInfoCollector.getGroupSignalInstances(sigInstList);

            for(SignalInstance sigInst : sigInstList) {
                String sigInstName = getSignalInstanceName(sigInst, nm, addInstanceSuffix);
                String uniqueSigInstName = null;                
                
                // Group signals skip deduplication: they keep the base name and are not added to
                // either used-name set.
                if (groupSigInstsToSigGroupInsts.containsKey(sigInst)) {
                    uniqueSigInstName = sigInstName;
                } else {
                    
                    boolean isSignalGroup = isSignalGroup(sigInst);
                                           
                    LinkedHashSet<String> usedNames = isSignalGroup ? usedSignalGroupNames : usedSignalNames; 
    
                    uniqueSigInstName = getUniqueSigSigGrpName(sigInstName, pduInstName, usedNames);
                }
                    
                m_containerNames.put(sigInst, uniqueSigInstName);
            } 
                        
            // Merged after each PDU, so the lookups cover the group signals of every PDU.
            m_groupSigInstsToSigGroupInsts.putAll(groupSigInstsToSigGroupInsts);
        }
    }
    
    public String getContainerName(SignalInstance inst) {
        return new StringBuilder(getContainerPrefix(inst)).append(m_containerNames.get(inst)).toString();
    }    

    /**
     * Source mapping names use the "GM" prefix, and target names use the empty group-signal
     * prefix.
     */
    public String getSrcGWMappingContainerName(SignalInstance inst) {
        return getGWMappingSigInstContainerName(inst, PREFIX_GWMAPPINGS);
    }

    public String getTgtGWMappingContainerName(SignalInstance inst) {
        return getGWMappingSigInstContainerName(inst, PREFIX_GROUP_SIGNALS);
    }
    
    /**
     * For a group signal "S1" in signal group "G1", the source name is "GMS1_G1" and the target
     * name is "S1_G1"; other instances get only the prefix and their own name.
     */
    private String getGWMappingSigInstContainerName(SignalInstance inst, String prefix) {
        StringBuilder gwMapCtrName = new StringBuilder(prefix);
        
        gwMapCtrName.append(m_containerNames.get(inst));
        
        if(m_groupSigInstsToSigGroupInsts.containsKey(inst)) {
            SignalInstance sigGrpInst = m_groupSigInstsToSigGroupInsts.get(inst);
            gwMapCtrName.append('_').append(m_containerNames.get(sigGrpInst));
        }
        
        return gwMapCtrName.toString();
    }

    /**
     * Appends the PDU instance name, then a counter if still taken. With {"Speed", "Speed_P1"}
     * already used, "Speed" in PDU "P1" becomes "Speed_P1_1". The result is added to the set, so
     * later callers see it as taken.
     */
    private static String getUniqueSigSigGrpName(String origContainerName, String pduInstanceName, LinkedHashSet<String> usedContainerNames) {
        String ret = origContainerName;

        if (usedContainerNames.contains(ret)) {

            ret = new StringBuilder(origContainerName).append("_").append(pduInstanceName).toString();

            if (usedContainerNames.contains(ret)) {
                int idx = 1;
                String tmp = null;
                do {
                    tmp = new StringBuilder(ret).append('_').append(idx).toString();
                    ++idx;
                } while (usedContainerNames.contains(tmp));

                ret = tmp;
            }
        }

        usedContainerNames.add(ret);

        return ret;
    }
    
    private String getSignalInstanceName(SignalInstance inst, INameMangler nm, boolean addInstanceSuffix) {
        // On fanout-active PDUs, the name comes from the mapping's signal when that is valid,
        // otherwise from its signal group.
        if(inst.getPduInstance().isActiveForTxFanout()) {  // Case TxPduFanoutTarget
            IISignalToIPduMapping s2p = inst.getISignalToIPdumapping();
            return s2p.isISignalValid() ? TxPduFanoutHelper.getTxFanoutSourceSignalName(s2p.getISignal(), nm) : TxPduFanoutHelper.getTxFanoutSourceSignalGrpName(s2p.getISignalGroup(), nm);
        } else { // Standard case
            return inst.getInstanceName(addInstanceSuffix);
        }
    }
    
    private boolean isSignalGroup(SignalInstance sigInst) {
        IISignalToIPduMapping sigToPduMapping = sigInst.getISignalToIPdumapping();            
        // A mapping that carries a signal group makes the instance a signal group.
        return sigToPduMapping.getISignalGroup() != null;
    }
    
    private String getContainerPrefix(SignalInstance inst) {
        // The group-signal check comes first, so a group signal gets the empty prefix even when
        // its mapping carries a signal group.
        return m_groupSigInstsToSigGroupInsts.containsKey(inst) ? PREFIX_GROUP_SIGNALS : isSignalGroup(inst) ? PREFIX_SIGNAL_GROUPS : PREFIX_SIGNALS;  
    }

    public Set<SignalInstance> getAllSignalInstances() {
        // Returned in the order the constructor met the instances, as a view of the map's keys.
        return m_containerNames.keySet();
    }


}
