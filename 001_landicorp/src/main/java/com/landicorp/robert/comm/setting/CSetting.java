/*
 * Holds the audio link configuration and creates the objects that use it. initSetting fills the
 * baud rates, volume, wave shape, voltage, frame length, record source and sample rates from an
 * AudioCommParam, using that class's defaults when given null. The buffer factors and the Handler
 * keep their field values unless set directly. RecordThread reads the record sample rate, buffer
 * factor, source and Handler from here. getEncode picks a sine or square encoder by waveShape,
 * while getDecode, getPlayThread and getDecodeThread each return a new fixed type built from this
 * setting.
 */
package com.landicorp.robert.comm.setting;

import android.os.Handler;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SineEncodeForProtocol;
import com.landicorp.robert.comm.encode.SquareEncodeForProtocol;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.PlayThreadEfficient;

/**
 * class: CSetting 音频设置
 */

public class CSetting {

	// 正弦波形
	public static final int WAVE_SHAPE_SINE = 0;
	// 方波
	public static final int WAVE_SHAPE_SQUARE = 1;
	// 最小帧长度
	public static final int FRAME_LENGTH_MIN = 64;
	// 波形图形
	protected int waveShape = 1;
	// 发送（播放）波特率
	protected int playBaudRate = 3675;
	// 播放采样率
	protected int playSampleRate = 44100;
	// 播放声音音量
	protected float playVolume = 1.0F;
	// 录制（解码）波特率
	protected int recordBaudRate = 3675;
	// 录制采样率
	protected int recordSampleRate = 44100;
	// 设备输出电压
	protected int deviceOutputVoltage = 3300;
	// 播放缓存乘法系数
	protected int playBufRate = 1;
	// 录制缓存乘法系数
	protected int recordBufRate = 2;
	// 一次能传递的最大数据帧长度
	protected int frameMaxLength = 256;
	// 录音的音频流
	protected int recordSource = 1;
	// UI消息处理器
	protected Handler mRountineHandler = null;

	/**
	 * 获取一次性传输的最大帧包长度
	 * 
	 * @return int 帧包长度
	 */
	public int getFrameMaxLength() {
		return frameMaxLength;
	}
	
	/**
	 * 获取播放采样速率
	 * 
	 * @return int 播放采样速率
	 */

	public int getPlaySampleRate() {
		return playSampleRate;
	}
	
	/**
	 * 获取录音采样速率
	 * 
	 * @return int 录音采样速率
	 */

	public int getRecordSampleRate() {
		return recordSampleRate;
	}
	/* ------------------------------------------音频Buffer设置--------------------------------------------- */
	/**
	 * 获取录音缓冲区大小调整系数
	 * 
	 * @return 录音缓冲区大小调整系数
	 */
	// 录音Buf大小的乘法系数
	public int getRecordBufRate() {
		// RecordThread multiplies the device minimum buffer size by this. initSetting never
		// changes it, so it stays 2 unless setRecordBufRate is called.
		return recordBufRate;
	}

	/**
	 * 获取播放缓冲区大小调整系数
	 * 
	 * @return 播放缓冲区大小调整系数
	 */
	// 播放Buf大小的乘法系数
	public int getPlayBufRate() {
		// initSetting never changes this, so it stays 1 unless setPlayBufRate is called.
		return playBufRate;
	}

	/**
	 * 获取录音波特率
	 * 
	 * @return 录音波特率
	 */
	// 接收波特率
	public int getRecordBaudRate() {
		return recordBaudRate;
	}
	/**
	 * 获取录音源
	 * 
	 * @return 录音源
	 */
	public int getRecordSource() {
		return recordSource;
	}
	/**
	 * 获取播放波特率
	 * 
	 * @return 播放波特率
	 */
	public int getPlayBaudRate() {
		return playBaudRate;
	}

	/**
	 * 获取播放音频数据的波形
	 * 
	 * @return 播放音频数据的波形
	 */
	public int getWaveShape() {
		return waveShape;
	}

	/**
	 * 获取播放音量
	 * 
	 * @return 当前播放音量
	 */
	public float getPlayVolume() {
		return playVolume;
	}

