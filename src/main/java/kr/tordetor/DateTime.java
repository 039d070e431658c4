/*
 * Holds one mutable Instant and converts it to and from Date, Instant and pattern strings, reading
 * calendar fields in the JVM default zone. Factories build an instance, the add and begin/end
 * methods move that same instance and return this for chaining, and toString formats it with the
 * per-instance pattern or the shared default.
 */
package kr.tordetor;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateTime {

    /**
     * Captured once at class load, so a later change of the JVM default zone does not reach
     * parsing, formatting or day boundaries.
     */
    private static final ZoneId LOCAL_ZONE = ZoneId.systemDefault();
    private static volatile String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // 기준 : Instant
    private Instant instant;
    private DateTimeFormatter custom;

    private DateTime() {

    }

    public synchronized static void setDefaultFormat(String format) {
        DEFAULT_FORMAT = format;
    }

    // 정적 팩토리
    public static DateTime now() {
        return DateTime.from(Instant.now());
    }

    public static DateTime from(Date date) {
        return DateTime.from(date.toInstant());
    }

    public static DateTime from(Instant instant) {
        DateTime dt = new DateTime();
        dt.instant = instant;
        return dt;
    }

    public static DateTime from(String dateStr, String format) {
        final var formatter = DateTimeFormatter.ofPattern(format);
        // Picks the parser by pattern letters: a pattern with H, m or s is read as a date-time,
        // otherwise as a date at local midnight; yyyy-MM-dd has only uppercase M, so it takes the
        // date branch.
        if (format.contains("H") || format.contains("m") || format.contains("s")) {
            final var ldt = LocalDateTime.parse(dateStr, formatter);
            return DateTime.from(ldt.atZone(LOCAL_ZONE).toInstant());
        } else {
            final var ld = LocalDate.parse(dateStr, formatter);
            return DateTime.from(ld.atStartOfDay(LOCAL_ZONE).toInstant());
        }
    }

    // 비즈니스
    public DateTime addHours(int hours) {
        instant = instant.plus(hours, ChronoUnit.HOURS);
        return this;
    }

    public DateTime addDays(int days) {
        // DAYS on an Instant is a fixed 24 hours, so across a daylight-saving change the local
        // clock time shifts.
        instant = instant.plus(days, ChronoUnit.DAYS);
        return this;
    }

    public DateTime addMonths(int months) {
        // Goes through local calendar fields so month lengths apply; plusMonths clamps the day, so
        // Jan 31 plus one month lands on the last day of February.
        var zdt = ZonedDateTime.ofInstant(instant, LOCAL_ZONE);
        zdt = zdt.plusMonths(months);
        instant = zdt.toInstant();
        return this;
    }

    public DateTime beginOfHour() {
        instant = instant.truncatedTo(ChronoUnit.HOURS);
        return this;
    }

    public DateTime beginOfDay() {
        instant = ZonedDateTime.ofInstant(instant, LOCAL_ZONE).toLocalDate().atStartOfDay(LOCAL_ZONE).toInstant();
        return this;
    }

    public DateTime endOfHour() {
        // 10:15 becomes 10:59:59.999, millisecond precision, while endOfDay ends at
        // 23:59:59.999999999.
        instant = instant.truncatedTo(ChronoUnit.HOURS).plus(1, ChronoUnit.HOURS).minusMillis(1);
        return this;
    }

    public DateTime endOfDay() {
        LocalDateTime endOfDay = ZonedDateTime.ofInstant(instant, LOCAL_ZONE).toLocalDate().atTime(LocalTime.MAX);
        instant = endOfDay.atZone(LOCAL_ZONE).toInstant();
        return this;
    }

    // 기타
    public Instant toInstant() {
        return instant;
    }

    public Date toDate() {
        return Date.from(instant);
    }

    public DateTime setFormat(String format) {
        custom = DateTimeFormatter.ofPattern(format);
        return this;
    }

    @Override
    public String toString() {
        // DEFAULT_FORMAT is read on every call, so setDefaultFormat affects instances that never
        // called setFormat.
        final var fmt = custom == null ? DateTimeFormatter.ofPattern(DEFAULT_FORMAT) : custom;
        return ZonedDateTime.ofInstant(instant, LOCAL_ZONE).format(fmt);
    }

}
