/*
 * Parses a byte buffer of bracketed key entries into two lists, DUKPT keys and 3DES keys, and
 * renders them back as JSON. The constructor decodes the bytes to text and cuts out each [ ... ]
 * segment. It sends a segment to parseDukptKey when it mentions KSN and to parseThreeDesKey
 * otherwise. Each parser pulls tagged values with the lookbehind patterns and keeps the entry
 * unless every field came back null. The inner key classes share the keyName held in BaseKey and
 * each serialise only their non-null fields, which toString gathers into arrays. All parsing
 * happens in the constructor, so the lists are complete as soon as the object exists.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyMappingInfo {

    private static final String tag = "KeyMappingInfo";

    /**
     * Group 1 is the text between a '[' and the nearest following ']', so segments are taken left
     * to right and text outside brackets is ignored.
     */
    private static final Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");
    /**
     * The lookbehind needs the tag, with an optional colon that is not part of the value, and the
     * value runs only to the first ';' after it. A value with no closing ';' is not found.
     */
    private static final Pattern keyNamePattern = Pattern.compile("(?<=KYN:?)(?!:).*?(?=;)");
    /**
     * Same shape as keyNamePattern, but for the KSN tag; the two patterns below do the same for
     * the CPD and KCV tags.
     */
    private static final Pattern ksnPattern = Pattern.compile("(?<=KSN:?)(?!:).*?(?=;)");
    private static final Pattern encryptedValuePattern = Pattern.compile("(?<=CPD:?)(?!:).*?(?=;)");
    private static final Pattern kcvPattern = Pattern.compile("(?<=KCV:?)(?!:).*?(?=;)");

    /**
     * Filled only by the constructor and never null afterwards; the getters hand out these same
     * list objects.
     */
    private List<DUKPTKey> dukptKeys;
    private List<ThreeDesKey> threeDesKeys;

    public KeyMappingInfo(byte[] keyMappingInfo) {
        // Decoded with the platform default charset.
        String keyMappingString = new String(keyMappingInfo);
        dukptKeys = new ArrayList<>();
        threeDesKeys = new ArrayList<>();

        Matcher bracketsMatcher = bracketPattern.matcher(keyMappingString);
        while (bracketsMatcher.find()) {
            String keyMap = bracketsMatcher.group(1);
            // The test is case-insensitive and looks anywhere in the segment, so any segment
            // containing ksn takes the DUKPT path even if no KSN value can be extracted from it.
            if(isKsnEntry(keyMap)){
                parseDukptKey(keyMap);
            } else {
                parseThreeDesKey(keyMap);
            }
        }
    }

    private boolean isKsnEntry(String keyMap){
        return keyMap.toLowerCase().contains("ksn");
    }

    /**
     * Example: segment kyn:k1;ksn:ffff01;cpd:ab12; is uppercased to KYN:K1;KSN:FFFF01;CPD:AB12;,
     * giving key name K1, KSN FFFF01 and encrypted value AB12. Because matching runs on the
     * uppercased text, every stored value is uppercase. A field whose tag or closing ';' is absent
     * stays null.
     */
    private void parseDukptKey(String keyMap) {
        DUKPTKey dukpt = new DUKPTKey();
        Matcher keyNameMatcher = keyNamePattern.matcher(keyMap.toUpperCase());
        if (keyNameMatcher.find()) {
            dukpt.setKeyName(keyNameMatcher.group());
        }
        Matcher ksnMatcher = ksnPattern.matcher(keyMap.toUpperCase());
        if (ksnMatcher.find()) {
            dukpt.setKsn(ksnMatcher.group());
        }
        Matcher encryptedValueMatcher = encryptedValuePattern.matcher(keyMap.toUpperCase());
        if (encryptedValueMatcher.find()) {
            dukpt.setEncryptedValue(encryptedValueMatcher.group());
        }
        // An entry is dropped only when all three fields are missing; a partial entry is still
        // kept.
        if(!dukpt.checkNull()) {
            dukptKeys.add(dukpt);
        }
    }

    /**
     * Same approach as parseDukptKey, using the KYN and KCV tags; an empty segment [] lands here
     * and is discarded because both fields stay null.
     */
    private void parseThreeDesKey(String keyMap) {
        ThreeDesKey threeDes = new ThreeDesKey();
        Matcher keyNameMatcher = keyNamePattern.matcher(keyMap.toUpperCase());
        if (keyNameMatcher.find()) {
            threeDes.setKeyName(keyNameMatcher.group());
        }
        Matcher kcvMatcher = kcvPattern.matcher(keyMap.toUpperCase());
        if (kcvMatcher.find()) {
            threeDes.setKcv(kcvMatcher.group());
        }
        if(!threeDes.checkNull()) {
            threeDesKeys.add(threeDes);
        }
    }

    /**
     * Returns the live list, so a caller's changes affect toString, equals and hashCode of this
     * object.
     */
    public List<DUKPTKey> getDukptKeyList(){
        return dukptKeys;
    }

    public List<ThreeDesKey> getThreeDesKeyList(){
        return threeDesKeys;
    }

    /**
     * Each array is added only when its list is non-empty, so an object with no parsed keys yields
     * {}. A JSONException is logged, and whatever was built up to that point is still returned.
     */
    @Override
    public String toString() {
        JSONObject keyMapJson = new JSONObject();
        JSONArray dukptKeysArray = new JSONArray();
        JSONArray threeDesArray = new JSONArray();
        try {
            if(dukptKeys.size() > 0) {
                for (DUKPTKey key : dukptKeys) {
                    dukptKeysArray.put(key.toJson());
                }
                keyMapJson.put("dukpt_keys", dukptKeysArray);
            }
            if(threeDesKeys.size() > 0) {
                for (ThreeDesKey key : threeDesKeys) {
                    threeDesArray.put(key.toJson());
                }
                keyMapJson.put("3des_keys", threeDesArray);
            }
        } catch (JSONException e) {
            LogUtils.write(tag, e);
        }
        LogUtils.write(tag, keyMapJson.toString());
        return keyMapJson.toString();
    }

    /**
     * Inner (non-static) class, so each instance is tied to a KeyMappingInfo; parseDukptKey
     * creates them.
     */
    public class DUKPTKey extends BaseKey {

        String ksn;
        String encryptedValue;

        public DUKPTKey() {
            super();
        }

        public String getKsn() {
            return ksn;
        }

        public String getEncryptedValue() {
            return encryptedValue;
        }

        public void setKsn(String ksn) {
            this.ksn = ksn;
        }

        public void setEncryptedValue(String encryptedValue) {
            this.encryptedValue = encryptedValue;
        }

        /**
         * True only when no field was parsed; parseDukptKey uses it to skip empty entries.
         */
        public boolean checkNull() {
            return keyName == null && ksn == null && encryptedValue == null;
        }

        public JSONObject toJson() {
            JSONObject dukptJson = new JSONObject();
            try {
                if(keyName != null) {
                    dukptJson.put("key_name", keyName);
                }
                if(ksn != null) {
                    dukptJson.put("ksn", ksn);
                }
                if(encryptedValue != null) {
                    dukptJson.put("encrypted_value", encryptedValue);
                }
            } catch (JSONException e) {
                LogUtils.write(tag, e);
            }
            return dukptJson;
        }

        /**
         * Two DUKPT keys are equal when key name, KSN and encrypted value all match, with null
         * matching only null; the class and name checks come from BaseKey.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            DUKPTKey dukptKey = (DUKPTKey) o;

            if (ksn != null ? !ksn.equals(dukptKey.ksn) : dukptKey.ksn != null){
                return false;
            } else if(encryptedValue != null ? !encryptedValue.equals(dukptKey.encryptedValue) : dukptKey.encryptedValue != null){
                return false;
            }

            return true;
        }

        /**
         * Combines the BaseKey hash with ksn and encryptedValue, the same fields equals compares,
         * so equal keys get equal hashes.
         */
        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (ksn != null ? ksn.hashCode() : 0);
            result = 31 * result + (encryptedValue != null ? encryptedValue.hashCode() : 0);
            return result;
        }

    }

    public class ThreeDesKey extends BaseKey {

        String kcv;

        public ThreeDesKey() {
            super();
        }

        public String getKcv() {
            return kcv;
        }

        public void setKcv(String kcv) {
            this.kcv = kcv;
        }

        /**
         * True only when both kcv and keyName are null.
         */
        public boolean checkNull() {
            return kcv == null && keyName == null;
        }

        public JSONObject toJson() {
            JSONObject threeDesJson = new JSONObject();
            try {
                if(keyName != null) {
                    threeDesJson.put("key_name", keyName);
                }
                if(kcv != null) {
                    threeDesJson.put("kcv", kcv);
                }
            } catch (JSONException e) {
                LogUtils.write(tag, e);
            }
            return threeDesJson;
        }

        /**
         * Equal when the class, key name and KCV match, with null equal only to null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ThreeDesKey that = (ThreeDesKey) o;

            if (kcv != null ? !kcv.equals(that.kcv) : that.kcv != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (kcv != null ? kcv.hashCode() : 0);
            return result;
        }

    }

    /**
     * Holds the key name shared by both key types. Its equals uses getClass, so a DUKPTKey never
     * equals a ThreeDesKey even when the names match.
     */
    abstract class BaseKey {

        String keyName;

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BaseKey baseKey = (BaseKey) o;

            if (keyName != null ? !keyName.equals(baseKey.keyName) : baseKey.keyName != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = keyName != null ? keyName.hashCode() : 0;
            return result;
        }
    }

    /**
     * Compares both lists with List.equals, which is order-sensitive, so the same keys parsed in a
     * different segment order are not equal. The instanceof check accepts subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyMappingInfo)) return false;

        KeyMappingInfo that = (KeyMappingInfo) o;

        if (dukptKeys != null ? !dukptKeys.equals(that.dukptKeys) : that.dukptKeys != null)  return false;
        return threeDesKeys != null ? threeDesKeys.equals(that.threeDesKeys) : that.threeDesKeys == null;
    }

    /**
     * Hashes the two lists in a fixed order, matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        int result =  dukptKeys != null ? dukptKeys.hashCode() : 0;
        result = 31 * result + (threeDesKeys != null ? threeDesKeys.hashCode() : 0);
        return result;
    }
}
