/*
 * Tells XStream to store any masking rule as the map of its named parameters. On reading, the
 * converter builds the rule with its no-argument constructor, which sets the defaults, and then
 * overlays the stored map.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.LinkedHashMap;
import java.util.Map;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Stores a rule's settings as the map of its parameters, so a stored rule lacking a parameter
 * reads back with that parameter's default.
 */
class ConfigInfoConverter extends ReflectionConverter {
	ConfigInfoConverter(final Mapper mapper, final ReflectionProvider reflectionProvider) {
		super(mapper, reflectionProvider);
	}

	@Override
	public boolean canConvert(final Class type) {
		// The null check and isAssignableFrom make this converter apply to every subclass but not
		// to other types.
		return type != null && DMConfigurationInfo.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		Map map = new LinkedHashMap();
		((DMConfigurationInfo)source).toMap(map);
		// Writes the map, not the fields, so the stored form is keyed by parameter name.
		context.convertAnother(map);
	}

	@Override
	public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
		try {
			// The constructor sets the defaults.
			DMConfigurationInfo info = (DMConfigurationInfo)context.getRequiredType().getConstructor().newInstance();
			// fromMap ignores stored keys the rule does not know and keeps defaults for the keys
			// that are absent.
			info.fromMap((Map)context.convertAnother(info, LinkedHashMap.class));
			return info;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
