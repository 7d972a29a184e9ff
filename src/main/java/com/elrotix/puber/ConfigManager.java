/*
 * Keeps every saved channel in one SharedPreferences string under the key "configs", as a JSON
 * object that maps each channel's selfUrl to its encoded fields. init must run before any other
 * call, because load reads through the static prefs that init sets. saveConfig rebuilds the object
 * with the saved channel first and the older entries after it, relying on JSONObject keeping
 * insertion order so that newest comes first. delConfig drops one key. getConfigs decodes each
 * entry back into a ChannelConfig and restores selfUrl from its key.
 */
package com.elrotix.puber;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

//频道配置, 以selfUrl为键存为一个JSON对象, 最新的在前
public class ConfigManager {

    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        prefs = ctx.getSharedPreferences("channels", Context.MODE_PRIVATE);
    }

    private static JSONObject load() {
        try {
            // A missing key yields "{}", so a first run gets an empty object. Corrupt text also
            // falls back to empty, and the next save then overwrites it with only the new channel.
            return new JSONObject(prefs.getString("configs", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static ArrayList<ChannelConfig> getConfigs() {
        ArrayList<ChannelConfig> list = new ArrayList<ChannelConfig>();
        JSONObject all = load();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String url = it.next();
            ChannelConfig cfg = new ChannelConfig();
            try {
                cfg.decodeByObject(all.getJSONObject(url));
                // The map key decides selfUrl. It is set after decoding, so any value inside the
                // entry cannot override it.
                cfg.selfUrl = url;
                list.add(cfg);
            } catch (JSONException e) {
                // A bad entry is logged and left out, and the remaining entries still load.
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Synchronized with delConfig so that two load-modify-write cycles cannot interleave and lose
     * an entry; addChannel calls this method from a worker thread.
     */
    public static synchronized void saveConfig(ChannelConfig cfg) throws JSONException {
        JSONObject old = load();
        JSONObject all = new JSONObject();
        // Putting the saved channel first is what keeps it at the front. For example, saving "one"
        // over {one, two} gives {one(new), two}, because the has check below skips one's old
        // value.
        all.put(cfg.selfUrl, cfg.getJSONObject());
        for (Iterator<String> it = old.keys(); it.hasNext(); ) {
            String url = it.next();
            if (!all.has(url)) {
                all.put(url, old.get(url));
            }
        }
        // apply updates the in-memory preferences at once, so a following load sees the change
        // before the disk write finishes.
        prefs.edit().putString("configs", all.toString()).apply();
    }

    public static synchronized void delConfig(String url) {
        JSONObject all = load();
        // Removing a URL that is not present changes nothing but still rewrites the same string.
        all.remove(url);
        prefs.edit().putString("configs", all.toString()).apply();
    }
}
