/*
 * Checks that the debug level, set through CommunicationManagerBase's log control, decides whether
 * Logger writes files into the chosen output directory. It also checks that LogFile stores each
 * line with its key.
 */
package com.landicorp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void debugLevelBitsGateTheFiles() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "debug");
		ICommDebug ctrl = CommunicationManagerBase.getLogCtrl();
		assertTrue(ctrl.setDebugOutputDir(dir.getPath()));

		// At level 0 nothing is written, so the file is never created.
		ctrl.setDebugLevel(0);
		Logger.shareInstance().writeLog("I-Test.txt", "off");
		assertFalse(new File(dir, "I-Test.txt").exists());

		// With bits 1 and 4 set, both the text log and the PCM file are written.
		ctrl.setDebugLevel(1 | 4);
		Logger.shareInstance().writeLog("I-Test.txt", "on");
		Logger.shareInstance().writeLog("Record.pcm", new short[] {1, -2});
		String text = new String(Files.readAllBytes(new File(dir, "I-Test.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.endsWith("] : on\r\n"));
		// Shorts are written low byte first: 1 gives 01 00 and -2 gives FE FF.
		assertArrayEquals(new byte[] {1, 0, (byte) 0xFE, (byte) 0xFF},
				Files.readAllBytes(new File(dir, "Record.pcm").toPath()));
	}

	@Test
	public void logFileKeepsKeyedLines() {
		LogFile.writeLog("Reader", "opened");
		// The line is written to StringLog.txt as "[key] : text" followed by CRLF, and read back
		// from there. The equality also requires the file to hold nothing written earlier.
		assertEquals("[Reader] : opened\r\n",
				new String(LogFile.readLog("StringLog.txt"), StandardCharsets.UTF_8));
	}
}
