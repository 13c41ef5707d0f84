package com.mitedor.usraayi;

final class Audio454292$16 implements PageFetcher.Listener {
    final Audio454292 audio;
    final AudioItem item;

    Audio454292$16(Audio454292 audio, AudioItem item1) {
        super();
        this.audio = audio;
        this.item = item1;
    }

    @Override
    public final void onFetched(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String s, int i) {
        // Only error codes -3 and -1 keep the failed text in lastBadHtml; any other code is
        // dropped without a trace.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
