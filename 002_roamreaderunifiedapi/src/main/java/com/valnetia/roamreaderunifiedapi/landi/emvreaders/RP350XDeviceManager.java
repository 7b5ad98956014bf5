/*
 * Adapts a reader reached only over the audio jack to the transaction interface, building on
 * LandiReader. The capability flags report audio jack support only, and every search overload
 * ignores its filters and reports one fixed audio jack device before completing. Beep, capability
 * and user interface commands are built as hex command strings and sent through the shared
 * communicationManager with mTimeout, with replies delivered through ResponseCallback. initialize
 * stores the application context and registers headset plug listening, and release undoes that
 * registration. Unsupported features answer through error callbacks or not-supported controls.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

public final class RP350XDeviceManager extends LandiReader implements TransactionManager {
	private final static String TAG = "RP350XDeviceManager";

	/**
	 * Takes the communication manager that every command below is executed on; the no-argument
	 * constructor supplies a LandiCommunicationManager.
	 */
	public RP350XDeviceManager(BaseCommunicationManager communicationManager){
		this.communicationManager = communicationManager;
	}
	public RP350XDeviceManager(){
		this(new LandiCommunicationManager());
	}

	@Override
	public boolean initialize(@NonNull Context context, @NonNull DeviceStatusHandler deviceStatusHandler) {
		LogUtils.write(TAG, "initialize");

		//Unregister just in case
		if (this.context != null && isRegisteredForHeadsetPlugStateUpdates)
			unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);

		// The application context is kept so that release later unregisters the receiver against
		// the same context it was registered with.
		this.context = context.getApplicationContext();
		currentDeviceStatusHandler = deviceStatusHandler;

		raiseVolume();
		registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
		// This flag lets a repeated initialize or a later release know whether there is a receiver
		// to unregister.
		isRegisteredForHeadsetPlugStateUpdates = true;

		// The base class receives the caller's original context, not the application context
		// stored above.
		return super.initialize(context, deviceStatusHandler);
	}

	@Override
	protected boolean supportsNFC() {
		return false;
	}

	@Override
	protected boolean supportsAudioJackInterface() {
		return true;
	}

	@Override
	protected boolean supportsBluetoothInterface() {
		return false;
	}

	@Override
	protected boolean supportsUSBInterface() {
		return false;
	}

	@Override
	protected boolean supportsRKI() {
		return false;
	}

	@Override
	public boolean release() {
		LogUtils.write(TAG, "release");

		if (this.isRegisteredForHeadsetPlugStateUpdates)
			unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);

		// Cleared even when nothing was registered, so a second release does not try to unregister
		// again.
		isRegisteredForHeadsetPlugStateUpdates = false;
		return super.release();
	}

	@Override
	public DeviceType getType() {
		return DeviceType.RP350x;
	}

	@Override
	public void searchDevices(@NonNull Context context, @NonNull Boolean includeBondedDevices, @NonNull Long durationInMilliseconds, @NonNull SearchListener listener) {
		// The bonded-device and duration arguments are dropped; all search overloads end in the
		// same fixed single-device report.
		searchDevices(context, true, listener);
	}

	@Override
	public void searchDevices(@NonNull Context context, @NonNull Boolean stopOnFirstMatch, @NonNull SearchListener listener) {
		listener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "RP350x", "Audio Jack"));
		listener.onDiscoveryComplete();
	}

	@Override
	public void searchDevices(@NonNull Context context, @NonNull SearchListener listener) {
		searchDevices(context, true, listener);
	}


	@Override
	public void searchDevices(@NonNull Context context, @NonNull Boolean includeBondedDevices, @NonNull Long timeout, @NonNull Short lowerRssi, @NonNull Short higherRssi, @NonNull SearchListener listener) {
		searchDevices(context, true, listener);
	}

	@Override
	public void searchDevices(@NonNull Context context, @NonNull Boolean includeBondedDevices, @NonNull Long timeout, @Nullable Short lowerRssi, @Nullable Short higherRssi, @NonNull List<CommunicationType> communicationTypes, @NonNull SearchListener listener) {
		searchDevices(context, true, listener);
	}

	@Override
	public void generateBeep(@NonNull DeviceResponseHandler deviceResponseHandler) {
		// The command string comes from LandiCommandHelper, and ResponseCallback wraps the handler
		// that receives the reader's reply.
		RuaCommand command = new RuaCommand(
				Command.GenerateBeep,
				LandiCommandHelper.getGenerateBeepCommand(),
				mTimeout
		);
		command.execute(communicationManager, new ResponseCallback(deviceResponseHandler));
	}

	@Override
	public void getDeviceCapabilities(@NonNull DeviceResponseHandler deviceResponseHandler) {
		RuaCommand command = new RuaCommand(
				Command.ReadCapabilities,
				LandiCommandHelper.getReadCapabilitiesCommand(),
				mTimeout
		);
		command.execute(communicationManager, new ResponseCallback(deviceResponseHandler));
	}

	@Override
	public DisplayControl getDisplayControl() {
		// This reader has no display or keypad here, so both getters hand back the not-supported
		// controls from the base class.
		return getNotSupportedDisplayControl();
	}

	@Override
	public KeyPadControl getKeypadControl() {
		return getNotSupportedKeyPadControl();
	}

	@Override
	@Deprecated
	public void setUserInterfaceOptions(@NonNull Integer inactiveTimeoutInSeconds, @NonNull LanguageCode merchantLanguageCode, @NonNull Byte pinPadOptions, @NonNull Byte backlightControl, @NonNull DeviceResponseHandler deviceResponseHandler) {
		// The timeout is sent in milliseconds as four hex digits, so it must not exceed 0xFFFF
		// (65535). For example, 65 s gives 65000 and is accepted, while 66 s gives 66000 and is
		// rejected. Backlight accepts only 0 or 1.
		if (inactiveTimeoutInSeconds * 1000 > 0xFFFF ||
				!(backlightControl == 0x00 ||
						backlightControl == 0x01)) {
			EnumMap<Parameter, Object> error = new EnumMap<>(Parameter.class);
			error.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
			error.put(Parameter.ResponseCode, ResponseCode.Error);
			error.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			// On invalid input an error map is posted on the UI thread and no command is sent.
			postResponseOnUiThread(deviceResponseHandler, error);
			return;
		}

		StringBuilder commandBuilder = new StringBuilder("FF810600");
		int length = 0;
		// Data is the millisecond timeout as two bytes, then the language code hex, then one byte
		// each for PIN pad options and backlight. For example, 30 s becomes "7530".
		String data = String.format("%04X%s%02X%02X",
				inactiveTimeoutInSeconds * 1000,
				merchantLanguageCode.getISO689CodeInHex(),
				pinPadOptions,
                backlightControl
		);

		// The length counts bytes, so it is half the hex character count. With a four-digit
		// language code, the data is 4+4+2+2 = 12 characters, which gives "0006".
		length = data.length() / 2;
		commandBuilder.append(String.format("%04X%s", length, data));
		commandBuilder.append("00");

		RuaCommand command = new RuaCommand(
				Command.ConfigureUserInterfaceOptions,
				commandBuilder.toString(),
				mTimeout
		);
		command.execute(communicationManager, new ResponseCallback(deviceResponseHandler));
	}

	@Override
	@Deprecated
	public void setUserInterfaceOptions(@NonNull Integer cardInsertionTimeout, @NonNull LanguageCode merchantLanguageCode, @NonNull Set<LanguageCode> supportedLanguages, Boolean allowCardholderLanguageSelection, @NonNull Byte pinPadOptions, @NonNull Byte backlightControl, @NonNull DeviceResponseHandler deviceResponseHandler) {
		// This overload is not supported by this reader, so it reports NOT_SUPPORTED_BY_READER
		// without contacting the device.
		notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
	}

	@Override
	public void changeSystemLanguage(@NonNull LanguageCode languageCode, @NonNull DeviceResponseHandler deviceResponseHandler) {
		// Language changes are refused in the same way, through the error handler, without sending
		// a command.
		notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
	}
}
