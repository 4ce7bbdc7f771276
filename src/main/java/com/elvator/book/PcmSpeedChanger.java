package com.elvator.book;

/**
 * Changes the speed of 16-bit little-endian PCM without changing its pitch (WSOLA: waveform
 * similarity overlap-add). Segments of 2*hop frames are taken from the input every hop*speed
 * frames, each shifted within +-delta to the spot that best continues the previous one, and laid
 * out every hop frames with a Hann window. Counts are in frames (one sample per channel).
 */
public class PcmSpeedChanger {
	private final int channels;
	private final int hop;
	private final int delta;
	private final float[] window;
	private final float[] tail;
	private float speed = 1.0f;

	private short[] in = new short[8192];
	private int inLen;
	// nominal input position of the next segment, and start of the segment taken last
	private double inPos;
	private int prevPos;
	private boolean started;

	private short[] out = new short[8192];
	private int outLen;

	public PcmSpeedChanger(int sampleRate, int channels) {
		this.channels = channels;
		hop = sampleRate / 50;
		delta = sampleRate / 80;
		window = new float[hop * 2];
		for (int i = 0; i < window.length; i++) {
			window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / window.length));
		}
		tail = new float[hop * channels];
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void putBytes(byte[] buf, int lenBytes) {
		int n = lenBytes / 2;
		ensureIn(n);
		for (int i = 0; i < n; i++) {
			in[inLen * channels + i] = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
		}
		inLen += n / channels;
		while (canStep()) {
			step();
		}
	}

	public int samplesAvailable() {
		return outLen / channels;
	}

	public void receiveBytes(byte[] buf, int lenBytes) {
		int n = Math.min(lenBytes / 2, outLen);
		for (int i = 0; i < n; i++) {
			buf[2 * i] = (byte) out[i];
			buf[2 * i + 1] = (byte) (out[i] >> 8);
		}
		System.arraycopy(out, n, out, 0, outLen - n);
		outLen -= n;
	}

	/**
	 * Ends the stream: the input still held is stretched out (padded with silence) and the state
	 * is cleared for the next utterance.
	 */
	public void flush() {
		if (inLen == 0 && !started) {
			return;
		}
		int left = (int) Math.round((inLen - inPos) / speed);
		int pad = hop * 3 + delta;
		ensureIn(pad * channels);
		java.util.Arrays.fill(in, inLen * channels, (inLen + pad) * channels, (short) 0);
		inLen += pad;
		start();
		while (left > hop && canStep()) {
			step();
			left -= hop;
		}
		// the rest continues the last segment as it is (its tail plus the same frames faded in)
		if (left > 0) {
			ensureOut(left * channels);
			System.arraycopy(in, (prevPos + hop) * channels, out, outLen, left * channels);
			outLen += left * channels;
		}
		inLen = 0;
		inPos = 0;
		started = false;
	}

	private boolean canStep() {
		return (int) Math.round(inPos) + delta + 2 * hop <= inLen;
	}

	// The first segment is taken as if a perfectly matching one had come before it, so the start
	// is passed through unchanged.
	private void start() {
		if (!started) {
			for (int i = 0; i < hop * channels; i++) {
				tail[i] = in[i] * window[hop + i / channels];
			}
			prevPos = -hop;
			started = true;
		}
	}

	private void step() {
		start();
		int center = (int) Math.round(inPos);
		int target = prevPos + hop;
		int best = center;
		double bestScore = similarity(center, target);
		for (int p = Math.max(0, center - delta); p <= center + delta; p++) {
			double s = similarity(p, target);
			if (s > bestScore) {
				bestScore = s;
				best = p;
			}
		}
		int n = hop * channels;
		ensureOut(n);
		int b = best * channels;
		for (int i = 0; i < n; i++) {
			out[outLen++] = clip(tail[i] + in[b + i] * window[i / channels]);
			tail[i] = in[b + n + i] * window[hop + i / channels];
		}
		prevPos = best;
		inPos += hop * speed;
		// drop the input that no later segment can reach
		int drop = Math.min(prevPos + hop, (int) Math.round(inPos) - delta);
		if (drop > 0) {
			System.arraycopy(in, drop * channels, in, 0, (inLen - drop) * channels);
			inLen -= drop;
			inPos -= drop;
			prevPos -= drop;
		}
	}

	// Normalised cross-correlation of the hop frames at p with those at target, the natural
	// continuation of the previous segment.
	private double similarity(int p, int target) {
		double dot = 0, energy = 0;
		int a = p * channels, t = target * channels;
		for (int i = 0; i < hop * channels; i++) {
			dot += in[a + i] * in[t + i];
			energy += in[a + i] * in[a + i];
		}
		return energy == 0 ? 0 : dot / Math.sqrt(energy);
	}

	private static short clip(float v) {
		return (short) Math.max(-32768, Math.min(32767, Math.round(v)));
	}

	private void ensureIn(int samples) {
		if ((inLen * channels) + samples > in.length) {
			in = java.util.Arrays.copyOf(in, (inLen * channels + samples) * 2);
		}
	}

	private void ensureOut(int samples) {
		if (outLen + samples > out.length) {
			out = java.util.Arrays.copyOf(out, (outLen + samples) * 2);
		}
	}
}
