/*
 * Holds the byte constants shared across the controller protocol: command codes read from a
 * frame's command byte and reused as Handler message codes, plus status values, level bounds and
 * the keepalive period. Connection implements the interface so it can use these names unqualified.
 */
package com.evritix.ebike.protocal;

public interface Constants {
    /**
     * Interface fields are implicitly public, static and final, so these are constants even
     * without the modifiers.
     */
    static byte STATUS_ON = 0x00;
    static byte STATUS_OFF = 0x01;
    
    static byte SENSOR_FAIL = 0x01;
    static byte SENSOR_FINE = 0x00;
    
    /**
     * Power level bounds are 0 and 5; speed level bounds are 0 and 0x28, which is 40.
     */
    public static final byte MAX_POWER_LEVEL = 0x05;
    public static final byte MIN_POWER_LEVEL = 0x00;
    public static final byte MAX_SPEED_LEVEL = 0x28;
    public static final byte MIN_SPEED_LEVEL = 0x00;
    
    public static final byte POWER_OFF = 0x00;
    public static final byte POWER_ON = 0x01;
    
    /**
     * Period in milliseconds of Connection's keepalive timer; the l suffix makes it a long,
     * matching Timer.schedule.
     */
    public static long KeepaliveInterval = 1000l;
    
    public static final byte SET_FAIL = 0x00;
    public static final byte SET_SUCCESSFUL = 0x01;

    
    /**
     * Codes above 0x7F need the (byte) cast and are negative as bytes, e.g. 0x80 is -128, so
     * switch cases and message code comparisons must use these same byte values.
     */
    public static final byte CMD_ACK = (byte) 0x80;//ack
    public static final byte CMD_Power_assist_level_setting = (byte) 0x89;//power assist level setting
    public static final byte CMD_Offline_mode = (byte) 0x8e;//offline mode
    public static final byte CMD_CL_of_Offline_mode = (byte) 0x8f;//CL of offline mode
    public static final byte CMD_Hall_sensor = (byte) 0x01;
    public static final byte CMD_Throttle = (byte) 0x02;
    public static final byte CMD_Controller = (byte) 0x03;
    public static final byte CMD_Low_voltage = (byte) 0x04;
    public static final byte CMD_Motor = (byte) 0x05;
    public static final byte CMD_Current_abnormal = (byte) 0x06;
    
    public static final byte CMD_brake = (byte) 0x07;
    public static final byte CMD_communication = (byte) 0x08;
    
    /**
     * Marks the end of a batch; Connection answers it with an ACK and then a keepalive.
     */
    public static final byte CMD_END = (byte) 0x7f;
    public static final byte CMD_Test_Response = (byte) 0x30;
    public static final byte CMD_Power_Assist_Level_response = (byte) 0x4a;//power level response
    
    public static final byte CMD_Primary_Password_Request = (byte) 0xc1;//Primary password request response
    public static final byte CMD_Password_Request = (byte) 0xc2;//password request
    public static final byte CMD_Password_error = (byte) 0xc3;//password error
    
    public static final byte CMD_Head_Light_Status = (byte) 0x40;
    public static final byte CMD_Head_Light_Power = (byte) 0xa3;
    
    public static final byte CMD_Current = (byte) 0x41;
    public static final byte CMD_Voltage = (byte) 0x42;
    public static final byte CMD_Battery_Capacity = (byte) 0x43;
    public static final byte CMD_Speed = (byte) 0x44;
    public static final byte CMD_Temperature = (byte) 0x45;
    public static final byte CMD_Odo = (byte) 0x46;
    /**
     * Connection also sends this code for the distance it works out from ODO readings, not only
     * for trip packets.
     */
    public static final byte CMD_Trip = (byte) 0x47;
    public static final byte CMD_Speed_ratio = (byte) 0x48;
    public static final byte CMD_The_possible_Assist_level = (byte) 0x49;
    public static final byte CMD_Wam = (byte) 0x4b;
    public static final byte CMD_Cruised = (byte) 0x4c;
    public static final byte CMD_Assist_enabled = (byte) 0x4d;
    public static final byte CMD_Speed_mode = (byte) 0x4e;
    public static final byte CMD_CL = (byte) 0x4f;
    public static final byte CMD_Battery_Capacity_AH = (byte) 0x50;
    
    //password change response
    public static final byte CMD_Password_Change_status = (byte) 0x8c;
    
    public static final byte CMD_Bluetooth_Locker = (byte) 0x90;
    public static final byte CMD_Power_Locker = (byte) 0x91;
    public static final byte CMD_Battery_capacity = (byte) 0x95;
    public static final byte CMD_Change_BlueTooth_Device_Name = (byte) 0x92;
    public static final byte CMD_Reset_password_response = (byte) 0x93;
    /**
     * 0x00 is also the message code Connection sends for commands it does not recognise.
     */
    public static final byte CMD_Keep_Alive = (byte) 0x00;
    public static final byte CMD_Reset_Trip_request = (byte) 0x8a;//reset trip request response
    public static final byte CMD_Speed_Limit = (byte) 0x87;//limit speed
    
    public static final byte CMD_Battery_Low_Threshold = (byte) 0x81;
    public static final byte CMD_Voltage_V = (byte) 0x85;
    public static final byte CMD_Current_AMP = (byte) 0x82;
    public static final byte CMD_The_number_of_magnet_steel = (byte) 0x84;
    public static final byte CMD_diameter_setting = (byte) 0x8b;
    
    public static final byte CMD_Wam_response = (byte) 0x94;
    
    public static final byte CMD_Brake = (byte) 0x86;
    public static final byte CMD_Phase_mode = (byte) 0x83;
    /**
     * Arrives as a packet from the controller and is also the code Connection reports for a local
     * I/O error, an interrupt or a keepalive timeout.
     */
    public static final byte CMD_Disconnect = (byte) 0x96;
    public static final byte CMD_PAS_mode = (byte) 0x8d;
}
