package com.valnetia.roamreaderunifiedapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.uns.unsUtil;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.LogCaptureCallback;
import com.valnetia.roamreaderunifiedapi.callback.RepackageUnsFileCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.AJAutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY5500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY6500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY8500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY9500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP45USBDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.USBAutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The RoamReaderUnifiedAPI is the main point of access for interacting with the supported readers.
 *
 */
public final class RoamReaderUnifiedAPI {

    /**
     * Fixed list filled once in the static block. getSupportedDevices returns this same instance,
     * not a copy. G4x is not listed here, although the instance getDeviceManager accepts it.
     */
    private static final List supportedDeviceTypes;
    /**
     * Cached manager for the last requested type. The getDeviceManager overloads reuse or replace
     * it, the log capture methods use it, and StopLogCaptureHandler reads it when a response
     * arrives.
     */
    DeviceManager deviceManager;
    /**
     * Defaults to true. In this file it is only stored and returned; RepackageTask delivers its
     * result without consulting it.
     */
    private static Boolean postResponseFlag = true;
    /**
     * Single worker thread, so repackaging tasks run one at a time, in submission order, off the
     * caller's thread.
     */
    private static final ExecutorService responseExecutor = Executors.newFixedThreadPool(1);

    static {
        supportedDeviceTypes = new ArrayList();
        supportedDeviceTypes.add(DeviceType.MOBY8500);
        supportedDeviceTypes.add(DeviceType.MOBY5500);
        supportedDeviceTypes.add(DeviceType.RP450c);
        supportedDeviceTypes.add(DeviceType.MOBY6500);
        supportedDeviceTypes.add(DeviceType.MOBY3000);
        supportedDeviceTypes.add(DeviceType.RP750x);
        supportedDeviceTypes.add(DeviceType.RP45BT);
        supportedDeviceTypes.add(DeviceType.RP45USB);
        supportedDeviceTypes.add(DeviceType.RP350x);
        supportedDeviceTypes.add(DeviceType.MOBY9500);
    }

    /**
     * Check if API response is posted on UI thread. Default value is TRUE.
     * <br>
     * @return The flag
     */
    public static Boolean postResponseOnUIThread() {
        return postResponseFlag;
    }

    /**
     * Configure the API to have its responses posted on the UI thread instead of a separated thread.
     * <br>
     * @param yesOrNo True if the responses shall be posted on UI thread
     */
    public static void setPostResponseOnUIThread(@NonNull Boolean yesOrNo) {
        postResponseFlag = yesOrNo;
    }

    /**
     * A list of DeviceType supported by the API.
     * <br>
     * @return The supported devices.
     */
    @NonNull
    public static List<DeviceType> getSupportedDevices() {
        return supportedDeviceTypes;
    }

    /**
     * @deprecated
     * @param preferredTypes @{@link List<DeviceType>}
     * @return A device manager to discover an device in the list. Will return null if the list is empty.
     */
    @Deprecated
    @Nullable
    public static DeviceManager getDeviceManager(@RequiresPermission @NonNull List<DeviceType> preferredTypes) {
        // A null or empty list yields null here, whereas the newer factory methods throw
        // IllegalArgumentException for the same input.
        return (preferredTypes == null || preferredTypes.size() == 0) ? null : new AJAutoDetectDeviceManager(preferredTypes);
    }

    /**
     * A device manager to intercept AudioJack devices.
     * <br>
     * @param preferredTypes @{@link List<DeviceType>}
     * @return A device manager to discover an device in the list.
     * @throws IllegalArgumentException if the list is null, has no preferred type, or contains a type
     *                                  that does not support Audiojack.
     */
    @Nullable
    public static DeviceManager getAudioJackDeviceManager(@RequiresPermission @NonNull List<DeviceType> preferredTypes) {
        // PreferredTypes cannot be empty
        // PreferredTypes cannot contain any type that does not support Audiojack
        if (preferredTypes != null && preferredTypes.size() != 0) {
            // The manager is built before validating because the transport check is a method of
            // the manager itself.
            AJAutoDetectDeviceManager deviceManager = new AJAutoDetectDeviceManager(preferredTypes);
            if (deviceManager.isCommunicationTypeSupportedByPreferredDevices()) {
                return deviceManager;
            }
            else {
                throw new IllegalArgumentException("Preferred types contain a type that does not support Audiojack");
            }
        }
        else {
            throw new IllegalArgumentException("Preferred types cannot be empty");
        }
    }

