/*
 * Shows a frameless about dialog. onCreate takes the shared application object, loads its session
 * and sets a light no-frame style. onCreateView then inflates the layout and fills in the version
 * text.
 */
package com.calnoza.lringoplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

/**
 * Simple display fragment with version info
 */
public class AboutFragment extends DialogFragment {

  /* UI Refs*/
  public Global_objects appObjects;
  View rootView;

  /* Lifecycle methods */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    /* Get reference to encapsulated app object */
    appObjects = (Global_objects) getActivity().getApplication();

    appObjects.loadSession();

    // The style has to be set in onCreate, before the dialog is built, for it to take effect.
    setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflated without a parent, so the root's layout attributes are not matched to any container.
    rootView = inflater.inflate(R.layout.fragment_about, null);
    TextView versionText = (TextView) rootView.findViewById(R.id.version);
    versionText.setText("Version 6.9.7");

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

}
