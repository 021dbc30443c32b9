/*
 * Result callback for one stream metadata fetch, bound to an Audio295632 owner and one item. A
 * successful fetch goes to owner.showTrackInfo; two error codes are recorded in
 * owner.lastBadMetadataUrl.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Passes loaded metadata to the owner together with the item this listener was created for.
 */
final class StreamMetadataListener implements MetadataFetchTask.ResultListener {
   StreamMetadataListener(Audio295632 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      // Pairs the metadata with the item captured at construction, not with one looked up at
      // callback time.
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onMetadataError(String url, int code) {
      // Only these two codes keep the stream's address on the owner; other errors are dropped.
      if(code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_NOT_FETCHED) {
         this.owner.lastBadMetadataUrl = url;
      }

   }

   final Audio295632 owner;
   final AudioItem item;
}
