/*
 * Runnable for an Audio295632 owner: it removes the owner's dialog with id 3 and shows a long
 * toast that track info could not be loaded.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.widget.Toast;

final class StreamMetadataErrorToast implements Runnable {
   StreamMetadataErrorToast(Audio295632 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio295632 owner;
}
