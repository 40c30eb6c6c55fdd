/*
 * Renders map annotation callouts. The constructor reads brand configuration, inflates three
 * reusable layouts (standard, alternate for clusters, featured) and builds per-view text formats.
 * getOverlayView then picks a layout for an annotation and fills its text, badge overlays, ribbon
 * and photos. Field formats live in two places: unconditional formats keyed by view id, and
 * filters keyed by the same ids that choose a format by listing status and type, which are
 * consulted first. Configured formats are loaded before built-in defaults, and defaults only fill
 * ids that still have no format.
 */
package com.aldevex.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.SearchSync;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationOverlay {
	protected Context context;
	protected Resources resources;
	protected View standardView;
	protected View alternateView;
	protected View featuredView;
	/**
	 * Maps each overlay badge to an array whose first element is the view id resource name, looked
	 * up at bind time; filled by loadReciprocity.
	 */
	protected Map<OverlayView, String[]> resourceNames;
	/**
	 * Drawable ids read from configuration; 0 means not configured, so bindOverlayViews falls
	 * through to its next choice.
	 */
	protected int reciprocityIcon = 0;
	protected int featuredIcon = 0;
	/**
	 * Set from the stored role preference; for agents the reciprocity badge is hidden.
	 */
	protected boolean isAgent = false;
	protected boolean hasImageBaseUrl = false;
	protected boolean colorizeText = true;
	/**
	 * Generated ribbon bitmaps keyed by the uppercased label and the background color, kept for
	 * the life of this object.
	 */
	protected Map<String,Bitmap> bitmapCache;
	/**
	 * Holds the unconditional format for each view id and is also the set of ids that
	 * bindAllFields walks.
	 */
	protected SparseArray<FieldFormatList> fieldFormats;
	/**
	 * Stays null unless some configured entry carries a status or type restriction.
	 */
	protected Map<Integer,List<FieldFormatFilter>> fieldFormatFilters;
	protected ThemeList themeList;
	/**
	 * Maps a listing status string to a drawable id; used for the featured ribbon only when no
	 * theme list is configured.
	 */
	protected Bundle ribbonImages;
	
	public AnnotationOverlay(Context context, String fieldList) {
		this.context = context;
		this.resources = context.getResources();
		this.bitmapCache = new HashMap<String,Bitmap>();
		this.fieldFormats = new SparseArray<FieldFormatList>();
		SharedPreferences prefs = BaseApplication.getSharedPreferences();
		if (prefs != null) {
			this.isAgent = "agent".equals(prefs.getString("role", ""));
		}

		BrandConfig config = BrandConfig.getInstance();
		this.themeList = config.getThemeList("mraPropertyThemeList");
		this.ribbonImages = config.getBundle("mraMapBalloonRibbonImages");
		// The three layouts are inflated once and reused for every annotation, so a view returned
		// by getOverlayView is rebound by the next call that picks the same layout.
		setStandardLayout(LayoutIds2.overlayStandard);
		setAlternateLayout(LayoutIds2.overlayAlternate);
		setFeaturedLayout(LayoutIds2.overlayFeatured);
		if (config.hasKey("mraPropertyImageBaseUrl")) {
			this.hasImageBaseUrl = true;
		}
		// When fieldList is null or is not a key in the configuration, the default field list key
		// is used.
		String fieldListRes = "mraMapOverlayFieldList";
		if (fieldList != null && config.hasKey(fieldList)) {
			fieldListRes = fieldList;
		}
		ArrayList<Bundle> fieldFormatList = config.getParcelableList(fieldListRes);
		if (fieldFormatList != null) {
			loadFieldFormats(config, fieldFormatList);
		}
		// Must run after loadFieldFormats so that configured formats win, because addFieldFormat
		// skips ids that already have a format.
		loadDefaultFields(config);
		loadReciprocity(config);
	}

	/**
	 * Tints a copy of the ribbon drawable with the background color by multiplying, then draws the
	 * uppercased label rotated 270 degrees around the bitmap centre so it reads vertically.
	 * Results are cached by label and background color.
	 */
	private Bitmap createRibbonBitmap(int res, String text, int bgColor, int textColor) {
		text = ((text==null)? "" : text).toUpperCase();
		String key = text +"|"+bgColor;
		if (bitmapCache.get(key) != null) {
			return bitmapCache.get(key);
		}
		Resources res_ = context.getResources();
		float density = res_.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(res_, res);
		Bitmap.Config config = bitmap.getConfig();
		if (config == null) {
		    config = Bitmap.Config.ARGB_8888;
		}
		Bitmap bitmapConfig = bitmap.copy(config, true);
		Canvas canvas = new Canvas(bitmapConfig);
	
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(bgColor, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(bitmapConfig, 0, 0, paint);

		canvas.save();
		paint.setColorFilter(null);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setColor(textColor);
		// Once rotated, the text runs along the bitmap height, so it is fitted to the height less
		// 18 density-scaled pixels of margin.
		Rect bounds = fitTextSize(paint, bitmapConfig.getHeight() - 18 * density, text);
		// Centres the text box: x is offset by half the spare width, and the baseline sits half
		// the text height below the middle.
		int middleX = (bitmapConfig.getWidth() - bounds.width()) / 2;
		int middleY = (bitmapConfig.getHeight() + bounds.height()) / 2;
		canvas.save();
		// Drawables other than the standard ribbon shift the text up by 4 density-scaled pixels.
		canvas.translate(0, (res == DrawableIds2.ribbon)? 0 : -4 * density);
		canvas.rotate(270, canvas.getWidth() / 2, canvas.getHeight() / 2);
		canvas.drawText(text, middleX, middleY, paint);
		canvas.restore();
		canvas.restore();
		bitmapCache.put(key, bitmapConfig);
		return bitmapConfig;
	}

	/**
	 * Measures the text at size 24 and scales the size down in proportion when the text is wider
	 * than width, never up. For example, text measuring 200 px against a width of 100 gives
	 * 24*100/200 = 12, while text measuring 50 gives 48 and keeps size 24. Empty text keeps size
	 * 24 and yields empty bounds.
	 */
	private static Rect fitTextSize(Paint paint, float width, String text) {
		paint.setTextSize(24);
		Rect bounds = new Rect();
		if (!TextUtils.isEmpty(text)) {
			paint.getTextBounds(text, 0, text.length(), bounds);
			float ratio = 24 * width / bounds.width();
			if (ratio < 24) {
				paint.setTextSize(ratio);
			}
		} else {
			paint.setTextSize(24);
		}
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}	

	/*
	 * Returns a readable color based on [int]color brightness.
	 */
	private int pickReadableColor(int color) {
		int red = (color>>16) & 0xFF;
		int green = (color>>8) & 0xFF;
		int blue = (color) & 0xFF;
		// Perceived brightness weights red, green and blue by 299, 587 and 114 per thousand. White
		// gives 255 and yellow 0xFFFF00 gives 225, both above 191.25, so both are replaced by the
		// readable text color; pure blue gives 29 and is returned unchanged.
		int brightness = ((red * 299) + (green * 587) + (blue * 114)) / 1000;
		int readableColor = color;
		if (brightness > (255 * 0.75)) { // 255 * 75% = 191.25
			readableColor = ContextCompat.getColor(context, ColorRes.readableText);
		}
		return readableColor;		
	}
	
	/**
	 * Registers a plain format with no pattern or zero value; it is ignored if the view id already
	 * has one.
	 */
	protected void addField(String field, String format) {
		addFieldFormat(field, format, null, null);
	}

	/**
	 * Fills the cluster callout. The title shows the price text; the primary text uses the
	 * configured format when one exists for its view, else the summary. Empty text hides its view
	 * with GONE.
	 */
	protected void bindBalloonText(View layout, HomeAnnotation data) {
		TextView textView = null;
		int id = 0;
		String str = data.getPriceText();

		id = ViewIds.balloonTitle;
		textView = (TextView)layout.findViewById(id);
		if (textView != null) {
			textView.setText(str);
			textView.setVisibility(TextUtils.isEmpty(str)? View.GONE : View.VISIBLE);
		}

		id = ViewIds.primaryText;
		textView = (TextView)layout.findViewById(id);
		if (textView != null) {
			String text = data.getSummary();
			FieldFormatList format = fieldFormats.get(id);
			if (format != null) {
				text = format.formatAnnotation(data, false);
			}
			textView.setText(text);
			textView.setVisibility(TextUtils.isEmpty(text)? View.GONE : View.VISIBLE);
		}
	
		id = ViewIds.secondaryText;
		textView = (TextView)layout.findViewById(id);
		if (textView != null) {
			String text = data.getSecondaryText();
			// An alternate annotation keeps the title text here
			if (!data.isCluster()) {
				FieldFormatList format = fieldFormats.get(id);
				if (format != null) {
					str = format.formatAnnotation(data, false);
				} else {
					str = text;
				}
			}
			textView.setText(str);
			textView.setVisibility(TextUtils.isEmpty(str)? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Each badge view is found by resource name at bind time; when the layout lacks that view,
	 * onBindView still runs and receives null.
	 */
	public void bindOverlayViews(View layout, HomeAnnotation data) {
		for (OverlayView field: resourceNames.keySet()) {
			ImageView overlay = null;
			int id = resources.getIdentifier(resourceNames.get(field)[0], "id", context.getPackageName());
			overlay = (ImageView)layout.findViewById(id);
			if (overlay != null) {
				// For agents the reciprocity badge is made invisible and onBindView is skipped.
				// Everyone else gets, in order of preference: the featured icon for featured
				// annotations; the listing service's logo downloaded into a WebImage, unless the
				// URL is empty or contains the excluded path; the configured icon; then the
				// built-in default.
				if (field == OverlayView.BROKER_RECIPROCITY) {
					if (isAgent) {
						overlay.setVisibility(View.INVISIBLE);
						continue;
					} else {
						String url = SearchSync.getInstance().getReciprocityLogoUrl(data.getMlsId());
						if (featuredIcon != 0 && data.isFeatured()) {
							overlay.setImageResource(featuredIcon);
						} else if ((overlay instanceof WebImage) && !TextUtils.isEmpty(url) && !url.contains("logo-host.example/br.png")) {
							WebImage icon = (WebImage)overlay;
							icon.downloadImage(url);
						} else if (reciprocityIcon != 0) {
							overlay.setImageResource(reciprocityIcon);
						} else {
							overlay.setImageResource(DrawableIds2.defaultReciprocityIcon);
						}
						overlay.setVisibility(View.VISIBLE);
					}
				}
			}
			onBindView(field, overlay, data);
		}
		// The ribbon is drawn only on the featured layout. With a theme list it is generated from
		// the annotation's theme colors and label, and cleared when the background is transparent.
		// Otherwise a drawable is looked up by listing status, and a status missing from the
		// bundle yields 0 and clears the ribbon.
		if (layout != null && layout == featuredView) {
			ImageView ribbon = (ImageView)layout.findViewById(ViewIds.ribbon);
			if (ribbon != null) {
				if (themeList != null) {
					int bgColor = data.getColor(ThemeItem.ColorType.BACKGROUND);
					int textColor = resolveTextColor(data.getColor(ThemeItem.ColorType.TEXT), bgColor);
					if (bgColor != Color.TRANSPARENT) {
						ribbon.setImageBitmap(createRibbonBitmap(DrawableIds2.ribbon, data.getThemeLabel(), bgColor, textColor));
					} else {
						ribbon.setImageDrawable(null);
					}
				} else if (ribbonImages != null) {
					int image = ribbonImages.getInt(data.getPropertyStatus());
					if (image != 0) {
						ribbon.setImageResource(image);
					} else {
						ribbon.setImageDrawable(null);
					}
				}
			}
		}
	}	
	
	/**
	 * A single WebImage gets the main image URL or the placeholder. A pager is cleared first so
	 * the previous annotation's images do not remain. With no base URL configured, the pager shows
	 * only the main image and no count overlay; otherwise it requests one URL per image index,
	 * sized to the pager's current width and height, and skips indices with no URL.
	 */
	protected void bindPhotos(View layout, HomeAnnotation data) {
		View photoView = layout.findViewById(ViewIds.photo);
		if (photoView instanceof WebImage) {
			String url = data.getImageUrl();
			if (url != null && url.length() > 0) {
				((WebImage)photoView).downloadImage(url);
			} else {
				((WebImage)photoView).setImageResource(DrawableIds2.photoPlaceholder);
			}
		} else if (photoView instanceof WebImagePager) {
			WebImagePager imagePager = (WebImagePager)photoView;
			imagePager.clearImages();		
			int count = data.getImageCount();
			if (count == 0) {
				imagePager.setImageResource(DrawableIds2.photoPlaceholder);
			} else if (!hasImageBaseUrl) {
				imagePager.addImage(data.getImageUrl());
				imagePager.setImageCountOverlayEnabled(false);
			} else {
				for (int i = 0; i < count; i++) {
					String url = data.getImageUrlForSize(photoView.getWidth(), photoView.getHeight(), i, false);
					if (url != null) {
						imagePager.addImage(url);
					}
				}
				imagePager.setImageCountOverlayEnabled(true);
			}
		}
	}
	
	/**
	 * Featured takes precedence over cluster. Featured annotations use the featured layout and
	 * featured text, clusters use the alternate layout and balloon text, and all others use the
	 * standard layout and field formats. Photos are bound only for non-featured layouts.
	 */
	public View getOverlayView(HomeAnnotation data, boolean featured) {
		View layout;
		if (featured) {
			layout = featuredView;
		} else {
			layout = data.isCluster() ? alternateView : standardView;
		}
		if (featured) {
			bindFeaturedText(layout, data);
		} else if (!data.isCluster()) {
			bindFields(layout, data);
		} else {
			bindBalloonText(layout, data);	
		}
		bindOverlayViews(layout, data);
		if (!featured) {
			bindPhotos(layout, data);
		}
		return layout;
	}

	/**
	 * Unlike the other binders, empty text hides views with INVISIBLE so they keep their space in
	 * the layout.
	 */
	protected void bindFeaturedText(View layout, HomeAnnotation data) {
		TextView textView = null;
		String str;
		int id = 0;

		id = ViewIds.primaryText;
		textView = (TextView)layout.findViewById(id);
		if (textView != null) {
			str = data.getSummary();
			// A non-cluster with an MLS number always shows it here, in place of any configured
			// format.
			if (!data.isCluster() && !TextUtils.isEmpty(data.getMls())) {
				str = "MLS# "+data.getMls();
			} else {
				FieldFormatList format = fieldFormats.get(id);
				if (format != null) {
					str = format.formatAnnotation(data, false);
				}
			}
			textView.setText(str);
			textView.setVisibility(TextUtils.isEmpty(str)? View.INVISIBLE : View.VISIBLE);
		}
	
		id = ViewIds.secondaryText;
		textView = (TextView)layout.findViewById(id);
		if (textView != null) {
			str = data.getSecondaryText();
			FieldFormatList format = fieldFormats.get(id);
			if (format != null) {
				str = format.formatAnnotation(data, false);
			}
			textView.setText(str);
			textView.setVisibility(TextUtils.isEmpty(str)? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * bindFields, bindFieldsDefault and bindFieldsPlain all funnel into bindAllFields; a
	 * defaultColor of 0 leaves text colors untouched.
	 */
	public void bindFields(View layout, HomeAnnotation data) {
		bindFieldsDefault(layout, data, 0);
	}
	
	public void bindFieldsDefault(View layout, HomeAnnotation data, int defaultColor) {
		bindAllFields(layout, data, defaultColor, false);
	}
		
	/**
	 * Walks every id in fieldFormats, so an id configured only with filters is bound only when a
	 * default also exists for it. For each TextView present, getFieldFormat may substitute a
	 * filtered format.
	 */
	public void bindAllFields(View layout, HomeAnnotation data, int defaultColor, boolean andClean) {
		for (int i = 0; i < fieldFormats.size(); i++) {
			int id = fieldFormats.keyAt(i);
			View textView = layout.findViewById(id);
			if (textView != null && textView instanceof TextView) {
				FieldFormatList format = getFieldFormat(id, data);
				int textColor = 0;
				int bgColor = 0;
				// Theme colors apply only to formats containing the status field. On the standard
				// layout the text takes a readable version of the background color and the
				// background is dropped; for example, a white theme background yields the readable
				// text color on no background.
				if (themeList != null && format.hasField(PropertyField.PROPERTY_STATUS.getName())) {
					bgColor = data.getColor(ThemeItem.ColorType.BACKGROUND);
					textColor = resolveTextColor(data.getColor(ThemeItem.ColorType.TEXT), bgColor);
					if (layout.equals(standardView)) {
						textColor = pickReadableColor(bgColor);
						bgColor = 0; // Alpha transparent
					}
				} else {
					textColor = defaultColor; // Color specified by caller
				}
				// Coloring also requires colorizeText; otherwise only the text is set, and
				// andClean is passed through to the formatter either way.
				if (textColor != 0 && colorizeText) {
					applyColors(format, (TextView)textView, data, textColor, bgColor, andClean);
				} else {
					setFieldText(format, (TextView)textView, data, andClean);
				}
			}
		}
	}

	public void bindFieldsPlain(View layout, HomeAnnotation data, boolean andClean) {
		bindAllFields(layout, data, 0, andClean);
	}
	
	/**
	 * Sets the text first, then colors the view only if it ended up visible. Price fields keep
	 * their own text color. An existing background drawable is tinted with SRC_ATOP so its shape
	 * is kept; a view without a background gets a plain fill.
	 */
	protected void applyColors(FieldFormatList format, TextView textView, HomeAnnotation data, int textColor, int bgColor, boolean andClean) {
		setFieldText(format, textView, data, andClean);
		if (textView.getVisibility() == View.VISIBLE) {
			if (!format.hasField(PropertyField.PRICE.getName())) {			
				textView.setTextColor(textColor); // Font color
			}
			if (bgColor != Color.TRANSPARENT) {
				Drawable labelBg = textView.getBackground();
				if (labelBg != null) { 
					labelBg.setColorFilter(new PorterDuffColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP)); // Apply background color
					textView.setBackgroundDrawable(labelBg);
				} else {
					textView.setBackgroundColor(bgColor);					
				}				
			}
		}
	}

	/**
	 * The formatter output is parsed as HTML; empty output hides the view with GONE.
	 */
	protected void setFieldText(FieldFormatList format, TextView textView, HomeAnnotation data, boolean andClean) {
		String str = format.formatAnnotation(data, andClean);
		textView.setText(Html.fromHtml(str));
		textView.setVisibility(TextUtils.isEmpty(str)? View.GONE : View.VISIBLE);		
	}
	
	/**
	 * Hook for subclasses, called once per badge in bindOverlayViews after the built-in handling;
	 * the view argument is null when the layout lacks that view.
	 */
	protected void onBindView(OverlayView overlay, View view, HomeAnnotation data) {
	}

	/**
	 * The first filter registered for the view id that matches both status and type wins;
	 * otherwise the unconditional format is returned, which may be null. An annotation without a
	 * type is matched as type 0.
	 */
	public FieldFormatList getFieldFormat(int layoutName, HomeAnnotation annotation) {
		String status = annotation.getPropertyStatus();
		OptionItem type = annotation.getPropertyType();
		int rawType = (type != null)? type.getNumericValue() : 0;
		if (fieldFormatFilters != null) {
			List<FieldFormatFilter> filters = fieldFormatFilters.get(layoutName);
			if (filters != null) {
				for (FieldFormatFilter filter: filters) {
					if (filter.matchesStatus(status) && filter.matchesType(rawType)) {
						return filter.getFormat();
					}
				}
			}
		}		
		return fieldFormats.get(layoutName);
	}
	
	/**
	 * Entries lacking a view id or a format are skipped. An entry with status or type lists
	 * becomes a filter; one without becomes the unconditional format, with later entries for the
	 * same id replacing earlier ones. Type values are translated to numbers through the configured
	 * type list and unknown values are dropped. If that leaves a filter with no restriction (for
	 * example types [X], X not in the list, no statuses), the entry is discarded entirely.
	 */
	protected void loadFieldFormats(BrandConfig config, List<Bundle> fieldFormatList) {
		OptionList typeList = config.getOptionList("mraPropertyTypeList");
		for (Bundle fieldFormat: fieldFormatList) {
			int id = fieldFormat.getInt("layoutName", 0);
			FieldFormatList format = (FieldFormatList)fieldFormat.getParcelable("fieldFormatList");
			if (id != 0 && format != null) {
				List<String> statuses = fieldFormat.getStringArrayList("propertyStatusList");
				List<String> types = fieldFormat.getStringArrayList("propertyTypeList");
				if (statuses != null || types != null) {
					FieldFormatFilter filter = new FieldFormatFilter(format);
					if (statuses != null) {
						for (String status: statuses) {
							filter.addStatus(status);
						}
					}
					if (types != null) {
						for (String str: types) {
							OptionItem type = typeList.findByValue(str);
							if (type != null) {
								filter.addType(type.getNumericValue());
							}
						}
					}
					if (filter.statuses != null || filter.types != null) {
						if (fieldFormatFilters == null) {
							fieldFormatFilters = new HashMap<Integer,List<FieldFormatFilter>>();
						}
						List<FieldFormatFilter> filters = fieldFormatFilters.get(id);
						if (filters == null) {
							filters = new ArrayList<FieldFormatFilter>(1);
							fieldFormatFilters.put(id, filters);
						}
						filters.add(filter);
					}
				} else {
					fieldFormats.put(id, format);
				}
			}
		}
	}

	/**
	 * Defaults fill only the view ids that configuration left empty. Numeric fields pass a display
	 * pattern plus a text for the zero value.
	 */
	protected void loadDefaultFields(BrandConfig config) {
		addFieldFormat(OverlayView.STATUS.getResourceName(),  PropertyField.PROPERTY_STATUS.getName(), null, null);
		addFieldFormat(OverlayView.PRICE.getResourceName(),  PropertyField.PRICE.getName(), null, null);
		addFieldFormat(OverlayView.MLS_NUMBER.getResourceName(),  PropertyField.MLS.getName(), null, null);
		addFieldFormat(OverlayView.ADDRESS.getResourceName(),  PropertyField.ADDRESS.getName(), null, null);
		addFieldFormat(OverlayView.CITY.getResourceName(),  PropertyField.CITY.getName(), null, null);
		addFieldFormat(OverlayView.STATE.getResourceName(),  PropertyField.STATE.getName(), null, null);
		addFieldFormat(OverlayView.FINISHED_SQUARE_FEET.getResourceName(),  PropertyField.SQR_FOOTAGE.getName(), "SF: #", "SF: 0");
		addFieldFormat(OverlayView.YEAR_BUILT.getResourceName(),  PropertyField.YEAR_BUILT.getName(), "YB: #", "YB: 0");		
		addFieldFormat(OverlayView.BEDROOMS.getResourceName(),  PropertyField.BEDROOMS.getName(), "BR: #", "BR: 0");
		addFieldFormat(OverlayView.BATHROOMS.getResourceName(),  PropertyField.BATHROOMS.getName(), "BA: #.#", "BA: 0");
		// The broker line shows one of three things: the broker name alone, the agency name after
		// "Shown by", or the configured reciprocity label followed by the name. For example, the
		// label "Listed by" gives "Listed by %s", and with no label the line is "Courtesy of %s".
		if (config.getBoolean("mraBrokerNameOnly")) {
			addFieldFormat(OverlayView.REALTOR.getResourceName(),  PropertyField.BROKER.getName(), "%s", null);
		} else if (config.getBoolean("mraBrokerAgencyOnly")) {
			addFieldFormat(OverlayView.REALTOR.getResourceName(),  "AgencyName", "Shown by %s", null);
		} else {
			String label = config.getString("mraBrokerReciprocityLabel");
			if (!TextUtils.isEmpty(label)) {
				label += " %s";
			} else {
				label = "Courtesy of %s";
			}
			addFieldFormat(OverlayView.REALTOR.getResourceName(), PropertyField.BROKER.getName(), label, null);
		}
	}

	/**
	 * Replaces resourceNames with a new map holding only the reciprocity badge, so a subclass that
	 * adds badges must do so after this call; also reads the optional icon ids.
	 */
	protected void loadReciprocity(BrandConfig config) {
		resourceNames = new HashMap<OverlayView, String[]>();
		resourceNames.put(OverlayView.BROKER_RECIPROCITY, new String[] {"broker_reciprocity", null});
		reciprocityIcon = config.getInt("mraBrokerReciprocityIcon");
		featuredIcon = config.getInt("mraBrokerFeaturedIcon");
	}
	
	/**
	 * When false, bindAllFields only sets text and never applies colors.
	 */
	public void setColorizeText(boolean value) {
		this.colorizeText = value;
	}
	
	/**
	 * Inflates with no parent and replaces the view that getOverlayView uses for clusters; views
	 * returned earlier are no longer updated.
	 */
	public void setAlternateLayout(int layout) {
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		alternateView = inflater.inflate(layout, null);			
	}

	/**
	 * Resolves the view id from its resource name in the app package. The first format registered
	 * for an id is kept, and later calls for that id do nothing.
	 */
	protected void addFieldFormat(String field, String layout, String format, String zeroValue) {
		int resource = resources.getIdentifier(field, "id", context.getPackageName());
		if (fieldFormats.get(resource, null) == null) {
			FieldFormatList fieldFormat = new FieldFormatList();
			fieldFormat.addFormat(layout, format, zeroValue, null);
			fieldFormats.put(resource, fieldFormat);
		}
	}		
	
	public void setStandardLayout(int layout) {
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		standardView = inflater.inflate(layout, null);		
	}

	public void setFeaturedLayout(int layout) {
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		featuredView = inflater.inflate(layout, null);		
	}
	
	private int resolveTextColor(int textColor, int bgColor) {
		return (bgColor == textColor)? Color.WHITE : textColor; // Avoid same-colored text, return white.
	}
	
	/**
	 * Restricts a format to listed statuses and numeric types; a null list accepts any value.
	 * Statuses are compared case-insensitively by lowercasing both sides, and a null status passes
	 * any status list.
	 */
	protected static class FieldFormatFilter {
		FieldFormatList format;
		List<String> statuses = null;
		List<Integer> types = null;
		
		public FieldFormatFilter(FieldFormatList format) {
			this.format = format;
		}
		
		public void addStatus(String status) {
			if (statuses == null) {
				statuses = new ArrayList<String>(1);
			}
			statuses.add(status.toLowerCase());
		}
		
		public void addType(int type) {
			if (types == null) {
				types = new ArrayList<Integer>(1);
			}
			types.add(type);
		}
		
		public FieldFormatList getFormat() {
			return format;
		}
		
		public boolean matchesStatus(String status) {
			if (statuses != null && status != null) {
				return statuses.contains(status.toLowerCase());
			}
			return true;
		}
		
		public boolean matchesType(int type) {
			if (types != null) {
				return types.contains(type);
			}
			return true;
		}		
	}
	
}
