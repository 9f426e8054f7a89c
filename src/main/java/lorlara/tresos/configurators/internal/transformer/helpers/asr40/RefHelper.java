package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.datamodel2.api.model.DCtxt;

import java.util.Map;

/**
 * Helper class for functions concerning references.
 *
 */
public class RefHelper {


	/**
	 * Gets the configuration path of a module type. An entry "configPath_&lt;moduleType&gt;"
	 * in the options overrides the default path.
	 * @param moduleType
	 * @param options
	 * @return
	 */
	public static String getConfigPath(String moduleType, Map<String, String> options) {
		// An entry for this key replaces the whole default path and is used as given. A key mapped
		// to null yields null. options must not be null.
		final String keyConfig = "configPath_" + moduleType;
		// Default path is prefix + "/EcuC/EcuC" for moduleType "EcuC".
		String configPath = SystemModelAdaptor.getRefPathPrefix() + "/"
				+ moduleType + "/" + moduleType;

		if (options.containsKey(keyConfig)) {
			configPath = options.get(keyConfig);
		}
		return configPath;
	}


	/**
	 * Gets the ECU-C PDU reference constructed from the PDU name.
	 * @param pduName PDU name
	 * @return reference to the ECU-C PDU
	 * @param options
	 */
	public static String getEcuCPduReference(final String pduName, Map<String, String> options) {
		if (pduName != null) {
			String configPathEcuC = getConfigPath("EcuC", options);
			// With pduName "P1" this gives "<EcuC config path>/EcucPduCollection/P1".
			String ret = new StringBuilder()
				.append(configPathEcuC)
				.append('/')
				.append("EcucPduCollection")
				.append('/')
				.append(pduName)
				.toString();

			return ret;
		}
		return null;
	}

	/**
	 * Gets the ComM network handle reference of a cluster.
	 * @param clstName
	 * @param options
	 * @return
	 */
	public static String getComMNetworkHandleReference(final String clstName, Map<String, String> options) {
		if (clstName != null) {
			final StringBuilder configPathComM = new StringBuilder(getConfigPath("ComM", options));

			return configPathComM.append('/')
					.append("ComMConfigSet").append('/').append(clstName).toString();
		}
		return null;
	}

	/**
	 * Gets the ComM reference of a PNC container.
	 * @param pncCtrName
	 * @param options
	 * @return
	 */
	public static String getComMPNCRef(final String pncCtrName, Map<String, String> options) {
		// PNC containers sit under the same ComMConfigSet path as clusters, so both references
		// have the same form.
		return getComMNetworkHandleReference(pncCtrName, options);
	}

	/**
	 * tests whether value is not null, adds a reference, then sets its value. Does nothing if value is null.
	 * @param ctr
	 * @param refName
	 * @param refValue
	 * @return Returns the newly added reference or null if refValue is null.
	 */
	public static DCtxt addRefWithValue(final DCtxt ctr, final String refName, final String refValue){
		DCtxt refCtr = null;
		if (refValue != null) {
			// The reference is created without a target container and then given the path string
			// as its value.
			refCtr = ctr.ref.nsAddRef("REFERENCE", refName, null);
			refCtr.ref.setValue(refValue);
		}
		return refCtr;
	}

	/**
	 * tests whether referenced container is not null, adds a reference to it.
	 * @param ctr
	 * @param refName
	 * @param referencedCtr container to reference
	 * @return Returns the newly added reference or null if referencedCtr is null.
	 */
	public static DCtxt addRefWithCtr(final DCtxt ctr, final String refName, final DCtxt referencedCtr){
		DCtxt refCtr = null;
		if (referencedCtr != null) {
			refCtr = ctr.ref.nsAddRef("REFERENCE", refName, referencedCtr);
		}
		return refCtr;
	}

	/**
	 * Adds a reference to an ECU-C Pdu.
	 * @param ctr
	 * @param refName
	 * @param options
	 * @param pduName
	 * @return
	 * @see #getEcuCPduReference(String, Map)
	 */
	public static DCtxt addEcuCPduRef(final DCtxt ctr, final String refName, Map<String, String> options, final String pduName){
		// A null pduName yields a null path, so no reference is added and null is returned.
		return addRefWithValue(ctr, refName, getEcuCPduReference(pduName, options));
	}
}
