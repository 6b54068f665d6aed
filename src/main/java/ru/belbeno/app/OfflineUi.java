/*
 * Builds offline screens entirely in code from a fixed palette, lazily loaded asset fonts and
 * dp-based sizes. Small factories (text, icons, buttons, rounded surfaces) feed larger builders: a
 * header, menu rows, connection-error, loading and empty-state content, and a bottom navigation
 * bar. The builders share no state beyond the cached fonts. Each builder only appends views to the
 * LinearLayout it is given, so sections appear in the order they are called, usually under a root
 * column from screen. The bottom bar reads the cached profile to choose its middle tab, then
 * switches PrivateCacheActivity sections in place or starts an activity.
 */
package ru.belbeno.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

import org.json.JSONObject;

final class OfflineUi {
    /**
     * Shared palette: INK for primary text and icons, MUTED for secondary text and inactive tabs,
     * ORANGE for filled buttons, the spinner and the selected tab, LINE for dividers and outlines.
     */
    static final int INK = Color.rgb(15, 23, 42);
    static final int MUTED = Color.rgb(100, 116, 139);
    static final int ORANGE = Color.rgb(241, 97, 48);
    static final int CANVAS = Color.rgb(248, 250, 252);
    static final int LINE = Color.rgb(226, 232, 240);

    /**
     * Process-wide typeface cache, filled on first request by font() and reused for every later
     * context.
     */
    private static Typeface regularFont;
    private static Typeface semiboldFont;

    /**
     * Scales by display density and rounds to the nearest pixel, e.g. 44 dp at density 2.75 gives
     * 121 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Synchronized so concurrent first calls load each asset only once; the context matters only
     * on that first load, when it supplies the AssetManager.
     */
    static synchronized Typeface font(Context context, boolean semibold) {
        if (semibold) {
            if (semiboldFont == null) {
                semiboldFont = Typeface.createFromAsset(context.getAssets(), "fonts/onest-semibold.ttf");
            }
            return semiboldFont;
        }
        if (regularFont == null) {
            regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/onest-regular.ttf");
        }
        return regularFont;
    }

