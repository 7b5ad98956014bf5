package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private boolean mOpenState = false;
	private SetupConnectionThread mSetupConnectionThread = null;
	private int commMode = -1;
	private boolean isBreakOpenProcess = false;

	private static short TestMode_RfCommMethodNum = -1;
	private static short TestMode_needPair = -1;
	private static short TestMode_SleepTime = -1;

	private BluetoothAdapter mBluetoothAdapter = null;
	private boolean bDownloadSuspend = false;
	private boolean bDownloadClear = false;

	@Override
	public void stopCalibrate() {
		BluetoothLog.w("BluetoothCommManager", "stopCalibrate()");
		isStopCalibrate = true;
	}

	private CalibrateParamCallback mCpCallback = null;
	private String mCpCallbackInfo = null;
	private double mCpCallbackProgress = 0;
	private double mCpCallbackSum = 0;
	private BluetoothCommParam mBluetoothCommParam = null;
	private boolean isCalibrating = false;
	private boolean isStopCalibrate = false;

	@Override
	public boolean calibrateCommParameter(String identifiers,
			CalibrateParamCallback cpcb) {
		BluetoothLog.w("BluetoothCommManager",
				"calibrateCommParameter begin!!");
		this.mCpCallback = cpcb;
		if (identifiers == null) {
			if (cpcb != null) {
				BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--identifiers==null");
				// callback 返回错误信息:该接口不可接受null的identifiers!!!
				mCpCallbackInfo = "identifiers==null";
				final String Info = this.mCpCallbackInfo;
				new Thread() {
					@Override
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-1, null);
					}
				}.start();
			}
			isCalibrating = false;
			return false;
		}
		if (isCalibrating) {
			if (cpcb != null) {
				BluetoothLog
						.w("BluetoothCommManager",
								"calibrateCommParameter--is Calibrating now, can't calibrate again!");
				mCpCallbackInfo = "is Calibrating now, can't calibrate again!";
				final String Info = this.mCpCallbackInfo;
				new Thread() {
					@Override
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-2, null);
					}
				}.start();
			}
			return false;
		}
		isCalibrating = true;
		isStopCalibrate = false;

		int ret = -100;
		double progress = 0;
		double sum = 0;
		// The total is 0+1+...+12 = 78. Progress adds i on each attempt, so after attempt i it is
		// i(i+1)/2. For example, i=3 gives 6/78, about 7.7%, and i=12 gives 78/78 = 100%.
		for (int i = 0; i <= 12; i++) {
			sum = sum + i;
		}
		// Parameter numbers 0 to 12 are tried in turn, and 0 is reported as the default. The first
		// one that opens wins.
		for (int i = 0; i <= 12; i++) {
			// The stop request is only seen here, at the start of an attempt. An attempt already
			// running still finishes its pause and open before the loop exits with -4.
			if (isStopCalibrate) {
				// 外部调用了stopCalibrate,退出
				BluetoothLog
						.w("BluetoothCommManager",
								"calibrateCommParameter--exit beacuse stopCalibrate()");
				if (cpcb != null) {
					mCpCallbackInfo = "stopCalibrate successful";
					final String Info = this.mCpCallbackInfo;
					new Thread() {
						@Override
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onComplete(-4, null);
						}
					}.start();
				}
				isCalibrating = false;
				return false;
			}
			mBluetoothCommParam = new BluetoothCommParam((short) (0 + i));
			BluetoothLog.w("BluetoothCommManager",
					"calibrateCommParameter--try use PARAMETER_NUMBER_"
							+ mBluetoothCommParam.getBluetoothParamNumber());
			progress = progress + i;
			if (cpcb != null) {
				if (i == 0) {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_"
							+ mBluetoothCommParam.getBluetoothParamNumber()
							+ " to open";
				}
				mCpCallbackProgress = progress;
				mCpCallbackSum = sum;
				final String Info = this.mCpCallbackInfo;
				new Thread() {
					@Override
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onProgress(100d * mCpCallbackProgress
								/ mCpCallbackSum);
					}
				}.start();
			}
			// Each attempt starts from a closed link so that one parameter set does not inherit
			// the state of the previous one.
			closeResource();

			// cancel pair
			BluetoothDevice btDev = mBluetoothAdapter
					.getRemoteDevice(identifiers);
			// An existing bond is removed before every attempt, so each parameter set is tested
			// with pairing done from scratch. A failed unbond is only logged, and the attempt goes
			// ahead.
			if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!ClsUtils.removeBond(btDev.getClass(), btDev)) {
						BluetoothLog.w("BluetoothCommManager",
								"cancel pair failed");
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"cancel pair Success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager",
							"cancel pair Exception");
				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "not paired");
			}
			try {
				// This adds a 3 s pause per attempt, so trying all 13 sets spends at least 39 s
				// sleeping.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			ret = tryOpenDevice(identifiers, mBluetoothCommParam);
			if (ret == 0) {
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber() + " is ok");
				// Calibration only finds a working parameter set. The device is closed again
				// before reporting.
				closeResource();
				if (cpcb != null) {
					if (i == 0) {
						// On success with the default, the callback receives a parameter built
						// from the TestMode statics rather than parameter number 0.
						mBluetoothCommParam = new BluetoothCommParam(
								TestMode_RfCommMethodNum, TestMode_SleepTime,
								TestMode_needPair);
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber() + " is ok";
					}
					final String Info = this.mCpCallbackInfo;
					new Thread() {
						@Override
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onProgress(100);
							CommParameter param = new CommParameter(mBluetoothCommParam,
									CommParameter.CommParamType.TYPE_BLUETOOTH);
							mCpCallback.onComplete((int) 0, param);
						}
					}.start();
					isCalibrating = false;
					return true;
				}
				// Without a callback, the working set is kept only in mBluetoothCommParam.
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--cpcb=null,return directly");
				isCalibrating = false;
				return true;
			} else {
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber()
								+ " is failed");
				if (cpcb != null) {
					if (i == 0) {
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber()
								+ " is failed";
					}
					final String Info = this.mCpCallbackInfo;
					new Thread() {
						@Override
						public void run() {
							mCpCallback.onInformation(Info);
						}
					}.start();
				}
			}
		}

		BluetoothLog
				.w("BluetoothCommManager",
						"calibrateCommParameter--sorry...all para is failed,");
		// Completion codes are 0 for success with a parameter, -1 for null identifiers, -2 when
		// already calibrating, -3 when all sets failed, and -4 when stopped.
		if (cpcb != null) {
			mCpCallbackInfo = "all PARAMETER_NUMBER failed";
			final String Info = this.mCpCallbackInfo;
			new Thread() {
				@Override
				public void run() {
					mCpCallback.onInformation(Info);
					mCpCallback.onComplete(-3, null);
				}
			}.start();
		}
		isCalibrating = false;
		return false;
	}

	@Override
	public boolean isConnected() {
		return mOpenState;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
		isBreakOpenProcess = true;
		// The cancel runs on its own thread, so breakOpenProcess returns without waiting for it.
		if (mSetupConnectionThread != null) {// 正在连接的线程存在，中断其连接动作
			new Thread() {
				@Override
				public void run() {
					mSetupConnectionThread.cancel();
					mSetupConnectionThread = null;
				}
			}.start();
		}
	}

	@Override
	public int openDevice(String identifier, CommParameter param) {
		BluetoothLog.w("BluetoothCommManager",
				"openDevice(identifier, param) begin!");
		// The caller must pass a non-null param. Only its Bluetooth part is used.
		BluetoothCommParam btCp = param.getBluetoothCommParam();
		int ret = tryOpenDevice(identifier, btCp);
		return ret;
	}

	@Override
	public int openDevice(String identifier, CommParameter param,
			CommunicationCallBack cb, CommunicationMode mode) {
		BluetoothLog.w("BluetoothCommManager",
				"openDevice(identifier,param, cb, mode) begin!");
		BluetoothCommParam btCp = param.getBluetoothCommParam();
		int ret = tryOpenDevice(identifier, btCp, cb, mode);
		return ret;
	}

	@Override
	public void cancelDownload() {
		BluetoothLog.w("BluetoothCommManager",
				"downloadSuspend,set bDownloadSuspend = true");
		// This only sets the flag, and nothing in this class clears it.
		bDownloadSuspend = true;
	}

	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager",
				"newDownload,set bDownloadClear = true");
		// The clear flag is raised only for the duration of this downLoad call and is dropped when
		// it returns.
		bDownloadClear = true;
		downLoad(path, dlCB);
		bDownloadClear = false;
	}

	@Override
	public int getCommunicationMode() {
		BluetoothLog.w("BluetoothCommManager", "getCommunicationMode--commMode="
				+ this.commMode);
		return this.commMode;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH;
	}

	public interface PasskeyCallBack {
		public void onPasskey(int passKey);
	}
}
