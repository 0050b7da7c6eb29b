/*
 * Inflates an empty layout. Each time the view is created it shows a short toast and a message
 * with getId(), which is the id of the container holding the fragment, or 0 without one; onClick
 * shows the same toast.
 */
package com.mellatra.lawyer.law;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class FragmentSetting extends BaseFragment implements View.OnClickListener {

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.empty, container, false);
		Toast.makeText(getActivity().getApplicationContext(), "很好！",
				Toast.LENGTH_SHORT).show();
		showMessage("ID=" + getId());
		return view;
	}

	@Override
	public void onClick(View v) {
		Toast.makeText(getActivity().getApplicationContext(), "很好！",
				Toast.LENGTH_SHORT).show();
	}
}
