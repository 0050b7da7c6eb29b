// Stand-in for the iFlytek speech synthesizer: there is no speech device, so speaking begins and completes at once;
// the last text spoken is kept.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechSynthesizer {
	private static SpeechSynthesizer instance;
	private String lastText;

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		instance = new SpeechSynthesizer();
		if (listener != null)
			listener.onInit(ErrorCode.SUCCESS);
		return instance;
	}

	public static SpeechSynthesizer getSynthesizer() {
		return instance;
	}

	/** Voice, speed, pitch, volume and stream only matter to a speech device. */
	public boolean setParameter(String key, String value) {
		return true;
	}

	public int startSpeaking(String text, SynthesizerListener listener) {
		lastText = text;
		listener.onSpeakBegin();
		listener.onSpeakProgress(100, 0, text.length());
		listener.onCompleted(null);
		return ErrorCode.SUCCESS;
	}

	/** Speaking completes at once, so there is nothing left to stop or release. */
	public void stopSpeaking() {
	}

	public boolean destroy() {
		return true;
	}

	public String getLastText() {
		return lastText;
	}
}
