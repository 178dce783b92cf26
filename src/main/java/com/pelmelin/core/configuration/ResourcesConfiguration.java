/*
 * Holds optional theme overrides (colors, a header logo and a status bar text flag) that callers
 * set through chained setters, each of which returns the same instance. Every getter that takes a
 * Context returns the override when one is stored and otherwise reads the matching color, boolean
 * or drawable resource, so null in a field means "use the default". Button and tab colors are
 * merged into ColorStateList objects keyed on pressed/disabled or selected state. Button fill and
 * border lists are then built into a rounded GradientDrawable. The logo is held as PNG bytes and
 * decoded again on every read.
 */
package com.pelmelin.core.configuration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelmelin.core.R;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

@Keep
public class ResourcesConfiguration implements Serializable {

    /**
     * The check runs on the PNG output in setHeaderLogo, not on the bitmap's pixel memory. An
     * encoding of exactly 500000 bytes is kept, and one of 500001 bytes is dropped.
     */
    private static final int HEADER_LOGO_MAX_SIZE = 500000; // Maximum size in bytes of the PNG-encoded header logo (500KB)

    /**
     * Null until setStatusBarColor stores a value. Passing null to that setter clears the override
     * again, and the same pattern holds for every color field below.
     */
    @ColorInt
    private Integer statusBarColor;

    @ColorInt
    private Integer backgroundColor;

    @ColorInt
    private Integer headerColor;

    /**
     * PNG-encoded logo, or null for the resource default. It is only assigned when the encoding
     * fits HEADER_LOGO_MAX_SIZE, and it is decoded into a new Bitmap on each getHeaderLogo call.
     */
    private byte[] headerLogo;

    @ColorInt
    private Integer textColor;

    @ColorInt
    private Integer h2TextColor;

    @ColorInt
    private Integer progressBarColor;

    @ColorInt
    private Integer primaryButtonColor;

    @ColorInt
    private Integer primaryButtonPressedColor;

    @ColorInt
    private Integer primaryButtonDisabledColor;

    @ColorInt
    private Integer primaryButtonTextColor;

    @ColorInt
    private Integer primaryButtonPressedTextColor;

    @ColorInt
    private Integer primaryButtonDisabledTextColor;

    @ColorInt
    private Integer primaryButtonBorderColor;

    @ColorInt
    private Integer primaryButtonPressedBorderColor;

    @ColorInt
    private Integer primaryButtonDisabledBorderColor;

    @ColorInt
    private Integer secondaryButtonColor;

    @ColorInt
    private Integer secondaryButtonPressedColor;

    @ColorInt
    private Integer secondaryButtonDisabledColor;

    @ColorInt
    private Integer secondaryButtonTextColor;

    @ColorInt
    private Integer secondaryButtonPressedTextColor;

    @ColorInt
    private Integer secondaryButtonDisabledTextColor;

    @ColorInt
    private Integer secondaryButtonBorderColor;

    @ColorInt
    private Integer secondaryButtonPressedBorderColor;

    @ColorInt
    private Integer secondaryButtonDisabledBorderColor;

    @ColorInt
    private Integer iconButtonColor;

    @ColorInt
    private Integer iconButtonPressedColor;

    @ColorInt
    private Integer iconButtonDisabledColor;

    @ColorInt
    private Integer errorColor;

    @ColorInt
    private Integer warningColor;

    /**
     * Boolean rather than boolean so there are three states: null defers to the resource flag, and
     * true or false overrides it.
     */
    private Boolean statusBarDarkTextEnabled;

    @ColorInt
    private Integer tabTextColor;

    @ColorInt
    private Integer tabSelectedTextColor;

    @ColorInt
    private Integer tabIndicatorColor;

    @NonNull
    public ResourcesConfiguration setStatusBarColor(@ColorInt @Nullable Integer statusBarColor) {
        this.statusBarColor = statusBarColor;

        return this;
    }

    @ColorInt
    public int getStatusBarColor(@NonNull Context context) {
        // Any stored value wins, even one equal to the resource color, and it is auto-unboxed to
        // the int return type.
        if (statusBarColor != null) return statusBarColor;

        return ContextCompat.getColor(context, R.color.readid_status_bar_color);
    }

    @NonNull
    public ResourcesConfiguration setStatusBarDarkTextEnabled(@Nullable Boolean statusBarDarkTextEnabled) {
        this.statusBarDarkTextEnabled = statusBarDarkTextEnabled;

        return this;
    }

