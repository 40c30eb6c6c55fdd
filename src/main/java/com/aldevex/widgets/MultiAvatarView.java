/*
 * Arranges up to four round avatar images inside one frame, shrinking and placing them according
 * to how many URLs are given. setAvatarUrls removes earlier avatars, picks a size and a table of
 * offsets, then adds one WebImage per URL. Non-empty URLs are downloaded, and empty or null ones
 * show the placeholder directly.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;

import java.util.List;

public class MultiAvatarView extends FrameLayout {

    public MultiAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvatarUrls(List<String> avatarUrls) {

        removeAllViews();

        float[][] coords = null;
        float size = getResources().getDimension(DimenRes.multiAvatarSize);

        switch (avatarUrls.size()) {

            case 1:
                coords = new float[][]{
                        {0.0f, 0.0f}
                };
                break;
            case 2:
                // Example: a 60-pixel base gives two 40-pixel avatars, the second offset 20 pixels
                // down and right, so the pair spans 60 pixels.
                size = size * 2.0f / 3.0f;
                coords = new float[][]{
                        {0.0f, 0.0f},
                        {size / 2.0f, size / 2.0f}
                };
                break;
            case 3:
                size /= 2;
                // Half-size avatars: one on the top row shifted right by half its size to sit
                // centered, and two side by side below.
                coords = new float[][]{
                        {0.0f, size / 2.0f},
                        {size, 0.0f},
                        {size, size}
                };
                break;
            // Also covers four or more URLs as a 2×2 grid, and an empty list, for which the loop
            // adds nothing.
            default:
                size /= 2;
                coords = new float[][]{
                        {0.0f, 0.0f},
                        {0.0f, size},
                        {size, 0.0f},
                        {size, size}
                };
                break;
        }

        int i = 0;

        // URLs after the fourth are ignored.
        for (String url : avatarUrls.subList(0, Math.min(avatarUrls.size(), 4))) {
            WebImage avatar = new WebImage(getContext());
            avatar.setLoadingDrawable(getResources().getDrawable(DrawableIds2.avatarPlaceholder));
            avatar.setErrorDrawable(getResources().getDrawable(DrawableIds2.avatarPlaceholder));
            avatar.setHasRoundedBorder(true);

            if (!TextUtils.isEmpty(url)) {
                avatar.downloadImage(url);
            } else {
                avatar.setImageDrawable(getResources().getDrawable(DrawableIds2.avatarPlaceholder));
            }

            addView(avatar, new FrameLayout.LayoutParams((int) size, (int) size));

            FrameLayout.LayoutParams params = (LayoutParams) avatar.getLayoutParams();
            params.width = (int) size;
            params.height = (int) size;
            // Each pair holds the top margin first and the left margin second; casting to int
            // drops any fraction.
            params.topMargin = (int) coords[i][0];
            params.leftMargin = (int) coords[i][1];
            avatar.setLayoutParams(params);

            i++;
        }
    }
}
