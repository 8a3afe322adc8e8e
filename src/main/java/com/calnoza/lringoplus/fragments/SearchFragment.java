/*
 * Lets the user pick one entry from a string-array resource, filtered as they type. onCreate reads
 * the array id, view id, caller tag and hint from the arguments. onCreateView binds an
 * ArrayAdapter to the list and a TextWatcher to the search box, and each text change runs the
 * adapter's filter. A tap sends the trimmed text of the tapped visible item, with the stored from
 * and view id, to the host through SearchItemListener.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

public class SearchFragment extends DialogFragment {
	
	/**
	 * The tag argument is always "Search List"; from and viewId are passed back as they came in
	 * the arguments.
	 */
	public interface SearchItemListener {
		public void onSearchItemSelected(String from, String tag, int viewId, String selected);
	}

	SearchItemListener listener;
	private View rootView;
	private int arrayResId;
	private ListView listView;
	private ArrayAdapter adapter;
	private String filterText;
	private EditText searchBox;
	private String from;
	private int itemViewId;
    public Global_objects app;

	public void onAttach(Context context) {
	    super.onAttach(context);
	     try {
	        listener = (SearchItemListener) context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString()
	                + " must implement OnArticleSelectedListener");
	    }
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Global_objects)getActivity().getApplication();
        app.loadSession();
        from = getArguments().getString("from");
        arrayResId  = getArguments().getInt("arrayId");
        itemViewId  = getArguments().getInt("viewId");
        filterText = getArguments().getString("FilterText");
        // setStyle has to be called before the dialog is created, so it belongs in onCreate.
        this.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		rootView = inflater.inflate(R.layout.fragment_searchable_list, null);
		adapter = ArrayAdapter.createFromResource(getActivity(), arrayResId, android.R.layout.simple_list_item_1);			
		searchBox = (EditText) rootView.findViewById(R.id.editTextSearch);
	    searchBox.setHint(filterText);
	    searchBox.addTextChangedListener(filterWatcher);
		listView = (ListView) rootView.findViewById(R.id.listViewSearch);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// getItem works on the filtered list, so the tap reports the text shown in that
				// row, not the entry at that index in the original array.
				listener.onSearchItemSelected(from, "Search List", itemViewId, getAdapter(SearchFragment.this).getItem(position).toString().trim());	
			}
	   	});
		searchBox.clearFocus();
		return rootView;
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		// The watcher is removed through the same field instance that onCreateView added.
		searchBox.removeTextChangedListener(filterWatcher);
	}
	
	@Override
    public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	/**
	 * setText("") fires onTextChanged with empty text, which filters back to the full array each
	 * time the dialog resumes; the value returned by getFilter here is not used.
	 */
	public void onResume() {
		super.onResume();
		searchBox.setText("");
		adapter.getFilter();
	}
	
	/**
	 * Kept in a field because removeTextChangedListener only removes the exact instance that was
	 * added.
	 */
	private TextWatcher filterWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			getAdapter(SearchFragment.this).getFilter().filter(s);	        	
		}	        	
	};

	/**
	 * Static accessor that the anonymous listener and watcher use to reach this fragment's
	 * adapter.
	 */
	static ArrayAdapter getAdapter(SearchFragment outerClass) {
		  return outerClass.adapter;
	}
	
	static String getFrom(SearchFragment outerClass) {
		  return outerClass.from;
	}
	
	static int getItemViewId(SearchFragment outerClass) {
		  return outerClass.itemViewId;
	}

}
