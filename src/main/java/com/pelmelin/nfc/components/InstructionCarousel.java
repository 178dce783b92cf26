/*
 * Shows a wrapping, auto-advancing carousel of NFC reading instructions, chosen from the current
 * document type and the document's NFC location. init inflates the layout and builds the
 * instruction list once. It also wires the back and next buttons, adds one progress dot per
 * instruction and installs a pager adapter whose pages are the instruction views themselves. Every
 * position change, whether from a button, a swipe or the auto-continue runnable, ends in
 * setPosition. setPosition wraps the index and then syncs the pager, the instructions' show and
 * hide state and the dot highlight from the shared position field. Detaching from the window tears
 * this state down.
 */
package com.pelmelin.nfc.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.carousel.CarouselDocumentInstruction;
import com.pelmelin.nfc.carousel.CarouselInstruction;
import com.pelmelin.nfc.carousel.PassportCoverInstruction;
import com.pelmelin.nfc.carousel.PassportLastPageInstruction;
import com.pelmelin.nfc.carousel.PassportPhotoPageInstruction;
import com.pelmelin.nfc.carousel.PhoneTouchInstruction;
import com.pelmelin.nfc.carousel.SlideInstruction;
import com.pelmelin.nfc.location.NfcLocationHelper;

import java.util.ArrayList;
import java.util.List;

import nl.galtatia.nfcjmrtd.NFCLocation.NFCLocationManager;

