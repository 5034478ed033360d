package app.ui;

import android.support.v4.app.Fragment;

/**
 * Selection 3 of SubContentActivity; nothing opens it, so it shows nothing.
 */
public class SubOptionThreeFragment extends Fragment {
}
