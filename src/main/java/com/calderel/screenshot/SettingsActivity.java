/*
 * Settings screen that wires each row of its layout to an action. Back closes the screen, and the
 * toggle flips the stored service preference, starting ShotService when it turns on. Share opens a
 * chooser whose text carries the app's store link, and the rate, feedback and about rows call
 * showDialog with ids 1, 2 and 3. onCreate sets the content view before initViews looks anything
 * up, and onCreateDialog then builds the dialog for the id that showDialog passed.
 */
package com.calderel.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dialog.CommonDialog;

public class SettingsActivity extends Activity {

	private Button backButton = null;
	private ImageView shotToggle = null;
	private TextView versionText = null;
	private View browseView = null;
	private View shareView = null;
	private View rateView = null;
	private View feedbackView = null;
	private View aboutView = null;
	private View footerView = null;
	private View headerView = null;
	private ImageView hiddenImage = null;
	
	/**
	 * Looks up each row by id in the layout set by onCreate and gives it an anonymous listener,
	 * which reaches the activity through SettingsActivity.this.
	 */
	private void initViews() {
		backButton = (Button)this.findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		versionText = (TextView)this.findViewById(R.id.id_version);
        // The brand is lowercased before the substring test, so a brand string in any letter case
        // selects the first of the two StorageHelper version texts.
        String version = Build.BRAND.toLowerCase().contains("samsung") ?
                StorageHelper.getSamsungVersionText() : StorageHelper.getVersionText();
		versionText.setText(version);
		
		// 文件浏览
		browseView = this.findViewById(R.id.id_browse);
		browseView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, BrowseActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		});
		// 新系统隐藏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// On Android 10 (Q) and later the browse row is gone, so BrowseActivity is reachable
			// from here only on older versions.
			browseView.setVisibility(View.GONE);
		}
		// 启动后台
        boolean enabled = ShotPrefs.isServiceEnabled(this);
        shotToggle = (ImageView)this.findViewById(R.id.toggle_shot);
        // The icon shows the preference as read when the screen was created; after that, only the
        // click handler below changes it.
        shotToggle.setImageResource(enabled ? R.drawable.shot_btn_on : R.drawable.shot_btn_off);
        shotToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The preference is read again on every tap instead of being kept in a field, and
                // its negation is stored. The icon is picked from the old value, so an old true
                // shows the off image.
                boolean enabled = ShotPrefs.isServiceEnabled(SettingsActivity.this);
    		    ShotPrefs.setServiceEnabled(SettingsActivity.this, !enabled);
    			shotToggle.setImageResource(enabled ?  R.drawable.shot_btn_off : R.drawable.shot_btn_on);
    			// Only turning on starts the service, with command 1, which makes ShotService show
    			// its resident notification. Turning off only updates the preference and leaves a
    			// running service alone.
    			if (!enabled) {
	               Intent intent = ShotService.createIntent(SettingsActivity.this, 1);
	               startService(intent);
    			}
			}
		});
        
        shareView = this.findViewById(R.id.id_share);
        shareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // The shared text is share_text_fmt filled with the app name and a market URI
		        // built from this package's name.
		        Intent intent = new Intent(Intent.ACTION_SEND); 
		        intent.setType("text/plain");
		        String appName = SettingsActivity.this.getResources().getString(R.string.app_name);
		        String market =  "market://details?id=" + SettingsActivity.this.getPackageName();
	            intent.putExtra(Intent.EXTRA_TEXT, SettingsActivity.this.getResources().getString(R.string.share_text_fmt, appName, market));
	            startActivity(Intent.createChooser(intent, SettingsActivity.this.getResources().getString(R.string.share_tip))); 
			}
		});
        
        
        rateView = this.findViewById(R.id.id_rate);
        rateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog hands this id to onCreateDialog, so ids 1, 2 and 3 here must match
				// its cases.
				SettingsActivity.this.showDialog(1);
			}
		});
        
        feedbackView = this.findViewById(R.id.id_feedback);
        feedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.this.showDialog(2);
			}
		});
        
        aboutView = this.findViewById(R.id.id_about);
        aboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.this.showDialog(3);
			}
		});
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews and the hidden background lookup, since findViewById searches
        // this layout.
        setContentView(R.layout.activity_settings_shot);
        
        initViews();
        
        hiddenImage = (ImageView)findViewById(R.id.id_hidden_bachground);
        hiddenImage.setVisibility(View.GONE);
    }
    

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Activity caches a dialog created through showDialog under its id, so each builder below
    	// runs only on the first show of that id.
    	Dialog dialog = null;
    	CommonDialog.DialogBuilder builder = null;
    	switch(id) {
		case 1:
				builder = new CommonDialog.DialogBuilder(this).setMessageRes(R.string.rate_tip).setButtonStyle(2)
				.setNegativeButton(R.string.btn_back, null)
				.setPositiveButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If no app handles the market URI, startActivity throws, and the
							// empty catch drops that so the tap does nothing further.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+SettingsActivity.this.getPackageName()));
							SettingsActivity.this.startActivity(intent);
						} catch(Exception e) {
							
						}
					}
				});
				dialog = builder.create();
			break;
		case 2:
				builder = new CommonDialog.DialogBuilder(this).setMessageRes(R.string.feedback_tip).setButtonStyle(2)
				.setNegativeButton(R.string.btn_back, null)
				.setPositiveButton(R.string.feedback_btn, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// SENDTO with a mailto URI limits the handlers to mail apps, and a
							// missing handler is swallowed as in the rate case.
							Uri uri = Uri.parse("mailto:feedback@mail.example");
							Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
							SettingsActivity.this.startActivity(intent);
						} catch (Exception e) {
							
						}
					}
				});
				dialog = builder.create();
			break;
		case 3:
				// The about text is built in code rather than from resources: the app name, a
				// fixed version string and contact lines, shown with a single OK button.
				String msg = String.format("%1$s\nVersion: %2$s\nAuthor: Sample.Studio\nE-Mail: %3$s", 
						SettingsActivity.this.getString(R.string.app_name),
						"2.0.01",
						"feedback@mail.example");
				builder = new CommonDialog.DialogBuilder(this)
				.setMessageText(msg).setButtonStyle(0)
				.setNegativeButton(R.string.btn_ok, null);
				dialog = builder.create();
			break;
		// Any other id leaves dialog null, and showDialog then shows nothing.
		default:
			break;
    	}
    	return dialog;
    }
    
    @Override
    protected void onDestroy() {
    	// Clears the view fields before the superclass teardown; hiddenImage, versionText and
    	// browseView are left set.
    	this.footerView = null;
    	this.headerView = null;
    	this.aboutView = null;
    	this.feedbackView = null;
    	this.rateView = null;
    	this.shareView = null;
    	this.shotToggle = null;
    	this.backButton = null;
      super.onDestroy();
    }
}
