package com.quarirex.quranmp3offline;

/**
 * Forwards playback stats to the outer activity and records the resolved stream path.
 */
final class Audio90181$16 implements TrackInfoTask.Listener {
    final Audio90181 outer;
    final AudioItem item;

    Audio90181$16(Audio90181 audio90181, AudioItem audioitem)
    {
        outer = audio90181;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(PlaybackResult liststats)
    {
        outer.showTrackInfo(item, liststats);
    }

    public final void onPathResult(String path, int statuscode)
    {
        // Only codes -1 and -3 store the path; any other code leaves streamPath unchanged.
        switch (statuscode) {
        default:
            break;

        case -3: 
        case -1:
            outer.streamPath = path;
            break;
        }
    }
    
}