public class InstructionCarousel extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Holds the pages in display order. The adapter, the position index and the progress dots all
     * index into it, and it is only changed in init and on detach.
     */
    @NonNull
    protected final List<CarouselInstruction> instructionViews = new ArrayList<>();

    @Nullable
    protected ViewPager pager;

    /**
     * Index of the current page, kept within 0..size-1 by wrapPosition.
     */
    protected int position = 0;

    @Nullable
    private LinearLayout progressLayout;

    @Nullable
    private ImageButton backButton;

    @Nullable
    private ImageButton nextButton;

    /**
     * Given to every instruction as its auto-continue handler. When run, it restarts the only
     * instruction, wraps from the last page to the first, or smooth-scrolls one page on. With 5
     * pages, position 4 goes to 0 and position 2 goes to 3.
     */
    @Nullable
    protected Runnable autoContinueRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != pager && 0 < getSize()) {
                if (1 == getSize()) {
                    instructionViews.get(0).start();
                } else if (position == getSize() - 1) {
                    pager.setCurrentItem(0, true);
                } else {
                    pager.setCurrentItem(position + 1, true);
                }
            }
        }
    };

    public InstructionCarousel(@NonNull Context context) {
        super(context);
        init();
    }

    public InstructionCarousel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InstructionCarousel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Handlers are cleared and the list emptied so that instructions no longer call back into
        // this view; after this getSize is 0 and the runnable is null.
        for (CarouselInstruction instruction : instructionViews) {
            instruction.setAutoContinueHandler(null);
        }

        if (null != pager) {
            pager.clearOnPageChangeListeners();
            pager.setAdapter(null);
        }

        instructionViews.clear();
        autoContinueRunnable = null;
    }

    private void init() {
        final Context context = getContext();
        // Without a context nothing is inflated and every view field stays null.
        if (null == context) {
            return;
        }

        final ResourcesConfiguration resourcesConfiguration = ReadIDData.getResourcesConfiguration();

        inflate(context, R.layout.readid_view_instruction_carousel, this);
        // The list is cleared first so that a repeated call does not append a second set of pages.
        instructionViews.clear();
        instructionViews.addAll(createInstructions(context));

        backButton = findViewById(R.id.ibBack);
        backButton.setOnClickListener(this);

        nextButton = findViewById(R.id.ibNext);
        nextButton.setOnClickListener(this);

        // Image tint lists need API 21 or later; older devices keep the default icon colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null != backButton) {
                backButton.setImageTintList(resourcesConfiguration.getIconButtonState(context));
            }

            if (null != nextButton) {
                nextButton.setImageTintList(resourcesConfiguration.getIconButtonState(context));
            }
        }

        // Back and next are shown only when there are at least two pages to move between.
        if (getSize() >= 2) {
            if (null != backButton) {
                backButton.setVisibility(VISIBLE);
            }

            if (null != nextButton) {
                nextButton.setVisibility(VISIBLE);
            }
        } else {
            if (null != backButton) {
                backButton.setVisibility(GONE);
            }

            if (null != nextButton) {
                nextButton.setVisibility(GONE);
            }
        }

        // Set up progress indicator.
        progressLayout = findViewById(R.id.llCarouselProgress);
        progressLayout.removeAllViews();

        // A single page gets no dots, so updateProgressIndicators then finds no children.
        if (1 < getSize()) {
            final int size = Math.round(getResources().getDimension(R.dimen.readid_carousel_progress_indicator_size));
            final int margin = Math.round(getResources().getDimension(R.dimen.readid_margin));

            for (int i = 0; i < getSize(); i++) {
                final View view = new View(context);
                view.setBackgroundResource(R.drawable.readid_instruction_carousel_progress);
                // Each dot's drawable is tinted with the configured progress color.
                view.getBackground().setColorFilter(resourcesConfiguration.getProgressBarColor(context), PorterDuff.Mode.SRC_IN);
                view.setLayoutParams(new MarginLayoutParams(size, size));

                progressLayout.addView(view);

                final MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
                // Only dots after the first get a start margin, so the gap sits between dots and
                // not before the first one.
                if (0 < i) {
                    params.setMarginStart(margin);
                }
            }
        }

        pager = findViewById(R.id.vpCarousel);
        // A limit of size-1 keeps every instruction instantiated, so each one receives the
        // auto-continue handler and none is destroyed while swiping; for example, 6 pages give a
        // limit of 5.
        pager.setOffscreenPageLimit(getSize() - 1);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return getSize();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Pages are the instruction views themselves, so identity decides the match.
                return view == object;
            }

            @Override
            @NonNull
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                final CarouselInstruction instruction = instructionViews.get(position);
                container.addView(instruction);

                // The shared runnable is handed to each page when the pager creates it.
                instruction.setAutoContinueHandler(autoContinueRunnable);

                return instruction;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(this);

        // Applies the starting index, 0 by default, to the pager, the instructions and the dots.
        setPosition(position);
    }

    @NonNull
    private List<CarouselInstruction> createInstructions(@NonNull Context context) {
        final List<CarouselInstruction> ret = new ArrayList<>();
        // A missing document type falls back to the passport sequence.
        final InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType() != null ? ReadIDData.getInternalDocumentType() : InternalDocumentType.PASSPORT;
        // The NFC location is looked up for every type, but only the passport branch uses it.
        final NFCLocationManager.DocumentNFCLocation documentNfcLocation = NfcLocationHelper.getDocumentNfcLocation(context);

        switch (internalDocumentType) {
            case ID_CARD: {
                // ID cards get three pages and driver's licenses two; every other type takes the
                // passport branch.
                ret.add(new PhoneTouchInstruction(context, 1));
                ret.add(new SlideInstruction(context, 1));
                ret.add(new CarouselDocumentInstruction(context, 1));
                break;
            }

            case DRIVERS_LICENSE: {
                ret.add(new PhoneTouchInstruction(context, 1));
                ret.add(new SlideInstruction(context, 1));
                break;
            }

            case CNIS:
            case PASSPORT:
            default: {
                ret.add(new PhoneTouchInstruction(context, 1));
                ret.add(new SlideInstruction(context, 1));
                ret.add(new PassportCoverInstruction(context, 1));
                ret.add(new CarouselDocumentInstruction(context, 1));
                ret.add(new PassportPhotoPageInstruction(context, 1));

                // The last-page hint is left out when the location is PASSPORT_INNER_BACK_MIDDLE,
                // which gives 5 pages instead of 6.
                if (documentNfcLocation != NFCLocationManager.DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                    ret.add(new PassportLastPageInstruction(context, 1));
                }
                break;
            }
        }

        return ret;
    }

    public int getSize() {
        return instructionViews.size();
    }

    /**
     * Single entry point for position changes. The steps run in this order so that the pager, the
     * instructions and the dots all read the index after it has been wrapped.
     */
    public void setPosition(int position) {
        wrapPosition(position);
        updatePager();
        updateInstructionStates();
        updateProgressIndicators();
    }

    /**
     * Wraps by one step only. With 5 pages, -1 becomes 4 and 5 becomes 0, and any in-range value
     * is kept.
     */
    private void wrapPosition(int position) {
        if (position < 0) {
            this.position = this.getSize() - 1;
        } else if (position >= this.getSize()) {
            this.position = 0;
        } else {
            this.position = position;
        }
    }

    private void updatePager() {
        // The size check skips the pager when there are no pages.
        if (null != pager && getSize() > position) {
            pager.setCurrentItem(position);
        }
    }

    private void updateInstructionStates() {
        for (int i = 0; i < getSize(); i++) {
            final CarouselInstruction instruction = instructionViews.get(i);
            if (i != position) {
                // Only the current page is shown and all others are hidden, so at most one
                // instruction animates.
                instruction.hide();
            } else {
                instruction.show();
            }
        }
    }

    private void updateProgressIndicators() {
        if (null != progressLayout) {
            for (int i = 0; i < progressLayout.getChildCount(); i++) {
                final View view = progressLayout.getChildAt(i);
                if (null != view) {
                    // The current dot is fully opaque and the others are dimmed to 0.6.
                    if (i == position) {
                        view.setAlpha(1.0f);
                    } else {
                        view.setAlpha(0.6f);
                    }
                }
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Both INVISIBLE and GONE hide the current instruction; only VISIBLE shows it.
        super.setVisibility(visibility);

        // Show or hide the current instruction along with the carousel.
        if (getSize() > position) {
            final CarouselInstruction instruction = instructionViews.get(position);
            if (null != instruction) {
                if (View.VISIBLE == visibility) {
                    instruction.show();
                } else {
                    instruction.hide();
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes and smooth scrolls land here. The equality check stops a loop when setPosition
        // has already stored the index and its own setCurrentItem call reports the same page.
        if (this.position != position) {
            this.position = position;

            setPosition(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Auto-continue is turned off for the current page's instruction while the user drags, and
        // turned back on for any other scroll state.
        final CarouselInstruction instruction = instructionViews.get(this.position);

        if (null != instruction) {
            if (ViewPager.SCROLL_STATE_DRAGGING == state) {
                instruction.setEnableAutoContinueHandler(false);
            } else {
                instruction.setEnableAutoContinueHandler(true);
            }
        }
    }

    /**
     * Clicks from other views are ignored. Back and next step by one and rely on setPosition to
     * wrap past either end.
     */
    @Override
    public void onClick(@NonNull View view) {
        final int position;

        if (view == backButton) {
            position = this.position - 1;
        } else if (view == nextButton) {
            position = this.position + 1;
        } else {
            return;
        }

        setPosition(position);
    }
}
