/*
 * Holds the raw track string given to the constructor plus card fields that subclasses fill in
 * through the protected members, and offers static helpers for that parsing: null-returning regex
 * group access and "00"-pair replacement in hex text. The card-number getters derive masked views
 * of whatever the subclass stored. A separate static method packs encrypted track or EMV hex from
 * a parameter map into a "$formatId$base64" entry in the same map.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;
import android.util.Base64;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.regex.Matcher;

/**
 * Base object for parsing and accessing track data
 *
 */
abstract public class BaseTrackData implements Serializable
{
	/**
	 * Adds the packed encrypted track ("$formatId$base64") to the map when encrypted track or EMV data is present.
	 *
	 * @param encryptedTrackData map to read from and add the packed value to
	 */
	public static void addPackEncryptedTrackData(EnumMap<Parameter, Object> encryptedTrackData)
	{
		byte[] encryptedTrackBlock = null;

		// EncryptedTrack wins when both keys are present; with neither, the map is left unchanged.
		if (encryptedTrackData.containsKey(Parameter.EncryptedTrack))
		{
			encryptedTrackBlock = HexUtils.convertHexToByteArray(encryptedTrackData.get(Parameter.EncryptedTrack).toString());
		}
		else if (encryptedTrackData.containsKey(Parameter.RoamEncryptedEMVdata))
		{
			encryptedTrackBlock = HexUtils.convertHexToByteArray(encryptedTrackData.get(Parameter.RoamEncryptedEMVdata).toString());
		}

		if (encryptedTrackBlock != null)
		{
			Object formatId = encryptedTrackData.get(Parameter.FormatID);
			String encryptedBase64String = Base64.encodeToString(encryptedTrackBlock, Base64.NO_WRAP);
			final String packEncryptedTrackDataFormat = "$%s$%s";
			// Example: FormatID 5 and hex "0102" give bytes 01 02, Base64 "AQI=", and the result
			// "$5$AQI="; a missing FormatID prints as "null".
			String packedEncryptedTrackDataString = String.format(packEncryptedTrackDataFormat, formatId, encryptedBase64String);
			encryptedTrackData.put(Parameter.PackedEncryptedTrack, packedEncryptedTrackDataString);
		}
	}

	private final String rawTrackData;
	protected String formatCode;
	protected String cardNumber;
	protected String cardHolderName;
	protected String expirationDate;
	protected String serviceCode;

	protected BaseTrackData(String rawData)
	{
		this.rawTrackData = rawData;
	}

	protected static String getGroup(Matcher m, int group)
	{
		// The condition equals group <= groupCount(), so an absent group yields null instead of an
		// IndexOutOfBoundsException.
		if (m.groupCount() > group - 1)
		{
			return m.group(group);
		}
		else
		{
			return null;
		}
	}

	protected static String cleanInputString(final String hexString, final String replace)
	{
		if (TextUtils.isEmpty(hexString))
		{
			return null;
		}

		StringBuilder sb = new StringBuilder();
		int i;

		// Steps over two-character pairs, replacing each "00" pair; a trailing odd character is
		// dropped, e.g. "31003" with "" gives "31".
		for (i = 0; i < hexString.length() - 1; i += 2)
		{
			String output = hexString.substring(i, (i + 2));

			if (output.equals("00"))
			{
				sb.append(replace);
			}
			else
			{
				sb.append(output);
			}
		}

		return sb.toString();
	}

	/**
	 * @return Track Data Format Code
	 */
	public String getFormatCode()
	{
		return formatCode;
	}

	/**
	 * @return Card Number
	 */
	public String getCardNumber()
	{
		return cardNumber;
	}

	/**
	 * @return Last four digits of card number
	 */
	public String getCardLast4Digits()
	{
		// A number of exactly four or fewer characters returns "" instead of itself.
		if (cardNumber != null && cardNumber.length() > 4)
		{
			return cardNumber.substring(cardNumber.length() - 4);
		}
		else
		{
			return "";
		}
	}

	/**
	 * @return Cardholder Name
	 */
	public String getCardHolderName()
	{
		return cardHolderName;
	}

	/**
	 * @return Expiration Date
	 */
	public String getExpirationDate()
	{
		return expirationDate;
	}

	/**
	 * @return Service Code
	 */
	public String getServiceCode()
	{
		return serviceCode;
	}

	/**
	 * @return Redacted Card Number
	 */
	public String getRedactedCardNumber()
	{
		// Keeps the first six and last four digits and stars the rest, e.g. 16 digits give 6 + 6
		// stars + 4; ten or fewer digits return "".
		if (cardNumber != null && cardNumber.length() > 10)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(cardNumber.substring(0, 6));

			for (int i = 0; i < cardNumber.length() - 10; i++)
			{
				sb.append("*");
			}

			sb.append(cardNumber.substring(cardNumber.length() - 4));

			return sb.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * @return Raw Track Data
	 */
	public String getRawTrackData()
	{
		return this.rawTrackData;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Prints the card number only in redacted form and omits the cardholder name and service
		// code fields.
		sb.append("Track1Data:");
		sb.append("****").append(":");
		sb.append(getFormatCode()).append(":");
		sb.append("****").append(":");
		sb.append(getRedactedCardNumber()).append(":");
		sb.append(getExpirationDate());
		return sb.toString();
	}
}