    /**
     * A device manager to intercept USB devices.
     * <br>
     * @param preferredTypes @{@link List<DeviceType>}
     * @return A device manager to discover an device in the list.
     * @throws IllegalArgumentException if the list is null, has no preferred type, or contains a type
     *                                  that does not support USB.
     */
    @Nullable
    public static DeviceManager getUSBDeviceManager(@RequiresPermission @NonNull List<DeviceType> preferredTypes) {
        // PreferredTypes cannot be empty
        // PreferredTypes cannot contain any type that does not support USB
        if (preferredTypes != null && preferredTypes.size() != 0) {
            // Same rule as the AudioJack factory: build first, then reject lists with any type
            // lacking USB support.
            USBAutoDetectDeviceManager deviceManager = new USBAutoDetectDeviceManager(preferredTypes);

            if (deviceManager.isCommunicationTypeSupportedByPreferredDevices()) {
                return deviceManager;
            }
            else {
                throw new IllegalArgumentException("Preferred types contain a type that does not support USB");
            }
        }
        else {
            throw new IllegalArgumentException("Preferred types cannot be empty");
        }
    }

    /**
     * A device manager to intercept USB devices.
     * <br>
     * @param preferredTypes @{@link List<DeviceType>}
     * @param millisecond    A time to wait before the communication is established.
     * @return A device manager to discover an device in the list.
     * @throws IllegalArgumentException if the list is null, has no preferred type, or contains a type
     *                                  that does not support USB.
     */
    @Nullable
    public static DeviceManager getUSBDeviceManager(@RequiresPermission @NonNull List<DeviceType> preferredTypes, int millisecond) {
        // PreferredTypes cannot be empty
        // PreferredTypes cannot contain any type that does not support USB
        if (preferredTypes != null && preferredTypes.size() != 0) {
            // Identical to the one-argument overload except for the wait passed to the manager.
            USBAutoDetectDeviceManager deviceManager = new USBAutoDetectDeviceManager(preferredTypes, millisecond);
            if (deviceManager.isCommunicationTypeSupportedByPreferredDevices()) {
                return deviceManager;
            }
            else {
                throw new IllegalArgumentException("Preferred types contain a type that does not support USB");
            }
        }
        else {
            throw new IllegalArgumentException("Preferred types cannot be empty");
        }
    }

    public static void setUSBDiscoveryNameType(@NonNull boolean caseSensitive) {
        // Process-wide setting held by CommunicationManagerBase, not tied to any single manager
        // instance.
        CommunicationManagerBase.setUSBDiscoveryNameType(caseSensitive);
    }

    /**
     * Enable or disable production mode.
     * <br>
     * Note that by enabling the production mode, all the debugging and logging features of the API will be disabled.
     *
     * @param yesOrNo True to turn OFF debugging and logging.
     */
    public static void setProductionMode(@NonNull Boolean yesOrNo) {
        LogUtils.setProductionMode(yesOrNo);
    }

    /**
     * Enable debug logging
     * @param yesOrNo  Debug logging - On or Off
     *                 <br>
     * 					            Bluetooth log is enabled at the same time.
     */
    public static void enableDebugLogging(@NonNull Boolean yesOrNo) {
        // Both switches take the same value, so API logging and Bluetooth logging are always on or
        // off together.
        LogUtils.enableLogging(yesOrNo);
        BluetoothLog.setBluetoothLog(yesOrNo);
    }

