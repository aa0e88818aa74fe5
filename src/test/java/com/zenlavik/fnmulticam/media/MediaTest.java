/*
 * Tests media listing and viewing against a StandInCamera that serves a temporary card folder
 * holding a 64 x 48 JPEG, a 3000-byte MP4 and a text file under vrecord. The tests cover type
 * detection by file name, listing a phone folder, camera listings in the file list and the
 * preview, thumbnails through MediaFetchQueue, the thumb button after a capture, and live-view
 * snapshots. Tests that need a camera call connect() first, and tearDown closes that camera's
 * client before the server. Asynchronous results are polled with LiveScreenTest.waitFor.
 */
package com.zenlavik.fnmulticam.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenlavik.fnmulticam.LiveScreenTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.ViewIds;
import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.cache.MediaFetchQueue;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.page.filelist.FileListLauncher;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import stubs.StandInCamera;

/**
 * The media jobs: phone and camera listings, the file list, thumbnails, the preview and
 * snapshots, with the stand-in camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Holds the card folders and thumbnail files, which are removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private LiveFragment live;
    private StandInCamera stand;
    private CameraConfig camera;

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay, so playback
        // works without decoding the zero-filled MP4.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        live = LiveFragment.find();
        File card = tmp.newFolder("card");
        new File(card, "vrecord").mkdir();
        jpeg(new File(card, "vrecord/2024_0101_1200.JPG"));
        // The MP4 is only zeros; its name alone makes it a video in the listings.
        Files.write(new File(card, "vrecord/2024_0101_1300.MP4").toPath(), new byte[3000]);
        // A non-media file that every listing must leave out.
        Files.write(new File(card, "vrecord/notes.txt").toPath(), new byte[10]);
        stand = new StandInCamera(0, card);
    }

    @After
    public void tearDown() throws Exception {
        // Stays null in tests that never connect a camera.
        if (camera != null) {
            camera.client.close();
        }
        stand.close();
    }

    @Test
    public void namesTellTheType() {
        // The extension is matched regardless of case, so ".JPEG" is a photo.
        assertEquals(MediaItem.FileType.TYPE_PHOTO, MediaItem.getType("/a/B.JPEG"));
        assertEquals(MediaItem.FileType.TYPE_VIDEO, MediaItem.getType("c.ts"));
        // A bare "mp4" has no dot, and in "d.mp4.txt" only the last extension counts, so both are
        // other files.
        assertEquals(MediaItem.FileType.TYPE_OTHER, MediaItem.getType("mp4"));
        assertEquals(MediaItem.FileType.TYPE_OTHER, MediaItem.getType("d.mp4.txt"));
    }

    @Test
    public void phoneFolderListsMediaByName() throws Exception {
        File folder = new File(MainThreadUtil.mediaDirectory);
        // Of these, only a.jpg and b.MP4 count: c.txt is not media, .d.jpg starts with a dot, and
        // e.jpg below is a folder.
        for (String name : new String[]{"a.jpg", "b.MP4", "c.txt", ".d.jpg"}) {
            Files.write(new File(folder, name).toPath(), new byte[5]);
        }
        new File(folder, "e.jpg").mkdir();
        // With these arguments the two media files come back with b.MP4 ahead of a.jpg.
        ArrayList<MediaItem> items = MediaLibrary.getInstance().queryFiles(null, folder.getPath(), null, false, false, true);
        assertEquals(2, items.size());
        assertEquals(new File(folder, "b.MP4").getPath(), items.get(0).filePath);
        assertEquals(MediaItem.FileType.TYPE_VIDEO, items.get(0).type);
        assertEquals(MediaItem.FileType.TYPE_PHOTO, items.get(1).type);
        assertTrue(items.get(1).isOnPhone());
        // The ".JPG" filter matches a.jpg in any case, giving one item.
        assertEquals(1, MediaLibrary.getInstance().queryFiles(null, folder.getPath(), ".JPG", false, false, false).size());
        // A folder that does not exist gives an empty list rather than an exception.
        assertTrue(MediaLibrary.getInstance().queryFiles(null, folder.getPath() + "/none", null, false, false, true).isEmpty());
    }

    @Test
    public void cameraFilesListAndOpenInPreview() throws Exception {
        connect();
        activity.findViewById(ViewIds.img_folder).performClick();
        ShadowLooper.idleMainLooper();
        final FileListLauncher list = (FileListLauncher) activity.getFragmentManager().findFragmentByTag(FileListLauncher.TAG);
        final ListView view = (ListView) list.getView();
        // Four rows: row 1 names the camera, and rows 2 and 3 hold its two media files.
        waitFor(() -> view.getCount() == 4);
        assertEquals("Camera 1", view.getItemAtPosition(1));
        // Newest first: the video, then the photo; notes.txt is left out.
        assertEquals("2024_0101_1300.MP4", text(view, 2));
        assertEquals("2024_0101_1200.JPG", text(view, 3));
        // Position 3 is the JPG row.
        view.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        PreviewFragment preview = (PreviewFragment) activity.getFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        // The photo comes to the phone through the camera layer's download.
        final ImageView image = (ImageView) ((ViewGroup) preview.getView()).getChildAt(0);
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        // 64 is the JPEG's full width, so the preview shows the downloaded photo itself, not a
        // thumbnail.
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void cameraThumbnailComesThroughTheFetchQueue() throws Exception {
        connect();
        final HashMap<String, Object> got = new HashMap<>();
        MediaFetchQueue queue = new MediaFetchQueue(camera.client);
        // Only the success flag and the info's resolution are kept for the checks.
        queue.setCallback((ok, source, file, key, length, size, info) -> {
            got.put("ok", ok);
            got.put("resolution", info.get("resolution"));
        });
        File thumb = tmp.newFile("thumb.jpg");
        // Asks for a 32 x 24 JPEG at quality 80 from the 64 x 48 photo, the same 4:3 shape.
        queue.enqueue(null, thumb, "/vrecord/2024_0101_1200.JPG", 0, 32, 24, Bitmap.CompressFormat.JPEG, 80);
        waitFor(() -> got.containsKey("ok"));
        assertEquals(true, got.get("ok"));
        // The resolution reports the source photo's size, not the thumbnail's.
        assertEquals("64x48", got.get("resolution"));
        // The written thumbnail has the requested width of 32.
        assertEquals(32, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
    }

    @Test
    public void sameNamedFilesOfTwoCamerasKeepTheirThumbnails() throws Exception {
        connect();
        // A second camera with a photo of the same name
        File card = tmp.newFolder("card2");
        File photo = new File(card, "vrecord/2024_0101_1200.JPG");
        photo.getParentFile().mkdir();
        jpeg(photo);
        StandInCamera stand2 = new StandInCamera(0, card);
        CameraConfig camera2 = new CameraConfig(activity);
        try {
            // connect returns 0 on success, as in connect().
            assertEquals(0, camera2.connect("127.0.0.1:" + stand2.port));
            live.addCamera(camera2);
            activity.findViewById(ViewIds.img_folder).performClick();
            ShadowLooper.idleMainLooper();
            final FileListLauncher list = (FileListLauncher) activity.getFragmentManager().findFragmentByTag(FileListLauncher.TAG);
            final ListView view = (ListView) list.getView();
            // Six rows: camera 1 adds its name and two files (rows 1 to 3), and camera 2 adds its
            // name and one photo (rows 4 and 5).
            waitFor(() -> view.getCount() == 6);
            // The second camera's photo is gone before its row shows and its thumbnail is fetched.
            assertTrue(photo.delete());
            // Both photos' rows show at once; the second one is below the screen, and asking for its
            // view shows it as a scroll would.
            thumb(view, 3);
            thumb(view, 5);
            // Polls the list's thumbnails map, read by reflection, until it holds three entries;
            // only then are the two rows checked.
            waitFor(() -> ((HashMap) ReflectionHelpers.getField(list, "thumbnails")).size() == 3);
            assertNotNull(thumb(view, 3));
            // Camera 2's row gets no bitmap, so camera 1's same-named photo does not lend it a
            // thumbnail.
            assertNull(thumb(view, 5));
        } finally {
            // Runs even when an assertion fails, so the second camera's client and server are
            // always closed.
            camera2.client.close();
            stand2.close();
        }
    }

    @Test
    public void thumbOpensTheLastRemotePhoto() throws Exception {
        connect();
        // Photo mode makes the action button take a photo instead of starting a video.
        live.captureMode = CameraDevice.CaptureMode.MODE_PHOTO;
        activity.findViewById(ViewIds.img_action).performClick();
        // The new photo's copy comes to the phone, where the thumb button looks for it.
        waitFor(() -> live.playbackCamera == camera && camera.getMedia().getFile().length() > 0);
        // The new photo's path sorts after the card's newest file, so it is a fresh capture, not
        // the existing MP4.
        assertTrue(camera.getMedia().filePath.compareTo("/vrecord/2024_0101_1300.MP4") > 0);
        activity.findViewById(ViewIds.img_thumb).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(PreviewFragment.TAG) != null);
        PreviewFragment preview = (PreviewFragment) activity.getFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        final ImageView image = (ImageView) ((ViewGroup) preview.getView()).getChildAt(0);
        waitFor(() -> image.getVisibility() == View.VISIBLE);
    }

    @Test
    public void previewShowsAPhonePhoto() throws Exception {
        File photo = new File(MainThreadUtil.mediaDirectory, "p.jpg");
        jpeg(photo);
        ArrayList<MediaItem> items = MediaLibrary.getInstance().queryFiles(null, MainThreadUtil.mediaDirectory, null, false, false, true);
        // Opens the preview on the only listed item, p.jpg.
        PreviewFragment.open(items.get(0), items, null, null, false);
        ShadowLooper.idleMainLooper();
        PreviewFragment preview = (PreviewFragment) activity.getFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        ImageView image = (ImageView) ((ViewGroup) preview.getView()).getChildAt(0);
        assertEquals(View.VISIBLE, image.getVisibility());
        // 48 is the JPEG's height; one idle of the main looper is enough for a phone file, with no
        // polling.
        assertEquals(48, image.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void snapshotSavesTheLiveFrame() throws Exception {
        connect();
        // Without a GPU the live view's texture has no surface; a bare one gives a blank frame.
        ViewGroup player = (ViewGroup) ((ViewGroup) camera.getView()).getChildAt(0);
        ((TextureView) player.getChildAt(0)).setSurfaceTexture(new SurfaceTexture(0));
        // Two presses check that each one adds a file rather than overwriting the last.
        for (int press = 1; press <= 2; press++) {
            final int shots = press;
            activity.findViewById(ViewIds.img_snapshot).performClick();
            // Each press saves a frame and sounds the shutter once
            waitFor(() -> new File(MainThreadUtil.rootPath + "SNAPSHOT").list().length == shots
                    && shadowOf(live.soundPool).getResourcePlaybacks(R.raw.shutter).size() == shots);
        }
        // After a snapshot, the camera's media points at the last saved file.
        File saved = new File(camera.getMedia().filePath);
        assertTrue(saved.getName().startsWith("SNAPSHOT_"));
        assertEquals(MainThreadUtil.rootPath + "SNAPSHOT", saved.getParent());
        // The saved snapshot was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    private void connect() throws Exception {
        camera = new CameraConfig(activity);
        assertEquals(0, camera.connect("127.0.0.1:" + stand.port));
        live.addCamera(camera);
        // Lets the main-thread work posted by addCamera run before the test continues.
        ShadowLooper.idleMainLooper();
    }

    private static String text(ListView view, int position) {
        // A null convertView makes the adapter build a fresh row; its second child is the TextView
        // holding the file name.
        View row = view.getAdapter().getView(position, null, view);
        return ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
    }

    // The thumbnail that the list's row shows, once it is there
    private static Bitmap thumb(ListView view, int position) {
        // The row's first child is its thumbnail ImageView; a null drawable means no thumbnail
        // yet.
        Drawable image = ((ImageView) ((ViewGroup) view.getAdapter().getView(position, null, view)).getChildAt(0)).getDrawable();
        return image == null ? null : ((BitmapDrawable) image).getBitmap();
    }

    // A 64 x 48 JPEG
    private static void jpeg(File file) throws Exception {
        // ImageIO.write returns false when it has no writer for the format; the image is a blank
        // 64 x 48 RGB frame.
        assertTrue(ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file));
    }
}
