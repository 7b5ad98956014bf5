package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase{
	
	private static Context mContext;
	private SetupConnectionThread mSetupConnectionThread = null;
	private ConditionVariable mSetupConnectionCondition = null;
	private boolean mSetupConnectionSuccess = false;
	/**
	 * Serial Port Profile service UUID, used by socket methods 1 and 3.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	
	private BluetoothCommParam mBluetoothCommParameter = null;
	
	private ExchangeThread mExchangeThread = null;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	/**
	 * -1 means not yet loaded. Valid methods are 1 to 3.
	 */
	private short rfCommMethod = -1;
	/**
	 * Sleep time in milliseconds. The code acts on 1000 and 3000.
	 */
	private short sleepTime = -1;
	/**
	 * 1 marks a device that needs pairing and changes the first delay. -1 means unset.
	 */
	private short needPair = -1;
	private short needPair_adjust = -1;
	private boolean isreconnectOpen = false;
	private boolean isOpenWithPara = false;
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	/**
	 * These static fields are shared by every instance. They record which socket factory last
	 * connected, and TestMode_notDelay skips the pre-connect sleeps.
	 */
	private static short TestMode_RfCommMethodNum = -1;
	private static boolean TestMode_notDelay = false;
	/**
	 * Counts setup threads that stopped because openFailedReturned was set. It is never reset in
	 * this class.
	 */
	private static int mOpenFailedBlockCounts = 0;
	private boolean isCalibrating = false;
	
	// Opens an RFCOMM socket to the device, retrying with the other socket methods,
	// then starts the exchange thread and sends the connection parameters.
	private class SetupConnectionThread extends Thread {
	    private BluetoothSocket mmSocket;
	    private final BluetoothDevice btdevice;
	    private int RfCommMethodFlag1 = 0;//for testing
	    private int RfCommMethodFlag2 = 0;//for testing
	    private int RfCommMethodFlag3 = 0;//for testing
	    
	    public SetupConnectionThread(BluetoothDevice device) {
	        btdevice = device;
	    }
	
	    // Closes the socket of a pending connection.
	    public void cancel() {
	        try {
	            if (mmSocket != null) {
	                mmSocket.close();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	
	    @Override
	    @SuppressLint("NewApi")
		public void run() {
	        boolean bConnected = false;
	        BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");
	        
	        // This check runs before any delay, so a break requested before the thread starts
	        // costs no sleep.
	        if(isBreakOpenProcess){
	        	BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
	        	if (mSetupConnectionThread != null){
	    			mSetupConnectionThread = null;
	    		}
	    		mSetupConnectionSuccess = false;
	    		mSetupConnectionCondition.open();
	    		return;
	        }
	        /**** Connect ****/
	        if(mmSocket != null){
        		// The saved sleep time picks the first attempt. 1000 tries with a short delay and
        		// may retry once. Any other value, including the unset -1, takes the 3 s branch
        		// below because bConnected is still false there.
        		if(sleepTime == 1000){//----------------------sleep 1s---------------------------------------
	        		try {
	        			BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
	        			if(TestMode_notDelay){
	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--1");
	        			}else{
	        				// With needPair == 1 and no bond recorded last time, the wait is 3 s.
	        				// Every other case waits 1 s before connect().
	        				if(needPair ==1){
	        					if(bondedLastTime){
		        					BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
		        					Thread.sleep(1000);
		        				}else{
		        					BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
		        					Thread.sleep(3000);
		        				}
	        				}else{
	        					BluetoothLog.w("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
	        					Thread.sleep(1000);
	        				}
	        			}
	        			BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()");
	    	            mmSocket.connect();
	    	            bConnected = true;
	    	            
	    	          //--------------for testing--------------- 
	    	            if(RfCommMethodFlag1 == 1){
	    	            	TestMode_RfCommMethodNum = 1;
	    	            }else if(RfCommMethodFlag2 == 1){
	    	            	TestMode_RfCommMethodNum = 2;
	    	            }else if(RfCommMethodFlag3 == 1){
	    	            	TestMode_RfCommMethodNum = 3;
	    	            }
	    	            //--------------for testing--------------- 
	    	            sleepTime = 1000;
	    	            // A needPair_adjust of 0 overrides needPair before the parameters are
	    	            // saved. Any other value leaves needPair as loaded.
	    	            if(needPair_adjust == 0){
	    	            	needPair = needPair_adjust;
	    	            }
	    	            
	    	            // Saving the combination that connected lets the next open start with it.
	    	            // A failed save is only logged and does not undo the connection.
	    	            BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
	    	            if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
	    	            	BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
	    	            }
        		    }catch (IOException e) {
        		    	BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message="+e.getMessage());
	                	
	                	try {
	                		// cancel() closes the socket held by the thread stored in
	                		// mSetupConnectionThread. It runs before the next attempt assigns a
	                		// new mmSocket.
	                		if(mSetupConnectionThread != null){
		                		mSetupConnectionThread.cancel();
	                		}
		        			bConnected = false;
		        			// A "Host is down" or "socket might closed" message ends the whole
		        			// setup with failure instead of trying the remaining socket methods.
		        			// If the message is null, the NullPointerException is caught below and
		        			// the next attempt still runs.
		        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
		        				mSetupConnectionThread = null;
		        	    		mSetupConnectionSuccess = false;
		        	    		mSetupConnectionCondition.open();
		        	    		return;
		        			}
	        			} catch (NullPointerException e3) {
	        				e3.printStackTrace();
	    					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
	        			}
	                } catch (InterruptedException e) {
	        			e.printStackTrace();
	        			BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
        				
	        			if(mSetupConnectionThread != null){
	                		mSetupConnectionThread.cancel();
	        			}
	        			bConnected = false;
	        		}catch (NullPointerException e){
	        			e.printStackTrace();
	        			BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
        				
	        			if(mSetupConnectionThread != null){
	                		mSetupConnectionThread.cancel();
	        			}
	        			bConnected = false;
	        		}
	        		// When openFailedReturned is set, the thread returns without opening
	        		// mSetupConnectionCondition or clearing mSetupConnectionThread. Only
	        		// mOpenFailedBlockCounts records that this happened.
	        		if(openFailedReturned == true){
	        			BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
	        			mOpenFailedBlockCounts ++;
	        			return;
	        		}
	        		if(!bConnected){//--------------sleep 3s--if connect with sleep 1s failed---------
	        			if(TestMode_notDelay){
	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
	        			}else{
	        				// Break, calibration and open-with-parameters all stop the retry and
	        				// report failure through the condition. Any later retry must keep this
	        				// check before sleeping.
	        				if(isBreakOpenProcess || isCalibrating || isOpenWithPara){
	    	        			BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
	    	        			BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
	    	        			if (mSetupConnectionThread != null){
	    	            			mSetupConnectionThread = null;
	    	        			}
	    	        			mSetupConnectionSuccess = false;
	    	        			mSetupConnectionCondition.open();
	    	        			return;
	    	        		}
	        				// The 1 s pause plus the 3 s sleep before connect() gives 4 s between
	        				// the failed attempt and the retry. An interrupt during the 1 s pause
	        				// is ignored.
	        				try {
	         				   Thread.sleep(1000);
	         				} catch (InterruptedException e) {
	         				   e.printStackTrace();
	         				}
		        			try {
		        				BluetoothSocket tmp = null;
		        				// rfCommMethod selects the socket factory: 1 builds an insecure
		        				// socket to SPP_UUID, 2 builds an insecure socket on channel 6,
		        				// and 3 uses the platform createRfcommSocketToServiceRecord. Any
		        				// other value falls back to the method 1 factory. Setting the
		        				// matching flag keeps the later fallback steps from repeating it.
		        				if(rfCommMethod == 1){
			        				BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
		        					RfCommMethodFlag1 = 1;
			        				tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
		    		        	}else if(rfCommMethod == 2){
			        				BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
		    	        			RfCommMethodFlag2 = 1;
		    						tmp =  ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
		    		        	}else if(rfCommMethod == 3){
			        				BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
		    	        			RfCommMethodFlag3 = 1;
		    	        			tmp =  btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
		    		        	}else{
			        				BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod is default");
		    	        			RfCommMethodFlag1 = 1;
		    						tmp =  ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
		    		        	}
		        				// A null socket is only logged. bConnected stays false and the
		        				// fallback steps below take over.
		        				mmSocket = tmp;
		        				if(mmSocket == null){
		        					BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
		        				}else{
		        					
		 	        				Thread.sleep(3000);
		        					 BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
		        					mmSocket.connect();
		        					bConnected = true;
		        					
		        					
		    		            	//--------------for testing--------------
		        				   if(RfCommMethodFlag1 == 1){
		    		            	TestMode_RfCommMethodNum = 1;
		        				   }else if(RfCommMethodFlag2 == 1){
		        		            TestMode_RfCommMethodNum = 2;
		        				   }else if(RfCommMethodFlag3 == 1){
		        		            TestMode_RfCommMethodNum = 3;
		        				   }
		        				   //--------------for testing---------------
		    		            sleepTime = 3000;
		    		            if(needPair_adjust == 0){
		        	            	needPair = needPair_adjust;
		        	            }
		    		            BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
		    		            if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
		    		            	BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
		        	            }
		        				}
		        		    }catch (IOException e) {
		        		    	BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message="+e.getMessage());
			                	
			                	try {
			                		if(mSetupConnectionThread != null){
				                		mSetupConnectionThread.cancel();
			                		}
				        			bConnected = false;
				        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
				        				mSetupConnectionThread = null;
				        	    		mSetupConnectionSuccess = false;
				        	    		mSetupConnectionCondition.open();
				        	    		return;
				        			}
			        			} catch (NullPointerException e3) {
			        				e3.printStackTrace();
			    					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
			        			}
			                } catch (InterruptedException e) {
			        			e.printStackTrace();
			        			BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
		        				
			        			if(mSetupConnectionThread != null){
			                		mSetupConnectionThread.cancel();
			        			}
			        			bConnected = false;
			        		} catch (IllegalArgumentException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (IllegalAccessException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (InvocationTargetException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (NullPointerException e){
			        			e.printStackTrace();
			        			BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
		        				
			        			if(mSetupConnectionThread != null){
			                		mSetupConnectionThread.cancel();
			        			}
			        			bConnected = false;
			        		}
	        			//----------sleep 1s failed and try RfCommMethod=X,begin sleep 3s-----------end--
	        			}
	        		}//----------sleep 3s--if connect with sleep 1s failed---------end
	        	}//--sleep 1s
        		else if(!bConnected){//-----------sleep 3s--par file indicate sleep 3s---------
        			
        			try {
        				if(TestMode_notDelay){
	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--2");
	        			}else{
	        				Thread.sleep(3000);
	        			}
	        			BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
	    	            mmSocket.connect();
	    	            bConnected = true;
	    	            
		    		    //--------------for testing--------------
	    	            if(RfCommMethodFlag1 == 1){
	    		            TestMode_RfCommMethodNum = 1;
	    				}else if(RfCommMethodFlag2 == 1){
	    					TestMode_RfCommMethodNum = 2;
	        			}else if(RfCommMethodFlag3 == 1){
	        				TestMode_RfCommMethodNum = 3;
	        			}
	        				//--------------for testing---------------
		    		    sleepTime = 3000;
		    		    if(needPair_adjust == 0){
		    	        	needPair = needPair_adjust;
		    	        }
		    		    BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
	    	            if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
	    	            	BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
	        	        }
        		}catch (IOException e) {
			        BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message="+e.getMessage());
                	
                	try {
                		if(mSetupConnectionThread != null){
	                		mSetupConnectionThread.cancel();
                		}
	        			bConnected = false;
	        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
	        				mSetupConnectionThread = null;
	        	    		mSetupConnectionSuccess = false;
	        	    		mSetupConnectionCondition.open();
	        	    		return;
	        			}
	        		} catch (NullPointerException e3) {
	        			e3.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
	        		}
				} catch (InterruptedException e) {
		        	e.printStackTrace();
		        	BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
    				
		        	if(mSetupConnectionThread != null){
		        		mSetupConnectionThread.cancel();
		        	}
		        	bConnected = false;
		        }catch (NullPointerException e){
		        	e.printStackTrace();
		        	BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
    				
		        	if(mSetupConnectionThread != null){
		        		mSetupConnectionThread.cancel();
	        		}
		        	bConnected = false;
		        }
        	}//-----------sleep 3s--par file indicate sleep 3s-------end-- 
        	
    	}//----------------mmSocket != null-----------------------
        else{
        	BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
        }
        /**** 1、try connect--RfCommMethod=1--sleep 3s ****/
    	if(openFailedReturned == true){
			BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
			mOpenFailedBlockCounts ++;
			return;
		}
    	BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		    	
		// This step needs API level 10 or higher. On a reconnect (isreconnectOpen) every fallback
		// step is skipped, so only the saved socket is tried.
		if(!bConnected && !isreconnectOpen && android.os.Build.VERSION.SDK_INT >= 10)//2.3.3---API 10
		{
			// A specific Build.MODEL value combined with TestMode_notDelay also ends setup here,
			// before any fallback method is tried.
			if(isBreakOpenProcess || isCalibrating || isOpenWithPara || (Build.MODEL.equals("MX4")&&TestMode_notDelay)){
				BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
    			BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
    			if (mSetupConnectionThread != null){
        			mSetupConnectionThread = null;
    			}
    			mSetupConnectionSuccess = false;
    			mSetupConnectionCondition.open();
    			return;	
    	    }
			try {
	   				Thread.sleep(1000);
	   		} catch (InterruptedException e) {
	   				e.printStackTrace();
	   		}
			BluetoothSocket tmp = null;
	   		if(RfCommMethodFlag1 == 0){//not execute above code
				BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
				try {
		        tmp =  ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
		                        
		        mmSocket = tmp;
				RfCommMethodFlag1 = 1;
	                	
	         	try {
		            // Connect to server side
		        	//sleep 3s
					if(mmSocket == null){
						BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
					}else{
						if(TestMode_notDelay){
	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--3");
	        			}else{
	        				Thread.sleep(3000);
	        			}
		        		BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
		        		mmSocket.connect();
		        		bConnected = true;
		        		//--------------for testing---------------
		        		if(RfCommMethodFlag1 == 1){
		        			TestMode_RfCommMethodNum = 1;
		        		}
		        		//--------------for testing---------------
		        		rfCommMethod = 1;
		        		// After a fallback connects, the saved sleep time comes from the loaded
		        		// parameters: 3000 stays 3000 and anything else becomes 1000. If
		        		// mBluetoothCommParameter is null, the NullPointerException is caught
		        		// below, the socket is closed and the attempt counts as failed even though
		        		// connect() returned.
		        		if(mBluetoothCommParameter.XCP_getSleepTime() == 3000){
		        			BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
		        			sleepTime = 3000;
		        		}else{
		        			sleepTime = 1000;
		        		}
		        		if(needPair_adjust == 0){
		        			needPair = needPair_adjust;
		        		}
		        		BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
		        		if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
		        			BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                        }
					}
				}catch (IOException e) {
	    		    BluetoothLog.e("BluetoothCommManager", "connect failed--2--IOException--message="+e.getMessage());
                	
                	try {
                		if(mSetupConnectionThread != null){
	                		mSetupConnectionThread.cancel();
                		}
	        			bConnected = false;
	        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
	        				mSetupConnectionThread = null;
	        	    		mSetupConnectionSuccess = false;
	        	    		mSetupConnectionCondition.open();
	        	    		return;
	        			}
        			} catch (NullPointerException e3) {
        				e3.printStackTrace();
    					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
        			}
                } catch (InterruptedException e) {
        			e.printStackTrace();
        			BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
    				
        			if(mSetupConnectionThread != null){
                		mSetupConnectionThread.cancel();
        			}
        			bConnected = false;
        		}catch(NullPointerException e){
        			e.printStackTrace();
        			BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
    				
        			if(mSetupConnectionThread != null){
                		mSetupConnectionThread.cancel();
        			}
        			bConnected = false;
        		}
                    	
        	} catch (IOException e) {
				e.printStackTrace();
				bConnected = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-",e);
       	     e.printStackTrace();
  			 bConnected = false;
       	    }catch (NoSuchMethodException e2) {
       	    	BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-",e2);
       	     e2.printStackTrace();
  			 bConnected = false;
       	    }catch (IllegalAccessException e3) {
                BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-",e3);
                e3.printStackTrace();
  			 bConnected = false;
               } catch (InvocationTargetException e4) {
                  BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-",e4);
                   e4.printStackTrace();
  			 bConnected = false;
           }
	   		
   	 }
	   }
	   	 
	   /**** 2、try connect--RfCommMethod=3--sleep 3s ****/
	   	if(openFailedReturned == true){
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
				mOpenFailedBlockCounts ++;
				return;
		}
     	// Fallback order is method 1, then method 3, then method 2. Each step runs only if no
     	// earlier step connected and this is not a reconnect. Each step also checks the
     	// RfCommMethodFlag of its method, so a socket type already tried above is skipped.
     	if (!bConnected && !isreconnectOpen)//not support rfcommMethod=1--sleep3s
     	{
     		if(isBreakOpenProcess || isCalibrating || isOpenWithPara || (Build.MODEL.equals("MX4")&&TestMode_notDelay)){
     			BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
     			BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
     			if (mSetupConnectionThread != null){
         			mSetupConnectionThread = null;
     			}
     			mSetupConnectionSuccess = false;
     			mSetupConnectionCondition.open();
     			return;	
     	    }
     		try {
      			Thread.sleep(1000);
     		} catch (InterruptedException e) {
      			e.printStackTrace();
     		}
     		BluetoothSocket tmp = null;
     		if(RfCommMethodFlag3 == 0){//not execute above code
     			BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");	
         		try {
	 				BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3 ");	
	 				tmp =  btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
	        	 
     		        mmSocket = tmp;
     		        RfCommMethodFlag3 = 1;
     		     
     		        try {

     		            //sleep 3s
     		        	if(mmSocket == null){
     		        		BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
     		        	}else{
     		        		if(TestMode_notDelay){
     	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--4");
     	        			}else{
     	        				Thread.sleep(3000);
     	        			}
     		        		BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
     		        		mmSocket.connect();
     		        		bConnected = true;
     		        		//--------------for testing---------------
     		        		if(RfCommMethodFlag3 == 1){
     	    		           TestMode_RfCommMethodNum = 3;
     		        		}
     		        		//--------------for testing---------------
     		        		rfCommMethod = 3;
     		        		// The saved sleep time follows the loaded parameters here too: 3000
     		        		// stays 3000, and anything else is saved as 1000.
     		        		if(mBluetoothCommParameter.XCP_getSleepTime() == 3000){
     		        			BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");	
     		        			sleepTime = 3000;
     		        		}else{
     		        			sleepTime = 1000;
     		        		}
     		        		if(needPair_adjust == 0){
			        			needPair = needPair_adjust;
			        		}
     		        		BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
     		        		if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
     		        			BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
       				        }
     		        	}
                    	} catch (IOException e) {
                    		BluetoothLog.e("BluetoothCommManager", "connect failed--4--IOException--message="+e.getMessage());
                        	
                        	try {
                        		if(mSetupConnectionThread != null){
        	                		mSetupConnectionThread.cancel();
                        		}
        	        			bConnected = false;
        	        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
        	        				mSetupConnectionThread = null;
		        	                mSetupConnectionSuccess = false;
		        	                mSetupConnectionCondition.open();
		        	                return;
        	        			}
                			} catch (NullPointerException e3) {
                				e3.printStackTrace();
            					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                			}
                        } catch (InterruptedException e) {
                			e.printStackTrace();
                			BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
        				
                			if(mSetupConnectionThread != null){
                        		mSetupConnectionThread.cancel();
                			}
                			bConnected = false;
                		}catch (NullPointerException e){
                			e.printStackTrace();
                			BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
        				
                			if(mSetupConnectionThread != null){
                        		mSetupConnectionThread.cancel();
                			}
                			bConnected = false;
                		}
     		
	   		 	} catch (IOException e1) {
     			e1.printStackTrace();
       			 bConnected = false;
        		}catch (IllegalArgumentException e3) {
        			BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-",e3);
        			e3.printStackTrace();
        			bConnected = false;
        		}
     		}
     	 }

     	if(openFailedReturned == true){
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
				mOpenFailedBlockCounts ++;
				return;
		}
     	// The last fallback uses method 2 on the fixed channel 6. It runs only when methods 1 and
     	// 3 did not connect.
     	if (!bConnected && !isreconnectOpen)//not support rfcommMethod=3--sleep3s
     	{
     		if(isBreakOpenProcess || isCalibrating || isOpenWithPara || (Build.MODEL.equals("MX4")&&TestMode_notDelay)){
     			BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
     			BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
     			if (mSetupConnectionThread != null){
         			mSetupConnectionThread = null;
     			}
     			mSetupConnectionSuccess = false;
     			mSetupConnectionCondition.open();
     			return;	
     	    }
     		try {
      			Thread.sleep(1000);
     		} catch (InterruptedException e) {
      			e.printStackTrace();
     		}
     		BluetoothSocket tmp = null;
     		if(RfCommMethodFlag2 == 0){//not execute above code
     			BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");	
         		try {
	 				BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2 ");	
	 				tmp =  ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
	        	 
     		        mmSocket = tmp;
     		        RfCommMethodFlag2 = 1;
     		     
     		        try {

     		            //sleep 3s
     		        	if(mmSocket == null){
     		        		BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
     		        	}else{
     		        		if(TestMode_notDelay){
     	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--5");
     	        			}else{
     	        				Thread.sleep(3000);
     	        			}
     		        		BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
     		        		mmSocket.connect();
     		        		bConnected = true;
     		        		//--------------for testing---------------RfCommMethodFlag2
     		        		if(RfCommMethodFlag2 == 1){
     	    		          TestMode_RfCommMethodNum = 2;
     		        		}
     		        		//--------------for testing---------------
     		        		rfCommMethod = 2;
     		        		if(mBluetoothCommParameter.XCP_getSleepTime() == 3000){
     		        			BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");	
     		        			sleepTime = 3000;
     		        		}else{
     		        			sleepTime = 1000;
     		        		}
     		        		if(needPair_adjust == 0){
			        			needPair = needPair_adjust;
			        		}
     		        		BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
     		        		if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
     		        			BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
       				        }
     		        	}
                    	} catch (IOException e) {
                    		BluetoothLog.e("BluetoothCommManager", "connect failed--3--IOException--message="+e.getMessage());
                        	
                        	try {
                        		if(mSetupConnectionThread != null){
        	                		mSetupConnectionThread.cancel();
                        		}
        	        			bConnected = false;
        	        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
        	        				mSetupConnectionThread = null;
		        	                mSetupConnectionSuccess = false;
		        	                mSetupConnectionCondition.open();
		        	                return;
        	        			}
                			} catch (NullPointerException e3) {
                				e3.printStackTrace();
            					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                			}
                        } catch (InterruptedException e) {
                			e.printStackTrace();
                			BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
        				
                			if(mSetupConnectionThread != null){
                        		mSetupConnectionThread.cancel();
                			}
                			bConnected = false;
                		}catch (NullPointerException e){
                			e.printStackTrace();
                			BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
        				
                			if(mSetupConnectionThread != null){
                        		mSetupConnectionThread.cancel();
                			}
                			bConnected = false;
                		}
     		
	   		 	} catch (IOException e1) {
     			        e1.printStackTrace();
  			        bConnected = false;
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
			        bConnected = false;
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
			        bConnected = false;
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
			        bConnected = false;
                } catch (InvocationTargetException e1) {
                    e1.printStackTrace();
			        bConnected = false;
                }
     		}
     	 }

