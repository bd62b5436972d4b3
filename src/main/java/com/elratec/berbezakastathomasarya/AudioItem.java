package com.elratec.berbezakastathomasarya;

/**
 * One track of a playlist: its title and address, and the description and track type that
 * expanding a playlist gives it.
 */
public class AudioItem
{
    public final String url;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String url, String title, String description, String trackType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
