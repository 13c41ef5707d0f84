/*
 * Passes page-fetch results for one item to Audio454292: a fetched ShoutcastInfo goes to
 * showTrackInfo, and a failure with code -3 or -1 stores its text in lastBadHtml; other codes are
 * ignored.
 */
package com.mitedor.usraayi;

final class Audio454292_StatusPageListener implements PageFetcher.Listener {
    final Audio454292 audio;
    final AudioItem item;

    Audio454292_StatusPageListener(Audio454292 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String s, int i) {
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
