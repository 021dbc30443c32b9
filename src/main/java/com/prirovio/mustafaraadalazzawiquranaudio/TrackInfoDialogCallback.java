/*
 * Hands a finished tag read to the Audio295632 screen. It writes the result into the owner's
 * track-info fields and drops the owner's task and pending-item references. It shows the dialog
 * last, once every field is set. TrackInfoFallback reuses this class with a null result.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Closes dialog 3, fills the owner's track-info fields from the result and opens dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
   TrackInfoDialogCallback(Audio295632 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfoReady(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      // The title and description come from the item, not from the tags, so they are set even for
      // a null result.
      this.owner.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with empty artist, album and year.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Always cleared here, whatever the result holds.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingTrackInfoItem = null;
      this.owner.showDialog(2);
   }

   final Audio295632 owner;
   final AudioItem item;
}
