/*
 * Runs the notification settings screen: three on/off reminders (junk files, high RAM, CPU
 * temperature) and a junk size threshold, each stored as a preference. Each toggle chooses its on
 * or off drawable from its stored boolean, which defaults to true. A click reads the preference
 * again and writes the opposite value while swapping the drawable. The size row opens a dialog
 * with 100, 300 and 500 MB options; choosing one saves it, updates the row's subtitle and closes
 * the dialog. Both back paths use the same exit animation, and analytics start and stop are
 * reported only when the "analytics" preference is on.
 */
package com.Meldebex.optimizerphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

@SuppressLint("NewApi")
public class NotificationPrefsActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_notification_activity);
		try
		{
			AppAndroidOptimizer app = (AppAndroidOptimizer) getApplication();
			// A tracker failure is ignored so the settings still load.
			app.initTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
		}
		catch (Exception e) {}
		//Junk Files Reminder
		final TextView junkView = (TextView) findViewById(R.id.textView_1);
		AppUtils.setLabel(junkView, getString(R.string.junk_files)+" "+getString(R.string.reminder));
		// The initial drawable must use the same default (true) as the click handler, or the first
		// click would show one state and save the other.
		if (AppUtils.getBoolPref(this, "junk_file_reminder", true)) {
			junkView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
		} else {
			junkView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
		}
		junkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Decides from the stored value, not the current drawable, so the saved
					// preference is what the toggle follows.
					if (AppUtils.getBoolPref(NotificationPrefsActivity.this, "junk_file_reminder", true)) {
						junkView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
						AppUtils.setBoolPref(NotificationPrefsActivity.this, "junk_file_reminder", false);
					} else {
						junkView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
						AppUtils.setBoolPref(NotificationPrefsActivity.this, "junk_file_reminder", true);
					}
				} catch (Exception e) {
				}
			}
		});
		// Junk Files Size Reminder
		final TextView sizeView = (TextView) findViewById(R.id.textView_11);
		// The subtitle shows the stored threshold, or 100 MB when none is saved.
		AppUtils.setLabelAndSubtitle(sizeView, getString(R.string.size), getString(R.string.over)+": "+AppUtils.getIntPref(this, "junk_file_reminder_size", 100)+" MB");
		sizeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					final Dialog dialog = AppUtils.createDialog(NotificationPrefsActivity.this, R.layout.custom_dialog_10_1,true);
					final TextView option100 = (TextView) dialog.findViewById(R.id.textView1);
					final TextView option300 = (TextView) dialog.findViewById(R.id.textView2);
					final TextView option500 = (TextView) dialog.findViewById(R.id.textView3);
					// selected item
					int selection = AppUtils.getIntPref(NotificationPrefsActivity.this,"junk_file_reminder_size",100);
					// Any stored value other than 300 or 500, including one set elsewhere, shows
					// 100 as selected.
					switch (selection)
					{
						case 300:
						option300.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected, 0);
						break;
						case 500:
						option500.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected, 0);
						break;
						default:
						option100.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected, 0);
						break;
					}
					// listeners
					option100.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								// The saved number and the subtitle text are set together so the
								// row matches the stored value without reloading.
								AppUtils.setIntPref(NotificationPrefsActivity.this, "junk_file_reminder_size", 100);
								AppUtils.setLabelAndSubtitle(sizeView, getString(R.string.size), getString(R.string.over)+": 100 MB");
							} catch (Exception e) {
							}
							// Dismiss sits outside the try, so the dialog closes even if saving or
							// relabeling throws.
							dialog.dismiss();
						}
					});
					option300.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								AppUtils.setIntPref(NotificationPrefsActivity.this, "junk_file_reminder_size", 300);
								AppUtils.setLabelAndSubtitle(sizeView, getString(R.string.size), getString(R.string.over)+": 300 MB");
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
					option500.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								AppUtils.setIntPref(NotificationPrefsActivity.this, "junk_file_reminder_size", 500);
								AppUtils.setLabelAndSubtitle(sizeView, getString(R.string.size), getString(R.string.over)+": 500 MB");
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
					// A failure while building the dialog is swallowed and no dialog appears.
					dialog.show();
				} catch (Exception e) {
				}
			}
		});
		//High RAM Usage
		final TextView ramView = (TextView) findViewById(R.id.textView_111);
		AppUtils.setLabel(ramView, getString(R.string.high_ram_usage)+" "+getString(R.string.reminder));
		// Same pattern as the junk reminder, using the "high_ram_usage_reminder" key with default
		// true.
		if (AppUtils.getBoolPref(this, "high_ram_usage_reminder", true)) {
			ramView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
		} else {
			ramView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
		}
		ramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (AppUtils.getBoolPref(NotificationPrefsActivity.this, "high_ram_usage_reminder", true)) {
						ramView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
						AppUtils.setBoolPref(NotificationPrefsActivity.this, "high_ram_usage_reminder", false);
					} else {
						ramView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
						AppUtils.setBoolPref(NotificationPrefsActivity.this, "high_ram_usage_reminder", true);
					}
				} catch (Exception e) {
				}
			}
		});
		//Cpu Temperature
		final TextView cpuView = (TextView) findViewById(R.id.textView_2);
		AppUtils.setLabel(cpuView, getString(R.string.cpu_temp)+" "+getString(R.string.reminder));
		// Same pattern again, with the "cpu_temp_reminder" key; each toggle's view, key and
		// default must match between setup and click.
		if (AppUtils.getBoolPref(this, "cpu_temp_reminder", true)) {
			cpuView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
		} else {
			cpuView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
		}
		cpuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (AppUtils.getBoolPref(NotificationPrefsActivity.this, "cpu_temp_reminder", true)) {
						cpuView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
						AppUtils.setBoolPref(NotificationPrefsActivity.this, "cpu_temp_reminder", false);
					} else {
						cpuView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
						AppUtils.setBoolPref(NotificationPrefsActivity.this, "cpu_temp_reminder", true);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	public void goBack(View view) {
		// Layout-bound back button; it finishes with the same transition as the system back path
		// below.
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	}

	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
		// The override is set after super so this exit animation replaces the default one.
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reporting start and stop is gated on the same preference so the two calls stay paired.
		if (AppUtils.getBoolPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppUtils.getBoolPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

}
