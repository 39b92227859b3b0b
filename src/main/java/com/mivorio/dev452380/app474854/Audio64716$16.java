package com.mivorio.dev452380.app474854;

final class Audio64716$16 implements RemoteInfoTask.ResultListener {

    final Audio64716 outer;
    final AudioItem item;


    Audio64716$16(Audio64716 audio64716, AudioItem item) {
        this.outer = audio64716;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        outer.showShoutcastInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message. Other failures are dropped.
        if (i == -3 || i == -1)
        {
            outer.infoErrorMessage = s;
        }
    }
}
