// Stand-in for the native WAV-to-Ogg-Opus converter library (not served): reads a PCM WAV file,
// encodes it with the pure-JVM Opus encoder Concentus and writes a standard Ogg Opus file
// (OpusHead, OpusTags, then 20 ms audio packets) with its own Ogg page writer.
package com.opus.converter;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class OpusConverter {
    private int bitrate = 32000;
    private int channels = 1;
    private int sampleRate = 48000;

    public OpusConverter() {}

    /** Opus allows 500 to 512000 bit/s. */
    public boolean setBitrate(int bitrate) {
        if (bitrate < 500 || bitrate > 512000) return false;
        this.bitrate = bitrate;
        return true;
    }

    /** Mono or stereo output; the WAV's own channels are mixed to this count. */
    public boolean setChannels(int channels) {
        if (channels != 1 && channels != 2) return false;
        this.channels = channels;
        return true;
    }

    /** Encoder rate; a rate Opus does not take is encoded at 48000 after resampling. */
    public boolean setSampleRate(int sampleRate) {
        if (sampleRate <= 0) return false;
        this.sampleRate = sampleRate;
        return true;
    }

    /** Returns oggPath when the file was written, null on any failure. */
    public String convertWavToOgg(String wavPath, String oggPath) {
        try {
            Wav wav = Wav.read(new File(wavPath));
            int rate = isOpusRate(sampleRate) ? sampleRate : 48000;
            short[] pcm = resample(mix(wav.samples, wav.channels, channels), channels, wav.sampleRate, rate);
            try (OutputStream out = new FileOutputStream(oggPath)) {
                encode(pcm, rate, wav.sampleRate, out);
            }
            return oggPath;
        } catch (Exception e) {
            new File(oggPath).delete();
            return null;
        }
    }

    private void encode(short[] pcm, int rate, int inputRate, OutputStream out) throws Exception {
        OpusEncoder encoder = new OpusEncoder(rate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(bitrate);
        int frame = rate / 50; // 20 ms
        int scale = 48000 / rate; // granule positions count 48 kHz samples
        int preSkip = encoder.getLookahead() * scale;
        OggWriter ogg = new OggWriter(out, (int) System.nanoTime());

        ByteBuffer head = le(19).put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1)
                .put((byte) channels).putShort((short) preSkip).putInt(inputRate).putShort((short) 0).put((byte) 0);
        ogg.page(head.array(), 0, 2);
        byte[] vendor = "concentus".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer tags = le(16 + vendor.length).put("OpusTags".getBytes(StandardCharsets.US_ASCII))
                .putInt(vendor.length).put(vendor).putInt(0);
        ogg.page(tags.array(), 0, 0);

        int totalFrames = pcm.length / channels;
        // Packets cover the encoder delay too: the stream's last granule is preSkip + input length.
        int frames = Math.max(1, (totalFrames + encoder.getLookahead() + frame - 1) / frame);
        short[] block = new short[frame * channels];
        byte[] packet = new byte[1275];
        for (int i = 0; i < frames; i++) {
            java.util.Arrays.fill(block, (short) 0);
            int from = i * frame * channels;
            System.arraycopy(pcm, Math.min(from, pcm.length), block, 0, Math.max(0, Math.min(block.length, pcm.length - from)));
            int len = encoder.encode(block, 0, frame, packet, 0, packet.length);
            boolean last = i == frames - 1;
            long granule = last ? preSkip + (long) totalFrames * scale : (long) (i + 1) * frame * scale;
            ogg.packet(java.util.Arrays.copyOf(packet, len), granule, last);
        }
    }

    private static boolean isOpusRate(int r) {
        return r == 8000 || r == 12000 || r == 16000 || r == 24000 || r == 48000;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static short[] mix(short[] in, int from, int to) {
        if (from == to) return in;
        int frames = in.length / from;
        short[] out = new short[frames * to];
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < from; c++) sum += in[f * from + c];
            for (int c = 0; c < to; c++) out[f * to + c] = (short) (sum / from);
        }
        return out;
    }

    /** Linear interpolation between rates. */
    private static short[] resample(short[] in, int ch, int from, int to) {
        if (from == to) return in;
        int frames = in.length / ch;
        int outFrames = (int) ((long) frames * to / from);
        short[] out = new short[outFrames * ch];
        for (int f = 0; f < outFrames; f++) {
            double pos = (double) f * from / to;
            int i = (int) pos;
            double t = pos - i;
            for (int c = 0; c < ch; c++) {
                int a = in[Math.min(i, frames - 1) * ch + c];
                int b = in[Math.min(i + 1, frames - 1) * ch + c];
                out[f * ch + c] = (short) Math.round(a + (b - a) * t);
            }
        }
        return out;
    }

    /** 16-bit PCM WAV, read chunk by chunk; a data size past the file end is cut to what is there. */
    private static final class Wav {
        int channels;
        int sampleRate;
        short[] samples;

        static Wav read(File file) throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] all = new byte[(int) raf.length()];
                raf.readFully(all);
                ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
                if (all.length < 12 || !new String(all, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                        || !new String(all, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                    throw new IOException("not a WAV file");
                }
                Wav wav = new Wav();
                int bits = 0;
                int pos = 12;
                while (pos + 8 <= all.length) {
                    String id = new String(all, pos, 4, StandardCharsets.US_ASCII);
                    int size = b.getInt(pos + 4);
                    int body = pos + 8;
                    if (id.equals("fmt ")) {
                        wav.channels = b.getShort(body + 2);
                        wav.sampleRate = b.getInt(body + 4);
                        bits = b.getShort(body + 14);
                    } else if (id.equals("data")) {
                        if (bits != 16 || wav.channels < 1 || wav.sampleRate <= 0) throw new IOException("unsupported WAV format");
                        int len = Math.max(0, Math.min(size, all.length - body)) / 2;
                        wav.samples = new short[len - len % wav.channels];
                        b.position(body);
                        b.asShortBuffer().get(wav.samples);
                        return wav;
                    }
                    pos = body + size + (size & 1);
                }
                throw new IOException("WAV file has no data chunk");
            }
        }
    }

    /** Ogg pages (RFC 3533) with the Ogg CRC-32. */
    private static final class OggWriter {
        private static final int[] CRC = new int[256];
        static {
            for (int i = 0; i < 256; i++) {
                int r = i << 24;
                for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
                CRC[i] = r;
            }
        }

        private final OutputStream out;
        private final int serial;
        private int sequence;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final ByteArrayOutputStream lacing = new ByteArrayOutputStream();

        OggWriter(OutputStream out, int serial) {
            this.out = out;
            this.serial = serial;
        }

        /** A header packet on a page of its own. */
        void page(byte[] data, long granule, int flags) throws IOException {
            addLacing(data);
            flush(granule, flags);
        }

        /** Audio packets share pages up to 255 lacing values; the last one closes the stream. */
        void packet(byte[] data, long granule, boolean last) throws IOException {
            if (lacing.size() + data.length / 255 + 1 > 255) flush(-1, 0);
            addLacing(data);
            pendingGranule = granule;
            if (last) flush(granule, 4);
        }

        private long pendingGranule;

        private void addLacing(byte[] data) {
            int n = data.length;
            while (n >= 255) {
                lacing.write(255);
                n -= 255;
            }
            lacing.write(n);
            body.write(data, 0, data.length);
        }

        private void flush(long granule, int flags) throws IOException {
            if (granule < 0) granule = pendingGranule;
            byte[] seg = lacing.toByteArray();
            byte[] data = body.toByteArray();
            ByteBuffer p = ByteBuffer.allocate(27 + seg.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
            p.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) flags).putLong(granule)
                    .putInt(serial).putInt(sequence++).putInt(0).put((byte) seg.length).put(seg).put(data);
            byte[] page = p.array();
            int crc = 0;
            for (byte x : page) crc = (crc << 8) ^ CRC[((crc >>> 24) ^ x) & 0xff];
            ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc);
            out.write(page);
            lacing.reset();
            body.reset();
        }
    }
}
