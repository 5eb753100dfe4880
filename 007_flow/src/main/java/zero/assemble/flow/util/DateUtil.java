package zero.assemble.flow.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Dates of timers and of flow attributes.
 */
public class DateUtil {
	private static final AtomicInteger sequence = new AtomicInteger();

	/**
	 * @return a unique key that sorts as the due times do: the time in milliseconds, 15 digits, then a
	 *         sequence number
	 */
	public static String generateTimerKey(Calendar due) {
		return String.format("%015d-%06d", due.getTimeInMillis(), Math.floorMod(sequence.getAndIncrement(), 1000000));
	}

	/**
	 * @return true when the timer of the key is due at now
	 */
	public static boolean isTimerKeyTimeout(String key, Calendar now) {
		return Long.parseLong(key.substring(0, key.indexOf('-'))) <= now.getTimeInMillis();
	}

	/**
	 * @param date an XML Schema dateTime, e.g. 2030-01-31T12:00:00Z
	 */
	public static Date parseDate(String date) {
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(date.trim()).toGregorianCalendar().getTime();
		} catch (DatatypeConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
