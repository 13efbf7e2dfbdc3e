/*
 * Shows dialog 2 for one item when no track info is available, taking the title and file name from
 * the item and leaving every other field blank.
 */
package com.ZennoNix;

// Anonymous no track info Runnable
final class Audio487400$18 implements Runnable {
    final Audio487400 this$0;
    final AudioItem val$item;

    Audio487400$18(Audio487400 audio487400, AudioItem audioitem) {
        this$0 = audio487400;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio487400.access$5300(this$0);
        // Here access$5500 runs before the fields are filled, while the listener path runs it
        // after access$5100.
        Audio487400.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoFileName = val$item.fileName;
        Audio487400.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
