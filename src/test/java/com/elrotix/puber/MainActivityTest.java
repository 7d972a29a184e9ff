/*
 * Tests the channel list end to end under Robolectric, serving channel JSON and a picture from a
 * local JDK HttpServer that is started before and stopped after each test. The pages map decides
 * what each path returns, with 404 for any path it lacks, and a test can add a path such as
 * /bad.json midway. Helpers type a URL and press add, wait for the named channel on the top row,
 * and read the row names back. The tests cover persistence across a relaunch with pictures
 * loading, newest-first ordering with same-URL replacement, bad input, removal that survives a
 * relaunch, and the extras a row click sends.
 */
package com.elrotix.puber;

import static com.elrotix.puber.FullscreenActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Map<String, byte[]> pages = new HashMap<String, byte[]>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 picks a free port, and url() reads it back so that every address uses the live
        // port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body, while 200 sends the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing each exchange ends the response, so the app's read loop sees the end of the
            // stream.
            exchange.close();
        });
        server.start();
        // A real PNG from the app's resources, so that BitmapFactory can decode it.
        pages.put("/pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/start.png")));
        for (String name : new String[] {"one", "two"}) {
            // one.json and two.json differ only in name, topic and RTMP path, and their pic points
            // back to this server.
            pages.put("/" + name + ".json", ("{\"name\":\"" + name + "\",\"pic\":\"" + url("/pic.png") + "\",\"topic\":\"t/"
                    + name + "\",\"dmsPubKey\":\"p\",\"dmsSubKey\":\"s\",\"rtmpAddr\":\"rtmp://localhost/live/" + name
                    + "\",\"width\":640,\"height\":480,\"fps\":15,\"videobitrate\":500000,\"audiobitrate\":32000,"
                    + "\"samplerate\":44100,\"channel\":1}").getBytes());
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(MainActivity activity, String path) {
        ((EditText) activity.findViewById(R.id.edit_url)).setText(url(path));
        activity.findViewById(R.id.button_add).performClick();
    }

    /** Adds the channel that /name.json describes and waits for it on the top row. */
    private void add(MainActivity activity, String name) throws Exception {
        click(activity, "/" + name + ".json");
        // Checking the top row rather than the count also covers re-adding an existing URL, which
        // leaves the count unchanged.
        waitFor(() -> rows(activity).length > 0 && rows(activity)[0].equals(name));
    }

    private static String[] rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list_channel);
        // Reads only the rows laid out as child views, which is enough for the few rows these
        // tests create.
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            // btn_login holds each row's channel name.
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.btn_login)).getText().toString();
        }
        return names;
    }

    @Test
    public void savedChannelsComeBackWithPictures() throws Exception {
        MainActivity first = launch();
        add(first, "one");
        add(first, "two");
        // A new activity reloads from SharedPreferences, which Robolectric keeps for the duration
        // of one test.
        MainActivity again = launch();
        // two was saved last, so it comes first.
        assertArrayEquals(new String[] {"two", "one"}, rows(again));
        ImageView pic = (ImageView) ((ListView) again.findViewById(R.id.list_channel)).getChildAt(0).findViewById(R.id.img_pic);
        // The row's image appears only once the picture has been fetched and decoded, so the test
        // waits for it.
        waitFor(() -> pic.getDrawable() != null);
    }

    @Test
    public void addingListsNewestFirstAndReplacesTheSameUrl() throws Exception {
        MainActivity activity = launch();
        add(activity, "one");
        add(activity, "two");
        // Re-adding one's URL must not duplicate it: the list stays at two rows, with one on top.
        add(activity, "one");
        assertArrayEquals(new String[] {"one", "two"}, rows(activity));

        // Served with status 200 but not JSON, so decoding fails and the app shows its error
        // toast.
        pages.put("/bad.json", "<html>not a channel</html>".getBytes());
        // Reset first so that only a toast caused by this click can end the wait.
        ShadowToast.reset();
        click(activity, "/bad.json");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertArrayEquals(new String[] {"one", "two"}, rows(activity));
        // A relaunch shows that storage was left untouched by the bad URL.
        assertArrayEquals(new String[] {"one", "two"}, rows(launch()));
    }

    @Test
    public void removeDropsTheRowForGood() throws Exception {
        MainActivity activity = launch();
        add(activity, "one");
        add(activity, "two");
        ListView list = (ListView) activity.findViewById(R.id.list_channel);
        // Clicks the top row's remove button, which drops two.
        list.getChildAt(0).findViewById(R.id.id_remove).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertArrayEquals(new String[] {"one"}, rows(activity));
        MainActivity again = launch();
        // The removal reached storage, so after a relaunch only one remains.
        assertArrayEquals(new String[] {"one"}, rows(again));
    }

    @Test
    public void rowClickOpensTheLiveScreen() throws Exception {
        MainActivity activity = launch();
        add(activity, "one");
        ListView list = (ListView) activity.findViewById(R.id.list_channel);
        // performItemClick fires MainActivity's OnItemClickListener for position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric records the started intent rather than actually starting the activity.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("one", opened.getStringExtra("name"));
        assertEquals(url("/pic.png"), opened.getStringExtra("pic"));
        assertEquals("t/one", opened.getStringExtra("topic"));
        assertEquals("p", opened.getStringExtra("dmsPubKey"));
        assertEquals("s", opened.getStringExtra("dmsSubKey"));
        assertEquals("rtmp://localhost/live/one", opened.getStringExtra("rtmpAddr"));
        assertEquals(640, opened.getIntExtra("width", 0));
        assertEquals(480, opened.getIntExtra("height", 0));
        assertEquals(15, opened.getIntExtra("fps", 0));
        assertEquals(500000, opened.getIntExtra("videobitrate", 0));
        assertEquals(32000, opened.getIntExtra("audiobitrate", 0));
    }
}
