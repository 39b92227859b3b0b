package com.mivorio.dev452380.app474854;

final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
	final AudioItem item;
    final Audio64718 activity;

	TrackInfoResultListener(Audio64718 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		Audio64718.handleShoutcastInfo(activity, item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message on the activity; other codes are ignored.
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
		}
	}
}
