/*
 * Builds a result screen as rows inside the tlContent table. Subclasses create H2 sections in one
 * of two ways. addH2Section attaches a section at once. getH2Section builds one detached, which
 * addSectionIfHasContent later attaches only if something was added to it. Sections are filled
 * with label/value rows, plain text lines and tappable images through the addText and addImage
 * overloads, which all funnel into three worker methods. Masking follows
 * configuration.isMaskPersonalDataEnabled(), and colors come from resourcesConfiguration. The
 * builders return null and add nothing when the context, table, section, configuration or value
 * they need is missing.
 */
package com.pelmelin.core.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.R;

@Keep
public abstract class BaseResultFragment extends BaseFragment {
    /**
     * Root table that all sections are attached to; it is null before initViews and after
     * onDestroyView, which is why each method checks it.
     */
    @Nullable
    protected TableLayout tlContent;

    @Override
    protected void initViews(@NonNull View view, int buttonText) {
        super.initViews(view, buttonText);

        tlContent = view.findViewById(R.id.tlContent);
        // Clears any rows left in the layout so a rebuilt view starts with an empty table, which
        // addNoDocumentInformationSectionIfEmpty relies on to detect that nothing was added.
        tlContent.removeAllViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the reference keeps the destroyed view hierarchy from being held; later add
        // calls then become no-ops.
        tlContent = null;
    }

    /**
     * Meant to run after all other sections are built: only when the table still has no children
     * does it add a section with the given title and message.
     */
    protected void addNoDocumentInformationSectionIfEmpty(@StringRes int noDataSectionTitle, @StringRes int noDataMessage) {
        if (tlContent != null && tlContent.getChildCount() == 0) {
            final TableLayout section = getH2Section(noDataSectionTitle);
            // The four-argument addText masks regardless of field, so the static message is set
            // again afterwards to keep it readable.
            final TextView tvMessage = addText(section, getString(noDataMessage), true, false);
            // The message was added with topMargin true and inHeader false, so it keeps the normal
            // font and no single-line fitting.
            if (tvMessage != null) tvMessage.setText(getString(noDataMessage));
            addSectionIfHasContent(section);
        }
    }

    /**
     * Pairs with getH2Section: a caller builds the section detached, fills it, then calls this so
     * empty sections never reach the screen.
     */
    protected void addSectionIfHasContent(@Nullable TableLayout section) {
        if (tlContent == null || section == null) return;
        // view along with its header will always count as 2 views, as a result hasContent will indicate a header with at least 1 data element
        final boolean hasContent = section.getChildCount() > 1;

        if (hasContent) tlContent.addView(section);
    }

    /**
     * addText calls this before adding its row, so the divider sits above the row it belongs to.
     */
    private void addDivider(@Nullable TableLayout section) {
        final Context context = getContext();
        if (context == null || section == null) return;

        final View view = LayoutInflater.from(context).inflate(R.layout.readid_view_result_divider, section, false);
        section.addView(view);
    }

    @Nullable
    protected TableLayout addH2Section(int title) {
        if (tlContent == null) return null;
        final TableLayout section = getH2Section(title);
        if (section != null) tlContent.addView(section);
        return section;
    }

    @Nullable
    protected TableLayout getH2Section(int title) {
        final Context context = getContext();
        if (context == null || resourcesConfiguration == null) return null;
        // tlContent is passed as parent with attach false, so the section gets layout params for
        // that parent without being added to it.
        final TableLayout section = (TableLayout) LayoutInflater.from(context).inflate(R.layout.readid_view_result_h2, tlContent, false);
        final TextView tvTitle = section.findViewById(R.id.tvTitle);
        tvTitle.setTextColor(resourcesConfiguration.getH2TextColor(context));
        tvTitle.setText(title);
        return section;
    }

    @Nullable
    protected ViewGroup addText(@Nullable TableLayout section, int label, @Nullable String value) {
        // Shorthand: no masking, divider added.
        return addText(section, label, value, false, true);
    }

    @Nullable
    protected ViewGroup addText(@Nullable TableLayout section, @NonNull String label, @Nullable String value, boolean addDivider) {
        return addText(section, label, null, value, null, false, false, null, addDivider);
    }

