/*
 * Parses a track 2 given as hex by reusing Track1Data.matchTrack with its own pattern, so hex
 * decoding, NUL handling and trimming work as for track 1.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track 2 of a magnetic stripe: ";" PAN "=" YYMM service code, discretionary data "?", given as the
 * hex of its characters (sentinels optional, NUL bytes read as spaces).
 */
public class Track2Data extends BaseTrackData
{
	/**
	 * Group 1 is the PAN, 2 the YYMM date, 3 the optional service code. Example:
	 * ;4111111111111111=2512101? gives date 2512 and service code 101.
	 */
	private static final Pattern TRACK2 = Pattern.compile(";?([0-9]{1,19})=([0-9]{4})([0-9]{3})?.*");

	private Track2Data(String rawData)
	{
		super(rawData);
	}

	/**
	 * @return the parsed track, or null for null, empty or not a track 2
	 */
	public static Track2Data parse(String hexString)
	{
		Matcher m = Track1Data.matchTrack(TRACK2, hexString);
		if (m == null)
		{
			return null;
		}
		Track2Data track = new Track2Data(hexString);
		track.cardNumber = getGroup(m, 1);
		track.expirationDate = getGroup(m, 2);
		track.serviceCode = getGroup(m, 3);
		return track;
	}
}
