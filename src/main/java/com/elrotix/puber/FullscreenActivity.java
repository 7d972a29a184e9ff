/*
 * Runs the live-broadcast screen for one channel: it previews the camera through LiveEncoder,
 * starts or stops RTMP publishing from a button, and shows chat lines received over MQTT. Every
 * setting comes from the launching Intent's extras, whose keys match ChannelConfig's JSON keys.
 * LiveEncoder events and MQTT callbacks become Handler messages, so UI changes run on the main
 * thread: 1000 is a chat message, 1001 a lost connection, and 2000 to 2005 publish states that
 * drive toasts, the video button icon and isStarting. onDestroy disconnects MQTT and stops
 * publishing if isStarting says a stream is live.
 */
package com.elrotix.puber;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.nodemedia.LiveEncoder;

import com.elrotix.dms.android.DMS;
import com.elrotix.puber.util.SystemUiHider;

import java.net.URLDecoder;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class FullscreenActivity extends Activity implements View.OnClickListener, LiveEncoder.LiveEncoderDelegate, MqttCallback{
    private static final boolean AUTO_HIDE = true;
    /**
     * Controls hide this many milliseconds after the last touch on them.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final boolean TOGGLE_ON_CLICK = true;
    /**
     * Flags SystemUiHider applies on hide: the navigation bar and the status bar both go.
     */
    private static final int HIDER_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private SystemUiHider mSystemUiHider;

    //接收窗参数
    private Bundle param_;

    //流管理
    private boolean isStarting = false;

    //静音
    private boolean isAudioOpened = true;

    private SurfaceView sv;

    /**
     * Chat lines go here; the handler keeps at most five.
     */
    private LinearLayout dmsView;

    /**
     * isStarting is set only by the handler on 2001 and cleared on 2004, so stopPublish runs here
     * only after a start was confirmed.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        //断开DMS
        try {
            // Any exception is caught so the resource release and stream stop below still run; a
            // null listener means nothing is told the outcome.
            DMS.disconnect(null);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        DMS.unregisterResources();

        //正在发布中
        if(isStarting){
            Log.i("test", "stopPublish");
            LiveEncoder.stopPublish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        // Bundle.getInt returns 0 and getString null for absent keys, so missing extras reach the
        // encoder and MQTT as zeros or nulls.
        param_ =  getIntent().getExtras();
        // Touching the control bar restarts the auto-hide countdown.
        findViewById(R.id.fullscreen_content_controls).setOnTouchListener(mDelayHideTouchListener);
        final View contentView = findViewById(R.id.fullscreen_content);
        dmsView = (LinearLayout) findViewById(R.id.dms_content);

        micBtn = (Button)findViewById(R.id.button_mic);
        swtBtn = (Button)findViewById(R.id.button_sw);
        videoBtn = (Button)findViewById(R.id.button_video);
        flashBtn = (Button)findViewById(R.id.button_flash);
        menuBtn = (Button)findViewById(R.id.button_menu);

        micBtn.setOnClickListener(this);
        swtBtn.setOnClickListener(this);
        videoBtn.setOnClickListener(this);
        flashBtn.setOnClickListener(this);
        menuBtn.setOnClickListener(this);


        //填写预览图
        String picUrl = param_.getString("pic");
        final ImageView img = (ImageView)findViewById(R.id.img_pic);
        // One fixed view, so no tag check is needed; on failure the view is left as it was.
        BitmapManager.AsyncLoadPic(picUrl, new BitmapManager.Callback() {

            @Override
            public void onLoadSuccess(final Bitmap bit) {
                img.post(new Runnable() {
                    @Override
                    public void run() {
                        img.setImageBitmap(bit);
                    }
                });
            }
            @Override
            public void onLoadFail() {
            }
        });

        //标题栏
        TextView tv = (TextView) findViewById(R.id.text_name);
        tv.setText(param_.getString("name"));

        initLive((SurfaceView)contentView);
        initDms();
        //拉出拉进
        mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider.show();
    }

    private Button micBtn;
    private Button swtBtn;
    private Button videoBtn;
    private Button flashBtn;
    private Button menuBtn;
    private void initLive(SurfaceView sv)
    {
        LiveEncoder.init(this);
        LiveEncoder.setDelegate(this);
        // Audio bitrate is the only audio setting passed to the encoder.
        LiveEncoder.setAudioParam(param_.getInt("audiobitrate"));
        Log.i("VIDEO",param_.getInt("width") + ":" + param_.getInt("height"));
        // Arguments are width, height, frames per second and video bitrate from the extras.
        LiveEncoder.setVideoParam( param_.getInt("width"),param_.getInt("height"),param_.getInt("fps"),param_.getInt("videobitrate"));
        LiveEncoder.startPreview(sv);
    }

    private void initDms()
    {
        Log.i("DMS" ,param_.getString("topic") );
        // This activity is the MqttCallback, so messageArrived and connectionLost land below.
        DMS.init(getApplicationContext(), param_.getString("dmsPubKey"), param_.getString("dmsSubKey"), this);
        try {
            // connect is asynchronous; the topic is subscribed only in onSuccess, since
            // subscribing needs a live connection.
            DMS.connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.i("DMS", "onSuccess shibai ");
                    //订阅主题
                    try {
                        DMS.subscribe(param_.getString("topic"), null);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    //连接失败
                    Log.i("DMS", "lianjie shibai ");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    /**
     * Built in a field initializer while the activity is constructed, so it runs on the main
     * thread; all UI changes from callbacks happen here.
     */
    private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        switch(msg.what)
	        {
                case 1000:
                    Bundle b = msg.getData();
                    String data = b.getString("msg");
                    b.getString("topic");
                    Log.i("DMS", "on message" + data);

                    try{
                        // Expects a JSON object with URL-encoded "nick" and "content"; any parse
                        // or decode failure is logged and the message dropped.
                        JSONObject jsonObject = new JSONObject(data);

                        //昵称
                        String nick = jsonObject.getString("nick");
                        nick = URLDecoder.decode(nick);
                        //内容
                        String content = jsonObject.getString("content");
                        content  = URLDecoder.decode(content);

                        TextView tv;

                        // When five lines are shown, the oldest view (child 0) is reused: removed
                        // here and re-added at the bottom. Example: lines L1..L5 plus a new
                        // message give L2..L5, then the new line.
                        if(dmsView.getChildCount() == 5){
                            tv = (TextView)dmsView.getChildAt(0);
                            dmsView.removeViewAt(0);
                        }else{
                            tv = new TextView(FullscreenActivity.this);
                        }

                        String m = nick+"："+content;
                        tv.setText(m);

                        SpannableStringBuilder style=new SpannableStringBuilder(m);

                        // Colors the nick plus the separator. Example: nick "Ann" gives span [0,
                        // 4), covering "Ann" and the colon after it.
                        style.setSpan(new ForegroundColorSpan(0xff4bceff),0,nick.length()+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.setText(style);

                        // The content keeps white; the span overrides the color for the nick part.
                        tv.setTextColor(Color.WHITE);
                        tv.setTextSize(15);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT );
                        // Margins are raw pixels, not dip.
                        lp.setMargins( 10,10,0,0 );
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        tv.setLayoutParams(lp);

                        dmsView.addView(tv);
                        tv.animate().translationY(0);

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
                case 1001:
                    //连接断开
                    Log.i("DMS", "lose" + param_.getString("name"));
                    break;
                case 2000:
                    //正在发布
                    Toast.makeText(FullscreenActivity.this, "正在发布视频", Toast.LENGTH_SHORT).show();
                    break;
                case 2001:
                    //发布成功
                    Toast.makeText(FullscreenActivity.this, "视频发布成功", Toast.LENGTH_SHORT).show();
                    // Only a confirmed start swaps the button to the stop icon and sets
                    // isStarting; 2002 and 2005 just show a toast and leave the flag as it was.
                    videoBtn.setBackgroundResource(R.drawable.stop);
                    isStarting = true;
                    break;
                case 2002:
                    //发布失败
                    Toast.makeText(FullscreenActivity.this, "视频发布失败", Toast.LENGTH_SHORT).show();
                    break;
                case 2004:
                    //发布结束
                    Toast.makeText(FullscreenActivity.this, "视频发布结束", Toast.LENGTH_SHORT).show();
                    // Publishing ended, so the button goes back to start and the next tap calls
                    // startPublish.
                    videoBtn.setBackgroundResource(R.drawable.start);
                    isStarting = false;
                    break;
                case 2005:
                    //发布中断
                    Toast.makeText(FullscreenActivity.this, "网络异常,发布中断", Toast.LENGTH_SHORT).show();
                    break;
	        }

	    }

	};

    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            // Returning false lets the touch carry on to the views below.
            return false;
        }
    };

    @Override
    public void onEventCallback(int event, String msg) {
        Log.i("test1", msg);
        // The event code is the Handler's what value; msg is only logged, and codes with no case
        // are ignored.
        handler.sendEmptyMessage(event);
    }

    public int dip2px(float dipValue) {
        final float scale = getApplicationContext().getResources()
                .getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to nearest: 10 dip at density 1.5 gives 15.5, then
        // 15.
        return (int) (dipValue * scale + 0.5f);
    }
	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.button_video:
            Log.i("test", "button_video");

            // isStarting flips only when LiveEncoder reports 2001 or 2004, not on the tap itself.
            if(isStarting) {
                Log.i("test", "stopPublish");
                LiveEncoder.stopPublish();
            }else{
                Log.i("test", "startPublish");
                LiveEncoder.startPublish(param_.getString("rtmpAddr"));
            }
            break;
        case R.id.button_flash:
            Log.i("test", "button_flash");
            break;
        case R.id.button_mic:

            // Toggles the flag and the icon together; the encoder then gets the new audio state,
            // with the second argument always true.
            if(isAudioOpened){
                isAudioOpened = false;
                micBtn.setBackgroundResource(R.drawable.mic_off);
            }else{
                isAudioOpened = true;
                micBtn.setBackgroundResource(R.drawable.mic_on);
            }

            LiveEncoder.enable(isAudioOpened, true);

            break;
        case R.id.button_sw:
            Log.i("test", "button_sw");
            LiveEncoder.switchCamera();
            break;
        case R.id.button_menu:
            Log.i("test", "button_menu");
            // Finishing leads to onDestroy, which disconnects MQTT and stops a live stream.
            finish();
            break;
		}
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };

    private void delayedHide(int delayMillis) {
        // Cancels any pending hide first, so only the timer from the latest touch fires.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    public void onSensorOrientationChange(final int from_orientation, final int to_orientation) {
        // The view animations are started inside runOnUiThread, since they must run on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Rotates from the old angle to the new around each button's center over 500 ms;
                // fillAfter keeps the final angle. One instance is shared by all five buttons.
                RotateAnimation rotateAnimation = new RotateAnimation(from_orientation, to_orientation,
                        Animation.RELATIVE_TO_SELF, 0.5F,
                        Animation.RELATIVE_TO_SELF, 0.5F);
                rotateAnimation.setDuration(500);
                rotateAnimation.setFillAfter(true);

                micBtn.startAnimation(rotateAnimation);
                swtBtn.startAnimation(rotateAnimation);
                videoBtn.startAnimation(rotateAnimation);
                flashBtn.startAnimation(rotateAnimation);
                menuBtn.startAnimation(rotateAnimation);

            }
        });
    }

    @Override
    public void connectionLost(Throwable throwable) {
        // Only logged by the handler; nothing reconnects here.
        handler.sendEmptyMessage(1001);
    }

    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
        Message msg = new Message();
        Bundle b = new Bundle();
        msg.setData(b);

        msg.what=1000;
        b.putString("topic", s);
        // The payload bytes become a String with the platform default charset.
        b.putString("msg", new String(mqttMessage.getPayload()));
        //向handler发送消息
        handler.sendMessage(msg);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        //发送消息ok
    }

}
