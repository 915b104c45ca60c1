/*
 * Creates the AppOpenManager once when the application process starts and keeps it in a static
 * field.
 */
package lanlerel.feng.gao;

import android.app.Application;

public class MyApplication extends Application {

	private static AppOpenManager appOpenManager;
	boolean ok2showAd = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		appOpenManager = new AppOpenManager(this);
	}
}
