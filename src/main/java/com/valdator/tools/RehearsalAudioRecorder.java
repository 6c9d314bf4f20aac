/*
 * Records raw PCM from AudioRecord into a WAV file on a background thread. prepare writes a
 * 44-byte header whose two size fields start at zero. start launches a reader thread that appends
 * each block it reads and counts the payload bytes. stop clears the volatile flag, joins the
 * thread, then seeks back to offsets 4 and 40 to write the real sizes. The writer and payloadSize
 * are shared with the reader thread, and the join in stop orders those accesses.
 */
package com.valdator.tools;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records PCM from an audio source with AudioRecord into a WAV file, which Util.convertWavToAmr
 * reads. Use: constructor, setOutputFile, prepare, start, stop, release.
 */
public class RehearsalAudioRecorder {
	private final int sampleRate;
	private final short channels;
	private final short bitsPerSample;
	private final int bufferSize;

	private AudioRecord audioRecord;
	private String filePath;
	private RandomAccessFile writer;
	private Thread reader;
	/**
	 * Volatile so the reader thread sees the false written by stop() or by its own error paths.
	 */
	private volatile boolean recording = false;
	/**
	 * Written only by the reader thread while it runs; stop() reads it only after the join.
	 */
	private int payloadSize;

	/**
	 * @param uncompressed true: PCM into a WAV file (the only kind this recorder writes)
	 * @param audioSource MediaRecorder.AudioSource value
	 * @param sampleRate samples per second, e.g. 44100
	 * @param channelConfig AudioFormat channel configuration (mono or stereo)
	 * @param audioFormat AudioFormat.ENCODING_PCM_16BIT or ENCODING_PCM_8BIT
	 */
	public RehearsalAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		this.sampleRate = sampleRate;
		// Any configuration other than the two mono constants is counted as two channels.
		this.channels = (short) ((channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO || channelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2);
		// Any format other than 16-bit PCM is counted as 8 bits per sample.
		this.bitsPerSample = (short) ((audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8);
		// A second of audio, or the device's minimum if that is larger.
		bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), sampleRate * channels * bitsPerSample / 8);
		audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
	}

	public void setOutputFile(String path) {
		filePath = path;
	}

	/**
	 * Opens the output file and writes a WAV header whose sizes stop() fills in.
	 *
	 * @throws IOException the file cannot be written
	 * @throws IllegalStateException the recorder could not be initialized or no file was set
	 */
	public void prepare() throws IOException {
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED || filePath == null) {
			throw new IllegalStateException("AudioRecord not initialized or no output file");
		}
		File file = new File(filePath);
		// Creates any missing directories above the output file.
		file.getParentFile().mkdirs();
		writer = new RandomAccessFile(file, "rw");
		// Truncates an existing file, so an earlier recording at this path is replaced.
		writer.setLength(0);
		writer.writeBytes("RIFF");
		writer.writeInt(0); // 36 + data size, set in stop()
		writer.writeBytes("WAVE");
		writer.writeBytes("fmt ");
		// RandomAccessFile writes big-endian, while WAV fields are little-endian, so every number
		// is byte-reversed first.
		writer.writeInt(Integer.reverseBytes(16));
		writer.writeShort(Short.reverseBytes((short) 1)); // PCM
		writer.writeShort(Short.reverseBytes(channels));
		writer.writeInt(Integer.reverseBytes(sampleRate));
		// Byte rate: 88200 for the 44100 Hz mono 16-bit example. The next field is the block
		// alignment, 2 bytes per frame in that case.
		writer.writeInt(Integer.reverseBytes(sampleRate * channels * bitsPerSample / 8));
		writer.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8)));
		writer.writeShort(Short.reverseBytes(bitsPerSample));
		writer.writeBytes("data");
		writer.writeInt(0); // data size, set in stop()
		payloadSize = 0;
	}

	public void start() {
		if (writer == null) {
			throw new IllegalStateException("start() before prepare()");
		}
		audioRecord.startRecording();
		recording = true;
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each read asks for a quarter of the buffer, for example 22050 bytes when the
				// buffer is 88200.
				byte[] buffer = new byte[bufferSize / 4];
				while (recording) {
					int read = audioRecord.read(buffer, 0, buffer.length);
					// A read of zero is skipped and the loop tries again; a negative error code,
					// or a failed write, ends recording.
					if (read > 0) {
						try {
							writer.write(buffer, 0, read);
							payloadSize += read;
						} catch (IOException e) {
							Log.e(RehearsalAudioRecorder.class.getName(), "write", e);
							recording = false;
						}
					} else if (read < 0) {
						recording = false;
					}
				}
			}
		}, "AUDIO-RECORD");
		reader.start();
	}

	/**
	 * Stops recording and completes the WAV file.
	 */
	public void stop() throws IOException {
		// The loop exits after its current read. Joining waits for the last write, so payloadSize
		// and the file position are final before the header is patched.
		recording = false;
		audioRecord.stop();
		if (reader != null) {
			try {
				reader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			reader = null;
		}
		// Offset 4 holds the RIFF chunk size, which is the file length minus 8, that is 36 header
		// bytes after it plus the payload.
		writer.seek(4);
		writer.writeInt(Integer.reverseBytes(36 + payloadSize));
		// Offset 40 holds the data chunk size, which is the payload alone.
		writer.seek(40);
		writer.writeInt(Integer.reverseBytes(payloadSize));
		writer.close();
		writer = null;
	}

	/**
	 * Frees the native recorder; this object cannot record again afterwards.
	 */
	public void release() {
		audioRecord.release();
	}
}
