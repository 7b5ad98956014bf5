/*
 * Parses a track 1 given as hex. matchTrack turns the hex into text and matches it against a
 * pattern, and parse copies the matched groups into the inherited fields. Track2Data reuses
 * matchTrack with its own pattern.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track 1 of a magnetic stripe: "%B" PAN "^" NAME "^" YYMM service code, discretionary data "?",
 * given as the hex of its characters (sentinels optional, NUL bytes read as spaces).
 */
public class Track1Data extends BaseTrackData
{
	/**
	 * Group 1 is the format code letter, 2 the PAN of 1 to 19 digits, 3 the name up to the next
	 * caret, 4 the YYMM date, and 5 the optional three-digit service code; .* takes the rest.
	 * Example: text %B4111111111111111^DOE/J^2512101? gives PAN 4111111111111111, date 2512 and
	 * service code 101.
	 */
	private static final Pattern TRACK1 = Pattern.compile("%?([A-Z])([0-9]{1,19})\\^([^\\^]*)\\^([0-9]{4})([0-9]{3})?.*");

	private Track1Data(String rawData)
	{
		super(rawData);
	}

	/**
	 * @return the parsed track, or null for null, empty or not a track 1
	 */
	public static Track1Data parse(String hexString)
	{
		Matcher m = matchTrack(TRACK1, hexString);
		if (m == null)
		{
			return null;
		}
		Track1Data track = new Track1Data(hexString);
		track.formatCode = getGroup(m, 1);
		track.cardNumber = getGroup(m, 2);
		// Only the name is trimmed, since the pattern lets it carry padding spaces.
		track.cardHolderName = getGroup(m, 3).trim();
		track.expirationDate = getGroup(m, 4);
		track.serviceCode = getGroup(m, 5);
		return track;
	}

	/**
	 * Matches the characters of a magnetic track given as hex, NUL bytes read as spaces.
	 *
	 * @return the matcher, or null for null, empty or a track that does not match
	 */
	static Matcher matchTrack(Pattern pattern, String hexString)
	{
		if (TextUtils.isEmpty(hexString))
		{
			return null;
		}
		// The decoded text is trimmed before matching, and matches() needs the whole text to fit,
		// so anything before the PAN other than the optional sentinel and format letter makes it
		// fail.
		Matcher m = pattern.matcher(HexUtils.convertHexToString(cleanInputString(hexString, "20")).trim());
		return m.matches() ? m : null;
	}
}
