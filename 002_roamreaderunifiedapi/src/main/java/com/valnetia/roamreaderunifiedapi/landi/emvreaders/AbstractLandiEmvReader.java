/*
 * Base for Landi EMV readers that handles reader setup, teardown and device discovery through a
 * Landi communication manager. initialize stores the application context and status handler,
 * builds a BluetoothManager for searching and runs the parent setup. It then either registers a
 * headset plug receiver for audio jack or opens the activated device with a transport-specific
 * connection behavior. A search resets availableDevices and the listener, optionally posts bonded
 * Bluetooth devices from a background task, and asks the BluetoothManager to search in a mode
 * built from the supported transports. That manager calls back discoverOneDevice and
 * discoverComplete, and every result passes through postAvailableDevice, which drops duplicates
 * before notifying the listener.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.BTConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBForcedUserModeConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements DeviceSearchListener so this reader itself receives the BluetoothManager's discovery
 * callbacks.
 */
abstract class AbstractLandiEmvReader extends LandiReader implements
		CommunicationManagerBase.DeviceSearchListener {
	private static final String TAG2 = "a";

	protected DisplayControl mDisplayControl;
	protected KeyPadControl mKeyPadControl;
	/**
	 * Created or cleared only in searchDevices, and postAvailableDevice dereferences it, so a
	 * search must start before any discovery callback or bonded-device post arrives.
	 */
	protected List<Device> availableDevices;
	/**
	 * Set per search and cleared by cancelSearch, release and discoverComplete; once it is null,
	 * late results are still collected but no one is told.
	 */
	private SearchListener searchListener;
	/**
	 * Built in initialize, or lazily in searchDevices; cancelSearch uses it directly, so one of
	 * those must have run first.
	 */
	private CommunicationManagerBase bluetoothManager;

	@Override
	public boolean initialize(Context ctx, DeviceStatusHandler mStatusListener){
		return initialize(ctx, false,mStatusListener);
	}
	@Override
	public boolean initialize(Context ctx, boolean preconfigureForBluetooth, DeviceStatusHandler mStatusListener){
		// Uses 30 as the connection timeout, which is later applied to the Bluetooth connection
		// info of the activated device.
		return initialize(ctx,preconfigureForBluetooth,30,mStatusListener);
	}

	@Override
	public boolean initialize(Context ctx, boolean preconfigureForBluetooth,int connectionTimeout, DeviceStatusHandler mStatusListener){
		if (preconfigureForBluetooth){
			// Replaces calibrationParams with Bluetooth communication parameters; they reach the
			// device at the DeviceConnectionInfo built below.
			calibrationParams=new CalibrationParameters(new CommParameter(new BluetoothCommParam((short)0x000D),CommParameter.CommParamType.TYPE_BLUETOOTH));
		}
		// On re-initialization, removes the plug receiver from the old context before the context
		// is replaced; otherwise it would stay registered there.
		if (this.supportsAudioJackInterface() && this.context != null && isRegisteredForHeadsetPlugStateUpdates)
		{
			unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
		}
		this.context = ctx.getApplicationContext();
		bluetoothManager = new BluetoothManager(ctx);
		this.currentDeviceStatusHandler = mStatusListener;
		LogUtils.write(TAG2, "initialize::communicationType::" + getActivatedDeviceCommunicationType());

		this.mDisplayControl = this.getDisplayControl();
		this.mKeyPadControl = this.getKeypadControl();

		// Runs after the context, handler and controls are set; its result is returned whether or
		// not the open below succeeds, and communicationManager is read only after this call.
		Boolean res = super.initialize(ctx, mStatusListener);

		if (this.supportsAudioJackInterface() && getActivatedDeviceCommunicationType() == CommunicationType.AudioJack)
		{
			// Audio jack opens nothing now; it only registers the plug receiver, and the flag lets
			// release and a later initialize know to unregister it.
			registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);

			this.isRegisteredForHeadsetPlugStateUpdates = true;
		}
		else
		{
			Device activatedDevice = this.communicationManager.getActivatedDevice();
			// No activated device means nothing is opened and only the parent result is returned.
			if (activatedDevice != null)
			{
				DeviceConnectionInfo connectionInfo = new DeviceConnectionInfo(activatedDevice, this.calibrationParams);
				connectionInfo.setBluetoothConnectionTimeout(connectionTimeout);
				this.openDevice(connectionInfo, createConnectionBehavior(activatedDevice), this.landiConnectionCallback);
			}
		}
		return res;
	}

	@Override
	public boolean release() {
		LogUtils.write(TAG2, "release::" + getActivatedDeviceCommunicationType());

		if (this.supportsAudioJackInterface()
				&& getActivatedDeviceCommunicationType() == CommunicationType.AudioJack
				&& this.isRegisteredForHeadsetPlugStateUpdates)
		{
			unregisterAudioJackListener(this.context, this.mHeadsetPlugStateReceiver);
		}

		this.isRegisteredForHeadsetPlugStateUpdates = false;
		searchListener = null;

		return super.release();
	}

	/**
	 * USB on an RP450c gets the forced user mode behavior and other USB devices get the TLV
	 * behavior; a null device or an unmatched connection type falls back to the audio jack
	 * behavior.
	 */
	private ConnectionBehavior createConnectionBehavior(Device device){
		if (device != null){
			switch (device.getConnectionType()){
				case Bluetooth:
					return new BTConnectionBehavior();
				case AudioJack:
					return new AJConnectionBehavior();
				case Usb:
					if (device.getDeviceType() == DeviceType.RP450c){
						return new USBForcedUserModeConnectionBehavior();
					}
					else{
						return new USBTLVConnectionBehavior();
					}
			}
		}
		return new AJConnectionBehavior();
	}

    @Override
	public void searchDevices(Context ctx, Boolean searchBoundDevices, Long timeoutInMilliseconds, SearchListener searchListener) {
	    searchDevices(ctx, searchBoundDevices, timeoutInMilliseconds, null, null, searchListener);
    }

	@Override
    public void searchDevices(Context ctx, Boolean searchBoundDevices, SearchListener searchListener) {
		searchDevices(ctx, searchBoundDevices, DeviceManager.DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, searchListener);
	}

	@Override
	public void searchDevices(Context ctx, SearchListener searchListener) {
	    searchDevices(ctx, true, searchListener);
	}

    @Override
	public void searchDevices(Context ctx, Boolean searchBoundDevices, Long timeoutInMilliseconds, Short rssiLowerLimit, Short rssiUpperLimit, SearchListener searchListener) {
		// Uses every transport this reader supports, so this overload filters only by capability.
		List<CommunicationType> communicationTypes = new ArrayList<>();
		if (this.supportsAudioJackInterface()){
			communicationTypes.add(CommunicationType.AudioJack);
		}
		if (this.supportsBluetoothInterface()){
			communicationTypes.add(CommunicationType.Bluetooth);
		}
		if (this.supportsUSBInterface()){
			communicationTypes.add(CommunicationType.Usb);
		}
		searchDevices(ctx, searchBoundDevices, timeoutInMilliseconds, rssiLowerLimit, rssiUpperLimit, communicationTypes, searchListener);
	}

    @Override
	public void searchDevices(Context ctx, Boolean searchBoundDevices, Long timeoutInMilliseconds, Short rssiLowerLimit, Short rssiUpperLimit, List communicationTypes, SearchListener searchListener) {
		if (this.context == null) {
			this.context = ctx.getApplicationContext();
		}
		if (this.bluetoothManager == null) {
			bluetoothManager = new BluetoothManager(this.context);
		}
		// Emptied per search so duplicate checks in postAvailableDevice cover only the current
		// search.
		if (availableDevices != null){
			availableDevices.clear();
		}else{
			availableDevices = new ArrayList<>();
		}
		this.searchListener = searchListener;

		// Search device
		if (searchBoundDevices && this.supportsBluetoothInterface() && communicationTypes.contains(CommunicationType.Bluetooth))
		{
			// Bonded devices are read on a pool thread and posted on completion, alongside the
			// live search below.
			new BondedDevicesTask().startDiscovery();
		}
		// Stays AUDIOJACK when none of the requested transports is supported.
		CommunicationManagerBase.SearchMode searchmode = CommunicationManagerBase.SearchMode.AUDIOJACK;
		// Joins names in the fixed order AUDIOJACK, BLUETOOTH, USB; for example, Bluetooth and USB
		// requested on a reader supporting both gives "BLUETOOTH_USB". Enum.valueOf needs a
		// SearchMode constant with exactly that name.
		StringBuilder builder = new StringBuilder();
		if (communicationTypes.contains(CommunicationType.AudioJack) && this.supportsAudioJackInterface())
		{
			builder.append("AUDIOJACK");
		}
		if (communicationTypes.contains(CommunicationType.Bluetooth) && this.supportsBluetoothInterface())
		{
			if (builder.length() > 0){
                builder.append("_");
            }
			builder.append("BLUETOOTH");
		}
		if (communicationTypes.contains(CommunicationType.Usb) && this.supportsUSBInterface())
		{
			if (builder.length() > 0){
                builder.append("_");
            }
			builder.append("USB");
		}
		if (builder.length() > 0){
            searchmode = CommunicationManagerBase.SearchMode.valueOf(builder.toString());
        }
		// The RSSI range is applied only when both bounds are given; one bound alone is ignored.
		if (rssiLowerLimit != null && rssiUpperLimit != null) {
            bluetoothManager.searchDevices(this, searchmode, ctx, timeoutInMilliseconds, rssiLowerLimit, rssiUpperLimit);
        } else {
            bluetoothManager.searchDevices(this, searchmode, ctx, timeoutInMilliseconds);
        }
	}

	@Override
	public void cancelSearch() {
		// Cleared before stopping, so callbacks raised while stopping notify no one.
		searchListener = null;
		bluetoothManager.stopSearchDevices();
	}

	@Override
	public List getAvailableDevices() {
		List<Device> pairedDevices = new ArrayList<>();
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDeviceList = mBluetoothAdapter.getBondedDevices();
			for (BluetoothDevice device : pairedDeviceList) {
				pairedDevices.add(new Device(getType(), CommunicationType.Bluetooth, device.getName(), device.getAddress()));
			}
		}
		return pairedDevices;
	}


	@Override
	public void discoverComplete() {
		LogUtils.writeInfo(TAG2, "discoveryComplete");
		// Notifies once, then clears the listener so a repeated completion is ignored.
		if (searchListener != null)
		{
			searchListener.onDiscoveryComplete();
			searchListener = null;
		}
	}

	@Override
	public void discoverOneDevice(DeviceInfo deviceInfo){
		Device d = null;
		Map<Parameter,Object> params = new EnumMap<>(Parameter.class);
		if (this.supportsAudioJackInterface() && deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
		{
			// Audio jack results get the fixed name and identifier "AUDIOJACK", since the channel
			// has no address of its own.
			d = new Device(getType(), CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
		}else if (deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH){
			// A Bluetooth result without an identifier leaves d null, and postAvailableDevice
			// ignores null.
			if (deviceInfo.getIdentifier() != null) {
				params.put(Parameter.BluetoothDeviceRssi, deviceInfo.getRSSI());
				d = new Device(getType(), CommunicationType.Bluetooth, deviceInfo.getName(), deviceInfo.getIdentifier(), params);
			}
		}else{
			// Any channel other than audio jack or Bluetooth is treated as USB, and the reported
			// name is used as the key into UsbManager's device list; a missing key stores null as
			// UsbDeviceInfo.
			UsbManager usbManager = (UsbManager) super.context.getSystemService(Context.USB_SERVICE);
			UsbDevice usbDevice = usbManager.getDeviceList().get(deviceInfo.getName());
			params.put(Parameter.UsbDeviceInfo, usbDevice);
			d = new Device(getType(), CommunicationType.Usb, deviceInfo.getName(), deviceInfo.getIdentifier(), params);
		}
		postAvailableDevice(d);
	}


	@Override
	public void updateFirmware(String fileName, DeviceResponseHandler mListener) {
		// Passes 0 as the allowed number of missed ping responses.
		updateFirmware(fileName,0,mListener);
	}

	@Override
	public void updateFirmware(String fileName, Integer maxMissedPingRespones, DeviceResponseHandler mListener) {
		// Results go to the handler through ResponseCallback, while connection events go to
		// landiConnectionCallback.
		this.communicationManager.updateFirmware(fileName, maxMissedPingRespones,new ResponseCallback(mListener),this.landiConnectionCallback );
	}

	@Override
	public void changeSystemLanguage(LanguageCode language, DeviceResponseHandler mListener) {
		// Always reports NOT_SUPPORTED_BY_READER to the handler; nothing is sent to the reader.
		notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, mListener);
	}





	@Override
	public void getDeviceStatistics(DeviceResponseHandler mListener){
		// Sent with the reader-wide timeout, and the reply is routed to the handler through
		// ResponseCallback.
		new RuaCommand(Command.DeviceStatistics, LandiCommandHelper.getDeviceStatisticsCommand(), super.mTimeout)
				.execute(this.communicationManager, new ResponseCallback(mListener));
	}

	@Override
	public void enableFirmwareUpdateMode(DeviceResponseHandler mListener){
		// Same pattern as getDeviceStatistics, with the firmware update command.
		new RuaCommand(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(), super.mTimeout)
				.execute(this.communicationManager, new ResponseCallback(mListener));
	}


	protected void postAvailableDevice(Device availableDevice) {
		// Duplicates are found with contains, so Device equality decides whether a repeated report
		// of the same reader is dropped.
		if (availableDevice != null && !availableDevices.contains(availableDevice))
		{
			LogUtils.write(TAG2, "postAvailableDevice::" + availableDevice.toString());
			availableDevices.add(availableDevice);
			if (searchListener != null)
			{
				searchListener.onDeviceDiscovered(availableDevice);
			}
		}
	}

	/**
	 * Reads bonded devices off the main thread and hands them to postAvailableDevice in
	 * onPostExecute, on the main thread.
	 */
	private class BondedDevicesTask extends AsyncTask<Void, Void, List<Device>> {
		@Override
		protected List<Device> doInBackground(Void... voids) {
			List<Device> pairedDevices = new ArrayList<Device>();
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				// Get a set of currently paired devices
				Set<BluetoothDevice> pairedDeviceList = mBluetoothAdapter.getBondedDevices();
				for (BluetoothDevice device : pairedDeviceList) {
					// Skips bonded devices with no address so that each posted Device has an
					// identifier.
					if (device.getAddress()!= null) {
						Device d = new Device(getType(),CommunicationType.Bluetooth,device.getName(), device.getAddress(),new EnumMap<Parameter,Object>(Parameter.class),true);
						pairedDevices.add(d);
					}
				}
			}
			return pairedDevices;
		}

		@Override
		protected void onPostExecute(List<Device> results) {
			for (Device device: results){
				postAvailableDevice(device);
			}
		}

		void startDiscovery() {
			// Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
			// default serial executor.
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
