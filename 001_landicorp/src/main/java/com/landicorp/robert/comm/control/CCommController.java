/*
 * Couples several threads around two queues. Send puts messages on mSendQueue. The send thread
 * splits each message into frames, plays them and waits on mHandoutNotifyQueue for answers. The
 * receive thread parses decoded frames: it posts ACK and NAK answers into that queue, and it
 * answers, drops repeats of and reassembles the device's own frames. Every listener call goes
 * through mListenHandler, so calls run in order on one thread. Open must succeed before Send
 * accepts data, and Close stops the workers and clears both queues.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;
import com.landicorp.usb.parser.SyncQueue;
import com.landicorp.util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Audio link controller. Send frames the data with CommPackage (frames of at most the setting's
 * frame length, ETB on all but the last), encodes each frame into a waveform and plays it; the
 * device answers every frame with ACK (or NAK) carrying the frame's number, and a frame is sent
 * up to REPEAT_TIMES_MAX times. Received frames are answered the same way and handed to the
 * listener by type. The listener is called on the controller's own thread.
 */
public class CCommController {

	/**
	 * Every method runs on the listen thread, never on the send or receive thread.
	 */
	public interface ICommControllerListener {
		void onSend(byte frameType);

		void onParameter(byte[] data);

		void onData(byte[] data);

		void onCancel(byte[] data);

		void onShutdown(byte[] data);

		void onMessage(byte[] data);

		void onError(int code, String details);

		void onDevicePlugged();

		void onDeviceUnplugged();
	}

	/**
	 * Chooses which settings factory init uses: MH goes to CSettingFactory.MHCreate, and anything
	 * else goes to F2FCreate.
	 */
	public enum CommProject {
		PRJ_COMM_F2F,
		PRJ_COMM_MH
	}

	// mListenHandler messages, in the order of the listener's methods
	protected static final int LISTEN_SEND = 0;
	protected static final int LISTEN_PARAMETER = 1;
	protected static final int LISTEN_DATA = 2;
	protected static final int LISTEN_CANCEL = 3;
	protected static final int LISTEN_SHUTDOWN = 4;
	protected static final int LISTEN_MESSAGE = 5;
	protected static final int LISTEN_ERROR = 6;
	protected static final int LISTEN_PLUGGED = 7;
	protected static final int LISTEN_UNPLUGGED = 8;
	// RecordThread's messages on the routine handler
	protected static final int ROUTINE_RECORD_START_FAIL = -2;
	protected static final int ROUTINE_RECORD_STOPPED = -3;

	// mHandoutNotifyQueue notices: arg1 is the frame number for ACK and NAK
	protected static final int NOTIFY_ACK = 1;
	protected static final int NOTIFY_NAK = 2;
	protected static final int NOTIFY_ABORT = 3;

	/**
	 * A frame is played at most this many times. A NAK ends the current attempt at once, while
	 * silence waits out the whole timeout.
	 */
	protected static final int REPEAT_TIMES_MAX = 3;
	/**
	 * Fixed margin that ackTimeout adds on top of the computed playing and answer times.
	 */
	protected static final int ACK_TIMEOUT_MIN = 1000;
	/**
	 * Poll interval of the queue waits, so each loop sees bExit within about 100 ms.
	 */
	protected static final long WAIT_STEP = 100;
	/**
	 * stopThread waits at most this long for each thread, so release can take about four seconds
	 * across the send, receive, decode and play threads.
	 */
	protected static final long JOIN_TIMEOUT = 1000;

	protected boolean mHaveOpened = false;
	protected Handler mListenHandler = null;
	/**
	 * Carries ACK and NAK answers from the receive thread to the send thread, plus the abort
	 * notices from flushSending.
	 */
	protected SyncQueue<HandoutNotify> mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();
	protected AudioManager mAudioManager = null;
	protected PlayThread mPlayThread = null;
	protected DecodeThread mDecodeThread = null;
	protected Context mContext = null;

	protected CSetting mSetting = null;
	protected Encode mEncode = null;
	protected ICommControllerListener mListener = null;

