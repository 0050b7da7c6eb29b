/*
 * Runs the automatic task-grabbing screen. On create it fetches the timing config and tip from the
 * server's task endpoint, and starting a run asks the server to begin. It then polls for new items
 * every requestinterval ms and tries to claim the first one returned; a successful claim wakes the
 * screen, vibrates and starts a confirmation countdown until the user accepts or the run stops.
 * The network callbacks share isStop, the polling flag, currentTaskId and the two timing fields,
 * and the flow is doStart, DataBind(EStart), doPolling, DataBind(EResult), doLocked, locked, then
 * doAccept or doStop.
 */
package com.mellatra.lawyer.law.task;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.bll.Config;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EMessage;
import com.mellatra.widget.TimeTextView;

import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;

public class AutoAcceptActivity extends BaseActivity implements View.OnClickListener{
	
	private String tag=AutoAcceptActivity.class.getName();
	private ViewHolder holder;
	private SpUtils spUtils;
	
	private Vibrator vibrator;
	private PowerManager pm;
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so delayed polls
	 * run on that thread's looper.
	 */
	private Handler pollingHandler=new Handler();
	/**
	 * A new lock is made each time an item is claimed, in unLock; onPause releases it.
	 */
	private PowerManager.WakeLock wakeLock;
	
	private Alert alert;
	/**
	 * Both timing fields are in milliseconds: requestinterval is passed to postDelayed and
	 * recvivtimeout is added to currentTimeMillis. Both stay 0 until a config response arrives, so
	 * a retry before then is posted with no delay.
	 */
	private int requestinterval;
	private int recvivtimeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// spUtils must be set before the ViewHolder is built, because its init reads the saved
		// checkbox states. setContentView must come before it too, because the holder finds its
		// views in the decor view.
		super.onCreate(savedInstanceState);
		spUtils=SpUtils.getInstance(this);
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mKeyguardLock = mKeyguardManager.newKeyguardLock("");
		// The keyguard stays disabled for the activity's lifetime and is re-enabled in onDestroy.
		mKeyguardLock.disableKeyguard();
		
