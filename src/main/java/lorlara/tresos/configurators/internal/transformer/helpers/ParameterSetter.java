/*
 * Writes a typed parameter under a parent data context as a BOOLEAN, INTEGER or FLOAT variable.
 * When a required value is missing, it adds a COULD_NOT_SET_PARAMETER status naming the parameter
 * and the parent's path instead. The lowercase variants take a primitive plus a validity flag and
 * always treat the value as required.
 */
package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.configurators.internal.generated.operationstatus.CommonModelTransformerOperationStatus;
import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.math.BigDecimal;
import java.util.Optional;

public class ParameterSetter {

    static public void setbool(final boolean val, final boolean isValid, DCtxt paramParentDCtxt, final String paramName,
            final APIOperationStatus status) {
        // An invalid value becomes null, so with valIsOptional false it is reported rather than
        // written: setbool(true, false, …) adds a status and writes nothing.
        setBool(isValid ? Boolean.valueOf(val) : null, paramParentDCtxt, paramName, false, status);
    }

    static public void setBool(final Boolean val, DCtxt paramParentDCtxt, final String paramName, final boolean valIsOptional, final APIOperationStatus status) {
        // A null value with valIsOptional true is skipped without any status.
        if (val != null) {
            paramParentDCtxt.var.nsAddBool("BOOLEAN", paramName, val);
        } else if (!valIsOptional) {
            status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(paramName, paramParentDCtxt.getPath()));
        }
    }

    static public void setlong(final long val, final boolean isValid, DCtxt paramParentDCtxt, final String paramName,
            final APIOperationStatus status) {
        setLong(isValid ? Long.valueOf(val) : null, paramParentDCtxt, paramName, false, status);
    }

    static public void setLong(final Long val, DCtxt paramParentDCtxt, final String paramName, final boolean valIsOptional, final APIOperationStatus status) {
        if (val != null) {
            paramParentDCtxt.var.nsAddInt("INTEGER", paramName, val);
        } else if (!valIsOptional) {
            status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(paramName, paramParentDCtxt.getPath()));
        }
    }

    static public void setBigDecimal(final BigDecimal val, DCtxt paramParentDCtxt, final String paramName, final boolean valIsOptional, final APIOperationStatus status) {
        if (val != null) {
            // The value is stored as a double, so digits beyond double precision are lost.
            paramParentDCtxt.var.nsAddFloat("FLOAT", paramName, val.doubleValue());
        } else if (!valIsOptional) {
            status.addStatus(CommonModelTransformerOperationStatus.COULD_NOT_SET_PARAMETER(paramName, paramParentDCtxt.getPath()));
        }
    }

    static public BigDecimal optDoubleToBigDecimal(final Optional<Double> in) {
        // An empty Optional gives null, which setBigDecimal then treats as a missing value.
        return in.isPresent() ? BigDecimal.valueOf(in.get()) : null;
    }
}
