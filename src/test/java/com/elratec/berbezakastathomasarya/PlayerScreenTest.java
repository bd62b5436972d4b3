/*
 * Robolectric tests of the player screen backed by the
 * Audioplayer_1602638216_1dee30d093_PlaylistManager service. A first start needs two manager runs:
 * the first leaves the status NOT_FOUND and the second SAVED, after which the list shows three
 * tracks. A later start with the in-memory playlist cleared needs one run and ends FRESH. Clicking
 * a track shows a progress dialog, then either an info dialog (id 2) built from the
 * MediaMetadataRetriever tags registered for that track's URL, or a toast when the lookup throws.
 * Host.reset runs before each test, and the shadow retriever's metadata is registered per URL
 * inside a test.
 */
package com.elratec.berbezakastathomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    /**
     * Manager class whose pending requests Host.run executes; the tests pair its runs with the
     * status each one should leave behind.
     */
    private static final Class<Audioplayer_1602638216_1dee30d093_PlaylistManager> MANAGER =
            Audioplayer_1602638216_1dee30d093_PlaylistManager.class;
    /**
     * These URLs are the addresses of the first and second list items, and tags and exceptions are
     * registered against them.
     */
    private static final String MORNING = "https://example.com/audio/morning.mp3";
    private static final String RIVER = "https://example.com/audio/river.mp3";

    @Before
    public void setUp() throws Exception
    {
        // Every test begins from the state Host.reset establishes, since the tests share the
        // static playlist and status.
        Host.reset();
    }

    private static RecyclerView trackList(Audioplayer_1602638216_1dee30d093 screen)
    {
        // Takes the first child of the content frame, so the screen must set the RecyclerView
        // directly as its content view, or this cast fails.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the screen and runs the manager requests it makes until its list shows. */
    private static Audioplayer_1602638216_1dee30d093 firstStart()
    {
        // setup() drives the activity through create, start and resume before any manager request
        // has run.
        Audioplayer_1602638216_1dee30d093 screen = Robolectric.buildActivity(Audioplayer_1602638216_1dee30d093.class).setup().get();
        Host.run(MANAGER);
        Host.run(MANAGER);
        return screen;
    }

    private static Dialog clickTrack(Audioplayer_1602638216_1dee30d093 screen, int position)
    {
        // The child view at this position must already be laid out, and the progress dialog must
        // be the immediate result of the click.
        trackList(screen).getChildAt(position).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        return progress;
    }

    private static void addTag(String url, int key, String value)
    {
        // The DataSource uses the URL with an empty header map, which must match the source the
        // screen hands to the retriever for the lookup to hit.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), key, value);
    }

    private static String message(Dialog dialog)
    {
        // Casting fails if the info path ever produces a dialog that is not an AlertDialog.
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /**
     * The w640dp width qualifier is the case in which the grid is expected to use two spans.
     */
    @Test
    @Config(qualifiers = "w640dp")
    public void firstStartExpandsTheBundledPlaylistAndTheNextLoadsIt()
    {
        ActivityController<Audioplayer_1602638216_1dee30d093> first =
                Robolectric.buildActivity(Audioplayer_1602638216_1dee30d093.class).setup();
        Host.run(MANAGER);
        // After the first run no saved playlist exists yet, so the status is NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1602638216_1dee30d093_PlaylistManager.readStatus(Host.app()));
        Host.run(MANAGER);
        // The second run stores the expanded bundled playlist, so the status becomes SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1602638216_1dee30d093_PlaylistManager.readStatus(Host.app()));

        RecyclerView list = trackList(first.get());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Evening", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Detaching and reattaching the list checks that the span count of 2 survives a fresh
        // attach.
        ViewGroup content = (ViewGroup) list.getParent();
        content.removeView(list);
        content.addView(list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        first.destroy();

        // Clearing the current playlist forces the second screen to load it from the saved file
        // rather than reuse the one in memory.
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602638216_1dee30d093 second = Robolectric.buildActivity(Audioplayer_1602638216_1dee30d093.class).setup().get();
        Host.run(MANAGER);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602638216_1dee30d093_PlaylistManager.readStatus(Host.app()));
        // After that single run no further service start is queued, so the second start asks for
        // no expansion.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals("River", ((TextView) trackList(second).getChildAt(1)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheTagsOfEachTrack() throws Exception
    {
        Audioplayer_1602638216_1dee30d093 screen = firstStart();
        addTag(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Smith");
        addTag(MORNING, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Early");
        addTag(MORNING, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        addTag(RIVER, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob Jones");

        clickTrack(screen, 0);
        Host.await(() -> screen.showingInfoDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        // No dialog with id 3 exists when the lookup succeeds; the info dialog is registered as id
        // 2.
        assertNull(shadowOf(screen).getDialogById(3));
        assertSame(info, shadowOf(screen).getDialogById(2));
        assertTrue(info.isShowing());
        assertEquals("Morning", shadowOf(info).getTitle().toString());
        // Message lines appear in the order Artist, Album, Genre, then the track's address.
        assertEquals("Artist: Ann Smith\nAlbum: Early\nGenre: Folk\nAddress: " + MORNING, message(info));

        // Resetting the flag makes the next await wait for the new info dialog rather than pass at
        // once on the old value.
        screen.showingInfoDialog = false;
        clickTrack(screen, 1);
        Host.await(() -> screen.showingInfoDialog);
        Dialog next = ShadowDialog.getLatestDialog();
        // Each track gets a new dialog instance, which then replaces the earlier one under id 2.
        assertNotSame(info, next);
        assertSame(next, shadowOf(screen).getDialogById(2));
        assertEquals("River", shadowOf(next).getTitle().toString());
        // River has only an artist tag, so the Album and Genre lines are left out entirely.
        assertEquals("Artist: Bob Jones\nAddress: " + RIVER, message(next));
    }

    @Test
    public void trackInfoWithoutTagsOrWithoutTrack() throws Exception
    {
        Audioplayer_1602638216_1dee30d093 screen = firstStart();
        // The exception registered for River's source makes the retriever throw when that track is
        // looked up.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RIVER, new HashMap<String, String>()),
                new IllegalArgumentException("no such track"));

        clickTrack(screen, 0);
        Host.await(() -> screen.showingInfoDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning", shadowOf(info).getTitle().toString());
        // Morning has no tags in this test, so only the Address line remains.
        assertEquals("Address: " + MORNING, message(info));

        screen.showingInfoDialog = false;
        Dialog progress = clickTrack(screen, 1);
        // A failed lookup produces a toast instead of a dialog, so the test waits on the toast
        // text.
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingInfoDialog);
        // The latest dialog is still the progress dialog, which shows that no info dialog was
        // created after it.
        assertSame(progress, ShadowDialog.getLatestDialog());
        // The screen stores the thrown exception's message in lookupErrorMessage.
        assertEquals("no such track", screen.lookupErrorMessage);
    }
}
