/*
 * Gives every screen the same start and title bar behaviour. onCreate readies the shared
 * preferences and restores the member email. Subclasses call initToolbar or initToolbar_Drawer
 * after setting their layout, because both look their views up by id. initToolbar_Drawer keeps the
 * drawer in a field so closeSideMenu can shut it later.
 */
package tw.com.ralvavel.its.android.eventlite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.SharedPreferencesUtils;

/**
 * Base of every screen: the title bar of lay_content and the side menu of lay_content_main.
 */
public class BaseActivity extends FragmentActivity {
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before the preference read below, which goes through the same helper.
        SharedPreferencesUtils.init(this);
        // A screen opened first in a new process (from a notification) still knows the saved member.
        if (EventShareUtils.userEmail.equals("")) EventShareUtils.userEmail = SharedPreferencesUtils.get(SharedPreferencesUtils.USER_EMAIL);
    }

    /**
     * Shows the back button of the title bar when isBack is true; it closes the screen. A layout
     * without the title bar is left as it is.
     */
    public void initToolbar(boolean isBack) {
        View btn_back = findViewById(R.id.btn_back);
        // Returning here lets a screen without a title bar call this with no null check of its
        // own.
        if (btn_back == null) return;
        btn_back.setVisibility(isBack ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden; a GONE view gets no clicks, so it
        // only acts when isBack was true.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The menu button of the event list opens the side menu.
     */
    public void initToolbar_Drawer() {
        // Kept in a field so closeSideMenu reaches the same drawer. The layout must hold both
        // drawerLayout and btn_menu, or the next line fails on null.
        drawerLayout = findViewById(R.id.drawerLayout);
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    public void closeSideMenu() {
        // drawerLayout stays null until initToolbar_Drawer runs, so on screens that never call it
        // this does nothing.
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }
}
