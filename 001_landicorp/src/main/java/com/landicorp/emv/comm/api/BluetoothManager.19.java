package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameParseException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

@SuppressLint({ "DefaultLocale" })
public class BluetoothManager extends CommunicationManagerBase
{
	// frame status define
	private enum FrameState
	{
		STX,// 1 byte
		FRAMETYPE,// 1 byte
		FRAMENUMBER_HI,// 1 byte
		FRAMENUMBER_LO,// 1 byte
		FRAMELENGTH_HI,// 1 byte
		FRAMELENGTH_LO,// 1 byte
		FRAMEDATA,// frameLength bytes
		FRAMELRC,// 1 byte
		FRAMEETX// 1 byte
	}

	private Lock mSendingLock = null;

	private Lock msocketLock = null;

	private boolean readBlockFlag = false;
	private boolean lrcError = false;
	private boolean lastStateIsConnected = false;

	private Handler mCtrlHandler = null;
	private Handler mUnpackDataHandler = null;

	private CommData commdata = null;

	private boolean userCloseDevice = false;

	private BluetoothAdapter mBluetoothAdapter = null;

	private class SetupConnectionThread extends Thread
	{
		private BluetoothSocket mmSocket;

		/**
		 * close setup socket; the socket lock is taken first unless a read is
		 * currently blocking.
		 */
		public void cancel()
		{
			try
			{
				BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()");

				if (readBlockFlag)
				{
					BluetoothLog.w("BluetoothCommManager",
							"SetupConnectionThread--cancel()--readBlockFlag="
									+ readBlockFlag);
					if (mmSocket != null)
					{

						mmSocket.close();
						mmSocket = null;
					}
				}
				else
				{
					boolean retval = false;
					try
					{
						// This waits at most one second. The socket is closed even if the lock was
						// not obtained, and it is unlocked only if it was.
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					BluetoothLog
							.w("BluetoothCommManager",
									"SetupConnectionThread--cancel()--get socketObjectLock");
					if (mmSocket != null)
					{

						mmSocket.close();
						mmSocket = null;
					}
					if (retval)
					{
						msocketLock.unlock();
					}

				}
			}
			catch (IOException e)
			{
				BluetoothLog
						.e("BluetoothCommManager",
								"unable to close socket,socket during connection failure",
								e);
			}
		}
	}

