/*
 * Collects the app's fixed settings and protocol values in one place: serial-port and network
 * parameters, one-byte command codes mostly grouped in Send/Recv pairs, status bytes for switches,
 * curtains, infrared and alarms, and three enums. DeviceType ties each device type byte to a
 * default name string, a control layout, an icon and a channel count; DeviceGridAdapter reads its
 * layout id and shows a blank cell when it is 0. SceneEnum pairs scene id bytes with name strings,
 * and ConnectionState gives each connection phase an int code.
 */
package com.galvonor.zigbeevipseries.constant;

import com.galvonor.zigbeevipseries.R;

/**
 * The class is used for storing the constants
 */

public class Constants {
    /**
     * Serial link settings: 115200 is the line speed in baud and serialPort is the path of the
     * serial device node.
     */
    public static final int baudrate = 115200;
    public static final String serialPort = "/dev/ttyS7";
    public static final int wait_SerailPortDelay = 3000;
    public static final byte ZGBHeader = 0;
    public static final byte[] ClientType = {0, 2};
    public static final byte[] CoordinatorIP = {0, 0};
    /**
     * LocalPort and RemotePort are separate constants that happen to hold the same value, 9125, so
     * both must be edited if they are to stay equal.
     */
    public static final int LocalPort = 9125;
    public static final int RemotePort = 9125;
    public static final String RemoteUrl = "203.0.113.10";


    public static final byte Protocol_Head = 0;
    public static final byte Login_Failed = 2;
    public static final byte Login_successful = 1;

    /************CMIndex Command ********/
    public static final int CMIndex = 5;
    public static final int FORRECV_ADDRSHIGH = 2;
    public static final int FORRECV_ADDRSLOW = 3;
    public static final int SCENEADDMAXID = 191;
    public static final int TIMEOUT = 120;
    public static final int GateWayPort = 9001;

    /**
     * In most Send/Recv pairs the Recv code is the Send code plus one, e.g. CMSendReadPoint 33 and
     * CMRecvReadPoint 34.
     */
    public static final byte CMRecvReadPoint = 34;
    public static final byte CMSendReadPoint = 33;
    public static final byte CMSendControlPoint = 1;
    public static final byte CMRecvControlPoint = 2;
    public static final byte CMSendDimmerPoint = 3;
    public static final byte CMRecvDimmerPoint = 4;
    public static final byte CMSendCurtainPoint = 5;
    public static final byte CMRecvCurtainPoint = 6;
    public static final byte CMSendControlIRPoint = 7;
    public static final byte CMRecvControlIRPoint = 8;

    public static final byte CMSendSceneSet = 97;
    public static final byte CMRecvSceneSet = 98;
    public static final byte CMSendSceneRun = 99;
    public static final byte CMRecvSceneRun = 100;
    public static final byte CMSendDELScene = 101;
    public static final byte CMRecvDELScene = 102;
    public static final byte CMSendLEARNIR = 103;
    public static final byte CMRecvLEARNIR = 104;
    public static final byte CMSendAlarmPoint = 19;
    public static final byte CMRecvAlarmPoint = 20;

    /**
     * Negative values are Java's signed reading of bytes above 127: -75 is the byte 0xB5, i.e. 181
     * unsigned, since -75 + 256 = 181.
     */
    public static final byte CMSendReadNodeMsg = -75;
    public static final byte CMRecvReadNodeMsg = -74;
    public static final byte CMSendNodeSet = -79;
    public static final byte CMRecvNodeSet = -78;
    public static final byte CMSendFactorySetting = -73;
    public static final byte CMRecvFactorySetting = -72;
    public static final byte CMSendTestLED = -77;
    public static final byte CMRecvTestLED = -76;
    public static final byte CMSendResertNode = -71;
    public static final byte CMRecvResertNode = -70;
    public static final byte CMSendSetCurtainTime = -57;
    public static final byte CMRecvSetCurtainTime = -56;

    public static final byte CMSendBindEndPoint = -127;
    public static final byte CMRecvBindEndPoint = -126;
    public static final byte CMSendREADTOPOLOGY = -45;
    public static final byte CMRecvREADTOPOLOGY = -44;
    public static final byte CMSendOPENFACTORYMODEL = -47;