    /**
     * Same override-or-default rule as the colors, but the fallback is read with
     * Resources.getBoolean instead of a color lookup.
     */
    public boolean isStatusBarDarkTextEnabled(@NonNull Context context) {
        if (statusBarDarkTextEnabled != null) return statusBarDarkTextEnabled;

        return context.getResources().getBoolean(R.bool.readid_status_bar_dark_text);
    }

    @NonNull
    public ResourcesConfiguration setBackgroundColor(@ColorInt @Nullable Integer backgroundColor) {
        this.backgroundColor = backgroundColor;

        return this;
    }

    @ColorInt
    public int getBackgroundColor(@NonNull Context context) {
        if (backgroundColor != null) return backgroundColor;

        return ContextCompat.getColor(context, R.color.readid_background_color);
    }

    @NonNull
    public ResourcesConfiguration setHeaderColor(@ColorInt @Nullable Integer headerColor) {
        this.headerColor = headerColor;

        return this;
    }

    @ColorInt
    public int getHeaderColor(@NonNull Context context) {
        if (headerColor != null) return headerColor;

        return ContextCompat.getColor(context, R.color.readid_header_color);
    }

    @NonNull
    public ResourcesConfiguration setHeaderLogo(@Nullable Bitmap bitmap) {
        // Null clears any stored logo, so later reads fall back to the bundled drawable.
        if (bitmap == null) {
            headerLogo = null;
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output for this
            // format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] streamImg = stream.toByteArray();

            // An oversized encoding leaves headerLogo untouched, so a logo stored by an earlier
            // call stays in effect instead of being cleared.
            if (streamImg.length <= HEADER_LOGO_MAX_SIZE) { // Logos larger than the maximum size are ignored
                headerLogo = streamImg;
            }
        }

        return this;
    }

    @NonNull
    public Bitmap getHeaderLogo(@NonNull Context context) {
        // Starts as null so one null check covers two cases: no stored bytes, and bytes that
        // BitmapFactory could not decode.
        Bitmap bitmap = null;

        if (headerLogo != null) {
            bitmap = BitmapFactory.decodeByteArray(headerLogo, 0, headerLogo.length);
        }

        // Reached when no logo was set or decoding returned null. In both cases the bundled
        // resource is decoded instead.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.readid_header_logo);
        }

