/*
 * Collects, for each custom view's styleable, the attribute array passed to obtainStyledAttributes
 * and the indices into the TypedArray it returns, all copied from R.styleable. An index means
 * something only with the array it was generated for: webImagePager's use16BitColor index is not
 * valid against WebImage. Some fields drop their styleable prefix (fontFamily, text, loading), so
 * the array a field belongs to can be seen only in its initializer.
 */
package com.aldevex;

/**
 * Constants referencing the custom views' styleable attributes: each array with the indices read from it.
 */
public final class StyleableAttrs {

    /**
     * Example use: after obtainStyledAttributes(attrs, WebImage), reading the returned TypedArray
     * at WebImage_aspectRatio gives that attribute, or the caller's default when the XML doesn't
     * set it.
     */
    public final static int[] WebImage = R.styleable.WebImage;
    public final static int WebImage_aspectRatio = R.styleable.WebImage_aspectRatio;
    public final static int WebImage_roundedBorder = R.styleable.WebImage_roundedBorder;
    public final static int WebImage_use16BitColor = R.styleable.WebImage_use16BitColor;
    public final static int WebImage_borderWidth = R.styleable.WebImage_borderWidth;
    public final static int WebImage_borderColor = R.styleable.WebImage_borderColor;
    public final static int WebImage_strokeBorderWidth = R.styleable.WebImage_strokeBorderWidth;
    public final static int WebImage_scaleFactor = R.styleable.WebImage_scaleFactor;
    public final static int WebImage_badgeLocation = R.styleable.WebImage_badgeLocation;
    public final static int WebImage_badgeShape = R.styleable.WebImage_badgeShape;
    public final static int WebImage_loadingDrawable = R.styleable.WebImage_loadingDrawable;
    public final static int WebImage_errorDrawable = R.styleable.WebImage_errorDrawable;

    /**
     * The font attribute and the four drawable attributes share this one array. The drawable
     * indices end in Attr here and are separate from VectorDrawableButton's and
     * InstantAutoCompleteView's indices of the same names.
     */
    public final static int[] fontAttributes = R.styleable.fontAttributes;
    public final static int fontFamily = R.styleable.fontAttributes_fontFamily;
    public final static int drawableStartAttr = R.styleable.fontAttributes_drawableStart;
    public final static int drawableEndAttr = R.styleable.fontAttributes_drawableEnd;
    public final static int drawableTopAttr = R.styleable.fontAttributes_drawableTop;
    public final static int drawableBottomAttr = R.styleable.fontAttributes_drawableBottom;

    /**
     * NavigationBar has two indices, one for the logo and one for the title text.
     */
    public final static int[] NavigationBar = R.styleable.NavigationBar;
    public final static int NavigationBar_logo = R.styleable.NavigationBar_logo;
    public final static int NavigationBar_titleText = R.styleable.NavigationBar_titleText;

    /**
     * These field names drop the layout_ prefix that the attribute names carry.
     */
    public final static int[] layoutAttributes = R.styleable.layoutAttributes;
    public final static int endGapAttr = R.styleable.layoutAttributes_layout_endGap;
    public final static int hasDividerAttr = R.styleable.layoutAttributes_layout_hasDivider;

    public final static int[] flowAttributes = R.styleable.flowAttributes;
    public final static int horizontalSpacing = R.styleable.flowAttributes_horizontalSpacing;
    public final static int verticalSpacing = R.styleable.flowAttributes_verticalSpacing;

    /**
     * The entries marked android_ are framework attributes declared in this styleable, so layouts
     * set them as android:text and similar. progressColor, isLoading and zeroMargins are the app's
     * own attributes.
     */
    public final static int[] ProgressButton = R.styleable.ProgressButton;
    public final static int ProgressButton_text = R.styleable.ProgressButton_android_text;
    public final static int ProgressButton_textSize = R.styleable.ProgressButton_android_textSize;
    public final static int ProgressButton_textColor = R.styleable.ProgressButton_android_textColor;
    public final static int ProgressButton_progressColor = R.styleable.ProgressButton_progressColor;
    public final static int ProgressButton_isLoading = R.styleable.ProgressButton_isLoading;
    public final static int ProgressButton_padding = R.styleable.ProgressButton_android_padding;
    public final static int ProgressButton_background = R.styleable.ProgressButton_android_background;
    public final static int ProgressButton_zeroMargins = R.styleable.ProgressButton_zeroMargins;

