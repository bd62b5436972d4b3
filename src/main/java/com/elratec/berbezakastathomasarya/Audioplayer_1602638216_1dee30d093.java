/*
 * Shows the playlist's track titles in a one-column list and shows a track's tags when the track
 * is tapped. onCreate registers playlistReceiver for the manager's LOADED, NOT_LOADED and EXPANDED
 * broadcasts before it starts the load, so the first answer cannot arrive unheard. NOT_FOUND leads
 * to expandFirstPlaylist, whose later EXPANDED broadcast is shown like a LOADED one. A tap opens
 * dialog 3 and runs the lookup on its own thread. The static helpers take the activity as an
 * argument, so callback objects can fill the info fields, rebuild infoText and drop dialog 2
 * before it is shown again.
 */
package com.elratec.berbezakastathomasarya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. It lists the tracks of its playlist, which its PlaylistManager loads from the
 * playlist file or, on the first start, expands from the app's string arrays and saves to that
 * file. A tap on a track looks up the track's tags and shows them in an info dialog (dialog 2),
 * with a progress dialog (dialog 3) while the lookup runs.
 */
public class Audioplayer_1602638216_1dee30d093 extends Activity
{
    /**
     * Used both to load the playlist and, after the first expansion, to save it.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The id the playlist built on the first start gets.
     */
    private static final String FIRST_PLAYLIST_ID = "first";

    /**
     * Package-visible so that helpers outside the activity can fill them; infoTitle becomes the
     * title of dialog 2, and buildInfoText turns the other five into its text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean showingInfoDialog;
    String lookupErrorMessage;
    /** The text of dialog 2, made from the info fields. */
    private String infoText;

    /**
     * Backs TrackAdapter; showPlaylist replaces its contents from receiver callbacks, which
     * LocalBroadcastManager runs on the main thread.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private RecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only a NOT_FOUND status starts an expansion; any other NOT_LOADED status leaves the
            // list as it is, which is empty on a first start.
            if (Audioplayer_1602638216_1dee30d093_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                if (PlaylistStatus.NOT_FOUND.name().equals(
                        intent.getStringExtra(Audioplayer_1602638216_1dee30d093_PlaylistManager.EXTRA_STATUS)))
                {
                    expandFirstPlaylist();
                }
                return;
            }
            // LOADED and EXPANDED both end here, and the tracks come from the manager's current
            // playlist, not from the intent.
            showPlaylist(Audioplayer_1602638216_1dee30d093_PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        // One column, so each row holds one track title.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        IntentFilter filter = new IntentFilter(Audioplayer_1602638216_1dee30d093_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602638216_1dee30d093_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602638216_1dee30d093_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An intent that carries a category matches only a filter that lists it, so this admits
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts below, so its result reaches this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1602638216_1dee30d093_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Sets the first playlist and asks for it to be expanded from the string arrays and saved. */
    private void expandFirstPlaylist()
    {
        // The first playlist is made current before the expand request is started.
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(
                new Playlist(FIRST_PLAYLIST_ID, getString(R.string.playlist_title)));
        Intent expand = new Intent(Audioplayer_1602638216_1dee30d093_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1602638216_1dee30d093_PlaylistManager.class);
        // The four arrays go to the manager as resource ids, not as values.
        expand.putExtra(Audioplayer_1602638216_1dee30d093_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_1602638216_1dee30d093_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1602638216_1dee30d093_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1602638216_1dee30d093_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(Audioplayer_1602638216_1dee30d093_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving to PLAYLIST_FILENAME means a later start finds the file and does not get
        // NOT_FOUND, so the expansion runs only once.
        expand.putExtra(Audioplayer_1602638216_1dee30d093_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist)
    {
        // A null playlist leaves the list empty instead of keeping old tracks.
        tracks.clear();
        if (playlist != null)
        {
            tracks.addAll(playlist.tracks);
        }
        // The whole list is redrawn, since every track may have changed.
        trackList.getAdapter().notifyDataSetChanged();
    }

    /** Shows dialog 3 and looks up the track's tags on a worker thread. */
    private void showTrackInfo(final AudioItem item)
    {
        // The progress dialog shows before the thread starts, so it is up for the whole lookup.
        showDialog(3);
        // Built on the UI thread and handed to the lookup running on the worker thread.
        final ItemLoadCallback callback = new ItemLoadCallback(this, item);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A false return means no result came; the error is shown through runOnUiThread,
                // since dialogs may only be touched on the main thread.
                if (!new TrackInfoLookup(item.url).lookup(callback))
                {
                    runOnUiThread(new InfoErrorRunnable(Audioplayer_1602638216_1dee30d093.this));
                }
            }
        }, "TrackInfoLookup").start();
    }

