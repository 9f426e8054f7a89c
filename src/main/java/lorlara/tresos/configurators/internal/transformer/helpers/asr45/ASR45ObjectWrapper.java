/*
 * Wraps an optional model entity and gives typed read access to its attributes, returning empty
 * results instead of failing when no entity is present. Standard attributes are read through
 * ParameterRetrieverAR44. Custom attributes arrive as strings from SystemModelAdaptor and are
 * parsed into longs, either decimal or 0x-prefixed hex. Equality and hash code depend only on the
 * wrapped Optional, so wrappers of different subclasses around the same entity compare equal.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr45;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.configurators.internal.transformer.helpers.asr44.ParameterRetrieverAR44;
import lorlara.tresos.tresosdb.api.model.IEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class ASR45ObjectWrapper {
	protected final Optional<IEntity> asr45Obj;
	
	
	public ASR45ObjectWrapper(Optional<IEntity> asr45Obj) {
		this.asr45Obj = asr45Obj;
	}

	/**
	 * T is not checked here; the stored value is cast to whatever type the caller requests.
	 */
	protected <T> Optional<T> getAttribute(String attribute) {
		return isValid() ? new ParameterRetrieverAR44<T>().getAttribute(asr45Obj.get(), attribute) : Optional.empty();
	}
	
	protected Optional<String> getEnumValueAsString(String attribute) {
		return isValid() ? ParameterRetrieverAR44.getEnumValueAsString(asr45Obj.get(), attribute) : Optional.empty();
	}

	public boolean isValid() {
		return asr45Obj.isPresent();
	}

	public IEntity getEntity() {
		return asr45Obj.orElse(null);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ASR45ObjectWrapper)) {
			return false;
		}
		
		return this.asr45Obj.equals(((ASR45ObjectWrapper) other).asr45Obj);
	}
	
	@Override
	public int hashCode() {
		return asr45Obj.hashCode();
	}

	/**
	 * Returns null both for objects that are not wrappers, including null, and for wrappers
	 * holding no entity.
	 */
	public static IEntity getEntity(Object o) {
		IEntity ret = null;
		
		if (o instanceof ASR45ObjectWrapper) {
			ASR45ObjectWrapper wrapper = (ASR45ObjectWrapper) o;
			ret = wrapper.getEntity();
		}
		
		return ret;
	}
	
	
	protected Optional<String> getCustomAttributeAsString(String attributePath) {
		Optional<String> ret = Optional.empty();
		if (asr45Obj.isPresent()) {
			ret = SystemModelAdaptor.getCustomAttribute(asr45Obj.get(), attributePath);
		}
		
		return ret;
	}

	protected Optional<Long> getCustomAttributeAsLong(String attributePath) {
		Optional<String> optAttrVal = getCustomAttributeAsString(attributePath);
		return optAttrVal.isPresent() ? safeGetLongFromString(optAttrVal.get()) : Optional.empty();
	}
	
	protected List<Long> getCustomAttributeAsLongList(String attributePath) {
		List<Long> ret = Collections.emptyList();
		Optional<String> optAttrVal = getCustomAttributeAsString(attributePath);
		if (optAttrVal.isPresent()) {
			// For example, "1, 0x1F,abc" yields [1, 31]; entries that fail to parse are silently
			// dropped, so an empty attribute gives an empty list.
			List<String> stringList = Arrays.asList(optAttrVal.get().split(","));
			ret = stringList.stream().
					map(s -> safeGetLongFromString(s)).
					filter(optLong -> optLong.isPresent()).
					map(optLong -> optLong.get()).
					collect(Collectors.toList());
		}
		
		return ret;
	}
	
	private Optional<Long> safeGetLongFromString(String attrVal) {
		Optional<Long> ret = Optional.empty();
		int base = 10;
		// Trimming is needed because list entries keep the spaces that follow commas.
		attrVal = attrVal.trim();
		
		// A bare "0x" leaves an empty string, which fails to parse and gives empty.
		if (attrVal.startsWith("0x") || attrVal.startsWith("0X")) {
			attrVal = attrVal.substring(2);
			base = 16;
		}
		
		try {
			ret = Optional.of(Long.parseLong(attrVal, base));
		} catch (NumberFormatException e) {
			ret = Optional.empty();
		}
		
		return ret;
	}
	
}
