package quran.tilawatequran.islamsobhimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part: starts each screen of the app as Android would, runs what it posts, and
 * prints the texts it shows; a PNG of each screen goes to target/screens/.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(PodcastPreferences.class, Audio542678.class,
            Podcast35125.class, Podcast37563.class);

    @Test
    public void start() throws Exception {
        // The device knows every medium: one minute long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Feeds and episode files come from a local server; the services the screens start and
        // bind run, one instance each.
        Podcast35125Host host = new Podcast35125Host();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            host.settle();
            System.out.println("== " + screen.getSimpleName());
            printTexts(activity.getWindow().getDecorView());
            save(activity, new File("target/screens/" + screen.getSimpleName() + ".png"));
            Class<? extends Activity> episodeScreen = activity instanceof Podcast35125 ? Podcast35125_Episode.class
                    : activity instanceof Podcast37563 ? Podcast37563_Episode.class : null;
            if (episodeScreen != null) {
                // The user opens the first episode of the list.
                RecyclerView list = activity.findViewById(R.id.recycler);
                list.findViewHolderForAdapterPosition(0).itemView.performClick();
                Intent intent = shadowOf(activity).getNextStartedActivity();
                Activity episode = Robolectric.buildActivity(episodeScreen, intent).setup().get();
                host.settle();
                System.out.println("== " + episode.getClass().getSimpleName());
                printTexts(episode.getWindow().getDecorView());
                save(episode, new File("target/screens/" + episodeScreen.getSimpleName() + ".png"));
            }
        }
        host.stop();
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
