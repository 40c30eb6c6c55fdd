/*
 * Shows a walkability score as a colored badge with a label, description and detail. parseData
 * reads the score fields and a url from the JSON node. When the url is empty, createView binds the
 * parsed values at once; otherwise it shows an empty loading badge and starts FetchScoreTask,
 * which downloads the JSON at url and binds the new values with a fade. The task writes the score
 * fields of this widget, so later createView calls reuse them. The parcel methods keep the flag
 * and all five strings.
 */
package com.aldevex.listingdetails.widgets;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.TextBadgeDrawable;
import com.aldevex.widgets.WebImage;

import java.io.IOException;

public class WalkScoreWidget extends ListingDetailsWidget {
    /**
     * True when there is nothing to fetch: set from an empty url in parseData, and set after a
     * successful fetch that was bound to a view.
     */
    boolean urlMissing;
    String score;
    String scoreColor;
    String scoreDescription;
    String scoreDetail;
    String url;

    public WalkScoreWidget(JsonObject node, HomeAnnotation annotation) {
        super(node, annotation);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(LayoutIds2.walkScoreWidget, null, false);

        final int size = view.getContext().getResources().getDimensionPixelSize(DimenRes.scoreBadgeSize);
        int loadingColor = ContextCompat.getColor(view.getContext(), ColorRes.scoreLoading);
        if (urlMissing) {
            bindScores(view, false);
        } else {
            final WebImage image = (WebImage)view.findViewById(ViewIds.scoreImage);
            // An empty-text badge in the loading color holds the place of the score until the task
            // finishes; the text views keep what the layout gives them until then.
            Drawable loading = new TextBadgeDrawable("", size, loadingColor, Color.WHITE, true);
            image.setImageDrawable(loading);
            // kick off thread
            new FetchScoreTask(view).execute();
        }

        return view;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.WalkScore;
    }

    @Override
    public boolean hasContent() {
        // Content exists when a score is already known or can be fetched from the url.
        return score != null || url != null;
    }

    @Override
    public void parseData(JsonObject node, HomeAnnotation annotation) {
        score = getJsonString(node, "score");
        scoreColor = getJsonString(node, "score_color");
        scoreDescription = getJsonString(node, "score_description");
        scoreDetail = getJsonString(node, "score_detail");
        url = getJsonString(node, "url");
        // TextUtils.isEmpty treats both null and an empty string as missing.
        urlMissing = TextUtils.isEmpty(url);
    }

    /**
     * Fades a view out and back in over 280 ms and swaps its content while it is invisible. The
     * 140 ms alpha animation repeats once in reverse, so onAnimationRepeat fires at the fully
     * transparent point. A TextView gets str and a cleared background, and an ImageView gets
     * drawable; a null str or drawable leaves the content as it was and only the fade runs.
     */
    protected void swapContentWithFade(final View content, final String str, final Drawable drawable) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(140L);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (content instanceof TextView && str != null) {
                    ((TextView)content).setText(str);
                    content.setBackgroundColor(0);
                } else if (content instanceof ImageView && drawable != null) {
                    ((ImageView)content).setImageDrawable(drawable);
                }
            }
        });

        content.startAnimation(animation);
    }

    /**
     * Binds badge, label, description and detail to the views found under view, either directly or
     * through swapContentWithFade. With animation, a null description or detail keeps the old
     * text; without it, the text is set to null.
     */
    protected void bindScores(View view, boolean useAnimation) {
        final int size = view.getContext().getResources().getDimensionPixelSize(DimenRes.scoreBadgeSize);
        WebImage image = (WebImage)view.findViewById(ViewIds.scoreImage);
        // scoreColor must be a string Color.parseColor accepts, such as #RRGGBB; it is parsed
        // before any view is changed.
        TextBadgeDrawable badgeDrawable = new TextBadgeDrawable(score, size, Color.parseColor(scoreColor), Color.WHITE, true);
        if (useAnimation) {
            swapContentWithFade(image, null, badgeDrawable);
        } else {
            image.setImageDrawable(badgeDrawable);
        }
        TextView singleScoreLabel = (TextView)view.findViewById(ViewIds.scoreLabel);
        String walkscoreLabel = view.getContext().getResources().getString(StringIds.walkScoreLabel);
        if (useAnimation) {
            swapContentWithFade(singleScoreLabel, walkscoreLabel, null);
        } else {
            singleScoreLabel.setText(walkscoreLabel);
            // Clearing the background to transparent here matches what swapContentWithFade does on
            // the animated path.
            singleScoreLabel.setBackgroundColor(0);
        }
        TextView scoreDescTextView = (TextView)view.findViewById(ViewIds.scoreDescription);
        if (useAnimation) {
            swapContentWithFade(scoreDescTextView, scoreDescription, null);
        } else {
            scoreDescTextView.setText(scoreDescription);
            scoreDescTextView.setBackgroundColor(0);
        }
        TextView scoreDetailTextView = (TextView)view.findViewById(ViewIds.scoreDetail);
        if (useAnimation) {
            swapContentWithFade(scoreDetailTextView, scoreDetail, null);
        } else {
            scoreDetailTextView.setText(scoreDetail);
            scoreDetailTextView.setBackgroundColor(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written in the same order the Parcel constructor reads; urlMissing takes one byte, 1 for
        // true.
        dest.writeByte((byte) (this.urlMissing ? 1 : 0));
        dest.writeString(this.score);
        dest.writeString(this.scoreColor);
        dest.writeString(this.scoreDescription);
        dest.writeString(this.scoreDetail);
        dest.writeString(this.url);
    }

    protected WalkScoreWidget(Parcel in) {
        super(in);
        this.urlMissing = in.readByte() == 1;
        this.score = in.readString();
        this.scoreColor = in.readString();
        this.scoreDescription = in.readString();
        this.scoreDetail = in.readString();
        this.url = in.readString();
    }

    public static final Parcelable.Creator<WalkScoreWidget> CREATOR = new Parcelable.Creator<WalkScoreWidget>() {
        @Override
        public WalkScoreWidget createFromParcel(Parcel source) {
            return new WalkScoreWidget(source);
        }

        @Override
        public WalkScoreWidget[] newArray(int size) {
            return new WalkScoreWidget[size];
        }
    };

    /**
     * Runs the score request off the main thread and applies the result on it; container is the
     * view built by createView that receives the scores.
     */
    class FetchScoreTask extends AsyncTask<Void, Void, JsonElement> {
        View container;

        public FetchScoreTask(View container) {
            super();
            this.container = container;
        }

        @Override
        protected JsonElement doInBackground(Void... params) {
            JsonElement element = null;
            try {
                // An AldeVexException or IOException is printed and gives null, so onPostExecute
                // does nothing and the loading badge stays.
                String body = HttpUtil.readStream(BaseHttpService.create().getStream(url));
                element = (new JsonParser()).parse(body);
            } catch (AldeVexException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return element;
        }

        @Override
        protected void onPostExecute(JsonElement element) {
            // Only a JSON object is used. The new values replace the parsed ones on the widget
            // itself before binding, so they also reach the parcel and later views.
            if (element != null && element.isJsonObject()) {
                JsonObject node = element.getAsJsonObject();
                score = getJsonString(node, "score");
                scoreColor = getJsonString(node, "score_color");
                scoreDescription = getJsonString(node, "score_description");
                scoreDetail = getJsonString(node, "score_detail");
                if (container != null) {
                    bindScores(container, true);
                    // scores are loaded now, so later views bind them without fetching again
                    urlMissing = true;
                }
            }
        }
    }
}