    /**
     * Size is in sp, so it follows the user's font scale; line spacing adds a fixed 3 dp per line
     * with multiplier 1, and font padding is turned off so the view height stays close to the
     * glyph height.
     */
    static TextView text(Context context, String value, int sp, int color, boolean semibold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(font(context, semibold));
        view.setLineSpacing(dp(context, 3), 1f);
        view.setIncludeFontPadding(false);
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Replaces the activity's whole content with a new white vertical root and returns it for
     * callers to fill.
     */
    static LinearLayout screen(AppCompatActivity activity) {
        LinearLayout root = column(activity);
        root.setBackgroundColor(Color.WHITE);
        activity.setContentView(root);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so content is resized instead
        // of being covered.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Dark status and navigation bar icons, which stay visible against the white root.
        WindowCompat.getInsetsController(activity.getWindow(), root).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(activity.getWindow(), root).setAppearanceLightNavigationBars(true);
        // Pads the root by the system bar insets and returns the insets unconsumed, so children
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return windowInsets;
        });
        // Asks for a fresh inset pass so the padding is applied even if insets were already
        // dispatched before the listener was set.
        ViewCompat.requestApplyInsets(root);
        return root;
    }

    static View divider(Context context) {
        View value = new View(context);
        value.setBackgroundColor(LINE);
        // The divider spans the full width at 1 dp high.
        value.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 1)));
        return value;
    }

    /**
     * The icon is hidden from accessibility; callers that need a label put it on the clickable
     * container instead.
     */
    static ImageView icon(Context context, int resource, int tint) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        image.setImageTintList(ColorStateList.valueOf(tint));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * A 44 dp minimum touch target with a centered 22 dp icon. The content description carries the
     * label because the icon itself is hidden from accessibility.
     */
    static View iconButton(Context context, int resource, String description, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setMinimumWidth(dp(context, 44));
        button.setMinimumHeight(dp(context, 44));
        button.setFocusable(true);
        button.setContentDescription(description);
        // The ripple is drawn over a white surface with a 22 dp radius, so at the 44 dp size the
        // button is circular.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(20, 0, 0, 0)), surface(context, Color.WHITE, 22, false), null));
        button.addView(icon(context, resource, INK), new FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static TextView avatar(Context context, String display, int size) {
        StringBuilder initials = new StringBuilder();
        for (String part : display.trim().split("\\s+")) {
            if (!part.isEmpty() && Character.isLetterOrDigit(part.codePointAt(0))) initials.appendCodePoint(part.codePointAt(0));
            if (initials.codePointCount(0, initials.length()) == 2) break;
        }
        // Avatars wider than 48 get 20 sp initials, smaller ones get 16 sp.
        TextView value = text(context, initials.length() == 0 ? "З" : initials.toString().toUpperCase(new Locale("ru")), size > 48 ? 20 : 16, INK, true);
        value.setGravity(Gravity.CENTER);
        // Corner radius is size / 2 dp, so a square view of size dp becomes a circle.
        value.setBackground(surface(context, Color.rgb(255, 237, 213), size / 2, false));
        value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return value;
    }

    /**
     * Lays out one row: an optional back button, a weighted title column, and an optional refresh
     * button. The row and a divider are then appended to root. A null back or refresh removes that
     * button entirely.
     */
    static void header(AppCompatActivity activity, LinearLayout root, String title, String subtitle, Runnable back, Runnable refresh) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6));
        row.setMinimumHeight(dp(activity, 56));
        if (back != null) {
            row.addView(iconButton(activity, R.drawable.offline_back, "Назад", back), new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        }
        LinearLayout titles = column(activity);
        // An exact match with the brand name shows the logo image in place of a text heading.
        if ("ЗумЗам".equals(title)) {
            titles.addView(brandLogo(activity), new LinearLayout.LayoutParams(dp(activity, 132), dp(activity, 20)));
        } else {
            TextView heading = text(activity, title, 18, INK, true);
            heading.setMaxLines(2);
            titles.addView(heading);
        }
        // Null and empty subtitles are treated alike, and no view is added for them.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = text(activity, subtitle, 12, MUTED, false);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            subParams.topMargin = dp(activity, 3);
            titles.addView(sub, subParams);
        }
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        // The title column sits 4 dp from the row padding without a back button and 8 dp from the
        // button when there is one.
        columnParams.leftMargin = dp(activity, back == null ? 4 : 8);
        row.addView(titles, columnParams);
        if (refresh != null) {
            row.addView(iconButton(activity, R.drawable.offline_refresh, "Обновить", refresh), new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        }
        root.addView(row);
        root.addView(divider(activity));
    }

    /**
     * Appends a tappable row with a leading icon, a weighted label column, a trailing chevron and
     * a divider below. The label column takes the remaining width, so long labels wrap instead of
     * pushing the chevron out.
     */
    static void menuRow(LinearLayout page, int resource, String label, String detail, Runnable action) {
        Context context = page.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 16), dp(context, 14), dp(context, 12), dp(context, 14));
        row.setMinimumHeight(dp(context, 60));
        row.setFocusable(true);
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(15, 0, 0, 0)), null, null));
        row.addView(icon(context, resource, MUTED), new LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)));
        LinearLayout texts = column(context);
        texts.addView(text(context, label, 15, INK, false));
        if (detail != null && !detail.isEmpty()) {
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            detailParams.topMargin = dp(context, 4);
            texts.addView(text(context, detail, 12, MUTED, false), detailParams);
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        textParams.leftMargin = dp(context, 14);
        textParams.rightMargin = dp(context, 12);
        row.addView(texts, textParams);
        row.addView(icon(context, R.drawable.offline_chevron, MUTED), new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)));
        row.setOnClickListener(view -> action.run());
        page.addView(row);
        page.addView(divider(context));
    }

    /**
     * The texts are built before anything is added because connectionImageHeight measures them to
     * size the illustration. The views are then added in the order illustration, title, body,
     * button.
     */
    static void connectionContent(LinearLayout root, String failure, Runnable retry) {
        Context context = root.getContext();
        // Only REASON_SERVICE selects the service-outage texts and image. Null or any other reason
        // shows the network message.
        boolean serviceUnavailable = OfflineActivity.REASON_SERVICE.equals(failure);
        TextView title = text(
                context,
                serviceUnavailable ? "Сервис временно недоступен" : "Похоже, сеть потерялась",
                23,
                INK,
                true);
        title.setGravity(Gravity.CENTER);

        TextView body = text(
                context,
                serviceUnavailable
                        ? "Зуми уже ждёт возвращения сервиса. Попробуйте обновить через пару минут."
                        : "Проверьте Wi-Fi или мобильный интернет. Зуми подождёт вас здесь.",
                15,
                MUTED,
                false);
        body.setGravity(Gravity.CENTER);

        int illustrationHeight = connectionImageHeight(context, root, title, body);
        illustration(root, illustrationHeight, serviceUnavailable ? R.drawable.service_unavailable_zumi : R.drawable.offline_zumi_cutout);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.bottomMargin = dp(context, 12);
        root.addView(title, titleParams);

        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bodyParams.bottomMargin = dp(context, 24);
        root.addView(body, bodyParams);

        Button refresh = button(context, "Обновить", true);
        // Replaces the default button background with a 24 dp radius, which rounds the ends of the
        // 48 dp high button fully; the ripple is a translucent white so it shows on orange.
        refresh.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(35, 255, 255, 255)),
                surface(context, ORANGE, 24, false),
                null));
        refresh.setOnClickListener(view -> retry.run());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(context, 240), dp(context, 48));
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(refresh, buttonParams);
    }

    /**
     * Returns the illustration height in dp. It takes the usable window height, subtracts space
     * for everything else on the screen, and clamps the result to 96–260 dp.
     */
    private static int connectionImageHeight(Context context, LinearLayout root, TextView title, TextView body) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int availableHeight = metrics.heightPixels;
        int availableWidth = metrics.widthPixels;
        // On API 30 and later with an Activity context, the current window bounds minus system bar
        // and cutout insets are used; insets are counted even while hidden. Otherwise the full
        // display metrics are used, minus a flat 48 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context instanceof Activity) {
            WindowMetrics windowMetrics = ((Activity) context).getWindowManager().getCurrentWindowMetrics();
            android.graphics.Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            availableHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
            availableWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            availableHeight -= dp(context, 48);
        }

        // Width is at least 200 dp. The texts are measured at that exact width with unbounded
        // height, so getMeasuredHeight reflects their wrapped line count.
        int contentWidth = Math.max(dp(context, 200), availableWidth - root.getPaddingLeft() - root.getPaddingRight());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY);
        int unconstrained = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        title.measure(widthSpec, unconstrained);
        body.measure(widthSpec, unconstrained);

        // Space left for the illustration after fixed chrome, paddings and measured texts, clamped in dp.
        int reserved = dp(context, 221) + root.getPaddingTop() + root.getPaddingBottom()
                + title.getMeasuredHeight() + body.getMeasuredHeight();
        // Converts the pixel remainder back to dp before clamping. For example, at density 2 with
        // 900 px available, zero root padding and 140 px of text: reserved = 442 + 140 = 582, (900
        // − 582) / 2 = 159 dp. With 1600 px the result is 509, which is clamped to 260.
        int height = Math.round((availableHeight - reserved) / metrics.density);
        return Math.min(260, Math.max(96, height));
    }

    /**
     * Unlike the other images here, the logo keeps a content description, so it is announced by
     * accessibility services.
     */
    static ImageView brandLogo(Context context) {
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.offline_brand_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("ЗумЗам");
        return logo;
    }

    /**
     * Appends a centered 158×24 dp logo and, 24 dp below it, a 28 dp indeterminate spinner tinted
     * orange.
     */
    static void loadingContent(LinearLayout root) {
        Context context = root.getContext();
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(context, 158), dp(context, 24));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(brandLogo(context), logoParams);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(ORANGE));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(context, 28), dp(context, 28));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.topMargin = dp(context, 24);
        root.addView(spinner, progressParams);
    }

    /**
     * The radius is in dp; 0 gives square corners. The optional stroke is a 1 dp LINE outline on
     * all four sides.
     */
    static GradientDrawable surface(Context context, int fill, int radiusDp, boolean stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(context, radiusDp));
        if (stroke) value.setStroke(dp(context, 1), LINE);
        return value;
    }

    /**
     * All caps, the state list animator and elevation are turned off so the button looks flat.
     * Both the TextView and View minimum heights are set, so the 48 dp floor holds. Filled buttons
     * are orange with white text; outlined ones are white with a LINE stroke and INK text.
     */
    static Button button(Context context, String label, boolean filled) {
        Button value = new Button(context);
        value.setText(label);
        value.setAllCaps(false);
        value.setStateListAnimator(null);
        value.setElevation(0f);
        value.setTextSize(15);
        value.setTypeface(font(context, true));
        value.setTextColor(filled ? Color.WHITE : INK);
        value.setMinHeight(dp(context, 48));
        value.setMinimumHeight(dp(context, 48));
        value.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        value.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(25, 0, 0, 0)),
                surface(context, filled ? ORANGE : Color.WHITE, 16, !filled),
                null));
        return value;
    }


    /**
     * Uses the default cutout drawable as the image.
     */
    static void illustration(LinearLayout root, int heightDp) {
        illustration(root, heightDp, R.drawable.offline_zumi_cutout);
    }

    /**
     * The image fills the width at a fixed dp height, and FIT_CENTER keeps the drawable's aspect
     * ratio inside that box. A 16 dp gap is left before the next view.
     */
    static void illustration(LinearLayout root, int heightDp, int resource) {
        Context context = root.getContext();
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, heightDp));
        params.bottomMargin = dp(context, 16);
        root.addView(image, params);
    }

    /**
     * Uses a fixed 176 dp illustration, unlike connectionContent, which computes the height from
     * the screen.
     */
    static void emptyState(LinearLayout root, String title, String body) {
        Context context = root.getContext();
        illustration(root, 176);
        TextView heading = text(context, title, 20, INK, true);
        TextView text = text(context, body, 15, MUTED, false);
        heading.setGravity(Gravity.CENTER);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headingParams.bottomMargin = dp(context, 8);
        root.addView(heading, headingParams);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bodyParams.bottomMargin = dp(context, 24);
        root.addView(text, bodyParams);
    }

    /**
     * Reads the profile from PrivateCacheStore on every call; a missing "profile" object yields
     * null, which the overload treats as a guest.
     */
    static void bottomMenu(AppCompatActivity activity, LinearLayout root, String active) {
        bottomMenu(activity, root, active, PrivateCacheStore.read(activity).optJSONObject("profile"));
    }

    static void bottomMenu(AppCompatActivity activity, LinearLayout root, String active, JSONObject profile) {
        // A null profile means "guest", and a profile without a role means "client". Guests get a
        // map tab pointing to /map. Provider and admin get the dashboard tab, which is matched
        // through its label. Every other role gets orders, e.g. role "client" gives href "orders".
        String role = profile == null ? "guest" : profile.optString("role", "client");
        String middle = "guest".equals(role) ? "Карта" : "provider".equals(role) || "admin".equals(role) ? "Кабинет" : "Заказы";
        String middleHref = "guest".equals(role) ? "/map" : "Кабинет".equals(middle) ? "/dashboard" : "orders";
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(surface(activity, Color.WHITE, 0, true));
        // labels, hrefs and icons are parallel arrays read by the same index; each of the five
        // items gets an equal weight of the row width.
        String[] labels = {"Главная", middle, "Помощник", "Сообщения", "Меню"};
        String[] hrefs = {"/", middleHref, "assistant", "messages", "menu"};
        int[] icons = {
                R.drawable.offline_home,
                "guest".equals(role) ? R.drawable.offline_map : R.drawable.offline_orders,
                R.drawable.offline_assistant,
                R.drawable.offline_messages,
                R.drawable.offline_menu};
        for (int index = 0; index < labels.length; index++) {
            String href = hrefs[index];
            // The active argument is compared against hrefs, not labels, so callers must pass
            // values such as "/" or "messages".
            boolean selected = href.equals(active);
            int color = selected ? ORANGE : MUTED;
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
            ImageView image = new ImageView(activity);
            image.setImageResource(icons[index]);
            image.setImageTintList(ColorStateList.valueOf(color));
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(image, new LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22)));
            TextView label = text(activity, labels[index], 10, color, selected);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            labelParams.topMargin = dp(activity, 4);
            item.addView(label, labelParams);
            item.setContentDescription(labels[index]);
            item.setSelected(selected);
            item.setFocusable(true);
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(20, 0, 0, 0)), null, null));
            // Tapping the current tab does nothing unless a PrivateCacheActivity has a detail
            // open; in that case showSection returns to the section.
            item.setOnClickListener(view -> {
                if (href.equals(active)) {
                    if (activity instanceof PrivateCacheActivity && ((PrivateCacheActivity) activity).hasDetail()) {
                        ((PrivateCacheActivity) activity).showSection(href);
                    }
                    return;
                }
                // Inside PrivateCacheActivity, the orders, messages and menu tabs switch sections
                // in place instead of starting a new activity.
                if (activity instanceof PrivateCacheActivity && ("orders".equals(href) || "messages".equals(href) || "menu".equals(href))) {
                    ((PrivateCacheActivity) activity).showSection(href);
                    return;
                }
                Intent target;
                // Those three sections open PrivateCacheActivity. Every other tab opens
                // OfflineActivity, which also receives the current failure reason so the same
                // offline message is shown.
                if ("orders".equals(href) || "messages".equals(href) || "menu".equals(href)) {
                    target = new Intent(activity, PrivateCacheActivity.class);
                    target.putExtra("section", href);
                } else {
                    target = new Intent(activity, OfflineActivity.class);
                    target.putExtra("section", href);
                    target.putExtra(OfflineActivity.EXTRA_REASON, OfflineActivity.reasonFor(activity));
                }
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to
                // the front, closing the activities above it; if that instance can be reused, it
                // receives the intent through onNewIntent.
                target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(target);
            });
            row.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        }
        // The bar is 64 dp high; its square white surface with a stroke gives it a 1 dp LINE
        // border.
        root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 64)));
    }

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private OfflineUi() {}
}