	private class ExchangeThread extends Thread
	{
		private BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ExchangeThread(BluetoothSocket socket)
		{
			BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "temp sockets not created", e);
			}
			catch (NullPointerException e)
			{
				BluetoothLog.e("BluetoothCommManager",
						"ExchangeThread--socket=null,return now", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[4096];
			int bytes = 0;
			try
			{
				while (!userCloseDevice)
				{
					// Every exit path below must release this lock. cancel() relies on it to avoid
					// closing the socket while this thread is between available() and read().
					msocketLock.lock();

					if (!mBluetoothAdapter.isEnabled())
					{
						BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter is disabled");
						if (msocketLock != null)
						{
							try
							{
								msocketLock.unlock();
							}
							catch (IllegalMonitorStateException ex)
							{
								BluetoothLog
										.e("BluetoothCommManager",
												"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}

						// When the adapter is switched off, a disconnect event (arg1 20) is posted
						// only if the user did not close the device.
						if (!userCloseDevice)
						{
							if (mCtrlHandler != null)
							{
								Message updateMessage = mCtrlHandler
										.obtainMessage();
								// abnormal disconnect event
								updateMessage.arg1 = 20;
								updateMessage.obj = null;
								updateMessage.sendToTarget();
							}
						}
						return;
					}

					// A null socket passed to the constructor leaves the streams null. The thread
					// then ends here without posting any event.
					if (mmSocket != null)
					{

						// read() is entered only when bytes are already waiting. readBlockFlag
						// marks the read, so cancel() closes the socket directly instead of
						// waiting on the lock this thread holds.
						if (mmInStream.available() != 0)
						{
							BluetoothLog.w("BluetoothCommManager", "begin read");
							readBlockFlag = true;
							BluetoothLog.w("BluetoothCommManager", "begin read------22222");
							bytes = 0;
							for (int i = 0; i < buffer.length; i++)
							{
								buffer[i] = 0;
							}

							bytes = mmInStream.read(buffer);
							readBlockFlag = false;
							if (bytes > 0)
							{
								// The handler gets an exactly sized copy, because buffer is reused
								// on the next pass.
								byte[] newbuffer = new byte[bytes];
								System.arraycopy(buffer, 0, newbuffer, 0, bytes);
								BluetoothLog.e("BluetoothCommManager", "read thread readLen="
										+ bytes);
								if (mUnpackDataHandler != null)
									mUnpackDataHandler
											.obtainMessage(2, bytes, -1,
													newbuffer).sendToTarget();

							}

						}

						msocketLock.unlock();

						try
						{
							// The sleep runs outside the lock, giving cancel() a window to acquire
							// it between polls.
							Thread.sleep(10);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager", "socket null");
						msocketLock.unlock();
						return;
					}
				}

				BluetoothLog.w("BluetoothCommManager",
						"user close device, so exit ExchangeThread");

			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");
				// unlock() may run while this thread does not hold the lock, which throws
				// IllegalMonitorStateException. That case is only logged.
				if (msocketLock != null)
				{
					try
					{
						msocketLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
				// Only IOException posts the disconnect event. The NullPointerException and
				// generic paths below just release the lock and end the thread.
				if (!userCloseDevice)
				{
					if (mCtrlHandler != null)
					{
						Message updateMessage = mCtrlHandler.obtainMessage();
						updateMessage.arg1 = 20;
						updateMessage.obj = null;
						updateMessage.sendToTarget();
					}
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"NullPointerException in ExchangeThread run()");
				if (msocketLock != null)
				{
					try
					{
						msocketLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"unknown Exception in ExchangeThread run()");
				if (msocketLock != null)
				{
					try
					{
						msocketLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
		}

		/* send data to the remote device */
		public void write(byte[] bytes)
		{
			try
			{
				mmOutStream.write(bytes);
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "Exception during write", e);
				// A failed write reports the same abnormal disconnect event (arg1 20) as a failed
				// read.
				if (mCtrlHandler != null)
				{
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			}
		}

		/* shutdown the connection */
		public void cancel()
		{
			try
			{
				BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()");
				if (readBlockFlag)
				{
					BluetoothLog.w("BluetoothCommManager",
							"ExchangeThread--cancel()--readBlockFlag="
									+ readBlockFlag);

					if (mmSocket != null)
					{
						mmSocket.close();
						mmSocket = null;
						mmInStream.close();
						mmOutStream.close();
					}
				}
				else
				{
					boolean retval = false;
					try
					{
						// This waits at most one second. The socket and streams are closed even
						// without the lock, and unlock() runs only when tryLock succeeded.
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager",
							"ExchangeThread--cancel()--get socketObjectLock");
					if (mmSocket != null)
					{
						mmSocket.close();
						mmSocket = null;
						mmInStream.close();
						mmOutStream.close();
					}
					if (retval)
					{
						msocketLock.unlock();
					}

				}
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "close() of connect socket failed", e);
			}
		}
	}

	private FrameState curUnpackState = FrameState.STX;
	private short frameLength = 0;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private int frameNumber = 0;
	private static final byte STX = 0x02;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();

	// Bytes are appended to rawDataList, and the parse state persists between calls, so a frame
	// may span several buffers and one buffer may hold several frames. commFrame starts as null,
	// so it must be set before the first call.
	public void UnPackBluetoothFrame(byte[] buffer, int length)
			throws FrameParseException
	{
		synchronized (unpackObjectLock_data)
		{
			for (int i = 0; i < length; i++)
			{
				rawDataList.add(buffer[i]);
			}

			BluetoothLog.w("BluetoothCommManager",
					"UnPackBluetoothFrame, rawDataList.size="
							+ rawDataList.size() + ",curUnpackState="
							+ curUnpackState);
			// Each pass consumes at most one byte. A zero-length frame moves from FRAMEDATA to
			// FRAMELRC without consuming one.
			while (rawDataList.size() != 0)
			{

				switch (curUnpackState)
				{
					case STX:
					{
						BluetoothLog.w("BluetoothCommManager", "STX");
						if (rawDataList.get(0).byteValue() != STX)
						{
							BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
							FrameParseException e = new FrameParseException(
									"STX is wrong!");
							e.setErrorType(-1);
							throw e;
						}
						commFrame.setSTX(rawDataList.get(0).byteValue());

						rawDataList.remove(0);

						curUnpackState = FrameState.FRAMETYPE;
						break;
					}
					case FRAMETYPE:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
						BluetoothLog
								.w("BluetoothCommManager", "FRAMETYPE=" + rawDataList.get(0));
						// Only these seven type bytes are accepted. The type byte is the first
						// byte folded into calcLRC.
						if (rawDataList.get(0).byteValue() != 0x50
								&& rawDataList.get(0).byteValue() != 0x53
								&& rawDataList.get(0).byteValue() != 0x41
								&& rawDataList.get(0).byteValue() != 0x4E
								&& rawDataList.get(0).byteValue() != 0x4D
								&& rawDataList.get(0).byteValue() != 0x44
								&& rawDataList.get(0).byteValue() != 0x43)
						{
							BluetoothLog
									.w("BluetoothCommManager", "FrameType is wrong!");
							FrameParseException e = new FrameParseException(
									"FrameType is wrong!");
							e.setErrorType(-3);
							throw e;
						}
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
						commFrame.setFrameType(rawDataList.get(0));

						rawDataList.remove(0);

						curUnpackState = FrameState.FRAMENUMBER_HI;
						break;
					}
					case FRAMENUMBER_HI:
					{
						BluetoothLog.w(
								"BluetoothCommManager",
								"FRAMENUMBER_HI,FRAMENUMBER_HI="
										+ (rawDataList.get(0).byteValue() & 0xFF));
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
						frameNumber = 0x00;
						// Big-endian with the high byte masked to 8 bits: bytes 0x01 then 0x02
						// give frame number 258.
						frameNumber = ((rawDataList.get(0).byteValue() << 8) & 0xFF00);
						rawDataList.remove(0);

						curUnpackState = FrameState.FRAMENUMBER_LO;
						break;
					}
					case FRAMENUMBER_LO:
					{
						BluetoothLog.w(
								"BluetoothCommManager",
								"FRAMENUMBER_LO,FRAMENUMBER_LO="
										+ (rawDataList.get(0).byteValue() & 0xFF));
						frameNumber = (frameNumber | (rawDataList.get(0)
								.byteValue() & 0xFF));
						BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber="
								+ frameNumber);
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
						rawDataList.remove(0);
						commFrame.setFrameNumber(frameNumber);
						curUnpackState = FrameState.FRAMELENGTH_HI;
						break;
					}
					case FRAMELENGTH_HI:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
						frameLength = 0x00;
						// frameLength is a short. A high byte of 0x80 or above makes it negative,
						// and the range check in FRAMELENGTH_LO then rejects the frame. For
						// example, bytes 0x01 then 0x2C give 300.
						frameLength = (short) (rawDataList.get(0).byteValue() << 8);
						rawDataList.remove(0);
						curUnpackState = FrameState.FRAMELENGTH_LO;
						break;
					}
					case FRAMELENGTH_LO:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");
						frameLength = (short) (frameLength | (rawDataList.get(0)
								.byteValue() & 0xFF));
						BluetoothLog
								.w("BluetoothCommManager", "frameLength=" + frameLength);
						if (frameLength < 0 || frameLength > 65534)
						{
							BluetoothLog
									.w("BluetoothCommManager", "FrameLength is wrong!");
							FrameParseException e = new FrameParseException(
									"FrameLength is wrong!");
							e.setErrorType(-2);
							throw e;
						}
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));

						rawDataList.remove(0);

						commFrame.setFrameLength(frameLength);
						curUnpackState = FrameState.FRAMEDATA;
						break;
					}
					case FRAMEDATA:
					{
						// A length of zero skips the add, and the equality test below then moves
						// straight to FRAMELRC.
						if (dataList.size() < commFrame.getFrameLength())
						{
							calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
							dataList.add(rawDataList.get(0));
							rawDataList.remove(0);
						}
						// otherwise stay in FRAMEDATA and wait for more data
						if (dataList.size() == commFrame.getFrameLength())
						{
							BluetoothLog.w("BluetoothCommManager", "FRAMEDATA--read all data="
									+ dataList.size());
							commFrame.setFrameData(dataList);
							curUnpackState = FrameState.FRAMELRC;
						}
						break;
					}
					case FRAMELRC:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
						// The received LRC byte is removed before the comparison, whether it
						// matches or not.
						byte compareLRC = rawDataList.get(0);
						rawDataList.remove(0);

						BluetoothLog.w("BluetoothCommManager", " calcLRC:"
								+ (calcLRC & 0xFF) + " compareLRC:"
								+ (compareLRC & 0xFF));
						if (calcLRC != compareLRC)
						{
							FrameParseException e = new FrameParseException(
									"FrameLRC is wrong! calcLRC:"
											+ (calcLRC & 0xFF) + " compareLRC:"
											+ (compareLRC & 0xFF));
							// lrcError is written under mSendingLock, the same lock held while a
							// parsed frame is posted.
							mSendingLock.lock();
							lrcError = true;
							mSendingLock.unlock();
							e.setErrorType(-4);
							throw e;
						}
						commFrame.setFrameLRC(compareLRC);
						calcLRC = 0;
						curUnpackState = FrameState.FRAMEETX;
						break;
					}
					case FRAMEETX:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
						if (rawDataList.get(0).byteValue() != 0x03)
						{
							BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
							FrameParseException e = new FrameParseException(
									"ETX is wrong!");
							e.setErrorType(-5);
							throw e;
						}
						commFrame.setETX(rawDataList.get(0).byteValue());

						rawDataList.remove(0);
						BluetoothLog.w("BluetoothCommManager",
								"rawDataList size=" + rawDataList.size());
						// The payload is copied into a fresh list, so the delivered CommData does
						// not hold dataList, which is cleared and reused for the next frame.
						ArrayList<Byte> dataListNew = new ArrayList<Byte>();

						for (int i = 0; i < dataList.size(); i++)
						{
							dataListNew.add(dataList.get(i));
						}

						// This local hides the field of the same name; the field is not set here.
						CommData commdata = new CommData(commFrame
								.getFrameType(), dataListNew);
						// the sequence num of this frame
						commdata.setFrameNum(commFrame.getFrameNumber());
						dataList.clear();
						curUnpackState = FrameState.STX;
						// Each frame gets a new CommFrame, so fields from the previous frame do
						// not carry over.
						commFrame = new CommFrame();
						mSendingLock.lock();
						if (mCtrlHandler != null)
						{
							// connected -> connected with data process
							if (getDeviceState() == 2)
							{
								setDeviceState(4);
								lastStateIsConnected = true;
							}
							BluetoothLog
									.w("BluetoothCommManager",
											"UnPackBluetoothFrame-send data handle event");
							Message updateMessage = mCtrlHandler
									.obtainMessage();
							// data arrived event
							updateMessage.arg1 = 0;
							updateMessage.obj = commdata;
							updateMessage.sendToTarget();
						}
						mSendingLock.unlock();
						break;
					}
				}
			}
		}
	}

	/** unpack the data message */
	private class UnpackDataThread extends Thread
	{
		@Override
		public void run()
		{
			// The Looper must be prepared before the Handler is created so that the Handler binds
			// to this thread. Until then mUnpackDataHandler is null, and ExchangeThread drops what
			// it reads.
			Looper.prepare();

			mUnpackDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					byte[] readBuf = null;

					BluetoothLog.w("BluetoothCommManager",
							"UnpackDataThread handleMessage data len=:"
									+ msg.arg1);
					switch (msg.what)
					{
						// what 2 carries a byte[] copy from ExchangeThread in obj, with its length
						// in arg1.
						case 2:
							readBuf = (byte[]) msg.obj;
							BluetoothLog.w("BluetoothCommManager", "data len=" + readBuf.length);
							try
							{
								UnPackBluetoothFrame(readBuf, readBuf.length);
							}
							catch (FrameParseException e)
							{
								// Parse errors are reported as arg1 7, and the looper keeps
								// running for later buffers.
								BluetoothLog.e("BluetoothCommManager",
										e.toString());
								if (mCtrlHandler != null)
								{
									Message updateMessage = mCtrlHandler
											.obtainMessage();
									// data exception event
									updateMessage.arg1 = 7;
									updateMessage.obj = null;
									updateMessage.sendToTarget();
								}
							}
							break;
					}
				}
			};
			Looper.loop();
		}
	}

}
