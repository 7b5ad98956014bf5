/*
 * Holds one Bluetooth link setting made of three shorts: the channel method, the sleep time in
 * milliseconds and a pairing flag. Fourteen named group numbers (0 to 13) stand for fixed
 * combinations of these values. The numbered constructor expands a group number into the three
 * values. The triple constructor and getBluetoothParamNumber go the other way and match the three
 * values back to groups 1 to 12. Every combination they do not recognise maps to group 0. The XCP_
 * accessors read and change the three values one at a time.
 */
package com.landicorp.liu.comm.api;

public class BluetoothCommParam implements Cloneable {

    /**
     * Counts only groups 1 to 12; the default number 0 and the no-delay number 13 fall outside
     * this count.
     */
    public static final short PARAMETER_NUMBER_SIZE = 12; // 最多12组蓝牙参数

    public static final short PARAMETER_NUMBER_DEFAULT = 0; // 默认的参数

    public static final short PARAMETER_NUMBER_1 = 1; // 第一组参数，不需要配对，3000毫秒休眠，rfCommMethod=3。

    public static final short PARAMETER_NUMBER_2 = 2; // 第二组参数，不需要配对，1000毫秒休眠，rfCommMethod=3。

    public static final short PARAMETER_NUMBER_3 = 3; // 第三组参数，需要配对，3000毫秒休眠，rfCommMethod=3。

    public static final short PARAMETER_NUMBER_4 = 4; // 第四组参数，需要配对，1000毫秒休眠，rfCommMethod=3。

    public static final short PARAMETER_NUMBER_5 = 5; // 第五组参数，不需要配对，3000毫秒休眠，rfCommMethod=1。

    public static final short PARAMETER_NUMBER_6 = 6; // 第六组参数，不需要配对，1000毫秒休眠，rfCommMethod=1。

    public static final short PARAMETER_NUMBER_7 = 7; // 第七组参数，需要配对，3000毫秒休眠，rfCommMethod=1。

    public static final short PARAMETER_NUMBER_8 = 8; // 第八组参数，需要配对，1000毫秒休眠，rfCommMethod=1。

    public static final short PARAMETER_NUMBER_9 = 9; // 第九组参数，不需要配对，3000毫秒休眠，rfCommMethod=2。

    public static final short PARAMETER_NUMBER_10 = 10; // 第十组参数，不需要配对，1000毫秒休眠，rfCommMethod=2。

    public static final short PARAMETER_NUMBER_11 = 11; // 第十一组参数，需要配对，3000毫秒休眠，rfCommMethod=2。

    public static final short PARAMETER_NUMBER_12 = 12; // 第十二组参数，需要配对，1000毫秒休眠，rfCommMethod=2。

    public static final short PARAMETER_NUMBER_NO_DELAY = 13; // 无延时模式，需要配对，1000毫秒休眠，rfCommMethod=0。

    /**
     * Set by the first two constructors; the no-argument constructor leaves it at this
     * initializer's 0. The XCP_ setters do not update it, so after a setter call it can differ
     * from what getBluetoothParamNumber recomputes.
     */
    public short bluetoothParamNumber = 0;

    /**
     * The group mapping uses only the values 1, 2 and 3; 0 appears only in the default and
     * no-delay settings.
     */
    private short rfCommMethod; // 获取通道的方式

    private short sleepTime; // 休眠时间，单位为毫秒

    private short needPair; // 0:不需要配对,1:需要配对

