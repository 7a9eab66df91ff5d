/*
 * Settings page for the bike. A spinner picks the wheel diameter, and a row clears the trip
 * history after a yes/no dialog. Diameters come from a fixed static table of label/code pairs.
 * When the view is created, the spinner is preselected to the entry whose code matches the
 * diameter in the app's Status, and each later selection sends that entry's code through the app.
 * Clearing the trip is requested only from the positive button of this fragment's own dialog. A
 * tap on the root view pops the back stack.
 */
package com.evritix.ebike.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EBikeSettingFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Each pair holds a label and a code. The list position is the spinner position, and the byte
	 * is the value sent to the bike.
	 */
	private static final List<Pair<String, Byte>> mDiameterPairs;
	
	static {
		List<Pair<String, Byte>> list = new ArrayList<Pair<String, Byte>>();
		int pos = 0;
		
		list.add(new Pair<String, Byte>("16 inch", (byte) pos++));
		list.add(new Pair<String, Byte>("18 inch", (byte) pos++));
		list.add(new Pair<String, Byte>("20 inch", (byte) pos++));
		list.add(new Pair<String, Byte>("22 inch", (byte) pos++));
		list.add(new Pair<String, Byte>("24 inch", (byte) pos++));
		list.add(new Pair<String, Byte>("26 inch", (byte) pos++));
		list.add(new Pair<String, Byte>("28 inch", (byte) pos++));
		list.add(new Pair<String, Byte>("30 inch", (byte) pos++));
		
		// Inch sizes use codes 0 to 7, and the metric sizes restart at 16. Position 8 ("400 mm")
		// therefore carries code 16 and position 15 ("750 mm") carries 23, so position and code
		// differ from here on.
		pos = 16;
		list.add(new Pair<String, Byte>("400 mm", (byte) pos++));
		list.add(new Pair<String, Byte>("450 mm", (byte) pos++));
		list.add(new Pair<String, Byte>("500 mm", (byte) pos++));
		list.add(new Pair<String, Byte>("550 mm", (byte) pos++));
		list.add(new Pair<String, Byte>("600 mm", (byte) pos++));
		list.add(new Pair<String, Byte>("650 mm", (byte) pos++));
		list.add(new Pair<String, Byte>("700 mm", (byte) pos++));
		list.add(new Pair<String, Byte>("750 mm", (byte) pos++));
			
		// The table is static and shared by every instance, so it is wrapped read-only.
		mDiameterPairs = Collections.unmodifiableList(list);
	}
	
	private EBikeApp mApp;
	private View mView;
	private AlertDialog mDialogClearTrip;
	private ArrayAdapter<Pair<String, Byte>> mDiameterAdapter;
	private Spinner mSpnDiameter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = EBikeApp.get(getActivity());
		
		int itemRes = android.R.layout.simple_spinner_item;
		int dropDownRes = android.R.layout.simple_spinner_dropdown_item;
		// Built once per fragment in onCreate and reused each time the view is recreated.
		mDiameterAdapter = new DiameterListAdapter(getActivity(), itemRes, mDiameterPairs);
		
		mDiameterAdapter.setDropDownViewResource(dropDownRes);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ebike_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mView = view;
		
		AssetManager am = getActivity().getAssets();
		Typeface tf = Typeface.createFromAsset(am, "fonts/dinmittelschriftstd.ttf");
		
		TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
		txtTitle.setTypeface(tf);
		
		TextView txtDiameterSetting = (TextView) view.findViewById(R.id.txt_diameter_setting);
		txtDiameterSetting.setTypeface(tf);
		
		TextView txtClearTripTitle = (TextView) view.findViewById(R.id.txt_clear_accumulation_distance);
		txtClearTripTitle.setTypeface(tf);
		
		mSpnDiameter = (Spinner) view.findViewById(R.id.spn_diameter);
		mSpnDiameter.setAdapter(mDiameterAdapter);
		
		// The codes in the table are unique, so at most one entry matches. If none matches, the
		// spinner keeps its initial selection.
		byte b = mApp.getStatus().getDiameter();
		for (int i = 0; i < mDiameterPairs.size(); i++) {
			if (mDiameterPairs.get(i).second == b) {
				mSpnDiameter.setSelection(i);
			}
		}
		// Attached after the preselection. A Spinner can still report onItemSelected for its
		// initial item once laid out, which sends the matching code again.
		mSpnDiameter.setOnItemSelectedListener(this);
		
		view.findViewById(R.id.layout_clear).setOnClickListener(this);
		// A clickable child handles its own taps, so only taps outside this row reach the root
		// view's pop handler.
		view.findViewById(R.id.layout_clear).setOnTouchListener(mApp.TTV);
		view.setOnClickListener(this);
		view.setOnTouchListener(mApp.TTV);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_clear:
			// The dialog is built on first use and kept, so later taps reuse the same instance;
			// the identity check in the dialog callback relies on this.
			if (mDialogClearTrip == null) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setMessage("Clear trip history ?");
				adb.setPositiveButton(android.R.string.yes, this);
				// No listener on the negative button, so "no" only dismisses the dialog.
				adb.setNegativeButton(android.R.string.no, null);
				mDialogClearTrip = adb.create();
			}
			mDialogClearTrip.show();
			break;
			
		default:
			if (mView == v) {
				getFragmentManager().popBackStack();
			}
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Requires both this fragment's dialog and the positive button before asking the app to
		// clear the trip.
		if (mDialogClearTrip == dialog && DialogInterface.BUTTON_POSITIVE == which) {
			mApp.clearTrip();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (mSpnDiameter == parent) {
			// pos indexes mDiameterPairs directly because the adapter was built from that same
			// list. The code is sent, not the position, so pos 8 sends 16.
			byte b = mDiameterPairs.get(pos).second;
			mApp.sendDiameter(b);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * ArrayAdapter would otherwise show Pair.toString(), so both the closed view and the drop-down
	 * rows overwrite text1 with the pair's label alone.
	 */
	private class DiameterListAdapter extends ArrayAdapter<Pair<String, Byte>> {

		public DiameterListAdapter(Context context, int resource, List<Pair<String, Byte>> items) {
			super(context, resource, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			String text = getItem(position).first;
			TextView txtText = (TextView) view.findViewById(android.R.id.text1);
			txtText.setText(text);
			
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			
			String text = getItem(position).first;
			TextView txtText = (TextView) view.findViewById(android.R.id.text1);
			txtText.setText(text);
			
			return view;
		}
	}
}
