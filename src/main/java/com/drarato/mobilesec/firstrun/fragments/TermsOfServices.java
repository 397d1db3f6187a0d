/*
 * A fragment with no state that only shows one fixed layout; getInstance returns a new instance
 * typed as TermsOfServices itself.
 */
package com.drarato.mobilesec.firstrun.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarato.mobilesec.R;

public class TermsOfServices extends Fragment {

    public TermsOfServices() {
    }

    public static TermsOfServices getInstance() {
        return new TermsOfServices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the returned view to the container to the fragment
        // manager.
        return inflater.inflate(R.layout.layout_fragment_eula_termsofservices, container, false);
    }
}
