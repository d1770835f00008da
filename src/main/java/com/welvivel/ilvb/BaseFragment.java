package com.welvivel.ilvb;

import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    /** The support library of this build has no Fragment.getContext(). */
    public Context getContext() {
        return getActivity();
    }
}
