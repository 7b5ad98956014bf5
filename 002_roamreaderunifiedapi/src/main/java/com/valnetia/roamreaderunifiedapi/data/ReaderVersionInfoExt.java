/*
 * Decodes a fixed-layout block of at least 1064 bytes into trimmed text fields: reader application
 * names, L1 and L2 names and versions, fifteen kernel name and version pairs, a PED version, a
 * hardware type and a device type. Every field is read at a fixed offset in the constructor, and
 * no method reassigns a field afterwards. toString, equals and hashCode all use the same twelve
 * fields.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderVersionInfoExt implements Serializable {
	private static final String TAG = "ReaderVersionInfoExt";

	private String contactReaderApplication;
	private String contactlessReaderApplication;
	private String hardwareNameL1;
	private String hardwareVersionL1;
	private String softwareNameL1;
	private String softwareVersionL1;
	private String softwareNameL2;
	private String softwareVersionL2;
	/**
	 * Holds kernels numbered 1 through 15 in byte order. It is null when the data was too short.
	 */
	private List<KernelVersionInfo> kernelInfo;
	private String pedVersion;
	private String hardwareType;
	private String deviceType;

	/**
	 * Never returns null. Data that is too short gives an instance whose getters all return null,
	 * and null data throws NullPointerException at the length check.
	 */
	public static ReaderVersionInfoExt newInstance(final byte[] data) {
		return new ReaderVersionInfoExt(data);
	}

	private ReaderVersionInfoExt(final byte[] data) {
		// Fields are only parsed when the data holds at least the expected length
		if (data.length >= 1064) {
			try {
				contactReaderApplication = ByteUtils.byteArray2StringFromIndexWithLength(data, 0, 64).trim();
				contactlessReaderApplication = ByteUtils.byteArray2StringFromIndexWithLength(data, 64, 64).trim();
				hardwareNameL1 = ByteUtils.byteArray2StringFromIndexWithLength(data, 128, 64).trim();
				hardwareVersionL1 = ByteUtils.byteArray2StringFromIndexWithLength(data, 192, 10).trim();
				softwareNameL1 = ByteUtils.byteArray2StringFromIndexWithLength(data, 202, 64).trim();
				softwareVersionL1 = ByteUtils.byteArray2StringFromIndexWithLength(data, 266, 10).trim();
				softwareNameL2 = ByteUtils.byteArray2StringFromIndexWithLength(data, 276, 64).trim();
				softwareVersionL2 = ByteUtils.byteArray2StringFromIndexWithLength(data, 340, 10).trim();

				int index = 350;
				kernelInfo = new ArrayList<>();
				// Each entry is a 32-byte name followed by a 10-byte version. Kernel 1 reads its
				// name at 350 and its version at 382, and kernel 2 starts at 392. The loop counter
				// doubles as the kernel number passed to KernelVersionInfo.
				for (int i = 1; i < 16; i++) {
					final String name = ByteUtils.byteArray2StringFromIndexWithLength(data, index, 32).trim();
					final String version = ByteUtils.byteArray2StringFromIndexWithLength(data, index + 32, 10).trim();
					index += 42;
					final KernelVersionInfo kernelVersionInfo = KernelVersionInfo.newInstance(i, name, version);
					kernelInfo.add(kernelVersionInfo);
				}

				// strip non-ASCII characters from the PED version
				pedVersion = StringUtils.replaceNonASCIICharacters(
						ByteUtils.byteArray2StringFromIndexWithLength(data, index, 10).trim());

				// index is 980 here, so the hardware type is read from offset 990 and the device
				// type from offset 1054.
				hardwareType = ByteUtils.byteArray2StringFromIndexWithLength(data, index + 10, 64).trim();
				deviceType = ByteUtils.byteArray2StringFromIndexWithLength(data, index + 74, 10).trim();
			} catch (Exception e) {
				LogUtils.write(TAG, e);
			}
		}
	}

	public String getContactReaderApplication() {
		return contactReaderApplication;
	}

	public String getContactlessReaderApplication() {
		return contactlessReaderApplication;
	}

	public String getHardwareNameL1() {
		return hardwareNameL1;
	}

	public String getHardwareVersionL1() {
		return hardwareVersionL1;
	}

	public String getSoftwareNameL1() {
		return softwareNameL1;
	}

	public String getSoftwareVersionL1() {
		return softwareVersionL1;
	}

	public String getSoftwareNameL2() {
		return softwareNameL2;
	}

	public String getSoftwareVersionL2() {
		return softwareVersionL2;
	}

	public List<KernelVersionInfo> getKernelInfo() {
		return kernelInfo;
	}

	public String getPedVersion() {
		return pedVersion;
	}

	public String getHardwareType() {
		return hardwareType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * Puts every key each time, but org.json's put with a null value removes the key, so fields
	 * left null by short data do not appear. kernel_info is always present, as an empty array when
	 * there is no kernel list. Each kernel entry is re-parsed from KernelVersionInfo.toString,
	 * which must yield JSON object text.
	 */
	@Override
	public String toString() {
		final JSONObject json = new JSONObject();
		try {
			json.put("contact_reader_application", getContactReaderApplication());
			json.put("contactless_reader_application", getContactlessReaderApplication());
			json.put("l1_hardware_name", getHardwareNameL1());
			json.put("l1_hardware_version", getHardwareVersionL1());
			json.put("l1_software_name", getSoftwareNameL1());
			json.put("l1_software_version", getSoftwareVersionL1());
			json.put("l2_software_name", getSoftwareNameL2());
			json.put("l2_software_version", getSoftwareVersionL2());

			final JSONArray kernelArr = new JSONArray();
			if (getKernelInfo() != null) {
				for (KernelVersionInfo kernelVersionInfo : getKernelInfo()) {
					final JSONObject kernelInfo = new JSONObject(kernelVersionInfo.toString());
					kernelArr.put(kernelInfo);
				}
			}
			json.put("kernel_info", kernelArr);
			json.put("ped_version", getPedVersion());
			json.put("hardware_type", getHardwareType());
			json.put("device_type", getDeviceType());
		} catch (JSONException e) {
			LogUtils.write(TAG, e);
		}

		return json.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contactReaderApplication == null) ? 0 : contactReaderApplication.hashCode());
		result = prime * result + ((contactlessReaderApplication == null) ? 0 : contactlessReaderApplication.hashCode());
		result = prime * result + ((hardwareNameL1 == null) ? 0 : hardwareNameL1.hashCode());
		result = prime * result + ((hardwareVersionL1 == null) ? 0 : hardwareVersionL1.hashCode());
		result = prime * result + ((softwareNameL1 == null) ? 0 : softwareNameL1.hashCode());
		result = prime * result + ((softwareVersionL1 == null) ? 0 : softwareVersionL1.hashCode());
		result = prime * result + ((softwareNameL2 == null) ? 0 : softwareNameL2.hashCode());
		result = prime * result + ((softwareVersionL2 == null) ? 0 : softwareVersionL2.hashCode());
		result = prime * result + ((kernelInfo == null) ? 0 : kernelInfo.hashCode());
		result = prime * result + ((pedVersion == null) ? 0 : pedVersion.hashCode());
		result = prime * result + ((hardwareType == null) ? 0 : hardwareType.hashCode());
		result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null && getClass() == obj.getClass()) {
			final ReaderVersionInfoExt other = (ReaderVersionInfoExt) obj;

			// The kernel lists compare element by element and in order, through List.equals.
			return Objects.equals(this.getContactReaderApplication(), other.getContactReaderApplication())
					&& Objects.equals(this.getContactlessReaderApplication(), other.getContactlessReaderApplication())
					&& Objects.equals(this.getHardwareNameL1(), other.getHardwareNameL1())
					&& Objects.equals(this.getHardwareVersionL1(), other.getHardwareVersionL1())
					&& Objects.equals(this.getSoftwareNameL1(), other.getSoftwareNameL1())
					&& Objects.equals(this.getSoftwareVersionL1(), other.getSoftwareVersionL1())
					&& Objects.equals(this.getSoftwareNameL2(), other.getSoftwareNameL2())
					&& Objects.equals(this.getSoftwareVersionL2(), other.getSoftwareVersionL2())
					&& Objects.equals(this.getKernelInfo(), other.getKernelInfo())
					&& Objects.equals(this.getPedVersion(), other.getPedVersion())
					&& Objects.equals(this.getHardwareType(), other.getHardwareType())
					&& Objects.equals(this.getDeviceType(), other.getDeviceType());
		}

		return false;
	}
}
