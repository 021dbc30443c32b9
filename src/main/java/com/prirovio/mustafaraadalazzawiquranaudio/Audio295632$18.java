package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Fallback that opens the same dialog as the track-info callback with only the item's title and
 * description. Here access$5500 runs before the fields are filled, not after the flag is set.
 */
final class Audio295632$18 implements Runnable {
   Audio295632$18(Audio295632 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio295632.access$5300(this.owner);
      Audio295632.access$5500(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio295632.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio295632 owner;
   final AudioItem item;
}
