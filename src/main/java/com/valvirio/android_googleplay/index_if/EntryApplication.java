/*
 * Keeps a static reference to the application in mContext as soon as its base context is attached,
 * then calls load.entry() before onCreate runs.
 */
package com.valvirio.android_googleplay.index_if;

import android.app.Application;
import android.content.Context;

import util001.framework.load;

public class EntryApplication extends Application
{
	//コンテキスト参照
	public static Context mContext = null;

	@Override
	protected void attachBaseContext( Context base )
	{
		super.attachBaseContext( base );
		mContext = this ;
		load.entry();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
