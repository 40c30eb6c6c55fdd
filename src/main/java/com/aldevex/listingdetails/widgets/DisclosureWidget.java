/*
 * Renders an HTML disclosure string as the widget body and can wrap the text around an icon
 * downloaded from a URL. parseData turns the JSON "value" into HTML with line breaks. createView
 * inflates the layout, binds the title and calls setHtmlText at once; when an icon URL is set, it
 * calls it again after the icon is first laid out with a nonzero size. setHtmlText turns the
 * icon's measured size into an IndentSpan and swaps each link for a LinkSpan that posts a
 * WidgetActionEvent.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.adapters.spans.IndentSpan;
import com.aldevex.events.EventBusHelper;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.WebImage;

public class DisclosureWidget extends ListingDetailsWidget {

    private String iconUrl;
    private String html;
    /**
     * Pixel width left free for the icon. It stays 0 until the icon has been measured, and
     * setHtmlText treats a positive value together with existing text as already applied. It is
     * not parceled, so a restored widget measures again.
     */
    private int indentWidth;

    public DisclosureWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public View createView(LayoutInflater inflater) {

        final View v = inflater.inflate(LayoutIds2.disclosureWidget, null, false);
        bindTitle((TextView) v.findViewById(ViewIds.titleView));

        final TextView bodyText = (TextView) v.findViewById(ViewIds.bodyText);
        final WebImage iconImage = (WebImage) v.findViewById(ViewIds.iconImage);

        if (!TextUtils.isEmpty(iconUrl)) {

            iconImage.downloadImage(iconUrl);
            // While the icon has no width or height, the listener returns and keeps waiting. On
            // the first sized layout it rebuilds the text with the real indent, then unregisters
            // so later layouts leave the text alone.
            iconImage.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            if (iconImage.getWidth() == 0 || iconImage.getHeight() == 0) {
                                return;
                            }

                            setHtmlText(bodyText, iconImage);
                            iconImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }

        // Sets the text at once so the body shows before any icon is measured; with a zero width
        // the indent is 0 px over 0 lines.
        setHtmlText(bodyText, iconImage);

        return v;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Disclosure;
    }

    @Override
    public boolean hasContent() {
        return html != null;
    }

    @Override
    public void parseData(JsonObject json, HomeAnnotation annotation) {

        iconUrl = getJsonString(json, "icon_url");
        html = getJsonString(json, "value");
        if (html != null) {
            // Carriage returns are dropped and newlines become <br /> tags so Html.fromHtml keeps
            // the line breaks, then runs of three breaks are cut to two; "a\r\n\r\n\r\nb" ends as
            // "a<br /><br />b".
            html = html.replace("\r", "");
            html = html.replace("\n", "<br />");
            html = html.replace("<br /><br /><br />", "<br /><br />");
        }
    }


    /**
     * The TextView passed in receives the styled body. Once a positive indent has been applied and
     * the view holds text, calls return early, so only a call made with a measured icon replaces
     * the first text.
     */
    void setHtmlText(TextView titleView, WebImage iconImage) {

        if (indentWidth > 0 && titleView.getText().length() > 0) {
            // already hooked up
            return;
        }

        int iconWidth = iconImage.getWidth();
        int iconHeight = iconImage.getHeight();

        if (iconWidth == 0) {
            indentWidth = 0;
        } else {
            // A 48 px icon with an 8 px imageGap gives an indent of 56 px.
            indentWidth = iconWidth + titleView.getResources().getDimensionPixelSize(DimenRes.imageGap);
        }

        int numLines;
        if (iconHeight == 0) {
            numLines = 0;
        } else {
            // Rounded up so the indent clears the whole icon: a 48 px icon with 20 px lines gives
            // ceil(2.4) = 3 lines.
            numLines = (int) Math.ceil((double) iconHeight / (double) titleView.getLineHeight());
        }

        Spanned disclosureSpan = Html.fromHtml(html);
        SpannableString disclosureStr = new SpannableString(disclosureSpan);

        // The indent span is attached to the first character only
        disclosureStr.setSpan(new IndentSpan(indentWidth, numLines), 0, 1, 0);

        URLSpan[] urlSpans = disclosureStr.getSpans(0, html.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {

            int spanStart = disclosureStr.getSpanStart(urlSpan);
            int spanEnd = disclosureStr.getSpanEnd(urlSpan);
            int spanFlags = disclosureStr.getSpanFlags(urlSpan);

            // Replace each link with one that posts a widget action event when clicked
            LinkSpan linkSpan = new LinkSpan(urlSpan.getURL(), new LinkSpan.OnLinkClickListener() {
                @Override
                public void onLinkClicked(String url) {
                    EventBusHelper.postEvent(new WidgetActionEvent(WidgetType.Disclosure, new Action(url)));
                }
            });
            // The LinkSpan takes the old range and flags, and the URLSpan is then removed so its
            // default opening of the URL no longer applies.
            disclosureStr.setSpan(linkSpan, spanStart, spanEnd, spanFlags);
            disclosureStr.removeSpan(urlSpan);
        }

        titleView.setText(disclosureStr);

        // When the JSON set font_size_body, the body size is replaced by the textSize dimension,
        // given in pixels.
        if (fontSizeBody) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getContext().getResources().getDimension(DimenRes.textSize));
        }

        // Without LinkMovementMethod, taps are not passed on to the link spans.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /*
     * Parcelable implementation
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields follow the base fields and must be read back in the same order by the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.iconUrl);
        dest.writeString(this.html);
    }

    protected DisclosureWidget(Parcel in) {
        super(in);
        this.iconUrl = in.readString();
        this.html = in.readString();
    }

    public static final Parcelable.Creator<DisclosureWidget> CREATOR = new Parcelable.Creator<DisclosureWidget>() {
        @Override
        public DisclosureWidget createFromParcel(Parcel source) {
            return new DisclosureWidget(source);
        }

        @Override
        public DisclosureWidget[] newArray(int size) {
            return new DisclosureWidget[size];
        }
    };
}
