package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.configurators.internal.generated.operationstatus.InternalModelTransformerOperationStatus;
import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.model.IEntity;

import java.util.Collection;

/**
 * Helper class to perform consistency checks between several model elements w/o transferring them into the model.
 */
public class ParameterConsistencyChecker {

    /**
     * Checks whether the given entities have identical values for the given parameters.
     *
     * @param objects
     *            the set of elements to check for identical parameter values
     * @param params
     *            the list of parameters that need to match to same values
     * @param operationStatus
     *            OperationStatus container object to add possible warnings
     */
    public static void checkConsistency(Collection<? extends IEntity> objects, String[] params, APIOperationStatus operationStatus) {
        if (objects.size() > 1) {
            IEntity firstObj = objects.iterator().next();

            for (IEntity objToCheck : objects) {
                if (objToCheck == firstObj) {
                    continue;
                }

                for (String param : params) {
                    Object firstVal = ParameterTransformersHelper.getCanonicalVal(firstObj, param);
                    Object checkVal = ParameterTransformersHelper.getCanonicalVal(objToCheck, param);

                    if (firstVal != null && !firstVal.equals(checkVal) || firstVal == null && checkVal != null) {
                        operationStatus.addStatus(
                                InternalModelTransformerOperationStatus.INCONSISTENT_PARAMETER(param, firstObj.getClass().getSimpleName()));
                    }
                }
            }
        }

    }
}
