/*
 * A placeholder page: newInstance puts the text straight into a field, and onCreateView shows it
 * in one centred TextView.
 */
package it.cysatro.platform.bitonto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A placeholder page that only shows its text, centred.
 */
public class TestFragment extends Fragment {
	
	/**
	 * Only newInstance sets this, so a fragment made with the plain constructor keeps the initial
	 * value.
	 */
	private String content = "";
	
	public static TestFragment newInstance(String pContent){
		TestFragment fragment = new TestFragment();
		fragment.content = pContent;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The returned TextView is the fragment's whole view, and no layout is inflated.
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setText(content);
		return text;
	}
}
