// Stand-in for the Mi Push SDK's pushed message: its content, and whether it came from a tapped notification.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
	private final String content;
	private final boolean notified;

	public MiPushMessage(String content, boolean notified) {
		this.content = content;
		this.notified = notified;
	}

	public String getContent() {
		return content;
	}

	public boolean isNotified() {
		return notified;
	}

	@Override
	public String toString() {
		return "MiPushMessage{content=" + content + ", notified=" + notified + "}";
	}
}
