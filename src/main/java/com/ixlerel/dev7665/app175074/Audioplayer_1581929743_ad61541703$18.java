package com.ixlerel.dev7665.app175074;

final class Audioplayer_1581929743_ad61541703$18 implements Runnable {

    final Audioplayer_1581929743_ad61541703 outer;
    final AudioItem item;

    Audioplayer_1581929743_ad61541703$18(Audioplayer_1581929743_ad61541703 audioplayer_1581929743_ad, AudioItem audioitem) {
        outer = audioplayer_1581929743_ad;
        item = audioitem;

    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1581929743_ad61541703.access$5300(outer);
        Audioplayer_1581929743_ad61541703.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoNote = "";
        outer.infoDescription = item.description;
        Audioplayer_1581929743_ad61541703.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
