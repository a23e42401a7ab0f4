// Stand-in for the music service, which can't be had: the files it serves besides JSON, made on the
// spot: a song's audio (a WAV tone whose pitch comes from the song id), placeholder pictures (one
// solid colour each) and plain pages for what the app only shows in a WebView or browser.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
	/** Samples per second; 8-bit mono, so also bytes per second. */
	static final int RATE = 8000;
	/** A mobile number as the app checks it. */
	static final String PHONE = "[1][356789]\\d{9}";

	private Media() {
	}

	static int wavSize(int seconds) {
		return 44 + RATE * seconds;
	}

	/** A sine tone, 8-bit unsigned mono PCM, a semitone higher per song id. */
	static byte[] wav(int songId, int seconds) {
		int n = RATE * seconds;
		double hz = 220 * Math.pow(2, (songId % 24) / 12.0);
		byte[] b = new byte[44 + n];
		String head = "RIFF....WAVEfmt ....";
		for (int i = 0; i < head.length(); i++) {
			b[i] = (byte) head.charAt(i);
		}
		le(b, 4, 36 + n, 4);
		le(b, 16, 16, 4);
		le(b, 20, 1, 2);
		le(b, 22, 1, 2);
		le(b, 24, RATE, 4);
		le(b, 28, RATE, 4);
		le(b, 32, 1, 2);
		le(b, 34, 8, 2);
		b[36] = 'd';
		b[37] = 'a';
		b[38] = 't';
		b[39] = 'a';
		le(b, 40, n, 4);
		for (int i = 0; i < n; i++) {
			b[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / RATE));
		}
		return b;
	}

	private static void le(byte[] b, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	/** A 64x64 PNG of one colour taken from the name. */
	static byte[] png(String name) {
		int h = name.hashCode();
		int size = 64;
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int at = y * (1 + size * 3) + 1 + x * 3;
				raw[at] = (byte) (64 + (h & 0x7f));
				raw[at + 1] = (byte) (64 + (h >> 8 & 0x7f));
				raw[at + 2] = (byte) (64 + (h >> 16 & 0x7f));
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(size);
			d.writeInt(size);
			d.write(new byte[] {8, 2, 0, 0, 0});
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	static String page(String path) {
		String title = path.replaceAll("[<>&\"]", "");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>Zanplayer</p></body></html>";
	}
}
