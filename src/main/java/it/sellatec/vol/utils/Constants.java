package it.sellatec.vol.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shared constants: logger name, digest names, time zone and reference dates.
 */
public final class Constants {

    public static final String CAPI_LOGGER_NAME = "it.sellatec.ellips.capi";

    public static final String SHA1 = "SHA-1";
    public static final String SHA256 = "SHA-256";

    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Rome");

    /** AgID determination no. 121/2019 of 17 May 2019 (start of day, Europe/Rome). */
    public static final Date DPCM_AGID_121_2019 = date(2019, Calendar.MAY, 17);

    private Constants() {
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(DEFAULT_TIMEZONE);
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
