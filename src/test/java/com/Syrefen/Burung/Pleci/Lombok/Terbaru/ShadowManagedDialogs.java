/*
 * Gives each Activity the framework's own managed-dialog code in place of ShadowActivity's
 * versions. Each of the four overridden methods passes its call to the real Activity method
 * through a reflector interface whose methods are marked @Direct. All other ShadowActivity
 * behaviour is inherited as it is.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity shadow keeps managed dialogs its own way (removeDialog doesn't dismiss,
 * a shown dialog is prepared only once); this gives the activities Android's own managed dialogs.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	/**
	 * Robolectric injects the real Activity that this shadow is attached to.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// Calling activity.showDialog directly would land back in this shadow and recurse; the
		// reflector's @Direct call runs the un-shadowed body.
		return reflector(ActivityDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(ActivityDialogs.class, activity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
