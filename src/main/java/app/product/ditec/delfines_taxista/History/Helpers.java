package app.product.ditec.delfines_taxista.History;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date helper for the history tabs.
 */
public class Helpers {

    /**
     * Reads the server's ISO-8601 UTC time, such as "2026-04-12T15:30:00.000Z", into a Calendar
     * in the device's time zone. A text in another form gives the current time.
     */
    public static Calendar formatDate(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).parse(date));
        } catch (ParseException e) {
        }
        return calendar;
    }
}
