/*
 * Parses, compares and serializes a file version record. newInstance cuts the fixed-width text
 * into five trimmed fields. toString writes them as JSON, and newInstanceFromJson reads that JSON
 * back, so a value survives the round trip. namePortionMatches compares identity (sub-platform and
 * file type) and compareWith compares version (version, dependVer, verFlag), so a caller can first
 * find the same file and then see whether its version differs. The fields are public and mutable.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version of one file of the reader (boot, control, user or parameter file), or of one sub-file
 * of a UNS package: both come as the same fixed-width record, which newInstance reads.
 * <p>
 * The record is the reader's file-version field of the ReadVersion reply, 48 characters (or 64,
 * whose last 16 are not read), each field left-aligned and padded with spaces or NULs. The UNS
 * tool (unsUtil_GetSubFileVersionInfo) returns a sub-file's version in the same record. Field
 * positions (0-based):
 * <pre>
 *  offset  width  field
 *   0      21     subPlatform
 *  21       8     fileType     ("BOOT", "CTRL", "USER", "CRT", or a parameter file name, which
 *                               starts with 'P' at 21, e.g. "PAR")
 *  29      10     version
 *  39       6     dependVer
 *  45       3     verFlag
 *  48      16     (64-character records only) not read
 * </pre>
 * The fields hold the values trimmed. toString() gives them as JSON, which newInstanceFromJson
 * reads back.
 */
public class FileVersionInfo implements Serializable {
    /**
     * Minimum length newInstance accepts; the last field ends exactly here, so any characters past
     * 48 are ignored.
     */
    public static final int RECORD_LENGTH = 48;

    public static final String SUB_PLATFORM = "sub_platform";
    public static final String FILE_TYPE = "file_type";
    public static final String VERSION = "version";
    public static final String DEPEND_VER = "depend_ver";
    public static final String VER_FLAG = "ver_flag";

    public String subPlatform;
    public String fileType;
    public String version;
    public String dependVer;
    public String verFlag;

    private FileVersionInfo(String subPlatform, String fileType, String version, String dependVer, String verFlag) {
        this.subPlatform = subPlatform;
        this.fileType = fileType;
        this.version = version;
        this.dependVer = dependVer;
        this.verFlag = verFlag;
    }

    /**
     * Reads a version record (see the class comment).
     *
     * @return the version, or null for null or a record shorter than 48 characters
     */
    public static FileVersionInfo newInstance(String verString) {
        // The length is checked before any substring, so the five cuts below stay in range; a
        // 47-character record gives null.
        if (verString == null || verString.length() < RECORD_LENGTH) {
            return null;
        }
        // Example: "BOOT" at offset 21, padded with spaces to 29, gives fileType "BOOT". A field
        // holding only spaces or NULs gives "", never null.
        return new FileVersionInfo(field(verString, 0, 21), field(verString, 21, 29),
                field(verString, 29, 39), field(verString, 39, 45), field(verString, 45, 48));
    }

    private static String field(String record, int start, int end) {
        // trim() also drops NUL padding, as NUL is below ' '.
        return record.substring(start, end).trim();
    }

    /**
     * Reads the JSON that toString() gives.
     *
     * @throws JSONException if the text is not such a JSON object
     */
    public static FileVersionInfo newInstanceFromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getString throws JSONException for a missing key, so all five keys must be present.
        return new FileVersionInfo(o.getString(SUB_PLATFORM), o.getString(FILE_TYPE), o.getString(VERSION),
                o.getString(DEPEND_VER), o.getString(VER_FLAG));
    }

    /**
     * Compares the version with another file's: version, then dependVer, then verFlag.
     *
     * @return 0 for the same version, non-zero otherwise (1 for null)
     */
    public int compareWith(FileVersionInfo other) {
        if (other == null) {
            return 1;
        }
        // The sign follows String order, not numeric order ("10" sorts before "9"), so only zero
        // versus non-zero is meaningful. Fields built by either factory are never null, so these
        // compareTo calls do not throw unless a field was later set to null.
        int result = version.compareTo(other.version);
        if (result == 0) {
            result = dependVer.compareTo(other.dependVer);
        }
        if (result == 0) {
            result = verFlag.compareTo(other.verFlag);
        }
        return result;
    }

    /**
     * @return true if the other file has the same sub-platform and file type; false for null
     */
    public boolean namePortionMatches(FileVersionInfo other) {
        // Only name fields are compared, so two versions of the same file match here. Those fields
        // come non-null from both factories.
        return other != null && subPlatform.equals(other.subPlatform) && fileType.equals(other.fileType);
    }

    @Override
    public String toString() {
        final JSONObject json = new JSONObject();
        try {
            json.put(SUB_PLATFORM, subPlatform);
            json.put(FILE_TYPE, fileType);
            json.put(VERSION, version);
            json.put(DEPEND_VER, dependVer);
            json.put(VER_FLAG, verFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FileVersionInfo other = (FileVersionInfo) o;
        // Compares all five fields, unlike compareWith and namePortionMatches, which each look at
        // a part; Objects.equals keeps this working for fields later set to null.
        return Objects.equals(this.subPlatform, other.subPlatform)
                && Objects.equals(this.fileType, other.fileType)
                && Objects.equals(this.version, other.version)
                && Objects.equals(this.dependVer, other.dependVer)
                && Objects.equals(this.verFlag, other.verFlag);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, so equal records hash alike.
        return Objects.hash(this.subPlatform, this.fileType, this.version, this.dependVer, this.verFlag);
    }
}
