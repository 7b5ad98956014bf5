package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * Object which represents an EMV application on a card
 */
public final class ApplicationIdentifier implements Serializable
{
	/**
	 * Records which constructor built the object. getFormattedString uses it to pick the trailing
	 * fields, but equals and hashCode ignore it.
	 */
	private enum AidType
	{
		CONTACT_AID,
		CONTACTLESS_AID,
		CONTACT_AID_WITH_TLVDATA
	}

	private String aid;
	private ApplicationIdentifier.AidType aidType;
	private String applicationLabel;
	private String applicationSelectionFlags;
	private String cvmLimit;
	private String floorLimit;
	private String lowestSupportedIccApplicationVersion;
	private String pix;
	private String priorityIndex;
	private String rid;
	private String terminalApplicationVersion;
	private String tlvData;
	private String termCaps;
	private String txnLimit;

	/**
	 * Constructor for Contact AIDs (Without TLV Data)
	 *
	 * @param RID RID of AID.
	 * @param PIX PIX of AID.
	 * @param TerminalApplicationVersion Terminal Application Version.
	 * @param LowestSupportedICCApplicationVersion Lowest Supported ICC Application Version.
	 * @param PriorityIndex Priority Index.
	 * @param ApplicationSelectionFlags Application Selection Flags.
	 */
	public ApplicationIdentifier(String RID, String PIX, String TerminalApplicationVersion, String LowestSupportedICCApplicationVersion, String PriorityIndex, String ApplicationSelectionFlags)
	{
		// The contact form ends after the selection flags and has no TLV length field.
		this(ApplicationIdentifier.AidType.CONTACT_AID, RID, PIX, TerminalApplicationVersion, LowestSupportedICCApplicationVersion, PriorityIndex, ApplicationSelectionFlags, null, null, null, null, null);
	}

	/**
	 * Constructor for Contact AIDs (With TLV Data)
	 *
	 * @param RID RID of AID.
	 * @param PIX PIX of AID.
	 * @param TerminalApplicationVersion Terminal Application Version.
	 * @param LowestSupportedICCApplicationVersion Lowest Supported ICC Application Version.
	 * @param PriorityIndex Priority Index.
	 * @param ApplicationSelectionFlags Application Selection Flags.
	 * @param TLVData TLV Data.
	 */
	public ApplicationIdentifier(String RID, String PIX, String TerminalApplicationVersion, String LowestSupportedICCApplicationVersion, String PriorityIndex, String ApplicationSelectionFlags, String TLVData)
	{
		// Unlike the plain contact form, this form always ends with a four-digit TLV length, even
		// when TLVData is null.
		this(ApplicationIdentifier.AidType.CONTACT_AID_WITH_TLVDATA, RID, PIX, TerminalApplicationVersion, LowestSupportedICCApplicationVersion, PriorityIndex, ApplicationSelectionFlags, null, null, null, null, TLVData);
	}

	/**
	 * Constructor for Contactless AIDs.
	 *
	 * @param RID RID of AID.
	 * @param PIX PIX of AID.
	 * @param TerminalApplicationVersion Terminal Application Version.
	 * @param LowestSupportedICCApplicationVersion Lowest Supported ICC Application Version.
	 * @param PriorityIndex Priority Index.
	 * @param ApplicationSelectionFlags Application Selection Flags.
	 * @param FloorLimit Floor Limit
	 * @param CVMLimit CVM Limit
	 * @param TxnLimit Transaction Limit
	 * @param TermCaps Terminal Capabilities
	 * @param TLVData TLV Data
	 */
	public ApplicationIdentifier(String RID, String PIX, String TerminalApplicationVersion, String LowestSupportedICCApplicationVersion, String PriorityIndex, String ApplicationSelectionFlags, String FloorLimit, String CVMLimit, String TxnLimit, String TermCaps, String TLVData)
	{
		this(ApplicationIdentifier.AidType.CONTACTLESS_AID, RID, PIX, TerminalApplicationVersion, LowestSupportedICCApplicationVersion, PriorityIndex, ApplicationSelectionFlags, FloorLimit, CVMLimit, TxnLimit, TermCaps, TLVData);
	}

	// Private constructor used by other constructors.
	private ApplicationIdentifier(ApplicationIdentifier.AidType aidType, String RID, String PIX, String TerminalApplicationVersion, String LowestSupportedICCApplicationVersion, String PriorityIndex, String ApplicationSelectionFlags, String FloorLimit, String CVMLimit, String TxnLimit, String TermCaps, String TLVData)
	{
		this.aidType = aidType;
		rid = RID;
		pix = PIX;
		terminalApplicationVersion = TerminalApplicationVersion;
		lowestSupportedIccApplicationVersion = LowestSupportedICCApplicationVersion;
		priorityIndex = PriorityIndex;
		applicationSelectionFlags = ApplicationSelectionFlags;

		floorLimit = FloorLimit;
		cvmLimit = CVMLimit;
		txnLimit = TxnLimit;

		termCaps = TermCaps;
		tlvData = TLVData;
	}

