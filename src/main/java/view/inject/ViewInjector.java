/*
 * Fills fields marked with ViewId by looking up the annotation's id in an activity or a view.
 * Fields from superclasses are included. A field whose view is not found keeps its value, and any
 * reflection error, such as a view type that does not fit the field, is rethrown as a
 * RuntimeException.
 */
package view.inject;

import android.app.Activity;
import android.view.View;

import com.syderix.qrscanner.common.annotation.ViewId;

import java.lang.reflect.Field;
import java.util.List;

public class ViewInjector {

	public static void inject(Object target, Activity activity) {
		try {
			injectViews(target, activity);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void inject(Object target, View view) {
		try {
			injectViews(target, view);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}


	public static void injectViews(Object target, Object source) throws Exception {
		List<Field> allFields = FieldUtils.getAllFields(target.getClass());

		for (Field field : allFields) {
			ViewId viewId = field.getAnnotation(ViewId.class);
			if (viewId == null) {
				continue;
			}

			View view = null;
			// A source that is neither an Activity nor a View finds nothing, so no field is
			// changed.
			if (source instanceof Activity) {
				view = ((Activity) source).findViewById(viewId.value());
			} else if (source instanceof View) {
				view = ((View) source).findViewById(viewId.value());
			}

			if (view != null) {
				// Needed so private annotated fields can be written.
				field.setAccessible(true);
				field.set(target, view);
			}
		}
	}
}
