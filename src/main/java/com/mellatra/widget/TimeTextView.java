package com.mellatra.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

/**
 * Counts down to an end time (setEndTime, or setTimes with the {day, hour, minute, second} left,
 * as utils.TimeHelper.getCountdown gives), once a second after Start. The text is the format (HTML)
 * filled with %1$s day, %2$s hour, %3$s minute, %4$s second and %5$s the whole time left; the
 * ticker hears every tick and the end.
 */
public class TimeTextView extends TextView implements Runnable {
	private long endTime;
	private String format = "%5$s";
	private boolean running;
	private TickerInterface ticker;

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEndTime(Date date) {
		endTime = date.getTime();
	}

	public void setTimes(long[] times) {
		endTime = System.currentTimeMillis()
				+ (((times[0] * 24 + times[1]) * 60 + times[2]) * 60 + times[3]) * 1000;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setTicker(TickerInterface ticker) {
		this.ticker = ticker;
	}

	public void Start() {
		Stop();
		running = true;
		run();
	}

	public void Stop() {
		running = false;
		removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!running)
			return;
		long left = Math.max(0, (endTime - System.currentTimeMillis() + 999) / 1000);
		long day = left / 86400, hour = left / 3600 % 24, minute = left / 60 % 60, second = left % 60;
		String all = (day > 0 ? day + "天" : "") + String.format("%02d:%02d:%02d", hour, minute, second);
		setText(Html.fromHtml(String.format(format, day, hour, minute, second, all)));
		if (left == 0) {
			running = false;
			if (ticker != null)
				ticker.onFinish(this);
			return;
		}
		if (ticker != null)
			ticker.onTicker(this);
		postDelayed(this, 1000);
	}

	public interface TickerInterface {
		void onTicker(TimeTextView sender);

		void onFinish(TimeTextView sender);
	}
}
