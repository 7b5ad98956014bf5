/*
 * Holds one set of audio link parameters: wave shape, send and receive baud, send volume, voltage,
 * audio source, frame length and the play and record sample frequencies. CSetting.initSetting
 * copies these into a CSetting. Both constructors set the two sample frequencies to 44100, and
 * only the XCP_set methods change them. The no-argument constructor supplies the defaults CSetting
 * uses when it is given no parameter object. clone returns an independent copy because every field
 * is a primitive.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.util.Logger;

/**
 * 音频数据设置
 */
public class AudioCommParam implements Cloneable {
	//波形
	protected int wave;
	//发送波特率
	protected short sendBaud;
	//发送数据音量
	protected float sendVolume;
	//接收波特率
	protected short recvBaud;
	//电压
	protected short voltage;
	//音频数据源
	protected int audioSource;
	//数据帧长度
	protected short frameLength;
	//播放采样频率
	protected int playSampleFrequency; 
	//录音采样频率
	protected int recordSampleFrequency;
	/**
	 * Log file for clone failures.
	 */
	private static final String LOG_FILENAME = "I-AudioCommParam.txt";
	//获取播放采样频率
	public int XCP_getPlaySampleFrequency() {
		return playSampleFrequency;
	}

	//获取录音采样频率
	public int XCP_getRecordSampleFrequency() {
		return recordSampleFrequency;
	}

	//设置播放采样频率
	public void XCP_setPlaySampleFrequency(int playSampleFrequency) {
		this.playSampleFrequency = playSampleFrequency;
	}

	//设置录音采样频率
	public void XCP_setRecordSampleFrequency(int recordSampleFrequency) {
		this.recordSampleFrequency = recordSampleFrequency;
	}

	//获取波形
	public int XCP_getWave() {
		return wave;
	}

	//设置波形
	public void XCP_setWave(int wave) {
		this.wave = wave;
	}

	//获取发送波特率
	public short XCP_getSendBaud() {
		return sendBaud;
	}

	//设置发送波特率
	public void XCP_setSendBaud(short sendBaud) {
		this.sendBaud = sendBaud;
	}

	//获取发送数据音量
	public float XCP_getSendVolume() {
		return sendVolume;
	}

	//设置发送数据音量
	public void XCP_setSendVolume(float sendVolume) {
		this.sendVolume = sendVolume;
	}

	//获取接收波特率
	public short XCP_getRecvBaud() {
		return recvBaud;
	}

	//设置接收波特率
	public void XCP_setRecvBaud(short recvBaud) {
		this.recvBaud = recvBaud;
	}

	//获取电压
	public short XCP_getVoltage() {
		return voltage;
	}

	//设置电压
	public void XCP_setVoltage(short voltage) {
		this.voltage = voltage;
	}

	//获取音频数据源
	public int XCP_getAudioSource() {
		return audioSource;
	}

	//设置音频数据源
	public void XCP_setAudioSource(int audioSource) {
		this.audioSource = audioSource;
	}

	//获取数据帧长度
	public short XCP_getFrameLength() {
		return frameLength;
	}

	//设置数据帧长度
	public void XCP_setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	//音频数据设置构造函数
	public AudioCommParam(int wave, short sendbaudrate, float volume,
			short recvbaudrate, short voltage, int audioSource,
			short frameLength,String model) {
		super();
		this.wave = wave;
		this.sendBaud = sendbaudrate;
		this.sendVolume = volume;
		this.recvBaud = recvbaudrate;
		this.audioSource = audioSource;
		this.voltage = voltage;
		this.frameLength = frameLength;
		// The sample frequencies are not constructor arguments. They start at 44100 regardless of
		// the other values passed in.
		this.playSampleFrequency= 44100;
		this.recordSampleFrequency = 44100;
	}

	@Override
	public String toString() {
		// Object.toString (class name and hash) comes first, then every field, including both
		// sample frequencies.
		String str = super.toString() + " { wave = " + wave + " sendBaud = "
				+ sendBaud + " sendVolume = " + sendVolume + " recvBaud = "
				+ recvBaud + " audioSource = " + audioSource + " voltage = "
				+ voltage + " frameLength = " + frameLength
				+ " playSampleFrequency = " + playSampleFrequency
				+ " recordSampleFrequency = " + recordSampleFrequency + " } ";
		return str;
	}

	// 复制音频参数，失败时返回null
	@Override
	public AudioCommParam clone() {
		AudioCommParam acp = null;
		try {
			// Object.clone copies each field. Because the class implements Cloneable, the catch is
			// not expected to run, and the null return stays theoretical.
			acp = (AudioCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "AudioCommParam : clone throw CloneNotSupportedException = " + e.getMessage());
		}
		return acp;
	}
	
	//无参数时默认去构造
	public AudioCommParam() {
        // The default frame length 256 is at least CSetting.FRAME_LENGTH_MIN (64), so initSetting
        // accepts these defaults. The voltage 1500 replaces CSetting's own field default of 3300.
        this.wave = 1; //WAVE_SHAPE_SQUARE;
        this.sendBaud = 3675;
        this.sendVolume = (float) 1.0;
        this.recvBaud = 3675;
        this.audioSource = 1;
        this.voltage = (short) 1500;
        this.frameLength = 256;
        this.playSampleFrequency= 44100;
		this.recordSampleFrequency = 44100;
    }
}
