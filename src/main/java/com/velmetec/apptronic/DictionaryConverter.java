/*
 * Turns an XML element into a HashMap of String keys and values for XStream. It only reads, and it
 * claims every Map type, so any Map field it meets goes through it.
 */
package com.velmetec.apptronic;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the dictionary of the configuration: one child element per entry, the key in its key
 * attribute and the value as its text.
 */
public class DictionaryConverter implements Converter {

	private Mapper mapper;

	public DictionaryConverter(Mapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public boolean canConvert(Class type) {
		return Map.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// Writing is not supported: marshalling any Map this way throws.
		throw new ConversionException("not implemented");
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Map<String, String> dictionary = new HashMap<String, String>();
		while (reader.hasMoreChildren()) {
			// Each moveDown is paired with a moveUp, so the reader is back on the parent before
			// the next hasMoreChildren. A repeated key keeps the value of its last element.
			reader.moveDown();
			dictionary.put(reader.getAttribute("key"), reader.getValue());
			reader.moveUp();
		}
		return dictionary;
	}
}
