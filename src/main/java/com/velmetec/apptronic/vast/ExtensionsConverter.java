/*
 * Reads an Extensions element through XStream's streaming reader. It keeps only the AdContext text
 * that is the first child of an Extension whose type attribute is AdServer, and marshal writes
 * nothing. Every moveDown is matched by a moveUp, so the reader ends back at the Extensions level
 * for XStream to continue.
 */
package com.velmetec.apptronic.vast;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Simple Converter implementation to Extensions node.
 */
public class ExtensionsConverter implements Converter {

    @Override
    public boolean canConvert(Class type) {
        return (type.equals(Vast.Ad.InLine.Extensions.class));
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

        Vast.Ad.InLine.Extensions extensions = new Vast.Ad.InLine.Extensions();

        while(reader.hasMoreChildren()) {
            reader.moveDown();
            if("Extension".equals(reader.getNodeName())) {
                String type = reader.getAttribute("type");
                if("AdServer".equals(type)) {
                    // Only the first child of the Extension is checked, so an AdContext placed
                    // after another child is skipped.
                    if(reader.hasMoreChildren()) {
                        reader.moveDown();
                        if("AdContext".equals(reader.getNodeName())) {
                            extensions.addExtension("AdContext", reader.getValue());
                        }
                        reader.moveUp();
                    }
                }
            }
            // Runs for every child, matched or not, to balance the moveDown above.
            reader.moveUp();
        }
        return extensions;
    }
}
