/*
 * Builds an offline list of saved profiles from the snapshot that SavedProfilesStore.read returns,
 * using OfflineUi helpers for the header, a scrolling column of rows and the bottom menu. A
 * missing or empty "profiles" array shows an empty state instead of rows. Tapping a row goes
 * through open, which checks the network first and, when online, hands the profile's url back to
 * MainActivity and closes this screen.
 */
package ru.belbeno.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Избранное": the saved profiles snapshot, readable offline. A tap reopens the profile in the app.
 */
public class SavedProfilesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header, the scroll area and the bottom menu are added to root in that order, which
        // keeps the menu below the list.
        LinearLayout root = OfflineUi.screen(this);
        OfflineUi.header(this, root, "Избранное", null, this::finish, null);
        ScrollView viewport = new ScrollView(this);
        // Fill viewport lets a short column, such as the empty state, still take the whole visible
        // height.
        viewport.setFillViewport(true);
        LinearLayout column = OfflineUi.column(this);
        viewport.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // A height of 0 with weight 1 gives the scroll area only the space the header and bottom
        // menu leave, so a long list cannot push the menu off screen.
        root.addView(viewport, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        // optJSONArray returns null when the key is absent or not an array, so both that case and
        // an empty array take the empty branch.
        JSONArray profiles = SavedProfilesStore.read(this).optJSONArray("profiles");
        if (profiles == null || profiles.length() == 0) {
            // The extra padding applies only to the empty state; rows keep the column's own
            // padding.
            column.setPadding(dp(20), dp(24), dp(20), dp(24));
            OfflineUi.emptyState(column, "Здесь пока пусто",
                    "Сохраняйте профили в приложении, чтобы открывать их без сети.");
        } else {
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.optJSONObject(index);
                // Each profile's url is read into its own local, so each row's lambda opens that
                // row's profile.
                String url = profile.optString("url");
                OfflineUi.menuRow(column, R.drawable.offline_heart, profile.optString("name"),
                        profile.optString("city"), () -> open(url));
            }
        }
        // The "menu" argument tells bottomMenu which section this screen belongs to.
        OfflineUi.bottomMenu(this, root, "menu");
    }

    private void open(String url) {
        // Without a network the user stays on the saved list.
        if (!OfflineActivity.hasNetwork(this)) {
            // Returning here keeps this activity open, so the list stays visible.
            Toast.makeText(this, "Проверьте подключение к сети", Toast.LENGTH_SHORT).show();
            return;
        }
        // Returns to the running MainActivity, which loads the profile in onNewIntent.
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, activities above MainActivity are removed and its
        // existing instance receives the intent instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_NATIVE_RETRY, true);
        intent.putExtra(MainActivity.EXTRA_SAVED_PROFILE_URL, url);
        startActivity(intent);
        finish();
    }

    /**
     * Converts dp to pixels through OfflineUi.dp using this activity as the context.
     */
    private int dp(int value) { return OfflineUi.dp(this, value); }
}
