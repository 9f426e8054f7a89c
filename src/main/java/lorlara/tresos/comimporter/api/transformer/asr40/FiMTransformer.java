/*
 * Builds the FiM module configuration for one ECU instance from the system model. doTransform
 * reads the current FiM configuration and creates the FiMConfigSet and FiMGeneral containers in
 * the target data context. MandatoryContainers then adds four container lists under the config
 * set. The event handler fills the summary lists and returns maps from diagnostic events and event
 * groups to their new containers, which the inhibition handler needs for its references, so the
 * event step must run first.
 */
package lorlara.tresos.comimporter.api.transformer.asr40;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.comimporter.api.transformer.AbstractV2ComTransformer;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticFimEventHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.DiagnosticFimInhibitionHandler;
import lorlara.tresos.configurators.internal.transformer.helpers.asr40.FiMHelper;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.project.ModuleConfiguration;
import lorlara.tresos.lib2.api.log.APIException;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.ISystem;
import lorlara.tresos.tresosdb.api.model.v2.systemtemplate.fibex.fibexcore.coretopology.IEcuInstance;

import java.util.Map;

public class FiMTransformer extends AbstractV2ComTransformer
{
	private static final String FIM_GENERAL = "FiMGeneral";

	private static final String FIM_CONFIG_SET = "FiMConfigSet";

	/**
	 * Holds the four lists so they reach the inhibition handler as one object; each is added to
	 * the given config set as soon as the object is built.
	 */
	public static class MandatoryContainers
	{
		public final DCtxt fimEventSummaryLst;
		public final DCtxt fimFIDLst;
		public final DCtxt fiMInhibitionConfigurationLst;
		public final DCtxt fiMSummaryEventIdLst;

		public MandatoryContainers(DCtxt fimConfigSet)
		{
			fimEventSummaryLst = fimConfigSet.ctr.nsAddCtrLst("FiMEventSummary");
			fimFIDLst = fimConfigSet.ctr.nsAddCtrLst("FiMFID");
			fiMInhibitionConfigurationLst = fimConfigSet.ctr.nsAddCtrLst("FiMInhibitionConfiguration");
			fiMSummaryEventIdLst = fimConfigSet.ctr.nsAddCtrLst("FiMSummaryEventId");
		}
	}

	public FiMTransformer()
	{
		super("FiM");
	}

	@Override
	public void doTransform(ISystem systemModel, IEcuInstance ecuInstance,
			Map<String, ModuleConfiguration> modules, Map<String, String> options, DCtxt dataContext,
			INameMangler nm) throws APIException
	{
		DCtxt currentConfig = getCurrentConfig(modules, "FiM");
		DCtxt fimConfigSet = createCtrFromExisting(currentConfig, dataContext, FIM_CONFIG_SET, "");

		// Called for its effect of adding FiMGeneral to the data context.
		getOrCreateFimGeneral(currentConfig, dataContext, FIM_GENERAL);
		MandatoryContainers mandatoryContainers = new MandatoryContainers(fimConfigSet);

		FiMHelper helper = new FiMHelper(ecuInstance);
		// The returned maps link diagnostic events and groups to the containers just created, so
		// inhibition entries can point at them.
		DiagnosticFimEventHandler.FimEventInfo fimEventInfo =
				new DiagnosticFimEventHandler(nm, m_status, helper).configureFimEventContainers(
						mandatoryContainers.fiMSummaryEventIdLst, mandatoryContainers.fimEventSummaryLst);
		DiagnosticFimInhibitionHandler diagnosticFimInhibitionHandler =
				new DiagnosticFimInhibitionHandler(mandatoryContainers, nm, m_status, helper, options, // containers and general
						fimEventInfo.diagEventGroupToDCtxtMap); // for referencing

		diagnosticFimInhibitionHandler.configureInhibitionContainers(fimEventInfo.diagEventToDCtxtMap);
	}

	/**
	 * If the current configuration has a container at ctrName, only its name is reused; the new
	 * IDENTIFIABLE container in dataContext copies none of its contents.
	 */
	private DCtxt getOrCreateFimGeneral(DCtxt currentConfig, DCtxt dataContext, String ctrName)
	{
		DCtxt existingCtr = currentConfig.xpath.get(ctrName);
		DCtxt newCtr = null;
		if (existingCtr == null) {
			newCtr = dataContext.ctr.nsAddCtr("IDENTIFIABLE", ctrName);
		}
		else {
			String existingCtrName = existingCtr.getName();
			newCtr = dataContext.ctr.nsAddCtr("IDENTIFIABLE", existingCtrName);
		}
		return newCtr;
	}
}
