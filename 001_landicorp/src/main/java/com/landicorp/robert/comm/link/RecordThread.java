/*
 * Captures mono 16-bit PCM audio from an Android AudioRecord on a dedicated thread. Each filled
 * short[] block goes into a queue that consumers drain through GetDataFromRecordQueue. The thread
 * starts suspended. run() holds the thread's own monitor for its whole life and releases it only
 * inside wait(), where it parks with the recorder stopped whenever bSuspend is set, so
 * SuspendRecord, ResumeRecord and StopThread coordinate with it by taking that same monitor.
 * ResumeRecord must start the recorder (retrying recreation for up to blockTimeout ms) before it
 * clears bSuspend and calls notify(). Errors go to the Handler taken from CSetting as messages
 * with what codes -2 and -3.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.usb.parser.SyncQueue;
import com.landicorp.util.Logger;

import java.util.Date;

/**
 * class: RecordThread
 * extends Thread
 * 录音线程
 */
public class RecordThread extends Thread {
	// 录音采样率
	protected int m_sampleRate = 44100;
	// 录音缓冲区系数
	protected int m_recordBufRate = 4;// 调整recordBufSize的因子
	// 当前设备所需的最小buffer大小
	protected int recordBufSize = 0;
	// 音频数据录制对象
	protected AudioRecord audioRecord = null;
	// 每次读取的数据大小
	protected int readSize = 0;
	// 录音数据队列
	protected SyncQueue<short[]> recordQueue = new SyncQueue<short[]>();
	// 运行状态控制
	protected boolean bExit = false;
	// 线程状态控制
	protected boolean bSuspend = true;
	// 音频启动的最大超时
	protected long blockTimeout = 3000;
	// 向上层通知线程错误信息消息处理器
	protected Handler mRoutineHandler = null;
	// 音频对象同步锁
	protected Object audioLockObject = new Object();
	// 同步锁
	protected Object lockObject = new Object();
	// 录音源，默认值为1
	protected int audioSource = 1;
	/**
	 * Every Logger.writeLog call in this class writes to this file name.
	 */
	public static final String LOG_FILENAME = "I-RecordThread.txt";
	/**
	 * 构造函数
	 */
	public RecordThread(final CSetting setting) {
		// These values replace the field defaults. With a default CSetting the buffer factor
		// becomes 2, not 4, and an out-of-range source such as 9 is turned into 1 by
		// checkAudioSource.
		this.m_sampleRate = setting.getRecordSampleRate();
		this.m_recordBufRate = setting.getRecordBufRate();
		this.mRoutineHandler =setting.getRoutineHandler();
		this.audioSource=checkAudioSource(setting.getRecordSource());
	}

