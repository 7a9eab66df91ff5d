/*
 * Shows the about page and closes it again: the inflated root view gets this fragment as its click
 * listener, and a tap on it pops the back stack. A static helper reads the version name of the
 * running package.
 */
package com.evritix.ebike.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;

public class AboutFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Looks up this app's own package with no extra flags and returns its versionName. If the
	 * lookup throws NameNotFoundException, the exception's localized message is returned in its
	 * place, so callers get a String rather than an exception.
	 */
	public static String getAppVersion(Context context) {
		PackageManager manager = null;
		PackageInfo info = null;
		String version = null;
		String name = context.getPackageName();
		
		manager = context.getPackageManager();
		try {
			info = manager.getPackageInfo(name, 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = e.getLocalizedMessage();
		}
				
		return version;
	}

	private EBikeApp mApp;
	private View mView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = EBikeApp.get(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Kept so onClick can tell a tap on the root apart from any other view that reports to
		// this listener.
		mView = view;
		
		view.setOnClickListener(this);
		view.setOnTouchListener(mApp.TTV);
	}

	@Override
	public void onClick(View v) {
		if (v == mView) {
			getFragmentManager().popBackStack();
		}
	}
}
