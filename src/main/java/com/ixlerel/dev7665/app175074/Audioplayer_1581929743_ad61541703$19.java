package com.ixlerel.dev7665.app175074;

import android.widget.Toast;

final class Audioplayer_1581929743_ad61541703$19 implements Runnable {

    final Audioplayer_1581929743_ad61541703 outer;

    Audioplayer_1581929743_ad61541703$19(Audioplayer_1581929743_ad61541703 audioplayer_1581929743_ad) {
        outer = audioplayer_1581929743_ad;

    }

    @Override
    public final void run() {
        // Closes the progress dialog and tells the user the track info could not be fetched,
        // without opening the info dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
