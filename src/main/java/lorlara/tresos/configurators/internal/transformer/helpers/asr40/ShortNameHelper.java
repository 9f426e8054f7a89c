package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;

/**
 * Helper class to to cope with modules that require "SHORT-NAME" attributes
 *
 */
public class ShortNameHelper {


	
	/**
	 * Add a container in an existing DCtxt and also set the
	 * "SHORT-NAME" attribute at once to prevent an error like:
	 * "This element must not be modified or saved because it is incomplete. 
	 * Missing parts: /Cm/CmGeneral/SHORT-NAME"
	 * "SHORT-NAME" is required by Cm and others
	 * 
	 * @param parentDCtxt
	 * @param ctrName
	 * @param shortNameAttr
	 * @return
	 */
	public static DCtxt createCtrWithSnAttr(DCtxt parentDCtxt, String ctrName, String shortNameAttr){
		DCtxt ret = parentDCtxt.ctr.nsAddCtr("IDENTIFIABLE", ctrName);
		ret.attr.setString(SHORT_NAME, shortNameAttr);
		return ret;
	}
	
	
	private static final String SHORT_NAME = "SHORT-NAME";

}
