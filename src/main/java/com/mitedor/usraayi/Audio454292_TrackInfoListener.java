/*
 * Fills the Audio454292 info fields from a TrackInfo result and the item's title and description,
 * then removes dialog 3 and shows dialog 2. The shoutcast text is always blanked and scrolling
 * reset to the top.
 */
package com.mitedor.usraayi;

final class Audio454292_TrackInfoListener implements TrackInfoListener {
    final Audio454292 audio;
    final AudioItem item;

    Audio454292_TrackInfoListener(Audio454292 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.infoTitle = item.title;
        // A null result leaves artist, album and year empty instead of null.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
