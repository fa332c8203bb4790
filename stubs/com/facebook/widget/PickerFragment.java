/* Stand-in of the Facebook SDK 3.x (a sign-in service, not rebuilt here): only the members that the app calls. */
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.FacebookException;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the items that pass the filter, each one checkable, under a Done button.
 */
public abstract class PickerFragment<T extends GraphObject> extends Fragment {

	private GraphObjectFilter<T> filter;
	private OnDoneButtonClickedListener onDoneButtonClickedListener;
	private OnErrorListener onErrorListener;
	private final List<T> items = new ArrayList<T>();
	private final List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private LinearLayout list;

	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	public interface GraphObjectFilter<T> {
		boolean includeItem(T graphObject);
	}

	/** The items to pick from, with the text that shows each. */
	abstract List<T> getItems();

	abstract String getText(T item);

	public void setFilter(GraphObjectFilter<T> filter) {
		this.filter = filter;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
		onDoneButtonClickedListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void loadData(boolean forceReload) {
		// forceReload is ignored, and items load synchronously from getItems; the SDK fetches them
		// in the background.
		items.clear();
		try {
			for (T item : getItems()) {
				if (filter == null || filter.includeItem(item))
					items.add(item);
			}
		} catch (FacebookException e) {
			if (onErrorListener != null)
				onErrorListener.onError(this, e);
		}
		showItems();
	}

	public List<T> getSelection() {
		List<T> selection = new ArrayList<T>();
		for (int i = 0; i < checkBoxes.size(); i++) {
			if (checkBoxes.get(i).isChecked())
				selection.add(items.get(i));
		}
		return selection;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A plain list of checkboxes under Done, with no pictures or search box, unlike the SDK's
		// picker.
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		Button done = new Button(getActivity());
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDoneButtonClickedListener != null)
					onDoneButtonClickedListener.onDoneButtonClicked(PickerFragment.this);
			}
		});
		view.addView(done);
		ScrollView scrollView = new ScrollView(getActivity());
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(list);
		view.addView(scrollView);
		showItems();
		return view;
	}

	private void showItems() {
		if (list == null)
			return;
		list.removeAllViews();
		checkBoxes.clear();
		for (T item : items) {
			CheckBox checkBox = new CheckBox(getActivity());
			checkBox.setText(getText(item));
			checkBoxes.add(checkBox);
			list.addView(checkBox);
		}
	}
}
