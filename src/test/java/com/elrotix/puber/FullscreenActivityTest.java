/*
 * Drives FullscreenActivity under Robolectric and holds helpers that DMSTest and MainActivityTest
 * share. bindMqttService gives each run a fresh ANDROID_ID and binds Paho's real MqttService.
 * waitFor polls a condition while idling the main looper. start launches the screen with a full
 * set of channel extras and blocks until DMS logs a successful connection. The tests then check
 * the channel name, publishing to a local socket, display of the newest five comments, the mic and
 * menu buttons, button rotation and the delayed hiding of system UI.
 */
package com.elrotix.puber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    /** A phone of its own (ANDROID_ID names DMS's client), and Android's part of bindService: Paho's real MqttService. */
    public static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        // Unique for each call, so two activities in one JVM never share an MQTT client id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone" + System.nanoTime());
        MqttService service = Robolectric.setupService(MqttService.class);
        // Robolectric's bindService hands out this binder, so the activity talks to the real
        // service in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
    }

    /** Lets the main looper run while other threads work, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the 10 s limit, and the looper is idled before each
        // check so that posted callbacks have run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Sleeping leaves time for Paho's network threads, whose results are posted back to
            // the main looper.
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Starts the live screen and waits until it has connected to DMS (and so asked for its topic). */
    static FullscreenActivity start(String topic, String rtmpAddr) throws InterruptedException {
        bindMqttService();
        // The topic gets a nanoTime suffix so that each run's comments and retained messages stay
        // separate.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenActivity.class)
                .putExtra("name", "Channel One").putExtra("pic", "http://localhost:1/none.png")
                .putExtra("topic", topic + System.nanoTime()).putExtra("dmsPubKey", "pub").putExtra("dmsSubKey", "sub")
                .putExtra("rtmpAddr", rtmpAddr).putExtra("width", 640).putExtra("height", 480)
                .putExtra("fps", 15).putExtra("videobitrate", 500000).putExtra("audiobitrate", 32000);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        // ShadowLog captures the DMS log lines, and one starting with onSuccess marks the finished
        // connect.
        waitFor(() -> ShadowLog.getLogsForTag("DMS").stream().anyMatch(log -> log.msg.startsWith("onSuccess")));
        return activity;
    }

    static int art(View view) {
        // Gives the drawable resource the view's background was created from, so tests can compare
        // it with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheChannel() throws Exception {
        FullscreenActivity activity = start("show", "rtmp://localhost/live/one");
        assertEquals("Channel One", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        assertEquals(R.drawable.start, art(activity.findViewById(R.id.button_video)));
    }

    @Test
    public void publishesAndStops() throws Exception {
        // An ephemeral loopback port with a backlog of 1. LiveEncoder.startPublish only opens a
        // TCP connection to the host and port, and that connect succeeds without accept ever being
        // called.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String addr = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/one";
        FullscreenActivity activity = start("publish", addr);
        final Button video = (Button) activity.findViewById(R.id.button_video);

        video.performClick();
        // The first click must bring the success toast and switch the button to the stop image,
        // and the second the end toast and the start image.
        waitFor(() -> "视频发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.stop, art(video));
        video.performClick();
        waitFor(() -> "视频发布结束".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.start, art(video));

        // Closing the server makes the next connect get refused, so the third click must bring the
        // failure toast and keep the start image.
        server.close();
        video.performClick();
        waitFor(() -> "视频发布失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.start, art(video));
    }

    @Test
    public void showsTheNewestFiveComments() throws Exception {
        FullscreenActivity activity = start("comments", "rtmp://localhost/live/one");
        final LinearLayout lines = (LinearLayout) activity.findViewById(R.id.dms_content);
        String topic = activity.getIntent().getStringExtra("topic");
        // A separate synchronous Paho client plays a viewer posting to the screen's topic.
        MqttClient viewer = new MqttClient("ssl://mqtt.dms.elrotix.com:8883", "viewer" + System.nanoTime(), new MemoryPersistence());
        viewer.connect();
        // retained, so that it arrives whenever the screen's subscription is made
        viewer.publish(topic, comment(1).getBytes("UTF-8"), 1, true);
        // The first comment shows as a single line.
        waitFor(() -> lines.getChildCount() == 1);
        for (int i = 2; i <= 6; i++) {
            // A payload that is not a comment is slipped in between comments 3 and 4; the final
            // checks show that it added no line.
            if (i == 4) {
                viewer.publish(topic, "not a comment".getBytes(), 1, false);
            }
            viewer.publish(topic, comment(i).getBytes("UTF-8"), 1, false);
        }
        // The test waits on the last line's text rather than on the count, because the count
        // already reaches 5 at comment 5 and stays there when comment 6 arrives.
        waitFor(() -> ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString().equals("小明 6：hello 6"));
        viewer.disconnect();
        // Six comments arrived, but only five lines remain, oldest first: comments 2 through 6.
        assertEquals(5, lines.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertEquals("小明 " + (i + 2) + "：hello " + (i + 2), ((TextView) lines.getChildAt(i)).getText().toString());
        }
    }

    static String comment(int i) throws Exception {
        // The nick is URL-encoded and the content uses %20, so the screen must decode both. For
        // example, comment(2) must show as the nick and "hello 2" joined by a full-width colon.
        return "{\"nick\":\"" + URLEncoder.encode("小明 " + i, "UTF-8") + "\",\"content\":\"hello%20" + i + "\"}";
    }

    @Test
    public void micSwitchesAndMenuCloses() throws Exception {
        FullscreenActivity activity = start("controls", "rtmp://localhost/live/one");
        View mic = activity.findViewById(R.id.button_mic);
        mic.performClick();
        assertEquals(R.drawable.mic_off, art(mic));
        mic.performClick();
        assertEquals(R.drawable.mic_on, art(mic));
        activity.findViewById(R.id.button_menu).performClick();
        // The menu button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationRotatesTheButtons() throws Exception {
        FullscreenActivity activity = start("turn", "rtmp://localhost/live/one");
        // A change from 0 to 90 degrees must start a RotateAnimation on every one of the five
        // control buttons.
        activity.onSensorOrientationChange(0, 90);
        int[] ids = {R.id.button_mic, R.id.button_sw, R.id.button_video, R.id.button_flash, R.id.button_menu};
        for (int id : ids) {
            assertTrue(activity.findViewById(id).getAnimation() instanceof RotateAnimation);
        }
    }

    @Test
    public void touchOnControlsHidesSystemUiLater() throws Exception {
        FullscreenActivity activity = start("hide", "rtmp://localhost/live/one");
        View anchor = activity.findViewById(R.id.fullscreen_content);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Before any touch, neither hide flag is set.
        assertEquals(0, anchor.getSystemUiVisibility() & hidden);
        activity.findViewById(R.id.fullscreen_content_controls) // in its padding, beside the buttons
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // 2900 ms is 100 ms short of the auto-hide delay, so the flags must still be clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, anchor.getSystemUiVisibility() & hidden);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // AUTO_HIDE_DELAY_MILLIS is 3000
        // Once the delay has passed, both flags are set together.
        assertEquals(hidden, anchor.getSystemUiVisibility() & hidden);
    }
}
