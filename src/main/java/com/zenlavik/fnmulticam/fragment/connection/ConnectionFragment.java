package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.ViewIds;
import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.phone.PhoneCamera;
import com.zenlavik.fnmulticam.core.ErrorReporter;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;

/**
 * The connection screen: connects a camera by its address ("host" or "host:port") or adds the
 * phone's own camera to the live screen. A camera that does not connect shows the camera layer's
 * error and is not added.
 */
public class ConnectionFragment extends DialogFragment {

    public static final String TAG = "connection";

    /**
     * Opens the screen over the running activity; cancelable lets a tap outside close it.
     */
    public static void show(boolean cancelable) {
        Activity activity = MainThreadUtil.activity;
        if (activity == null || activity.getFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }
        ConnectionFragment fragment = new ConnectionFragment();
        fragment.setCancelable(cancelable);
        fragment.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(StringIds.fn_connect_title);
        View root = inflater.inflate(R.layout.dialog_connection, container, false);
        final EditText address = (EditText) root.findViewById(ViewIds.et_address);
        final View connect = root.findViewById(ViewIds.btn_connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = address.getText().toString().trim();
                if (!text.equals("")) {
                    connect.setEnabled(false);
                    connect(text, connect);
                }
            }
        });
        root.findViewById(ViewIds.btn_add_phone_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToLiveScreen(new PhoneCamera());
            }
        });
        return root;
    }

    // Connects off the main thread, then adds the camera or shows the error
    private void connect(final String address, final View connect) {
        final CameraConfig camera = new CameraConfig(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    result = camera.connect(address);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // A port that is not a number, or "host:" with none
                    result = -5;
                }
                final int code = result;
                MainThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        connect.setEnabled(true);
                        if (code == 0) {
                            addToLiveScreen(camera);
                        } else {
                            ErrorReporter.report(code, 0);
                        }
                    }
                });
            }
        }).start();
    }

    private void addToLiveScreen(CameraDevice camera) {
        LiveFragment live = LiveFragment.find();
        if (live != null) {
            live.addCamera(camera);
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
