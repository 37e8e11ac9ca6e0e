/*
 * Lets JavaScript inspect and steer Android audio output through a Capacitor plugin. It lists
 * output devices, switches between earpiece, speaker and communication modes, streams a file
 * through one shared MediaPlayer, and loops microphone input from a VOICE_COMMUNICATION
 * AudioRecord into a voice-call AudioTrack on a background thread. load must run before the other
 * methods, since it fetches the AudioManager and creates the MediaPlayer they use, and it
 * registers a receiver whose headset and Bluetooth events push the device list to JavaScript as
 * audioDevicesChanged. The audioRecord and audioTrack fields are shared by playWebRTCAudio,
 * releaseWebRTCAudio and the copy thread, which watches them to know when to stop.
 */
package com.company.plugins.helloworld;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.List;

/**
 * JavaScript reaches the methods marked PluginMethod under the plugin name HelloWorld; public
 * methods without that mark, such as forceSpeakerOutput, are not exposed to it.
 */
@CapacitorPlugin(name = "HelloWorld")
public class HelloWorldPlugin extends Plugin {
    private final String TAG = "HelloWorldPlugin";
    private AudioManager audioManager;
    /**
     * Volatile because the copy thread started by playWebRTCAudio reads this field while other
     * threads replace or null it, and the thread stops as soon as it no longer matches the track
     * it began with.
     */
    private volatile AudioTrack audioTrack;
    private MediaPlayer mediaPlayer;
    private ArrayAdapter<String> adapter;
    private Spinner deviceSpinner;
    /**
     * audioDeviceReceiver drops every event while this is false; load sets it right after
     * registering the receiver.
     */
    private boolean isReceiverRegistered = false;
    private List<String> audioDevicesList;
    private PluginCall audioDevicesCall;
    private MediaPlayer globalMediaPlayer;
    /**
     * The last call given to playWebRTCAudio, kept so restartWebRTCAudio can replay it with the
     * same trackId.
     */
    private PluginCall lastPluginCall;
    /**
     * Volatile for the same reason as audioTrack: the copy thread compares it with its own
     * recorder on every pass.
     */
    private volatile AudioRecord audioRecord;
    private Thread audioThread = null;
    private boolean isRecording = false;

    private MediaPlayer silentPlayer;

    private String audioUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3";
    private HelloWorld implementation = new HelloWorld();

