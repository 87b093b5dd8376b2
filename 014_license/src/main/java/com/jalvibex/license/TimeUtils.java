package com.jalvibex.license;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import org.springframework.util.Assert;

/**
 * Provides common UTC date formatting and parsing methods.
 */
class TimeUtils {

    public static final ZoneId UTC = ZoneId.of("UTC");

    public static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd";

    protected static final DateTimeFormatter DEFAULT_DATE_FORMATTER = getDateFormatter(ISO_8601_DATE_FORMAT);

    protected TimeUtils() {
    }

    /**
     * Converts the given instant to the equivalent UTC date and formats it using the ISO 8601 date pattern.
     *
     * @param instant the instant
     * @return the UTC date
     */
    static String formatUtcDate(Instant instant) {
        Assert.notNull(instant, "instant must not be null");
        return DEFAULT_DATE_FORMATTER.format(instant);
    }

    /**
     * Parses the given text as a UTC DateTime using the specified pattern.
     *
     * @param text    the text to parse
     * @param pattern the pattern to use
     * @return the parsed date
     */
    static Instant parseUtcDateTime(String text, String pattern) {
        Assert.notNull(text, "text must not be null");
        Assert.notNull(pattern, "inspatterntant must not be null");
        return getDateFormatter(pattern).parse(text, Instant::from);
    }

    static DateTimeFormatter getDateFormatter(String pattern) {
        return new DateTimeFormatterBuilder()
                .appendPattern(pattern)
                .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                .parseDefaulting(ChronoField.MILLI_OF_SECOND, 0)
                .toFormatter()
                .withZone(UTC);
    }
}
