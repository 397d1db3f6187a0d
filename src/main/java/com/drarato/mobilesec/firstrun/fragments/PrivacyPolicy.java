/*
 * A fragment with no state whose only job is to inflate one fixed layout; getInstance returns a
 * new instance typed as plain Fragment.
 */
package com.drarato.mobilesec.firstrun.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarato.mobilesec.R;

public class PrivacyPolicy extends Fragment {

    public PrivacyPolicy() {
    }

    public static Fragment getInstance() {
        return new PrivacyPolicy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_fragment_eula_privacypolicy, container, false);
    }
}
