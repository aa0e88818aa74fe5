package com.zenlavik.fnmulticam.page.filelist;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.cache.MediaFetchQueue;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.media.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The file list: the phone's media folder, then the media folder of each connected camera, each
 * under a heading. A camera file's thumbnail is fetched through MediaFetchQueue as its row shows;
 * choosing a file opens PreviewFragment over the files of its folder.
 */
public class FileListLauncher extends Fragment {

    public static final String TAG = "filelist";

    private boolean phoneOnly;
    private boolean newestFirst;
    // Headings (String) and files (Row), in list order
    final ArrayList<Object> rows = new ArrayList<>();
    // Thumbnails by their file in the camera's own thumbnail folder, so that files of the same
    // name on two cameras keep their own; null once a fetch failed, so it is not tried again
    final HashMap<String, Bitmap> thumbnails = new HashMap<>();
    private BaseAdapter adapter;

    private static class Row {
        MediaItem item;
        ArrayList<MediaItem> folder;
        CameraDevice camera;
        MediaFetchQueue queue;
        File thumbFolder;
    }

    /**
     * phoneOnly leaves the cameras out; newestFirst sorts each folder by name, last first.
     */
    public static void open(Activity activity, boolean phoneOnly, boolean newestFirst) {
        FileListLauncher fragment = new FileListLauncher();
        fragment.phoneOnly = phoneOnly;
        fragment.newestFirst = newestFirst;
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, TAG).addToBackStack(TAG).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.BLACK);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rowView(rows.get(position));
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (rows.get(position) instanceof Row) {
                    Row row = (Row) rows.get(position);
                    PreviewFragment.open(row.item, row.folder, row.camera, null, false);
                }
            }
        });
        final ArrayList<CameraDevice> cameras = new ArrayList<>();
        if (!phoneOnly && LiveFragment.find() != null) {
            cameras.addAll(LiveFragment.find().cameras);
        }
        final File cache = getActivity().getCacheDir();
        final Resources resources = getResources();
        // Camera listings go over the network, so the list is read off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> found = new ArrayList<>();
                add(found, resources.getString(StringIds.fn_file_list_phone), null, MainThreadUtil.mediaDirectory, null);
                for (int i = 0; i < cameras.size(); i++) {
                    CameraDevice camera = cameras.get(i);
                    if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                        add(found, resources.getString(StringIds.fn_file_list_camera, i + 1), camera, ((CameraConfig) camera).getRootPath(), new File(cache, "thumb" + i));
                    }
                }
                MainThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        rows.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
        return list;
    }

    // Leaving the list drops the thumbnails still waiting; each would fetch a whole camera file.
    @Override
    public void onDestroyView() {
        for (Object entry : rows) {
            if (entry instanceof Row && ((Row) entry).queue != null) {
                ((Row) entry).queue.cancelFetch(null);
            }
        }
        super.onDestroyView();
    }

    // A folder that cannot be listed shows its heading alone.
    private void add(ArrayList<Object> found, String heading, CameraDevice camera, String folder, File thumbFolder) {
        found.add(heading);
        ArrayList<MediaItem> items = MediaLibrary.getInstance().queryFiles(camera, folder, null, false, false, newestFirst);
        if (items == null) {
            return;
        }
        MediaFetchQueue queue = null;
        if (camera != null) {
            thumbFolder.mkdirs();
            queue = new MediaFetchQueue(((CameraConfig) camera).client);
            queue.setCallback(new MediaFetchQueue.FetchCallback() {
                @Override
                public void onFetched(boolean ok, Object source, File file, String key, long length, long size, HashMap info) {
                    thumbnails.put(file.getPath(), ok ? BitmapFactory.decodeFile(file.getPath()) : null);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        for (MediaItem item : items) {
            Row row = new Row();
            row.item = item;
            row.folder = items;
            row.camera = camera;
            row.queue = queue;
            row.thumbFolder = thumbFolder;
            found.add(row);
        }
    }

    private View rowView(Object entry) {
        TextView text = new TextView(getActivity());
        text.setTextColor(Color.WHITE);
        text.setPadding(16, 16, 16, 16);
        if (!(entry instanceof Row)) {
            text.setText((String) entry);
            text.setBackgroundColor(Color.DKGRAY);
            return text;
        }
        Row row = (Row) entry;
        text.setText(row.item.getFile().getName());
        LinearLayout layout = new LinearLayout(getActivity());
        ImageView image = new ImageView(getActivity());
        layout.addView(image, new LinearLayout.LayoutParams(160, 120));
        layout.addView(text);
        if (row.queue != null) {
            File thumb = new File(row.thumbFolder, row.item.getFile().getName() + ".jpg");
            if (thumbnails.containsKey(thumb.getPath())) {
                image.setImageBitmap(thumbnails.get(thumb.getPath()));
            } else {
                // A key already waiting in the queue is not queued twice.
                row.queue.enqueue(row, thumb, row.item.filePath, row.item.size, 160, 120, Bitmap.CompressFormat.JPEG, 80);
            }
        }
        return layout;
    }
}