    /**
     * removeDigits drives both masking and the divider: true gives a masked row preceded by a
     * divider, false an unmasked row without one.
     */
    @Nullable
    protected ViewGroup addText(@Nullable TableLayout section, int label, @Nullable String value, boolean removeDigits) {
        return addText(section, label, value, removeDigits, removeDigits);
    }

    @Nullable
    protected ViewGroup addText(@Nullable TableLayout section, int label, @Nullable String value, boolean removeDigits, boolean addDivider) {
        // getString needs an attached fragment, so the context is checked before the resource is
        // resolved.
        if (getContext() == null) return null;
        return addText(section, getString(label), null, value, null, removeDigits, false, null, addDivider);
    }

    @Nullable
    protected ViewGroup addText(@Nullable TableLayout section, int label, @Nullable String value, @Nullable String value2) {
        if (getContext() == null) return null;
        return addText(section, getString(label), null, value, value2, false, false, null, true);
    }

    /**
     * Worker for all label/value overloads: it inflates a row with label, value, an optional
     * second value and an optional second label with image, appends it to section and returns it.
     * label2 is only shown together with the image.
     */
    @Nullable
    protected ViewGroup addText(
            @Nullable TableLayout section,
            @NonNull String label,
            @Nullable String label2,
            @Nullable String value,
            @Nullable String value2,
            boolean removeDigits,
            boolean useOcrFont,
            @Nullable Bitmap image,
            boolean addDivider) {
        final Context context = getContext();
        // A null or empty value means no row at all, so callers can pass optional fields
        // unchecked; join returning null depends on this.
        if (context == null || configuration == null || resourcesConfiguration == null || section == null || TextUtils.isEmpty(value)) return null;
        // Masking needs both removeDigits and the global setting, and replaces every character:
        // "AB12" becomes "****", so the length stays visible.
        final String valueToDisplay = value == null || !removeDigits || !configuration.isMaskPersonalDataEnabled() ? value : value.replaceAll(".", "*");
        final ViewGroup row = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.readid_view_result_label_text, section, false);
        final TextView tvLabel = row.findViewById(R.id.tvLabel);
        final TextView tvValue = row.findViewById(R.id.tvValue);
        tvLabel.setText(label);
        tvLabel.setTextColor(resourcesConfiguration.getTextColor(context));
        tvValue.setText(valueToDisplay);

        // The value is set in the readid_ocr_b font.
        if (useOcrFont) {
            tvValue.setTypeface(ResourcesCompat.getFont(context, R.font.readid_ocr_b));
        }

        tvValue.setTextColor(resourcesConfiguration.getTextColor(context));

        final TextView tvValue2 = row.findViewById(R.id.tvValue2);
        // The second value is set to GONE when empty so it takes no space in the row.
        if (!TextUtils.isEmpty(value2)) {
            tvValue2.setText(value2);
            tvValue2.setTextColor(resourcesConfiguration.getTextColor(context));
            tvValue2.setVisibility(View.VISIBLE);
        } else {
            tvValue2.setVisibility(View.GONE);
        }

