package com.velmetec.apptronic.vast;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.util.StringTokenizer;

/**
 * Simple Converter implementation to convert DURATION node to seconds.
 */
public class DurationConverter extends AbstractSingleValueConverter {

    @Override
    public boolean canConvert(Class type) {
        return (type.equals(Integer.class));
    }

    @Override
    public Object fromString(String duration) {

        // Expects exactly three colon-separated fields "HH:MM:SS" or "HH:MM:SS.mmm", e.g.
        // "01:02:03" gives 3600 + 120 + 3 = 3723; milliseconds are dropped. Fewer fields throw
        // NoSuchElementException, extra fields are ignored.
        StringTokenizer durationTokenizer = new StringTokenizer(duration, ":");
        Integer totalTime = 0;

        //Hours
        totalTime = totalTime + Integer.valueOf(durationTokenizer.nextToken()) * 3600;
        //Minutes
        totalTime = totalTime + Integer.valueOf(durationTokenizer.nextToken()) * 60;
        //Seconds
        totalTime = totalTime + Double.valueOf(durationTokenizer.nextToken()).intValue();

        return totalTime;
    }
}
