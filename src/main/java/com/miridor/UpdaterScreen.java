/*
 * Builds the updater's full-screen view in code, installs it as the activity's content and returns
 * the three views that callers update afterwards. `install` stacks image layers in a FrameLayout:
 * first the background, then the character art at bottom-left, then the logo at top-left. On top
 * it adds a bottom-centered vertical panel holding the title, the progress bar and the status
 * label. Every image comes from `load`, which returns null on any failure, so a missing asset just
 * drops its layer, and ProgressBarView falls back to plain colored rectangles.
 */
package com.miridor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * The updater screen: the background, the character art, the logo, a title, a status line
 * and a progress bar, built from the shl_updater assets.
 */
final class UpdaterScreen {
    final ProgressBarView bar;
    final TextView status;
    final TextView title;

    private UpdaterScreen(final ProgressBarView bar, final TextView status, final TextView title) {
        this.bar = bar;
        this.status = status;
        this.title = title;
    }

    static UpdaterScreen install(final Activity activity) {
        // Converts the dp sizes below into pixels, truncating with the int cast; at density 2.0
        // the 170x270 character box becomes 340x540 px.
        final float density = activity.getResources().getDisplayMetrics().density;
        final FrameLayout root = new FrameLayout(activity);
        // The dark fill is what shows wherever the background image is absent or fails to load.
        root.setBackgroundColor(Color.rgb(12, 16, 28));

        // The order of the addView calls sets the drawing order, since later FrameLayout children
        // draw over earlier ones.
        final Bitmap background = load(activity, "login.png");
        if (background != null) {
            final ImageView image = new ImageView(activity);
            image.setImageBitmap(background);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        final Bitmap character = load(activity, "men.png");
        if (character != null) {
            final ImageView image = new ImageView(activity);
            image.setImageBitmap(character);
            // FIT_END keeps the aspect ratio and pushes the art to the bottom of its box, so it
            // rests on the screen's bottom edge.
            image.setScaleType(ImageView.ScaleType.FIT_END);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (170 * density), (int) (270 * density));
            params.gravity = Gravity.START | Gravity.BOTTOM;
            params.leftMargin = (int) (24 * density);
            root.addView(image, params);
        }
        final Bitmap logo = load(activity, "logo_small.png");
        if (logo != null) {
            final ImageView image = new ImageView(activity);
            image.setImageBitmap(logo);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (170 * density), (int) (62 * density));
            params.gravity = Gravity.START | Gravity.TOP;
            params.leftMargin = (int) (20 * density);
            params.topMargin = (int) (14 * density);
            root.addView(image, params);
            // Setting the scale type after addView still applies, since nothing has been drawn
            // yet; FIT_START pins the logo to the top-left of its 170x62 dp box.
            image.setScaleType(ImageView.ScaleType.FIT_START);
        }

        final LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        final TextView titleText = label(activity, 16, true);
        final TextView statusText = label(activity, 13, false);
        // Either bitmap may be null here; onDraw substitutes a colored rectangle for each one that
        // is missing.
        final ProgressBarView bar = new ProgressBarView(activity,
                load(activity, "loading_di.png"), load(activity, "loading.png"));
        panel.addView(titleText);
        panel.addView(bar, new LinearLayout.LayoutParams((int) (360 * density), (int) (22 * density)));
        panel.addView(statusText);
        // This must come after the addView with explicit params; before that the bar has no layout
        // params and the cast would yield null.
        final LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
        // Leaves 8 dp between the title and the bar and 6 dp between the bar and the status line.
        barParams.setMargins(0, (int) (8 * density), 0, (int) (6 * density));

        final FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        panelParams.bottomMargin = (int) (28 * density);
        root.addView(panel, panelParams);

        activity.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The title is the bold label above the bar, the status the small label under it.
        return new UpdaterScreen(bar, statusText, titleText);
    }

    /** A centered white label with a dark shadow. */
    private static TextView label(final Activity activity, final int size, final boolean bold) {
        // setTextSize with a bare number is in sp, so the labels follow the user's font scale.
        final TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setTextSize(size);
        text.setGravity(Gravity.CENTER);
        // Shadow radius 3 px, offset 1 px right and down, to keep white text readable over a
        // bright background.
        text.setShadowLayer(3, 1, 1, Color.BLACK);
        if (bold) {
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return text;
    }

    private static Bitmap load(final Activity activity, final String name) {
        InputStream input = null;
        try {
            input = activity.getAssets().open("shl_updater/" + name);
            // Returns null both when decoding fails and, through the catch, when the asset cannot
            // be opened, so callers need only a null check.
            return BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (input != null) {
                // A failure while closing is swallowed so it cannot replace the decoded bitmap as
                // the result.
                try { input.close(); } catch (Exception ignored) { }
            }
        }
    }

    /** The loading bar: a track with the filled part drawn over it. */
    static final class ProgressBarView extends View {
        private final Bitmap track, fill;
        /**
         * Bitmap filtering smooths the track and fill images when they are stretched to the view's
         * size.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Progress in permille, kept within 0..1000 by setProgress.
         */
        private int progress;

        ProgressBarView(final Activity activity, final Bitmap track, final Bitmap fill) {
            super(activity);
            this.track = track;
            this.fill = fill;
        }

        void setProgress(final int permille) {
            // Clamps out-of-range input: 1500 becomes 1000 and -5 becomes 0.
            this.progress = Math.max(0, Math.min(1000, permille));
            // postInvalidate queues the redraw on the UI thread, so an updater running in the
            // background can call this directly.
            postInvalidate();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            final int width = getWidth(), height = getHeight();
            final Rect full = new Rect(0, 0, width, height);
            // The filled width scales with progress; a 720 px bar at 250 permille fills
            // 720*250/1000 = 180 px.
            final Rect part = new Rect(0, 0, width * progress / 1000, height);
            if (track != null) {
                // A null source rectangle stretches the whole bitmap over the destination.
                canvas.drawBitmap(track, null, full, paint);
            } else {
                paint.setColor(Color.argb(160, 0, 0, 0));
                canvas.drawRect(full, paint);
            }
            // Skips the fill when the integer division rounds to zero width, as with 1 permille on
            // a bar narrower than 1000 px.
            if (part.width() > 0) {
                if (fill != null) {
                    canvas.drawBitmap(fill, null, part, paint);
                } else {
                    paint.setColor(Color.rgb(240, 180, 40));
                    canvas.drawRect(part, paint);
                }
            }
        }
    }

}
