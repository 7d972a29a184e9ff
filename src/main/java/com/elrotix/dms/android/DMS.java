/*
 * Wraps one process-wide Paho MQTT Android client behind static methods. init must run first: it
 * builds the client, stores the connect options and installs the caller's MqttCallback, and every
 * other method works on those stored fields. connect sends the stored options. publish and
 * subscribe use QoS 1, and every call passes an empty string as the user context handed back to
 * the listener. unregisterResources detaches the callback before releasing the client's resources.
 */
package com.elrotix.dms.android;

import android.content.Context;
import android.provider.Settings;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class DMS {

    /**
     * Shared by all callers; a second init replaces both the client and its options.
     */
    private static MqttAndroidClient cli_;
    private static MqttConnectOptions opt_;

    public static void init(Context ctx, String pubKey, String subKey, MqttCallback callback)
    {
        final String mDeviceID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The client id is built from the device's ANDROID_ID, so the same device reuses the same
        // id across runs; with clean session off, the broker can then keep its subscriptions and
        // queued QoS 1 messages between connections.
        cli_ = new MqttAndroidClient(ctx, "ssl://mqtt.dms.elrotix.com:8883", "android_"+mDeviceID);
        opt_ = new MqttConnectOptions();
        opt_.setCleanSession(false);
        // Timeout and keep-alive are in seconds.
        opt_.setConnectionTimeout(5);
        opt_.setKeepAliveInterval(60);
        // pubKey becomes the MQTT user name and subKey the password.
        opt_.setPassword(subKey.toCharArray());
        opt_.setUserName(pubKey);
        cli_.setCallback(callback);
    }

    public static IMqttDeliveryToken publish(String topic, byte[] payload,  IMqttActionListener callback) throws MqttException, MqttPersistenceException {
        // QoS 1 (at least once), not retained.
        return cli_.publish(topic, payload, 1, false, "", callback);
    }

    public static IMqttToken subscribe(String topic, IMqttActionListener callback) throws MqttException {
        return cli_.subscribe(topic, 1, "", callback);
    }

    public static IMqttToken subscribe(String[] topic, IMqttActionListener callback) throws MqttException {
        // Paho needs one QoS entry per topic, so the array matches topic.length.
        int[] qos = new int[topic.length];
        for(int i = 0; i < topic.length; i ++ ){
            qos[i] = 1;
        }
        return cli_.subscribe(topic, qos, "", callback);
    }

    public static IMqttToken unsubscribe(String topic, IMqttActionListener callback) throws MqttException {
        return cli_.unsubscribe(topic, "", callback);
    }

    public static IMqttToken unsubscribe(String[] topic, IMqttActionListener callback) throws MqttException {
        return cli_.unsubscribe(topic, "", callback);
    }

    public static IMqttToken connect(IMqttActionListener callback) throws MqttException {
        return cli_.connect(opt_, "", callback);
    }

    public static IMqttToken disconnect(IMqttActionListener callback) throws MqttException {
        return cli_.disconnect("", callback);
    }

    public static void unregisterResources() {
        // The callback is cleared first so no more arrivals reach the old callback while resources
        // are released.
        cli_.setCallback(null);
        cli_.unregisterResources();
    }
}
