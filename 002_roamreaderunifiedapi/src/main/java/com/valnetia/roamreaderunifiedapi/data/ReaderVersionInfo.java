/*
 * Holds the version details a reader reports: a hardware type, plain version strings, and
 * FileVersionInfo entries for the boot file, the control file and lists of user and parameter
 * files. Instances come either from newInstanceFromJson, which reads the keys declared below, or
 * from Builder, which fills a private scratch instance and copies it into a fresh one on build.
 * toString writes those same keys back and leaves out null values and empty lists. Nested file
 * entries pass through FileVersionInfo's own JSON text in both directions. Fields of an instance
 * handed to callers are set only in its constructor, since every setter is private.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold all the version information for a reader device.
 */
public final class ReaderVersionInfo implements Serializable {
	/**
	 * File type names.
	 */
	public static final String BOOT_FILE = "BOOT";
	public static final String CTRL_FILE = "CTRL";
	public static final String USER_FILE = "USER";

	/**
	 * JSON keys shared by the JSON constructor and toString. Renaming one changes the format in
	 * both directions at once, and JSON text that still uses the old key would then parse with
	 * that field left null.
	 */
	public static final String HARDWARE_TYPE = "hardware_type";
	public static final String BOOT_FILE_VERSION = "boot_file_version";
	public static final String CONTROL_FILE_VERSION = "control_file_version";
	public static final String FONT_FILE_VERSION = "font_file_version";
	public static final String PARAMETER_FILE_VERSION = "parameter_file_version";
	public static final String USER_FILE_VERSION = "user_file_version";
	public static final String KEY_VERSION = "key_version";
	public static final String PED_VERSION = "ped_version";
	public static final String EMV_KERNEL_VERSION = "emv_kernel_version";
	public static final String PRODUCT_SERIAL_NUMBER = "product_serial_number";
	public static final String BLUETOOTH_MAC_ADDRESS = "bluetooth_mac_address";

	private String hardwareType;

	private FileVersionInfo bootFileVersion;
	private FileVersionInfo controlFileVersion;
	/**
	 * Both lists stay null rather than empty when the JSON lacks the key or holds an empty array,
	 * or when the Builder's list method is never called, so code that reads them must check for
	 * null.
	 */
	private List<FileVersionInfo> userFileVersions;
	private List<FileVersionInfo> parameterFileVersions;
	private String keyVersion;
	private String pedVersion;
	private String fontFileVersion;
	private String productSerialNumber;
	private String bluetoothMacAddress;
	private String emvKernelVersion;

	/**
	 * Used only by Builder as a mutable scratch object; every field is null until the Builder's
	 * methods fill it.
	 */
	private ReaderVersionInfo() {
	}

	/**
	 * Copies each field of the builder's scratch instance by reference. A later Builder call
	 * replaces a field rather than altering it, so instances already built are not affected.
	 */
	private ReaderVersionInfo(final Builder builder) {
		setHardwareType(builder.versionInfo.getHardwareType());
		setBootFileVersion(builder.versionInfo.getBootFileVersion());
		setControlFileVersion(builder.versionInfo.getControlFileVersion());
		setUserFileVersions(builder.versionInfo.getUserFileVersions());
		setParameterFileVersions(builder.versionInfo.getParameterFileVersions());
		setKeyVersion(builder.versionInfo.getKeyVersion());
		setPedVersion(builder.versionInfo.getPedVersion());
		setFontFileVersion(builder.versionInfo.getFontFileVersion());
		setProductSerialNumber(builder.versionInfo.getProductSerialNumber());
		setBluetoothMacAddress(builder.versionInfo.getBluetoothMacAddress());
		setEmvKernelVersion(builder.versionInfo.getEmvKernelVersion());
	}

	/**
	 * Private setters, called only by the copy constructor and by Builder on its scratch instance.
	 */
	private void setHardwareType(final String hardwareType) {
		this.hardwareType = hardwareType;
	}

