package com.pelmelin.core.fragments;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

/**
 * Marker for navigation: going to it ends the activity with RESULT_CANCELED. Never instantiated.
 */
@Keep
public final class Cancel extends Fragment {
}
