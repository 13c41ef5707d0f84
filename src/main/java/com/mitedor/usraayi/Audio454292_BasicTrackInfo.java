/*
 * Shows track info for an item using only the item's own title and description: run removes dialog
 * 3, clears the current task and pending item, blanks the artist, album, year and shoutcast text,
 * scrolls to the top and shows dialog 2.
 */
package com.mitedor.usraayi;

final class Audio454292_BasicTrackInfo implements Runnable {
    final Audio454292 audio;
    final AudioItem item;

    Audio454292_BasicTrackInfo(Audio454292 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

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
