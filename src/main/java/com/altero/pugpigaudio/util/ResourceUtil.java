/*
 * Looks up resources by name at runtime through the context held by PugpigAudioPlayer. Each lookup
 * falls back to 0 or null when that context is unset or the name is unknown. The bar-height
 * helpers read system dimensions and report 0 outside portrait.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ResourceUtil {

	public static Drawable getDrawable(String named) {
		Drawable result = null;
		int id = ResourceUtil.getIdentifier(named, "drawable");
		if(id != 0) {
			Resources r = PugpigAudioPlayer.getContext().getResources();
			// Resolved against a fresh empty theme, so any theme attributes in the drawable are
			// not taken from the app's theme.
			result = r.getDrawable(id, r.newTheme());
		}
		return result;
	}

	public static int getId(String named) {
		return ResourceUtil.getIdentifier(named, "id");
	}

	private static int getIdentifier(String named, String type) {
		Context context = PugpigAudioPlayer.getContext();
		// getIdentifier also returns 0 when no resource of that name and type exists in the app
		// package.
		return (context != null) ? context.getResources().getIdentifier(named, type, context.getPackageName()) : 0;
	}

	public static int getLayoutId(String named) {
		return ResourceUtil.getIdentifier(named, "layout");
	}

	public static int getNavigationBarHeight() {
		int result = 0;
		Resources resources = ResourceUtil.getResources();
		// Landscape or any other non-portrait orientation gives 0, as does a missing system
		// dimension.
		if(resources != null && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if(resourceId > 0) {
				result = resources.getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	public static Resources getResources() {
		return (PugpigAudioPlayer.getContext() != null) ? PugpigAudioPlayer.getContext().getResources() : null;
	}

	public static int getStatusBarHeight() {
		int result = 0;
		Resources resources = ResourceUtil.getResources();
		if(resources != null && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
			if(resourceId > 0) {
				result = resources.getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	public static String getString(int id) {
		String result = null;
		Context context = PugpigAudioPlayer.getContext();
		if(context != null) {
			// An unknown id throws Resources.NotFoundException here; only a missing context yields
			// null.
			result = context.getResources().getString(id);
		}
		return result;
	}
}
