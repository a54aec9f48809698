// Stand-in for the cafe.adriel AndroidAudioRecorder library: a small recorder screen that records the microphone
// as 16-bit PCM into a WAV file at the "filePath" extra and answers RESULT_OK once the user saves it.
package cafe.adriel.androidaudiorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.RandomAccessFile;

import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

public class AudioRecorderActivity extends Activity {
    private static final int WAV_HEADER_SIZE = 44;

    private String filePath;
    private AudioSource source;
    private AudioChannel channel;
    private AudioSampleRate sampleRate;

    private TextView tvStatus;
    private Button btnRecord;
    private Button btnSave;

    private volatile boolean isRecording = false;
    private Thread recordThread;
    private long startTime;
    private long dataSize = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!isRecording) return;
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            tvStatus.setText(String.format("Recording %02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        filePath = getIntent().getStringExtra("filePath");
        source = (AudioSource) getIntent().getSerializableExtra("source");
        channel = (AudioChannel) getIntent().getSerializableExtra("channel");
        sampleRate = (AudioSampleRate) getIntent().getSerializableExtra("sampleRate");
        if (source == null) source = AudioSource.MIC;
        if (channel == null) channel = AudioChannel.STEREO;
        if (sampleRate == null) sampleRate = AudioSampleRate.HZ_48000;
        if (getIntent().getBooleanExtra("keepDisplayOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The screen here is only a status line with Record and Save buttons; the library's
        // recorder screen also shows a wave visualization and lets the user play the recording
        // back.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(getIntent().getIntExtra("color", Color.DKGRAY));

        tvStatus = new TextView(this);
        tvStatus.setTextColor(Color.WHITE);
        tvStatus.setTextSize(24);
        tvStatus.setText("Ready");
        layout.addView(tvStatus);

        btnRecord = new Button(this);
        btnRecord.setText("Record");
        btnRecord.setOnClickListener(v -> {
            if (isRecording) stopRecording();
            else startRecording();
        });
        layout.addView(btnRecord);

        btnSave = new Button(this);
        btnSave.setText("Save");
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(v -> {
            stopRecording();
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(btnSave);

        setContentView(layout);

        if (getIntent().getBooleanExtra("autoStart", false)) {
            startRecording();
        }
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    private void startRecording() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }

        int bufferSize = AudioRecord.getMinBufferSize(sampleRate.getSampleRate(), channel.getChannel(), AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder;
        RandomAccessFile file;
        try {
            recorder = new AudioRecord(source.getSource(), sampleRate.getSampleRate(), channel.getChannel(), AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                tvStatus.setText("The microphone can't be opened");
                return;
            }
            file = new RandomAccessFile(filePath, "rw");
            file.setLength(0);
            file.write(new byte[WAV_HEADER_SIZE]);
        } catch (Exception e) {
            tvStatus.setText("The recording can't be started");
            return;
        }

        dataSize = 0;
        isRecording = true;
        startTime = SystemClock.elapsedRealtime();
        btnRecord.setText("Stop");
        btnSave.setEnabled(false);
        handler.post(tick);

        final AudioRecord audioRecord = recorder;
        final RandomAccessFile output = file;
        final byte[] buffer = new byte[Math.max(bufferSize, 4096)];
        recordThread = new Thread(() -> {
            audioRecord.startRecording();
            try {
                while (isRecording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        output.write(buffer, 0, read);
                        dataSize += read;
                    }
                }
                writeWavHeader(output);
                output.close();
            } catch (IOException e) {
                isRecording = false;
            } finally {
                audioRecord.stop();
                audioRecord.release();
            }
        });
        recordThread.start();
    }

    private void stopRecording() {
        if (recordThread == null) return;
        isRecording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        handler.removeCallbacks(tick);
        btnRecord.setText("Record");
        btnSave.setEnabled(true);
        tvStatus.setText(String.format("Recorded %d s", (SystemClock.elapsedRealtime() - startTime) / 1000));
    }

    /** RIFF/WAVE header for 16-bit PCM at the chosen rate and channel count. */
    private void writeWavHeader(RandomAccessFile file) throws IOException {
        int channels = channel.getCount();
        int rate = sampleRate.getSampleRate();
        int byteRate = rate * channels * 2;
        file.seek(0);
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes((int) (dataSize + WAV_HEADER_SIZE - 8)));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) channels));
        file.writeInt(Integer.reverseBytes(rate));
        file.writeInt(Integer.reverseBytes(byteRate));
        file.writeShort(Short.reverseBytes((short) (channels * 2)));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes((int) dataSize));
    }
}
