package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
    private boolean mOpenState = false;
    private boolean needWaitDataTimeout = true;
    private int downloadVendor = 0;
    private List<Byte> dataArray = new ArrayList<Byte>();
    private ConditionVariable mDownLoadCondition = null;
    private byte[] downloadRcvData = new byte[512];
    private int downloadRcvLen = 0;
    private boolean downloadFlag = false;
    private boolean downloadSendFramFlag = false;
    private DownloadCallback dlCallback = null;
    private DownloadCallback dlCallback_temp = null;
    private int AllFileTotalFrame = 0;
    private int currentDownloadFrame = 0;
    private boolean isUnsFileDownload = false;
    private byte[] downloadFinishData = { 0x60, 0x55, 0x55, 0x55, 0x55 };

    private enum DownLoadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	/**
	 * Resets every download field to its idle value before reporting, so the callback runs on its
	 * own thread after the state is already DOWNLOAD_END.
	 */
	private void finishDownloadWithError(final int errorCode) {
		dataArray.clear();
		downloadFlag = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		needWaitDataTimeout = true;
		mDownloadState = DownLoadState.DOWNLOAD_END;
		new Thread() {
			public void run() {
				if (dlCallback != null) {
					dlCallback.onDownloadError(errorCode);
				}
			}
		}.start();
	}

	/**
	 * Sends rawFileData either as a UNS container holding several files or as one file of the type
	 * named in its header. Each step sends a frame, waits for mDownloadState to change, and stops
	 * on anything but DOWNLOAD_SEND_OK. Every exit resets dataArray, the flags and downloadRcvLen.
	 * Reported errors and completion reach the callback on a new thread.
	 */
	private void downLoad_old(final byte[] rawFileData,
			final DownloadCallback dlCB) {
		int ret = 0;
		int type = -1;
		int fileNum = 0;
		int i = 0;

		// dlCallback is assigned only after the open check, so the not-open error is reported
		// through dlCallback_temp.
		dlCallback_temp = dlCB;

		if (false == mOpenState) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + " Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
                        dlCallback_temp.onDownloadError(-6);
                    }
				}
			}.start();
			return ;
		}
		
		//start download work
		dlCallback = dlCB;
		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		// Clears the receive buffer so nothing from an earlier exchange remains.
		for (int i2 = 0; i2 < downloadRcvData.length; i2++) {
			downloadRcvData[i2] = 0x00;
		}

		int size = rawFileData.length;
		byte[] fileTypeData = new byte[16];
		if (downloadVendor == 0) {
			// The first 16 bytes are the type header, so shorter input fails with -1.
			if (size < 16) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
						+ "file too short, size=" + size);
				finishDownloadWithError(-1);
				return;
			}
			for (int i2 = 0; i2 < 16; i2++) {
				fileTypeData[i2] = rawFileData[i2];
			}
			try {
				String fileTypeString = new String(fileTypeData, new String(
						"UTF-8"));
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString="
						+ fileTypeString);
				if (fileTypeString != null) {
					// The keywords are tested in order and the first hit decides, so a header that
					// holds both "PAR" and "LANDI-UNS" is treated as PARA.
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is PARA file");
						type = 2;
					} else if (fileTypeString.contains("LANDI-UNS")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is UNS file");
						type = 3;
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is PROMPT file");
						type = 7;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is BTFW file");
						type = 8;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog
								.w("BluetoothCommManager", Util.getMethodLine() + "file is GM file");
						type = 9;
					} else {
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
								+ "no surport type");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread() {
							public void run() {
								if (dlCallback != null) {
	                                dlCallback
	                                        .onDownloadError(-1);
	                            }
							}
						}.start();
						return;
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
						+ "download:UnsupportedEncodingException");
			}
		} else if (downloadVendor == 1) {
			// Vendor 1 skips header parsing and always takes the whole-file path below. Any other
			// vendor value leaves type at -1.
			type = 50;
		}

		 if (type == 3) {// uns
			isUnsFileDownload = true;
			// The UNS header needs bytes 16..19 for the CRC and the file count.
			if (size < 20) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
						+ "uns header too short, size=" + size);
				finishDownloadWithError(-13);
				return;
			}
			byte uns_CRC16_low, uns_CRC16_hi;
			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];

			fileNum = 0;
			fileNum = rawFileData[19];
			// The file count is little-endian in bytes 18 (low) and 19 (high). The mask drops the
			// sign extension of byte 19: 0x80 reads as -128, -128*256 = -32768, and & 0xff00 gives
			// 0x8000, so bytes 02 80 give 32770.
			fileNum = fileNum * 256;
			fileNum = fileNum & 0xff00;
			fileNum = fileNum + ((int) rawFileData[18] & 0x00ff);

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rawFileData[16]="
					+ rawFileData[16] + ",rawFileData[17]=" + rawFileData[17]
					+ ",rawFileData[18]=" + rawFileData[18]
					+ ",rawFileData[19]=" + rawFileData[19]);
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "((int)rawFileData[18])&0xff="
							+ (((int) rawFileData[18]) & 0xff));

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "uns_CRC16_hi="
					+ uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);

			// check the CRC over the UNS data after the header CRC bytes
			byte[] unsCrcData = new byte[size - 18];
			for (int j = 18; j < size; j++) {
				unsCrcData[j - 18] = rawFileData[j];
			}

			CRC16 verify_crc16 = new CRC16();

			short cac_uns_CRC16 = verify_crc16.getCrc(unsCrcData);

			byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
			byte cac_uns_CRC16_hi = (byte) (cac_uns_CRC16 >> 8 & 0xff);

			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "cac_uns_CRC16_hi="
							+ (cac_uns_CRC16_hi & 0xff)
							+ ",cac_uns_CRC16_low="
							+ (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16="
							+ (cac_uns_CRC16 & 0xffff));

			if ((cac_uns_CRC16_low != uns_CRC16_low)
					|| (cac_uns_CRC16_hi != uns_CRC16_hi)) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns CRC wrong");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {

					@Override
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(-13);
						}
					}

				}.start();

				return;
			}

			// This first pass over the table only validates entries and counts frames, so a bad
			// entry is reported before the 0x70 frame is sent. The second pass below decodes the
			// same bytes again without checks and relies on this one.
			AllFileTotalFrame = 0;
			currentDownloadFrame = 0;
			for (int k = 0; k < fileNum; k++) {
				// Each table entry is 32 bytes starting at offset 128. Bytes 128..131 hold the
				// file offset and 132..135 the length, both little-endian. Entry k ends at 135 +
				// k*32, so with size 200 entry 2 (ending at 199) fits and entry 3 is rejected.
				if (135 + k * 32 >= size) {
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k
							+ ",file table exceeds data, size=" + size);
					finishDownloadWithError(-13);
					return;
				}
				// file offset
				int fileOffSet = (int) rawFileData[131 + k * 32];
				// Only the top byte keeps its sign, so an offset of 0x80000000 or above comes out
				// negative and the range check below rejects it. For example, bytes 00 10 00 00
				// give 0x1000 = 4096.
				fileOffSet = fileOffSet
						* (256 * 256 * 256)
						+ ((int) rawFileData[130 + k * 32] * (256 * 256) & (int) 0x00ff0000)
						+ ((int) rawFileData[129 + k * 32] * 256 & 0x0000ff00)
						+ ((int) rawFileData[128 + k * 32] & 0x000000ff);

				// file length
				int fileLen = (int) rawFileData[135 + k * 32];
				fileLen = fileLen
						* (256 * 256 * 256)
						+ ((int) rawFileData[134 + k * 32] * (256 * 256) & 0x00ff0000)
						+ ((int) rawFileData[133 + k * 32] * 256 & 0x0000ff00)
						+ ((int) rawFileData[132 + k * 32] & 0x000000ff);

				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k
						+ ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);

				// The upper bound is written as size - fileOffSet so that offset plus length
				// cannot overflow int. fileLen must be at least 16 because the 16 type bytes are
				// read from the start of the entry.
				if (fileOffSet < 0 || fileLen < 16 || fileLen > size - fileOffSet) {
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k
							+ ",file entry out of range, size=" + size);
					finishDownloadWithError(-13);
					return;
				}

				for (int j = 0; j < 16; j++) {
					fileTypeData[j] = rawFileData[j + fileOffSet];
				}

				int fileType = -1;
				try {
					String fileTypeString = new String(fileTypeData,
							new String("UTF-8"));
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k
							+ ",fileTypeString=" + fileTypeString);
					if (fileTypeString != null) {
						// There is no LANDI-UNS branch here, so a nested UNS entry ends the
						// download with -2. As in the outer header check, the first keyword found
						// decides the type.
						if (fileTypeString.contains("CTRL")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is CTRL file");
							fileType = 0;
						} else if (fileTypeString.contains("USER")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is USER file");
							fileType = 1;
						} else if (fileTypeString.contains("PAR")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is PARA file");
							fileType = 2;
							// A PARA entry counts as at most 8192 bytes, so its frame total
							// matches what the second pass sends.
							if (fileLen > 8192) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
										+ "k=" + k + ",PARA file--fileLen="
										+ fileLen + ",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
										+ "k=" + k + ",PARA file--fileLen="
										+ fileLen);
							}
						} else if (fileTypeString.contains("FONT")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is FONT file");
							fileType = 4;
						} else if (fileTypeString.contains("USCFG")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is USCFG file");
							fileType = 5;
						} else if (fileTypeString.contains("DBCFG")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is DBCFG file");
							fileType = 6;
						} else if (fileTypeString.contains("PMPT")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is PROMPT file");
							fileType = 7;
						} else if (fileTypeString.contains("BTFW")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is BTFW file");
							fileType = 8;
						} else if (fileTypeString.contains("GM")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is GM file");
							fileType = 9;
						} else {
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",no surport type--0");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							new Thread() {
								public void run() {
									if (dlCallback != null) {
										dlCallback
												.onDownloadError(-2);
									}
								}
							}.start();
							return;
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i
							+ ",UnsupportedEncodingException--11");
				}

				// calculate total frame (4K per frame)
				int singleFileTotalFrame = (int) ((fileLen + 4 * 1024 - 1) / (4 * 1024));

				AllFileTotalFrame = AllFileTotalFrame + singleFileTotalFrame;

				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k
						+ ",fileLen=" + fileLen + ",singleFileTotalFrame="
						+ singleFileTotalFrame);
			}

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame="
					+ AllFileTotalFrame);
			dataArray.clear();
			byte tmpdata = 0x70;
			dataArray.add(tmpdata);
			// Unlike the header, the frame carries the CRC high byte before the low byte.
			dataArray.add(uns_CRC16_hi);
			dataArray.add(uns_CRC16_low);
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);

			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
						+ "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							// -11 is reported when the link is no longer open at the time the
							// callback runs, and -3 otherwise.
							if (false == mOpenState) {
								dlCallback.onDownloadError(-11);
							} else {
								dlCallback
										.onDownloadError(-3);
							}
						}
					}
				}.start();

				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition block");
			// Waits up to 10 seconds for mDownLoadCondition to be opened, and close() re-arms it
			// so the next block waits again. mDownLoadCondition must be non-null before a download
			// reaches this point. If the wait runs out, mDownloadState keeps its previous value
			// and the checks below decide.
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState="
					+ mDownloadState);
			// Only DOWNLOAD_SEND_OK lets the download go on; any other state resets the fields and
			// returns.
			if (mDownloadState == DownLoadState.DOWNLOAD_SEND_OK) {
				for (i = 0; i < fileNum; i++) {
					// file offset
					int fileOffSet = (int) rawFileData[131 + i * 32];
					fileOffSet = fileOffSet
							* (256 * 256 * 256)
							+ ((int) rawFileData[130 + i * 32] * (256 * 256) & (int) 0x00ff0000)
							+ ((int) rawFileData[129 + i * 32] * 256 & 0x0000ff00)
							+ ((int) rawFileData[128 + i * 32] & 0x000000ff);

					// file length
					int fileLen = (int) rawFileData[135 + i * 32];
					fileLen = fileLen
							* (256 * 256 * 256)
							+ ((int) rawFileData[134 + i * 32] * (256 * 256) & 0x00ff0000)
							+ ((int) rawFileData[133 + i * 32] * 256 & 0x0000ff00)
							+ ((int) rawFileData[132 + i * 32] & 0x000000ff);

					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i
							+ ",fileOffSet=" + fileOffSet + ",fileLen="
							+ fileLen);

					// Copies the whole entry, whose offset and length were checked in the first
					// pass.
					byte[] fileData = new byte[fileLen];
					for (int j = fileOffSet; j < (fileOffSet + fileLen); j++) {
						fileData[j - fileOffSet] = rawFileData[j];
					}

					for (int j = 0; j < 16; j++) {
						fileTypeData[j] = fileData[j];
					}

					int fileType = -1;
					try {
						String fileTypeString = new String(fileTypeData,
								new String("UTF-8"));
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i
								+ ",fileTypeString=" + fileTypeString);
						if (fileTypeString != null) {
							if (fileTypeString.contains("CTRL")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is CTRL file");
								fileType = 0;
							} else if (fileTypeString.contains("USER")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is USER file");
								fileType = 1;
							} else if (fileTypeString.contains("PAR")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is PARA file");
								fileType = 2;
								if (fileLen > 8192) {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
											+ "i=" + i + ",PARA file--fileLen="
											+ fileLen + ",set it to 8192");
									fileLen = 8192;
								} else {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
											+ "i=" + i + ",PARA file--fileLen="
											+ fileLen);
								}
							} else if (fileTypeString.contains("FONT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is FONT file");
								fileType = 4;
							} else if (fileTypeString.contains("USCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is USCFG file");
								fileType = 5;
							} else if (fileTypeString.contains("DBCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is DBCFG file");
								fileType = 6;
							} else if (fileTypeString.contains("PMPT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is PROMPT file");
								fileType = 7;
							} else if (fileTypeString.contains("BTFW")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is BTFW file");
								fileType = 8;
							} else if (fileTypeString.contains("GM")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is GM file");
								fileType = 9;
							} else {
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",no surport type--0");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread() {
									public void run() {
										if (dlCallback != null) {
											dlCallback
													.onDownloadError(-2);
										}
									}
								}.start();
								return;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i
								+ ",UnsupportedEncodingException--11");
					}

					// PARA data is truncated to the capped fileLen, while other types are sent
					// whole.
					if (fileType == 2) {// para file
						byte[] par_fileData = new byte[fileLen];
						for (int j = 0; j < fileLen; j++) {
							par_fileData[j] = fileData[j];
						}
						ret = downLoadSingleFile(par_fileData, fileType,
								fileLen);
						if (ret != 0) {
							// A failed file leaves i below fileNum, so the finish frame is not
							// sent.
							break;
						}
					} else {
						ret = downLoadSingleFile(fileData, fileType, fileLen);
						if (ret != 0) {
							break;
						}
					}

					// Progress advances by a file's frames only after it was sent without error,
					// and PARA files count their capped length.
					currentDownloadFrame = currentDownloadFrame
							+ (int) ((fileLen + 4 * 1024 - 1) / (4 * 1024));

				}
			} else {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}

			}
		} else {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + " not uns file");
			// For a single file, the CRC covers the whole raw data, header included.
			CRC16 verify_crc16 = new CRC16();

			short data_CRC16 = verify_crc16.getCrc(rawFileData);

			byte data_CRC16_low = (byte) (data_CRC16 & 0xff);
			byte data_CRC16_hi = (byte) (data_CRC16 >> 8 & 0xff);

			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "0x70+crc-- data_CRC16 = "
							+ (data_CRC16&0xffff) + ",data_CRC16_hi="
							+ (data_CRC16_hi & 0xff)
							+ ",data_CRC16_low=" + (data_CRC16_low&0x00ff));

			dataArray.clear();
			byte tmpdata = 0x70;
			dataArray.add(tmpdata);
			dataArray.add(data_CRC16_hi);
			dataArray.add(data_CRC16_low);
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);

			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
						+ "downloadSendData failed-");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							if (false == mOpenState) {
								dlCallback.onDownloadError(-11);
							} else {
								dlCallback
										.onDownloadError(-3);
							}
						}
					}
				}.start();

				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState="
					+ mDownloadState);
			if (mDownloadState == DownLoadState.DOWNLOAD_SEND_OK) {
				fileNum = 1;
				currentDownloadFrame = 0;
				isUnsFileDownload = false;

				if (type == 2) {// para file
					byte[] par_fileData;
					int par_size;
					// A single PARA file is also cut to its first 8192 bytes.
					if (size>8192) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "PARA file--size=" + size + ",set it to 8192");
						par_size = 8192;
					} else {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "PARA file--fileLen=" + size);
						par_size = size;
					}
					
					AllFileTotalFrame = (int) ((par_size + 4 * 1024 - 1) / (4 * 1024));
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
							+ "AllFileTotalFrame=" + AllFileTotalFrame);
					
					par_fileData = new byte[par_size];
					for (int j = 0; j < par_size; j++) {
						par_fileData[j] = rawFileData[j];
					}
					
					ret = downLoadSingleFile(par_fileData, type, par_size);
					if (ret == 0) {
						// After success i is 1, which matches fileNum = 1, so the finish frame
						// below is sent.
						i++;
					}		
				} else {
					AllFileTotalFrame = (int) ((size + 4 * 1024 - 1) / (4 * 1024));
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
							+ "AllFileTotalFrame=" + AllFileTotalFrame);
					
					ret = downLoadSingleFile(rawFileData, type, size);			
					if (ret == 0) {
						i++;
					}
				}	
			} else {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}

			}

		}
		
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum
				+ ",i=" + i);

		// downloadFinishData goes out only when every file was sent.
		if (i == fileNum) {
			dataArray.clear();

			for (int k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(downloadFinishData[k]);
			}

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);

			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
						+ "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				// When the state is already DOWNLOAD_ERROR, no error callback is started from
				// here.
				if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
					mDownloadState = DownLoadState.DOWNLOAD_END;
				} else {
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (dlCallback != null) {
								if (false == mOpenState) {
									dlCallback.onDownloadError(-11);
								} else {
									dlCallback
											.onDownloadError(-100);
								}
							}
						}
					}.start();
				}
				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState="
					+ mDownloadState);
			if (mDownloadState == DownLoadState.DOWNLOAD_SEND_OK) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
						+ "Download successful");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback.onDownloadComplete();
						}
					}
				}.start();
				
	            closeResource();
	            
			} else {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}

			}

		} else {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "Download failed--" + i + " files downloaded");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
		}

	}
}