	private void setBootFileVersion(final FileVersionInfo bootFileVersion) {
		this.bootFileVersion = bootFileVersion;
	}

	private void setControlFileVersion(final FileVersionInfo controlFileVersion) {
		this.controlFileVersion = controlFileVersion;
	}

	private void setUserFileVersions(final List<FileVersionInfo> userFileVersions) {
		this.userFileVersions = userFileVersions;
	}

	private void setParameterFileVersions(final List<FileVersionInfo> parameterFileVersions) {
		this.parameterFileVersions = parameterFileVersions;
	}

	private void setKeyVersion(final String keyVersion) {
		this.keyVersion = keyVersion;
	}

	private void setPedVersion(final String pedVersion) {
		this.pedVersion = pedVersion;
	}

	private void setFontFileVersion(final String fontFileVersion) {
		this.fontFileVersion = fontFileVersion;
	}

	private void setProductSerialNumber(final String productSerialNumber) {
		this.productSerialNumber = productSerialNumber;
	}

	private void setBluetoothMacAddress(final String bluetoothMacAddress) {
		this.bluetoothMacAddress = bluetoothMacAddress;
	}

	private void setEmvKernelVersion(final String emvKernelVersion) {
		this.emvKernelVersion = emvKernelVersion;
	}

	/**
	 * Generates a new ReaderVersionInfo instance from a JSON string.
	 *
	 * @param jsonString Reader version information as a JSON string
	 * @return ReaderVersionInfo instance
	 * @throws JSONException if the string cannot be parsed
	 */
	public static ReaderVersionInfo newInstanceFromJson(final String jsonString) throws JSONException {
		// Any JSONException raised while parsing, including one from a nested file entry, is
		// replaced by one with a fixed message and no cause, so the caller cannot tell which key
		// failed.
		try {
            return new ReaderVersionInfo(new JSONObject(jsonString));
		} catch (JSONException e) {
			throw new JSONException("Parse failed. Invalid JSON format.");
		}
	}

