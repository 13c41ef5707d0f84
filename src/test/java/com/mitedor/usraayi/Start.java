/*
 * Launches the audio screen with its two services bound through AppHost, then runs the services
 * that were started, so the playlist is in place before anything is read. The toolbar title and
 * each row laid out in the RecyclerView are printed, and then the window's decor view is drawn
 * into an ARGB bitmap and saved. NATIVE graphics mode makes the drawing produce real pixels rather
 * than an empty image.
 */
package com.mitedor.usraayi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start here: launches the audio screen in Robolectric at phone size, prints its
 * title and rows, and writes target/Audio454292.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        final AppHost host = new AppHost();
        host.bind(AudioService.class, "com.mitedor.usraayi.audio.action.START");
        host.bind(AudioCacheService.class, "com.mitedor.usraayi.AudioCache.action.START");
        final ActivityController<Audio454292> controller = Robolectric.buildActivity(Audio454292.class).setup();
        // The playlist manager loads the saved playlist, or expands it from the track arrays
        host.runStarted();

        final Audio454292 activity = controller.get();
        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows that are laid out as children are printed, which can be fewer than the
        // adapter's items.
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            final View row = recycler.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }

        final View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view laid out for the configured 360 by 640 dp screen at
        // xhdpi.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/Audio454292.png"))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/Audio454292.png");
    }
}
