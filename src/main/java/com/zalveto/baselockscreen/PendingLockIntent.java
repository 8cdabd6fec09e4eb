/*
 * Calls lockNow on BaseService.mgr when that manager is set and reports BaseService.cn active,
 * then finishes without showing anything.
 */
package com.zalveto.baselockscreen;

import android.app.Activity;
import android.os.Bundle;

public class PendingLockIntent extends Activity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (null != BaseService.mgr && BaseService.mgr.isAdminActive(BaseService.cn))
			BaseService.mgr.lockNow();
		
		finish();
	}
}
