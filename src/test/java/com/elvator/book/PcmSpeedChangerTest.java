/*
 * Feeds two seconds of a 220 Hz sine through PcmSpeedChanger at double speed, then checks the
 * sample count and the pitch of the output.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PcmSpeedChangerTest {
	@Test
	public void doubleSpeedGivesHalfTheSamplesAtTheSamePitch() {
		// 16 kHz mono for two seconds: 32000 samples of 16-bit little-endian PCM, which is 64000
		// bytes.
		int rate = 16000, n = rate * 2;
		byte[] in = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 220 * i / rate));
			in[2 * i] = (byte) s;
			in[2 * i + 1] = (byte) (s >> 8);
		}
		PcmSpeedChanger changer = new PcmSpeedChanger(rate, 1);
		changer.setSpeed(2f);
		changer.putBytes(in, in.length);
		changer.flush();
		int outSamples = changer.samplesAvailable();
		byte[] out = new byte[outSamples * 2];
		changer.receiveBytes(out, out.length);

		// Expects about 16000 samples, within n / 50 = 640.
		assertEquals(n / 2, outSamples, n / 50);
		// pitch: count upward zero crossings in the middle of the output
		int crossings = 0;
		int from = outSamples / 4, to = outSamples * 3 / 4;
		for (int i = from + 1; i < to; i++) {
			short a = (short) ((out[2 * i - 2] & 0xff) | (out[2 * i - 1] << 8));
			short b = (short) ((out[2 * i] & 0xff) | (out[2 * i + 1] << 8));
			if (a < 0 && b >= 0) crossings++;
		}
		// Only the middle half is counted, to skip the edges. At 220 Hz, 8000 samples make 0.5 s,
		// which holds about 110 crossings: 110 × 16000 / 8000 = 220.
		double hz = crossings * (double) rate / (to - from);
		assertEquals(220, hz, 10);
	}
}