    public static final byte CMSendGoNET = -63;
    public static final byte CMRecvGoNET = -62;
    /**
     * Unlike most pairs, both report pairs here have the Recv code one below the Send code
     * (-58/-59 and -60/-61), so the plus-one rule cannot be used to derive them.
     */
    public static final byte CMSendOutNETReport = -58;
    public static final byte CMRecvOutNETReport = -59;
    public static final byte CMSendGoNETReport = -60;
    public static final byte CMRecvGoNETReport = -61;

    public static final byte CMReqBindPhone = -15;
    public static final byte CMRespBindPhone = -14;

    public static final byte CMReqUnBindPhone = -9;

    public static final byte CMRespUnBindPhone = -8;

    public static final byte CMReqHeartBeat = -11;

    public static final byte CMRespHeartBeat = -10;

    /**
     * These duplicate CMReqHeartBeat and CMRespHeartBeat with the same values, -11 and -10, so
     * either name matches the same byte.
     */
    public static final byte CMHeartBeatReq = -11;
    public static final byte CMHeartBeatResp = -10;
    public static final byte CMReqLogin = -13;
    public static final byte CMRespLogin = -12;

    public static final byte EndPoint_Start = 1;

    public static final byte STATUS1_OPEN = 1;
    public static final byte STATUS1_CLOSE = 0;
    public static final byte LENGTH_HAVENOTSTATUS2 = 8;
    public static final byte IR_STATUS2_OPEN = 2;

    public static final byte STATUS1_CURTAIN_LEFT = 1;
    public static final byte STATUS1_CURTAIN_STOP = 0;
    public static final byte STATUS1_CURTAIN_RIGHT = 2;


    /**
     * TV, DVD and air all equal 0x01, so a comparison against any one of them also matches the
     * other two.
     */
    public static final byte IR_STATUS1_TV = 0x01;
    public static final byte IR_STATUS1_DVD = 0x01;
    public static final byte IR_STATUS1_AIR = 0x01;
    public static final byte IR_STATUS1_PROJECTER = 4;
    /**
     * Defined through STATUS1_OPEN, so it equals 1 and follows any change made to STATUS1_OPEN.
     */
    public static final byte IR_STATUS2_CLOSE = STATUS1_OPEN;
    public static final byte IR_STATUS2_COLD = 0x03;
    public static final byte IR_STATUS2_HOT = 0x04;
    public static final byte IR_STATUS2_DRY = 0x05;
    public static final byte IR_STATUS2_FAN = 0x06;
    public static final byte IR_STATUS2_ADDTEMP = 0x07;
    public static final byte IR_STATUS2_REDUCETEMP = 0x08;
    public static final byte IR_STATUS2_SETTEMP = 0x09;
    public static final byte IR_STATUS2_READTEMP = 0x0A;

    public static final byte ALARM_ARMING = 0x01;
    public static final byte ALARM_DISARMING = 0x02;
    public static final byte ALARM_OccurAlarm = 0x03;
    public static final byte ALARM_CloseAlarmSound = 0x04;
    public static final byte ALARM_ResetAlarm = 0x05;

    public static final String FenGefu = " ";

    /**
     * Each phase carries an int code in the package-private state field; declaration order does
     * not follow the codes, so ordinal() and state differ, e.g. NO_CONNECTION has ordinal 3 but
     * state 0.
     */
    public enum ConnectionState {
        CONNECTED_GATEWAY(5),
        CONNECTED_SERVER(7),
        CONNECTING_GATEWAY(2),
        NO_CONNECTION(0),
        CONNECTING_SERVER(6);
        ;
        int state;

        ConnectionState(int state) {
            this.state = state;
        }
    }

