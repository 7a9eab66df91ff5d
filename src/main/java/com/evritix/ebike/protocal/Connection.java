/*
 * Opens a Bluetooth RFCOMM link to a bike controller, parses the framed packets it sends, and
 * forwards decoded values to an Android Handler as messages keyed by command byte. The constructor
 * connects the socket, wraps its output stream in a Controller for replies, and starts a timer
 * whose KeepaliveTask sends hello or keepalive frames. The caller then starts this thread, whose
 * run loop reads one byte at a time and passes each frame body to parsePackage. Messages are
 * dropped until setHandler supplies a Handler. close tears down the timer, handler, streams and
 * socket, which also ends the read loop.
 */
package com.evritix.ebike.protocal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Runs as its own reader thread, while the timer thread and TimeoutCounter threads call handle
 * alongside it; close and setHandler are synchronized on this object.
 */
public class Connection extends Thread implements Constants, Closeable {
    private static final String TAG = Connection.class.getSimpleName();
    
    /**
     * Service UUID passed to createInsecureRfcommSocketToServiceRecord when the constructor opens
     * the socket.
     */
    private static final String BT_UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";
    
    private BluetoothAdapter mAdapter;
    
    private BluetoothSocket mSocket;
    
    private BluetoothDevice mDevice;
    
    private Controller mController;
    
    private InputStream mInput;
    
    /**
     * Local adapter address as six raw bytes, parsed in the constructor and sent in hello frames
     * through sayHello.
     */
    private byte[] mMac;
    
    private Status mStatus;
    
    /**
     * Framing state of the reader: WAIT_START discards bytes until the 0x02 start byte, and
     * PARSE_CMD means the next byte begins a frame body for parsePackage, which always sets the
     * state back to WAIT_START.
     */
    private State mState = State.WAIT_START;
    
    private Timer mTimer;
    
    private KeepaliveTask mKeepaliveTask;
    
    /**
     * First ODO reading seen on this connection; later ODO packets report the distance ridden
     * since it.
     */
    private float mStartODO;
    
    /**
     * False until the first ODO packet with a valid checksum arrives and mStartODO is set.
     */
    private boolean mSetStartODO;
    
    private Handler mHandler;
    
    /**
     * Set when a telemetry packet fails its checksum; the next valid CMD_END clears it and resends
     * the hello frame before the keepalive.
     */
    private boolean mChecksumError;
    
    private enum State {
        WAIT_START, PARSE_CMD
    };
    
    /**
     * Blocks until the RFCOMM connect completes or fails. On failure the socket is closed and the
     * IOException rethrown, so no timer is started and nothing is left open. The reader thread is
     * not started here.
     */
    public Connection(Status status, BluetoothDevice device) throws IOException {
        mStatus = status;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = device;
        
        // The adapter address is a colon-separated hex string; each of the first six fields
        // becomes one byte, e.g. a field "0A" gives 10 and "FF" gives 255, which the cast turns
        // into -1.
        String[] smac = mAdapter.getAddress().split(":");
        mMac = new byte[6];
        for (int i = 0; i < 6; ++i) {
            mMac[i] = (byte) Integer.parseInt(smac[i], 16);
        }
        
        // An active discovery scan slows down RFCOMM connections, so it is cancelled before
        // connect.
        mAdapter.cancelDiscovery();
        
        UUID uuid = UUID.fromString(BT_UUID_SPP);
        mSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        try {
            mSocket.connect();
        } catch (IOException ex) {
            mSocket.close();
            throw ex;
        }
        
        mInput = mSocket.getInputStream();
        // Replies such as ACK, keepalive and hello go out through this Controller on the socket's
        // output stream.
        mController = new Controller(mSocket.getOutputStream());
        
        Log.d(TAG, "<init>");
        
        mKeepaliveTask = new KeepaliveTask();
        mTimer = new Timer("KeepaliveTimer");
        // The first keepalive runs 300 ms after connecting, then every KeepaliveInterval (1000 ms)
        // on the timer's own thread.
        mTimer.schedule(mKeepaliveTask, 300, KeepaliveInterval);
    }
    
    public BluetoothDevice getDevice() {
        return mDevice;
    }
    
    public Controller getController() {
        return mController;
    }
    
