package com.ixlerel.dev7665.app175074;

final class Audioplayer_1581929743_ad61541703$17 implements TrackDetailsListener {

    final Audioplayer_1581929743_ad61541703 outer;
    final AudioItem item;

    Audioplayer_1581929743_ad61541703$17(Audioplayer_1581929743_ad61541703 audioplayer_1581929743_ad, AudioItem audioitem) {
        outer = audioplayer_1581929743_ad;
        item = audioitem;

    }

    @Override
    public final void onTrackDetails(TrackDetails form) {
        // The progress dialog (id 3) is removed before the info dialog (id 2) is shown. A null
        // result still opens the dialog, with the artist, album and year left blank.
        outer.removeDialog(3);
        Audioplayer_1581929743_ad61541703.access$5300(outer);
        outer.infoTitle = item.title;
        if (form != null)
        {
            outer.infoArtist = form.artist;
            outer.infoAlbum = form.album;
            outer.infoYear = form.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoNote = "";
        outer.infoDescription = item.description;
        Audioplayer_1581929743_ad61541703.access$5100(outer);
        // The ready flag is set before the dialog is shown so the dialog is built from the fields
        // filled in above.
        outer.trackInfoReady = true;
        Audioplayer_1581929743_ad61541703.access$5500(outer);
        outer.showDialog(2);
    }
}
