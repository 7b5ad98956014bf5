/*
 * Parses tag 57 data straight as hex digits, with no decoding to text, and fills the inherited
 * PAN, date and service code fields.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track 2 equivalent data of an EMV card (tag 57), as hex nibbles: PAN, "D", YYMM, service code,
 * discretionary data, and an "F" pad when the count is odd.
 */
public class Track2EquivalentData extends BaseTrackData
{
	private static final Pattern TRACK2_EQUIVALENT = Pattern.compile("([0-9]{1,19})D([0-9]{4})([0-9]{3})?.*");

	private Track2EquivalentData(String rawData)
	{
		super(rawData);
	}

	/**
	 * @return the parsed data, or null for null, empty or data without a card number
	 */
	public static Track2EquivalentData parse(String hexString)
	{
		if (TextUtils.isEmpty(hexString))
		{
			return null;
		}
		// Uppercased first so a lowercase d separator still matches. Example:
		// 4111111111111111D2512101F gives date 2512 and service code 101.
		Matcher m = TRACK2_EQUIVALENT.matcher(hexString.toUpperCase(Locale.ROOT));
		if (!m.matches())
		{
			return null;
		}
		// Keeps the string as passed in, not the uppercased copy, as the raw data.
		Track2EquivalentData track = new Track2EquivalentData(hexString);
		track.cardNumber = getGroup(m, 1);
		track.expirationDate = getGroup(m, 2);
		track.serviceCode = getGroup(m, 3);
		return track;
	}
}