	/**
	 * Each key is read only if it is present, so a missing key leaves its field null; input
	 * holding only hardware_type gives an instance whose other getters all return null. A boot or
	 * control value that is not a JSON object makes getJSONObject throw, and the whole parse
	 * fails.
	 */
	private ReaderVersionInfo(final JSONObject o) throws JSONException {
		String hardwareType = null;
		FileVersionInfo bootFileVersion = null;
		FileVersionInfo controlFileVersion = null;
		String fontFileVersion = null;
		List<FileVersionInfo> parameterFileVersions = null;
		List<FileVersionInfo> userFileVersions = null;
		String keyVersion = null;
		String pedVersion = null;
		String emvKernelVersion = null;
		String productSerialNumber = null;
		String bluetoothMacAddress = null;

		if (o.has(FONT_FILE_VERSION)) {
            fontFileVersion = o.getString(FONT_FILE_VERSION);
		}

		if (o.has(PED_VERSION)) {
            pedVersion = o.getString(PED_VERSION);
		}

		if (o.has(PRODUCT_SERIAL_NUMBER)) {
			productSerialNumber = o.getString(PRODUCT_SERIAL_NUMBER);
		}

		if (o.has(BLUETOOTH_MAC_ADDRESS)) {
			bluetoothMacAddress = o.getString(BLUETOOTH_MAC_ADDRESS);
		}

		if (o.has(KEY_VERSION)) {
			keyVersion = o.getString(KEY_VERSION);
		}

		if (o.has(EMV_KERNEL_VERSION)) {
			emvKernelVersion = o.getString(EMV_KERNEL_VERSION);
		}

		if (o.has(HARDWARE_TYPE)) {
			hardwareType = o.getString(HARDWARE_TYPE);
		}

		if (o.has(BOOT_FILE_VERSION)) {
			// The nested object is turned back into text and parsed by FileVersionInfo, so that
			// parser decides which entry formats are accepted.
			bootFileVersion = FileVersionInfo.newInstanceFromJson(o.getJSONObject(BOOT_FILE_VERSION).toString());
		}

		if (o.has(CONTROL_FILE_VERSION)) {
			controlFileVersion = FileVersionInfo.newInstanceFromJson(o.getJSONObject(CONTROL_FILE_VERSION).toString());
		}

		// Like the keys above, this one is optional; an absent key leaves the list null. A value
		// that is not an array still makes getJSONArray throw, so the whole parse fails.
		JSONArray parameterFileVersionJsonArray = o.has(PARAMETER_FILE_VERSION) ? o.getJSONArray(PARAMETER_FILE_VERSION) : null;
		if ((parameterFileVersionJsonArray != null) && (parameterFileVersionJsonArray.length() > 0)) {
			parameterFileVersions = new ArrayList<>();
			// Entries keep the array's order. An empty array skips this loop and leaves the list
			// null, and getJSONObject(i) throws for an element that is not an object, which fails
			// the whole parse.
			for (int i = 0; i < parameterFileVersionJsonArray.length(); i++) {
				parameterFileVersions.add(FileVersionInfo.newInstanceFromJson(parameterFileVersionJsonArray.getJSONObject(i).toString()));
			}
		}

		// Same rules as the parameter array: the key is optional, an empty array gives null, and
		// elements must be objects.
		JSONArray userFileVersionJsonArray = o.has(USER_FILE_VERSION) ? o.getJSONArray(USER_FILE_VERSION) : null;
		if ((userFileVersionJsonArray != null) && (userFileVersionJsonArray.length() > 0)) {
			userFileVersions = new ArrayList<>();
			for (int i = 0; i < userFileVersionJsonArray.length(); i++) {
				userFileVersions.add(FileVersionInfo.newInstanceFromJson(userFileVersionJsonArray.getJSONObject(i).toString()));
			}
		}

		this.parameterFileVersions = parameterFileVersions;
		this.userFileVersions = userFileVersions;
		this.hardwareType = hardwareType;
		this.bootFileVersion = bootFileVersion;
		this.controlFileVersion = controlFileVersion;
		this.fontFileVersion = fontFileVersion;
		this.keyVersion = keyVersion;
		this.pedVersion = pedVersion;
		this.emvKernelVersion = emvKernelVersion;
		this.productSerialNumber = productSerialNumber;
		this.bluetoothMacAddress = bluetoothMacAddress;
	}

	/**
	 * Returns the file version held by this instance whose name portion matches the name portion of the argument.
	 *
	 * @param fileVersionInfo File version whose name is looked up
	 * @return Corresponding file version, or null if none matches
	 */
	public FileVersionInfo getFileVersionInfoFor(final FileVersionInfo fileVersionInfo) {
		// Checks the boot file, then the control file, then each user file, then each parameter
		// file, and returns the first entry whose name portion matches. If the control file and a
		// user file both match, the control entry wins. The argument must not be null, because its
		// method is called directly.
		if (fileVersionInfo.namePortionMatches(bootFileVersion)) {
			return bootFileVersion;
		}
		if (fileVersionInfo.namePortionMatches(controlFileVersion)) {
			return controlFileVersion;
		}
		// A null list is searched as an empty one. Parsing an empty JSON array or calling a
		// Builder without the list setters leaves them null.
		for (final FileVersionInfo file : userFileVersions != null ? userFileVersions : new ArrayList<FileVersionInfo>()) {
			if (fileVersionInfo.namePortionMatches(file)) {
				return file;
			}
		}
		for (final FileVersionInfo file : parameterFileVersions != null ? parameterFileVersions : new ArrayList<FileVersionInfo>()) {
			if (fileVersionInfo.namePortionMatches(file)) {
				return file;
			}
		}
		// Reached when nothing matches, including when both lists are null or empty and neither
		// the boot file nor the control file matches.
		return null;
	}

