package com.elratec.berbezakastathomasarya;

import android.net.Uri;
import android.util.LruCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Maps track URIs to their CacheItems. It holds at most the number of items given to it: past
 * that the least recently used item goes, its downloaded file is deleted and deleteListener is
 * told. Each status change is told to statusListener. It is read from and written to a stream as
 * JSON, least recently used item first.
 */
public class AudioCacheMap
{
    /** Added to a track's path while its download is unfinished. */
    static final String PARTIAL_SUFFIX = ".part";

    public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean result);
    }

    public CacheStatusListener.StatusCallback statusListener;
    public DeleteListener deleteListener;

    private final LruCache<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        this.items = new LruCache<String, CacheItem>(size)
        {
            @Override
            protected void entryRemoved(boolean evicted, String key, CacheItem oldValue, CacheItem newValue)
            {
                if (evicted && oldValue.downloaded && oldValue.filePath.length() > 0)
                {
                    boolean result = new File(oldValue.filePath).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                    {
                        listener.onDeleted(key, oldValue.filePath, result);
                    }
                }
            }
        };
    }

    public boolean contains(String key)
    {
        return key != null && this.items.get(key) != null;
    }

    /** Returns a default item for a key that the map does not hold. */
    public CacheItem get(String key)
    {
        CacheItem item = key == null ? null : this.items.get(key);
        return item != null ? item : CacheItem.createDefault();
    }

    public CacheItem.Status getStatus(String key)
    {
        return get(key).status;
    }

    public boolean isDownloaded(String key)
    {
        return get(key).downloaded;
    }

    public String getFilePath(String key)
    {
        return get(key).filePath;
    }

    /** The path the track's file has while its download is unfinished, "" without a path. */
    public String getPartialPath(String key)
    {
        String path = getFilePath(key);
        return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
    }

    public void update(String key, CacheItem.Status status)
    {
        setStatus(key, itemFor(key), status);
    }

    public void update(String key, boolean downloaded)
    {
        itemFor(key).downloaded = downloaded;
    }

    public void update(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    public void update(String key, int size, CacheItem.Status status)
    {
        CacheItem item = itemFor(key);
        item.size = size;
        setStatus(key, item, status);
    }

    public void update(String key, String path)
    {
        itemFor(key).filePath = path;
    }

    /** Adds the other map's items, which replace items of the same key. */
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.snapshot().entrySet())
        {
            this.items.put(entry.getKey(), entry.getValue());
        }
    }

    /** A folder in the app's own cache directory, which Android sets as java.io.tmpdir. */
    public String getCacheDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "AudioCache").getAbsolutePath();
    }

    /** A path in the cache directory named after the URI, keeping its file extension. */
    public String generateLocalPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot) : "";
        String id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), id + extension).getAbsolutePath();
    }

    public void write(OutputStream out) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : this.items.snapshot().entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress)
                        .put("size", item.size)
                        .put("path", item.filePath));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    public void read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, count);
        }
        try
        {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.downloaded = json.getBoolean("downloaded");
                item.progress = json.getInt("progress");
                item.size = json.getInt("size");
                item.filePath = json.getString("path");
                this.items.put(json.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }

    private synchronized CacheItem itemFor(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null)
        {
            item = CacheItem.createDefault();
            this.items.put(key, item);
        }
        return item;
    }

    private void setStatus(String key, CacheItem item, CacheItem.Status status)
    {
        if (item.status != status)
        {
            item.status = status;
            CacheStatusListener.StatusCallback listener = this.statusListener;
            if (listener != null)
            {
                listener.notifyStatusChanged(key, status);
            }
        }
    }
}
