package com.mivorio.dev452380.app474854;

final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
	final AudioItem item;
    final Audio64718 activity;

	TrackInfoResultListener(Audio64718 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio64718.handleShoutcastInfo(activity, item, info);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the uri on the activity; other codes are ignored.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = uri;
		}
	}
}
