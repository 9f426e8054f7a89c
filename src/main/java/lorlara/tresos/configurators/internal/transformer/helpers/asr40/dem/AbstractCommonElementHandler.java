package lorlara.tresos.configurators.internal.transformer.helpers.asr40.dem;

import lorlara.tresos.comimporter.api.INameMangler;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;

/**
 * The abstract common element handler
 *
 *
 */
public abstract class AbstractCommonElementHandler {

	private INameMangler nameMangler;
	private APIOperationStatus status;

	protected AbstractCommonElementHandler(INameMangler nameMangler, APIOperationStatus status) {
		this.nameMangler = nameMangler;
		this.status = status;
	}

	/**
	 * The run method to be implemented by subclasses.
	 */
	abstract public void doRun();

	/**
	 * Names come from the mangler, not from the entity's own short name.
	 */
	protected String getShortName(IEntity entity) {
		return nameMangler.getMangledName(entity);
	}

	protected void addStatus(APIOperationStatus apiOperationStatus) {
		status.addStatus(apiOperationStatus);
	}

	/**
	 * Searches for a Ctx within parentContainer.getChildren() whose
	 * name equals to searchName.
	 *
	 * @param parentContainer
	 * @param searchName
	 * @return the Ctx value having {@code searchName} in parent container, or
	 *         null if such could not be found
	 */
	public static DCtxt getChildByShortName(DCtxt parentContainer, String searchName) {
		// Returns the first child in getChildren() order whose name matches, or null if none does.
		// searchName must not be null, but children with a null name are simply skipped.
		return parentContainer.getChildren().stream().filter(child -> searchName.equals(child.getName())).findFirst()
				.orElse(null);
	}

	/**
	 * @param parent
	 *            - parent container
	 * @param childName
	 *            - name of child container
	 * @return {@code parent.Ctx.get(childName)} if it exists, or adds new
	 *         container {@code childName} to the {@code parent} and return the
	 *         new added container
	 */
	public static DCtxt getOrCreateChildContainer(DCtxt parent, String childName) {
		// An existing child is reused, so calling this twice with the same name never adds a
		// second container.
		if (parent.isExisting(childName)) {
			return parent.ctr.get(childName);
		}

		return parent.ctr.nsAddCtr("IDENTIFIABLE", childName);
	}
}
