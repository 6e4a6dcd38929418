/*
 * Holds the shared date and date-time pattern strings. The date pattern is also a public static
 * constant, while the date-time pattern can be read only through the singleton's getter.
 */
package app.config;

public final class DateFormats {
    public static final String dateFormat = "MMM dd, yyyy";
    private static final String dateTimeFormat = "MMM dd, yyyy HH:mm:ss";

    public static final DateFormats instance = new DateFormats();

    private DateFormats() {
    }

    public final String getDateFormat() {
        return dateFormat;
    }

    public final String getDateTimeFormat() {
        return dateTimeFormat;
    }

}