    /**
     * Stores the three values as given, without range checks, then looks for the group that has
     * exactly these values. The search can only end in 1 to 12 or 0, never 13.
     */
    public BluetoothCommParam(short rf_COMM_METHOD, short sleep_TIME, short need_PAIR) {
        rfCommMethod = rf_COMM_METHOD;
        sleepTime = sleep_TIME;
        needPair = need_PAIR;
        // Each branch tests all three fields. For example, needPair=1, rfCommMethod=2 and
        // sleepTime=1000 fail the first eleven tests and reach the twelfth, giving 12.
        if (needPair == 0 && rfCommMethod == 3 && sleepTime == 3000) {
            bluetoothParamNumber = 1;
        } else if (needPair == 0 && rfCommMethod == 3 && sleepTime == 1000) {
            bluetoothParamNumber = 2;
        } else if (needPair == 1 && rfCommMethod == 3 && sleepTime == 3000) {
            bluetoothParamNumber = 3;
        } else if (needPair == 1 && rfCommMethod == 3 && sleepTime == 1000) {
            bluetoothParamNumber = 4;
        } else if (needPair == 0 && rfCommMethod == 1 && sleepTime == 3000) {
            bluetoothParamNumber = 5;
        } else if (needPair == 0 && rfCommMethod == 1 && sleepTime == 1000) {
            bluetoothParamNumber = 6;
        } else if (needPair == 1 && rfCommMethod == 1 && sleepTime == 3000) {
            bluetoothParamNumber = 7;
        } else if (needPair == 1 && rfCommMethod == 1 && sleepTime == 1000) {
            bluetoothParamNumber = 8;
        } else if (needPair == 0 && rfCommMethod == 2 && sleepTime == 3000) {
            bluetoothParamNumber = 9;
        } else if (needPair == 0 && rfCommMethod == 2 && sleepTime == 1000) {
            bluetoothParamNumber = 10;
        } else if (needPair == 1 && rfCommMethod == 2 && sleepTime == 3000) {
            bluetoothParamNumber = 11;
        } else if (needPair == 1 && rfCommMethod == 2 && sleepTime == 1000) {
            bluetoothParamNumber = 12;
        } else {
            // Any other triple lands here, including the default values rfCommMethod=0,
            // sleepTime=1000, needPair=1. A sleep time other than 1000 or 3000 also lands here.
            bluetoothParamNumber = 0;
        }
    }

    /**
     * Turns a group number into its three values and stores the number as well.
     */
    public BluetoothCommParam(short param_NUMBER) {
        switch (param_NUMBER) {
            case PARAMETER_NUMBER_DEFAULT:
                rfCommMethod = 0;
                sleepTime = 1000;
                needPair = 1;
                bluetoothParamNumber = 0;
                break;
            case PARAMETER_NUMBER_1:
                rfCommMethod = 3;
                sleepTime = 3000;
                needPair = 0;
                bluetoothParamNumber = 1;
                break;
            case PARAMETER_NUMBER_2:
                rfCommMethod = 3;
                sleepTime = 1000;
                needPair = 0;
                bluetoothParamNumber = 2;
                break;
            case PARAMETER_NUMBER_3:
                rfCommMethod = 3;
                sleepTime = 3000;
                needPair = 1;
                bluetoothParamNumber = 3;
                break;
            case PARAMETER_NUMBER_4:
                rfCommMethod = 3;
                sleepTime = 1000;
                needPair = 1;
                bluetoothParamNumber = 4;
                break;
            case PARAMETER_NUMBER_5:
                rfCommMethod = 1;
                sleepTime = 3000;
                needPair = 0;
                bluetoothParamNumber = 5;
                break;
            case PARAMETER_NUMBER_6:
                rfCommMethod = 1;
                sleepTime = 1000;
                needPair = 0;
                bluetoothParamNumber = 6;
                break;
            case PARAMETER_NUMBER_7:
                rfCommMethod = 1;
                sleepTime = 3000;
                needPair = 1;
                bluetoothParamNumber = 7;
                break;
            case PARAMETER_NUMBER_8:
                rfCommMethod = 1;
                sleepTime = 1000;
                needPair = 1;
                bluetoothParamNumber = 8;
                break;
            case PARAMETER_NUMBER_9:
                rfCommMethod = 2;
                sleepTime = 3000;
                needPair = 0;
                bluetoothParamNumber = 9;
                break;
            case PARAMETER_NUMBER_10:
                rfCommMethod = 2;
                sleepTime = 1000;
                needPair = 0;
                bluetoothParamNumber = 10;
                break;
            case PARAMETER_NUMBER_11:
                rfCommMethod = 2;
                sleepTime = 3000;
                needPair = 1;
                bluetoothParamNumber = 11;
                break;
            case PARAMETER_NUMBER_12:
                rfCommMethod = 2;
                sleepTime = 1000;
                needPair = 1;
                bluetoothParamNumber = 12;
                break;
            // Has the same three values as group 0, so only the stored number 13 tells them apart.
            // getBluetoothParamNumber, which works from the three values, reports 0 for such an
            // object.
            case PARAMETER_NUMBER_NO_DELAY:
                rfCommMethod = 0;
                sleepTime = 1000;
                needPair = 1;
                bluetoothParamNumber = 13;
                break;
            // Numbers outside 0 to 13, such as -1 or 14, get the default values and are stored as
            // 0.
            default:
                rfCommMethod = 0;
                sleepTime = 1000;
                needPair = 1;
                bluetoothParamNumber = 0;
                break;
        }
    }

