package lorlara.tresos.configurators.internal.transformer.helpers.asr44;

import lorlara.tresos.configurators.internal.transformer.helpers.ParameterTransformersHelper;
import lorlara.tresos.tresosdb.api.model.IEntity;
import lorlara.tresos.tresosdb.api.model.IEnumValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ParameterRetrieverAR44<T> {
	/**
	 * Retrieves the attribute from a model object that has an attribute canonical value.
	 * If the attribute does not have a canonical value, Optional.empty() will be returned instead.
	 * @param modelObj The model object that stores the attribute
	 * @param actualAttrName The name of the attribute
	 * @return The canonical value as an Optional object.
	 */
	public Optional<T> getAttribute(IEntity modelObj, String actualAttrName) {
		Optional<T> ret = Optional.empty();
		@SuppressWarnings("unchecked")
		T val = (T) ParameterTransformersHelper.getCanonicalVal(modelObj, actualAttrName);
		if (val != null) {
			ret = Optional.of(val);
		}
		return ret;
	}
	
	/**
	 * Function retrieves an enum value as String from a model object ensuring that the
	 * enum value actually is present.
	 * @param modelObj Model object that contains attribute that might contain enum string as value
	 * @param actualAttrName The name of the attribute
	 * @return Optional String value representation of enum
	 */
	public static Optional<String> getEnumValueAsString(IEntity modelObj, String actualAttrName) {
		Optional<String> ret = Optional.empty();
		ParameterRetrieverAR44<IEnumValue> enumRetriever = new ParameterRetrieverAR44<>();
		Optional<IEnumValue> enumValue = enumRetriever.getAttribute(modelObj, actualAttrName);
		if (enumValue.isPresent()) {
			ret = Optional.of(enumValue.get().getStringValue());
		}
		return ret;
	}

	public List<T> getListAttribute(IEntity modelObj, String actualAttrName) {
		List<T> ret = Collections.emptyList();
		Optional<Map<String, ? extends T>> tmp = new ParameterRetrieverAR44<Map<String, ? extends T>>().
			getAttribute(modelObj, actualAttrName);
		if (tmp.isPresent()) {
			ret = tmp.get().values().stream().collect(Collectors.toList());
		}
		return ret;
	}
}