        final TextView tvLabel2 = row.findViewById(R.id.tvLabel2);
        final ImageView ivImage = row.findViewById(R.id.ivImage);
        // The image and its label appear only when MRZ field images are enabled, an image was
        // passed, and this row is not being masked.
        if (mrzConfiguration != null && mrzConfiguration.isShowMRZFieldImagesEnabled() && !(configuration.isMaskPersonalDataEnabled() && removeDigits) && image != null) {
            tvLabel2.setText(label2);
            tvLabel2.setTextColor(resourcesConfiguration.getH2TextColor(context));
            tvLabel2.setVisibility(View.VISIBLE);
            ivImage.setImageBitmap(image);
            ivImage.setVisibility(View.VISIBLE);
        } else {
            tvLabel2.setVisibility(View.GONE);
            ivImage.setVisibility(View.GONE);
        }
        if(addDivider) {
            addDivider(section);
        }
        section.addView(row);
        return row;
    }

    @Nullable
    protected TextView addText(@Nullable TableLayout section, @Nullable String text, boolean topMargin) {
        return addText(section, text, topMargin, true);
    }

    /**
     * Adds a standalone text line; unlike the row variant, masking here depends only on the global
     * setting, with no per-call opt-out.
     */
    @Nullable
    protected TextView addText(@Nullable TableLayout section, @Nullable String text, boolean topMargin, boolean inHeader) {
        final Context context = getContext();
        if (context == null || configuration == null || resourcesConfiguration == null || section == null || TextUtils.isEmpty(text)) return null;
        final String valueToDisplay = text == null || !configuration.isMaskPersonalDataEnabled() ? text : text.replaceAll(".", "*");
        final TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.readid_view_result_text, section, false);
        textView.setText(valueToDisplay);
        if(inHeader) {
            // Header text is forced to one line in the OCR-B font and fitted to the screen width
            // minus a margin on each side, e.g. 1080 px minus 2 × 32 px gives 1016 px.
            textView.setLines(1);
            textView.setTypeface(ResourcesCompat.getFont(context, R.font.readid_ocr_b));
            setFittingTextSize(textView, getResources().getDisplayMetrics().widthPixels - getResources().getDimension(R.dimen.readid_margin) * 2);
        }
        textView.setTextColor(resourcesConfiguration.getTextColor(context));
        // The cast assumes the inflated view carries margin layout params from the section.
        if (!topMargin) {
            ((ViewGroup.MarginLayoutParams) textView.getLayoutParams()).topMargin = 0;
        }
        section.addView(textView);
        return textView;
    }

    @Nullable
    protected ImageView addImage(
            @Nullable TableLayout section,
            @Nullable Bitmap bitmap,
            @Nullable String transitionName,
            @NonNull String screen,
            @NonNull Class<? extends Fragment> backFragment) {
        // Passing 0 for both sizes keeps the size from the inflated layout.
        return addImage(section, bitmap, 0, 0, transitionName, screen, backFragment);
    }

    @Nullable
    protected ImageView addImage(
            @Nullable TableLayout section,
            @Nullable Bitmap bitmap,
            float width,
            float height,
            @Nullable String transitionName,
            @NonNull String screen,
            @NonNull Class<? extends Fragment> backFragment) {
        final Context context = getContext();
        if (context == null || section == null || bitmap == null) return null;

        final ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.readid_view_result_image, section, false);
        imageView.setImageBitmap(bitmap);

        // Sizes are rounded to whole pixels, and 0 leaves that dimension as WRAP_CONTENT: width
        // 120.4 and height 0 give 120 × WRAP_CONTENT. When both are 0 the inflated params stay
        // untouched.
        final int iWidth = Math.round(width);
        final int iHeight = Math.round(height);
        if (iWidth != 0 || iHeight != 0) {
            final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = iWidth == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : iWidth;
            layoutParams.height = iHeight == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : iHeight;
            imageView.setLayoutParams(layoutParams);
        }

        // Only images with a transition name are tappable; a tap opens ImageFragment with this
        // view, and screen and backFragment tell it what to log and where to return.
        if (transitionName != null) {
            imageView.setTransitionName(transitionName);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageFragment.show(getActivity(), bitmap, imageView, screen, backFragment);
                }
            });
        }

        section.addView(imageView);
        return imageView;
    }

    /**
     * Colors a view in the error color when warning is true and returns true; when warning is
     * false, or the context, view or colors are missing, it returns warning unchanged and colors
     * nothing.
     */
    protected boolean setWarning(@Nullable View view, boolean warning) {
        final Context context = getContext();
        if (!warning || context == null || view == null || resourcesConfiguration == null) return warning;
        final View title;
        final View value;
        final View value2;
        // A bare TextView is colored itself; any other view is searched for a title and two
        // values.
        if (view instanceof TextView) {
            title = null;
            value = view;
            value2 = null;
        } else {
            title = view.findViewById(R.id.tvTitle);
            value = view.findViewById(R.id.tvValue);
            value2 = view.findViewById(R.id.tvValue2);
        }
        // A view with a tvTitle, such as an H2 section, gets only its title colored; rows without
        // one get both values colored.
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(resourcesConfiguration.getErrorColor(context));
        } else {
            if (value instanceof TextView) {
                ((TextView) value).setTextColor(resourcesConfiguration.getErrorColor(context));
            }
            if (value2 instanceof TextView) {
                ((TextView) value2).setTextColor(resourcesConfiguration.getErrorColor(context));
            }
        }
        return true;
    }

    @Nullable
    protected <T> String join(@Nullable Iterable<T> tokens) {
        if (tokens == null || !tokens.iterator().hasNext()) return null;
        return TextUtils.join(", ", tokens);
    }
}
