package com.elratec.berbezakastathomasarya;

/**
 * One track in an AudioCacheMap: its status, whether its file is downloaded, the download's
 * progress and size, and the local path of its file.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;
    public boolean downloaded;
    public int progress;
    public int size;
    public String filePath = "";

    public static CacheItem createDefault()
    {
        return new CacheItem();
    }
}
