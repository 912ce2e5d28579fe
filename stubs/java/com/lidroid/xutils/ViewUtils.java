// Stand-in for xUtils' ViewUtils (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

/**
 * Sets every field annotated with @ViewInject(id) to the view with that id. The fields of the
 * handler's class and of its superclasses up to Object are injected.
 */
public class ViewUtils {

	private ViewUtils() {
	}

	/** Injects the activity's own fields from its content view. */
	public static void inject(Activity activity) {
		inject(activity, new ActivityFinder(activity));
	}

	/** Injects the handler's fields (a fragment, a holder, ...) from the views under root. */
	public static void inject(Object handler, View root) {
		inject(handler, new ViewFinder(root));
	}

	private static void inject(Object handler, Finder finder) {
		for (Class<?> c = handler.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				View view = finder.findViewById(viewInject.value());
				field.setAccessible(true);
				try {
					field.set(handler, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("cannot inject " + c.getName() + "." + field.getName(), e);
				} catch (IllegalArgumentException e) {
					throw new IllegalStateException("view " + view + " does not fit " + c.getName() + "."
							+ field.getName(), e);
				}
			}
		}
	}

	private interface Finder {
		View findViewById(int id);
	}

	private static class ActivityFinder implements Finder {
		private final Activity activity;

		ActivityFinder(Activity activity) {
			this.activity = activity;
		}

		public View findViewById(int id) {
			return activity.findViewById(id);
		}
	}

	private static class ViewFinder implements Finder {
		private final View root;

		ViewFinder(View root) {
			this.root = root;
		}

		public View findViewById(int id) {
			return root.findViewById(id);
		}
	}
}
