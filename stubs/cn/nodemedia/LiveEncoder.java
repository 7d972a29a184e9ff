/*
 * Stand-in for the NodeMedia LiveEncoder SDK (camera, encoder and RTMP publisher), which no registry serves.
 * It captures, encodes and sends nothing: startPublish only opens a TCP connection to the RTMP address's
 * host and port and reports the SDK's events (2000 publishing, 2001 published, 2002 failed, 2004 ended).
 */
package cn.nodemedia;

import android.content.Context;
import android.view.SurfaceView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class LiveEncoder {

    public interface LiveEncoderDelegate {
        void onEventCallback(int event, String msg);

        void onSensorOrientationChange(int from, int to);
    }

    private static LiveEncoderDelegate delegate;
    private static Socket socket;

    public static void init(Context ctx) {
    }

    public static void setDelegate(LiveEncoderDelegate d) {
        delegate = d;
    }

    public static void setAudioParam(int bitrate) {
    }

    public static void setVideoParam(int width, int height, int fps, int bitrate) {
    }

    public static void startPreview(SurfaceView view) {
    }

    public static void enable(boolean audio, boolean video) {
    }

    public static void switchCamera() {
    }

    public static void startPublish(final String url) {
        new Thread(new Runnable() {
            public void run() {
                delegate.onEventCallback(2000, "publishing " + url);
                Socket s = new Socket();
                try {
                    URI uri = URI.create(url);
                    s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
                    socket = s;
                    delegate.onEventCallback(2001, "published " + url);
                } catch (Exception e) {
                    delegate.onEventCallback(2002, "failed: " + e);
                }
            }
        }).start();
    }

    public static void stopPublish() {
        try {
            socket.close();
        } catch (Exception e) {
            // not connected
        }
        socket = null;
        delegate.onEventCallback(2004, "ended");
    }
}