// Every path that ends without a connection must clear mSetupConnectionThread, set success to
// false and open the condition, or the waiting caller is never released.
if (!bConnected)
	{
		if (!isreconnectOpen)
		{
		}
	
		BluetoothLog.e("BluetoothCommManager", "connect failed");
	
		mSetupConnectionThread = null;
		mSetupConnectionSuccess = false;
		mSetupConnectionCondition.open();
		return;
	}
		
	BluetoothLog.w("BluetoothCommManager", "connect ok");
	
	// Start the thread to manage the connection and perform transmissions
	if (mExchangeThread != null) 
	{
		// Any earlier exchange thread is cancelled first, so only one thread owns a connected
		// socket.
		mExchangeThread.cancel(); 
		mExchangeThread = null;
	}
		
	mExchangeThread = new ExchangeThread(mmSocket);    
	mExchangeThread.start();
	try {
		// This gives the new exchange thread 100 ms to start before the first exchangeData call.
		Thread.sleep(100);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	// The parameter frame is sent only on a fresh open, not on a reconnect. Layout: method byte,
	// sleep time high byte, sleep time low byte, then the Build.MODEL bytes in the platform
	// default charset. Example: method 1 with 3000 ms gives 01 0B B8 followed by the model bytes.
	if(!isreconnectOpen){
		BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
		List<Byte> paraList = new ArrayList<Byte>();
		byte tmpdata = (byte) rfCommMethod;
		// A short is truncated to two bytes. For example, 1000 splits into 0x03 and 0xE8.
		byte sleepTemeHi = (byte) (sleepTime>>8&0xff);
		byte sleepTemeLow = (byte) (sleepTime&0xff);
		String phoneModel = Build.MODEL;
		BluetoothLog.w("BluetoothCommManager", "phoneModel ="+phoneModel+",rfCommMethod = "+tmpdata+",sleepTemeHi="+(sleepTemeHi&0xff)+",sleepTemeLow="+(sleepTemeLow&0xff));
		paraList.add(tmpdata);
		paraList.add(sleepTemeHi);
		paraList.add(sleepTemeLow);				
		for(int j=0;j<phoneModel.getBytes().length;++j){
			paraList.add(phoneModel.getBytes()[j]);
		}
		
		CommData paraData = new CommData((byte)80,paraList);
		exchangeData(paraData);
		
	}
	// Success is set before the condition opens, so a waiter released by open() reads true.
	mSetupConnectionSuccess = true;
	mSetupConnectionCondition.open();
		
	return;
 }
}

}
