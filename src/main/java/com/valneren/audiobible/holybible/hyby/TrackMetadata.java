package com.valneren.audiobible.holybible.hyby;

/**
 * A live stream's status, as its server's status page gives it: online or not, the listener
 * figures, the bitrate and the song now on air.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 when the stream is on air, 0 when not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The metadata of a track that has none; compared by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads a status page whose body is "current,status,peak,max,unique,bitrate,song title";
     * returns null when the page is not one.
     */
    static TrackMetadata parse(String page) {
        String body = page.replaceAll("(?s).*<body>(.*)</body>.*", "$1").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Never null; "" when the stream names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