    /**
     * Pauses 20 ms before each single-byte read, which limits the loop to at most about 50 bytes
     * per second. An interrupt or I/O error reports CMD_Disconnect and ends the loop; a
     * NullPointerException, raised once close has nulled mInput, ends it without any message.
     */
    @Override
    public void run() {
        while (true) {
            try {
                byte data;
                sleep(20);
                data = (byte) mInput.read();
                
                Log.d(TAG, "read data");
                
                // Outside a frame, bytes other than 0x02 are dropped; after 0x02 the next byte is
                // the frame's sequence number and goes to parsePackage.
                if (mState == State.WAIT_START) {
                    // 包起始字节
                    if (data == 0x02) {
                        mState = State.PARSE_CMD;
                    }
                } else {
                    parsePackage(data);
                }
            } catch (InterruptedException ex) {
                Log.e(TAG, "disconnect by interrupt", ex);
                handle(CMD_Disconnect);
                break;
            } catch (IOException ex) {
                Log.e(TAG, "disconnect by io", ex);
                handle(CMD_Disconnect);
                break;
            } catch (NullPointerException e) {
                // when close the connection
                Log.e(TAG, "input is null, maybe closed");
                break;
            }
        }
    }
    
    /**
     * Cancels the timer first so no further keepalive runs are scheduled, then clears the handler
     * so later reader or timer events are dropped. Each close sits in its own try, so a failure on
     * one still lets the others close. Nulling mInput is what sends run out through its
     * NullPointerException branch.
     */
    @Override
    public synchronized void close() {
        mTimer.cancel();
        mTimer.purge();
        mKeepaliveTask.cancel();
        mHandler = null;
        
        try {
            mController.close();
            mController = null;
        } catch (IOException ex) {
            Log.w(TAG, "close() of connect socket failed", ex);
        }
        try {
            mInput.close();
            mInput = null;
        } catch (IOException ex) {
            Log.w(TAG, "close() of connect socket failed", ex);
        }
        try {
            mSocket.close();
            mSocket = null;
        } catch (IOException ex) {
            Log.w(TAG, "close() of connect socket failed", ex);
        }
    }
    
    /**
     * Reads one frame body after the 0x02 start byte: the sequence byte (passed in as first), the
     * command and the length, then for each known command a fixed-size payload and a checksum, and
     * finally one trailing byte. Payload sizes come from the command, not from length; length is
     * only used to skip unknown commands. A checksum mismatch drops the packet, and for telemetry
     * values it also sets mChecksumError.
     */
    private void parsePackage(byte first) throws IOException {
        byte seqFromCtrl, cmd, length;
        int power_level;
        byte wam;
        byte ccs;
        byte ass;
        byte speed_mode;
        byte _capacity;
        byte[] vol = new byte[2];
        byte checksum;
        byte calChecksum;
        float voltage;
        float current;
        byte cur;
        float odo;
        float tripMile;
        int batLevel;
        byte[] _speed;
        float speed;
        byte temp;
        byte[] trip;
        byte[] odoSpeed;
        byte _level;
        byte _mode;
        byte bl, pl;
        byte _sensor;
        int capacity;
        byte dis;
        byte _cl;
        
        byte _bat;
        byte _wam1;
        byte _offline;
        byte _cl_value;
        byte _diameter;
        byte _pas;
        byte _changePS;/*password change response*/
        byte _light_status;
        byte _light_power;
        
        seqFromCtrl = first;
        cmd = (byte) mInput.read();
        length = (byte) mInput.read();
        
        // Running checksum over the three header bytes; each case extends it with its payload
        // bytes through Tools.sum and compares it with the received checksum byte.
        calChecksum = Tools.sum(new byte[]{seqFromCtrl, cmd, length});
        
        switch (cmd) {
            // 接收到心跳回复
            case CMD_ACK:
                // The ACK carries one byte, which is consumed without a checksum check.
                mInput.read();
                Log.d(TAG, ">>keepalive");
            break;
            
            // 接收到断开连接
            case CMD_Disconnect:
                dis = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, dis);
                if (checksum == calChecksum) {
                    Log.d(TAG, "dis = " + dis); 
                    handle(CMD_Disconnect, dis);
                }
            break;
            
            // 接收到要求密码
            case CMD_Primary_Password_Request:
                Log.i(TAG, "CMD_Primary_Password_Request");
                checksum = (byte) mInput.read();
                if (checksum != calChecksum) {
                    break;
                }
                handle(CMD_Primary_Password_Request);
            break;
            
            // 接收到要求密码
            case CMD_Password_Request:
                Log.i(TAG, "CMD_Password_Request");
                checksum = (byte) mInput.read();
                if (checksum != calChecksum) {
                    break;
                }
                handle(CMD_Password_Request);
            break;
            
            // 密码错误
            case CMD_Password_error:
                checksum = (byte) mInput.read();
                if (checksum != calChecksum) {
                    break;
                }
                Log.d(TAG, "receive CMD_Password_error");
                handle(CMD_Password_error);
            break;
            
            // 接收到霍尔传感器故障
            case CMD_Hall_sensor:
            	// Fault reports carry one status byte, which is forwarded as the message object; a
            	// bad checksum drops the report without setting mChecksumError.
            	_sensor = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _sensor);
            	if (checksum == calChecksum) {
            		handle(CMD_Hall_sensor, _sensor);
            		Log.i(TAG, "hall sensor error=" + _sensor);
            	}
            	break;
            	
