package com.velmetec.apptronic;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.AbstractReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.util.HierarchicalStreams;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Implements the collection-inlining concept for xstream: each element is added
 * to the collection field of the parent object named like the current node.
 */
public class InlineCollectionConverter extends AbstractReflectionConverter {

    /**
     * Registers with the given mapper and reflection provider; nothing else is set up.
     */
    public InlineCollectionConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
        super(mapper, reflectionProvider);
    }

    @Override
    public boolean canConvert(Class type) {
        // Accepts every type, so it must be registered only for the fields that need inlining, or
        // it will claim them all.
        return true;
    }

    @Override
    public void marshal(Object o, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext) {
        throw new ConversionException("not implemented");
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
        Field f = reflectionProvider.getField(unmarshallingContext.getParent().getClass(), mapper.realMember(unmarshallingContext.getParent().getClass(), hierarchicalStreamReader.getNodeName()));
        Object ret;
        try {
            // Reflection errors are wrapped so XStream reports them as a conversion failure.
            ret = f.get(unmarshallingContext.getParent());
        } catch (Exception e) {
            throw new ConversionException("Unable to access array",e);
        }

        Collection c = (Collection)ret;

        Object item = readItem(hierarchicalStreamReader, unmarshallingContext, c);
        c.add(item);
        // Returns the same collection, so the parent keeps the growing list.
        return c;
    }

    /**
     * The element type comes from the node's class attribute or the mapper's default for the node
     * name.
     */
    protected Object readItem(HierarchicalStreamReader reader, UnmarshallingContext context, Object current) {
        Class type = HierarchicalStreams.readClassType(reader, mapper);
        return context.convertAnother(current, type);
    }
}
