/*
 * Encodes each bike command as one frame and writes it to the stream given to the constructor.
 * Every send method except sendACK stamps the frame with the running local sequence byte and then
 * advances it, so frames carry consecutive sequence values. All send methods are synchronized on
 * the instance, which keeps building a frame, writing it and advancing the sequence together, so
 * two threads cannot reuse one sequence value. Only sendKeepalive lets a write failure reach the
 * caller; the other senders log it and carry on.
 */
package com.evritix.ebike.protocal;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Builds command frames: 2 (start), sequence, command, payload length,
 * payload, checksum over sequence..payload, 3 (end).
 */
public class Controller implements Constants, Closeable {
	private static final String TAG = Controller.class.getSimpleName();
	/**
	 * Every frame goes to this stream in a single write call, and close() closes it.
	 */
	private OutputStream mOutput;
	/**
	 * Starts at 0 and goes up by one per stamped frame; as a byte it wraps from 127 to -128, so it
	 * cycles through 256 values.
	 */
	private byte mSeqFromLocal;

	public Controller(OutputStream output) {
		mOutput = output;
	}

	@Override
	public void close() throws IOException {
		mOutput.close();
	}

	/**
	 * Sends an empty-payload frame with the ACK command code under the current sequence. Unlike
	 * the other senders it uses write(), so an IOException propagates before the increment and the
	 * sequence is left unchanged.
	 */
	public synchronized void sendKeepalive() throws IOException {
		Log.d(TAG, "sendKeepalive");
		byte[] send = new byte[6];
		send[0] = 2;
		send[1] = mSeqFromLocal;
		send[2] = CMD_ACK;
		send[3] = 0;
		// With sequence 5 and length 0 the checksum is 5 plus the command byte, kept to its low 8
		// bits.
		send[4] = Tools.sum(send, 1, 3);
		send[5] = 3;
		write(send);

		++mSeqFromLocal;
	}
	/**
	 * Sends command 6 with six bytes from random. The array must hold at least six bytes or
	 * arraycopy throws, and anything past index 5 is ignored. A failed write is only logged, yet
	 * the sequence still advances.
	 */
	public synchronized void sayHello(byte[] random) {
		byte[] send = new byte[12];
		send[0] = 2;
		send[1] = mSeqFromLocal;
		send[2] = 6;
		send[3] = 6;
		System.arraycopy(random, 0, send, 4, 6);
		send[10] = Tools.sum(send, 1, 9);
		send[11] = 3;
		writeIgnoreError(send);

		++mSeqFromLocal;
		Log.d("sayHello", "output OK");
	}
	