            // 接收到把手传感器故障
            case CMD_Throttle:
            	_sensor = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _sensor);
            	if (checksum == calChecksum) {
            		handle(CMD_Throttle, _sensor);
            		Log.i(TAG, "throttle sensor error=" + _sensor);
            	}
            	break;
            	
            // 接收到控制器故障
            case CMD_Controller:
            	_sensor = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _sensor);
            	if (checksum == calChecksum) {
            		handle(CMD_Controller, _sensor);
            		Log.i(TAG, "controller sensor error=" + _sensor);
            	}
            	break;
            	
            // 低压传感器故障
            case CMD_Low_voltage:
            	_sensor = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _sensor);
            	if (checksum == calChecksum) {
            		handle(CMD_Low_voltage, _sensor);
            		Log.i(TAG, "low voltage sensor error=" + _sensor);
            	}
            	break;
            	
            // 电机故障
            case CMD_Motor:
            	_sensor = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _sensor);
            	if (checksum == calChecksum) {
            		handle(CMD_Motor, _sensor);
            		Log.i(TAG, "motor sensor error=" + _sensor);
            	}
            	break;
            	
            // 电流异常故障
            case CMD_Current_abnormal:
            	_sensor = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _sensor);
            	if (checksum == calChecksum) {
            		handle(CMD_Current_abnormal, _sensor);
            		Log.i(TAG, "current abnormal error=" + _sensor);
            	}
            	break;
            	
            // 刹车传感器故障
            case CMD_brake:
            	_sensor = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _sensor);
            	if (checksum == calChecksum) {
            		handle(CMD_brake, _sensor);
            		Log.i(TAG, "brake error=" + _sensor);
            	}
            	break;
            	
            // 通信故障
            case CMD_communication:
            	_sensor = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _sensor);
            	if (checksum == calChecksum) {
            		handle(CMD_communication, _sensor);
            		Log.i(TAG, "brake error=" + _sensor);
            	}
            	break;
            	
            // 接收到助力等级
            case CMD_Power_assist_level_setting:
            case CMD_Power_Assist_Level_response:
                // Both the setting echo and the response carry the level in one byte, and the
                // message goes out under whichever of the two commands arrived.
                _level = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, _level);
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                
                power_level = _level;
                Log.d(TAG, "Assist-level = " + power_level); 
                handle(cmd, power_level);
            break;
            
            // 包结束，回复ACK和心跳
            case CMD_END:
                // CMD_END closes a batch of packets. It is acknowledged with the controller's
                // sequence byte and followed by a keepalive. If any telemetry checksum failed
                // since the previous END, the hello frame with the MAC is sent first.
                checksum = (byte) mInput.read();
                if (checksum != calChecksum) {
                    break;
                }
                mController.sendACK(seqFromCtrl);
                if (mChecksumError) {
                    mChecksumError = false;
                    mController.sayHello(mMac);
                    mController.sendKeepalive();
                } else {
                    mController.sendKeepalive();
                }
                handle(CMD_END);
            break;
            
            // 接收到控制灯光命令
            case CMD_Head_Light_Status:
            	_light_status = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _light_status);
            	if (checksum == calChecksum) {
            		handle(CMD_Head_Light_Status, _light_status);
            	}
            	break;
            	
            // 灯光亮度命令设置
            case CMD_Head_Light_Power:
            	_light_power = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _light_power);
                if (checksum == calChecksum) {
                	handle(CMD_Head_Light_Power, _light_power);
                }
            	break;
            
            // 接收到当前电流值
            case CMD_Current:
                cur = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, cur);
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                // One byte in tenths, read unsigned: 0x7B = 123 gives 12.3.
                current = (float)((cur & 0xFF) * 0.1);
                handle(CMD_Current, current);
                Log.i(TAG, "current=" + current);
            break;
            
            // 接收到当前电池电压
            case CMD_Voltage:
                vol[0] = (byte) mInput.read();
                vol[1] = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, Tools.sum(vol));
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                
                // Two bytes big-endian in tenths, since hi*25.6 + lo*0.1 equals (hi*256 + lo)*0.1:
                // {0x01, 0x0A} gives 25.6 + 1.0 = 26.6.
                voltage = (float)((vol[0] & 0xFF) * 25.6 + (vol[1] & 0xFF) * 0.1);
                handle(CMD_Voltage, voltage);
            break;
            
            // 接收到当前电池电量水平值
            case CMD_Battery_Capacity:
                _bat = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, _bat);
                
                // The level is read unsigned so values up to 255 keep their size, e.g. 0xC8 gives
                // 200 rather than -56.
                batLevel = (_bat & 0xFF);
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                
                handle(CMD_Battery_Capacity, batLevel);
            break;
            
        
            // 接收到当前速度值
            case CMD_Speed:
                _speed = new byte[2];
                _speed[0] = (byte) mInput.read();
                _speed[1] = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, Tools.sum(_speed));
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                
                // Same two-byte tenths encoding as voltage: {0x00, 0xFA} gives 25.0.
                speed = (float)((_speed[0] & 0xFF) * 25.6 + (_speed[1] & 0xFF) * 0.1);
                handle(CMD_Speed, speed);  
            break;
            
            // 接收到当前温度
            case CMD_Temperature:
                temp = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, temp);
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                
                // Temperature is forwarded as a signed byte, so 0xF6 arrives as -10.
                handle(CMD_Temperature, temp);  
            break;
            
            // 接收到骑行路程ODO值
            case CMD_Odo:
                odoSpeed= new byte[3];
                odoSpeed[0] = (byte) mInput.read();
                odoSpeed[1] = (byte) mInput.read();
                odoSpeed[2] = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, Tools.sum(odoSpeed));
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                
                // Three bytes big-endian in tenths, b0*6553.6 + b1*25.6 + b2*0.1: {0x00, 0x01,
                // 0x02} gives 25.6 + 0.2 = 25.8.
                odo = (float)((odoSpeed[0] & 0xFF) * 25.6 * 256 + (odoSpeed[1] & 0xFF) * 25.6 + (odoSpeed[2] & 0xFF) * 0.1);
                
                // The first ODO value becomes the start point and produces no trip message; later
                // values send their difference from it.
                if (!mSetStartODO) {
                    Log.i(TAG, "ODO=" + odo);
                    mStartODO = odo;
                    mSetStartODO = true;
                } else {
                    float tripDistance = odo - mStartODO;
                    // Rounded to one decimal: 25.8 - 12.34 = 13.46, round(134.6) = 135, giving
                    // 13.5. A zero or negative difference is not sent.
                    tripDistance = Math.round(tripDistance * 10) / 10f;
                    
                    if (tripDistance > 0) {
                        handle(CMD_Trip, tripDistance);
                    }
                }
                
                // The absolute ODO is forwarded for every valid packet, including the first.
                handle(CMD_Odo, odo);
            break;
            
        
            // 接收到骑行路程Trip值
            case CMD_Trip:
                trip = new byte[2];
                trip[0] = (byte) mInput.read();
                trip[1] = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, Tools.sum(trip));
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                
                // Same two-byte tenths encoding as speed and voltage.
                tripMile = (float)((trip[0] & 0xFF) * 25.6 + (trip[1] & 0xFF) * 0.1);
                Log.i(TAG, "tripMile=" + tripMile);
                handle(CMD_Trip, tripMile);
            break;
            
            // 速度比：读取后忽略
            case CMD_Speed_ratio:
                // Two bytes are consumed without a checksum check, and nothing is forwarded.
                mInput.read();
                mInput.read();
            break;
            
            // 接收到助力模式
            case CMD_The_possible_Assist_level:
                _mode = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, _mode);
                if (checksum != calChecksum) {
                    mChecksumError = true;
                    break;
                }
                
                // The mode is checksum-checked and logged only; no message is sent for it.
                Log.d(TAG, " Assist mode = " + _mode); 
            break;
            
            case CMD_Password_Change_status:
            	_changePS = (byte) mInput.read();
            	checksum = (byte) mInput.read();
            	calChecksum = Tools.sum(calChecksum, _changePS);
            	if (checksum == calChecksum) {
            		handle(CMD_Password_Change_status, _changePS);
            	}
            	break;
            	
            // 接收到重置里程响应，读取后忽略
            case CMD_Reset_Trip_request:
                // One byte is consumed without a checksum check, and nothing is forwarded.
                mInput.read();
            break;
            
            // 接收到速度模式响应
            case CMD_Speed_mode:
                speed_mode = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, speed_mode);
                if (checksum == calChecksum) {
                    Log.d(TAG, "speed_mode = " + speed_mode); 
                    handle(CMD_Speed_mode, speed_mode);
                }
            break;
            
            // 接收到巡航控制响应
            case CMD_Cruised:
                ccs = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, ccs);
                if (checksum == calChecksum) {
                    Log.d(TAG, "ccs = " + ccs); 
                    handle(CMD_Cruised, ccs);  
                }
            break;
            
            // 接收到助力启用响应
            case CMD_Assist_enabled:
                ass = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, ass);
                if (checksum == calChecksum) {
                    Log.d(TAG, "ass = " + ass); 
                    handle(CMD_Assist_enabled, ass);
                }
            break;
            
            // 接收到断线助力启用响应
            case CMD_Offline_mode:
            	_offline = (byte) mInput.read();
            	checksum = (byte) mInput.read();
            	calChecksum = Tools.sum(calChecksum, _offline);
            	if (checksum == calChecksum) {
            		handle(CMD_Offline_mode, _offline);
            	}
            	break;
            	
            // 接收到断线模式CL响应
            case CMD_CL_of_Offline_mode:
            	_cl = (byte) mInput.read();
            	checksum = (byte) mInput.read();
            	calChecksum = Tools.sum(calChecksum, _cl);
            	if (checksum == calChecksum) {
            		handle(CMD_CL_of_Offline_mode, _cl);
            	}
            	break;
            	
            case CMD_Wam:
                wam = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, wam);
                if (checksum == calChecksum) {
                    Log.d(TAG, "wam = " + wam); 
                    handle(CMD_Wam, wam); 
                }
            break;
            
            case CMD_Wam_response:
                _wam1 = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, _wam1);
                if (checksum == calChecksum) {
                    Log.d(TAG, "wam1 = " + _wam1);
                    handle(CMD_Wam_response, _wam1);
                }
            break;
            
            // 接收到蓝牙锁响应
            case CMD_Bluetooth_Locker:
                bl = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, bl);
                if (checksum == calChecksum) {
                    handle(CMD_Bluetooth_Locker, bl);
                }
            break;
            
        
            // 接收到助力传感器响应
            case CMD_PAS_mode:
                _pas = (byte) mInput.read();
                checksum = (byte) mInput.read();
                
                calChecksum = Tools.sum(calChecksum, _pas);
                if (checksum == calChecksum) {
                    handle(CMD_PAS_mode, _pas);
                }
            break;
            	
            // 接收到电池容量AH响应
            case CMD_Battery_Capacity_AH:
            	_capacity = (byte) mInput.read();
            	checksum = (byte)mInput.read();
            	calChecksum = Tools.sum(calChecksum, _capacity);
            	// Converted to unsigned so capacities above 127 are forwarded with their real
            	// size, e.g. 0x96 gives 150.
            	capacity = _capacity & 0xff;
            	if (checksum == calChecksum) {
            		Log.d(TAG, "Battery_Capacity_AH = " + capacity);
            		handle(CMD_Battery_Capacity_AH, capacity);
            	}
            	break;
            	
            // 接收到CL响应
            case CMD_CL:
            	_cl_value = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	
            	calChecksum = Tools.sum(calChecksum, _cl_value);
            	if (checksum == calChecksum) {
            		Log.d(TAG, "cl_value = " + _cl_value);
            		handle(CMD_CL, _cl_value);
            	}
            	break;
            
            // 接收到轮胎直径响应
            case CMD_diameter_setting:
            	_diameter = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	
            	calChecksum = Tools.sum(calChecksum, _diameter);
                if (checksum == calChecksum) {
                    handle(CMD_diameter_setting,
                            _diameter);
                }
            break;
            
            // 接收到电机锁响应
            case CMD_Power_Locker:
            	pl = (byte)mInput.read();
            	checksum = (byte)mInput.read();
            	
            	calChecksum = Tools.sum(calChecksum, pl);
                if (checksum == calChecksum) {
                    handle(CMD_Power_Locker,
                            pl);
                }
            break;
            
            // 无效指令
            default:
                // skip the payload and the checksum
                for (int i = 0; i <= (length & 0xFF); i++)
                    mInput.read();
                // Unknown commands skip length + 1 bytes (a length of 3 reads 4 bytes) and are
                // then reported under message code 0x00, the same code as CMD_Keep_Alive.
                handle((byte) 0x00);
                Log.w(TAG, String.format("Uncase command 0x%02X", cmd));
            break;
        };
        mInput.read(); // skip end command
        // Returning to WAIT_START makes run ignore bytes until the next 0x02, which brings the
        // reader back into step after a frame of unexpected size.
        mState = State.WAIT_START;
    }
    
    /**
     * The message's what is the command byte widened to int, so codes above 0x7F arrive negative
     * (CMD_Disconnect 0x96 becomes -106) and must be compared against the same byte constants.
     * Only data[0] becomes the message object; any further arguments are ignored.
     */
    private void handle(byte cmd, Object... data) {
        // close() may clear mHandler from another thread, so it is read once.
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        if (data.length == 0) {
            handler.sendEmptyMessage(cmd);
        } else {
            handler.obtainMessage(cmd, data[0]).sendToTarget();
        }
    }
    
    /**
     * Until this is called, handle drops every message. It is synchronized with close, so the two
     * do not interleave.
     */
    public synchronized void setHandler(Handler handler) {
        this.mHandler = handler;
    }
    
    /**
     * A timer task to send keepalive to controller.
     */
    private class KeepaliveTask extends TimerTask {
        private static final String TAG = "KeepaliveTask";
        
        /**
         * Before the Status reports initialization it sends the hello frame with the MAC, and
         * afterwards a plain keepalive. A TimeoutCounter watches the write and reports
         * CMD_Disconnect if it runs past 1000 ms; an exception from the send also reports
         * CMD_Disconnect.
         */
        @Override
        public void run() {
            Log.w(TAG, "run");
            // isAlive is false before the reader thread is started and after it ends, so no frames
            // are sent in either case.
            boolean alive = Connection.this.isAlive();
            try {
                if (alive) {
                    TimeoutCounter outputCounter = new TimeoutCounter("Output", 1000);
                    outputCounter.start();
                    
                    Log.w(TAG, "keepalive");
                    if (mStatus.isInitialized()) {
                        mController.sendKeepalive();
                    } else {
                        mController.sayHello(mMac);
                    }
                    
                    // Interrupting the counter before its 1000 ms sleep ends cancels the timeout;
                    // if the send throws, this line is skipped and the counter fires later as
                    // well.
                    outputCounter.interrupt();
                }
            } catch (Exception ex) {
                Log.w(TAG, "keepalive fail", ex);

                handle(CMD_Disconnect);
            }
        }
    }
    
    /**
     * Watchdog that sleeps for mLimit ms and then reports CMD_Disconnect unless it is interrupted
     * first. It is a daemon thread, so a pending counter does not keep the process alive.
     */
    private class TimeoutCounter extends Thread {
        private static final String TAG = "TimeoutCounter";
        
        private long mLimit;
        
        public TimeoutCounter(String task, long limit) {
            super(task);
            mLimit = limit;
            setDaemon(true);
        }
        
        @Override
        public void run() {
            try {
                sleep(mLimit);
                Log.w(TAG, "Timeout: " + getName());
                Connection.this.handle(CMD_Disconnect);
            } catch (InterruptedException e) {
                Log.i(TAG, "Count Interrupted: " + getName());
            }
        }
    }

    
}