	private HandlerThread mListenThread = null;
	private Thread mSendThread = null;
	private Thread mRecvThread = null;
	/**
	 * Starts true so no loop runs before init. init sets it false just before starting the send
	 * and receive threads.
	 */
	private volatile boolean bExit = true;
	// messages waiting to be framed and sent: type and data held in a CommPackage
	private SyncQueue<CommPackage> mSendQueue = new SyncQueue<CommPackage>();
	/**
	 * Increases by one for every frame sent, and wraps as a short. It is compared as unsigned 16
	 * bits: after 32767 the next value is -32768, which goes out as 0x8000 and is matched as
	 * 32768.
	 */
	private short mSendNumber = 0;
	/**
	 * -1 never equals an unsigned 16-bit frame number, so the first frame received after Open is
	 * always taken.
	 */
	private int mRecvNumber = -1;
	/**
	 * Collects the data of a multi-frame message until its last frame arrives; only the receive
	 * thread touches it after init.
	 */
	private ByteArrayOutputStream mRecvBuffer = new ByteArrayOutputStream();
	// serialises play() between the send and receive threads, apart from the Open/Close monitor
	private final Object mPlayLock = new Object();

	private static final String LOG_FILENAME = "I-CCommController.txt";

	public CCommController() {
	}

	/**
	 * Opens the audio link; an open link is closed first. Returns 0, -1 (bad arguments or
	 * settings), -5 (the track cannot play) or -6 (the recorder cannot start).
	 */
	public synchronized int Open(AudioCommParam param, Context cx, ICommControllerListener listener, CommProject cp) {
		// Closing first stops the old threads before new ones are started against the new
		// settings.
		if (mHaveOpened) {
			Close();
		}
		int iRet = init(param, cx, listener, cp);
		if (0 != iRet) {
			// Tears down whatever init had started before it failed; mHaveOpened stays false, so
			// Send keeps returning -7.
			release();
			return iRet;
		}
		mHaveOpened = true;
		return 0;
	}

	public synchronized void Close() {
		// Cleared before release, so isOpened already reports false while the threads are being
		// stopped.
		mHaveOpened = false;
		release();
	}

	public boolean isOpened() {
		return mHaveOpened;
	}

