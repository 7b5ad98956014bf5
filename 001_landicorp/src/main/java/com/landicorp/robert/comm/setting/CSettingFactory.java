/*
 * Builds CSetting instances from a given AudioCommParam. When that parameter is null, it loads one
 * through CommParamLoader from a classpath XML resource, reading the "audio" tag. MHCreate uses
 * the MH resource and wraps the result in a CMHSetting. F2FCreate uses the default resource,
 * builds a plain CSetting and logs the argument, path and resulting setting.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;

import com.landicorp.util.Logger;

//This is setting factory which can produce setting instance.
public class CSettingFactory {
	public static final String TAG_AUDIO_STRING = "audio";
	public static final String PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/CommParams.xml";
	public static final String MH_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/MHCommParams.xml";
	public static final String RP170C_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP170CommParams.xml";
	public static final String M15_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/M15CommParams.xml";
	public static final String RP450_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP450CommParams.xml";
	public static final String RP350X_UNWORKING_BATCH_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP350X_unworking_batch_CommParams.xml";
	
	/**
	 * These device identifiers are read once, when the class loads.
	 */
	public static final String mBrand = Build.BRAND;
	public static final String mModel = Build.MODEL;
	public static final String mManufacturer = Build.MANUFACTURER;

	private static final String LOG_FILENAME = "I-CSettingFactory.txt";

	//create setting and load config from xml file when param is null.
	public static CSetting MHCreate(AudioCommParam param) {
		CSetting setting = null;
		if (param == null) {
			String path;
			path = MH_PATH_RESOURCE_STRING;
			// The loaded object is passed straight to CMHSetting.
			param = new CommParamLoader<AudioCommParam>(TAG_AUDIO_STRING)
					.LoadFromResource(path);
		}

		setting = new CMHSetting(param);
		return setting;
	}

	/**
	 * 创建F2F设置，参数为空时加载系统参数文件
	 * 
	 * @param param	音频设置参数
	 * @return		返回加载的系统参数对象
	 */
	public static CSetting F2FCreate(AudioCommParam param) {

		// String concatenation logs "null" when no parameter was passed.
		Logger.shareInstance().writeLog(LOG_FILENAME,"F2FCreate argument = " + param);
		CSetting setting = null;
		if (param == null) {
			String path;
			path = PATH_RESOURCE_STRING;
			Logger.shareInstance().writeLog(LOG_FILENAME,"F2FCreate path = " + path);
			param = new CommParamLoader<AudioCommParam>(TAG_AUDIO_STRING)
					.LoadFromResource(path);
		}
		// If the loader yields null, initSetting falls back to AudioCommParam defaults. A loaded
		// frame length below 64 makes this constructor throw IllegalArgumentException.
		setting = new CSetting(param);
		Logger.shareInstance().writeLog(LOG_FILENAME,"F2FCreate setting = " + setting);
		return setting;
	}
}
