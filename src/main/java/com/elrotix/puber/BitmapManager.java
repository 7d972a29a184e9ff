/*
 * Caches downloaded bitmaps in a static map keyed by URL, with synchronized access. AsyncLoadPic
 * answers a cache hit at once on the caller's thread; on a miss it fetches over HTTP on a new
 * thread and calls back on that thread, so callers must post UI work themselves. Entries stay
 * until removeBitmap drops them.
 */
package com.elrotix.puber;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BitmapManager {

    public static interface Callback{
         public void onLoadSuccess(Bitmap bit);
         public void onLoadFail();
    }

    private static Map<String, Bitmap> bitmapHashMap = new HashMap<String, Bitmap>();

    public static synchronized void removeBitmap(String url)
    {
        bitmapHashMap.remove(url);
    }

    public static void AsyncLoadPic(final String url, final Callback cb){
        // The lookup and the later put are separate locked steps, so two misses for one URL both
        // download, and the last put wins.
        Bitmap bit = getBitMap(url);
        if(bit != null)
        {
            cb.onLoadSuccess(bit);
            return;
        }
        new Thread (new Runnable(){
            public void run(){
                Log.i("BitmapManager", url);
                Bitmap nbit = Util.getHttpBitmap(url);
                if (nbit != null){
                    Log.i("BitmapManager", "OK---------");
                    putBitMap(url, nbit);
                    cb.onLoadSuccess(nbit);
                }else{
                    cb.onLoadFail();
                }
            }
        }).start();
    }
    
    
    private synchronized static Bitmap getBitMap(String url)
    {
        return bitmapHashMap.get(url);
    }
    
    private synchronized static void putBitMap(String url, Bitmap v)
    {
        bitmapHashMap.put(url, v);
    }
}
