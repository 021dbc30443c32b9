/*
 * A Runnable that shows the track-info dialog without reading any tags. It passes null to a fresh
 * TrackInfoDialogCallback for the same owner and item.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Fallback that opens the same dialog as the track-info callback with only the item's title and
 * description, as the callback does for a file without tags.
 */
final class TrackInfoFallback implements Runnable {
   TrackInfoFallback(Audio295632 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      new TrackInfoDialogCallback(this.owner, this.item).onTrackInfoReady(null);
   }

   final Audio295632 owner;
   final AudioItem item;
}