	 /**
	  * Sends command 7 with eight password bytes, the length Tools.normalizePassword produces. A
	  * shorter array makes arraycopy throw, and a longer one is cut to eight bytes.
	  */
	 public synchronized void sendPrimaryPassword(byte[] passwd) { 
	        Log.d(TAG, "sendPrimaryPassword"); 
	        byte[] send = new byte[14]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = 7; 
	        send[3] = 8; 
	        System.arraycopy(passwd, 0, send, 4, 8); 
	        send[12] = Tools.sum(send, 1, 11); 
	        send[13] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 /**
	  * Same 14-byte layout as sendPrimaryPassword, with command 8.
	  */
	 public synchronized void sendSecondaryPassword(byte[] passwd) { 
	        Log.d(TAG, "sendPassword"); 
	        byte[] send = new byte[14]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = 8; 
	        send[3] = 8; 
	        System.arraycopy(passwd, 0, send, 4, 8); 
	        send[12] = Tools.sum(send, 1, 11); 
	        send[13] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	    /**
	     * Same 14-byte layout as the password frames, carrying the new eight-byte password under
	     * CMD_Password_Change_status.
	     */
	    public synchronized void sendChangePassword(byte[] newPasswd) { 
	        Log.d(TAG, "sendChangePasswd"); 
	        byte[] send = new byte[14]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Password_Change_status; 
	        send[3] = 8; 
	        System.arraycopy(newPasswd, 0, send, 4, 8); 
	        send[12] = Tools.sum(send, 1, 11); 
	        send[13] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 

	 /**
	  * Single-byte setting frame: seven bytes, payload at index 4, checksum over indices 1 to 4.
	  * The value is sent as given, with no range check. The senders below up to
	  * sendDisconnectRequest repeat this layout with their own command codes.
	  */
	 public synchronized void sendHeadLight(byte hl) { 
	        Log.d(TAG, "sendHeadLight hl="+hl); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Head_Light_Power; 
	        send[3] = 1; 
	        send[4] = hl; 
	        // With sequence 0 and hl 1, the checksum is 0 + command byte + 1 (length) + 1
	        // (payload), kept to 8 bits.
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 public synchronized void sendDiameter(byte diameter) { 
	        Log.d(TAG, "sendDiameter diameter="+diameter); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_diameter_setting; 
	        send[3] = 1; 
	        send[4] = diameter; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 /**
	  * Empty-payload request: length 0 with the checksum at index 4, like sendKeepalive, but
	  * written through writeIgnoreError.
	  */
	 public synchronized void sendClearTrip() { 
	        Log.d(TAG, "sendClearTrip"); 
	        byte[] send = new byte[6]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Reset_Trip_request; 
	        send[3] = 0; 
	        send[4] = Tools.sum(send, 1, 3); 
	        send[5] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 public synchronized void sendCL(byte cl) { 
	        Log.d(TAG, "sendCL cl="+cl); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_CL_of_Offline_mode; 
	        send[3] = 1; 
	        send[4] = cl; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 public synchronized void sendAssistLevel(byte level) { 
	        Log.d(TAG, "sendAssistLevel level="+level); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Power_assist_level_setting; 
	        send[3] = 1; 
	        send[4] = level; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 public synchronized void sendCCSMode(byte ccs) { 
	        Log.d(TAG, "sendCCSMode ccs="+ccs); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Cruised; 
	        send[3] = 1; 
	        send[4] = ccs; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 public synchronized void sendPASMode(byte pas) { 
	        Log.d(TAG, "sendPASMode pas="+pas); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_PAS_mode; 
	        send[3] = 1; 
	        send[4] = pas; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 public synchronized void sendWAMMode(byte wam) { 
	        Log.d(TAG, "sendWAMMode wam="+wam); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Wam_response; 
	        send[3] = 1; 
	        send[4] = wam; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	 public synchronized void sendPowerLock(byte pl) { 
	        Log.d(TAG, "sendPowerLock pl="+pl); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Power_Locker; 
	        send[3] = 1; 
	        send[4] = pl; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	    
	    public synchronized void sendOfflineMode(byte b) { 
	        Log.d(TAG, "sendOfflineMode b="+b); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Offline_mode; 
	        send[3] = 1; 
	        send[4] = b; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	    public synchronized void sendBluetoothLock(byte bl) { 
	        Log.d(TAG, "sendBluetoothLock bl="+bl); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Bluetooth_Locker; 
	        send[3] = 1; 
	        send[4] = bl; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	    
	    
	    public synchronized void sendDisconnectRequest(byte disconnect) { 
	        Log.d(TAG, "sendDisconnectRequest disconnect="+disconnect); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        send[1] = mSeqFromLocal; 
	        send[2] = CMD_Disconnect; 
	        send[3] = 1; 
	        send[4] = disconnect; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	         
	        ++mSeqFromLocal; 
	    } 
	    
	    

	    

	    // Acknowledges a received frame; uses a fixed sequence byte and does not advance the local sequence.
	    public synchronized void sendACK(byte seq) { 
	        Log.d(TAG, "sendACK seq="+seq); 
	        byte[] send = new byte[7]; 
	        send[0] = 2; 
	        // The acknowledged sequence travels as the payload at index 4, so the checksum at
	        // index 5 covers it together with the fixed value 1.
	        send[1] = 1; 
	        send[2] = CMD_ACK; 
	        send[3] = 1; 
	        send[4] = seq; 
	        send[5] = Tools.sum(send, 1, 4); 
	        send[6] = 3; 
	        writeIgnoreError(send); 
	    } 
	    
	    /**
	     * Lookup table for formatByteArray: index 0 to 15 gives the uppercase hex digit.
	     */
	    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray(); 
	    /**
	     * Renders each byte as two uppercase hex digits with no separators. Masking with 0xFF
	     * keeps negative bytes in range, so -1 becomes FF and 0x2A becomes 2A.
	     */
	    private String formatByteArray(byte[] bytes) { 
	        char[] hexChars = new char[bytes.length * 2]; 
	        for ( int j = 0; j < bytes.length; j++ ) { 
	            int v = bytes[j] & 0xFF; 
	            hexChars[j * 2] = hexArray[v >>> 4]; 
	            hexChars[j * 2 + 1] = hexArray[v & 0x0F]; 
	        } 
	        return new String(hexChars); 
	    } 
	    
	    /**
	     * Writes the whole frame and swallows any IOException after logging it, so callers cannot
	     * tell that a frame was lost.
	     */
	    private void writeIgnoreError(byte[] bytes) { 
	        // Only the header is logged: start, sequence, command and length. The payload may be a
	        // password.
	        Log.d(TAG, formatByteArray(Arrays.copyOf(bytes, 4))); 
	        try { 
	            mOutput.write(bytes); 
	        } catch (IOException e) { 
	            Log.e(TAG, "writeIgnoreError", e); 
	        } 
	    } 

	    /**
	     * Used only by sendKeepalive. It does not log, and an IOException reaches the caller.
	     */
	    private void write(byte[] bytes) throws IOException { 
	        mOutput.write(bytes); 
	    } 
}