	/**
	 * Card AID summary
	 *
	 * @param AID AID
	 * @param PriorityIndex Priority index
	 * @param applicationLabel Application label
	 */
	public ApplicationIdentifier(String AID, String PriorityIndex, String applicationLabel)
	{
		aid = AID;
		priorityIndex = PriorityIndex;
		this.applicationLabel = applicationLabel;
	}

	/**
	 * @return AID
	 */
	public String getAID()
	{
		// aid is set only by the summary constructor. Every other constructor leaves it null and
		// uses the RID and PIX concatenation.
		if (aid != null)
		{
			return aid;
		}
		else
		{
			return rid + pix;
		}
	}

	/**
	 * @return RID of AID
	 */
	public String getRID()
	{
		return rid;
	}

	/**
	 * @return PIX of AID
	 */
	public String getPIX()
	{
		return pix;
	}

	/**
	 * @return Terminal Application Version
	 */
	public String getTerminalApplicationVersion()
	{
		return terminalApplicationVersion;
	}

	/**
	 * @return Lowest Supported ICC Application Version
	 */
	public String getLowestSupportedICCApplicationVersion()
	{
		return lowestSupportedIccApplicationVersion;
	}

	/**
	 * @return Priority Index
	 */
	public String getPriorityIndex()
	{
		return priorityIndex;
	}

	/**
	 * @return Application Selection Flags
	 */
	public String getApplicationSelectionFlags()
	{
		return applicationSelectionFlags;
	}

	/**
	 * @return Application Label
	 */
	public String getApplicationLabel()
	{
		return applicationLabel;
	}

	/**
	 * @return CVM Limit
	 */
	public String getCVMLimit()
	{
		return cvmLimit;
	}

	/**
	 * @return Floor Limit
	 */
	public String getFloorLimit()
	{
		return floorLimit;
	}

	/**
	 * Returns the TLVData associated with this application identifier if applicable
	 *
	 * @return The TLV data or null if none
	 */
	public String getTLVData()
	{
		return tlvData;
	}

	/**
	 * @return Terminal Capabilities
	 */
	public String getTermCaps()
	{
		return termCaps;
	}

	/**
	 * @return Transaction Limit
	 */
	public String getTxnLimit()
	{
		return txnLimit;
	}

	/**
	 * Get the length-prefixed hex string representation of this AID.
	 *
	 * @return Formatted string
	 */
	public String getFormattedString()
	{
		StringBuilder sb = new StringBuilder();
		String aidString = getRID() + getPIX();
		// Byte count from hex length, for example RID "A000000003" plus PIX "1010" is 14
		// characters, so 7 bytes, written "07". An odd character count rounds down.
		Integer aidLength = aidString.length() / 2;
		sb.append(String.format("%02X", aidLength));
		sb.append(aidString);
		sb.append(getTerminalApplicationVersion());
		sb.append(getLowestSupportedICCApplicationVersion());
		sb.append(getPriorityIndex());
		sb.append(getApplicationSelectionFlags());

		// The contactless tail is the four limit and capability fields, then a two-byte TLV length
		// and the TLV bytes.
		if (aidType == ApplicationIdentifier.AidType.CONTACTLESS_AID)
		{
			sb.append(getFloorLimit());
			sb.append(getCVMLimit());
			sb.append(getTxnLimit());
			sb.append(getTermCaps());

			String tlvData = getTLVData();

			if (tlvData != null)
			{
				// For example, TLV "9F3501" is 6 characters, so 3 bytes, written "0003".
				Integer tlvDataLength = tlvData.length() / 2;
				sb.append(String.format("%04X", tlvDataLength));
				sb.append(tlvData);
			}
			else
			{
				// A missing TLV still writes the length field as "0000", so the layout keeps its
				// shape.
				Integer tlvDataLength = 0;
				sb.append(String.format("%04X", tlvDataLength));
			}
		}
		else if (aidType == ApplicationIdentifier.AidType.CONTACT_AID_WITH_TLVDATA)
		{
			String tlvData = getTLVData();

			if (tlvData != null)
			{
				Integer tlvDataLength = tlvData.length() / 2;
				sb.append(String.format("%04X", tlvDataLength));
				sb.append(tlvData);
			}
			else
			{
				Integer tlvDataLength = 0;
				sb.append(String.format("%04X", tlvDataLength));
			}
		}

		return sb.toString();
	}