		setContentView(R.layout.activity_auto_accept);
		holder=new ViewHolder();
		//初始化语音合成对象
		mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);
		com.mellatra.model.EConfig v=Config.getInstance(this).getItem("law_config_v2");
		if(v!=null){
			try {
				// When the config turns voice off, the checkbox is also unchecked, so doPlayVoice
				// stays silent. If the config item is missing or the key can't be read, the saved
				// preference stays in force.
				if (v.getBoolean("voice_enabled")) {
					holder.checkBox1.setVisibility(View.VISIBLE);
				} else {
					holder.checkBox1.setChecked(false);
					holder.checkBox1.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initEntry();
	}
	KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	@Override
	protected void onDestroy() {
		try {
			mKeyguardLock.reenableKeyguard();
			vibrator.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		if(alert!=null&&alert.isShowing()){
			alert.dismiss();
		}
		// Tells the server to stop only while a run is active; isStop is true when no run has
		// started.
		if(!isStop){
			doStop();
		}
		if(mTts!=null){
			mTts.stopSpeaking();
			mTts.destroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The catch also covers releasing a lock that was already let go, such as after the 3000
		// ms timeout in unLock.
		try {
			if (wakeLock != null){
				wakeLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void unLock(){
		// Turns the screen on dimmed for at most 3 seconds so a claimed item is visible.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
		wakeLock.acquire(3000L);
		Log.i("Log : ","------>mKeyguardLock");
	}
	public void doVibrate(){
		if(holder.checkBox2.isChecked()){
			// Waits 100 ms, vibrates 400 ms, waits 100 ms and vibrates 400 ms. A repeat index of
			// -1 plays the pattern once.
			long[] pattern = {100, 400, 100, 400}; // OFF/ON/OFF/ON...
			vibrator.vibrate(pattern,-1);
		}
	}
	/**
	 * Fields are filled from the response JSON by their names. recvivtimeout and servicestimes are
	 * milliseconds, as initData shows by dividing them by 1000 and 60000.
	 */
	class EConfig{
		private int recvivtimeout;
		private int requestinterval;
		private int servicestimes;
		private String tips;
		private String openurl;
	}
	/**
	 * Of these fields, only TaskID and Descriptions are read, in DataBind(EResult).
	 */
	class EItem{
		private int TaskID;
		private String TaskName;
		private String Descriptions;
	}
	/**
	 * Code 200 means success; Message is shown on error or spoken.
	 */
	class EStart {
		private int Code;
		private String Message;
		private EConfig Model;
	}
	private class EP{
		private String tips;
		private String openurl;
	}
	/**
	 * The poll result: Model holds the optional tip and link, and rows holds the new items, of
	 * which only the first is used.
	 */
	class EResult{
		private EP Model;
		private List<EItem>rows;
	}
	private void initEntry(){
		RequestParams data=new RequestParams();
		data.put("method", "GetAutoConfig");
		data.put("ownerlawyerid",app.getUserid());
		// Asks for the auto-grab config for this lawyer. On code 200 it stores the timings, shows
		// the tip if there is one and fills the rule texts; otherwise it shows the error. The
		// message is spoken in both cases.
		GoTo(new Api("get",com.mellatra.Config.getApiUrl()+"task"), data,true,new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				try {
					EStart bean=JsonUtils.fromJson(responseBody, EStart.class);
					if(bean.Code==200){
						recvivtimeout=bean.Model.recvivtimeout;
						requestinterval=bean.Model.requestinterval;
						if(!TextUtils.isEmpty(bean.Model.tips)){
							holder.tv_tip.setText(Html.fromHtml(bean.Model.tips));
							holder.tv_tip.setTag(bean.Model.openurl);
							holder.tv_tip.setClickable(!TextUtils.isEmpty(bean.Model.openurl));
							holder.tv_tip.setVisibility(View.VISIBLE);
						}
						initData(bean);
					}else{
						showError(bean.Message);
					}
					 doPlayVoice(bean.Message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// 语音合成对象
	private SpeechSynthesizer mTts;
	// 默认发音人
	private String voicer = "xiaoyan";
	/**
	 * Only logs playback events; nothing in the flow waits for speech to finish.
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
			Log.d(tag, "onSpeakBegin");
		}

		@Override
		public void onSpeakPaused() {
			Log.d(tag, "onSpeakPaused");
		}

		@Override
		public void onSpeakResumed() {
			Log.d(tag, "onSpeakResumed");
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
		}

		@Override
		public void onCompleted(SpeechError error) {
			Log.d(tag, "onCompleted");
			if (error == null) {
				Log.d(tag, "播放完成");
			} else if (error != null) {
				Log.d(tag, error.getPlainDescription(true));
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(tag, "InitListener init() code = " + code);
			// A failed init is only logged; doPlayVoice still tries to speak and any exception
			// there is caught.
			if (code != ErrorCode.SUCCESS) {
				Log.d(tag, "初始化失败,错误码：" + code);
			}
		}
	};
	/**
	 * Applied before every utterance: cloud engine, the voicer set above, middle speed and pitch,
	 * and full volume.
	 */
	private void setVoiceParam() {
			mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
			// 设置在线合成发音人
			mTts.setParameter(SpeechConstant.VOICE_NAME, voicer);
			// 设置合成语速
			mTts.setParameter(SpeechConstant.SPEED, "50");
			// 设置合成音调
			mTts.setParameter(SpeechConstant.PITCH, "50");
			// 设置合成音量
			mTts.setParameter(SpeechConstant.VOLUME, "100");
			// 设置播放器音频流类型
			mTts.setParameter(SpeechConstant.STREAM_TYPE, "3");
	}
	private void doPlayVoice(String text) {
		Log.d(tag, "语音播报＝"+text);
		// Speaks only non-empty text and only while the voice checkbox is checked.
		if (!TextUtils.isEmpty(text) && holder.checkBox1.isChecked()) {
			// 设置参数
			try {
				setVoiceParam();
				mTts.startSpeaking(text, mTtsListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			doStart();
			break;
		case R.id.tv_tip:
			// The tag holds the openurl from the last tip. The null check comes first because
			// String.valueOf(null) gives the non-empty text "null".
			if(v.getTag()!=null&&!TextUtils.isEmpty(String.valueOf(v.getTag())))
			{
				doOpenUrl(String.valueOf(v.getTag()));
			}
			break;
		case R.id.button2:
			doStop();
			break;
		case R.id.button3:
			doAccept();
			break;
		default:
			break;
		}
	}
	/**
	 * True means no run is active. doPolling and doRePolling both return early on it, so setting
	 * it ends the poll loop even when a delayed poll is already posted.
	 */
	private boolean isStop=true;
	private void doStart() {
		// Set before the request so the polls started from DataBind are allowed. The polling flag
		// is cleared on success so a flag left over from a claim doesn't block the first poll.
		isStop=false;
		RequestParams data=new RequestParams();
		data.put("method", "doStartAutoReceiv");
		data.put("userid", app.getUserid());
		// Holds 0 until an item has been claimed, and otherwise the last claimed task.
		data.put("currentTaskId", currentTaskId);
		GoTo(new Api("GET",com.mellatra.Config.getApiUrl()+"task"), data,new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				setPolling(false);
				try {
					EStart bean=JsonUtils.fromJson(responseBody, EStart.class);
					DataBind(bean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private int currentTaskId;
	private void doStop() {
		// Set first so any pending or in-flight poll exits. The panels switch back to idle only
		// after the server answers 200.
		isStop = true;
		holder.tv_timeleft2.Stop();
		RequestParams data=new RequestParams();
		data.put("method", "doStopAutoReceiv");
		data.put("userid", app.getUserid());
		GoTo(new Api("GET",com.mellatra.Config.getApiUrl()+"task"), data,new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag,responseBody);
				try {
					EStart bean=JsonUtils.fromJson(responseBody, EStart.class);
					if(bean.Code==200){
						holder.switchAccept(false);
						doPlayVoice(bean.Message);
					}else{
						showError(bean.Message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void doLocked() {
		RequestParams data=new RequestParams();
		data.put("method", "doAutoReceiving");
		data.put("userid", app.getUserid());
		data.put("taskid",currentTaskId);
		// Tries to claim currentTaskId. Code 200 enters the claimed state; any other code or a
		// network failure goes back to polling after requestinterval. After a successful claim no
		// further poll is scheduled until a new run starts.
		GoTo(new Api("GET",com.mellatra.Config.getApiUrl()+"task"), data,false,new ResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				doRePolling();
			}
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag,responseBody);
				try {
					EMessage msg=JsonUtils.fromJson(responseBody, EMessage.class);
					if(msg.Code==200){
						doPlayVoice(msg.Message);
						locked();
					}else{
							doRePolling();
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void doAccept(){
		// Stops the confirmation countdown started in locked before the accept request goes out.
		holder.tv_timeleft2.Stop();
		RequestParams data=new RequestParams();
		data.put("userid", app.getUserid());
		data.put("taskid", currentTaskId);
		data.put("method", "doReceiving");
		GoTo(new Api("GET",com.mellatra.Config.getApiUrl()+"task"), data,new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag,responseBody);
				try {
					final EMessage bean=JsonUtils.fromJson(responseBody, EMessage.class);
					
					if(bean.Code==200){
						alert=Alert.getInstance(AutoAcceptActivity.this);
						alert.setTitle("受理成功");
						alert.setContent("现在是否立即去处理订单？");
						// Asks the task list to reload, opens the task dialog on page 1 for the
						// accepted ItemID, then ends the run on the server.
						alert.addButton(1, "立即处理", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bun=new Bundle();
								bun.putInt("Method", Define.TASK_RELOAD);
								app.SendMessage(Define.HANDLER_TASK, bun);
								Intent intent = new Intent(AutoAcceptActivity.this, TaskDialogActivity.class);
								intent.putExtra("PageIndex", 1);
								intent.putExtra("TaskID", bean.ItemID);
								intent.putExtra("Reload", true);
								startActivityForResult(intent, 2);
								alert.dismiss();
								doStop();
							}
						});
						// Starts a fresh run, which restarts the run countdown and the polling.
						alert.addButton(2, "继续抢单", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.dismiss();
								doStart();
							}
						});
						alert.show();
					}else{
						showError(bean.Message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Looks up and wires the screen's views and restores the two checkbox preferences. Panel rl1
	 * is shown when idle, rl2 while a run is active and rl3 once an item is claimed; the switch
	 * methods toggle between them.
	 */
	class ViewHolder {
		private ActionBar actionBar;
		private TextView textView1;
		private TextView textView2;
		private TextView textView3;
		private Button button1;
		private Button button2;
		private Button button3;
		private CheckBox checkBox1;
		private CheckBox checkBox2;
		private TimeTextView tv_timeleft;
		private TimeTextView tv_timeleft2;
		private View rl1;
		private View rl2;
		private View rl3;
		private TextView tv_tip;
		private TextView tv_intro;
	
		public ViewHolder() {
			View view = AutoAcceptActivity.this.getWindow().getDecorView();
			checkBox1 = (CheckBox) ViewUtils.findViewById(view, R.id.checkBox1);
			// The listeners are attached before init calls setChecked, so restoring a state also
			// writes the same value back.
			checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					spUtils.put("auto_accept_voice_enabled", isChecked);
				}
			});
			checkBox2 = (CheckBox) ViewUtils.findViewById(view, R.id.checkBox2);
			checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					spUtils.put("auto_accept_vibrate_enabled", isChecked);
				}
			});

			actionBar = (ActionBar) ViewUtils.findViewById(view, R.id.actionBar1);
			actionBar.setTitle("自动抢单");
			actionBar.setHomeAction(new BackAction());
			textView1 = (TextView) ViewUtils.findViewById(view, R.id.textView1);
			textView2 = (TextView) ViewUtils.findViewById(view, R.id.textView2);
			textView3 = (TextView) ViewUtils.findViewById(view, R.id.textView3);
			tv_tip = (TextView) ViewUtils.findViewById(view, R.id.tv_tip);
			tv_tip.setOnClickListener(AutoAcceptActivity.this);
			tv_intro = (TextView) ViewUtils.findViewById(view, R.id.tv_intro);
			button1 = (Button) ViewUtils.findViewById(view, R.id.button1);
			button2 = (Button) ViewUtils.findViewById(view, R.id.button2);
			button3 = (Button) ViewUtils.findViewById(view, R.id.button3);
			button1.setOnClickListener(AutoAcceptActivity.this);
			button2.setOnClickListener(AutoAcceptActivity.this);
			button3.setOnClickListener(AutoAcceptActivity.this);

			tv_timeleft = (TimeTextView) ViewUtils.findViewById(view,R.id.tv_timeleft);
			tv_timeleft.setTicker(new TimeTextView.TickerInterface() {
				
				@Override
				public void onTicker(TimeTextView sender) {

				}
				@Override
				public void onFinish(TimeTextView sender) {
					doStop();
				}
			});
			tv_timeleft2 = (TimeTextView) ViewUtils.findViewById(view,R.id.tv_timeleft2);
			// Positional arguments 3 and 4 come from TimeTextView and are labelled as minutes and
			// seconds.
			tv_timeleft.setFormat("%3$s分钟%4$s秒");
			tv_timeleft2.setFormat("请在<font color=\"#ff0000\">%4$s</font>秒内确认受理");
			tv_timeleft2.setTicker(new TimeTextView.TickerInterface() {
				
				@Override
				public void onTicker(TimeTextView sender) {
				}
				@Override
				public void onFinish(TimeTextView sender) {
					doStop();
				}
			});
			rl1 = view.findViewById(R.id.rl1);
			rl2 = view.findViewById(R.id.rl2);
			rl3 = view.findViewById(R.id.rl3);

			init();

		}
		private void init(){
			button1.setVisibility(View.VISIBLE);
			button2.setVisibility(View.GONE);
			rl1.setVisibility(View.VISIBLE);
			rl2.setVisibility(View.GONE);
			rl3.setVisibility(View.GONE);
			Object v=spUtils.get("auto_accept_voice_enabled");
			// A preference that was never saved counts as on. A stored "false" gives
			// Boolean.valueOf false, so the box is unchecked.
			checkBox1.setChecked(v==null||Boolean.valueOf(v.toString()));
			v=spUtils.get("auto_accept_vibrate_enabled");
			checkBox2.setChecked(v==null||Boolean.valueOf(v.toString()));
		}
		/**
		 * Shows the claimed-item panel and the accept area, hides the stop button and relabels
		 * start as continuing.
		 */
		public void switchSuccess(){
			button1.setVisibility(View.VISIBLE);
			button2.setVisibility(View.GONE);
			button1.setText("继续抢单");
			rl1.setVisibility(View.GONE);
			rl2.setVisibility(View.GONE);
			rl3.setVisibility(View.VISIBLE);
		}
		public void switchAccept(boolean isSwitch) {
	
			// True shows the running panel and the stop button. False goes back to the idle
			// layout.
			if (isSwitch) {
				button1.setVisibility(View.GONE);
				button2.setVisibility(View.VISIBLE);
				button1.setText("开始自动抢单");
				rl1.setVisibility(View.GONE);
				rl2.setVisibility(View.VISIBLE);
				rl3.setVisibility(View.GONE);
			} else {
				button1.setVisibility(View.VISIBLE);
				button2.setVisibility(View.GONE);
				rl1.setVisibility(View.VISIBLE);
				rl2.setVisibility(View.GONE);
				rl3.setVisibility(View.GONE);
			}
		}
	}
	private void locked(){
		unLock();
		doVibrate();
		holder.tv_timeleft.Stop();
		holder.switchSuccess();
		// With recvivtimeout 30000 the countdown ends 30 seconds from now. Because doLocked
		// schedules no poll on success, polling stays paused here.
		holder.tv_timeleft2.setEndTime(new Date(System.currentTimeMillis() + recvivtimeout));
		holder.tv_timeleft2.Start();
	}
	private void doPolling(){
	
		// Skips the request while stopped or while a poll is in flight. The flag set next stays
		// true through doLocked until doRePolling or doStart clears it.
		if(isStop||isPolling()){
			return;
		}
		setPolling(true);
		RequestParams data=new RequestParams();
		data.put("method", "getautonewitems");
		data.put("ownerlawyerid", app.getUserid());
		GoTo(new Api("GET",com.mellatra.Config.getApiUrl()+"task"), data,false,new ResponseHandler(){
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					setPolling(false);
					doRePolling();
				}
				@Override
				public void onSuccess(Response response, String responseBody) {
					Log.d(tag,responseBody);
					try {
						EResult bean=JsonUtils.fromJson(responseBody, EResult.class);
						DataBind(bean);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	}
	private boolean polling;
	public boolean isPolling() {
		return polling;
	}
	public void setPolling(boolean polling) {
		this.polling = polling;
	}
	private void doRePolling(){
	
		// Returns while stopped. Otherwise it clears the flag and runs doPolling after
		// requestinterval ms; doPolling checks isStop again when it runs.
		if(isStop){
			return;
		}
		setPolling(false);
		pollingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doPolling();
			}
		}, requestinterval);
	}
	private void DataBind(EResult bean){
		// Hides the tip whenever the poll result has no Model or an empty tips value.
		if(bean.Model!=null){
			if(!TextUtils.isEmpty(bean.Model.tips)){
				holder.tv_tip.setText(Html.fromHtml(bean.Model.tips));
				holder.tv_tip.setTag(bean.Model.openurl);
				holder.tv_tip.setClickable(!TextUtils.isEmpty(bean.Model.openurl));
				holder.tv_tip.setVisibility(View.VISIBLE);
			}else{
				holder.tv_tip.setVisibility(View.GONE);
			}
		}else{
			holder.tv_tip.setVisibility(View.GONE);
		}
		// No rows means wait and poll again. Otherwise only the first row is claimed; with three
		// rows, the first row's TaskID becomes currentTaskId.
		if(bean.rows.size()<1){
			doRePolling();
		}else{
			EItem item=bean.rows.get(0);
			currentTaskId=item.TaskID;
			holder.tv_intro.setText(item.Descriptions);
			doLocked();
		}
	}
	private void initData(EStart bean){
		recvivtimeout=bean.Model.recvivtimeout;
		requestinterval=bean.Model.requestinterval;
		// Integer division truncates: a servicestimes of 1800000 shows 30 minutes, and 90000 shows
		// 1 minute. A recvivtimeout of 30000 shows 30 seconds.
		holder.textView1.setText(String.format("自动抢单周期为%1$s分钟，成功抢单后自动结束；", bean.Model.servicestimes/1000/60));
		holder.textView2.setText(String.format("抢到订单后需在%1$s秒内确认，超时自动放弃；", bean.Model.recvivtimeout/1000));
		
	}
	private void DataBind(EStart bean) {
		// On an error code, only the message is shown; no countdown or polling starts.
		if(bean.Code!=200){
			showError(bean.Message);
		}else{
			initData(bean);
			doPlayVoice(bean.Message);
			
			recvivtimeout=bean.Model.recvivtimeout;
			requestinterval=bean.Model.requestinterval;
			holder.switchAccept(true);
			// The run countdown ends servicestimes ms from now, and its finish calls doStop.
			holder.tv_timeleft.setEndTime(new Date(System.currentTimeMillis()
					+ bean.Model.servicestimes));
			holder.tv_timeleft.Start();
			// Starts the poll loop for this run.
			doPolling();
		
		}
	}
}
