package com.ixlerel.dev7665.app175074;

final class Audioplayer_1581929743_ad61541703$16 implements TrackInfoFetcher.Listener {

    final Audioplayer_1581929743_ad61541703 outer;
    final AudioItem item;

    Audioplayer_1581929743_ad61541703$16(Audioplayer_1581929743_ad61541703 audioplayer_1581929743_ad, AudioItem audioitem) {
        outer = audioplayer_1581929743_ad;
        item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Track info is passed on to the outer player together with the item it was requested for.
        Audioplayer_1581929743_ad61541703.access$3300(outer, item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3)
        {
            outer.trackInfoMessage = s;
            return;
        }
        if (i == -1)
        {
            outer.trackInfoMessage = s;
            return;
        } else
        {
            return;
        }
    }
}
