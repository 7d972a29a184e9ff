/*
 * Holds one channel's settings: MQTT credentials and topic, a picture URL and name, an RTMP
 * address and audio/video encoder numbers. getJSONObject writes them under keys named like the
 * fields, and decode and decodeByObject read the same keys back, so a round trip restores every
 * field except selfUrl, which neither direction touches. Every key is required when decoding; a
 * missing key or wrong type throws JSONException part-way, leaving the fields already read
 * overwritten.
 */
package com.elrotix.puber;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelConfig {

    /**
     * Set by callers, not by JSON; ChannListAdapter passes it to ConfigManager.delConfig as the
     * config's key.
     */
    public String selfUrl;

    public String dmsPubKey;//MQTT用户名
    public String dmsSubKey;//MQTT密码
    public String topic;
    public String pic;
    public String name;

    public String rtmpAddr;

    public int width;
    public int height;
    public int fps;
    public int videobitrate;
    public int audiobitrate;
    public int samplerate;
    public int channel;

    /**
     * Same mapping as decode, for an object already parsed.
     */
    public void decodeByObject(JSONObject jsonObject) throws JSONException{
        dmsSubKey = jsonObject.getString("dmsSubKey");
        dmsPubKey=  jsonObject.getString("dmsPubKey");
        topic=  jsonObject.getString("topic");
        name=  jsonObject.getString("name");
        pic=  jsonObject.getString("pic");
        rtmpAddr=  jsonObject.getString("rtmpAddr");
        width=  jsonObject.getInt("width");
        height=  jsonObject.getInt("height");
        fps=  jsonObject.getInt("fps");
        videobitrate=  jsonObject.getInt("videobitrate");
        audiobitrate=  jsonObject.getInt("audiobitrate");
        samplerate=  jsonObject.getInt("samplerate");
        channel =  jsonObject.getInt("channel");
    }


    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // put with a null value removes the key, so a config with a null String field serializes
        // without it and later fails to decode.
        jsonObject.put("dmsSubKey",dmsSubKey );
        jsonObject.put("dmsPubKey", dmsPubKey);
        jsonObject.put("topic", topic);
        jsonObject.put("name", name);
        jsonObject.put("pic", pic);
        jsonObject.put("rtmpAddr", rtmpAddr);
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        jsonObject.put("fps", fps);
        jsonObject.put("videobitrate", videobitrate);
        jsonObject.put("audiobitrate", audiobitrate);
        jsonObject.put("samplerate", samplerate);
        jsonObject.put("channel", channel);
        return jsonObject;
    }

    public void decode(String job) throws JSONException{

        // Throws JSONException before any field changes if the text is not a JSON object.
        JSONObject jsonObject = new JSONObject(job);

        dmsSubKey = jsonObject.getString("dmsSubKey");
        dmsPubKey=  jsonObject.getString("dmsPubKey");
        topic=  jsonObject.getString("topic");
        name=  jsonObject.getString("name");
        pic=  jsonObject.getString("pic");
        rtmpAddr=  jsonObject.getString("rtmpAddr");
        width=  jsonObject.getInt("width");
        height=  jsonObject.getInt("height");
        fps=  jsonObject.getInt("fps");
        videobitrate=  jsonObject.getInt("videobitrate");
        audiobitrate=  jsonObject.getInt("audiobitrate");
        samplerate=  jsonObject.getInt("samplerate");
        channel =  jsonObject.getInt("channel");
    }
}
