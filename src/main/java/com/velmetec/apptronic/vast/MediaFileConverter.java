/*
 * Builds a MediaFile from a MediaFile element. The trimmed element text becomes the URI, and the
 * type attribute is kept as given, or null when absent. marshal writes nothing, so this converter
 * only reads.
 */
package com.velmetec.apptronic.vast;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.URI;

/**
 * Simple Converter implementation to convert MediaFile node.
 */
public class MediaFileConverter implements Converter {
    @Override
    public boolean canConvert(Class type) {
        return (type.equals(Vast.Ad.InLine.Creative.Linear.MediaFile.class));
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        try {
            // the node text may be padded with whitespace around its URL or CDATA
            URI uri = new URI(reader.getValue().trim());
            String type = reader.getAttribute("type");

            return new Vast.Ad.InLine.Creative.Linear.MediaFile(uri, type);
        } catch (Exception e) {
            // Any failure, such as a URISyntaxException from text that isn't a valid URI, is
            // wrapped so that XStream stops the unmarshal with a ConversionException.
            throw new ConversionException(e);
        }
    }
}
