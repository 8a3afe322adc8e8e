/*
 * Shows a top-anchored dialog for finding users by text, country, language and gender, and passes
 * the chosen criteria to the host activity as a Bundle. The host must implement SearchListener.
 * Tapping or focusing the country or language field asks the host to show a selection list. The
 * search button builds the Bundle in startSearch, then calls onSearchRequested followed by
 * onSearchDispatched. The current user's identity comes from the application session loaded in
 * onCreate.
 */
package com.calnoza.lringoplus.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

public class SearchUserFragment extends DialogFragment {
	EditText searchTextInput;
	Spinner genderSpinner;
	public Global_objects globalObjects;
	View rootView;
	private EditText countryInput;
	private EditText languageInput;

    SearchListener listener;
    /**
     * Implemented by the host. onSearchFieldClicked receives a title, an array resource of
     * choices, a view id and a label.
     */
    public interface SearchListener {

        void onSearchFieldClicked(String title, int resource, int inputId, String label);
        void onSearchDispatched();

        void onSearchRequested(Bundle searchData);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

    /**
     * A host that does not implement SearchListener fails the cast, and the failure is rethrown as
     * ClassCastException carrying the context's description.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (SearchListener) context;
        } catch (ClassCastException e) {
           throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

	@SuppressLint("ResourceType")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalObjects = ((Global_objects) getActivity().getApplication());
		globalObjects.loadSession();
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@SuppressLint("ResourceType")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removes the title and makes the window background transparent so only the inflated
		// layout shows; TOP gravity pins the dialog to the top of the screen.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		rootView = inflater.inflate(R.layout.user_search_layout,
				null);
		getDialog().getWindow().setGravity(Gravity.TOP);
		searchTextInput = (EditText) rootView.findViewById(R.id.searchField);
		genderSpinner = (Spinner) rootView.findViewById(R.id.genderSpinner);

		// countryInput is bound to the languageSelect view and languageInput to countrySelect. The
		// listeners below pass these same ids to the host, so each field stays paired with its own
		// view.
		countryInput = (EditText) rootView.findViewById(R.id.languageSelect);
		languageInput = (EditText) rootView.findViewById(R.id.countrySelect);
		// Both fields default to ALL, which is sent unchanged if the user picks nothing.
		countryInput.setText("ALL");
		languageInput.setText("ALL");
		// Clicks and focus gains both call the host, so taps and keyboard focus each open the
		// list.
		countryInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                listener.onSearchFieldClicked("Search User", R.array.countries_all, R.id.languageSelect, getText(R.string.search_country).toString());

			}
		});


		languageInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                listener.onSearchFieldClicked("Search User", R.array.languages_all, R.id.countrySelect, getText(R.string.search_language).toString());

			}
		});

		countryInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
                    listener.onSearchFieldClicked("Search User", R.array.countries_all, R.id.languageSelect, getText(R.string.search_country).toString());}
			}
		});

		languageInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)

                    listener.onSearchFieldClicked("Search User", R.array.languages_all, R.id.countrySelect, getText(R.string.search_language).toString());
			}
		});
		Button searchUsersButton = (Button) rootView
				.findViewById(R.id.buttonSearchUsers);
		searchUsersButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String desiredGender = "";
				// Maps spinner positions: 0 to ANY, 1 to Male, and any other position to Female.
				if (genderSpinner.getSelectedItemPosition() == 0) {
					desiredGender = "ANY";
				} else if (genderSpinner.getSelectedItemPosition() == 1) {
					desiredGender = "Male";
				} else {
					desiredGender = "Female";
				}
				// Values are trimmed before sending. For example, typing " Ana " with untouched
				// fields sends Ana, ALL, ALL and ANY.
				startSearch(searchTextInput.getText().toString().trim(), languageInput.getText().toString().trim(), countryInput.getText().toString().trim(), desiredGender);

			}
		});
		return rootView;
	}

    /**
     * listener is cleared here, so startSearch must only run while a host is attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

	/**
	 * Stretches the dialog to full width with height fitting its content; this is done in onStart
	 * because the window exists by then.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Dialog d = getDialog();
		if (d != null) {
			d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

		}
	}


	/**
	 * Builds the request with fixed Type, SearchTitle, OnlineStatus and SearchTag values plus the
	 * user's id and name from the session. It hands the request to the host before signalling
	 * dispatch, so the host receives the data first.
	 */
	public void startSearch(String text, String languageName, String countryName, String gender) {
		Bundle search = new Bundle();
		search.putString("Type", "ALL_USERS");
		search.putString("Value", globalObjects.userId);
		search.putString("Name", globalObjects.userName);
		search.putString("SearchText", text);
		search.putString("SearchTitle", "Search Results");
		search.putString("SearchLanguage", languageName);
		search.putString("SearchCountry", countryName);
		search.putString("OnlineStatus", "false");
		search.putString("SearchTag", "search");
		search.putString("SearchGender", gender);
        listener.onSearchRequested(search);
		listener.onSearchDispatched();
	}

}
