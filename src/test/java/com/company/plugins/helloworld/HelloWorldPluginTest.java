/*
 * Tests HelloWorldPlugin under Robolectric by calling its methods directly with PluginCalls whose
 * outcomes are collected as strings and compared with exact JSON text. audioDevicesChanged
 * payloads are collected the same way. Before each test the shadow media player's create hook
 * captures the player the plug-in makes, and an AudioTrack write hook hands the writing thread to
 * copyThread() so tests can join it. Main-looper time moves only when a test calls
 * runMainLooperFor, so delayed or posted work runs at points the test chooses.
 */
package com.company.plugins.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelloWorldPluginTest {
    /**
     * JUnit builds a new test instance per test, so each test gets an unloaded plugin of its own.
     */
    private final HelloWorldPlugin plugin = new HelloWorldPlugin();
    private final List<String> outcomes = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Context context;
    private AudioManager audioManager;
    /**
     * Holds the shadow of the most recently created MediaPlayer; it stays null until the plug-in
     * creates one.
     */
    private ShadowMediaPlayer player;
    /**
     * offer never blocks the writing thread: a SynchronousQueue accepts the thread only while
     * copyThread() is waiting in poll, and drops it otherwise.
     */
    private final SynchronousQueue<Thread> copyThreads = new SynchronousQueue<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener copying =
            (track, data, format) -> copyThreads.offer(Thread.currentThread());

    @Before
    public void load() {
        // Both hooks are installed before load so a player created during load is still captured,
        // and any data source is given 60 s of media info.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        context = RuntimeEnvironment.getApplication();
        audioManager = context.getSystemService(AudioManager.class);
        plugin.setContext(context);
        plugin.load();
        ShadowAudioTrack.addAudioDataListener(copying);
    }

    @After
    public void removeListener() {
        // The audio data listener is registered statically on ShadowAudioTrack, so it must be
        // removed after each test or listeners would pile up across tests.
        ShadowAudioTrack.removeAudioDataListener(copying);
    }

    /** A JavaScript call with these options; what it settles lands in outcomes. */
    private PluginCall call(String options) throws JSONException {
        return new PluginCall(new JSObject(options),
                (result, error) -> outcomes.add(result != null ? "resolved " + result : "rejected " + error));
    }

    private void listen() {
        // Because the stub delivers retained events when a listener is added, calling this late
        // still records what was notified with retention.
        plugin.addListener("audioDevicesChanged", data -> events.add(data.toString()));
    }

    private void setOutputDevices(int... types) {
        List<AudioDeviceInfo> devices = new ArrayList<>();
        for (int type : types) {
            devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        }
        shadowOf(audioManager).setOutputDevices(devices);
    }

    /** The thread that copies what playWebRTCAudio records, caught as it writes to a track. */
    private Thread copyThread() throws InterruptedException {
        // The 5 s bound makes a copy thread that never writes fail at assertNotNull instead of
        // hanging the test.
        Thread thread = copyThreads.poll(5, TimeUnit.SECONDS);
        assertNotNull(thread);
        return thread;
    }

    private void runMainLooperFor(long millis) {
        // idleFor advances Robolectric's clock and runs every main-looper task due by then,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void echoAndSayHelloResolveTheValue() throws JSONException {
        plugin.echo(call("{\"value\":\"hi\"}"));
        plugin.sayHello(call("{\"value\":\"hi\"}"));
        // sayHello is expected to resolve the value with "1233333" appended, while echo returns it
        // unchanged.
        assertEquals(List.of("resolved {\"value\":\"hi\"}", "resolved {\"value\":\"hi1233333\"}"), outcomes);
    }

    @Test
    public void forceEarpieceTurnsTheSpeakerphoneOff() throws JSONException {
        // Turning the speakerphone on first shows that forceEarpiece switches it off, rather than
        // it being off by default.
        audioManager.setSpeakerphoneOn(true);
        plugin.forceEarpiece(call("{}"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(List.of("resolved {\"message\":\"Earpiece mode activated\"}"), outcomes);
    }

    @Test
    public void getAudioDevicesNamesSixTypesAndTheRestUnknown() throws JSONException {
        // A Bluetooth SCO device is expected to come back as "unknown", while the earpiece gets
        // its own name.
        setOutputDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        plugin.getAudioDevices(call("{}"));
        assertEquals(List.of("resolved {\"devices\":[{\"type\":\"builtin_earpiece\"},{\"type\":\"unknown\"}]}"),
                outcomes);
    }

    @Test
    public void forceSpeakerOutputSetsTheSpeakerphoneInCommunicationMode() {
        plugin.forceSpeakerOutput(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        // Both directions leave the mode at MODE_IN_COMMUNICATION; only the speakerphone flag
        // changes.
        plugin.forceSpeakerOutput(false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void requestAudioFocusResolvesWhenGrantedAndRejectsWhenRefused() throws JSONException {
        plugin.requestAudioFocus(call("{}"));
        // The first request gets the shadow's default granted answer; the second is refused, which
        // should reject with the message below.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        plugin.requestAudioFocus(call("{}"));
        assertEquals(List.of(
                "resolved {\"message\":\"Audio focus granted, system will now manage routing.\"}",
                "rejected Failed to get audio focus."), outcomes);
    }

    @Test
    public void playAudioThroughEarpieceStreamsOnTheVoiceCallThenPauses() throws JSONException {
        audioManager.setSpeakerphoneOn(true);
        plugin.playAudioThroughEarpiece(call("{}"));
        // The player is checked only after the looper runs, so playback started from posted work
        // still counts.
        runMainLooperFor(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioManager.STREAM_VOICE_CALL, player.getTheAudioStreamType());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());

        // A second call while playing pauses the same player and resolves with an empty object.
        plugin.playAudioThroughEarpiece(call("{}"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(List.of("resolved {\"message\":\"Playing through Earpiece...\"}", "resolved {}"), outcomes);
    }

    @Test
    public void playAudioThroughEarpieceRejectsAPlaybackError() throws JSONException {
        plugin.playAudioThroughEarpiece(call("{}"));
        // The looper has not run, so the only expected outcome is the rejection; the "Playing
        // through Earpiece" resolve in the earlier test appears only after the looper runs.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(List.of("rejected Error playing audio"), outcomes);
    }

    @Test
    public void permanentFocusLossPausesPlaybackAndIsIgnoredAfterDestroy() throws JSONException {
        plugin.playAudioThroughEarpiece(call("{}"));
        runMainLooperFor(1000);
        plugin.requestAudioFocus(call("{}"));
        // The listener the plug-in passed with its focus request is fired by hand to simulate the
        // system taking focus.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        plugin.handleOnDestroy();
        // There is no assertion after this call; the test passes only if a focus loss after
        // destroy throws nothing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    }

    @Test
    public void handleOnDestroyReleasesThePlayerAndTheWebRTCAudioAndUnregistersTheReceiver() throws Exception {
        plugin.playAudioThroughEarpiece(call("{}"));
        runMainLooperFor(1000);
        plugin.playWebRTCAudio(call("{\"trackId\":\"remote-audio\"}"));
        // Waiting for the first write makes sure the copy thread exists before destroy, so its end
        // can be checked.
        Thread copyThread = copyThread();
        listen();
        plugin.handleOnDestroy();
        // END is the shadow state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        copyThread.join(5000);
        assertFalse(copyThread.isAlive());

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        runMainLooperFor(1000);
        // One second is past the 500 ms headset delay, so an empty list means the receiver no
        // longer reacts after destroy.
        assertEquals(List.of(), events);
    }

    @Test
    public void playWebRTCAudioRejectsAMissingTrackId() throws JSONException {
        plugin.playWebRTCAudio(call("{}"));
        // Without a trackId the call should reject at once, and no copy thread is started.
        assertEquals(List.of("rejected No WebRTC track ID provided"), outcomes);
    }

    @Test
    public void aSecondPlayWebRTCAudioEndsTheFirstCopyThreadAndStopWebRTCAudioTheSecond() throws Exception {
        plugin.playWebRTCAudio(call("{\"trackId\":\"remote-audio\"}"));
        Thread first = copyThread();
        plugin.playWebRTCAudio(call("{\"trackId\":\"remote-audio\"}"));
        first.join(5000);
        // Starting again must end the first copy thread within 5 s; the join bound keeps a stuck
        // thread from hanging the test.
        assertFalse(first.isAlive());

        Thread second = copyThread();
        plugin.stopWebRTCAudio(call("{}"));
        second.join(5000);
        assertFalse(second.isAlive());
        // The three resolves come from the two starts and the stop.
        assertEquals(List.of("resolved {}", "resolved {}", "resolved {}"), outcomes);
    }

    @Test
    public void playAudioKeepsTheOutputDevicesForALateListener() throws JSONException {
        setOutputDevices(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        plugin.playAudio(call("{}"));
        listen();
        // The listener is added after playAudio, so the devices event is expected to have been
        // retained and delivered on listen.
        assertEquals(List.of("resolved {}"), outcomes);
        assertEquals(List.of("{\"devices\":[{\"type\":\"builtin_speaker\"},{\"type\":\"wired_headset\"}]}"), events);
    }

    @Test
    public void headsetPlugNotifiesHalfASecondLaterAndBecomingNoisyDoesNot() {
        setOutputDevices(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        listen();
        // A becoming-noisy broadcast should produce no event, even after a full second.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runMainLooperFor(1000);
        assertEquals(List.of(), events);

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // No event at 499 ms and one at 500 ms pins the notification delay to exactly 500 ms after
        // the plug broadcast.
        runMainLooperFor(499);
        assertEquals(List.of(), events);
        runMainLooperFor(1);
        assertEquals(List.of("{\"devices\":[{\"type\":\"wired_headset\"}]}"), events);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
    }
}
