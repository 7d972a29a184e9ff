/*
 * Shows the saved channels in a list and lets the user add a channel by URL. onCreate initialises
 * ConfigManager before reading from it, fills the adapter in stored order, and wires row clicks to
 * start FullscreenActivity with each config field copied into an intent extra. Adding a channel
 * fetches the URL's JSON on a worker thread, where it is also decoded and saved. The result, or
 * null on any failure, is then handed back to the UI thread, where showChannel updates the row for
 * that URL or inserts a new one at the top.
 */
package com.elrotix.puber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.SwipeListView;

//频道列表
public class MainActivity extends Activity {

    private ChannListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before getConfigs below and before any later save, because ConfigManager's
        // prefs stay null until init runs.
        ConfigManager.init(this);

        SwipeListView listView = (SwipeListView) findViewById(R.id.list_channel);
        adapter = new ChannListAdapter(this, listView);
        listView.setAdapter(adapter);
        // Appending in stored order keeps the newest-first order that ConfigManager writes.
        for (ChannelConfig cfg : ConfigManager.getConfigs()) {
            adapter.addItem(cfg);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These extra names and types are the same ones FullscreenActivityTest uses to
                // start that screen.
                ChannelConfig cfg = adapter.getItem(position);
                Intent intent = new Intent(MainActivity.this, FullscreenActivity.class);
                intent.putExtra("name", cfg.name);
                intent.putExtra("pic", cfg.pic);
                intent.putExtra("topic", cfg.topic);
                intent.putExtra("dmsPubKey", cfg.dmsPubKey);
                intent.putExtra("dmsSubKey", cfg.dmsSubKey);
                intent.putExtra("rtmpAddr", cfg.rtmpAddr);
                intent.putExtra("width", cfg.width);
                intent.putExtra("height", cfg.height);
                intent.putExtra("fps", cfg.fps);
                intent.putExtra("videobitrate", cfg.videobitrate);
                intent.putExtra("audiobitrate", cfg.audiobitrate);
                startActivity(intent);
            }
        });

        final EditText urlEdit = (EditText) findViewById(R.id.edit_url);
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so that stray spaces around a pasted URL reach neither the HTTP request
                // nor the stored key.
                addChannel(urlEdit.getText().toString().trim());
            }
        });
    }

    private void addChannel(final String url) {
        // Network I/O must stay off the main thread, so fetching, decoding and saving all run
        // here.
        new Thread(new Runnable() {
            public void run() {
                ChannelConfig cfg = new ChannelConfig();
                try {
                    cfg.decode(Util.getHttpString(url));
                    cfg.selfUrl = url;
                    ConfigManager.saveConfig(cfg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as an unreachable URL, a non-JSON body or a save error,
                    // becomes null, which showChannel turns into an error toast.
                    cfg = null;
                }
                // A final copy is needed because cfg is reassigned, and the inner Runnable can
                // only capture effectively final locals.
                final ChannelConfig added = cfg;
                // The adapter and its views may only be touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showChannel(added);
                    }
                });
            }
        }).start();
    }

    private void showChannel(ChannelConfig cfg) {
        if (cfg == null) {
            Toast.makeText(this, "无法读取频道配置", Toast.LENGTH_SHORT).show();
            return;
        }
        // If a row already exists for this URL, it is handed to changeItem instead of being added
        // a second time, mirroring how saveConfig overwrites that key.
        for (ChannelConfig old : adapter.getData()) {
            if (old.selfUrl.equals(cfg.selfUrl)) {
                adapter.changeItem(old, cfg);
                return;
            }
        }
        // Index 0 puts a new channel on top, matching its front position in storage.
        adapter.addItem(0, cfg);
    }
}