	/**
	 * 获取设备输出电压
	 * 
	 * @return 设备输出电压
	 */
	public int getDeviceOuputVoltage() {
		return deviceOutputVoltage;
	}
	/**
	 * 获取消息处理器
	 * 
	 * @return 消息处理器
	 */
	public Handler getRoutineHandler() {
		// Null unless setRoutineHandler was called or the value was copied from another setting.
		// RecordThread then sends no error messages.
		return mRountineHandler;
	}
	/* ---------------------------------------设置播放的采样频率----------------------------------------- */
	/**
	 * 设置播放的采样频率
	 * 
	 * @param sampleRate
	 *            播放的采样频率
	 */
	public void setPlaySampleRate(final int sampleRate) {
		this.playSampleRate = sampleRate;
	}
	
	/**
	 * 设置录音源的采样频率
	 * 
	 * @param sampleRate
	 *            录音源的采样频率
	 */
	public void setRecordSampleRate(final int sampleRate) {
		this.recordSampleRate = sampleRate;
	}
	/*--------------------------------保存录音Buffer设置-----------------------------------*/
	/**
	 * 设置录音缓存区大小调整系数
	 * 
	 * @param bufRate
	 *            录音缓存区大小调整系数
	 */
	public void setRecordBufRate(final int bufRate) {
		this.recordBufRate = bufRate;
	}
	
	/* ----------------------------------- 设置播放音频缓冲区大小----------------------------------*/

	/**
	 * 设置播放缓存区大小调整系数
	 * 
	 * @param bufRate
	 *            播放缓存区大小调整系数
	 */
	public void setPlayBufRate(final int bufRate) {
		this.playBufRate = bufRate;
	}

	/* ----------------------------------- 设置输入波特率----------------------------------*/
	/**
	 * 设置输入波特率
	 * 
	 * @param baudRate
	 *            输入波特率
	 */
	public void setRecordBaudRate(final int baudRate) {
		this.recordBaudRate = baudRate;
	}
	/* ----------------------------------- 设置录音源----------------------------------*/
	/**
	 * 设置录音源
	 * 
	 * @param source
	 *            录音源
	 */
	public void setRecordSource(int source) {
		this.recordSource = source;
	}
	/**
	 * 设置播放波特率
	 * 
	 * @param baudRate
	 *            播放波特率
	 */
	public void setPlayBaudRate(int baudRate) {
		this.playBaudRate = baudRate;
	}

	/**
	 * 设置播放音频数据的波形
	 * 
	 * @param shape
	 *            音频播放波形
	 */
	public void setWaveShape(final int shape) {
		this.waveShape = shape;
	}

	/**
	 * 设置播放声音音量
	 * 
	 * @param volume
	 *            声音播放音量
	 */
	public void setPlayVolume(float volume) {
		this.playVolume = volume;
	}

	/**
	 * 设置设备输出电压
	 * 
	 * @param voltage
	 *            输出电压大小
	 */
	public void setDeviceOuputVoltage(int voltage) {
		this.deviceOutputVoltage = voltage;
	}

	/**
	 * 设置一次性传输的最大帧包长度
	 * 
	 * @param length
	 *            一次性传输的最大帧包长度
	 */
	public void setFrameMaxLength(int length) {
		this.frameMaxLength = length;
	}
	/**
	 * 设置消息处理器
	 * 
	 * @param handler
	 *            消息处理器
	 */
	public void setRoutineHandler(final Handler handler) {
		this.mRountineHandler = handler;
	}

	/**
	 * 获取数据解码类
	 * 
	 * @return 音频数据解码类
	 */
	public Decode getDecode() {
		// Always the square-wave decoder, whatever waveShape holds.
		return new SquareDecode();
	}

	/**
	 * 获取音频数据编码类
	 * 
	 * @return 音频数据编码类
	 */
	public Encode getEncode() {
		Encode ec = null;

		// Only WAVE_SHAPE_SINE (0) selects the sine encoder. WAVE_SHAPE_SQUARE (1) and any other
		// value, such as 7, fall through to the square encoder. The encoder receives this setting
		// so it can read the current values.
		switch (this.getWaveShape()) {
		case CSetting.WAVE_SHAPE_SINE:
			ec = new SineEncodeForProtocol(this);
			break;
		default:
			ec = new SquareEncodeForProtocol(this);
			break;
		}

		return ec;
	}

