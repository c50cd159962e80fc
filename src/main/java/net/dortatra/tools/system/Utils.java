package net.dortatra.tools.system;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utils {
	/**
	 * num sets the count of decimal places: formatDouble(3.14159, 2) gives "3.14". The point is
	 * always ".", whatever the default locale, so that callers can parse the text back.
	 */
	protected static String formatDouble(double value, int num) {
		StringBuilder sbu = new StringBuilder();
		sbu.append("0.");
		for (int i = 0; i < num; i++) {
			sbu.append("0");
		}
		DecimalFormat df = new DecimalFormat(sbu.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
		return df.format(value);
	}
}
