/*
 * Backs a SwipeListView with an in-memory list of ChannelConfig rows, each showing a picture, a
 * name and a remove button. Pictures load through BitmapManager, and the ImageView tag drops
 * results meant for a row that has since been recycled. Removing a row deletes it from the list,
 * from ConfigManager by selfUrl, and from the bitmap cache. changeItem swaps an item for a new one
 * placed at the top.
 */
package com.elrotix.puber;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;

public class ChannListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<ChannelConfig> arr;

    private SwipeListView mSwipeListView;



    /**
     * Returns the live list itself, so outside changes need notifyDataSetChanged to show.
     */
    public ArrayList<ChannelConfig> getData()
    {
        return arr;
    }
    public ChannListAdapter(Context context, SwipeListView swipeListView)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        arr = new ArrayList<ChannelConfig>();

        mSwipeListView = swipeListView;

    }

    /**
     * src is matched by identity, not equals. Example: [A, B, C] with changeItem(B, B2) gives [B2,
     * A, C]; if src is absent, des is still inserted at index 0.
     */
    public void changeItem(ChannelConfig src, ChannelConfig des)
    {
        for (int i = 0; i< arr.size(); i ++)
        {
            if(src == arr.get(i))
            {
                arr.remove(i);
                notifyDataSetChanged();
               break;
            }
        }

        Log.i("changeItem" ,src.name);


        // Reference comparison: the cached bitmap for src's URL is dropped unless both configs
        // hold the very same String object.
        if(src.pic != des.pic)
        {
            BitmapManager.removeBitmap(src.pic);
        }

        arr.add(0, des);
        notifyDataSetChanged();
    }

    public void addItem(ChannelConfig cfg)
    {
        arr.add(cfg);
        notifyDataSetChanged();
    }

    public void addItem(int position,ChannelConfig cfg)
    {

        // A position past the end turns into an append; a negative one still makes ArrayList
        // throw.
        if(position > arr.size())
            position = arr.size();

        arr.add(position, cfg);
        notifyDataSetChanged();
    }


    public int getCount() {
        return arr.size();
    }
    public ChannelConfig getItem(int position) {

        return arr.get(position);
    }
    public long getItemId(int position) {
        // The id is just the position, so it shifts whenever rows are added or removed.
        return position;
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChannelConfig cfg = getItem(position);
        // A recycled row view is reused as is; every field below is rewritten, so nothing from the
        // earlier row remains.
        if(convertView == null)
            convertView = inflater.inflate( R.layout.activity_channel_item, null );

        final ImageView img = (ImageView)convertView.findViewById(R.id.img_pic);

        final String picUrl = cfg.pic;
        // The tag marks which URL this view now expects; the callbacks compare against it.
        img.setTag(picUrl);
        Log.i("dddddd", cfg.name);
        BitmapManager.AsyncLoadPic(picUrl, new BitmapManager.Callback() {
            @Override
            public void onLoadSuccess(final Bitmap bit) {
                img.post(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the bitmap arrives this view may show another row, so only a
                        // matching tag sets the image.
                        if (picUrl.equals(img.getTag()))
                            img.setImageBitmap(bit);
                    }
                });

            }

            @Override
            public void onLoadFail() {
                img.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the image is cleared, again only if the view still belongs to
                        // this URL.
                        if (picUrl.equals(img.getTag()))
                            img.setImageBitmap(null);
                    }
                });
            }
        });

        TextView edit = (TextView)convertView.findViewById(R.id.btn_login);
        edit.setText(cfg.name);

        Button id_remove = (Button)convertView.findViewById(R.id.id_remove);
        id_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured at the last bind of this view; it is read again here so
                // the config deleted is the one in the list now.
                ChannelConfig cfg = getItem(position);
                arr.remove(position);
                notifyDataSetChanged();
                // The stored config is deleted under its selfUrl after the row leaves the list;
                // any open swipe is then closed.
                ConfigManager.delConfig(cfg.selfUrl);
                mSwipeListView.closeOpenedItems();

                //删除缓存的图片
                BitmapManager.removeBitmap(cfg.pic);
            }
        });
        return convertView;
    }
}
