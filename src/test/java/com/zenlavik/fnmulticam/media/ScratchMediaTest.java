package com.zenlavik.fnmulticam.media;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.cache.RemoteCameraView;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class ScratchMediaTest {
    @Test
    public void dump() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInCamera s = new StandInCamera(0, Files.createTempDirectory("card").toFile());
        CameraConfig c = new CameraConfig(a);
        c.connect("127.0.0.1:" + s.port);
        LiveFragment.find().addCamera(c);
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        RemoteCameraView v = (RemoteCameraView) c.getView();
        Field f = RemoteCameraView.class.getDeclaredField("player"); f.setAccessible(true);
        FNPlayerView p = (FNPlayerView) f.get(v);
        System.out.println("VIEW " + v.getWidth() + "x" + v.getHeight() + " shown=" + v.isShown() + " player=" + p + " pshown=" + (p == null ? null : p.isShown() + " " + p.getWidth()));
        if (p != null) { byte[] d = p.captureFrame(); System.out.println("FRAME " + d.length); }
        System.out.println("SNAP " + v.takeSnapshot().success);
        s.close();
    }
}
