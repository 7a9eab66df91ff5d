/*
 * Drives the app's side of the serial protocol through AppHarness's piped socket: it feeds
 * controller frames in and checks both what the app writes back and what lands in the shared
 * Status. Each test calls connect() first, because the pipes and the app's input stream are only
 * picked up there. frame() advances the sequence counter on every call, so a frame that is built
 * but never fed still uses up a number.
 */
package com.evritix.ebike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evritix.ebike.protocal.Status;

import java.util.Arrays;

import org.junit.Test;

/** The serial protocol between the app and the controller. */
public class ConnectionTest extends AppHarness {

	@Test
	public void helloUntilEndFrameThenAckAndKeepalives() throws Exception {
		connect();
		// Hello carries the phone adapter's address, which AppHarness sets to 00:11:22:33:44:55,
		// as payload bytes 4 to 9. A second hello within 1.5 s shows that the app repeats it until
		// it is answered.
		byte[] hello = awaitFrame(0x06);
		assertArrayEquals(new byte[] { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55 }, Arrays.copyOfRange(hello, 4, 10));
		assertNotNull(nextFrame(0x06, 1500));

		byte[] end = frame(0x7f);
		feed(end);
		assertTrue(app.getStatus().isInitialized());
		// The ACK to END has length 1 and echoes END's sequence byte, and a bare 0x80 with length
		// 0 follows it.
		byte[] ack = awaitFrame(0x80);
		assertEquals(1, ack[3]);
		assertEquals(end[1], ack[4]);
		assertEquals(0, awaitFrame(0x80)[3]);

		// After draining, only length-0 keepalives arrive, and no further hello comes within 1.5
		// s.
		drain();
		byte[] keepalive = nextFrame(0x80, 1500);
		assertEquals(0, keepalive[3]);
		drain();
		assertNull(nextFrame(0x06, 1500));
	}

	@Test
	public void framesUpdateStatus() throws Exception {
		connect();
		Status s = app.getStatus();
		// Two-byte values are high byte first, in tenths: 0x00,200 gives 20.0, and 0x01,0x0A gives
		// 266, so 26.6. The average of the two readings is 23.3.
		send(0x44, 0x00, 200);
		assertEquals(20.0f, s.getSpeed(), 0.01f);
		send(0x44, 0x01, 0x0A);
		assertEquals(26.6f, s.getSpeed(), 0.01f);
		assertEquals(26.6f, s.getMAXSpeed(), 0.01f);
		assertEquals(23.3f, s.getAVGSpeed(), 0.01f);
		send(0x42, 0x01, 0x64);
		assertEquals(35.6f, s.getVoltage(), 0.01f);
		send(0x41, 0x96);
		assertEquals(15.0f, s.getCurrent(), 0.01f);
		send(0x43, 0xC8);
		assertEquals(200, s.getBatteryLevel());
		send(0x4a, 3);
		assertEquals(3, s.getPowerLevel());
		send(0x50, 0xFA);
		assertEquals(250, s.getBatteryCapacity());

		// Odometer is three bytes in tenths, so 0x000100 = 256 gives 25.6. The first reading
		// leaves trip at 0, and 271 later gives odo 27.1 and trip 1.5.
		send(0x46, 0x00, 0x01, 0x00);
		assertEquals(25.6f, s.getOdo(), 0.01f);
		assertEquals(0f, s.getTrip(), 0f);
		send(0x46, 0x00, 0x01, 0x0F);
		assertEquals(27.1f, s.getOdo(), 0.01f);
		assertEquals(1.5f, s.getTrip(), 0.01f);

		// The light flag is inverted: 0x00 means on.
		send(0x40, 0x00);
		assertTrue(s.isHeadLightOn());
		send(0x40, 0x01);
		assertFalse(s.isHeadLightOn());
		send(0x07, 0x01);
		assertTrue(s.isBrakeError());
		send(0x4b, 0x01);
		assertTrue(s.isWAMMode());
		send(0x4c, 0x01);
		assertTrue(s.isCCSMode());
		send(0x8b, 16);
		assertEquals(16, s.getDiameter());
		send(0x4f, 20);
		assertEquals(20, s.getCL());
	}

	@Test
	public void badChecksumsChangeNothingAndFlaggedOnesRedoHello() throws Exception {
		connect();
		byte[] light = frame(0x40, 0x00);
		// Index 5 is this 7-byte frame's checksum, so the frame must change nothing and a hello
		// must follow.
		light[5]++;
		feed(light);
		assertFalse(app.getStatus().isHeadLightOn());
		awaitFrame(0x06);
		feed(frame(0x7f));
		assertEquals(1, awaitFrame(0x80)[3]);
		byte[] next = nextFrame(ANY, 500);
		assertEquals((byte) 0x80, next[2]);
		assertEquals(0, next[3]);

		byte[] speed = frame(0x44, 0x00, 200);
		speed[6]++;
		feed(speed);
		assertEquals(0f, app.getStatus().getSpeed(), 0f);
		drain();
		awaitFrame(0x80);
		feed(frame(0x7f));
		assertEquals(1, awaitFrame(0x80)[3]);
		assertEquals(0x06, nextFrame(ANY, 500)[2]);

		byte[] badEnd = frame(0x7f);
		// Index 4 is the checksum of the empty END frame, so the app must keep sending only
		// length-0 0x80 frames and never an ACK.
		badEnd[4]++;
		send(0x44, 0x00, 100);
		drain();
		feed(badEnd);
		assertEquals(10.0f, app.getStatus().getSpeed(), 0.01f);
		while ((next = nextFrame(0x80, 300)) != null)
			assertEquals("no ACK for a bad END", 0, next[3]);
	}
}
