package t3.utils.common;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Reads ISO-8601 dates: a date alone, or with a time after 'T' or a space, with or without
 * fractions and a zone offset. Without an offset the time is UTC.
 */
public final class DateParser {

	private static final DateTimeFormatter FORMAT = new DateTimeFormatterBuilder()
			.append(DateTimeFormatter.ISO_LOCAL_DATE)
			.optionalStart().optionalStart().appendLiteral('T').optionalEnd()
			.optionalStart().appendLiteral(' ').optionalEnd()
			.append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
			.optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
			.toFormatter();

	private DateParser() {
	}

	/**
	 * @return the instant, or null when the text is not such a date
	 */
	public static Instant parse(String text) {
		try {
			TemporalAccessor t = FORMAT.parse(text.trim());
			if (t.isSupported(ChronoField.OFFSET_SECONDS)) {
				return OffsetDateTime.from(t).toInstant();
			}
			return LocalDateTime.from(t).toInstant(ZoneOffset.UTC);
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