	/**
	 * Uses the same fields as equals and must stay in step with it. aidType is left out.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aid == null) ? 0 : aid.hashCode());
		result = prime * result + ((applicationLabel == null) ? 0 : applicationLabel.hashCode());
		result = prime * result + ((applicationSelectionFlags == null) ? 0 : applicationSelectionFlags.hashCode());
		result = prime * result + ((cvmLimit == null) ? 0 : cvmLimit.hashCode());
		result = prime * result + ((floorLimit == null) ? 0 : floorLimit.hashCode());
		result = prime * result + ((lowestSupportedIccApplicationVersion == null) ? 0 : lowestSupportedIccApplicationVersion.hashCode());
		result = prime * result + ((pix == null) ? 0 : pix.hashCode());
		result = prime * result + ((priorityIndex == null) ? 0 : priorityIndex.hashCode());
		result = prime * result + ((rid == null) ? 0 : rid.hashCode());
		result = prime * result + ((tlvData == null) ? 0 : tlvData.hashCode());
		result = prime * result + ((termCaps == null) ? 0 : termCaps.hashCode());
		result = prime * result + ((terminalApplicationVersion == null) ? 0 : terminalApplicationVersion.hashCode());
		result = prime * result + ((txnLimit == null) ? 0 : txnLimit.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		// getClass equality behaves like instanceof here because the class is final.
		if (getClass() != obj.getClass())
		{
			return false;
		}

		// Fields are compared one by one, with null equal only to null. A contact AID with null
		// TLVData equals the same plain contact AID, although their formatted strings differ. An
		// object built with aid does not equal one built with matching RID and PIX.
		ApplicationIdentifier other = (ApplicationIdentifier) obj;

		if (aid == null)
		{
			if (other.aid != null)
			{
				return false;
			}
		}
		else if (!aid.equals(other.aid))
		{
			return false;
		}

		if (applicationLabel == null)
		{
			if (other.applicationLabel != null)
			{
				return false;
			}
		}
		else if (!applicationLabel.equals(other.applicationLabel))
		{
			return false;
		}

		if (applicationSelectionFlags == null)
		{
			if (other.applicationSelectionFlags != null)
			{
				return false;
			}
		}
		else if (!applicationSelectionFlags.equals(other.applicationSelectionFlags))
		{
			return false;
		}

		if (cvmLimit == null)
		{
			if (other.cvmLimit != null)
			{
				return false;
			}
		}
		else if (!cvmLimit.equals(other.cvmLimit))
		{
			return false;
		}

		if (floorLimit == null)
		{
			if (other.floorLimit != null)
			{
				return false;
			}
		}
		else if (!floorLimit.equals(other.floorLimit))
		{
			return false;
		}

		if (lowestSupportedIccApplicationVersion == null)
		{
			if (other.lowestSupportedIccApplicationVersion != null)
			{
				return false;
			}
		}
		else if (!lowestSupportedIccApplicationVersion.equals(other.lowestSupportedIccApplicationVersion))
		{
			return false;
		}

		if (pix == null)
		{
			if (other.pix != null)
			{
				return false;
			}
		}
		else if (!pix.equals(other.pix))
		{
			return false;
		}

		if (priorityIndex == null)
		{
			if (other.priorityIndex != null)
			{
				return false;
			}
		}
		else if (!priorityIndex.equals(other.priorityIndex))
		{
			return false;
		}

		if (rid == null)
		{
			if (other.rid != null)
			{
				return false;
			}
		}
		else if (!rid.equals(other.rid))
		{
			return false;
		}

		if (tlvData == null)
		{
			if (other.tlvData != null)
			{
				return false;
			}
		}
		else if (!tlvData.equals(other.tlvData))
		{
			return false;
		}

		if (termCaps == null)
		{
			if (other.termCaps != null)
			{
				return false;
			}
		}
		else if (!termCaps.equals(other.termCaps))
		{
			return false;
		}

		if (terminalApplicationVersion == null)
		{
			if (other.terminalApplicationVersion != null)
			{
				return false;
			}
		}
		else if (!terminalApplicationVersion.equals(other.terminalApplicationVersion))
		{
			return false;
		}

		if (txnLimit == null)
		{
			if (other.txnLimit != null)
			{
				return false;
			}
		}
		else if (!txnLimit.equals(other.txnLimit))
		{
			return false;
		}

		return true;
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		// Comma-separated AID, label and priority index. The label is null unless the summary
		// constructor was used.
		sb.append(getAID()).append(",");
		sb.append(getApplicationLabel()).append(",");
		sb.append(getPriorityIndex());

		return sb.toString();
	}
}
