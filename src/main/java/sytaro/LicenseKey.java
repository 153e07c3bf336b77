package sytaro;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A licence key is the Crypto text of its expiration date, written as yyyy-MM-dd. The key is
 * valid through that day.
 */
public class LicenseKey
{
	private static final String LICENSE_PASSWORD = "sytaro license";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private String expirationDate = null;

	/**
	 * False when the key does not decrypt or does not hold a date.
	 */
	public boolean parseLicenseKey(String licenseKey)
	{
		expirationDate = null;
		String date = Crypto.decrypt(LICENSE_PASSWORD, licenseKey);
		if (date == null || parseDate(date) == null) {
			return false;
		}
		expirationDate = date;

		return true;
	}

	public boolean hasExipred()
	{
		Date date = parseDate(expirationDate);
		if (date == null) {
			return true;
		}

		return date.before(parseDate(new SimpleDateFormat(DATE_FORMAT).format(new Date())));
	}

	public String getExpirationDate()
	{
		return expirationDate;
	}

	private static Date parseDate(String date)
	{
		try {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			format.setLenient(false);
			return format.parse(date);
		}
		catch (Exception e) {
			return null;
		}
	}
}
