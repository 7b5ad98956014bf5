/*
 * Runs the static UNS file calls of RoamReaderUnifiedAPI on images built in memory by UnsFiles.
 * The tests read the version records of each sub-file, check a file's validity, and repackage a
 * file against what a reader reports, either as a ReaderVersionInfo or as device-info JSON. Files
 * go to a temporary folder. Repackaging writes to one fixed output path and reports through a
 * shared Responses handler, whose responses the tests take in call order.
 */
package com.valnetia.roamreaderunifiedapi;

import static com.valnetia.roamreaderunifiedapi.UnsFiles.image;
import static com.valnetia.roamreaderunifiedapi.UnsFiles.record;
import static com.valnetia.roamreaderunifiedapi.UnsFiles.subFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The UNS file calls of RoamReaderUnifiedAPI on files built from bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class UnsFileEndToEndTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Three sub-files for one model; the PAR one has an empty fourth field, which the version
     * records below keep as "".
     */
    private final byte[] ctrl = subFile("RP450C", "CTRL", "1.2", "3", "A");
    private final byte[] user = subFile("RP450C", "USER", "2.0", "1", "B");
    private final byte[] par = subFile("RP450C", "PAR", "4.1", "", "C");
    /**
     * Shared by every repackage call in a test, so each call's response must be taken before the
     * next one is checked.
     */
    private final ReaderSession.Responses responses = new ReaderSession.Responses();

    private String file(byte[] data) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    private String output() {
        // The same path on every call, so each repackage overwrites the previous output.
        return new File(folder.getRoot(), "out.uns").getPath();
    }

    @Test
    public void versionInfoAndValidityOfAFile() throws Exception {
        String path = file(image(ctrl, user, par));
        List<FileVersionInfo> versions = RoamReaderUnifiedAPI.getUnsFileVersionInfo(path);
        // One record per sub-file, in the order the sub-files sit in the image.
        assertEquals(Arrays.asList(FileVersionInfo.newInstance(record("RP450C", "CTRL", "1.2", "3", "A")),
                FileVersionInfo.newInstance(record("RP450C", "USER", "2.0", "1", "B")),
                FileVersionInfo.newInstance(record("RP450C", "PAR", "4.1", "", "C"))), versions);
        assertEquals("USER", versions.get(1).fileType);
        assertTrue(RoamReaderUnifiedAPI.isValidUnsFile(path));

        byte[] damaged = image(ctrl, user, par);
        // Flipping the lowest bit of the last byte is enough to make the file invalid.
        damaged[damaged.length - 1] ^= 1;
        assertFalse(RoamReaderUnifiedAPI.isValidUnsFile(file(damaged)));
        String missing = new File(folder.getRoot(), "missing.uns").getPath();
        assertFalse(RoamReaderUnifiedAPI.isValidUnsFile(missing));
        // A missing file gives false and an empty list rather than an exception.
        assertEquals(Collections.emptyList(), RoamReaderUnifiedAPI.getUnsFileVersionInfo(missing));
    }

    @Test
    public void repackagingAgainstTheReaderVersionsKeepsWhatTheReaderLacks() throws Exception {
        String from = file(image(ctrl, user, par));
        // This builder is reused: only the user versions change between the two calls.
        ReaderVersionInfo.Builder reader = new ReaderVersionInfo.Builder("RP450C")
                .controlFileVersion(record("RP450C", "CTRL", "1.2", "3", "A"))
                .parameterFileVersions(Collections.singletonList(record("RP450C", "PAR", "4.1", "", "C")));

        RoamReaderUnifiedAPI.repackageUnsFile(from, output(),
                reader.userFileVersions(Collections.singletonList(record("RP450C", "USER", "1.9", "1", "B"))).build(), responses);
        assertEquals(ResponseCode.Success, responses.next().get(Parameter.ResponseCode));
        // Only USER differs (reader 1.9, file 2.0), so the output is exactly the image of that one
        // sub-file.
        assertArrayEquals(image(user), Files.readAllBytes(new File(output()).toPath()));

        RoamReaderUnifiedAPI.repackageUnsFile(from, output(),
                reader.userFileVersions(Collections.singletonList(record("RP450C", "USER", "2.0", "1", "B"))).build(), responses);
        // With every sub-file matching the reader, nothing is left to write and the call reports
        // an error.
        assertError(ErrorCode.RepackageUNSIdenticalUNSFile, responses.next());

        // A reader that lists no parameter files needs the file's.
        RoamReaderUnifiedAPI.repackageUnsFile(from, output(), new ReaderVersionInfo.Builder("RP450C")
                .controlFileVersion(record("RP450C", "CTRL", "1.2", "3", "A"))
                .userFileVersions(Collections.singletonList(record("RP450C", "USER", "2.0", "1", "B"))).build(), responses);
        // Taken only to keep the queue in step; the check is on the output bytes.
        responses.next();
        assertArrayEquals(image(par), Files.readAllBytes(new File(output()).toPath()));
    }

    @Test
    public void repackagingAgainstDeviceInfoKeepsWhatNeitherProcessorHolds() throws Exception {
        byte[] crt = subFile("RP450C", "CRT", "1.0", "", "A");
        String from = file(image(ctrl, user, crt, par));
        String userLoaded = "\"user\":\"RP450C-USER-2.0-1-B\"";
        // %s is filled with the user entry. The PAR entry under "versions (copro)" has no part for
        // the empty fourth field, yet PAR is still treated as loaded.
        String deviceInfo = "{\"versions\":{\"ctrl\":\"RP450C-CTRL-1.2-3-A\",%s},\"versions (copro)\":{\"par\":\"RP450C-PAR-4.1-C\"}}";

        RoamReaderUnifiedAPI.repackageUnsFile(from, output(),
                String.format(deviceInfo, "\"user\":\"RP450C-USER-1.9-1-B\""), responses);
        assertEquals(ResponseCode.Success, responses.next().get(Parameter.ResponseCode));
        // The output holds only the USER sub-file, whose version differs; the CRT sub-file is not
        // in it.
        assertArrayEquals(image(user), Files.readAllBytes(new File(output()).toPath()));

        RoamReaderUnifiedAPI.repackageUnsFile(from, output(), String.format(deviceInfo, userLoaded), responses);
        assertError(ErrorCode.RepackageUNSIdenticalUNSFile, responses.next());
    }

    @Test
    public void repackagingAFileThatCannotBeReadFails() throws Exception {
        String missing = new File(folder.getRoot(), "missing.uns").getPath();
        // A path that can't be read fails with RepackageUNSFailed, while a null path is rejected
        // with RepackageUNSInvalidFilePath.
        RoamReaderUnifiedAPI.repackageUnsFile(missing, output(), "{}", responses);
        assertError(ErrorCode.RepackageUNSFailed, responses.next());
        RoamReaderUnifiedAPI.repackageUnsFile(null, output(), "{}", responses);
        assertError(ErrorCode.RepackageUNSInvalidFilePath, responses.next());
    }

    /**
     * Checks only the response code and the error code, ignoring other entries.
     */
    private static void assertError(ErrorCode expected, Map response) {
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(expected, response.get(Parameter.ErrorCode));
    }
}
