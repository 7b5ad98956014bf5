/*
 * Runs a loop that takes waveforms from playQueue and writes them to an AudioTrack. The thread
 * starts suspended and waits until ResumePlay creates and starts the track. Reset increments
 * resetCount, so writeWave stops between buffers and a wave already taken but not written is
 * dropped. StopThread ends the loop, which releases the track and clears the queue on its way out.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.usb.parser.SyncQueue;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

/**
 * class: PlayThread
 * extends Thread
 * 播放线程: plays the queued waveforms on an AudioTrack, the mirror of RecordThread.
 */
public class PlayThread extends Thread {
	// 播放采样率
	protected int m_sampleRate = 44100;
	// 播放缓冲区系数
	protected int m_playBufRate = 1;
	// 播放音量
	protected float m_playVolume = 1.0F;
	// 声道配置
	protected int m_channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	// 播放缓冲区大小(字节)
	protected int playBufSize = 0;
	// 音频数据播放对象
	protected AudioTrack audioTrack = null;
	// 播放数据队列
	protected SyncQueue<short[]> playQueue = new SyncQueue<short[]>();
	// 运行状态控制
	protected volatile boolean bExit = false;
	// 线程状态控制
	protected volatile boolean bSuspend = true;
	// 每次清空播放数据时加一，正在写的波形见到变化即停止
	protected volatile int resetCount = 0;
	// 同步锁
	protected final Object lockObject = new Object();
	// 等待播放数据的时长(毫秒)，到时检查退出标志
	protected static final long WAIT_STEP = 100;
	public static final String LOG_FILENAME = "I-PlayThread.txt";

	public PlayThread(final CSetting setting) {
		this(setting, AudioFormat.CHANNEL_OUT_MONO);
	}

	public PlayThread(final CSetting setting, final int channelConfig) {
		// The settings are read once here, so later changes to the setting object do not reach a
		// running thread.
		this.m_sampleRate = setting.getPlaySampleRate();
		this.m_playBufRate = setting.getPlayBufRate();
		this.m_playVolume = setting.getPlayVolume();
		this.m_channelConfig = channelConfig;
	}

	/**
	 * 加入一段待播放的波形
	 */
	public void Play(short[] wave) {
		// Not held back by suspension: waveforms queue up while the thread is suspended and play
		// after ResumePlay.
		playQueue.increase(wave);
	}

	/**
	 * 静音: the track keeps running at volume 0.
	 */
	public void SetSoftMute() {
		synchronized (lockObject) {
			if (null != audioTrack) {
				audioTrack.setVolume(0.0F);
			}
		}
	}

	/**
	 * 恢复设定音量
	 */
	public void SetSoftPower() {
		synchronized (lockObject) {
			if (null != audioTrack) {
				audioTrack.setVolume(m_playVolume);
			}
		}
	}

	/**
	 * 暂停播放: the waveform being written plays out, then the thread waits for ResumePlay.
	 */
	public void SuspendPlay() {
		// Needs no lock: run checks bSuspend before each write and then waits on lockObject.
		bSuspend = true;
	}

	/**
	 * 开始或恢复播放, creating the track on first use. Returns false when the track cannot be
	 * initialised.
	 */
	public boolean ResumePlay() {
		synchronized (lockObject) {
			if (null == audioTrack) {
				initForAudioTrack();
			}
			// A track that fails to initialise is released, so a later ResumePlay tries to create
			// it again.
			if (null == audioTrack || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				releaseAudioTrack();
				return false;
			}
			try {
				audioTrack.play();
			} catch (IllegalStateException ex) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "ResumePlay play exception :" + ex.toString());
				return false;
			}
			bSuspend = false;
			// Wakes run from its wait in the suspend loop.
			lockObject.notifyAll();
			return true;
		}
	}

	/**
	 * 清空待播放的数据
	 */
	public void Reset() {
		// Increased before the queue is cleared, so a wave that run has already taken is seen as
		// stale and dropped.
		resetCount++;
		playQueue.clear();
		synchronized (lockObject) {
			if (null != audioTrack) {
				// In stream mode, flush discards data written to the track but not yet played.
				audioTrack.flush();
			}
		}
	}

	/**
	 * 停止播放线程
	 */
	public void StopThread() {
		bExit = true;
		// The interrupt wakes run from lockObject.wait, where it then sees bExit.
		interrupt();
	}

	@Override
	public void run() {
		try {
			short[] wave = null;
			int waveCount = 0;
			while (!bExit) {
				synchronized (lockObject) {
					// Waiting inside a loop guards against spurious wakeups and against ResumePlay
					// arriving before the wait.
					while (bSuspend && !bExit) {
						try {
							lockObject.wait();
						} catch (InterruptedException e) {
							// bExit is checked again
						}
					}
				}
				// A wave is kept across iterations when a suspension arrives after it was taken.
				// After ResumePlay that same wave is written, unless a Reset came in between.
				if (null == wave || waveCount != resetCount) {
					waveCount = resetCount;
					wave = playQueue.decrease(WAIT_STEP);
				}
				// The wave taken while suspended is kept and not written; the loop goes back to
				// wait.
				if (null == wave || bSuspend || bExit) {
					continue;
				}
				writeWave(wave);
				wave = null;
			}
		} catch (Exception ex) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "PlayThread : run exception :" + ex.toString());
		} finally {
			// Runs however the loop ends, exceptions included, so the track is always released.
			releaseAudioTrack();
			playQueue.clear();
		}
	}

	/**
	 * Writes the waveform a track buffer at a time, so a Reset stops a long waveform after the
	 * buffer being written.
	 */
	protected void writeWave(short[] wave) {
		byte[] pcm = StringUtil.shortArrayToByteArray(wave);
		int count = resetCount;
		// For example, with playBufSize 3528 a 10000-byte wave is written as 3528, 3528 and 2944
		// bytes. A Reset or StopThread takes effect before the next chunk.
		for (int pos = 0; pos < pcm.length && !bExit && count == resetCount; pos += playBufSize) {
			// A negative result is an AudioTrack error code, and the rest of the wave is given up.
			if (writeAudioTrack(pcm, pos, Math.min(playBufSize, pcm.length - pos)) < 0) {
				break;
			}
		}
	}

	protected int writeAudioTrack(byte[] pcm, int offset, int size) {
		// Read into a local because releaseAudioTrack may set the field to null from another
		// thread.
		AudioTrack track = audioTrack;
		if (null == track) {
			return AudioTrack.ERROR_INVALID_OPERATION;
		}
		return track.write(pcm, offset, size);
	}

	/**
	 * 音频播放初始化; a failure is only logged and leaves audioTrack null.
	 */
	protected void initForAudioTrack() {
		try {
			// The buffer is m_playBufRate times the platform minimum for this rate and channel
			// layout, in bytes.
			playBufSize = m_playBufRate * AudioTrack.getMinBufferSize(m_sampleRate, m_channelConfig,
					AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_sampleRate, m_channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
		} catch (Exception ex) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "PlayThread : initForAudioTrack exception :" + ex.toString());
			audioTrack = null;
		}
	}

	protected void releaseAudioTrack() {
		synchronized (lockObject) {
			if (null != audioTrack) {
				try {
					// stop can throw on a track that never played; the track is still released
					// after that.
					audioTrack.stop();
				} catch (IllegalStateException ex) {
					Logger.shareInstance().writeLog(LOG_FILENAME, "audioTrack stop fail :" + ex.toString());
				}
				audioTrack.release();
				audioTrack = null;
			}
		}
	}
}
