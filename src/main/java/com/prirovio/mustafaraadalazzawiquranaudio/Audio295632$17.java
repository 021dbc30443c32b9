package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Closes dialog 3, fills the owner's track-info fields from the result and opens dialog 2.
 */
final class Audio295632$17 implements TrackInfoCallback {
   Audio295632$17(Audio295632 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfoReady(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio295632.access$5300(this.owner);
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
      Audio295632.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      Audio295632.access$5500(this.owner);
      this.owner.showDialog(2);
   }

   final Audio295632 owner;
   final AudioItem item;
}
