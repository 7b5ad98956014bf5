/*
 * Describes one discovered device: its channel, name, identifier, Bluetooth pairing flag and
 * signal strength. It can be passed through an Android Parcel. Only the channel, name and
 * identifier are written, so a copy rebuilt by CREATOR has paired status false and RSSI 0.
 */
package com.landicorp.emv.comm.api;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
    private CommunicationManagerBase.DeviceCommunicationChannel mDevChannel = null;
    private String mName = null;
    private String mIdentifier = null;
    private boolean mBtPairedStatus = false;//蓝牙设备配对状态，true--已配对、false--未配对
    /**
     * Stays 0 unless a caller sets it, and is not carried through parcels.
     */
    private int mRSSI = 0; //信号强度

    public int getRSSI() {
		return mRSSI;
	}

	public void setRSSI(int RSSI) {
		this.mRSSI = RSSI;
	}
    
	public String getName(){
		return mName;
	}
	
	public void setName(String Name){
		mName = Name;
	}
	
	public String getIdentifier(){
		return mIdentifier;
	}
	
	public void setIdentifier(String Identifier){
		mIdentifier = Identifier;
	}
	
	public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel(){
		return mDevChannel;
	}
	
	public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel DevChannel){
		mDevChannel = DevChannel;
	}
	
	public boolean getBtPairedStatus() {
		return mBtPairedStatus;
	}
	
	public void setBtPairedStatus(boolean BtPaired) {
		mBtPairedStatus = BtPaired;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The channel is written as a Serializable enum; CREATOR must read the fields in exactly
		// this order.
		dest.writeSerializable(this.mDevChannel);
		dest.writeString(this.mName);
		dest.writeString(this.mIdentifier);
	}

	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {  
        public DeviceInfo createFromParcel(Parcel source) {  
            DeviceInfo devInfo = new DeviceInfo();  
            // Reads in write order; a null channel, name or identifier that was written comes back
            // as null.
            devInfo.setDevChannel((CommunicationManagerBase.DeviceCommunicationChannel)source.readSerializable());
            devInfo.setName(source.readString());
            devInfo.setIdentifier(source.readString());
            return devInfo;  
        }  
        public DeviceInfo[] newArray(int size) {  
            return new DeviceInfo[size];  
        }  
    };
}
