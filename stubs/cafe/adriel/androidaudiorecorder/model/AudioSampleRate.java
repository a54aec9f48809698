// Stand-in for the cafe.adriel AndroidAudioRecorder library: the recording sample rate the app asks for.
package cafe.adriel.androidaudiorecorder.model;

public enum AudioSampleRate {
    /**
     * Only 48 kHz here; the library offers lower rates too.
     */
    HZ_48000(48000);

    private final int sampleRate;

    AudioSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
