/*
 * Finds audio channel settings that work by trying combinations of send volume, audio source,
 * receive baud rate and voltage, in that nesting order, on a worker thread. For each combination
 * the controller is opened at a sample frequency, the device is asked to negotiate parameters, and
 * test packets are exchanged repeatedly until a success rate passes or fails. The controller
 * callbacks set flags under mWaitLock and wake the worker blocked in waitfor. Progress,
 * information and the final result are posted to a Handler on a separate HandlerThread, which
 * calls the registered listener under the adapter's monitor and finally runs release. startAdapt
 * must follow registerAdapterListener, and neither works while a run is still alive.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * 音频通讯参数适配器
 */
public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CCommController.ICommControllerListener {

	protected CCommController mController = null;
	protected Context mContext = null;

	protected ICommAdapterListener<AudioCommParam> mCommAdapterListener = null;

	protected CommAdaptThread mCommAdaptThread = null;
	protected CommAdaptListenHandler mCommAdaptListenHandler = null;
	protected HandlerThread mCommAdaptListenHandlerThread = null;

	/**
	 * Held by the worker thread for its whole run, so a second worker started by a later
	 * startAdapt waits until the first has posted its result.
	 */
	protected Object mTestTaskLock = new Object();
	/**
	 * Error code from the most recent onError, cleared by resetTryParam before each send and
	 * returned by tryExchangeData when no data arrived.
	 */
	protected int mLastError = 0;

	/**
	 * Single parameter object that overallTestTask changes for each combination and that tryOpen
	 * and the exchange tests then adjust further.
	 */
	protected AudioCommParam mCommParam = new AudioCommParam();
	/**
	 * Test results keyed by success rate, so lastKey gives the highest rate; two runs with the
	 * same rate share one entry.
	 */
	protected TreeMap<Double, TestParam> mTestParamMap = new TreeMap<Double, TestParam>();

	protected static final short TEST_EXCHANGE_SIZE_MAX = 512;
	protected static final short TEST_BAUDRATE_STANDARD = 3675;
	/**
	 * Packets of 512, 256 and 128 bytes, tried from largest to smallest by
	 * tryExchangeDataOverallTest.
	 */
	protected List<byte[]> mTestExchangeDataList = new ArrayList<byte[]>();
	protected byte[] mTestExchangeData = new byte[TEST_EXCHANGE_SIZE_MAX];
	protected byte[] mTestExchangeDataHalf = new byte[TEST_EXCHANGE_SIZE_MAX / 2];
	protected byte[] mTestExchangeDataQuarter = new byte[TEST_EXCHANGE_SIZE_MAX / 4];
	/**
	 * Filled only in the constructor; tryOpen shrinks it to the frequency that first opened, so
	 * later combinations and later runs try only that one.
	 */
	protected List<Integer> mSampleFrequencyList = new ArrayList<Integer>();
	protected List<Integer> mRecvBaudRateList = new ArrayList<Integer>();
	protected List<Integer> mVoltageList = new ArrayList<Integer>();
	protected List<Integer> mWaveList = new ArrayList<Integer>();
	protected List<Integer> mAudioSourceList = new ArrayList<Integer>();
	protected List<Float> mSendVolumeList = new ArrayList<Float>();

	/**
	 * Progress counters in abstract steps: the current base, the total, and the steps reserved for
	 * one parameter combination.
	 */
	protected int mCurrentTestProgress = 0;
	protected int mTotalTestProgress = 0;
	protected int mOneTestProgress = 0;

	/**
	 * Set by release and cleared by initialize; the test loops poll it to stop with -2.
	 */
	protected boolean mInterrupted = false;

	private static final String LOG_FILENAME = "W-AudioCommAdapter.txt";

	/**
	 * A null context is rejected, while a null controller is replaced with a new
	 * CCommControllerEx. The test data and candidate lists are built once here.
	 */
	public AudioCommAdapter(CCommController controller, Context context) {
		mController = controller;
		mContext = context;
		if (null == mContext) {
			throw new IllegalArgumentException(
					"AudioCommAdapter : constructor arguments are invalid ; context = "
							+ context);
		}

		if (null == mController) {
			mController = new CCommControllerEx();
		}

		initTestEnvironment();
	}

	/**
	 * 测试参数封装类
	 */
	protected class TestParam implements Cloneable {
		/**
		 * A float literal widened to double, so it lies just below 0.9, and a rate of exactly
		 * 18/20 (0.9) still passes.
		 */
		public static final double TEST_SUCCESS_RATE = 0.90f;
		/**
		 * One test series runs at most 20 exchanges, is judged early only after 10, and fails at
		 * once after 3 exchanges with no success.
		 */
		public static final int TEST_TOTAL_MIN_COUNT = 10;
		public static final int TEST_TOTAL_MAX_COUNT = 20;
		public static final int TEST_FAILURE_CONTINUOUS_COUNT = 3;

		public int mTestSuccessCount = 0;
		public int mTestTotalCount = 0;
		public double mTestSuccessRate = 0;

		public AudioCommParam mAudioCommParam = new AudioCommParam();

		@Override
		public String toString() {
			String str = super.toString() + " { successCount = "
					+ mTestSuccessCount + " totalCount = " + mTestTotalCount
					+ " successRate = " + mTestSuccessRate;
			if (null != mAudioCommParam) {
				str += mAudioCommParam.toString();
			}
			str += " } ";
			return str;
		}

		@Override
		public TestParam clone() {
			try {
				TestParam tp = (TestParam) super.clone();
				if (null != mAudioCommParam) {
					tp.mAudioCommParam = mAudioCommParam.clone();
				} else {
					tp.mAudioCommParam = null;
				}
				return tp;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"TestParam clone throw CloneNotSupportedException : " + e.getMessage());
			}
			return null;
		}

		/**
		 * Clears counts and rate but keeps mAudioCommParam, so one object can be reused for each
		 * packet size.
		 */
		public void reset() {
			mTestSuccessCount = 0;
			mTestTotalCount = 0;
			mTestSuccessRate = 0;
		}
	}

	/**
	 * 适配通讯参数回调处理类
	 */
	protected class CommAdaptListenHandler extends Handler {

		/**
		 * Message codes; the order of posting on the worker decides the order in which the
		 * listener sees them.
		 */
		public static final int HANDLER_WHAT_PROGRESS = 0;
		public static final int HANDLER_WHAT_INFO = HANDLER_WHAT_PROGRESS + 1;
		public static final int HANDLER_WHAT_COMPLETE = HANDLER_WHAT_INFO + 1;
		public static final int HANDLER_WHAT_RELEASE = HANDLER_WHAT_COMPLETE + 1;

		public CommAdaptListenHandler(Looper looper) {
			super(looper);
		}

		/**
		 * The listener receives arg1 / arg2 as a fraction; for example 1980 of 3961 gives about
		 * 0.5.
		 */
		public void SendMessageForProgress(int currProgress, int totalProgress) {
			obtainMessage(HANDLER_WHAT_PROGRESS, currProgress, totalProgress)
					.sendToTarget();
		}

		/**
		 * Packs the text and parameters into a two-element list that handleMessage unpacks by
		 * position.
		 */
		public void SendMessageForInfo(String msg, AudioCommParam cp) {
			List<Object> array = new ArrayList<Object>(2);
			array.add(msg);
			array.add(cp);
			obtainMessage(HANDLER_WHAT_INFO, array).sendToTarget();
		}

		public void SendMessageForComplete(int result, AudioCommParam cp) {
			obtainMessage(HANDLER_WHAT_COMPLETE, result, 0, cp).sendToTarget();
		}

		public void SendMessageForRelease() {
			obtainMessage(HANDLER_WHAT_RELEASE).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Runs on the HandlerThread and takes the adapter monitor, so listener calls cannot
			// overlap registerAdapterListener, startAdapt or release. With no listener, every
			// message, including release, is dropped.
			synchronized (AudioCommAdapter.this) {

				if (null == AudioCommAdapter.this.mCommAdapterListener) {
					return;
				}

				switch (msg.what) {

				case CommAdaptListenHandler.HANDLER_WHAT_PROGRESS:
					double rate = ((double) msg.arg1)
							/ ((double) msg.arg2);
					// Values above 1.0 are logged and clamped, so the listener never sees more
					// than full progress.
					if (rate > 1.0) {
						Logger.shareInstance().writeLog(
								LOG_FILENAME,
								"CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = "
										+ rate);
						rate = 1.0;
					}
					AudioCommAdapter.this.mCommAdapterListener
							.onProgress(rate);
					break;

				case CommAdaptListenHandler.HANDLER_WHAT_INFO:
					try {
						List<Object> array = (List<Object>) msg.obj;
						if (null != array) {
							String info = (String) array.get(0);
							AudioCommParam param = (AudioCommParam) array.get(1);
							AudioCommAdapter.this.mCommAdapterListener
									.onInformation(info, param);
						}
					} catch (Exception e) {
						Logger.shareInstance().writeLog(
								LOG_FILENAME,
								"CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = "
										+ e.getMessage());
					}
					break;

				case CommAdaptListenHandler.HANDLER_WHAT_COMPLETE:
					try {
						AudioCommParam param = (AudioCommParam) msg.obj;
						AudioCommAdapter.this.mCommAdapterListener
								.onComplete(msg.arg1, param);
					} catch (Exception e) {
						Logger.shareInstance()
								.writeLog(
										LOG_FILENAME,
										"CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = "
												+ e.getMessage());
					}
					break;

				case CommAdaptListenHandler.HANDLER_WHAT_RELEASE:
					// Cleanup runs on the handler thread after the earlier info and complete
					// messages have been handled, because the worker posts release last.
					AudioCommAdapter.this.release();
					break;

				default:
					break;
				}
			}
		}
	}

	protected class CommAdaptThread extends Thread {

		@Override
		public void run() {
			super.run();

			// overallTestTask blocks this thread for the whole search; the elapsed time is
			// measured around it.
			synchronized (mTestTaskLock) {
				int iRet = -1;
				Date beginDate = new Date();
				Date endDate = null;

				iRet = overallTestTask();

				endDate = new Date();
				long millSecond = endDate.getTime() - beginDate.getTime();
				// Example: 3723045 ms gives hours 1, minutes 2, seconds 3 and ms 45, formatted as
				// "1:2:3.45" because the milliseconds are not padded.
				long hh = (millSecond / 1000 / 60 / 60) % 60;
				long mm = (millSecond / 1000 / 60) % 60;
				long ss = (millSecond / 1000) % 60;
				long ms = millSecond % 1000;

				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("Elapse time : ");
				sBuilder.append(hh);
				sBuilder.append(":");
				sBuilder.append(mm);
				sBuilder.append(":");
				sBuilder.append(ss);
				sBuilder.append(".");
				sBuilder.append(ms);

				switch (iRet) {
				case 0:
					// success
					TestParam tp = mTestParamMap.get(mTestParamMap.lastKey());
					mCommAdaptListenHandler.SendMessageForInfo(
							sBuilder.toString(), tp.mAudioCommParam);
					mCommAdaptListenHandler.SendMessageForProgress(
							mTotalTestProgress, mTotalTestProgress);
					mCommAdaptListenHandler.SendMessageForComplete(iRet,
							tp.mAudioCommParam);
					break;

				case -1:
					// failure
					mCommAdaptListenHandler.SendMessageForInfo(
							sBuilder.toString(), new AudioCommParam());
					mCommAdaptListenHandler.SendMessageForProgress(
							mTotalTestProgress, mTotalTestProgress);
					mCommAdaptListenHandler.SendMessageForComplete(iRet,
							new AudioCommParam());
					break;

				// Interruption sends no final full-progress message, so the listener's last
				// progress stays where the run stopped.
				case -2:
					// interrupted
					mCommAdaptListenHandler.SendMessageForInfo(
							sBuilder.toString(), new AudioCommParam());
					mCommAdaptListenHandler.SendMessageForComplete(iRet,
							new AudioCommParam());
					break;

				default:
					Logger.shareInstance().writeLog(
							LOG_FILENAME,
							"CommAdaptThread : overallTestTask return unknow code : "
									+ iRet);
					break;
				}

				// Posted for every return code, so each run ends with cleanup on the handler
				// thread.
				mCommAdaptListenHandler.SendMessageForRelease();
			}

		}
	}

	/**
	 * 生成测试交换数据：随机内容，前4字节为0xff，随后2字节为剩余数据长度
	 */
	protected void buildTransferData(byte[] data) {
		// Fills the buffer with random bytes. Buffers of at least 6 bytes get a 0xff marker in
		// bytes 0 to 3 and the payload length in bytes 4 and 5, high byte first.
		if (null == data) {
			return;
		}
		SecureRandom rd = new SecureRandom();
		rd.nextBytes(data);

		if (data.length < 6) {
			return;
		}

		data[3] = (byte) 0xff;
		data[2] = (byte) 0xff;
		data[1] = (byte) 0xff;
		data[0] = (byte) 0xff;

		// Example: a 512-byte buffer gives 506 = 0x01FA, so data[4] = 0x01 and data[5] = 0xFA; 128
		// bytes gives 0x00 and 0x7A.
		short len = (short) (data.length - 6);

		data[5] = (byte) (len & 0xff);
		data[4] = (byte) ((len >> 8) & 0xff);
	}

	protected void initTestEnvironment() {
		buildTransferData(mTestExchangeData);
		buildTransferData(mTestExchangeDataHalf);
		buildTransferData(mTestExchangeDataQuarter);

		mTestExchangeDataList.clear();
		mTestExchangeDataList.add(mTestExchangeData);
		mTestExchangeDataList.add(mTestExchangeDataHalf);
		mTestExchangeDataList.add(mTestExchangeDataQuarter);

		// Frequencies are tried in this order by tryOpen, so 44100 is preferred when it opens.
		mSampleFrequencyList.add(44100);
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);

		mRecvBaudRateList.add(3675);
		mRecvBaudRateList.add(1837);
		mRecvBaudRateList.add(918);

		mVoltageList.add(1000);
		mVoltageList.add(3300);
		mVoltageList.add(250);
		mVoltageList.add(60);
		mVoltageList.add(15);

		mAudioSourceList.add(1);
		mAudioSourceList.add(6);

		mSendVolumeList.add(1.0F);
		mSendVolumeList.add(0.20F);

		mCurrentTestProgress = 0;
		// Each combination reserves (2 + 20) * 3 = 66 steps: open, negotiate and up to 20
		// exchanges for each of 3 packets. Total is 3 * 5 * 2 * 2 * 66 + 1 = 3961.
		mOneTestProgress = (2 + TestParam.TEST_TOTAL_MAX_COUNT)
				* mTestExchangeDataList.size();
		mTotalTestProgress = mRecvBaudRateList.size() * mVoltageList.size()
				* mAudioSourceList.size() * mSendVolumeList.size()
				* mOneTestProgress + 1;
	}

	@Override
	public synchronized boolean registerAdapterListener(
			ICommAdapterListener<AudioCommParam> lsn) {
		// The listener cannot be swapped while a worker is running.
		if (null != mCommAdaptThread && mCommAdaptThread.isAlive()) {
			return false;
		}
		mCommAdapterListener = lsn;
		return true;
	}

	@Override
	public synchronized boolean startAdapt() {
		// Returns false without starting anything if no listener is registered, a run is still
		// alive, or the controller or context is missing.
		if (null == mCommAdapterListener) {
			return false;
		}
		if (null != mCommAdaptThread && mCommAdaptThread.isAlive()) {
			return false;
		}
		if (null == mController || null == mContext) {
			return false;
		}

		initialize();

		return true;
	}

	@Override
	public synchronized void stopAdapt() {

		// Interrupts the run and waits up to 20 seconds for the worker to end.
		release();

	}

	/**
	 * 初始化适配通讯参数相关资源
	 */
	protected synchronized void initialize() {
		// Clears state from any earlier run; the narrowed sample frequency list is kept.
		mInterrupted = false;

		mTestParamMap.clear();

		mCurrentTestProgress = 0;

		// The handler must exist before the worker starts, because the worker posts to it straight
		// away. Both threads are daemons, so they do not keep the process alive.
		mCommAdaptListenHandlerThread = new HandlerThread(
				"Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
		mCommAdaptListenHandlerThread.setDaemon(true);
		mCommAdaptListenHandlerThread.start();
		mCommAdaptListenHandler = new CommAdaptListenHandler(
				mCommAdaptListenHandlerThread.getLooper());

		mCommAdaptThread = new CommAdaptThread();
		mCommAdaptThread.setDaemon(true);
		mCommAdaptThread.start();
	}

	/**
	 * 清理适配通讯参数相关资源
	 */
	protected synchronized void release() {
		// The flag and the signal make a worker that is polling or blocked in waitfor return
		// promptly with an interrupted or timeout result.
		mInterrupted = true;

		signalfor();

		if (null != mCommAdaptListenHandlerThread) {
			// Quitting the looper ends message delivery, so messages posted after this point do
			// not reach the listener.
			mCommAdaptListenHandlerThread.getLooper().quit();
			mCommAdaptListenHandlerThread = null;
		}

		if (null != mCommAdaptThread) {
			// When release runs on the worker itself, joining would wait on its own thread, so the
			// join is skipped.
			if (Thread.currentThread().getId() != mCommAdaptThread.getId()) {
				if (mCommAdaptThread.isAlive()) {
					try {
						mCommAdaptThread.join(20000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			mCommAdaptThread = null;
		}

		if (null != mTestParamMap) {
			mTestParamMap.clear();
		}
	}

	/**
	 * 测试控制器能够打开指定通讯参数(除设备采样率参数外)的组件
	 * 
	 * @param acp
	 *            音频参数
	 * @return 0(操作成功) other(打开失败原因)
	 */
	protected int tryOpen(AudioCommParam acp) {
		// Returns 0 once the controller opens, -2 if interrupted between attempts, and -1 if no
		// frequency opens. Play and record frequencies are always set equal.
		for (Integer sf : mSampleFrequencyList) {

			if (mInterrupted) {
				return -2;
			}

			// Integer division needs at least four samples per send baud; for example a send baud
			// of 7350 skips 22050 because 22050 / 7350 = 3.
			if (sf / acp.XCP_getSendBaud() < 4) {
				continue;
			}

			acp.XCP_setPlaySampleFrequency(sf);
			acp.XCP_setRecordSampleFrequency(sf);

			mCommAdaptListenHandler.SendMessageForInfo(
					"Try open controller.", acp.clone());

			if (0 == mController.Open(acp, mContext, this,
					CCommController.CommProject.PRJ_COMM_F2F)) {

				mCommAdaptListenHandler.SendMessageForInfo(
						"Open controller success.", acp.clone());

				Logger.shareInstance().writeLog(LOG_FILENAME,
						"try open success." + sf);

				// Later calls try only this frequency.
				mSampleFrequencyList.clear();
				mSampleFrequencyList.add(sf);

				return 0;
			}

		}

		mCommAdaptListenHandler.SendMessageForInfo(
				"Open controller failure.", acp.clone());

		return -1;
	}

	/**
	 * True while a thread is blocked in waitfor; callbacks ignore parameter and data results that
	 * arrive when it is false.
	 */
	protected boolean mWaitFlag = false;
	protected Object mWaitLock = new Object();

	/**
	 * Set by onParameter and onData to tell the waiting test which kind of reply arrived.
	 */
	protected boolean mParamFlag = false;
	protected boolean mDataFlag = false;

	/**
	 * 等待回调通知，超时返回false
	 */
	protected boolean waitfor(long timeout) {
		// Callers already hold mWaitLock, and wait releases it, so a callback can set a flag only
		// once the wait has begun. Returns true when signalfor clears the flag, false once the
		// full timeout has passed, even if a signal arrives as it ends.
		synchronized (mWaitLock) {
			mWaitFlag = true;
			long begin = System.currentTimeMillis();
			long end = begin;
			do {
				try {
					mWaitLock.wait(timeout);
					end = System.currentTimeMillis();
					if ((end - begin) >= timeout) {
						mWaitFlag = false;
						return false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (mWaitFlag);
		}
		return true;
	}

	/**
	 * Wakes one waiter; also called from release to end a pending wait early.
	 */
	protected void signalfor() {
		synchronized (mWaitLock) {
			mWaitFlag = false;
			mWaitLock.notify();
		}
	}

	/**
	 * Needed before each send so that flags or errors from an earlier exchange are not read as
	 * this one's result.
	 */
	private void resetTryParam() {
		mParamFlag = false;
		mDataFlag = false;
		mLastError = 0;
	}

	protected static final int WAIT_TIMEOUT_MIN = 3000;
	protected static final int WAIT_TIMEOUT_LAUNCH = 6000;

	/**
	 * 计算以指定波特率收/发指定字节数的数据包所需的耗时(毫秒)
	 * 
	 * @param baudRate
	 *            波特率
	 * @param byteCount
	 *            字节数
	 * @return 耗时(毫秒)
	 */
	protected int calcElapseTime(int baudRate, int byteCount) {
		// Each byte costs 11 bit times, with 10 extra bytes and 46 extra bits per packet. Example:
		// 64 bytes at 3675 baud gives (74 * 11 + 46) * 1000 / 3675 = 234 ms.
		return ((byteCount + 10) * (2 + 8 + 1) + 46) * 1000 / baudRate;
	}

	/**
	 * 计算一次数据交互的等待超时(毫秒)：发送与接收耗时之和加上最小等待时间
	 * 
	 * @param acp
	 *            音频参数
	 * @param dataLen
	 *            数据长度
	 * @return 耗时(毫秒)
	 */
	protected int calcExchangeTime(AudioCommParam acp, int dataLen) {
		final int recvBaudRate = acp.XCP_getRecvBaud();
		final int sendBaudRate = acp.XCP_getSendBaud();

		int sendTime = calcElapseTime(sendBaudRate, dataLen)
				+ calcElapseTime(sendBaudRate, 8);

		int recvTime = calcElapseTime(recvBaudRate, dataLen)
				+ calcElapseTime(recvBaudRate, 8);

		// Example with both bauds at 3675 and 64 bytes: data 234 plus an 8-byte reply 66, twice,
		// plus 3000, gives 3600 ms.
		return sendTime + recvTime + WAIT_TIMEOUT_MIN;
	}

	/**
	 * True until the first successful negotiation in a run; until then, device negotiation gets
	 * 6000 ms more.
	 */
	protected boolean mIsLaunchFlag = true;

	/**
	 * 测试控制器能够协商指定通讯参数的设备
	 * 
	 * @param acp
	 *            音频参数
	 * @return 0(操作成功) other(打开失败原因)
	 */
	protected int tryOpenDevice(AudioCommParam acp) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice");

		// Example at 3675 baud in both directions: 3600 ms, or 9600 ms during launch.
		int waitTime = calcExchangeTime(acp, 64);
		if (mIsLaunchFlag) {
			waitTime += WAIT_TIMEOUT_LAUNCH;
		}

		Logger.shareInstance().writeLog(LOG_FILENAME,
				"Calc OpenDevice Wait Timeout = " + waitTime);

		int iRet = 0;
		// The lock is held from the send through the wait, so the reply callback cannot slip in
		// before the wait starts.
		synchronized (mWaitLock) {

			mCommAdaptListenHandler.SendMessageForInfo(
					"Try open device.", acp);

			if (!mController.isOpened()) {
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"tryOpenDevice is not opened...");
				return -1;
			}

			if (mInterrupted) {
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"tryOpenDevice but Interrupted.");
				return -2;
			}

			resetTryParam();

			Logger.shareInstance().writeLog(LOG_FILENAME,
					"tryOpenDevice SendParameter.");

			iRet = mController.SendParameter();
			if (0 != iRet) {
				// Code -10 is reported as -2, the same code as an interruption, so overallTestTask
				// ends the whole search instead of trying the next combination.
				if (iRet == -10) {
					Logger.shareInstance()
							.writeLog(
									LOG_FILENAME,
									"tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
					return -2;
				} else {
					Logger.shareInstance().writeLog(LOG_FILENAME,
							"tryOpenDevice SendParameter fail...");
					return -1;
				}
			}

			Logger.shareInstance()
					.writeLog(LOG_FILENAME, "tryOpenDevice wait result.");

			// A timeout is only logged; the result comes from mParamFlag, so an error callback
			// that woke the wait also gives -1.
			if (!waitfor(waitTime)) {
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"tryOpenDevice waitfor timeout...");
			}

			Logger.shareInstance().writeLog(LOG_FILENAME,
					"tryOpenDevice wait result = " + mParamFlag);

			if (mParamFlag) {
				mCommAdaptListenHandler.SendMessageForInfo(
						"Open device success.", acp.clone());
				return 0;
			} else {
				mCommAdaptListenHandler.SendMessageForInfo(
						"Open device failure.", acp.clone());
				return -1;
			}
		}
	}

	/**
	 * 尝试以指定交换数据进行一次数据交互测试
	 * 
	 * @param data
	 *            交换数据
	 * @param waitTime
	 *            等待超时(毫秒)
	 * @return 0(操作成功) other(操作失败原因)
	 */
	protected int tryExchangeData(byte[] data, int waitTime) {
		// Returns 0 on data, the controller's error code from SendData or onError, -7 if the
		// controller is closed, and -3000 on interruption, timeout, or a wake with neither data
		// nor error.
		int iRet = 0;

		synchronized (mWaitLock) {
			if (!mController.isOpened()) {
				return -7;
			}

			if (mInterrupted) {
				return -3000;
			}

			resetTryParam();

			iRet = mController.SendData(data);
			if (0 != iRet) {
				return iRet;
			}

			if (!waitfor(waitTime)) {
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"tryExchangeData waitfor timeout..." + waitTime);
				return -3000;
			}

			if (mDataFlag) {
				return 0;
			} else if (0 != mLastError) {
				return mLastError;
			}
		}

		return -3000;
	}

	/**
	 * 对指定交互数据及参数进行多次测试
	 * 
	 * @param data
	 *            交换数据
	 * @param tp
	 *            测试参数
	 * @return 0(操作成功 参数可用) other(操作失败原因)
	 */
	protected int tryExchangeDataTest(byte[] data, TestParam tp) {

		// Runs up to 20 exchanges with one timeout that depends on the packet length. Returns 0 if
		// the rate passes, -1 if it fails, and -2 when interrupted or on codes -10 and -9.
		tp.reset();

		final int waitTime = calcExchangeTime(tp.mAudioCommParam, data.length);
		Logger.shareInstance().writeLog(LOG_FILENAME,
				"Calc ExchangeData Wait Timeout = " + waitTime);

		int iExchangeTestProgress = 0;
		int iRet = 0;
		do {

			iRet = tryExchangeData(data, waitTime);
			iExchangeTestProgress++;
			mCommAdaptListenHandler.SendMessageForProgress(
					mCurrentTestProgress + iExchangeTestProgress,
					mTotalTestProgress);

			if (mInterrupted) {
				return -2;
			}

			switch (iRet) {
			case 0:
				tp.mTestSuccessCount++;
				break;

			// These controller codes end the whole search, like an interruption.
			case -10:
			case -9:
				return -2;

			default:
				break;
			}

			tp.mTestTotalCount++;
			tp.mTestSuccessRate = (double) tp.mTestSuccessCount
					/ (double) tp.mTestTotalCount;

			// Best and worst final rates out of 20 if every remaining exchange succeeds or fails.
			// Example: 12 trials with 9 successes gives a best of 17/20 = 0.85, which fails at
			// once.
			double maxSuccessRate = (double) (TestParam.TEST_TOTAL_MAX_COUNT
					- tp.mTestTotalCount + tp.mTestSuccessCount)
					/ (double) (TestParam.TEST_TOTAL_MAX_COUNT);
			double minSuccessRate = (double) tp.mTestSuccessCount
					/ (double) (TestParam.TEST_TOTAL_MAX_COUNT);

			// Three opening failures end the series without storing a result.
			if (tp.mTestSuccessCount == 0
					&& tp.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT) {
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"tryExchangeDataTest : test continue failure");
				return -1;
			}

			if (tp.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT) {
				// Reached once 18 successes are in, for example 18 of 18; the stored key is the
				// current rate, here 1.0.
				if (minSuccessRate >= TestParam.TEST_SUCCESS_RATE) {
					Logger.shareInstance().writeLog(
							LOG_FILENAME,
							"tryExchangeDataTest : test success early and new param = "
									+ tp.toString());
					mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
					return 0;
				} else if (maxSuccessRate < TestParam.TEST_SUCCESS_RATE) {
					TestParam tmpTP = mTestParamMap.get(tp.mTestSuccessRate);
					if (null != tmpTP) {
						if (tmpTP.mTestTotalCount < tp.mTestTotalCount) {
							mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
							Logger.shareInstance()
									.writeLog(
											LOG_FILENAME,
											"tryExchangeDataTest : fail but higher rate param = "
													+ tp.toString());
						}
					} else {
						mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
						Logger.shareInstance()
								.writeLog(
										LOG_FILENAME,
										"tryExchangeDataTest : fail but first rate param  = "
												+ tp.toString());
					}
					Logger.shareInstance().writeLog(LOG_FILENAME,
							"tryExchangeDataTest : test fail and new param = "
									+ tp.toString());
					return -1;
				}
			}

		} while (tp.mTestTotalCount < TestParam.TEST_TOTAL_MAX_COUNT);

		// After all 20 trials the result is stored whether it passes or fails, replacing any entry
		// with the same rate.
		mTestParamMap.put(tp.mTestSuccessRate, tp.clone());

		if (tp.mTestSuccessRate >= TestParam.TEST_SUCCESS_RATE) {
			Logger.shareInstance()
					.writeLog(
							LOG_FILENAME,
							"tryExchangeDataTest : test max count for success and new param = "
									+ tp.toString());
			return 0;
		} else {
			Logger.shareInstance()
					.writeLog(
							LOG_FILENAME,
							"tryExchangeDataTest : test mac count for failure and new param = "
									+ tp.toString());
			return -1;
		}
	}

	/**
	 * 测试当前波特率及音频采样率可用性
	 * 
	 * @param commParam
	 *            当前音频参数
	 * @return 0(操作成功) other(操作失败原因)
	 */
	protected int tryExchangeDataOverallTest(AudioCommParam commParam) {
		// Tries each packet size with the parameters' frame length set to match. Returns 0 on the
		// first size that passes, -2 on interruption, otherwise the last size's result, which is
		// -1 when all fail.
		TestParam tp = new TestParam();

		int iRet = 0;

		for (byte[] exchangeData : mTestExchangeDataList) {

			commParam.XCP_setFrameLength((short) exchangeData.length);
			// The clone holds a copy of this packet size's settings, so any result stored later
			// keeps the frame length it was tested with.
			tp.mAudioCommParam = commParam.clone();

			mCommAdaptListenHandler.SendMessageForInfo(
					"Try test exchange data.", commParam.clone());

			iRet = tryExchangeDataTest(exchangeData, tp);

			mCommAdaptListenHandler.SendMessageForProgress(
					mCurrentTestProgress
							+ TestParam.TEST_TOTAL_MAX_COUNT,
					mTotalTestProgress);

			switch (iRet) {
			case 0:
				mCommAdaptListenHandler.SendMessageForInfo(
						"Test exchange data success," + tp.toString(),
						tp.mAudioCommParam.clone());
				return iRet;

			case -1:
				mCommAdaptListenHandler.SendMessageForInfo(
						"Test exchange data fail," + tp.toString(),
						tp.mAudioCommParam.clone());
				// A failure moves on to the next, smaller packet.
				break;

			case -2:
				mCommAdaptListenHandler.SendMessageForInfo(
						"Test exchange data interrupted," + tp.toString(),
						tp.mAudioCommParam.clone());
				return iRet;

			default:
				Logger.shareInstance().writeLog(
						LOG_FILENAME,
						"tryExchangeDataOverallTest : tryExchangeDataTest return value error : "
								+ iRet);
				break;
			}
		}

		return iRet;
	}

	/**
	 * 通讯适配总体测试任务
	 * 
	 * @return 0(最优参数 测试成功) -1(测试失败) -2(被中断)
	 */
	protected int overallTestTask() {
		// Searches 2 * 2 * 3 * 5 = 60 combinations and returns 0 at the first one whose exchange
		// test passes. Returns -2 as soon as any step reports interruption, otherwise the last
		// result, normally -1.
		int iRet = -1;
		int iProgress = 0;

		mIsLaunchFlag = true;

		for (float sendVolume : mSendVolumeList) {
			for (int audioResource : mAudioSourceList) {
				for (int recvBaudRate : mRecvBaudRateList) {
					for (int voltage : mVoltageList) {
						mCommParam.XCP_setSendVolume(sendVolume);
						mCommParam.XCP_setAudioSource(audioResource);
						mCommParam.XCP_setRecvBaud((short) recvBaudRate);
						mCommParam.XCP_setVoltage((short) voltage);
						mCommParam
								.XCP_setFrameLength(TEST_EXCHANGE_SIZE_MAX);

						iProgress = 0;

						// 测试打开通讯组件
						iRet = tryOpen(mCommParam);
						iProgress++;
						mCommAdaptListenHandler.SendMessageForProgress(
								mCurrentTestProgress + iProgress,
								mTotalTestProgress);

						if (0 == iRet) {
							// 测试打开设备达成协商通讯参数
							iRet = tryOpenDevice(mCommParam);
							iProgress++;
							mCommAdaptListenHandler.SendMessageForProgress(
									mCurrentTestProgress + iProgress,
									mTotalTestProgress);

							if (0 == iRet) {
								// The extra launch wait applies only until the device has answered
								// once in this run.
								mIsLaunchFlag = false;

								// 测试当前波特率及音频采样率可用性
								iRet = tryExchangeDataOverallTest(mCommParam);
								if (0 == iRet) {
									return iRet;
								}
							}
						}

						// The base advances by the full 66 steps even when the combination stopped
						// early, so progress stays in line with mTotalTestProgress.
						mCurrentTestProgress += mOneTestProgress;
						mCommAdaptListenHandler.SendMessageForProgress(
								mCurrentTestProgress, mTotalTestProgress);

						if (-2 == iRet) {
							return iRet;
						}
					}

				}
			}

		}

		return iRet;
	}

	@Override
	public void onParameter(byte[] data) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter");

		synchronized (mWaitLock) {
			if (mWaitFlag) {
				mParamFlag = true;
				signalfor();
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"onParameter len = " + data.length);
			}
		}
	}

	@Override
	public void onData(byte[] data) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "onData");

		synchronized (mWaitLock) {
			if (mWaitFlag) {
				mDataFlag = true;
				signalfor();
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"onData len = " + data.length);
			}
		}
	}

	@Override
	public void onCancel(byte[] data) {
		// Cancel, shutdown, message, plug, unplug and send events are only logged and have no
		// effect on the search.
		Logger.shareInstance().writeLog(LOG_FILENAME, "onCancel");
	}

	@Override
	public void onShutdown(byte[] data) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "onShutdown");
	}

	@Override
	public void onMessage(byte[] data) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "onMessage");
	}

	@Override
	public void onError(int code, String details) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "onError");
		synchronized (mWaitLock) {
			// Every error code is recorded and wakes the waiter, whether or not a wait is pending;
			// tryExchangeData returns this code when no data arrived.
			mLastError = code;
			switch (code) {
			default:
				signalfor();
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"onError - code = " + code + " " + details);
				break;
			}
		}
	}

	@Override
	public void onDevicePlugged() {
		Logger.shareInstance().writeLog(LOG_FILENAME, "onDevicePlugged");
	}

	@Override
	public void onDeviceUnplugged() {
		Logger.shareInstance().writeLog(LOG_FILENAME, "onDeviceUnplugged");
	}

	@Override
	public void onSend(byte type) {
		Logger.shareInstance().writeLog(LOG_FILENAME,
				"onSend type = " + type);
	}
}
