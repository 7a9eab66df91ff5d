/*
 * Builds the settings page: it inflates the layout, applies a bundled font to the title and to
 * each menu item, and sends every tap to one onClick. Four items replace the content area with a
 * sub-page that goes on the back stack. Four items open dialogs, and two call back into the
 * hosting EBoxActivity. A tap on the page background pops the back stack. onViewCreated and
 * initItem read mApp.TTV, so they rely on onCreate having already set mApp, which the fragment
 * lifecycle guarantees.
 */
package com.evritix.ebike.fragment;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evritix.ebike.EBikeApp;
import com.evritix.ebike.EBoxActivity;
import com.evritix.ebike.R;
import com.evritix.ebike.dialog.BrightnessSettingDialog;
import com.evritix.ebike.dialog.OfflineSettingDialog;
import com.evritix.ebike.dialog.PasswordSettingDialog;
import com.evritix.ebike.dialog.UnitSettingDialog;

public class SettingsFragment extends Fragment
                            implements View.OnClickListener {
  private EBikeApp mApp = null;
  private View mView = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fetched here because onViewCreated and initItem use mApp.TTV, and the lifecycle always runs
    // onCreate before them.
    mApp = EBikeApp.get(getActivity());
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    
    // attachToRoot is false because the fragment manager adds the returned view to container
    // itself.
    return inflater.inflate(R.layout.fragment_settings, container, false);
  }
  
  @Override
  public void onViewCreated (View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Kept so the default branch of onClick can tell a background tap apart from item taps, which
    // share the same listener.
    mView = view;
    
    // Making the root clickable is what lets a tap outside any item reach onClick's default
    // branch.
    view.setOnClickListener(this);
    view.setOnTouchListener(mApp.TTV);

    // The font is loaded once per view creation and shared by the title and all eleven items.
    AssetManager mgr = getActivity().getAssets();
    Typeface font = Typeface.createFromAsset(mgr,
               "fonts/dinmittelschriftstd.ttf");

    TextView tv = (TextView)view.findViewById(R.id.txt_title);
    tv.setTypeface(font);
    
    initItem(font, (TextView)view.findViewById(R.id.btn_change_password));
    initItem(font, (TextView)view.findViewById(R.id.btn_detail));
    initItem(font, (TextView)view.findViewById(R.id.btn_unit_setting));
    initItem(font, (TextView)view.findViewById(R.id.btn_change_skin));
    initItem(font, (TextView)view.findViewById(R.id.btn_power_setting));
    initItem(font, (TextView)view.findViewById(R.id.btn_offline));
    initItem(font, (TextView)view.findViewById(R.id.btn_offline_mode_setting));
    initItem(font, (TextView)view.findViewById(R.id.btn_ebike_setting));
    initItem(font, (TextView)view.findViewById(R.id.btn_brightness_adjust));
    initItem(font, (TextView)view.findViewById(R.id.btn_about));
    initItem(font, (TextView)view.findViewById(R.id.btn_disconnect));
  }
  
  @Override
  public void onClick(View v) {
    switch(v.getId()) {
    case R.id.btn_detail:
      // Each sub-page replaces whatever is in layout_content and is pushed under its own
      // back-stack name, so Back returns to this settings page.
      getFragmentManager().beginTransaction()
        .replace(R.id.layout_content, new DetailFragment())
        .addToBackStack("detail")
        .commit();
      break;
      
    case R.id.btn_ebike_setting:
      getFragmentManager().beginTransaction()
        .replace(R.id.layout_content, new EBikeSettingFragment())
        .addToBackStack("ebike_setting")
        .commit();
      break;
      
    case R.id.btn_power_setting:
      getFragmentManager().beginTransaction()
        .replace(R.id.layout_content, new PowerSettingFragment())
        .addToBackStack("power_setting")
        .commit();
      break;
      
    case R.id.btn_about:
      getFragmentManager().beginTransaction()
      .replace(R.id.layout_content, new AboutFragment())
      .addToBackStack("about")
      .commit();
      break;
      
    case R.id.btn_change_password:
      // Dialogs open over the page without a fragment transaction, so the back stack stays
      // unchanged.
      new PasswordSettingDialog(getActivity()).show();
      break;
      
    case R.id.btn_offline:
      ((EBoxActivity)getActivity()).checkOffline(null,  false);
      break;
      
    case R.id.btn_change_skin:
      String text = "Not implement yet.";
      Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
      break;

    case R.id.btn_disconnect:
      ((EBoxActivity)getActivity()).checkPowerOff();
      break;
     
    case R.id.btn_unit_setting:
      new UnitSettingDialog(getActivity()).show();
      break;
      
    case R.id.btn_brightness_adjust:
      new BrightnessSettingDialog(getActivity()).show();
      break;
      
    case R.id.btn_offline_mode_setting:
      new OfflineSettingDialog(getActivity()).show();
      break;
      
      default:
        // a tap on the background closes this page
        if(v == mView) {
          getFragmentManager().popBackStack();
        }
        break;
    }
  }
  
  /**
   * Every id passed in must exist in fragment_settings, because a null from findViewById would
   * throw on the first call here.
   */
  private void initItem(Typeface f, TextView v) {
    v.setTypeface(f);
    v.setOnClickListener(this);
    v.setOnTouchListener(mApp.TTV);

  }
}