        return bitmap;
    }

    @NonNull
    public ResourcesConfiguration setTextColor(@ColorInt @Nullable Integer textColor) {
        this.textColor = textColor;

        return this;
    }

    @ColorInt
    public int getTextColor(@NonNull Context context) {
        if (textColor != null) return textColor;

        return ContextCompat.getColor(context, R.color.readid_text_color);
    }

    @NonNull
    public ResourcesConfiguration setH2TextColor(@ColorInt @Nullable Integer h2TextColor) {
        this.h2TextColor = h2TextColor;

        return this;
    }

    @ColorInt
    public int getH2TextColor(@NonNull Context context) {
        if (h2TextColor != null) return h2TextColor;

        return ContextCompat.getColor(context, R.color.readid_h2_text_color);
    }

    @NonNull
    public ResourcesConfiguration setProgressBarColor(@ColorInt @Nullable Integer progressBarColor) {
        this.progressBarColor = progressBarColor;

        return this;
    }

    @ColorInt
    public int getProgressBarColor(@NonNull Context context) {
        if (progressBarColor != null) return progressBarColor;

        return ContextCompat.getColor(context, R.color.readid_progress_bar_color);
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonColor(@ColorInt @Nullable Integer primaryButtonColor) {
        this.primaryButtonColor = primaryButtonColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonPressedColor(@ColorInt @Nullable Integer primaryButtonPressedColor) {
        this.primaryButtonPressedColor = primaryButtonPressedColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonDisabledColor(@ColorInt @Nullable Integer primaryButtonDisabledColor) {
        this.primaryButtonDisabledColor = primaryButtonDisabledColor;

        return this;
    }

    /**
     * Private because callers only get the fill colors inside the drawable built by
     * getPrimaryButtonBackground.
     */
    @NonNull
    private ColorStateList getPrimaryButtonState(@NonNull Context context) {
        // Each of the three colors falls back to its own resource independently. For example, if
        // only primaryButtonPressedColor is set, the pressed state uses it, while the normal and
        // disabled states come from resources.
        return getColorStateList(
                context,
                primaryButtonColor,
                R.color.readid_button_primary_color,
                primaryButtonPressedColor,
                R.color.readid_button_primary_pressed_color,
                primaryButtonDisabledColor,
                R.color.readid_button_primary_disabled_color
        );
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonTextColor(@ColorInt @Nullable Integer primaryButtonTextColor) {
        this.primaryButtonTextColor = primaryButtonTextColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonPressedTextColor(@ColorInt @Nullable Integer primaryButtonPressedTextColor) {
        this.primaryButtonPressedTextColor = primaryButtonPressedTextColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonDisabledTextColor(@ColorInt @Nullable Integer primaryButtonDisabledTextColor) {
        this.primaryButtonDisabledTextColor = primaryButtonDisabledTextColor;

        return this;
    }

    /**
     * Public, unlike the fill and border lists, because text color is applied on its own rather
     * than through the background drawable.
     */
    @NonNull
    public ColorStateList getPrimaryButtonTextState(@NonNull Context context) {
        return getColorStateList(
                context,
                primaryButtonTextColor,
                R.color.readid_button_primary_text_color,
                primaryButtonPressedTextColor,
                R.color.readid_button_primary_pressed_text_color,
                primaryButtonDisabledTextColor,
                R.color.readid_button_primary_disabled_text_color
        );
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonBorderColor(@ColorInt @Nullable Integer primaryButtonBorderColor) {
        this.primaryButtonBorderColor = primaryButtonBorderColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonPressedBorderColor(@ColorInt @Nullable Integer primaryButtonPressedBorderColor) {
        this.primaryButtonPressedBorderColor = primaryButtonPressedBorderColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setPrimaryButtonDisabledBorderColor(@ColorInt @Nullable Integer primaryButtonDisabledBorderColor) {
        this.primaryButtonDisabledBorderColor = primaryButtonDisabledBorderColor;

        return this;
    }

    /**
     * Feeds the stroke of the primary button background. It follows the same pressed, disabled,
     * default ordering as the fill list.
     */
    @NonNull
    private ColorStateList getPrimaryButtonBorderState(@NonNull Context context) {
        return getColorStateList(
                context,
                primaryButtonBorderColor,
                R.color.readid_button_primary_border_color,
                primaryButtonPressedBorderColor,
                R.color.readid_button_primary_pressed_border_color,
                primaryButtonDisabledBorderColor,
                R.color.readid_button_primary_disabled_border_color
        );
    }

    @NonNull
    public Drawable getPrimaryButtonBackground(@NonNull Context context) {
        // Builds a new GradientDrawable on each call, so separate buttons do not share one
        // drawable instance.
        return getButtonBackground(context, getPrimaryButtonState(context), getPrimaryButtonBorderState(context));
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonColor(@ColorInt @Nullable Integer secondaryButtonColor) {
        this.secondaryButtonColor = secondaryButtonColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonPressedColor(@ColorInt @Nullable Integer secondaryButtonPressedColor) {
        this.secondaryButtonPressedColor = secondaryButtonPressedColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonDisabledColor(@ColorInt @Nullable Integer secondaryButtonDisabledColor) {
        this.secondaryButtonDisabledColor = secondaryButtonDisabledColor;

        return this;
    }

    /**
     * The secondary counterpart of getPrimaryButtonState. It uses the same state order but its own
     * fields and resource fallbacks.
     */
    @NonNull
    private ColorStateList getSecondaryButtonState(@NonNull Context context) {
        return getColorStateList(
                context,
                secondaryButtonColor,
                R.color.readid_button_secondary_color,
                secondaryButtonPressedColor,
                R.color.readid_button_secondary_pressed_color,
                secondaryButtonDisabledColor,
                R.color.readid_button_secondary_disabled_color
        );
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonTextColor(@ColorInt @Nullable Integer secondaryButtonTextColor) {
        this.secondaryButtonTextColor = secondaryButtonTextColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonPressedTextColor(@ColorInt @Nullable Integer secondaryButtonPressedTextColor) {
        this.secondaryButtonPressedTextColor = secondaryButtonPressedTextColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonDisabledTextColor(@ColorInt @Nullable Integer secondaryButtonDisabledTextColor) {
        this.secondaryButtonDisabledTextColor = secondaryButtonDisabledTextColor;

        return this;
    }

    @NonNull
    public ColorStateList getSecondaryButtonTextState(@NonNull Context context) {
        return getColorStateList(
                context,
                secondaryButtonTextColor,
                R.color.readid_button_secondary_text_color,
                secondaryButtonPressedTextColor,
                R.color.readid_button_secondary_pressed_text_color,
                secondaryButtonDisabledTextColor,
                R.color.readid_button_secondary_disabled_text_color
        );
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonBorderColor(@ColorInt @Nullable Integer secondaryButtonBorderColor) {
        this.secondaryButtonBorderColor = secondaryButtonBorderColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonPressedBorderColor(@ColorInt @Nullable Integer secondaryButtonPressedBorderColor) {
        this.secondaryButtonPressedBorderColor = secondaryButtonPressedBorderColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setSecondaryButtonDisabledBorderColor(@ColorInt @Nullable Integer secondaryButtonDisabledBorderColor) {
        this.secondaryButtonDisabledBorderColor = secondaryButtonDisabledBorderColor;

        return this;
    }

    @NonNull
    private ColorStateList getSecondaryButtonBorderState(@NonNull Context context) {
        return getColorStateList(
                context,
                secondaryButtonBorderColor,
                R.color.readid_button_secondary_border_color,
                secondaryButtonPressedBorderColor,
                R.color.readid_button_secondary_pressed_border_color,
                secondaryButtonDisabledBorderColor,
                R.color.readid_button_secondary_disabled_border_color
        );
    }

    @NonNull
    public Drawable getSecondaryButtonBackground(@NonNull Context context) {
        // Same construction as the primary background, using the secondary fill and border lists.
        // Corner radius and stroke width come from the same dimension resources for both.
        return getButtonBackground(context, getSecondaryButtonState(context), getSecondaryButtonBorderState(context));
    }

    @NonNull
    public ResourcesConfiguration setIconButtonColor(@ColorInt @Nullable Integer iconButtonColor) {
        this.iconButtonColor = iconButtonColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setIconButtonPressedColor(@ColorInt @Nullable Integer iconButtonPressedColor) {
        this.iconButtonPressedColor = iconButtonPressedColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setIconButtonDisabledColor(@ColorInt @Nullable Integer iconButtonDisabledColor) {
        this.iconButtonDisabledColor = iconButtonDisabledColor;

        return this;
    }

    /**
     * Icon buttons have no border or fill drawable here. The caller gets the three-state list
     * directly.
     */
    @NonNull
    public ColorStateList getIconButtonState(@NonNull Context context) {
        return getColorStateList(
                context,
                iconButtonColor,
                R.color.readid_button_icon_color,
                iconButtonPressedColor,
                R.color.readid_button_icon_pressed_color,
                iconButtonDisabledColor,
                R.color.readid_button_icon_disabled_color
        );
    }

    @NonNull
    public ResourcesConfiguration setErrorColor(@ColorInt @Nullable Integer errorColor) {
        this.errorColor = errorColor;

        return this;
    }

    @ColorInt
    public int getErrorColor(@NonNull Context context) {
        // Plain single color with no state variants. It uses the same null-means-resource rule as
        // the other scalar getters.
        if (errorColor != null) return errorColor;

        return ContextCompat.getColor(context, R.color.readid_error_color);
    }

    @NonNull
    public ResourcesConfiguration setWarningColor(@ColorInt @Nullable Integer warningColor) {
        this.warningColor = warningColor;

        return this;
    }

    @ColorInt
    public int getWarningColor(@NonNull Context context) {
        if (warningColor != null) return warningColor;

        return ContextCompat.getColor(context, R.color.readid_warning_color);
    }

    @NonNull
    public ResourcesConfiguration setTabIndicatorColor(@ColorInt @Nullable Integer tabIndicatorColor) {
        this.tabIndicatorColor = tabIndicatorColor;

        return this;
    }

    /**
     * A single color, unlike tab text, which varies with selection through getTabTextState.
     */
    @ColorInt
    public int getTabIndicatorColor(@NonNull Context context) {
        if (tabIndicatorColor != null) return tabIndicatorColor;

        return ContextCompat.getColor(context, R.color.readid_tab_indicator_color);
    }

    @NonNull
    public ResourcesConfiguration setTabTextColor(@ColorInt @Nullable Integer tabTextColor) {
        this.tabTextColor = tabTextColor;

        return this;
    }

    @NonNull
    public ResourcesConfiguration setTabSelectedTextColor(@ColorInt @Nullable Integer tabSelectedTextColor) {
        this.tabSelectedTextColor = tabSelectedTextColor;

        return this;
    }

    /**
     * Uses the two-state tab list, where only selection matters. Pressed and disabled states are
     * not distinguished for tabs.
     */
    @NonNull
    public ColorStateList getTabTextState(@NonNull Context context) {
        return getTabColorStateList(
                context,
                tabTextColor,
                R.color.readid_tab_text_color,
                tabSelectedTextColor,
                R.color.readid_tab_selected_text_color
        );
    }

    @NonNull
    private Drawable getButtonBackground(@NonNull Context context, @NonNull ColorStateList buttonColors, @NonNull ColorStateList borderColors) {
        Resources res = context.getResources();
        // getDimension returns the resource value converted to pixels as a float for the current
        // display density.
        float buttonCornerRadius = res.getDimension(R.dimen.readid_button_corner_radius);

        GradientDrawable buttonBackgroundDrawable = new GradientDrawable();
        buttonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        // GradientDrawable takes eight radii, an x and y pair for each of the four corners.
        // Filling all eight with one value gives uniform circular corners.
        buttonBackgroundDrawable.setCornerRadii(new float[]{
                buttonCornerRadius,
                buttonCornerRadius,
                buttonCornerRadius,
                buttonCornerRadius,
                buttonCornerRadius,
                buttonCornerRadius,
                buttonCornerRadius,
                buttonCornerRadius
        });

        // Passing a ColorStateList, rather than one int, lets the drawable switch fill color as
        // the view's state changes.
        buttonBackgroundDrawable.setColor(buttonColors);

        // setStroke takes an int width, so the pixel dimension is rounded. For example, 1.5px
        // becomes 2 and 1.4px becomes 1.
        int borderWidth = Math.round(res.getDimension(R.dimen.readid_button_stroke_width));
        buttonBackgroundDrawable.setStroke(borderWidth, borderColors);

        return buttonBackgroundDrawable;
    }

    @NonNull
    private ColorStateList getColorStateList(@NonNull Context context, @ColorInt @Nullable Integer color, @ColorRes int colorRes, @ColorInt @Nullable Integer pressedColor, @ColorRes int pressedColorRes, @ColorInt @Nullable Integer disabledColor, @ColorRes int disabledColorRes) {
        // Resolves each nullable override against its resource before building the list. This
        // keeps getColorStateList(int, int, int) free of Context and null handling.
        return getColorStateList(
                color != null ? color : ContextCompat.getColor(context, colorRes),
                pressedColor != null ? pressedColor : ContextCompat.getColor(context, pressedColorRes),
                disabledColor != null ? disabledColor : ContextCompat.getColor(context, disabledColorRes)
        );
    }

    @NonNull
    private ColorStateList getColorStateList(@ColorInt int color, @ColorInt int pressedColor, @ColorInt int disabledColor) {
        // ColorStateList uses the first spec that matches the view's state, so order decides the
        // result. A negative attribute means "state absent", so the second spec matches disabled
        // views. The empty spec matches anything and must stay last. Traced: enabled and pressed
        // gives pressedColor; disabled and not pressed gives disabledColor; enabled and idle gives
        // color; pressed while disabled gives pressedColor, because pressed is checked first.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };

        // Colors are matched to states by index, so this array must stay in the same order as the
        // states array above.
        int[] colors = new int[]{
                pressedColor,
                disabledColor,
                color
        };

        return new ColorStateList(states, colors);
    }

    @NonNull
    private ColorStateList getTabColorStateList(@NonNull Context context, @ColorInt @Nullable Integer color, @ColorRes int colorRes, @ColorInt @Nullable Integer selectedColor, @ColorRes int selectedColorRes) {
        // Same resolve-then-build split as the three-state helper, but with only default and
        // selected colors.
        return getTabColorStateList(
                color != null ? color : ContextCompat.getColor(context, colorRes),
                selectedColor != null ? selectedColor : ContextCompat.getColor(context, selectedColorRes)
        );
    }

    @NonNull
    private ColorStateList getTabColorStateList(@ColorInt int color, @ColorInt int selectedColor) {
        // The selected spec comes before the catch-all empty spec. A selected tab therefore gets
        // selectedColor and every other tab gets color. Swapping the two would make every tab use
        // color.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };

        // Indexes line up with the states: position 0 is for selected and position 1 is the
        // default.
        int[] colors = new int[]{
                selectedColor,
                color
        };

        return new ColorStateList(states, colors);
    }

}
