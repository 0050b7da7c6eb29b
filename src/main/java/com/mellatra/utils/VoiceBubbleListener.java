/*
 * Callbacks for each stage of audio playback, each receiving the view involved.
 */
package com.mellatra.utils;

import android.view.View;

public interface VoiceBubbleListener {
	
	//播放开始
	void playStart(View view);
	
	//播放暂停或者停止
	void playStoped(View view);
	
	//播放完成
	void playCompletion(View view);
	
	//播放失败
	void playFail(View view);
	
	//准备播放音频文件
	void playDownload(View view);
}
