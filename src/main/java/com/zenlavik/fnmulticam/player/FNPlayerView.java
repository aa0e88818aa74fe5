/*
 * Plays a stream with the platform MediaPlayer, drawing into a Surface made from a TextureView
 * that fills the view. Each call to play builds a fresh player on the main thread and drops the
 * old one. The video surface is attached by whichever comes second, play or
 * onSurfaceTextureAvailable, so either order works. Player events go to the listener, which must
 * be set before play or setMirror, since it is called without a null check. The projection and pan
 * setters only record values in fields and return true; resetView and recenterView clear some of
 * them.
 */
package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.MainThreadUtil;

import core.vr.widget.gesture.GestureEvent;

import java.io.ByteArrayOutputStream;

/**
 * Plays a stream URL with android.media.MediaPlayer on a TextureView and reports to its
 * OnPlayerListener.
 *
 * Renderer stand-in: there is no fisheye/VR renderer here. The fisheye, VR, ball, asteroid and
 * segmentation calls only keep the mode they are given; the picture shows as the camera sends it.
 */
public class FNPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public enum PlayerType {
        PLAYER_IJK_LIVE,
        PLAYER_360_LIVE
    }

    /**
     * Of these, the class itself raises onPrepared, onStart, onPlayStarted, onError, onCompletion,
     * onSeekComplete, the two buffering calls and onMirrorChanged.
     */
    public interface OnPlayerListener {
        void onPrepared();

        void onStart();

        void onPlayStarted();

        void onError();

        void onCompletion();

        void onSeekComplete();

        void onBufferingStart();

        void onBufferingEnd();

        void onPaused();

        void onResumed();

        void onProgressUpdate(long position, long duration);

        void onMirrorChanged(boolean mirror);
    }

    public interface ReloadListener {
        void onReload();
    }

    private final TextureView textureView;
    /**
     * Null until the texture is available and again after it is destroyed; play and the texture
     * callbacks attach it to whichever player exists at that moment.
     */
    private Surface surface;
    private MediaPlayer player;
    private OnPlayerListener listener;
    private PlayerType playerType;
    private String url;
    /**
     * Kept so that reload passes it on; MediaPlayer is never given it.
     */
    private String transport;
    // The renderer stand-in's state
    private String projection = "normal";
    /**
     * -1 until init with a fisheye mode or setFisheyeView sets one.
     */
    private int fisheyeMode = -1;
    private int direction;
    private int displayMode;
    private int vrSetting;
    private int controlMode;
    private int panX;
    private int panY;

    public FNPlayerView(Context context) {
        super(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        // -1 by -1 is MATCH_PARENT in both directions, so the texture fills the frame.
        addView(textureView, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * transport is the camera's RTSP transport ("tcp" or "udp"); MediaPlayer settles it with the
     * server itself.
     */
    public void init(PlayerType type, String transport) {
        this.playerType = type;
        this.transport = transport;
    }

    public void init(PlayerType type, int fisheyeMode, String transport) {
        init(type, transport);
        this.fisheyeMode = fisheyeMode;
    }

    public void setOnPlayerListener(OnPlayerListener listener) {
        this.listener = listener;
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    /**
     * Plays url from its start, on the main thread; a URL the player cannot open is reported as
     * an error.
     */
    public void play(final String url, final String transport) {
        // Stored before the task is posted, so a reload right after sees this URL; a null
        // transport keeps the earlier one.
        this.url = url;
        if (transport != null) {
            this.transport = transport;
        }
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Releasing the previous player first means at most one stream plays at a time.
                stopPlayer();
                player = new MediaPlayer();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Playback starts as soon as preparing ends, and the listener hears
                        // onPrepared and then onStart.
                        mp.start();
                        listener.onPrepared();
                        listener.onStart();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        listener.onError();
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener after it.
                        return true;
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        listener.onCompletion();
                    }
                });
                player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        listener.onSeekComplete();
                    }
                });
                player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            listener.onPlayStarted();
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            listener.onBufferingStart();
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            listener.onBufferingEnd();
                        }
                        // Other info codes are ignored; returning false leaves them unhandled.
                        return false;
                    }
                });
                try {
                    player.setDataSource(url);
                    // Without a surface yet, the player prepares with no video output until
                    // onSurfaceTextureAvailable attaches one.
                    if (surface != null) {
                        player.setSurface(surface);
                    }
                    player.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception from setting up the player, such as setDataSource rejecting the
                    // URL, lands here on the main thread and is reported like a playback error.
                    listener.onError();
                }
            }
        });
    }

    /**
     * Plays the last URL again.
     */
    public void reload(ReloadListener reloadListener) {
        // With no earlier play this only calls reloadListener; that call runs right after the play
        // task is posted, before the stream is prepared.
        if (url != null) {
            play(url, transport);
        }
        if (reloadListener != null) {
            reloadListener.onReload();
        }
    }

    public void release() {
        stopPlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The picture on screen as JPEG, or no bytes when there is none.
     */
    public byte[] captureFrame() {
        // A view not yet laid out has nothing to copy; an empty array rather than null lets
        // callers test the length.
        if (textureView.getWidth() <= 0 || textureView.getHeight() <= 0) {
            return new byte[0];
        }
        Bitmap bitmap = textureView.getBitmap();
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap comes at the view's current pixel size and is encoded as JPEG at quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Mirrors the picture left to right.
     */
    public boolean setMirror(boolean mirror) {
        // A scale of -1 flips the view about its pivot, which defaults to its centre, so the
        // picture stays in place.
        textureView.setScaleX(mirror ? -1 : 1);
        listener.onMirrorChanged(mirror);
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            // The player is detached before the surface is released so it stops drawing into it;
            // returning true lets TextureView release the texture itself.
            player.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    // Renderer stand-in: each call keeps its mode

    public boolean setFisheyeView(int view) {
        // projection holds the name of the last projection chosen; the setters taking an Activity
        // store only the pan and leave it unchanged.
        projection = "fisheye";
        fisheyeMode = view;
        return true;
    }

    public boolean setVrMode(int direction, int mode) {
        projection = "vr";
        this.direction = direction;
        displayMode = mode;
        return true;
    }

    public boolean setVrMode(Activity activity, int x, int y) {
        panX = x;
        panY = y;
        return true;
    }

    public boolean setBallMode(int direction, int mode) {
        projection = "ball";
        this.direction = direction;
        displayMode = mode;
        return true;
    }

    public boolean setBallMode(Activity activity, int x, int y) {
        panX = x;
        panY = y;
        return true;
    }

    public boolean setAsteroidMode(int direction, int mode) {
        projection = "asteroid";
        this.direction = direction;
        displayMode = mode;
        return true;
    }

    public boolean setAsteroidMode(Activity activity, int x, int y) {
        panX = x;
        panY = y;
        return true;
    }

    public boolean setSegmentation2In1() {
        projection = "segmentation_2in1";
        return true;
    }

    public boolean setSegmentation4In1() {
        projection = "segmentation_4in1";
        return true;
    }

    public boolean setVrSetting(int setting) {
        // vrSetting and controlMode are kept as given, with no check of their range.
        vrSetting = setting;
        return true;
    }

    public boolean setControlMode(Activity activity, int mode) {
        controlMode = mode;
        return true;
    }

    /** The stand-in has no motion sensor control. */
    public boolean getMotionSupport() {
        return false;
    }

    /** The stand-in draws no projection a gesture could turn. */
    public boolean handleGesture(GestureEvent event) {
        return false;
    }

    public boolean resetView() {
        // Resetting clears the direction and pan but keeps the projection and display mode;
        // recenterView below clears the pan only.
        direction = 0;
        panX = 0;
        panY = 0;
        return true;
    }

    public boolean recenterView() {
        panX = 0;
        panY = 0;
        return true;
    }
}
