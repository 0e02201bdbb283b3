package cn.ixritia.mmi.hongta;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses implicit service intents whatever the app targets; Android takes them from
 * an app that targets an SDK before Lollipop, as this one does, and finds the service by action.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ImplicitServiceShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		// Only intents with neither component nor package are changed. The package is set on a
		// copy, so the caller's intent stays as it was, and Host.startService still finds the
		// service by action.
		if (service.getComponent() == null && service.getPackage() == null
				&& RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			service = new Intent(service).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		}
		return super.startService(service);
	}
}