    /** Shows the looked-up info of the item on the UI thread: the tags found, or none. */
    static void showLookupResult(Audioplayer_1602638216_1dee30d093 audioplayer, AudioItem item, final LookupResult result)
    {
        // With tags the listener gets them on the UI thread; without them ItemInfoRunnable runs
        // there instead.
        if (result.trackInfo != null)
        {
            final InfoListener listener = new ItemInfoCallback(audioplayer, item);
            audioplayer.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onInfo(result.trackInfo);
                }
            });
        }
        else
        {
            audioplayer.runOnUiThread(new ItemInfoRunnable(audioplayer, item));
        }
    }

    /** Drops the info dialog of an earlier track, so that dialog 2 is built from the new fields. */
    static void removeInfoDialog(Audioplayer_1602638216_1dee30d093 audioplayer)
    {
        // Removing the managed dialog makes the next showDialog(2) call onCreateDialog again;
        // otherwise the old track's title and text would show.
        audioplayer.removeDialog(2);
    }

    /** Makes the text of dialog 2 from the info fields that are filled. */
    static void buildInfoText(Audioplayer_1602638216_1dee30d093 audioplayer)
    {
        // For artist "A", an empty album and genre "G", the text becomes the artist line, a
        // newline, then the genre line; empty fields leave no blank line.
        StringBuilder text = new StringBuilder();
        audioplayer.appendInfo(text, R.string.info_artist, audioplayer.infoArtist);
        audioplayer.appendInfo(text, R.string.info_album, audioplayer.infoAlbum);
        audioplayer.appendInfo(text, R.string.info_genre, audioplayer.infoGenre);
        audioplayer.appendInfo(text, R.string.info_comment, audioplayer.infoComment);
        audioplayer.appendInfo(text, R.string.info_url, audioplayer.infoUrl);
        // Kept for onCreateDialog, which reads it when dialog 2 is built.
        audioplayer.infoText = text.toString();
    }

    /** The lookup gave a result, so no error message stands. */
    static void clearLookupError(Audioplayer_1602638216_1dee30d093 audioplayer)
    {
        audioplayer.lookupErrorMessage = null;
    }

    private void appendInfo(StringBuilder text, int format, String value)
    {
        // Null and empty values are skipped, so a field without a value adds nothing.
        if (value != null && value.length() > 0)
        {
            // A newline goes only between entries, never before the first one.
            if (text.length() > 0)
            {
                text.append('\n');
            }
            // The value is the format argument of the string resource.
            text.append(getString(format, value));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Built from the info fields as they are at the moment the dialog is first shown after
        // removeInfoDialog.
        if (id == 2)
        {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3)
        {
            // Indeterminate, because the lookup reports no progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        // Any other id gets the platform's default handling.
        return super.onCreateDialog(id);
    }

    /** Shows each track's title; a tap asks for its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TextView title = new TextView(parent.getContext());
            // 16 dp in pixels: at a density of 2.0 that is 32 px of padding on each side.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            title.setPadding(padding, padding, padding, padding);
            // The anonymous subclass exists because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(title) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Positions index the tracks list, which getItemCount sizes.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Set again on each bind, because a recycled holder may now show another track.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
