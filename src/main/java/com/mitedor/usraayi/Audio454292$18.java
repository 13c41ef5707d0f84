package com.mitedor.usraayi;

final class Audio454292$18 implements Runnable {
    final Audio454292 audio;
    final AudioItem item;

    Audio454292$18(Audio454292 audio, AudioItem item1) {
        super();
        this.audio = audio;
        this.item = item1;
    }

    /**
     * This path has no track info, so it fills the same fields as the listener but leaves artist,
     * album, year and shoutcast blank.
     */
    public final void run() {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.pendingTrackInfoItem = null;
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