	// 录音源只接受0到6，其他值使用1
	protected int checkAudioSource(final int source)
	{
		int ret=source;
		switch(source)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			break;
		default:
			ret=1;
			break;
		}
		return ret ;
	}
	/**
	 * 音频录制暂停运行
	 */
	public boolean SuspendRecord() {
			// This only raises the flag. The run loop notices it once its current read returns,
			// then stops the recorder and waits.
			synchronized(lockObject)
			{
				if(bSuspend==false)
					this.bSuspend = true;
		    	// While run() is active, entering this monitor waits until the loop has parked in
		    	// wait() or finished, so the call returns only after recording has actually
		    	// paused.
		    	synchronized(this)
		    	{
	
		    	}
			}
			return true;

	}

	/**
	 * 音频录制继续运行
	 */
	public boolean ResumeRecord() {
		// lockObject serializes SuspendRecord and ResumeRecord so their check-then-change of
		// bSuspend cannot interleave.
		synchronized(lockObject)
		{
		if (bSuspend == true) {
		   	// run() releases this monitor only while in wait(). Entering it therefore waits for
		   	// the loop to be parked, and the loop cannot wake until this block exits.
		   	synchronized(this)
	    	{
				// The recorder is started before bSuspend is cleared, so the loop never resumes
				// reading from a recorder that failed to start. The default timeout is 3000 ms.
				if(this.blockForStartAudioRecord(blockTimeout))
				{
				this.bSuspend = false;
				notify();
				
				try {
					// This sleep still holds the monitor, so the woken loop continues only after
					// the 100 ms pause and the exit of this block.
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
				return true;
				}
				else
				{
					// 通知上层音频启动失败
					if (mRoutineHandler != null) {
						Message msg = mRoutineHandler.obtainMessage(
								-2, 0, 0, null);
						msg.sendToTarget();
					}
				}
		    	
	    	}
		}
		else
			return true;
		// Reached only when the recorder could not be started. bSuspend stays true, so the loop
		// stays parked.
		return false;
		}
	}

	/**
	 * 音频录制停止运行
	 */
	public void StopThread() {
		// Suspending first makes a running loop park in wait(). Setting bExit and then
		// interrupting makes that wait() throw, and the loop breaks out.
		this.SuspendRecord();
		bExit = true;
		super.interrupt();
		// If the thread has run, this blocks until run() leaves its synchronized block, which
		// happens after release() has freed the recorder and cleared the queue.
		synchronized(this)
    	{

    	}
	}

	/**
	 * 从音频录制队列获取数据
	 */
	public short[] GetDataFromRecordQueue() {
		// Only the run loop fills this queue, one fully read block per entry.
		return recordQueue.decrease();
	}

	/**
	 * 清空录音数据队列
	 */
	public void reset() {
		if (this.recordQueue != null)
			this.recordQueue.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#start()
	 */
	@Override
	synchronized public void start() {
		// Every start begins suspended, so run() stops the recorder and waits until ResumeRecord
		// is called.
		this.bExit = false;
		this.bSuspend = true;
		super.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// The control methods depend on this monitor being held for the thread's whole life except
		// during wait().
		synchronized(this)
		{
		super.run(); 
		short[] readBuf = null;

		int sizeShouldRead; // 应读数目
		int sizeRealRead ; // 实读数目
		int sizeMoveRead ; // 存数位置
		try {
			// This raises the priority and builds the recorder. Starting it is left to
			// ResumeRecord.
			this.init();
			while (true) {
				// 暂停处理
				if (this.bSuspend) {
					this.stopAudioRecord();
					// 清空缓冲区
					if (this.recordQueue != null)
					{
						// Blocks still queued are dropped on each pause, so data recorded before a
						// suspend is never handed out after resume.
						this.recordQueue.clear();
					}
					try {
						// Woken either by notify() from ResumeRecord or by the interrupt from
						// StopThread.
						wait();
					} catch (InterruptedException e) {// 线程被中断唤醒
						// 最终退出
						if (this.bExit)
							break;
					}
				}
				// 最终退出
				if (this.bExit)
					break;
				// readSize is the device minimum buffer size computed in initForAudioRecord, so
				// each queued block holds that many shorts.
				sizeShouldRead = this.readSize;
				sizeRealRead = 0; // 实读数目
				sizeMoveRead = 0; // 存数位置
				readBuf = new short[sizeShouldRead];
				// Partial reads accumulate. With readSize 4096, reads of 2500 and then 1596 fill
				// offsets 0 to 2499 and 2500 to 4095, and sizeShouldRead reaches 0.
				do {
					sizeRealRead = audioRecord.read(readBuf, sizeMoveRead,
							sizeShouldRead);
					// An error code or a zero-length read ends the attempt with sizeRealRead not
					// positive, so the partly filled buffer is not queued.
					if (sizeRealRead == AudioRecord.ERROR_INVALID_OPERATION
							|| sizeRealRead == AudioRecord.ERROR_BAD_VALUE
							|| sizeRealRead==0) {
						break;
					}
					sizeShouldRead -= sizeRealRead;
					sizeMoveRead += sizeRealRead;
				} while (sizeShouldRead > 0);
				// 读取正常
				if (sizeRealRead > 0) {
					this.recordQueue.increase(readBuf);
				} else {
					// 如果线程不在暂停或退出状态，则是被未知原因停止录音
					if (!this.bSuspend && !this.bExit) {
						if (this.mRoutineHandler != null) {
							Message msg = mRoutineHandler.obtainMessage(
									-3, 0, 0, null);
							msg.sendToTarget();
						}
						// Each failed read while running triggers one rebuild-and-start attempt of
						// the recorder.
						this.releaseAudioRecord();
						this.tryForStartAudioRecord();
					}

				}

			}
		}
		catch(Exception ex)
		{
			// Any exception ends the loop. The finally block still frees the recorder and empties
			// the queue.
			ex.printStackTrace();
		}
		finally {
			this.release();
		}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * 音频数据录制初始化
	 */
	protected void initForAudioRecord()
	{
		try{
			// The recorder buffer is this minimum times m_recordBufRate. For example, a minimum of
			// 4096 with factor 2 gives 8192.
			recordBufSize = AudioRecord.getMinBufferSize(m_sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			readSize = recordBufSize;

			this.audioRecord = new AudioRecord(this.audioSource, m_sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					this.m_recordBufRate * recordBufSize);
		}
		catch(Exception ex)
		{
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : initForAudioRecord exception :"+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * 音频数据开始录制
	 */
	protected boolean startForAudioRecord() {
		try{
		// Returns false when no recorder exists (never built, or released), so callers rebuild it.
		if(this.audioRecord==null)
			return false;
		
		// A recorder that is already recording counts as success, which makes repeated starts
		// harmless.
		if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
		{
			return true;
		}
		try
		{
			// A recorder whose construction failed stays uninitialized and cannot start; callers
			// recreate it.
			if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				return false;
			}
			this.audioRecord.startRecording();
			// Success is judged by the recording state after the call, not by the absence of an
			// exception.
			if(this.audioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING)
				return true;
		} catch (IllegalStateException ex) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "startForAudioRecord start Exception:"+ex.toString());
			ex.printStackTrace();
			return false;
		}
		}
		catch(Exception ex)
		{
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : startForAudioRecord exception :"+ex.toString());
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * 音频数据开始一次录制
	 */
	protected boolean tryForStartAudioRecord() {
		// Makes at most one rebuild attempt, with no timeout loop, unlike
		// blockForStartAudioRecord.
		if(this.startForAudioRecord()==false)
		{
			this.releaseAudioRecord();
			this.initForAudioRecord();
			return this.startForAudioRecord();
		}

		return true;
	}

	/**
	 * 音频数据开始录制，失败时在超时内反复重建录音对象
	 */
	protected boolean blockForStartAudioRecord(final long lTimeout) {
		if(this.startForAudioRecord()==false)
		{
			this.releaseAudioRecord();
			// The clock starts after the first failure. Each pass rebuilds the recorder, so with
			// 3000 ms the attempts repeat until one starts or 3000 ms have elapsed.
			Date beginDate=new Date();
			Date curDate=null;
			while(true)
			{
				this.releaseAudioRecord();
				this.initForAudioRecord();
				if(this.startForAudioRecord())
					return true;
				curDate=new Date();
				if(curDate.getTime()-beginDate.getTime()>=lTimeout)
				{
					Logger.shareInstance().writeLog(LOG_FILENAME, "blockForStartAudioRecord Timeout :"+lTimeout);
					return false;
				}
				// bExit lets StopThread cut the retry loop short.
				if(this.bExit)
					return false;
			}
		}
		return true;
	}

	/**
	 * 停止音频数据录制
	 */
	protected void stopAudioRecord()
	{
		try
		{
		if (this.audioRecord != null) {
			// stop() is called only on a recorder that was initialized. A failure here is logged,
			// and release continues.
			if (this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
				try {
					this.audioRecord.stop();
				} catch (IllegalStateException ex) {
					Logger.shareInstance().writeLog(LOG_FILENAME, "audioRecord stop fail,state is wrong :"+ex.toString());
					ex.printStackTrace();
				}
			}
		}
		}
		catch(Exception ex)
		{
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : stopAudioRecord exception :"+ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * 释放音频数据录制
	 */
	protected void releaseAudioRecord() {
		// Releases can come from both the recording thread and the thread calling ResumeRecord, so
		// they are serialized on audioLockObject.
		synchronized(this.audioLockObject)
		{
		try
		{
		if (this.audioRecord != null) {
			this.stopAudioRecord();
			this.audioRecord.release();
			// After nulling, startForAudioRecord returns false until initForAudioRecord builds a
			// new recorder.
			this.audioRecord = null;
		}
		}
		catch(Exception ex)
		{
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : releaseAudioRecord exception:"+ex.toString());
			ex.printStackTrace();
		}
		}
	}

	/**
	 * 初始化运行音频录制线程
	 */
	protected void init() {
		// setThreadPriority affects the calling thread, which is why this is called from run() on
		// the recording thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		if (this.audioRecord == null)
			this.initForAudioRecord();
	}

	/**
	 * 释放音频录制线程
	 */
	protected void release() {
		// Runs from run()'s finally block, whatever ended the loop.
		this.releaseAudioRecord();
		if (this.recordQueue != null)
			this.recordQueue.clear();

	}

}
