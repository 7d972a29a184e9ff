/*
 * Exercises the DMS MQTT wrapper under Robolectric, with Paho's MqttService bound through
 * FullscreenActivityTest.bindMqttService. The first test subscribes to two fresh topics and checks
 * that messages round-trip. It then unsubscribes from one topic and checks that only the other
 * still delivers. The second test holds the local plain-MQTT port open while connecting, and fails
 * if the client ever connects to it.
 */
package com.elrotix.dms.android;

import static com.elrotix.puber.FullscreenActivityTest.bindMqttService;
import static com.elrotix.puber.FullscreenActivityTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DMSTest {

    @Test
    public void subscribesPublishesAndUnsubscribes() throws Exception {
        bindMqttService();
        // Copy-on-write, because Paho delivers messages on its own thread while waitFor polls the
        // list from the test thread.
        final List<String> got = new CopyOnWriteArrayList<String>();
        DMS.init(RuntimeEnvironment.getApplication(), "pub", "sub", new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                got.add(topic + "=" + new String(message.getPayload()));
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        // Each DMS call returns a token, and waitFor polls its isComplete while letting the main
        // looper run the service callbacks.
        waitFor(DMS.connect(null)::isComplete);
        // The nanoTime suffixes keep topics unique to each run, so messages left from earlier runs
        // cannot satisfy the checks.
        final String a = "dms/a" + System.nanoTime(), b = "dms/b" + System.nanoTime();
        waitFor(DMS.subscribe(new String[] {a, b}, null)::isComplete);
        DMS.publish(a, "1".getBytes(), null);
        DMS.publish(b, "2".getBytes(), null);
        waitFor(() -> got.contains(a + "=1") && got.contains(b + "=2"));

        // Publishing to a only means something once the unsubscribe has completed; before that, 3
        // could still be delivered.
        waitFor(DMS.unsubscribe(a, null)::isComplete);
        DMS.publish(a, "3".getBytes(), null);
        DMS.publish(b, "4".getBytes(), null);
        // Waiting for b's 4, published right after a's 3, gives 3 time to show up had the
        // unsubscribe not taken effect; the assertion then checks that it did not.
        waitFor(() -> got.contains(b + "=4"));
        assertFalse(got.contains(a + "=3"));
        waitFor(DMS.disconnect(null)::isComplete);
    }

    @Test
    public void sendsTheKeysOverTlsOnly() throws Exception {
        // MQTT's plain TCP port at the broker's host: a client that used it would send the keys readably
        try (ServerSocket plain = new ServerSocket(1883, 1, InetAddress.getByName("127.0.0.1"))) {
            bindMqttService();
            DMS.init(RuntimeEnvironment.getApplication(), "pub", "sub", null);
            IMqttToken token = DMS.connect(null);
            waitFor(token::isComplete);
            assertNull(token.getException());
            // The client has already connected by this point, so any plain connection would
            // already be queued in the backlog, and a 1 ms accept is enough to find it.
            plain.setSoTimeout(1);
            try {
                // Only a SocketTimeoutException, meaning nothing connected, lets the test pass.
                plain.accept();
                fail("the keys went over plain TCP");
            } catch (SocketTimeoutException expected) {
            }
            waitFor(DMS.disconnect(null)::isComplete);
        }
    }
}