    @Override
    public void load() {
        super.load();

        // Đăng ký BroadcastReceiver 1 lần duy nhất khi Plugin load
        Context context = getContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Created once here and reused by playSilentAudio and playAudioThroughEarpiece, which
        // reset it before each new source.
        mediaPlayer = new MediaPlayer();

        // Đăng ký Receiver ngay từ đầu
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver field is already built at this point, because field initializers run at
        // construction, before load; handleOnDestroy unregisters it again.
        context.registerReceiver(audioDeviceReceiver, filter);
        isReceiverRegistered = true;
        Log.d(TAG, "🔔 AudioDeviceReceiver registered successfully!");

    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        // The result comes from implementation.echo, so whatever that returns for a null value is
        // sent back.
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void sayHello(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        // A missing value is concatenated as the text null, so the reply is still a string.
        ret.put("value", value + "1233333");
        call.resolve(ret);
    }

    @PluginMethod
    public void forceEarpiece(PluginCall call) {
        Log.d(TAG, "Forcing audio to earpiece...");
        // Communication mode with speakerphone off is what routes audio to the earpiece here.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false); // Đảm bảo tắt loa ngoài

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above this loop only looks for a built-in earpiece among the outputs
            // and, at the first one found, sets the same mode again and stops searching.
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    Log.d(TAG, "Earpiece detected, routing audio...");
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); // Chuyển sang chế độ nghe điện thoại
                    break;
                }
            }
        }
        JSObject ret = new JSObject();
        ret.put("message", "Earpiece mode activated");
        call.resolve(ret);
    }

    @PluginMethod
    public void getAudioDevices(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            call.resolve(getOutputDevices());
        } else {
            JSObject ret = new JSObject();
            // Below API 23 devices is a string rather than an array, so JavaScript has to handle
            // both shapes.
            ret.put("devices", "API too low");
            call.resolve(ret);
        }
    }

    /**
     * Recorder and track are each stopped in their own try block, so a failure on one still lets
     * the other be released, and each field is set to null even when stop throws. Nulling the
     * fields is what ends the copy thread. With nothing started, the method does nothing.
     */
    private void releaseWebRTCAudio() {
        // 🔴 Dừng AudioRecord & AudioTrack trước
        if (audioRecord != null) {
            Log.d(TAG, "🛑 Stopping AudioRecord...");
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                Log.e(TAG, "⚠ Error stopping AudioRecord: " + e.getMessage());
            }
            audioRecord = null;
        }

        if (audioTrack != null) {
            Log.d(TAG, "🛑 Stopping AudioTrack...");
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                Log.e(TAG, "⚠ Error stopping AudioTrack: " + e.getMessage());
            }
            audioTrack = null;
        }
    }

    private void restartWebRTCAudio() {
        Log.d(TAG, "🔄 Restarting WebRTC audio...");

        releaseWebRTCAudio();

        // ✅ Đợi 1 giây trước khi khởi động lại
        Log.d(TAG, "✅ Audio fully stopped.");
        try {
            // Sleeping blocks whichever thread called this for a full second before playback is
            // started again.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(TAG, "⚠ Thread sleep interrupted: " + e.getMessage());
        }

        // ✅ Kiểm tra lastPluginCall trước khi khởi động lại WebRTC Audio
        if (lastPluginCall != null) {
            Log.d(TAG, "🎧 Restarting WebRTC Audio with last track ID...");
            // The saved call supplies the trackId again; playWebRTCAudio releases and rebuilds the
            // recorder and track and starts a new copy thread.
            playWebRTCAudio(lastPluginCall);
        } else {
            Log.e(TAG, "⚠ No last PluginCall available. Skipping restart.");
        }
    }

    private void forceBluetoothAudio() {
        // A local AudioManager is fetched here instead of using the field, so this works without
        // depending on load.
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.isBluetoothScoAvailableOffCall()) {
            Log.d(TAG, "🎧 Bluetooth SCO available, enabling...");
            // Stopping SCO before starting it restarts the Bluetooth voice link instead of relying
            // on one that may already be open.
            audioManager.stopBluetoothSco();
            audioManager.startBluetoothSco();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            Log.d(TAG, "✅ Audio forced to Bluetooth.");
        } else {
            Log.e(TAG, "⚠ Bluetooth SCO not available.");
        }
    }

    @PluginMethod
    public void playWebRTCAudio(PluginCall call) {
        isReceiverRegistered = true;

        lastPluginCall = call; // ✅ Lưu lại PluginCall gốc
        // trackId is only checked and logged; the audio comes from the VOICE_COMMUNICATION
        // microphone source, not from a track chosen by this ID.
        String trackId = call.getString("trackId");

        if (trackId == null || trackId.isEmpty()) {
            call.reject("No WebRTC track ID provided");
            return;
        }

        Log.d(TAG, "🎤 Playing WebRTC Audio Track ID: " + trackId);

        // 🔹 Cấu hình âm thanh
        int sampleRate = 48000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The same size sizes the record buffer, the track buffer and the copy buffer. At 48000
        // mono 16-bit samples, 2 bytes each, a 3840-byte buffer would hold 1920 samples, which is
        // 40 ms of audio.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // A second call first stops and releases what the previous one started.
        releaseWebRTCAudio();

        // 🔹 Khởi tạo AudioRecord với nguồn VOICE_COMMUNICATION
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize);

        // 🔹 Khởi tạo AudioTrack để phát âm thanh WebRTC
        audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL, // Phát ra tai nghe/điện thoại
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                audioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM);

        // The track starts playing before recording begins, so it is already running when the
        // thread writes its first block.
        audioTrack.play();
        audioRecord.startRecording();
        // Local copies let the thread tell its own recorder and track apart from ones a later call
        // puts into the fields.
        AudioRecord record = audioRecord;
        AudioTrack track = audioTrack;

        // 🔴 Luồng đọc dữ liệu từ AudioRecord và ghi vào AudioTrack
        new Thread(() -> {
            // Audio priority helps keep the read-write loop from falling behind other threads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            byte[] buffer = new byte[bufferSize];

            // The copy loop runs until audioRecord or audioTrack no longer holds this call's
            // recorder and track, which releaseWebRTCAudio and a later call do. A read of zero or
            // a negative error code is only logged and the loop continues, so a failing recorder
            // keeps logging without stopping.
            while (audioRecord == record && audioTrack == track) {
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    // Checked again after the blocking read, because a release may have happened
                    // while read was waiting.
                    if (audioTrack == track) {
                        track.write(buffer, 0, read);
                    }
                } else {
                    Log.e(TAG, "⚠ Audio read failed: " + read);
                }
            }

            Log.e(TAG, "⚠ AudioRecord or AudioTrack is NULL. Stopping audio thread.");
        }).start();

        // The call resolves at once, before any audio flows, so failures inside the copy thread
        // are only logged and never reach JavaScript.
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();

        // On destroy the receiver that load registered goes, and what playWebRTCAudio started and
        // mediaPlayer are released.
        getContext().unregisterReceiver(audioDeviceReceiver);
        releaseWebRTCAudio();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @PluginMethod
    public void stopWebRTCAudio(PluginCall call) {
        Log.d(TAG, "🛑 Stopping WebRTC Audio...");

        // Releasing the AudioRecord and AudioTrack that playWebRTCAudio started clears both
        // fields, which ends its copy thread.
        releaseWebRTCAudio();
        // globalMediaPlayer is stopped and released only when it is set; the call resolves either
        // way.
        if (globalMediaPlayer != null) {
            globalMediaPlayer.stop();
            globalMediaPlayer.release();
            globalMediaPlayer = null;
            Log.d(TAG, "✅ WebRTC Audio Stopped Successfully!");
        } else {
            Log.d(TAG, "⚠️ No active MediaPlayer to stop.");
        }
        call.resolve();
    }

    /**
     * Works as a toggle on the shared mediaPlayer: if it is playing it pauses, otherwise it resets
     * and streams audioUrl on STREAM_MUSIC with speakerphone on in normal mode. Playback starts
     * only once asynchronous preparation finishes.
     */
    private void playSilentAudio() {
        try {

            Log.d(TAG, "Switching to speakers...");
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(this.audioUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    JSObject ret = new JSObject();
                    ret.put("message", "Playing through Speaker...");
                });
                // Returning true marks the error as handled, so MediaPlayer does not also call a
                // completion listener.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    return true;
                });
            }
        } catch (IOException e) {
        }
    }

    private void notifyAudioDevicesChanged(JSObject devices) {
        // The device list is captured when the event arrives, but it is only sent 500 ms later on
        // the main thread, after communication mode and speakerphone have been set. Unplugging a
        // headset therefore sends the list as it was at that moment.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
            Log.d(TAG, "📢 Sending delayed notify to frontend: " + devices.toString());
            notifyListeners("audioDevicesChanged", devices);
        }, 500);
    }

    /**
     * Both branches set communication mode; only the speakerphone flag differs, true for the
     * speaker and false so that attached headsets or Bluetooth devices can take the audio.
     */
    public void forceSpeakerOutput(boolean forceSpeaker) {
        if (forceSpeaker) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
            Log.d(TAG, "Forcing audio to speakers.");
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            Log.d(TAG, "Allowing external audio devices.");
        }
    }

    /**
     * Six device types get names; any other type, for example Bluetooth SCO or a built-in
     * microphone, is reported as unknown.
     */
    private String getDeviceTypeString(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "builtin_earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "builtin_speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "wired_headset";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "bluetooth_a2dp";
            case AudioDeviceInfo.TYPE_HDMI:
                return "hdmi";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "usb_headset";
            default:
                return "unknown";
        }
    }

    /**
     * Returns an object of the form devices: [{type: ...}], one entry per output device, so two
     * devices of the same type give two equal entries. When the system returns null, the array
     * stays empty.
     */
    private JSObject getOutputDevices() {
        JSObject ret = new JSObject();
        JSArray devices = new JSArray();
        AudioDeviceInfo[] deviceList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (deviceList != null) {
            for (AudioDeviceInfo device : deviceList) {
                JSObject deviceObj = new JSObject();
                deviceObj.put("type", getDeviceTypeString(device.getType()));
                devices.put(deviceObj);
            }
        }
        ret.put("devices", devices);
        return ret;
    }

    @PluginMethod
    public void playAudio(PluginCall call) {
        JSObject ret = getOutputDevices();
        // Only sends the current output list as an audioDevicesChanged event and plays nothing.
        // The true flag keeps the event for listeners that attach after it is sent.
        notifyListeners("audioDevicesChanged", ret, true);

        call.resolve();
    }

    @PluginMethod
    public void playAudioThroughEarpiece(PluginCall call) {
        try {

            Log.d(TAG, "Switching to earpiece...");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            // Like playSilentAudio this is a toggle on the shared mediaPlayer, but it uses the
            // voice-call stream with speakerphone off. The pause branch resolves at once, while
            // the start branch resolves from the prepared listener or rejects from the error
            // listener.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                call.resolve();
            } else {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setDataSource(this.audioUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    JSObject ret = new JSObject();
                    ret.put("message", "Playing through Earpiece...");
                    call.resolve(ret);
                });
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    call.reject("Error playing audio");
                    return true;
                });
            }
        } catch (IOException e) {
            // An IOException from setDataSource rejects the call before preparation begins.
            call.reject("Failed to load audio: " + e.getMessage());
        }
    }

    @PluginMethod
    public void requestAudioFocus(PluginCall call) {
        Log.d(TAG, "Requesting audio focus...");
        // Only a permanent loss pauses playback; transient losses and ducking fall through and are
        // ignored.
        AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.d(TAG, "Audio focus gained");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.d(TAG, "Audio focus lost");
                // handleOnDestroy releases mediaPlayer while the focus request stays with the
                // system.
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
        };

        // From API 26 focus is requested with AudioFocusRequest and media attributes; older
        // versions use the stream-based call. Both paths resolve with the same message when focus
        // is granted and reject otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(focusListener)
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                    .build();

            if (audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "Audio focus granted");
                JSObject ret = new JSObject();
                ret.put("message", "Audio focus granted, system will now manage routing.");
                call.resolve(ret);
            } else {
                call.reject("Failed to get audio focus.");
            }
        } else {
            if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "Audio focus granted");
                JSObject ret = new JSObject();
                ret.put("message", "Audio focus granted, system will now manage routing.");
                call.resolve(ret);
            } else {
                call.reject("Failed to get audio focus.");
            }
        }
    }

    /**
     * Routes each event by its action. Becoming noisy is only logged. Wired-headset and Bluetooth
     * connect, disconnect or adapter-state events send a fresh device list through
     * notifyAudioDevicesChanged.
     */
    private final BroadcastReceiver audioDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isReceiverRegistered) {
                Log.d(TAG, "⚠️ Receiver is not registered!");
                return;
            }
            String action = intent.getAction();
            Log.d(TAG, "🔔 BroadcastReceiver Triggered: " + action);
            if (action == null) {
                return;
            }
            switch (action) {
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    Log.d(TAG, "🔇 Audio becoming noisy.");
                    break;

                case Intent.ACTION_HEADSET_PLUG:
                    // The extra defaults to -1 when it is absent; it is only logged, and the
                    // device list is sent whatever the value.
                    int state = intent.getIntExtra("state", -1);
                    Log.d(TAG, "🎧 Wired headset state changed: " + state);
                    // Khi có sự kiện cắm/rút tai nghe, cập nhật route âm thanh và thông báo cho JS
                    notifyAudioDevicesChanged(getOutputDevices());
                    break;

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Log.d(TAG, "✅ Bluetooth device connected.");
                    notifyAudioDevicesChanged(getOutputDevices());
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Log.d(TAG, "❌ Bluetooth device disconnected.");
                    notifyAudioDevicesChanged(getOutputDevices());
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    Log.d(TAG, "🔄 Bluetooth Adapter State Changed: " + btState);
                    notifyAudioDevicesChanged(getOutputDevices());
                    break;

                // ACTION_CONNECTION_STATE_CHANGED is in load's filter but has no case, so it ends
                // up here and is only logged.
                default:
                    Log.d(TAG, "⚠️ Unhandled Broadcast Action: " + action);
                    break;
            }
        }
    };

}
