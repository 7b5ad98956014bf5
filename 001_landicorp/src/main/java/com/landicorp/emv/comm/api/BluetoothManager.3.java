package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private ConditionVariable mSetupBondCondition = null;
	
    private String pinCode = "0000";
	private boolean needSetpin=false;//是否设置默认密码0000，或者是其它用户指定密码
    private boolean defaultNeedSetpin=false;//没有设置密码时使用默认密码，默认密码由设备名称的后4位组成

    
	 private BluetoothDevice btDevice=null; 
	 private BluetoothDevice btDeviceCmp=null; 

	 private int creabBondCount=0;

	 private int bondState=0;
	 private boolean isBreakOpenProcess=false;

    private boolean pairing=false;
		 
	public static PasskeyCallBack passkeyCb=null;
	public static int mPassKey=0;
	@SuppressLint("DefaultLocale")
	private BroadcastReceiver bluetoothPairingRequest = new BroadcastReceiver() {  

		@SuppressLint("DefaultLocale") 
		public void onReceive(Context context, Intent intent) {  

			BluetoothLog.e("BluetoothCommManager","receive PairingRequest Broadcast:"+intent.getAction());  
			BluetoothDevice device = intent  
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 

			if(device==null)
			{	
				BluetoothLog.w("BluetoothCommManager","device is null");

				return;
			}
			BluetoothLog.e("BluetoothCommManager","BluetoothDevice="+device); 
			BluetoothLog.e("BluetoothCommManager","btDeviceCmp="+btDeviceCmp); 
			
			if(btDeviceCmp==null)
			{
				BluetoothLog.e("BluetoothCommManager","btDeviceCmp==null,user close, so exit");  
                return;
			}
			
			if(!btDeviceCmp.equals(device))//不是当前选择的蓝牙设备，不处理
			{
				BluetoothLog.e("BluetoothCommManager","BluetoothDevice is not equal last,exit");

				return;
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager","BluetoothDevice equal last,coutinue...");
			}

			if (intent.getAction().equals(  
					"android.bluetooth.device.action.PAIRING_REQUEST")) {  
				BluetoothLog.w("BluetoothCommManager","PairingRequest");

                pairing=true;
				int type = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT",Integer.MIN_VALUE);

				BluetoothLog.w("BluetoothCommManager","Pair type="+type);
				
				if(type==2 || type==4)//配对码确认或显示配对码
				{
					 int passKey = intent.getIntExtra("android.bluetooth.device.extra.PASSKEY",Integer.MIN_VALUE);
					 if(passKey == Integer.MIN_VALUE)
					 {
						    BluetoothLog.w("BluetoothCommManager","android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
						    passKey = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY",Integer.MIN_VALUE);
							if(passKey == Integer.MIN_VALUE)
							 {
								 BluetoothLog.w("BluetoothCommManager","android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
							 }
							 else
							 {
								 String strPasskey = String.format("%06d", passKey);
								 BluetoothLog.w("BluetoothCommManager","strPasskey="+strPasskey);
								 
								 if(passkeyCb!=null)
								 {
									mPassKey=passKey;
									new Thread() {
										@Override
										public void run() {
											passkeyCb.onPasskey(mPassKey);
										}
									
									
									}.start();
	
								 }
								 else
								 {
									 BluetoothLog.w("BluetoothCommManager","passkeyCb=null");
								 }
								 
							 }
					 }
					 else
					 {
						 String strPasskey = String.format("%06d", passKey);
						 BluetoothLog.w("BluetoothCommManager","strPasskey="+strPasskey);
					
						 if(passkeyCb!=null)
						 {
							mPassKey=passKey;
							new Thread() {
								@Override
								public void run() {
									passkeyCb.onPasskey(mPassKey);
								}
							
							}.start();
    
						 }
						 else
						 {
							 BluetoothLog.w("BluetoothCommManager","passkeyCb=null");
						 }
					 }
				}

				try {  

					if(needSetpin)
					{
						String passkey = pinCode;
						
						BluetoothLog.w("BluetoothCommManager","needSetpin=true--user ready setpin");
						
						if(type==0){//PIN
							if(!ClsUtils.setPin(device.getClass(), device, passkey)){
								BluetoothLog.e("BluetoothCommManager","setPin fail");
							}
						}
						else if(type==1){//PASSKEY
							if(!ClsUtils.setPasskey(device.getClass(), device, passkey)){  
								BluetoothLog.e("BluetoothCommManager","setPasskey fail");
							}
						}
						else if(type==2){//不需要设置配对码  
							if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true)){  
								BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
							}
						}
						else if(type==3){//不需要设置配对码  
							if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true)){  
								BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
							}
						}
						else if(type==5){
							if(!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, passkey)){
								BluetoothLog.e("BluetoothCommManager","setRemoteOutOfBandData fail");
							}  
						}
						else if(type!=4)//4: 只显示配对码，不需要设置
						{
							BluetoothLog.e("BluetoothCommManager","Incorrect pairing type received");
						}
					}
					else if(defaultNeedSetpin)
					{
						String passkey = device.getName().substring(device.getName().length()-4);

	                   
						BluetoothLog.w("BluetoothCommManager","defaultNeedSetpin=true--ready setpin");
						
						if(type==0){//PIN
							if(!ClsUtils.setPin(device.getClass(), device, passkey)){
								BluetoothLog.e("BluetoothCommManager","setPin fail");
							}
						}
						else if(type==1){//PASSKEY
							if(!ClsUtils.setPasskey(device.getClass(), device, passkey)){  
								BluetoothLog.e("BluetoothCommManager","setPasskey fail");
							}
						}
						else if(type==2){//不需要设置配对码  
							if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true)){  
								BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
							}
						}
						else if(type==3){//不需要设置配对码  
							if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true)){  
								BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
							}
						}
						else if(type==5){
							if(!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, passkey)){
								BluetoothLog.e("BluetoothCommManager","setRemoteOutOfBandData fail");
							}  
						}
						else if(type!=4)//4: 只显示配对码，不需要设置
						{
							BluetoothLog.e("BluetoothCommManager","Incorrect pairing type received");
						}
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager","defaultNeedSetpin=false--not setpin");
					}
				} catch (Exception e) {  
					BluetoothLog.w("BluetoothCommManager","PAIRING failed");

					e.printStackTrace();


				}
			}  
			else if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				BluetoothLog.w("BluetoothCommManager","ACTION_BOND_STATE_CHANGED--device.getBondState()="+device.getBondState());
		
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					BluetoothLog.w("BluetoothCommManager","BOND_BONDING--is bonding......");

					//bonding...
                    bondState=BluetoothDevice.BOND_BONDING;

					break;
				case BluetoothDevice.BOND_BONDED:
					BluetoothLog.w("BluetoothCommManager","BOND_BONDED--finish bonding");
					
					bondState=BluetoothDevice.BOND_BONDED;
					
					if(mSetupBondCondition!=null)
					{
						mSetupBondCondition.open();
						BluetoothLog.w("BluetoothCommManager","BOND_BONDED--mSetupBondCondition.open");
					}

					break;
				case BluetoothDevice.BOND_NONE:
					BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded");

					bondState=BluetoothDevice.BOND_NONE;

					if(isBreakOpenProcess)
					{
						BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+isBreakOpenProcess);

						if(mSetupBondCondition!=null)
						{
							mSetupBondCondition.open();
							BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
						}
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+isBreakOpenProcess);
						
						try
						{
							Thread.sleep(1000);
						}catch (InterruptedException e) {
							e.printStackTrace();
						}	
								
						BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--pairing="+pairing); 
						
						if(!pairing)
						{
						BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--creatBondCount="+creabBondCount); 
							
							if(creabBondCount < 6)
							{
							    //重新发起绑定
							    try
								{
									BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--createBond again...");
                                    creabBondCount++;
								    if(!ClsUtils.createBond(btDevice.getClass(), btDevice)){
										BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
									BluetoothLog.e("BluetoothCommManager","BOND_NONE--no bonded--ClsUtils.createBond Exception e");
								}
							}	
							else
							{
								if(mSetupBondCondition!=null)
								{
									mSetupBondCondition.open();
									BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
								}
							}
						  
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--pairing, no createBond again");

							if(mSetupBondCondition!=null)
							{
								mSetupBondCondition.open();
								BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
							}
						}
					
					}
					break;
				}
			}
		}  
	};
	/** 0号文件 */
	public static final int CTRL = 0x00000000;
	/** 1号文件 */
	public static final int USER = 0x00000001;
	/** 2号文件 */
	public static final int PARA = 0x00000002;
	/** UNS文件，即新大陆的特有的应用程序文件 */
	public static final int UNS = 0x00000003;
	public static final int FONT = 0x00000004;
	public static final int USCFG = 0x00000005;

	public static final int DBCFG = 0x00000006;
	public static final int PROMPT = 0x00000007;
	public static final int BTFW = 0x00000008;
	public static final int GM = 0x0000009;

	public static final int NEWLAND = 50;

	/** 错误-文件类型不正确 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;

	/** 错误-UNS不支持的文件类型 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;

	/** 错误--握手失败 */
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;
	/** 错误-文件路径错误 */
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;
	/** 文件操作失败 */
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;

	/** 错误--设备没有打开 */
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;

	/** 错误-正在下载中 */
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;

	/** 错误--没有回应ACK */
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;
	/** 错误--错误帧 */
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;
	/** 错误--非正规状态 */
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;
	/** 错误--蓝牙断开连接 */
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;
	/** 错误--链接超时 */
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;
	/** 错误--UNS文件校验不正确 */
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;
	/** 错误--暂停下载成功 */
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;

	/** 错误--暂停下载失败 */
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;
	
	/** 错误--清除设备缓存失败 */
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;

	/** 错误--通信模式不是双工 */
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;
	/** 错误--未找到匹配的固件 */
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;

	/** 未知错误 */
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;
}
