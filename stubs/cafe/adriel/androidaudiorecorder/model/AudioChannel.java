// Stand-in for the cafe.adriel AndroidAudioRecorder library: the recording channel layout the app asks for.
package cafe.adriel.androidaudiorecorder.model;

import android.media.AudioFormat;

public enum AudioChannel {
    /**
     * Only STEREO here; the library also has MONO.
     */
    STEREO(AudioFormat.CHANNEL_IN_STEREO, 2);

    private final int channel;
    private final int count;

    AudioChannel(int channel, int count) {
        this.channel = channel;
        this.count = count;
    }

    public int getChannel() {
        return channel;
    }

    public int getCount() {
        return count;
    }
}