    /**
     * Each constant is built from, in order, the type byte, a default-name string resource, a
     * control layout resource (0 when the type has no control layout), an icon resource and a
     * channel count.
     */
    public enum DeviceType {
        COORDINATOR((byte) 0x00, R.string.dif_COORDINATOR, 0,
                R.mipmap.coordinator_1, 0),
        SWITCH02((byte) 0x01, R.string.dif_02sw, R.layout.device_control_01sw,
                R.mipmap.pic_02sw, 2),
        DIMMER01((byte) 0x02, R.string.dif_01dm, R.layout.device_control_01dm,
                R.mipmap.dimmer_pic, 1),
        CURTAIN01((byte) 0x03, R.string.dif_01cr,
                R.layout.device_control_01cr,
                R.mipmap.curtainon, 1),
        RELAY0101A((byte) 0x05, R.string.dif_01sw, R.layout.device_control_01sw,
                R.mipmap.bulb_default, 1),
        RELAY0201A((byte) 0x06, R.string.dif_0201A,
                R.layout.device_control_02sw,
                R.mipmap.pic_02sw, 2),
        RELAY0205A((byte) 0x07, R.string.dif_0205A,
                R.layout.device_control_02sw,
                R.mipmap.pic_02sw, 2),
        RELAY0210A((byte) 0x08, R.string.dif_0210A,
                R.layout.device_control_02sw,
                R.mipmap.pic_02sw, 2),
        PLUG01((byte) 0x09, R.string.dif_01PLUG,
                R.layout.device_control_01plug,
                R.mipmap.pic_01plug, 1),
        IR01((byte) 0x0A, R.string.dif_01ir, R.layout.device_control_01ir,
                R.mipmap.temp, 1),
        remote_controller((byte) 0x0B, R.string.remote_controller, 0,
                R.mipmap.temp, 0),
        ADR6B((byte) 0x04, R.string.dif_6BADR, 0, R.mipmap.bulb_default, 0),
        /**
         * Casting 0xA1 to byte gives -95 (161 - 256), so getType() is negative for this and the
         * following types (0xFF gives -1); compare against byte-cast values rather than plain
         * ints.
         */
        MC((byte) 0xA1, R.string.dif_MC, 0, R.mipmap.bulb_default, 1),
        PIR((byte) 0xA2, R.string.dif_PIR, 0, R.mipmap.bulb_default, 1),
        WATER((byte) 0xA3, R.string.dif_WATER, 0, R.mipmap.bulb_default, 1),
        GAS((byte) 0xA4, R.string.dif_GAS, 0, R.mipmap.bulb_default, 1),
        SMOKE((byte) 0xA5, R.string.dif_SMOKE, 0, R.mipmap.bulb_default, 1),
        PANIC((byte) 0xA6, R.string.dif_PANIC, 0, R.mipmap.bulb_default, 1),
        DEFDEVICE((byte) 0xFF, R.string.dif_unknow, 0, R.mipmap.bulb_default,
                1),;

        private byte type;
        private int defaultName;
        private int layoutId;
        private int drawable;
        private int channelCount;

        DeviceType(byte type, int defaultNameRes, int layoutIdres, int
                drawableRes, int channelCount) {
            this.type = type;
            this.defaultName = defaultNameRes;
            this.layoutId = layoutIdres;
            this.drawable = drawableRes;
            this.channelCount = channelCount;
        }

        public byte getType() {
            return type;
        }

        public int getDefaultName() {
            return defaultName;
        }

        /**
         * Read by DeviceGridAdapter.getView: a return of 0 makes it show an empty View and cache
         * nothing, so COORDINATOR, remote_controller and every type from ADR6B down never get a
         * control view.
         */
        public int getLayoutid() {
            return layoutId;
        }

        public int getDrawable() {
            return drawable;
        }

        public int getChannelCount() {
            return channelCount;
        }
    }

    /**
     * (byte) 0xC0 and 0xC1 read back as -64 and -63; unsigned they are 192 and 193, just above
     * SCENEADDMAXID (191).
     */
    public enum SceneEnum {
        SCENE_AWAY((byte) 0xC0, R.string.SceneAway),
        SCENE_STAY((byte) 0xC1, R.string.SceneStay),;
        private byte id;
        private int nameStrId;

        SceneEnum(byte id, int strid) {
            this.id = id;
            this.nameStrId = strid;
        }

        public byte getId() {
            return this.id;
        }

        public int getNameStrId() {
            return this.nameStrId;
        }
    }
}