    public static void setCustomLogger(@Nullable LoggerInterface logger) {
        LogUtils.setLogger(logger);
    }

    /**
     * Get the current API version.
     * <br>
     * @return The current API Version.
     */
    @NonNull
    public static String getApiVersion() {
        // Hard-coded, and written to the log on every instance getDeviceManager call.
        return "2.6.1.6";
    }

    /**
     * Get a list of the sub-file information in a .uns file.
     *
     * @param unsFilePath    Path to the .uns file.
     * @return A list of sub-file information in the UNS file. Return an empty list if the sub-file count cannot be read.
     */
    public static List<FileVersionInfo> getUnsFileVersionInfo(@NonNull String unsFilePath) {

        int count;
        List<FileVersionInfo> fileVersionsInfo;
        FileVersionInfo fileVersionInfo;
        String verString;
        unsUtil lante_unsUtil = new unsUtil();

        // A negative count from unsUtil is clamped to 0, giving an empty list instead of an
        // exception.
        count = lante_unsUtil.unsUtil_GetSubFileCount(unsFilePath);
        count = count < 0 ? 0 : count;

        fileVersionsInfo = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            verString = lante_unsUtil.unsUtil_GetSubFileVersionInfo(unsFilePath, i);
            fileVersionInfo = FileVersionInfo.newInstance(verString);
            // Entries that FileVersionInfo.newInstance returns as null are dropped. The list can
            // then be shorter than count, and list positions no longer equal sub-file indices.
            if (fileVersionInfo != null) {
                fileVersionsInfo.add(fileVersionInfo);
            }
        }
        return fileVersionsInfo;
    }

    public static boolean isValidUnsFile(@NonNull String unsFilePath) {

        unsUtil lante_unsUtil = new unsUtil();
        // Only a result of 0 counts as valid; any other code means invalid.
        return 0 == Integer.valueOf(lante_unsUtil.unsUtil_CheckValid(unsFilePath));
    }

    /**
     * Compares the package against a ReaderVersionInfo. Work runs on responseExecutor, and
     * handler.onResponse is called on that worker thread.
     */
    public static void repackageUnsFile(@NonNull String fromFilePath,
                                        @NonNull String toFilePath,
                                        @NonNull ReaderVersionInfo readerVersionInfo,
                                        @NonNull final DeviceResponseHandler responseHandler) {

        final Runnable repackageUNSFileTask = new RepackageTask(fromFilePath, toFilePath, readerVersionInfo, null, responseHandler);
        responseExecutor.execute(repackageUNSFileTask);
    }


    /**
     * The public entry points set exactly one of readerVersionInfo or deviceInfoJSON. If both were
     * null, every sub-file would count as already present, and the result would be
     * RepackageUNSIdenticalUNSFile.
     */
    private static class RepackageTask implements Runnable {

        final String fromFilePath;
        final String toFilePath;
        ReaderVersionInfo readerVersionInfo;
        String deviceInfoJSON;
        DeviceResponseHandler handler;
        RepackageUnsFileCallback callback;

        public RepackageTask(String fromFilePath, String toFilePath,
                             ReaderVersionInfo readerVersionInfo,
                             String deviceInfoJSON,
                             DeviceResponseHandler responseHandler) {
            this.fromFilePath = fromFilePath;
            this.toFilePath = toFilePath;
            this.readerVersionInfo = readerVersionInfo;
            this.deviceInfoJSON = deviceInfoJSON;
            this.handler = responseHandler;
        }

        @Override
        public void run() {

            // The map is built completely before delivery, so the listener sees a single final
            // result.
            final Map responseMap = buildRepackagedResponse();
            sendResponse(responseMap);
        }

        protected Map buildRepackagedResponse() {

            Map<Parameter, Object> response = new EnumMap<>(Parameter.class);

            // A null path is reported through the response map rather than thrown, because this
            // runs on the executor thread.
            if (fromFilePath == null || toFilePath == null) {

                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.RepackageUNSInvalidFilePath);
                return response;
            }

            // Opaque unsUtil handle holding the chosen sub-file indices. 0 means nothing selected
            // yet, and it still being 0 after the loop means no delta.
            long ruleIndexSet = 0;
            try {
                FileInputStream inputStream = new FileInputStream(fromFilePath);
                int fileSize = inputStream.available();
                byte[] unsFileContent = new byte[fileSize];

                // The whole file is read into memory in one call. A short read aborts with
                // RepackageUNSFailed instead of working on partial content.
                int readSize = inputStream.read(unsFileContent);
                inputStream.close();

                if (readSize != fileSize) {
                    LogUtils.write("REPACKAGE_UNS", "File from filePath::" + fromFilePath + " was not completely read!");
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RepackageUNSFailed);
                    return response;
                }

                int count;
                FileVersionInfo fileVersionInfo;
                String verString;
                unsUtil lante_unsUtil = new unsUtil();

                // Count and versions come from the in-memory copy, so every later unsUtil call
                // parses the same bytes.
                count = lante_unsUtil.unsUtil_GetSubFileCount(unsFileContent, fileSize);
                int flag;
                for (int i = 0; i < count; i++) {
                    verString = lante_unsUtil.unsUtil_GetSubFileVersionInfo(unsFileContent, fileSize, i);
                    fileVersionInfo = FileVersionInfo.newInstance(verString);

                    // A sub-file whose version cannot be parsed is treated as not loaded and is
                    // included.
                    if (fileVersionInfo == null) {
                        ruleIndexSet = lante_unsUtil.unsUtil_UNSFileRuleIndexSetAdd(ruleIndexSet, i);
                        continue;
                    }

                    // flag 1 means the reader already has this version, so skip it; flag 0 means
                    // include it. readerVersionInfo takes precedence over deviceInfoJSON.
                    if (readerVersionInfo != null) {
                        flag = matchesReaderVersion(fileVersionInfo, readerVersionInfo) ? 1 : 0;
                    }
                    else if (deviceInfoJSON != null) {
                        flag = isIncludedInDeviceInfo(fileVersionInfo, deviceInfoJSON) ? 1 : 0;
                    }
                    else {
                        flag = 1;
                    }

                    // only sub-files that differ from the reader's are added
                    if (flag == 0) {

                        if (readerVersionInfo != null) {
                            // Reader-version matching keys on fileType only, while JSON matching
                            // also uses subPlatform, so each log line shows the key that was used.
                            LogUtils.write("REPACKAGE_UNS", "Added file type::" + fileVersionInfo.fileType.trim());
                        }
                        else {
                            LogUtils.write("REPACKAGE_UNS", "Added file type::" + fileVersionInfo.subPlatform.trim() + "-" + fileVersionInfo.fileType.trim());
                        }
                        // The add call returns the updated handle, so the result must be
                        // reassigned. The first add starts from 0.
                        ruleIndexSet = lante_unsUtil.unsUtil_UNSFileRuleIndexSetAdd(ruleIndexSet, i);
                    }
                }

                // Example: three sub-files that all match the reader leave the handle at 0. This
                // reports IdenticalUNSFile instead of writing an empty package.
                if (ruleIndexSet == 0) {
                    LogUtils.write("REPACKAGE_UNS", "No delta detected");
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RepackageUNSIdenticalUNSFile);
                    return response;
                }

                // Two-pass call. With a null buffer and size 0 it only returns the required size;
                // the second call below fills a buffer of exactly that size.
                int repackagedFileSize = lante_unsUtil.unsUtil_CreateNewUNSFileFromOtherOne(unsFileContent, fileSize, null, 0, ruleIndexSet);

                if (repackagedFileSize < 0) {
                    LogUtils.write("REPACKAGE_UNS", "Invalid repackaged file size");
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RepackageUNSFailed);
                    return response;
                }

                byte[] unsRepackagedFileContent = new byte[repackagedFileSize];
                lante_unsUtil.unsUtil_CreateNewUNSFileFromOtherOne(unsFileContent, fileSize, unsRepackagedFileContent, repackagedFileSize, ruleIndexSet);
                // Released only after the second pass, which still needs the handle.
                lante_unsUtil.unsUtil_UNSFileRuleIndexSetRelease(ruleIndexSet);

                File toOutputFile = new File(toFilePath);
                // An existing target is overwritten: createNewFile leaves it in place, and
                // FileOutputStream truncates it on open.
                toOutputFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(toOutputFile);
                outputStream.write(unsRepackagedFileContent, 0, repackagedFileSize);
                outputStream.close();

                response.put(Parameter.ResponseCode, ResponseCode.Success);
                // Re-reads the written file only for this log line; it does not affect the
                // response.
                Integer fileCount = lante_unsUtil.unsUtil_GetSubFileCount(toFilePath);
                LogUtils.write("REPACKAGE_UNS", String.format("Repackage Success, sub-file count: %d", fileCount));
            }
            catch (IOException e) {
                e.printStackTrace();
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.RepackageUNSFailed);
                LogUtils.write("REPACKAGE_UNS", e.toString());
            }

            return response;
        }

        /**
         * With a callback, the map is reduced to a boolean; otherwise the handler receives the
         * full map. The reference is cleared after delivery, so a task reports at most once.
         */
        protected void sendResponse(final Map responseData) {

            if (callback != null) {
                if (responseData.get(Parameter.ResponseCode) == ResponseCode.Success) {
                    callback.done(true);
                }
                else {
                    callback.done(false);
                }

                callback = null;
            }
            else {
                handler.onResponse(responseData);
                handler = null;
            }
        }
    }


    /**
     * True only when compareWith returns 0, meaning the reader holds this exact version. BOOT,
     * CTRL and USER use dedicated getters, and USER compares against the first user file version
     * only. Any other type is looked up by trimmed fileType among the parameter file versions, and
     * the first hit decides. An unknown type returns false, so that sub-file is included.
     */
    private static boolean matchesReaderVersion(FileVersionInfo fileVersionInfo, ReaderVersionInfo readerVersionInfo) {

        int fileCompareResult = -1;
        final String fileType = fileVersionInfo.fileType.trim();
        switch (fileType) {
            case "BOOT":
                fileCompareResult = fileVersionInfo.compareWith(readerVersionInfo.getBootFileVersion());
                return fileCompareResult == 0;
            case "CTRL":
                fileCompareResult = fileVersionInfo.compareWith(readerVersionInfo.getControlFileVersion());
                return fileCompareResult == 0;
            case "USER":
                fileCompareResult = fileVersionInfo.compareWith(readerVersionInfo.getUserFileVersions().get(0));
                return fileCompareResult == 0;
            default:
                List<FileVersionInfo> parameterFileVersions = readerVersionInfo.getParameterFileVersions();
                // A reader without parameter files holds none of them.
                if (parameterFileVersions == null) return false;
                for (FileVersionInfo v : parameterFileVersions) {
                    if (v.fileType.trim().equals(fileType)) {
                        fileCompareResult = fileVersionInfo.compareWith(v);
                        return fileCompareResult == 0;
                    }
                }
                return false;
        }
    }

    /**
     * Returning true means the sub-file is already on the device and is left out; false means it
     * goes into the package.
     */
    private static boolean isIncludedInDeviceInfo(FileVersionInfo fileVersionInfo, String deviceInfoJSON) {

        final String subPlatform = fileVersionInfo.subPlatform.trim();
        final String fileType = fileVersionInfo.fileType.trim();

        // matches() tests the whole string, so only a fileType of exactly "CRT" is always skipped.
        if (fileType.matches("CRT")) {
            return true;
        }

        final String verFlag = fileVersionInfo.verFlag.trim();
        final String version = fileVersionInfo.version.trim();
        final String dependVer = fileVersionInfo.dependVer.trim();
        String matchString = "";

        // Example: version 1.2, dependVer 3, verFlag A gives "1.2-3-A" for CTRL or USER, and
        // "1.2-A" for other types.
        if (fileType.equalsIgnoreCase("CTRL") || fileType.equalsIgnoreCase("USER")) {
            matchString = String.format("%s-%s-%s", version, dependVer, verFlag);
        }
        else {
            matchString = String.format("%s-%s", version, verFlag);
        }

        LogUtils.write("REPACKAGE_UNS", "UNS file::" + String.format("%s-%s-%s-%s-%s", subPlatform, fileType, version, dependVer, verFlag));

        try {
            JSONObject deviceInfo = new JSONObject(deviceInfoJSON);
            JSONObject versions = deviceInfo.getJSONObject("versions");

            // check if the sub-file versions has been loaded to device
            if (versions.has(fileType.toLowerCase())) {
                // Looked up under the lowercased fileType, e.g. "ctrl". Both subPlatform and
                // matchString must appear as substrings of the stored value.
                if (versions.getString(fileType.toLowerCase()).contains(subPlatform) &&
                        versions.getString(fileType.toLowerCase()).contains(matchString)) {
                    LogUtils.write("REPACKAGE_UNS", "Reader already loaded with the same file, skip.");
                    return true;
                }
            }

            // check if the sub-file versions (copro) has been loaded to device
            JSONObject versionsCopro = deviceInfo.getJSONObject("versions (copro)");

            if (versionsCopro.has(fileType.toLowerCase())) {
                if (versionsCopro.getString(fileType.toLowerCase()).contains(subPlatform) &&
                        versionsCopro.getString(fileType.toLowerCase()).contains(matchString)) {
                    LogUtils.write("REPACKAGE_UNS", "Reader already loaded with the same file, skip.");
                    return true;
                }
            }
        }
        catch (JSONException e) {
            // Malformed or incomplete JSON counts as not loaded, so the sub-file is sent.
            LogUtils.write("REPACKAGE_UNS", e.toString());
            return false;
        }

        // By default, we need that sub file to be sent to the device
        LogUtils.write("REPACKAGE_UNS", "Need to be included in repackaged UNS file.");
        return false;
    }

    /**
     * Same task as the ReaderVersionInfo overload, but decides from a device info JSON containing
     * "versions" and "versions (copro)" objects.
     */
    public static void repackageUnsFile(@NonNull String fromFilePath,
                                        @NonNull String toFilePath,
                                        @NonNull String deviceInfoJSON,
                                        @NonNull final DeviceResponseHandler responseHandler) {

        final Runnable repackageUNSFileTask = new RepackageTask(fromFilePath, toFilePath, null, deviceInfoJSON, responseHandler);
        responseExecutor.execute(repackageUNSFileTask);
    }

    /* Instance methods*/

    /**
     * @param deviceType @{@link DeviceType}
     * @return A device manager for any device of type deviceType
     */
    @Nullable
    public DeviceManager getDeviceManager(@RequiresPermission @NonNull DeviceType deviceType) {

        LogUtils.write(getClass().getSimpleName(), "API version::" + RoamReaderUnifiedAPI.getApiVersion());

        // The cached manager is reused only when it reports the same type; otherwise it is
        // replaced and the old one is dropped.
        if (deviceManager != null && deviceManager.getType() == deviceType) {
            return deviceManager;
        }

        switch (deviceType) {
            case RP750x:
                deviceManager = new RP750XDeviceManager();
                break;
            case RP350x:
                deviceManager = new RP350XDeviceManager();
                break;
            case RP450c:
                deviceManager = new RP450cDeviceManager();
                break;
            case RP45BT:
                deviceManager = new RP45BTDeviceManager();
                break;
            case RP45USB:
                deviceManager = new RP45USBDeviceManager();
                break;
            case MOBY3000:
                deviceManager = new MOBY3000DeviceManager();
                break;
            case MOBY5500:
                deviceManager = new MOBY5500DeviceManager();
                break;
            case MOBY6500:
                deviceManager = new MOBY6500DeviceManager();
                break;
            case MOBY8500:
                deviceManager = new MOBY8500DeviceManager();
                break;
            case MOBY9500:
                deviceManager = new MOBY9500DeviceManager();
                break;
            case G4x:
                deviceManager = new G4XDeviceManager();
                break;
            default:
                // An unhandled type also clears the cache, so the previous manager is forgotten.
                deviceManager = null;
                break;
        }

        // There is no assurance if we are returning the same device as requested.
        // The caller must check if the new device is actually of the type requested
        return deviceManager;
    }

    public DeviceManager getDeviceManager(DeviceType deviceType, @NonNull BaseCommunicationManager connect) {

        // Reuse requires the same type and the very same connection instance (reference equality).
        if (deviceManager != null && deviceManager.getType() == deviceType && deviceManager.getConfigurationManager() == connect) {
            return deviceManager;
        }

        switch (deviceType) {
            case RP750x:
                deviceManager = new RP750XDeviceManager(connect);
                break;
            case RP350x:
                deviceManager = new RP350XDeviceManager(connect);
                break;
            case RP450c:
                deviceManager = new RP450cDeviceManager(connect);
                break;
            case RP45BT:
                deviceManager = new RP45BTDeviceManager(connect);
                break;
            case RP45USB:
                deviceManager = new RP45USBDeviceManager(connect);
                break;
            case MOBY3000:
                deviceManager = new MOBY3000DeviceManager(connect);
                break;
            case MOBY5500:
                deviceManager = new MOBY5500DeviceManager(connect);
                break;
            case MOBY6500:
                deviceManager = new MOBY6500DeviceManager(connect);
                break;
            case MOBY8500:
                deviceManager = new MOBY8500DeviceManager(connect);
                break;
            case MOBY9500:
                deviceManager = new MOBY9500DeviceManager(connect);
                break;
            case G4x:
                deviceManager = new G4XDeviceManager(connect);
                break;
            default:
                deviceManager = null;
                break;
        }

        // There is no assurance if we are returning the same device as requested.
        // The caller must check if the new device is actually of the type requested
        return deviceManager;
    }

    public void startLogCapture(@NonNull final String readerLogFilePath, @NonNull final LogCaptureCallback callback) {

        // In production mode, or with no manager yet, the callback gets false without any device
        // call.
        if (!LogUtils.isProductionMode()) {

            // File logging is enabled and its path set before the manager check, so it stays
            // enabled even when the callback below reports false.
            LogUtils.enableWritingLogsToFile(true);
            LogUtils.setLoggingFilePath(readerLogFilePath);

            DeviceResponseHandler handler = new DeviceResponseHandler() {

                @Override
                public void onProgress(ProgressMessage message, String additionalMessage) {
                    // do nothing
                }

                @Override
                public void onResponse(Map info) {

                    // Any code other than Success, including a missing one, reports false.
                    if ((ResponseCode) info.get(Parameter.ResponseCode) == ResponseCode.Success) {
                        callback.done(true);
                    }
                    else {
                        callback.done(false);
                    }
                }
            };

            if (deviceManager != null) {
                deviceManager.getConfigurationManager().startLogRecord(false, handler);
            }
            else {
                callback.done(false);
            }
        }
        else {
            callback.done(false);
        }
    }

    /**
     * Chain: stopLogRecord, then StopLogCaptureHandler, then retrieveLog, then RetrieveLogHandler.
     * File logging is switched off first, even when there is no manager.
     */
    public void stopLogCapture(@NonNull final LogCaptureCallback callback) {

        LogUtils.enableWritingLogsToFile(false);

        DeviceResponseHandler handler = new StopLogCaptureHandler(this, callback);

        if (deviceManager != null) {
            deviceManager.getConfigurationManager().stopLogRecord(handler);
        }
        else {
            callback.done(false);
        }
    }
}
