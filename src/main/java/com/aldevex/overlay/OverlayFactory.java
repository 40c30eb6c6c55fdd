/*
 * Creates the overlay for the current brand by reflection: it loads the class named by the brand
 * class plus .overlay.OverlayViewFactory and calls its (Context, String) constructor, falling back
 * to the base AnnotationOverlay.
 */
package com.aldevex.overlay;

import android.content.Context;

import com.aldevex.config.BrandConfig;

import java.lang.reflect.Constructor;

public class OverlayFactory {
	public static AnnotationOverlay create(Context context, BrandConfig config) {
		return createNamed(context, config, null);
	}

	public static AnnotationOverlay createNamed(Context context, BrandConfig config, String fieldList) {
		AnnotationOverlay overlay = null;
		try {
			String classOverlayViewFactory = config.getBrandClass()+".overlay.OverlayViewFactory";
			Class<?> classDef = Class.forName(classOverlayViewFactory);
			Class<?>[] parameterTypes = new Class[] { Context.class, String.class };
		    Constructor<?> constructor = classDef.getConstructor(parameterTypes);
			overlay = (AnnotationOverlay)constructor.newInstance(context, fieldList);
		} catch (Exception e) {}
		if (overlay == null) {
			overlay = new AnnotationOverlay(context, fieldList);
		}
		return overlay;
	} 
}