	/* ************ GETTERS **************** */

	/**
	 * Returns the hardware type.
	 * @return Hardware type
	 */
	public String getHardwareType() {
		return hardwareType;
	}

	/**
	 * Returns information about the version of the boot file.
	 * @return Boot file version information
	 */
	public FileVersionInfo getBootFileVersion() {
		return bootFileVersion;
	}

	/**
	 * Returns information about the version of the control file.
	 * @return Control file version information
	 */
	public FileVersionInfo getControlFileVersion() {
		return controlFileVersion;
	}

	/**
	 * Returns a list of all objects containing information about every user file version.
	 * @return Information about the version of every user file
	 */
	public List<FileVersionInfo> getUserFileVersions() {
		return userFileVersions;
	}

	/**
	 * Returns a list of all objects containing information about every parameter file version.
	 * @return Information about the version of every parameter file
	 */
	public List<FileVersionInfo> getParameterFileVersions() {
		return parameterFileVersions;
	}

	/**
	 * Returns the key version.
	 * @return Key version
	 */
	public String getKeyVersion() {
		return keyVersion;
	}

	/**
	 * Returns the PED version.
	 * @return PED version
	 */
	public String getPedVersion() {
		return pedVersion;
	}

	/**
	 * Returns the font file version.
	 * @return Font file version
	 */
	public String getFontFileVersion() {
		return fontFileVersion;
	}

	/**
	 * Returns the product serial number.
	 * @return ProductSerialNumber
	 */
	public String getProductSerialNumber() { return productSerialNumber; }

	/**
	 * Returns the bluetooth mac address.
	 * @return bluetoothMacAddress
	 */
	public String getBluetoothMacAddress() { return bluetoothMacAddress; }

	/**
	 * Returns the EMV kernel version.
	 * @return EMV kernel version
	 */
	public String getEmvKernelVersion() { return emvKernelVersion; }

