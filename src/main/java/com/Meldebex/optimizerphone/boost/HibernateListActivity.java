/*
 * Shows a checkable list of installed user apps that are not stopped, and hands the checked
 * package names to a force-stop flow driven by an accessibility service. LoadAppsTask scans the
 * package manager in the background, appends rows on the UI thread through addApp and reports
 * progress. AppAdapter renders the rows, loads icons lazily and mirrors checkbox state into
 * selectedPackages. The Go button calls checkAccessibility, which either saves the selection under
 * "apps_to_fstop" and starts ForceStopOverlayService, or shows a dialog leading to accessibility
 * settings. onStart later sees that the saved list is gone and moves on to OKBoostedActivity.
 */
package com.Meldebex.optimizerphone.boost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Meldebex.optimizerphone.AppAndroidOptimizer;
import com.Meldebex.optimizerphone.AppUtils;
import com.Meldebex.optimizerphone.R;
import com.Meldebex.optimizerphone.DefaultLists;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class HibernateListActivity extends Activity {
	// Checked apps keyed by package name. Only the keys are read when the selection is saved, so
	// the value is either the APK path from select-all or the marker "o" from a single check.
	protected ConcurrentHashMap<String, String> selectedPackages;
	// allSelected is the select-all state, and selectionChanged makes getView force every checkbox
	// to it until a single row is toggled. hasItems keeps the menu label at Select all for an
	// empty list. forceStopDone marks a started force-stop run so onStart can show the result
	// screen.
	protected boolean allSelected, hasItems, selectionChanged, sortedFlag, selectAllPending, forceStopDone;
	private boolean accessibilityAsked;
	// Static, so after one icon load runs out of memory, no later instance in the process starts
	// lazy icon loads; nothing in this class resets it.
	private static boolean outOfMemory;
	private ArrayList<AppInfo> appList;
	private RelativeLayout sideMenuLayout;
	private ListView listView;
	private PackageManager packageManager;
	private HashMap<String, Boolean> installedKeys;
	private AppAdapter appAdapter;
	// Packages kept out of the list whatever their flags. Only the keys are checked; the "skip"
	// values are not read here.
	public static final HashMap<String, String> skippedPackages = new HashMap<String, String>() {
		{
			put("com.google.android.apps.plus", "skip");
			put("com.Meldebex.optimizerphone", "skip");
			put("com.facebook.orca", "skip");
			put("com.whatsapp", "skip");
			put("com.viber.voip", "skip");
		}
	};
	
	// Registered in onCreate and unregistered in onDestroy. It stops the force-stop overlay
	// whenever the FORCE_STOP broadcast arrives.
	private BroadcastReceiver forceStopReceiver;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.app_hibernate_list); 
		// Created before the loader starts, because the adapter, select-all and the click handlers
		// all write to it.
		selectedPackages  = new ConcurrentHashMap<String, String>();
		try {
			// The tracker is requested only for its side effect. Any failure, such as the
			// application object being of another class, is ignored.
			AppAndroidOptimizer application = (AppAndroidOptimizer) getApplication();
			application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER); 
		} catch (Exception e1) {
		}
		new LoadAppsTask().execute();
		// Passing false means this call can only show the dialog for a missing service. Nothing is
		// force-stopped before the user presses Go.
		checkAccessibility(false);
		IntentFilter filter = new IntentFilter("mdroidapps.FORCE_STOP"); 
		forceStopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try { stopService(new Intent(HibernateListActivity.this, ForceStopOverlayService.class)); } catch (Exception e){}
			}
		};
		registerReceiver(forceStopReceiver, filter);
	}
	
	// Called from the loader's worker thread. The append is posted to the UI thread, so rows reach
	// appList on the thread the adapter reads it from, in scan order until a sort.
	private void addApp(final String appName, final String subtitle, final long size, final String versionName, final int versionCode, final String packageName, final String apkPath) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AppInfo app = new AppInfo();
					app.appName = appName;
					app.subtitle = subtitle;
					app.size = size;
					app.versionName = versionName;
					app.versionCode = versionCode;
					app.packageName = packageName;
					app.apkPath = apkPath;
					appList.add(app);
			    } catch (Exception e) {}
		    }
		});
	}
	
	  public void goBack(View view) {
			clearSelection();
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
		     
	  }
	  
	  // Resets the checked set and the flags that drive checkbox display, so the next visit starts
	  // empty. allSelected is left as it is.
	  protected void clearSelection() {
		  try {
			  if (selectedPackages != null) selectedPackages.clear();
			  if (installedKeys != null) installedKeys.clear();
			  sortedFlag = false;
			  selectionChanged = false;
		  } catch (Exception e){}
		  
	  }
		
		// Case-insensitive, so "apple" and "Banana" sort as a, b rather than by character code.
		private static Comparator<AppInfo> sortByName = new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				return lhs.appName.compareToIgnoreCase(rhs.appName);
			}
		};
		
		// Ascending by APK size in bytes, so the smallest app comes first.
		private static Comparator<AppInfo> sortBySize = new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				return Double.compare(lhs.size, rhs.size);
			}
		};
	 

	// Handles a side-menu entry, then always toggles the side menu, so choosing any entry also
	// closes it. A null view, as passed from onCreateOptionsMenu, skips the switch and only
	// toggles the menu.
	public void OnClickShowPrefs(final View v) {
		  if (v != null) {
			  switch (v.getId()) {
			  	case R.id.exc_list:
			  		toggleSelectAll();
			  		break;
			  		
			  	case R.id.menu_sort:
							try {
								// Each choice sorts appList in place. That is enough, because the
								// adapter was built on that same list object.
								final Dialog dialog = AppUtils.createDialog(this, R.layout.custom_dialog_4, true);
								AppUtils.applyFont((TextView) dialog.findViewById(R.id.sort_by_name), this);
								AppUtils.applyFont((TextView) dialog.findViewById(R.id.sort_by_size), this);
				         
								((TextView) dialog.findViewById(R.id.sort_by_name)).setOnClickListener(new View.OnClickListener() {
				    				@Override
									public void onClick(View view) {
										HibernateListActivity.this.runOnUiThread(new Runnable() { 
											@Override
											public void run() {
												try {
													Collections.sort(appList, sortByName);
													appAdapter.notifyDataSetChanged();
												} catch (Exception e) {}
											}});
										dialog.dismiss();
									}
								});
							
								((TextView) dialog.findViewById(R.id.sort_by_size)).setOnClickListener(new View.OnClickListener() {
					    			@Override
									public void onClick(View view) {
										HibernateListActivity.this.runOnUiThread(new Runnable() { 
											@Override
											public void run() {
												try {
													Collections.sort(appList, sortBySize);
													appAdapter.notifyDataSetChanged();
												} catch (Exception e) {}
											}});
										dialog.dismiss();
									}
								});
				        
								dialog.show();
							} catch (Exception ex) {}
			         
							break;	
					case R.id.menu_about:
							AppUtils.showAbout(this);
							break;
					case R.id.menu_feedback:
							AppUtils.sendFeedback(this);
							break;
					case R.id.menu_five_star:
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.Meldebex.optimizerphone"));
								// NO_HISTORY keeps the store screen off this task's back stack. A
								// missing store app throws, and the exception is ignored.
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								startActivity(intent);
							} catch (Exception anfe) {} 
			
						break;	
					case R.id.menu_share:
							AppUtils.shareApp(this, "https://play.google.com/store/apps/details?id=com.Meldebex.optimizerphone", getString(R.string.app_name));
							break;	
			  }}
			
				// toggles the side menu below the title bar
				try {
					final RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar); 
		    		// An attached menu means it is open, so this click closes it. Otherwise a
		    		// fresh layout is inflated on every open.
		    		if (sideMenuLayout != null && sideMenuLayout.getParent() != null) hideMenu(null);
		    		else {
		             
		             sideMenuLayout = (RelativeLayout) View.inflate(this, R.layout.side_menu_2, null);
		             
		             TextView selectAllLabel = (TextView) sideMenuLayout.findViewById(R.id.exc_list);
		             // The label shows the next action: Deselect all only when select-all is on
		             // and the adapter had rows at the last toggle.
		             if (allSelected && hasItems) selectAllLabel.setText(R.string.deselect_all);
		             else selectAllLabel.setText(R.string.select_all);
		             
		             AppUtils.applyFont(selectAllLabel, this);
		             AppUtils.applyFont((TextView) sideMenuLayout.findViewById(R.id.menu_sort), this);
		             AppUtils.applyFont((TextView) sideMenuLayout.findViewById(R.id.menu_share), this);
		             AppUtils.applyFont((TextView) sideMenuLayout.findViewById(R.id.menu_five_star), this);
		             AppUtils.applyFont((TextView) sideMenuLayout.findViewById(R.id.menu_about), this);
		    		
		             // The menu is added on top of the activity's content frame rather than
		             // declared in the layout, so removing it in hideMenu is all it takes to close
		             // it.
		             FrameLayout frame = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		             RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		             // Top padding equal to the title bar height keeps the bar uncovered above the
		             // full-screen menu.
		             sideMenuLayout.setPadding(0, titleBar.getHeight(), 0, 0);
		             frame.addView(sideMenuLayout, params); 
		    		
		             final Animation an = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		             sideMenuLayout.startAnimation(an);
		    		} 	
		    	} catch (Exception e){} 
		  
	  }
	  
	  // Drops the reference after removal so the next toggle inflates a new menu. It is also
	  // dropped on error, so the menu is then treated as closed.
	  public void hideMenu(View view) {
		  try {
			  if (sideMenuLayout != null && sideMenuLayout.getParent() != null) {
				  final Animation an = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				  sideMenuLayout.startAnimation(an);
				  ((ViewManager) sideMenuLayout.getParent()).removeView(sideMenuLayout);
				  sideMenuLayout = null; 
			  }
		  } catch (Exception e) { sideMenuLayout = null; }
		  
	  }

	  // Flips select-all, then either refills selectedPackages from every adapter row as package
	  // name to APK path, or empties it. Example: with three rows and allSelected false, one call
	  // sets it true and stores three entries; a second call clears them.
	  private void toggleSelectAll() {
		  try {
			   selectionChanged = true; 
			   allSelected = !allSelected;
			   
			   if (appAdapter != null) {
				   hasItems = appAdapter.getCount() > 0;
				   appAdapter.notifyDataSetChanged();
				   if (allSelected) {
				       if (selectedPackages != null) selectedPackages.clear();
					   if (appAdapter != null) { 
							for (int i = 0; i < appAdapter.getCount(); i++) {
								AppInfo app = appAdapter.getItem(i);
								selectedPackages.put(app.packageName, app.apkPath);
							} 
					   }
				   } else if (selectedPackages != null) selectedPackages.clear();
			   }
				   
		  } catch (Exception e){}
	  } 

	  // Go button: only a non-empty selection starts the force-stop path, so pressing Go with
	  // nothing checked does nothing.
	  public void onClickBtn(View view) {
		  
		  try {
			  if  (selectedPackages == null || selectedPackages.size() != 0) {
			   checkAccessibility(true);
			   DefaultLists.hibernateRequested = true;
			   selectAllPending = true;
		      }
		  } catch (Exception e){}
		  
	}
	
	 // The dialog asks the user to enable the accessibility service. Its outcome is kept in
	 // accessibilityAsked, which decides what Cancel does.
	 private void showAccessibilityDialog() {
		 
		 final Dialog dialog = new Dialog(this);
			try { dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Exception e){}
		try {
			dialog.setContentView(R.layout.r_dialog_1);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
	     
			Button later = (Button) dialog.findViewById(R.id.button1);
			later.setText(R.string.cancel);
		
			later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				try {
					// The first Cancel only records that the user was asked. Any later Cancel, or
					// one after Back or the settings button set the flag, goes ahead anyway: it
					// records the cancel time, saves the checked names for ForceStopOverlayService
					// and jumps to the result screen with ops 2.
					if (accessibilityAsked) { 
						ArrayList<String> items = new ArrayList<String>();
						items.add(String.valueOf(System.currentTimeMillis()));
						AppUtils.saveList(items, HibernateListActivity.this, "asked_for_accessibility_canceled");
						ArrayList<String> itemsList = new ArrayList<String>();
						for (String key : ((AbstractMap<String, String>) selectedPackages).keySet()) itemsList.add(key);
						AppUtils.saveList(itemsList, HibernateListActivity.this, "apps_to_fstop");
						itemsList.clear();
						selectedPackages.clear();
						startService(new Intent(HibernateListActivity.this, ForceStopOverlayService.class));
						forceStopDone = true;
						// The FSOVERLAY broadcast is sent 500 ms after the service start and
						// limited to this app's package by setPackage.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Intent intent = new Intent("mdroidapps.FSOVERLAY");
								intent.setPackage("com.Meldebex.optimizerphone");
								sendBroadcast(intent);
							}}, 500);
						clearSelection();
						finish();
						Intent intent = new Intent(HibernateListActivity.this, OKBoostedActivity.class);
						intent.putExtra("ops", 2);
						startActivity(intent);
						} else accessibilityAsked = true;
					} catch (Exception e) {}
				}
			});
				
			// Records the time under "asked_for_accessibility", which onBackPressed later checks.
			// It then opens accessibility settings with request code 45, saves "3" under
			// "overlay_mess" and starts OverlayWindowService.
			Button accessButton = (Button) dialog.findViewById(R.id.button2);
			accessButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					ArrayList<String> items = new ArrayList<String>();
					items.add(String.valueOf(System.currentTimeMillis()));
					AppUtils.saveList(items, HibernateListActivity.this, "asked_for_accessibility");
					Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
					startActivityForResult(intent, 45);
					ArrayList<String> overlayList = new ArrayList<String>();
					overlayList.add("3");
					AppUtils.saveList(overlayList, HibernateListActivity.this, "overlay_mess");
					startService(new Intent(HibernateListActivity.this, OverlayWindowService.class));
					accessibilityAsked = true;
				}
			});
				
			 // Back is handled only on key release and only when not cancelled. It closes the
			 // dialog and counts as asked, so the next Cancel proceeds.
			 dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				 @Override
				 public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
					 boolean handled = false;
					 if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
						 dialog.cancel();
						 handled = true;
						 accessibilityAsked = true;
					 }
					 
					 return handled;
				 }
			 });
		
		dialog.show();
		} catch (Exception e){}
		 
	 }
	 
	// Force-stops the selected apps through the accessibility service, or asks to enable it.
	private void checkAccessibility(boolean forceStop) {
		// Force-stop runs only when accessibility is on, the enabled-services setting names both
		// CleanService and this package, and forceStop is true. With the service listed but
		// forceStop false, nothing happens. A missing ACCESSIBILITY_ENABLED setting makes getInt
		// throw, which is swallowed, so no dialog appears either.
		try {
			int accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(),
			        Settings.Secure.ACCESSIBILITY_ENABLED); 
			if (accessibilityEnabled == 1) {
			     String settingValue = Settings.Secure.getString(this.getContentResolver(),
			    		 Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			     if (settingValue != null && (settingValue.contains(CleanService.class.getSimpleName()))) {
				     // The map is cleared once saved, so a second Go press finds it empty and
				     // onClickBtn does nothing.
				     if (settingValue.contains(getPackageName()) && forceStop) {
				    	 ArrayList<String> itemsList = new ArrayList<String>();
				         for (String key : ((AbstractMap<String, String>) selectedPackages).keySet()) itemsList.add(key);
				         AppUtils.saveList(itemsList, this, "apps_to_fstop");
				         itemsList.clear();
				         selectedPackages.clear();
				    	 ArrayList<String> items = new ArrayList<String>();
				         items.add(String.valueOf(System.currentTimeMillis()));
				         // This timestamp also sends onBackPressed down its delayed path.
				         AppUtils.saveList(items, this, "asked_for_accessibility");
				         startService(new Intent(this, ForceStopOverlayService.class));
				         forceStopDone = true;
				         new Handler().postDelayed(new Runnable() {
							public void run() {
								Intent intent = new Intent("mdroidapps.FSOVERLAY");
								intent.setPackage("com.Meldebex.optimizerphone");
								sendBroadcast(intent);
							}}, 500);
				     } 
			    
			     } else showAccessibilityDialog();
			 
			} else showAccessibilityDialog();
			
		} catch (Exception e) {}
    
           
	 }

	// Called by the framework to build the options menu. Here it toggles the side menu instead,
	// and returns false so no options menu is shown.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		OnClickShowPrefs(null);
		return false;
	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;

	}
	
	// Back first closes an open side menu. If an accessibility request was recorded, it shows a
	// toast and, after 1600 ms, stops the overlay service, deletes "asked_for_accessibility" from
	// the private "store" directory and finishes. Otherwise it goes back normally with a slide
	// animation.
	@Override
	public void onBackPressed() {
		try {
			if (sideMenuLayout != null && sideMenuLayout.getParent() != null) hideMenu(null);
		    else if (AppUtils.loadList(this, "asked_for_accessibility") != null) {
		    	Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						stopService(new Intent(HibernateListActivity.this, ForceStopOverlayService.class));
						try { new File(getDir("store", Context.MODE_PRIVATE), "asked_for_accessibility").delete(); } catch (Exception e){}
						try { if (!isFinishing())  finish(); } catch (Exception e) {}
					}}, 1600);
		    	  
		    } else { super.onBackPressed(); overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left); }
		       
			} catch (Exception e) { super.onBackPressed(); overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left); }
		  
	}
	
	@Override
	protected void onDestroy() {
		try { if (forceStopReceiver != null) unregisterReceiver(forceStopReceiver); } catch (Exception e) {}
		super.onDestroy();
		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Activity reporting follows the "analytics" preference, which counts as on when unset.
        if (AppUtils.getBoolPref(this, "analytics", true)) 
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        try {
        	// the force-stop list has been processed: show the result screen
        	if (forceStopDone && AppUtils.loadList(HibernateListActivity.this, "apps_to_fstop") == null) {
        		clearSelection();
        		finish();
        		overridePendingTransition(R.anim.fade_in_2, R.anim.fade_out_3);
        		Intent intent = new Intent(HibernateListActivity.this, OKBoostedActivity.class);
        		intent.putExtra("ops", 2);
        		startActivity(intent);
        	}
        } catch (Exception e) {}
    }
	

	@Override
	public void onStop() {
		super.onStop();
		
		if (AppUtils.getBoolPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
 
	// size holds the APK file length in bytes, kept as a double for the MB display. icon stays
	// null until the adapter loads it.
	protected class AppInfo {
		protected String appName;
		protected String subtitle; 
		protected double size; 
		protected String versionName; 
		protected String packageName;
		protected String apkPath;
		protected int versionCode;
		protected Drawable icon;
	}
	
	// Cached row views plus row data. position is compared by the icon task to detect that a row
	// was recycled.
	class ViewHolder {
	     ImageView iconView;
	     TextView nameView;
	     TextView subtitleView;
	     TextView sizeView;
	     CheckBox checkBox;
	     int position, versionCode;
	     String appName, packageName, apkPath;
	}
	
	// Renders appList rows, and writes checkbox changes into the activity's selectedPackages.
	protected class AppAdapter extends ArrayAdapter<AppInfo> implements CompoundButton.OnCheckedChangeListener {
		private Drawable loadedIcon;
		PackageInfo packageInfo;
		/**
		 * Shared across calls and overwritten by every getView, which is why each icon task keeps
		 * its own holder reference.
		 */
		private ViewHolder holder;
		private ArrayList<AppInfo> apps;
		/**
		 * Loaded once per adapter. It is shown while a real icon loads and when the package can no
		 * longer be found.
		 */
		private Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);

		public AppAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> apps) {
			super(context, textViewResourceId, apps);
			this.apps = apps;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		  
			try {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.app_row_manager_list, parent, false);
					holder = new ViewHolder();
					holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
					holder.nameView = (TextView) convertView.findViewById(R.id.textview1);
					holder.nameView.setSelected(true);
					holder.subtitleView = (TextView) convertView.findViewById(R.id.textview2);
					holder.sizeView = (TextView) convertView.findViewById(R.id.textview3);
					holder.sizeView.setSelected(true);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
					convertView.setTag(holder);
                } else holder = (ViewHolder) convertView.getTag();
			
				final AppInfo app = apps.get(position);
			
				if (app != null) {
					// The listener is detached before setChecked, so restoring a recycled row's
					// state does not add or remove map entries. It is reattached at the end of the
					// row setup.
					holder.checkBox.setOnCheckedChangeListener(null);
					if (selectedPackages.get(app.packageName) != null) holder.checkBox.setChecked(true);
					else holder.checkBox.setChecked(false);
					// After a select-all toggle, every row shows allSelected whatever the map
					// holds, until a single checkbox change clears the flag.
					if (selectionChanged) holder.checkBox.setChecked(allSelected);
					
					holder.position = position;
					holder.packageName = app.packageName;
					holder.versionCode = app.versionCode;
					holder.apkPath = app.apkPath;
					holder.appName = app.appName;
					
					holder.checkBox.setTag(app); 
				
					if (app.icon != null) {
					    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) holder.iconView.setBackground(app.icon);
					    else holder.iconView.setBackgroundDrawable(app.icon);
					} else {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) holder.iconView.setBackground(defaultIcon);
					    else holder.iconView.setBackgroundDrawable(defaultIcon);
					}
					
					holder.nameView.setText(app.appName);
					holder.subtitleView.setText(app.subtitle);
					// Bytes to MB with one decimal. For example, 6,553,600 bytes is 6.25 MB, which
					// times 10 rounds to 63, giving "6.3 MB | " plus the version name.
					holder.sizeView.setText(String.valueOf(Math.round((app.size / 1024 / 1024) * 10d) / 10d) + " MB" + " | " + app.versionName);
					
					// Each row without an icon starts its own task. The result is cached in
					// app.icon, so scrolling back to the row does not reload it.
					if (app.icon == null && !outOfMemory) {
						new AsyncTask<ViewHolder, Integer, Drawable>() {
							ViewHolder holder;
							@Override
							protected Drawable doInBackground(ViewHolder... params) {
								holder = params[0];
								
								// A package removed since the scan gets the default icon.
								try { packageInfo = packageManager.getPackageInfo(holder.packageName, 0); } 
								catch (PackageManager.NameNotFoundException e) {
									return defaultIcon;
								}
								try { loadedIcon = packageInfo.applicationInfo.loadIcon(packageManager); }
								catch (OutOfMemoryError e) { outOfMemory = true; finish(); }
								catch (Exception e) { loadedIcon = null; }
								return loadedIcon;
							}
							@Override
							protected void onPostExecute(Drawable icon) {
								super.onPostExecute(icon);
								try {
									// the row may have been recycled for another position meanwhile
									if (holder.position == position) {
										if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) holder.iconView.setBackground(icon);
										else holder.iconView.setBackgroundDrawable(icon); 	
										app.icon = icon;
									}
								} catch (OutOfMemoryError e) { outOfMemory = true; finish(); }
							}
						}.execute(holder);
				    }
				    
					holder.checkBox.setOnCheckedChangeListener(this);
					
				}
			
		     } catch (Exception ex) {}
	             
			return convertView;
		}

		/**
		 * Clears selectionChanged so that per-row map state wins from now on. A single check
		 * stores "o" as the value.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				AppInfo app = (AppInfo) buttonView.getTag();
				selectionChanged = false;
				
			    if (buttonView.isChecked()) selectedPackages.put(app.packageName, "o");
			    else selectedPackages.remove(app.packageName);
			    
	        } catch (Exception e){}

	  }
		
	}
	
	 // Scans installed apps on a worker thread. It fills appList through addApp and uses progress
	 // values to drive the UI setup and the percent display.
	 class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
		        TextView titleView;
		        ProgressBar loadingBar;
		        Button goButton;
		        int progress, total;
		        ProgressBar progressBar;
		        
		        @Override
		        protected void onPreExecute() {
		        	// Starting at -1 makes the first publish send -1 (find views) and the second
		        	// send 0 (bind adapter). Each scanned app then sends 1, 2, and so on.
		        	progress = -1;
		        }
		        	
		        @Override
		        protected Void doInBackground(Void... params) {
		        	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		        	try { 
		        		publishProgress(progress++);
		        		appList = new ArrayList<AppInfo>();
		        		packageManager = getPackageManager();
		        		publishProgress(progress++);
		        		installedKeys = new HashMap<String, Boolean>();
		        		// total counts every installed app, skipped ones included, so the percent
		        		// tracks apps scanned rather than apps listed.
		        		List<ApplicationInfo> appInfos = packageManager.getInstalledApplications(0);
		        		total = appInfos.size();
		        	
		        		// lists only user apps that are not stopped, not whitelisted and installed from an .apk
		        		for (ApplicationInfo applicationInfo : appInfos) {
			    			try {
			    	    		PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
			    	    	
			    	    		// Every branch publishes once per app, so the counter can reach
			    	    		// total. An exception on a package skips its publish, so the
			    	    		// percent may stop short of 100.
			    	    		if ((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) publishProgress(progress++);
				    	    	else if (!skippedPackages.containsKey(packageInfo.packageName)) {
					        		if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) publishProgress(progress++);
						    	    else {
						    	    	// Only apps whose public source path ends in .apk are
						    	    	// listed, and their size is that file's length.
						    	    	if (packageInfo.applicationInfo.publicSourceDir.endsWith(".apk")) {
					    	        		File apkFile;
					    	        		if (packageInfo.applicationInfo.publicSourceDir != null) apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
					    	        		else apkFile = new File(packageInfo.applicationInfo.sourceDir);
							    		
						    	    		String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
						    	        		// Key is package name and version code joined by a
						    	        		// bar, for example "pkg|12" for version 12.
						    	        		installedKeys.put((packageInfo.packageName + "|" + packageInfo.versionCode), true);
						    	        		addApp(appName, "", apkFile.length(), packageInfo.versionName, packageInfo.versionCode, packageInfo.packageName, apkFile.getAbsolutePath());
						    	        		publishProgress(progress++);
						    	    } else publishProgress(progress++);}}
					    	    			
			    			} catch (Exception e) {}}
		        	} catch (Exception e) {}
		        	
		        	return null;
		        }

		        @Override
		        protected void onProgressUpdate(Integer... progress) {
		        	
		            try {
		            	// -1: hides the list and the Go button, shows the progress bar, and caches
		            	// the views used by later updates.
		            	if (progress[0] == -1) {
		            		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		            		progressBar.setVisibility(View.VISIBLE);
		                    goButton = (Button) findViewById(R.id.button1);
		            		goButton.setVisibility(View.GONE);
		            	    AppUtils.applyFont((Button) findViewById(R.id.button1), HibernateListActivity.this);
		        		    AppUtils.applyFont((Button) findViewById(R.id.button2), HibernateListActivity.this);
		        		    listView = (ListView) findViewById(R.id.app_check_list);
		        		    listView.setVisibility(View.GONE);
		        		    titleView = (TextView) findViewById(R.id.titletext);  
		            		loadingBar =  (ProgressBar) findViewById(R.id.progress_loader);
		            	}
		            	
		            	// 0: shows the list and binds the adapter to appList, the same object
		            	// addApp keeps appending to.
		            	if (progress[0] == 0) {
		            		loadingBar.setVisibility(View.VISIBLE);
		            		titleView.setText(getString(R.string.loading));
		            		listView.setVisibility(View.VISIBLE);
		            		final Animation an1 = AnimationUtils.loadAnimation(HibernateListActivity.this, R.anim.fade_in);
		            		listView.startAnimation(an1);
		            	    appAdapter = new AppAdapter(HibernateListActivity.this, R.layout.app_row_manager_list, appList);
		         			listView.setCacheColorHint(Color.TRANSPARENT);
		         			listView.setAdapter(appAdapter);
		            	
		            	} else if (appAdapter != null) {
		            		appAdapter.notifyDataSetChanged();
		            		long percent = 0;
		            	
		            		// Example: 3 of 7 apps gives 300 / 7 = 42 %. The long multiply is done
		            		// before the division, so the fraction is not lost.
		            		if (total > 0) percent = (progress[0] * 100L) / total;
		            	
		            		titleView.setText(getString(R.string.loading) + "  " + String.valueOf(Math.round(percent)) + " %");
		            		
		            	}
		            	
		            } catch (Exception e) {}
		      }
		        
		        @Override
		        protected void onPostExecute(Void params) {
		        	HibernateListActivity.this.runOnUiThread(new Runnable() { 
		        		public void run() {
		        		   try {
			        	        if (appList != null && !appList.isEmpty() && listView != null) {
			        	        	listView.scheduleLayoutAnimation();
			        	        	// A row click toggles its checkbox. Because the adapter's
			        	        	// listener is attached, setChecked also fires
			        	        	// onCheckedChanged, which makes the same put or remove.
			        	        	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        				@Override
									public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {	   
			        					ViewHolder holder = (ViewHolder) view.getTag();
			        					try {
			        						if (holder != null) {
			    	        					AppInfo app = (AppInfo) holder.checkBox.getTag();
			    	        					if (holder.checkBox.isChecked()) {
			    	        		        	    selectedPackages.remove(app.packageName);
			    	        		                holder.checkBox.setChecked(false); 
			    	        		            } else {	  
			    	        		               selectedPackages.put(app.packageName, "o");
			    	        		               holder.checkBox.setChecked(true);	
			    	        		            }
			    	        				}
			        			     } catch (Exception e){}
							      }
			        	        	});
	            	  
			        	        }
			        	        
			        	        // Runs even for an empty list. Loaders are hidden and the Go
			        	        // button shown in every case.
			        	        titleView.setText(getString(R.string.hibernate));
			        	        AppUtils.applyTitleFont(titleView, HibernateListActivity.this);
			        	
			        			loadingBar.setVisibility(View.GONE);
			        			progressBar.setVisibility(View.GONE);
			        			goButton.setVisibility(View.VISIBLE);
			        			Animation an1 = AnimationUtils.loadAnimation(HibernateListActivity.this, R.anim.fade_in);
			        			goButton.startAnimation(an1);
			        			
			        	  } catch (Exception e){}
		        	
		        		}});
	           
		        }
	        
	    }
}
