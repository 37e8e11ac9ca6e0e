/*
 * Drives HelloWorldPlugin from a plain-text script under Robolectric, writing every outcome to
 * standard output instead of asserting on it. Each line is dispatched by its first word.
 * "broadcast" sends an Intent with integer extras, "devices" replaces the shadow AudioManager's
 * output devices, and any other word calls the public @PluginMethod of that name through
 * reflection. After each non-blank line the main looper's clock moves one second, so work the
 * plug-in posts or delays runs before the next line. The plug-in is destroyed after the last line.
 */
package com.company.plugins.helloworld;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The start: plays the part of Capacitor's host for HelloWorldPlugin under Robolectric, running the
 * calls in the file that the system property "calls" names, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

    /**
     * The "calls" property must name a readable file; without it Paths.get receives null and the
     * run fails before any call.
     */
    @Test
    public void run() throws Exception {
        // Any data source plays as a minute of audio; nothing is fetched.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // setContext comes before load, so getContext already returns the application while load
        // runs.
        Context context = RuntimeEnvironment.getApplication();
        HelloWorldPlugin plugin = new HelloWorldPlugin();
        plugin.setContext(context);
        plugin.load();
        // With the stub Plugin, events notified with retention before this point are printed as
        // soon as the listener is added.
        plugin.addListener("audioDevicesChanged", data -> System.out.println("event audioDevicesChanged " + data));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 2 keeps everything after the first word together, so JSON with spaces
            // survives: "echo {\"value\": \"hi\"}" gives "echo" and "{\"value\": \"hi\"}".
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            // A blank line trims to "" and splits to [""], so it is skipped; the continue also
            // skips the looper advance.
            if (words[0].isEmpty()) {
                continue;
            } else if (words[0].equals("broadcast")) {
                String[] actionAndExtras = rest.split("\\s+", 2);
                Intent intent = new Intent(actionAndExtras[0]);
                JSONObject extras = new JSONObject(actionAndExtras.length > 1 ? actionAndExtras[1] : "{}");
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every extra is stored as an int, so "broadcast
                    // android.intent.action.HEADSET_PLUG {\"state\":1}" puts state=1; a value
                    // JSONObject cannot read as an int throws and ends the run.
                    intent.putExtra(key, extras.getInt(key));
                }
                context.sendBroadcast(intent);
            } else if (words[0].equals("devices")) {
                List<AudioDeviceInfo> devices = new ArrayList<>();
                // "devices 2 3" builds two devices of types 2 and 3; a bare "devices" sets an
                // empty list.
                for (String type : rest.isEmpty() ? new String[0] : rest.split("\\s+")) {
                    devices.add(AudioDeviceInfoBuilder.newBuilder().setType(Integer.parseInt(type)).build());
                }
                shadowOf(context.getSystemService(AudioManager.class)).setOutputDevices(devices);
            } else {
                // A call with no options gets "{}" because the options are parsed as a JSON
                // object.
                call(plugin, words[0], rest.isEmpty() ? "{}" : rest);
            }
            // One second of virtual time covers delayed work such as the 500 ms headset
            // notification the tests check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        plugin.handleOnDestroy();
    }

    /** Passes a JavaScript call to the @PluginMethod of that name, as Capacitor does. */
    private static void call(HelloWorldPlugin plugin, String methodName, String options) throws Exception {
        // Invalid JSON in the options throws here, outside the try, and ends the whole run; a
        // rejection arrives as a null result plus a message.
        PluginCall call = new PluginCall(new JSObject(options), (result, error) -> System.out.println(
                methodName + (result != null ? " resolved " + result : " rejected " + error)));
        try {
            // getMethod sees only public methods taking exactly one PluginCall, so the options can
            // only be passed through that call.
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            // A public method without @PluginMethod is reported like a missing one, so only
            // methods JavaScript could call are run.
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            // The plug-in's own exception is unwrapped from the reflection wrapper and printed,
            // and the script goes on.
            System.out.println(methodName + " failed " + e.getCause());
        } catch (NoSuchMethodException e) {
            System.out.println(methodName + " failed " + e);
        }
    }
}
