// The start: does what the app's host does (device, event server, message center) under Robolectric.
package tw.com.ralvavel.its.android.eventlite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.com.ralvavel.its.android.eventlite.MainActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.view.event.EventListActivity;

/** Run by the README's start command: mvn -B -q test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        EventServerStub server = new EventServerStub();
        HttpClient.WEB = server.start();
        MessageCenterStub.install(RuntimeEnvironment.getApplication());
        System.out.println("Event server stand-in at " + HttpClient.WEB);

        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: MainActivity (splash)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();

        final EventListActivity list = Robolectric.buildActivity(EventListActivity.class, next).setup().get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recyclerView);
        Host.waitFor(() -> recycler.getAdapter() != null && recycler.getChildCount() > 0);
        System.out.println("Screen: EventListActivity, signed in as "
                + ((TextView) list.findViewById(R.id.tv_userEmail)).getText());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View card = recycler.getChildAt(i);
            System.out.println("  event: " + ((TextView) card.findViewById(R.id.tv_category)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.tv_title)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.tv_date)).getText());
        }

        View root = list.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/event-list.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/event-list.png");
        server.stop();
    }
}