	/**
	 * Sends the link parameters (receive baud rate, output voltage, frame length, two bytes each,
	 * high byte first). Returns -10 when no headset is plugged.
	 */
	public int SendParameter() {
		// The check only applies once an AudioManager exists; before any init, Send rejects the
		// call with -7 anyway.
		if (null != mAudioManager && !mAudioManager.isWiredHeadsetOn()) {
			return -10;
		}
		CSetting setting = mSetting;
		if (null == setting) {
			// A null setting means init never got as far as the settings, so the link is not open
			// and Send returns -7.
			return Send(CommPackage.PARAMATER, null);
		}
		int[] values = {setting.getRecordBaudRate(), setting.getDeviceOuputVoltage(), setting.getFrameMaxLength()};
		// Each value goes out as two bytes with the high byte first: a baud rate of 3000 (0x0BB8)
		// becomes 0x0B 0xB8. Bits above 16 are dropped.
		byte[] data = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			data[2 * i] = (byte) ((values[i] >> 8) & 0xff);
			data[2 * i + 1] = (byte) (values[i] & 0xff);
		}
		return Send(CommPackage.PARAMATER, data);
	}

	public int SendData(byte[] data) {
		return Send(CommPackage.DATA, data);
	}

	public int SendCancel() {
		return Send(CommPackage.CANCEL, null);
	}

	public int SendShutDown() {
		return Send(CommPackage.SHUTDOWN, null);
	}

	/**
	 * Queues the data for sending; onSend follows once every frame of it is acknowledged.
	 * Returns -7 when the link is not open.
	 */
	public synchronized int Send(byte packType, byte[] data) {
		if (!mHaveOpened) {
			return -7;
		}
		CommPackage message = new CommPackage();
		message.setFrameType(packType);
		// Null becomes an empty array, and sendLoop still sends one empty last frame for it.
		message.setFrameData(null == data ? new byte[0] : data);
		// Returns 0 once the message is queued, whatever happens to it later; the outcome arrives
		// later through onSend or onError.
		mSendQueue.increase(message);
		return 0;
	}

	/**
	 * Drops the queued data and stops the frame being sent.
	 */
	public void flushSending() {
		flushForSend();
		// The abort makes sendFrame give up on the frame it is waiting for. sendLoop reports no
		// callback for an aborted message, and when no frame is in flight it clears the notice
		// before the next message.
		mHandoutNotifyQueue.increase(new HandoutNotify(NOTIFY_ABORT, -1, -1, null));
	}

	/**
	 * Drops the data not yet sent and the waveforms not yet played.
	 */
	protected void flushForSend() {
		mSendQueue.clear();
		PlayThread playThread = mPlayThread;
		if (null != playThread) {
			// Reset drops the waveforms not yet played and flushes the track, so no frame of the
			// dropped data is played after this.
			playThread.Reset();
		}
	}

	protected int init(AudioCommParam param, Context cx, ICommControllerListener listener, CommProject cp) {
		// Fails before anything is created, so the release that Open then runs only clears the
		// queues.
		if (null == cx || null == listener) {
			return -1;
		}
		mContext = cx;
		mListener = listener;
		try {
			// An IllegalArgumentException from the factory or from getEncode becomes -1, before
			// any thread is started.
			mSetting = (CommProject.PRJ_COMM_MH == cp) ? CSettingFactory.MHCreate(param) : CSettingFactory.F2FCreate(param);
			mEncode = mSetting.getEncode();
		} catch (IllegalArgumentException e) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "init setting exception :" + e.getMessage());
			return -1;
		}
		mAudioManager = (AudioManager) cx.getSystemService(Context.AUDIO_SERVICE);

		mListenThread = new HandlerThread("Robert.CCommController.ListenThread");
		mListenThread.start();
		mListenHandler = new ListenHandler(mListenThread.getLooper());
		// The setting gets the listen handler as its routine handler, so the recorder's ROUTINE_*
		// messages reach ListenHandler alongside the controller's own messages.
		mSetting.setRoutineHandler(mListenHandler);

		// Clears anything left over from an earlier open, so frame numbering and reassembly start
		// afresh.
		mSendQueue.clear();
		mHandoutNotifyQueue.clear();
		mSendNumber = 0;
		mRecvNumber = -1;
		mRecvBuffer.reset();

		mPlayThread = mSetting.getPlayThread();
		mPlayThread.setDaemon(true);
		mPlayThread.start();
		// ResumePlay creates and starts the AudioTrack. On -5 the play thread is already running,
		// and the release that Open calls stops it.
		if (!mPlayThread.ResumePlay()) {
			return -5;
		}
		// Applies the configured play volume to the new track.
		mPlayThread.SetSoftPower();

		mDecodeThread = mSetting.getDecodeThread();
		mDecodeThread.setDaemon(true);
		mDecodeThread.start();
		if (!mDecodeThread.ResumeDecode()) {
			return -6;
		}

		// Must be cleared before the loops start, or sendLoop and recvLoop would return at once.
		bExit = false;
		mSendThread = new Thread("Robert.CCommController.SendThread") {
			@Override
			public void run() {
				sendLoop();
			}
		};
		mRecvThread = new Thread("Robert.CCommController.RecvThread") {
			@Override
			public void run() {
				recvLoop();
			}
		};
		mSendThread.setDaemon(true);
		mRecvThread.setDaemon(true);
		mSendThread.start();
		mRecvThread.start();
		return 0;
	}

	protected void release() {
		// Set first, so the send and receive loops stop within one WAIT_STEP even if the interrupt
		// misses a wait.
		bExit = true;
		stopThread(mSendThread);
		stopThread(mRecvThread);
		mSendThread = null;
		mRecvThread = null;
		if (null != mDecodeThread) {
			// StopThread sets the worker's own exit flag, so the join that follows can finish.
			mDecodeThread.StopThread();
			stopThread(mDecodeThread);
			mDecodeThread = null;
		}
		if (null != mPlayThread) {
			mPlayThread.StopThread();
			stopThread(mPlayThread);
			mPlayThread = null;
		}
		// Not joined: the listener may be waiting for the lock of whoever closes.
		if (null != mListenThread) {
			// quit drops any listener messages not yet delivered.
			mListenThread.quit();
			mListenThread = null;
		}
		mListenHandler = null;
		mSendQueue.clear();
		mHandoutNotifyQueue.clear();
	}

	private void stopThread(Thread thread) {
		// A thread cannot wait for its own end; a join on the current thread would only use up the
		// whole JOIN_TIMEOUT.
		if (null == thread || thread == Thread.currentThread()) {
			return;
		}
		thread.interrupt();
		try {
			thread.join(JOIN_TIMEOUT);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the caller can still see that it was interrupted.
			Thread.currentThread().interrupt();
		}
	}

	private void notifyListener(int what, int arg1, Object obj) {
		// Read once into a local, because release sets the field to null from another thread;
		// after release, messages are dropped.
		Handler handler = mListenHandler;
		if (null != handler) {
			handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
		}
	}

	private void sendLoop() {
		while (!bExit) {
			CommPackage message = mSendQueue.decrease(WAIT_STEP);
			// A null result means nothing arrived within WAIT_STEP; the loop then checks bExit
			// again.
			if (null == message) {
				continue;
			}
			// An abort left from a flush with nothing in flight does not concern this data.
			mHandoutNotifyQueue.clear();
			byte type = message.getFrameType();
			byte[] data = message.getFrameData();
			// Read for each message. For example, 250 bytes with a maximum of 100 go out as frames
			// of 100, 100 and 50 bytes, and only the third is marked last. Empty data still makes
			// one empty last frame, because the loop body runs once.
			int maxLength = mSetting.getFrameMaxLength();
			int pos = 0;
			int iRet = 0;
			do {
				int len = Math.min(maxLength, data.length - pos);
				byte[] part = Arrays.copyOfRange(data, pos, pos + len);
				pos += len;
				// The number advances once per frame, not per repeat, because sendFrame replays
				// the same package. The loop stops at the first frame that fails, so the frames
				// after it are never sent.
				iRet = sendFrame(new CommPackage(part, type, mSendNumber++, pos >= data.length));
			} while (0 == iRet && pos < data.length);

			// NOTIFY_ABORT matches no branch, so an aborted or closed send is reported neither by
			// onSend nor by onError.
			if (0 == iRet) {
				notifyListener(LISTEN_SEND, type, null);
			} else if (NOTIFY_NAK == iRet) {
				notifyListener(LISTEN_ERROR, -1, "Frame refused by the device.");
			} else if (NOTIFY_ACK == iRet) {
				notifyListener(LISTEN_ERROR, -2, "No acknowledgement from the device.");
			}
		}
	}

	/**
	 * Plays the frame until the device acknowledges it. Returns 0 (acknowledged), NOTIFY_ABORT,
	 * NOTIFY_NAK (refused every time) or NOTIFY_ACK (never acknowledged).
	 */
	private int sendFrame(CommPackage pack) {
		// Masked to unsigned 16 bits, the same way receiveFrame masks the number it posts.
		int number = pack.getFrameNumber() & 0xffff;
		int result = NOTIFY_ACK;
		for (int i = 0; i < REPEAT_TIMES_MAX && !bExit; i++) {
			byte[] frame = pack.getPackData();
			play(frame);
			// play only hands the waveform to the play thread, so the deadline also covers playing
			// the frame (see ackTimeout).
			long end = System.currentTimeMillis() + ackTimeout(frame);
			// Reset for every attempt, so the result only reflects the last attempt: a NAK
			// followed by two silent attempts gives NOTIFY_ACK.
			result = NOTIFY_ACK;
			long remaining;
			while ((remaining = end - System.currentTimeMillis()) > 0 && !bExit) {
				// Waits no longer than the time left before the deadline, and a null result just
				// goes round to recheck the clock.
				HandoutNotify notify = mHandoutNotifyQueue.decrease(remaining);
				if (null == notify) {
					continue;
				}
				if (NOTIFY_ABORT == notify.what) {
					return NOTIFY_ABORT;
				}
				// An answer for another frame number, such as a late answer to an earlier frame,
				// is consumed and ignored.
				if (notify.arg1 != number) {
					continue;
				}
				if (NOTIFY_ACK == notify.what) {
					return 0;
				}
				// A NAK for this frame ends the wait at once, and the next attempt plays the frame
				// again.
				result = NOTIFY_NAK;
				break;
			}
		}
		// A Close during the wait is reported as an abort, which sendLoop passes to no one.
		return bExit ? NOTIFY_ABORT : result;
	}

	/**
	 * Time to play the frame and to hear the device's acknowledgement, plus ACK_TIMEOUT_MIN.
	 */
	private long ackTimeout(byte[] frame) {
		// Samples divided by the sample rate give milliseconds: 4410 samples at 44100 Hz give 100
		// ms.
		long playTime = (long) mEncode.LengthOfEncodeData(frame) * 1000 / mSetting.getPlaySampleRate();
		// (8 + 10) * 11 + 46 is 244, so at a record baud rate of 2000 this term adds 122 ms.
		long ackTime = (long) ((8 + 10) * 11 + 46) * 1000 / mSetting.getRecordBaudRate();
		return playTime + ackTime + ACK_TIMEOUT_MIN;
	}

	/**
	 * Encodes the frame between two stretches of silence, so the listener hears where it ends.
	 */
	private void play(byte[] frame) {
		// mEncode is shared by the send thread, which plays frames, and the receive thread, which
		// plays answers, so the lock keeps their encodings apart.
		synchronized (mPlayLock) {
			PlayThread playThread = mPlayThread;
			if (null == playThread) {
				return;
			}
			// (rate / 100) * 2 samples is 20 ms: 882 samples at 44100 Hz, placed on each side of
			// the frame.
			int mute = (mSetting.getPlaySampleRate() / 100) * 2;
			short[] wave = new short[mute + mEncode.LengthOfEncodeData(frame) + mute];
			int pos = mEncode.EncodeMuteStream(wave, 0, mute);
			pos = mEncode.EncodeData(wave, pos, frame, frame.length);
			// Fills whatever the data did not use. This is exactly mute samples when EncodeData
			// writes LengthOfEncodeData samples.
			mEncode.EncodeMuteStream(wave, pos, wave.length - pos);
			playThread.Play(wave);
		}
	}

	private void answer(byte type, int number) {
		// An answer is an empty last-frame package of type ACK or NAK that carries the number of
		// the frame it answers.
		play(new CommPackage(new byte[0], type, (short) number, true).getPackData());
	}

	private void recvLoop() {
		while (!bExit) {
			// Read into a local because release sets the field to null; the loop ends once the
			// decoder is gone.
			DecodeThread decodeThread = mDecodeThread;
			if (null == decodeThread) {
				return;
			}
			byte[] bytes = decodeThread.GetDataFromDecodeQueue(WAIT_STEP);
			// bExit is checked again so that a frame decoded during shutdown is neither answered
			// nor reported.
			if (null != bytes && !bExit) {
				receiveFrame(bytes);
			}
		}
	}

	private void receiveFrame(byte[] bytes) {
		CommPackage pack = new CommPackage(bytes);
		int err = pack.GetLastError();
		// Masked like the number in sendFrame, so the ACK posted below matches the frame waiting
		// there.
		int number = pack.getFrameNumber() & 0xffff;
		byte type = pack.getFrameType();
		// CommPackage checks the LRC of ETB frames only.
		if (CommPackage.FRAME_SUCCESS == err
				&& new CommPackage(pack.getFrameData(), type, pack.getFrameNumber(), true).getFrameLRC() != pack.getFrameLRC()) {
			// The frame is rebuilt as a last frame from its own data, type and number, and the
			// LRCs are compared. This way, frames that come back as FRAME_NOT_OVER get the check
			// too.
			err = CommPackage.FRAME_LRC_ERROR;
		}
		// FRAME_NOT_OVER counts as good: it is a frame that has more frames of the same message
		// after it.
		if (CommPackage.FRAME_SUCCESS != err && CommPackage.FRAME_NOT_OVER != err) {
			// No STX at all is noise; anything else was a frame that came damaged.
			if (CommPackage.FRAME_STX_ERROR != err) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "receive frame error :" + err);
				// The NAK carries the number as parsed from the damaged frame, and the error goes
				// to the listener as -11.
				answer(CommPackage.NAK, number);
				notifyListener(LISTEN_ERROR, -11, "Frame error " + err + ".");
			}
			return;
		}
		if (CommPackage.ACK == type || CommPackage.NAK == type) {
			// Answers to our frames are handed to the send thread and are never answered
			// themselves.
			mHandoutNotifyQueue.increase(new HandoutNotify(CommPackage.ACK == type ? NOTIFY_ACK : NOTIFY_NAK, number, 0, null));
			return;
		}
		// The ACK goes out even for a repeat, because a repeat means the device missed the earlier
		// ACK.
		answer(CommPackage.ACK, number);
		// A repeated frame: the device missed our ACK and sent it again.
		if (number == mRecvNumber) {
			return;
		}
		// Only equality with the previous number is checked, so the frames of a message are
		// expected to arrive in order.
		mRecvNumber = number;
		mRecvBuffer.write(pack.getFrameData(), 0, pack.getFrameLength());
		// More frames of this message follow; the data stays in mRecvBuffer until the last one
		// arrives.
		if (CommPackage.FRAME_NOT_OVER == err) {
			return;
		}
		byte[] data = mRecvBuffer.toByteArray();
		mRecvBuffer.reset();
		// The type of the last frame picks the callback, and any type not listed goes to
		// onMessage.
		switch (type) {
			case CommPackage.PARAMATER:
				notifyListener(LISTEN_PARAMETER, 0, data);
				break;
			case CommPackage.DATA:
				notifyListener(LISTEN_DATA, 0, data);
				break;
			case CommPackage.CANCEL:
				notifyListener(LISTEN_CANCEL, 0, data);
				break;
			case CommPackage.SHUTDOWN:
				notifyListener(LISTEN_SHUTDOWN, 0, data);
				break;
			default:
				notifyListener(LISTEN_MESSAGE, 0, data);
				break;
		}
	}

	protected class ListenHandler extends Handler {

		public ListenHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Read for each message, so a controller without a listener drops every notice.
			ICommControllerListener listener = mListener;
			if (null == listener) {
				return;
			}
			switch (msg.what) {
				case LISTEN_SEND:
					listener.onSend((byte) msg.arg1);
					break;
				case LISTEN_PARAMETER:
					listener.onParameter((byte[]) msg.obj);
					break;
				case LISTEN_DATA:
					listener.onData((byte[]) msg.obj);
					break;
				case LISTEN_CANCEL:
					listener.onCancel((byte[]) msg.obj);
					break;
				case LISTEN_SHUTDOWN:
					listener.onShutdown((byte[]) msg.obj);
					break;
				case LISTEN_MESSAGE:
					listener.onMessage((byte[]) msg.obj);
					break;
				case LISTEN_ERROR:
					listener.onError(msg.arg1, (String) msg.obj);
					break;
				case LISTEN_PLUGGED:
					listener.onDevicePlugged();
					break;
				case LISTEN_UNPLUGGED:
					listener.onDeviceUnplugged();
					break;
				// Both recorder failures reach the listener as onError with code -4 and differ
				// only in the text.
				case ROUTINE_RECORD_START_FAIL:
					listener.onError(-4, "The recorder does not start.");
					break;
				case ROUTINE_RECORD_STOPPED:
					listener.onError(-4, "Recording stopped unexpectedly.");
					break;
				default:
					break;
			}
		}
	}
}