    // 构造函数，默认填写的数据为PARAMETER_NUMBER_DEFAULT模式下的参数
    public BluetoothCommParam() {
        super();
        rfCommMethod = 0;
        sleepTime = 1000;
        needPair = 1;
    }

    /**
     * Recomputes the group from the current three values each time it is called, with the same
     * table as the triple constructor, instead of reading bluetoothParamNumber. So it follows
     * later XCP_ setter calls. It returns 0 for the no-delay values.
     */
    public short getBluetoothParamNumber() {
        if (needPair == 0 && rfCommMethod == 3 && sleepTime == 3000) {
            return 1;
        } else if (needPair == 0 && rfCommMethod == 3 && sleepTime == 1000) {
            return 2;
        } else if (needPair == 1 && rfCommMethod == 3 && sleepTime == 3000) {
            return 3;
        } else if (needPair == 1 && rfCommMethod == 3 && sleepTime == 1000) {
            return 4;
        } else if (needPair == 0 && rfCommMethod == 1 && sleepTime == 3000) {
            return 5;
        } else if (needPair == 0 && rfCommMethod == 1 && sleepTime == 1000) {
            return 6;
        } else if (needPair == 1 && rfCommMethod == 1 && sleepTime == 3000) {
            return 7;
        } else if (needPair == 1 && rfCommMethod == 1 && sleepTime == 1000) {
            return 8;
        } else if (needPair == 0 && rfCommMethod == 2 && sleepTime == 3000) {
            return 9;
        } else if (needPair == 0 && rfCommMethod == 2 && sleepTime == 1000) {
            return 10;
        } else if (needPair == 1 && rfCommMethod == 2 && sleepTime == 3000) {
            return 11;
        } else if (needPair == 1 && rfCommMethod == 2 && sleepTime == 1000) {
            return 12;
        } else {
            return 0;
        }
    }

    public short XCP_getRfCommMethod() {
        return rfCommMethod;
    }

    /**
     * Takes any short with no check; a value other than 1, 2 or 3 makes getBluetoothParamNumber
     * return 0.
     */
    public void XCP_setRfCommMethod(short rfCommMethod) {
        this.rfCommMethod = rfCommMethod;
    }

    public short XCP_getSleepTime() {
        return sleepTime;
    }

    /**
     * Only 1000 and 3000 match a group; for example, 2000 leads getBluetoothParamNumber to return
     * 0.
     */
    public void XCP_setSleepTime(short sleepTime) {
        this.sleepTime = sleepTime;
    }

    public short XCP_getNeedPair() {
        return needPair;
    }

    public void XCP_setNeedPair(short needPair) {
        this.needPair = needPair;
    }

    @Override
    public String toString() {
        // Starts from Object.toString, which gives the class name and hash code, then appends the
        // three values. bluetoothParamNumber is left out.
        String result = super.toString();
        result += " { ";
        result += "rfCommMethod = " + rfCommMethod + ",";
        result += "sleepTime = " + sleepTime + ",";
        result += "needPair = " + needPair;
        result += " } ";
        return result;
    }

    @Override
    public BluetoothCommParam clone() {
        BluetoothCommParam o = null;
        try {
            o = (BluetoothCommParam) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return o;
    }

}