	/**
	 * 获取音频播放线程
	 * 
	 * @return 音频播放线程
	 */
	public PlayThread getPlayThread() {
		// Each call builds a new thread object.
		return new PlayThreadEfficient(this);
	}

	/**
	 * 获取音频解码线程
	 * 
	 * @return 音频解码线程
	 */
	public DecodeThread getDecodeThread() {
		return new DecodeThread(this);
	}

	/**
	 * 构造函数
	 */
	public CSetting() {
		// Null makes initSetting use AudioCommParam defaults. For example, the voltage becomes
		// 1500 instead of the field's 3300.
		this.initSetting(null);
	}

	/**
	 * 构造函数
	 * @param param
	 * 音频设置参数
	 */
	public CSetting(final AudioCommParam param) {
		this.initSetting(param);
	}

	/**
	 * 构造函数
	 * @param setting
	 * 设置参数
	 */
	public CSetting(final CSetting setting) {
		// Copies all twelve fields. The Handler reference is shared with the source setting, not
		// duplicated.
		this.deviceOutputVoltage = setting.deviceOutputVoltage;
		this.frameMaxLength = setting.frameMaxLength;
		this.mRountineHandler = setting.mRountineHandler;
		this.playBaudRate = setting.playBaudRate;
		this.playBufRate = setting.playBufRate;
		this.playSampleRate = setting.playSampleRate;
		this.playVolume = setting.playVolume;
		this.recordBaudRate = setting.recordBaudRate;
		this.recordSampleRate = setting.recordSampleRate;
		this.recordSource = setting.recordSource;
		this.recordBufRate = setting.recordBufRate;
		this.waveShape = setting.waveShape;
	}

	/**
	 * 根据音频参数初始化设置，参数为空时使用默认参数
	 * @param param
	 * 音频设置参数
	 */
	public void initSetting(AudioCommParam param) {

		if (param == null)
			param = new AudioCommParam();
		// This check runs before any setter, so a rejected parameter changes nothing. A frame
		// length of 63 throws and 64 passes.
		if (param.XCP_getFrameLength() < FRAME_LENGTH_MIN) {
			throw new IllegalArgumentException(
					"CSetting : initSetting argument param's framelength is too small,it should be larger than "
							+ FRAME_LENGTH_MIN);
		}
		// Short values widen to int. The play and record buffer factors and the Handler are not
		// touched here.
		this.setPlayBaudRate(param.XCP_getSendBaud());
		this.setRecordBaudRate(param.XCP_getRecvBaud());
		this.setPlayVolume(param.XCP_getSendVolume());
		this.setWaveShape(param.XCP_getWave());
		this.setDeviceOuputVoltage(param.XCP_getVoltage());
		this.setFrameMaxLength(param.XCP_getFrameLength());
		this.setRecordSource(param.XCP_getAudioSource());
		this.setPlaySampleRate(param.XCP_getPlaySampleFrequency());
		this.setRecordSampleRate(param.XCP_getRecordSampleFrequency());
		// This clears only the local reference. The caller's object is unaffected.
		param = null;
	}

	/**
	 * 获取参数设置的字符串值
	 */
	@Override
	public String toString() {
		String description = " setting: wave = " + this.waveShape
				+ "; sendBaudrate = " + this.playBaudRate + "; sendVolume = "
				+ this.playVolume + "; recvBaudrate = " + this.recordBaudRate
				+ "; ; voltage = " + this.deviceOutputVoltage + "; AudioSource = "
				+ this.recordSource + "; FrameLength = "
				+ this.frameMaxLength + "; sendSampleRate = "
				+ this.playSampleRate + "; recvSampleRate = "
				+ this.recordSampleRate; 
		// Object.toString (class name and hash) comes before the field list.
		return super.toString() + description;
	}
}