    /**
     * TimeSliderView_max reads the framework android:max attribute.
     */
    public final static int[] TimeSliderView = R.styleable.TimeSliderView;
    public final static int TimeSliderView_max = R.styleable.TimeSliderView_android_max;
    public final static int TimeSliderView_labelMovesWithThumb = R.styleable.TimeSliderView_labelMovesWithThumb;

    public final static int[] VectorDrawableButton = R.styleable.VectorDrawableButton;
    public final static int VectorDrawableButton_drawableStart = R.styleable.VectorDrawableButton_drawableStart;
    public final static int VectorDrawableButton_drawableEnd = R.styleable.VectorDrawableButton_drawableEnd;
    public final static int VectorDrawableButton_drawableTop = R.styleable.VectorDrawableButton_drawableTop;
    public final static int VectorDrawableButton_drawableBottom = R.styleable.VectorDrawableButton_drawableBottom;

    /**
     * Most webImagePager indices have no prefix, so names such as loadingDrawable and
     * errorDrawable must not be mixed up with WebImage's indices, which belong to a different
     * array. Each of the four count margins is its own attribute.
     */
    public final static int[] webImagePager = R.styleable.webImagePager;
    public final static int countOverlayEnabled = R.styleable.webImagePager_countOverlayEnabled;
    public final static int overlayFade = R.styleable.webImagePager_overlayFade;
    public final static int ignoredFlag = R.styleable.webImagePager_ignoredFlag;
    public final static int use16BitColor = R.styleable.webImagePager_use16BitColor;
    public final static int preloadAdjacent = R.styleable.webImagePager_preloadAdjacent;
    public final static int imageAspectRatio = R.styleable.webImagePager_imageAspectRatio;
    public final static int imageScaleFactor = R.styleable.webImagePager_imageScaleFactor;
    public final static int countMarginLeft = R.styleable.webImagePager_countMarginLeft;
    public final static int countMarginTop = R.styleable.webImagePager_countMarginTop;
    public final static int countMarginRight = R.styleable.webImagePager_countMarginRight;
    public final static int countMarginBottom = R.styleable.webImagePager_countMarginBottom;
    public final static int countAlignment = R.styleable.webImagePager_countAlignment;
    public final static int loadingDrawable = R.styleable.webImagePager_loadingDrawable;
    public final static int errorDrawable = R.styleable.webImagePager_errorDrawable;
    public final static int imageSpacing = R.styleable.webImagePager_imageSpacing;

    /**
     * This styleable has a single index, for the row's label text.
     */
    public final static int[] mortgageCalculatorRow = R.styleable.mortgageCalculatorRow;
    public final static int mortgageCalculatorRowLabelText = R.styleable.mortgageCalculatorRow_labelText;

    public final static int[] InstantAutoCompleteView = R.styleable.InstantAutoCompleteView;
    public final static int InstantAutoCompleteView_drawableStart = R.styleable.InstantAutoCompleteView_drawableStart;
    public final static int InstantAutoCompleteView_drawableEnd = R.styleable.InstantAutoCompleteView_drawableEnd;

    /**
     * Like ProgressButton, the text, size and color entries are framework android: attributes, but
     * these indices belong to progressTextView's array.
     */
    public final static int[] progressTextView = R.styleable.progressTextView;
    public final static int text = R.styleable.progressTextView_android_text;
    public final static int textSize = R.styleable.progressTextView_android_textSize;
    public final static int textColor = R.styleable.progressTextView_android_textColor;
    public final static int progressColor = R.styleable.progressTextView_progressColor;
    public final static int loading = R.styleable.progressTextView_loading;

    /**
     * Two indices, one for the segment color and one for the pie portion.
     */
    public final static int[] PieSegmentView = R.styleable.PieSegmentView;
    public final static int PieSegmentView_segmentColor = R.styleable.PieSegmentView_segmentColor;
    public final static int PieSegmentView_piePortion = R.styleable.PieSegmentView_piePortion;

    /**
     * This styleable has a single index, for the chip's text.
     */
    public final static int[] chipAttributes = R.styleable.chipAttributes;
    public final static int chipText = R.styleable.chipAttributes_chipText;
}
