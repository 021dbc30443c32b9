package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Fallback that opens the same dialog as the track-info callback with only the item's title and
 * description. Here the pending item is cleared before the fields are filled, not after the flag
 * is set.
 */
final class TrackInfoFallback implements Runnable {
   TrackInfoFallback(Audio295632 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingTrackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio295632 owner;
   final AudioItem item;
}