	/**
	 * Builds a JSON object from only the non-null fields, using the keys the JSON constructor
	 * reads. On a JSONException the stack trace is printed and the text of whatever was put so far
	 * is returned, so this method never throws it.
	 */
	@Override
	public String toString() {
		final JSONObject json = new JSONObject();
		try {
			if (getEmvKernelVersion() != null) {
				json.put(EMV_KERNEL_VERSION, getEmvKernelVersion());
			}
			if (getHardwareType() != null) {
				json.put(HARDWARE_TYPE, getHardwareType());
			}
			if (getPedVersion() != null) {
				json.put(PED_VERSION, getPedVersion());
			}
			if (getKeyVersion() != null) {
				json.put(KEY_VERSION, getKeyVersion());
			}
			if (getFontFileVersion() != null) {
				json.put(FONT_FILE_VERSION, getFontFileVersion());
			}
			if (getProductSerialNumber() != null) {
				json.put(PRODUCT_SERIAL_NUMBER, getProductSerialNumber());
			}
			if (getBluetoothMacAddress() != null) {
				json.put(BLUETOOTH_MAC_ADDRESS, getBluetoothMacAddress());
			}
			if (getBootFileVersion() != null) {
				// The nested entry is re-parsed from FileVersionInfo.toString, which therefore has
				// to produce JSON object text. Otherwise the JSONObject constructor throws and the
				// catch below ends serialization early.
				json.put(BOOT_FILE_VERSION, new JSONObject(getBootFileVersion().toString()));
			}
			if (getControlFileVersion() != null) {
				json.put(CONTROL_FILE_VERSION, new JSONObject(getControlFileVersion().toString()));
			}
			// Null elements are skipped, and the key is written only when at least one element
			// remains. A list holding only nulls therefore produces no key, and parsing the output
			// back gives a null list.
			if (getUserFileVersions() != null && getUserFileVersions().size() != 0) {
				JSONArray userFileVersionsArr = new JSONArray();
				for (FileVersionInfo userFileVersionInfo : getUserFileVersions()) {
					if (userFileVersionInfo != null) {
						userFileVersionsArr.put(new JSONObject(userFileVersionInfo.toString()));
					}
				}

				if (userFileVersionsArr.length() != 0) {
					json.put(USER_FILE_VERSION, userFileVersionsArr);
				}
			}
			if (getParameterFileVersions() != null && getParameterFileVersions().size() != 0) {
				JSONArray parameterFileVersionArr = new JSONArray();
				for (FileVersionInfo parameterFileVersionInfo : getParameterFileVersions()) {
					if (parameterFileVersionInfo != null) {
						parameterFileVersionArr.put(new JSONObject(parameterFileVersionInfo.toString()));
					}
				}

				if (parameterFileVersionArr.length() != 0) {
					json.put(PARAMETER_FILE_VERSION, parameterFileVersionArr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * Combines the same eleven fields that equals compares with the usual multiply-by-31 scheme,
	 * using 0 for a null field.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bluetoothMacAddress == null) ? 0 : bluetoothMacAddress.hashCode());
		result = prime * result + ((bootFileVersion == null) ? 0 : bootFileVersion.hashCode());
		result = prime * result + ((controlFileVersion == null) ? 0 : controlFileVersion.hashCode());
		result = prime * result + ((emvKernelVersion == null) ? 0 : emvKernelVersion.hashCode());
		result = prime * result + ((fontFileVersion == null) ? 0 : fontFileVersion.hashCode());
		result = prime * result + ((hardwareType == null) ? 0 : hardwareType.hashCode());
		result = prime * result + ((keyVersion == null) ? 0 : keyVersion.hashCode());
		result = prime * result + ((parameterFileVersions == null) ? 0 : parameterFileVersions.hashCode());
		result = prime * result + ((pedVersion == null) ? 0 : pedVersion.hashCode());
		result = prime * result + ((productSerialNumber == null) ? 0 : productSerialNumber.hashCode());
		result = prime * result + ((userFileVersions == null) ? 0 : userFileVersions.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		// Requires exactly the same class. Fields are then compared one by one, with null equal
		// only to null and the two file lists compared as described below.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ReaderVersionInfo other = (ReaderVersionInfo) obj;
		if (bluetoothMacAddress == null) {
			if (other.bluetoothMacAddress != null) {
				return false;
			}
		} else if (!bluetoothMacAddress.equals(other.bluetoothMacAddress)) {
			return false;
		}
		if (bootFileVersion == null) {
			if (other.bootFileVersion != null) {
				return false;
			}
		} else if (!bootFileVersion.equals(other.bootFileVersion)) {
			return false;
		}
		if (controlFileVersion == null) {
			if (other.controlFileVersion != null) {
				return false;
			}
		} else if (!controlFileVersion.equals(other.controlFileVersion)) {
			return false;
		}
		if (emvKernelVersion == null) {
			if (other.emvKernelVersion != null) {
				return false;
			}
		} else if (!emvKernelVersion.equals(other.emvKernelVersion)) {
			return false;
		}
		if (fontFileVersion == null) {
			if (other.fontFileVersion != null) {
				return false;
			}
		} else if (!fontFileVersion.equals(other.fontFileVersion)) {
			return false;
		}
		if (hardwareType == null) {
			if (other.hardwareType != null) {
				return false;
			}
		} else if (!hardwareType.equals(other.hardwareType)) {
			return false;
		}
		if (keyVersion == null) {
			if (other.keyVersion != null) {
				return false;
			}
		} else if (!keyVersion.equals(other.keyVersion)) {
			return false;
		}
		// The parameter lists are compared by mutual containment, so order and repeat counts are
		// ignored: [A, A, B] equals [B, A]. A null list and an empty list are unequal.
		if (parameterFileVersions == null) {
			if (other.parameterFileVersions != null) {
				return false;
			}
		} else if (other.parameterFileVersions == null
				|| !(parameterFileVersions.containsAll(other.parameterFileVersions)
				&& other.parameterFileVersions.containsAll(parameterFileVersions))) {
			return false;
		}
		if (pedVersion == null) {
			if (other.pedVersion != null) {
				return false;
			}
		} else if (!pedVersion.equals(other.pedVersion)) {
			return false;
		}
		if (productSerialNumber == null) {
			if (other.productSerialNumber != null) {
				return false;
			}
		} else if (!productSerialNumber.equals(other.productSerialNumber)) {
			return false;
		}
		// User file lists follow the same containment rule as the parameter lists.
		if (userFileVersions == null) {
			if (other.userFileVersions != null) {
				return false;
			}
		} else if (other.userFileVersions == null
				|| !(userFileVersions.containsAll(other.userFileVersions)
				&& other.userFileVersions.containsAll(userFileVersions))) {
			return false;
		}
		return true;
	}

	/**
	 * Starts from a required hardware type. Each method sets one field on the scratch instance and
	 * returns this for chaining, and a later call for the same field replaces the earlier value.
	 * build copies the current fields into a new instance, so one Builder can produce several
	 * instances.
	 */
	public static class Builder {
		private ReaderVersionInfo versionInfo;

		public Builder(final String hardwareType) {
			versionInfo = new ReaderVersionInfo();
			versionInfo.setHardwareType(hardwareType);
		}

		/**
		 * Converts each string with FileVersionInfo.newInstance and keeps the input order. An
		 * empty input gives an empty list, not null, and a null input throws NullPointerException
		 * at list.size().
		 */
		private ArrayList<FileVersionInfo> parseFileVersionList(final List<String> list) {
			final ArrayList<FileVersionInfo> fileVersions = new ArrayList<>(list.size());
			for (final String file : list) {
				fileVersions.add(FileVersionInfo.newInstance(file));
			}
			return fileVersions;
		}

		/**
		 * The string is converted by FileVersionInfo.newInstance, and a second call replaces the
		 * earlier entry.
		 */
		public Builder bootFileVersion(String fileVersion) {
			versionInfo.setBootFileVersion(FileVersionInfo.newInstance(fileVersion));
			return this;
		}

		public Builder controlFileVersion(String fileVersion) {
			versionInfo.setControlFileVersion(FileVersionInfo.newInstance(fileVersion));
			return this;
		}

		/**
		 * Unlike JSON parsing, an empty list here is stored as an empty list rather than as null.
		 */
		public Builder userFileVersions(List<String> fileVersions) {
			versionInfo.setUserFileVersions(parseFileVersionList(fileVersions));
			return this;
		}

		public Builder parameterFileVersions(List<String> fileVersions) {
			versionInfo.setParameterFileVersions(parseFileVersionList(fileVersions));
			return this;
		}

		public Builder keyVersion(String keyVersion) {
			versionInfo.setKeyVersion(keyVersion);
			return this;
		}

		public Builder pedVersion(String pedVersion) {
			versionInfo.setPedVersion(pedVersion);
			return this;
		}

		public Builder emvKernelVersion(String emvKernelVersion) {
			versionInfo.setEmvKernelVersion(emvKernelVersion);
			return this;
		}

		public Builder fontFileVersion(String fontFileVersion) {
			versionInfo.setFontFileVersion(fontFileVersion);
			return this;
		}

		public Builder productSerialNumber(String serialNumber) {
			versionInfo.setProductSerialNumber(serialNumber);
			return this;
		}

		public Builder bluetoothMacAddress(String macAddress) {
			versionInfo.setBluetoothMacAddress(macAddress);
			return this;
		}

		public ReaderVersionInfo build() {
			return new ReaderVersionInfo(this);
		}
	}
}
