/*
 * Holds one DMConfigurationInfo, whose class is chosen by a MaskingType through a fixed
 * type-to-class table. getConfigInfo creates that instance or reuses it. toMap and fromMap turn
 * the holder into a plain map and back, and copy chains the two. registerConverters adds the
 * XStream converter for info objects.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.pmw.tinylog.Logger;

public class MaskingConfigHolder {
	private DMConfigurationInfo currentInfo = null;

	public DMConfigurationInfo getConfigInfo(final MaskingType maskingType) {
		Class<? extends DMConfigurationInfo> infoClass = MaskingConfigHolder.infoClassByType.get(maskingType);
		if (infoClass == null)
			return null;
		// The current instance is kept while its class matches the requested type, so its settings
		// survive repeated calls; switching type replaces it with a new no-argument instance.
		if (this.currentInfo == null ||
			!this.currentInfo.getClass().equals(infoClass))
			try {
				this.currentInfo = infoClass.getConstructor().newInstance();
			} catch (Exception e) {
				Logger.error(e);
				return null;
			}
		return infoClass.cast(this.currentInfo);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		// With no current info, a holder equals only itself, even when the other holder is also
		// empty.
		if (!(obj instanceof MaskingConfigHolder) ||
			this.currentInfo == null)
			return false;
		MaskingConfigHolder other = (MaskingConfigHolder)obj;
		return this.currentInfo.equals(other.currentInfo);
	}

	/**
	 * The copy receives a new info instance of the same class, filled from the map this holder
	 * writes.
	 */
	public MaskingConfigHolder copy() {
		return MaskingConfigHolder.fromMap(toMap());
	}

	public Map toMap() {
		// Set currentConfigRef.
		Map map = new HashMap();
		HashMap currentConfigRef = new HashMap();
		// An empty holder writes no "type" key, only an empty "currentConfigRef" map.
		if (this.currentInfo != null) {
			this.currentInfo.toMap(currentConfigRef);
			map.put("type", this.currentInfo.getClass());
		}
		map.put("currentConfigRef", currentConfigRef);
		return map;
	}

	public static MaskingConfigHolder fromMap(final Map map) {
		MaskingConfigHolder result = new MaskingConfigHolder();

		// Get type property.
		Class<? extends DMConfigurationInfo> type = (Class<? extends DMConfigurationInfo>)map.get("type");

		// Set current configuration info.
		Optional<MaskingType> optional = MaskingConfigHolder.infoClassByType.entrySet().stream().
			filter(e -> e.getValue() == type).
			map(e -> e.getKey()).findAny();
		// If no table entry holds exactly the stored class, including when "type" is absent, the
		// result is an empty holder.
		if (optional.isEmpty())
			return result;
		// getConfigInfo is called here to create the matching instance, which the next line fills
		// from the nested map.
		result.getConfigInfo(optional.get());
		result.currentInfo.fromMap((Map)map.get("currentConfigRef"));
		return result;
	}

	public static void registerConverters(final XStream xstream) {
		xstream.registerConverter(new ConfigInfoConverter(xstream.getMapper(), xstream.getReflectionProvider()));
	}

    private static Map<MaskingType, Class<? extends DMConfigurationInfo>> createInfoClassMap() {
    	Map<MaskingType, Class<? extends DMConfigurationInfo>> result = new HashMap<>();
    	result.put(MaskingType.SHOW_ONLY_FIRST_CHARACTERS, ShowFirstCharsInfo.class);
    	result.put(MaskingType.SHOW_ONLY_LAST_CHARACTERS, ShowLastCharsInfo.class);
    	result.put(MaskingType.MASK_ENTIRE_STRING_BY_FIXED_VALUE, SubstitutionStringInfo.class);
    	result.put(MaskingType.MASK_STRING_BY_REGEX, RegexValueInfo.class);

    	result.put(MaskingType.ADD_PERCENTAGE_TO_NUMBER, AddNumericValueInfo.class);
    	result.put(MaskingType.SUBTRACT_PERCENTAGE_FROM_NUMBER, SubtractNumericValueInfo.class);
    	result.put(MaskingType.SUBSTITUTE_ENTIRE_NUMERIC_VALUE, NumericSubstitutionInfo.class);

    	result.put(MaskingType.FIXED_DATE, FixedDateInfo.class);
    	result.put(MaskingType.RANDOM_DATE, RandomDateInfo.class);

    	result.put(MaskingType.SUBSTITUTE_ENTIRE_BOOLEAN_VALUE, BooleanSubstitutionInfo.class);
    	result.put(MaskingType.NEGATE_BOOLEAN_VALUE, NegateBoolValInfo.class);

    	result.put(MaskingType.MASK_WITH_RANDOM_STRING, RandomStringInfo.class);
    	return result;
    }
	private static final Map<MaskingType, Class<? extends DMConfigurationInfo>> infoClassByType = MaskingConfigHolder.createInfoClassMap();
}
