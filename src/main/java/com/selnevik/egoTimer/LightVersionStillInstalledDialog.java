/*
 * Offers to uninstall a separate light edition of the app: tapping the llHate layout opens the
 * system uninstall screen for a fixed package name and closes this activity. onCreate must inflate
 * the layout before bindViews and setupClickListener, because the listener is attached to the view
 * that bindViews looks up.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.selnevik.egoTimerPlus.R;

import app.util.AppSettings;

public class LightVersionStillInstalledDialog extends Activity {
	
	AppController database;

	View hateLayout;

	public void bindViews() {
		hateLayout = (View) findViewById(R.id.llHate);
	}
	
	public void uninstallPackage(String packageName) {
		// ACTION_DELETE with a package: URI asks the system to uninstall that package. This
		// activity finishes right after starting the request.
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
		finish();
	}

	public void setupClickListener() {
	
		hateLayout.setOnClickListener(new View.OnClickListener() {
		
			@Override
				public void onClick(View v) {
					
					uninstallLightVersion();
				}
			});
	}
	
	public void uninstallLightVersion() {
		uninstallPackage("com.example.egoTimerLight");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		database = new AppController(this);
		new AppSettings(this);
		
		setContentView(R.layout.uninstall_light_dialog);
		bindViews();
		setupClickListener();

	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The same fade animations are applied on both pause and resume.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
	}

}
