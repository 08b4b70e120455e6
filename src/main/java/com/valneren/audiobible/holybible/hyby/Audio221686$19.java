/*
 * Closes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package com.valneren.audiobible.holybible.hyby;

import android.widget.Toast;

// Referenced classes of package com.valneren.audiobible.holybible.hyby:
//            Audio221686

final class Audio221686$19
    implements Runnable
{
  Audio221686$19( Audio221686 audio221686 ) {
    this.outer = audio221686;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog( 3 );
    Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }

  final Audio221686 outer;
}
