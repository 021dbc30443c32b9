package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Passes loaded metadata to the owner together with the item this listener was created for.
 */
final class StreamMetadataListener implements MetadataFetchTask.PlaylistListener {
   StreamMetadataListener(Audio295632 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onPlaylistLoaded(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onPlaylistError(String html, int code) {
      // Only codes -3 and -1 keep the returned page text on the owner; other errors are dropped.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }

   final Audio295632 owner;
   final AudioItem item;
}
