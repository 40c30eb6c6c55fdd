package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.util.DrawableUtil;
import com.aldevex.widgets.TextBadgeDrawable;
import com.aldevex.widgets.WebImage;

import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class ChatAvatarWidget extends FrameLayout {

	int containerSize;
	int spacing;
	int textSize;
	int strokeWidth;

	static final Integer[] AVATAR_COLORS = new Integer[]{
		-10434847,
		-8465631,
		-9852428,
		-14058590,
		-14176137,
		-11253324,
		-3777880,
		-3051752,
		-4633282,
		-958646
	};

	public ChatAvatarWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChatAvatarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readDimensions();
	}

	private void readDimensions() {
		containerSize = getResources().getDimensionPixelSize(DimenRes.chatAvatarContainerSize);
		spacing = getResources().getDimensionPixelSize(DimenRes.chatAvatarSpacing);
		strokeWidth = getResources().getDimensionPixelOffset(DimenRes.chatAvatarStrokeWidth);
		textSize = getResources().getDimensionPixelSize(DimenRes.chatAvatarTextSize);
	}

	/**
	 * This method should be called to update the image(s) and recreate the layout.
	 * @param chat	the conversation
	 * @param	shouldAnimateLoader		whether a placeholder conversation shows the loading drawable
	 */
	public void bindConversation(ChatConversation chat, boolean shouldAnimateLoader) {
		removeAllViews();
		// Avatars are sized by the smaller of the two dimensions. halfInnerSize keeps this first
		// size, even after innerSize shrinks below.
		int innerSize = Math.min(containerSize, spacing);
		int halfInnerSize = innerSize / 2;

		// This is the largest text size and slated to be used for our contact avatars
		int workingTextSize = textSize;

		Set<ChatParticipant> participants = chat.getRecipients();
		// With no recipients, a placeholder conversation shows one centred image. A
		// non-placeholder with no recipients goes through the loop and adds nothing.
		if (participants.size() == 0 && chat.isPlaceholderConversation()) {
			
			FrameLayout.LayoutParams lp = new LayoutParams(innerSize, innerSize);
			lp.gravity = Gravity.CENTER;
			addView(createPlaceholderImage(chat, workingTextSize, innerSize,shouldAnimateLoader), lp);
			return;

		} else {

			Iterator<ChatParticipant> itr = participants.iterator();
			LayoutParams lp = null;
			int deltaMargin = 0;
			// At most four avatars are drawn. The fourth shows "+" instead of initials when there
			// are more than four participants.
			for (int i = 0; i < 4 && itr.hasNext(); i++) {
				ChatParticipant participant = itr.next();
				WebImage image = createImage(chat, i);

				lp = createLayoutParams(i, participants.size(), innerSize, halfInnerSize, deltaMargin);

				if (!TextUtils.isEmpty(participant.getAvatarUrl())) {
					image.downloadImage(participant.getAvatarUrl());
				} else {
					String fontText = i == 3 && participants.size() > 4 ? "+" : participant.getInitials();
					if (fontText == null) {
						fontText = "#";
					}
					image.setImageDrawable(new TextBadgeDrawable(fontText, workingTextSize, pickColor(participant), Color.WHITE, true));
				}

				addView(image, lp);
				// Every image after the first is smaller. For example, innerSize 100 becomes 40,
				// deltaMargin 20, and text size 30 becomes 20.
				if (i == 0) {
					innerSize = (int) ((float) innerSize / 2.5F);
					deltaMargin = innerSize / 2;
					workingTextSize = (int) ((float) workingTextSize / 1.5F);
				}
			}
		}
	}

	private WebImage createImage(ChatConversation conversation, int index) {
		WebImage image = new WebImage(getContext());
		image.setHasRoundedBorder(true);

		// Set the error and loading image drawables
		image.setErrorDrawable(ContextCompat.getDrawable(getContext(), DrawableIds2.defaultAvatar));
		image.setLoadingDrawable(ContextCompat.getDrawable(getContext(), DrawableIds2.avatarLoading));

		if (index > 0) {
			// Only stroke images behind the top one.
			image.setStrokeBorderWidth(strokeWidth);
		} else if (conversation.isPreferred() && !conversation.isPlaceholderConversation()) {
			// Show a preference badge on the top image if this conversation
			// is preferred
			image.setBadgeOverlayLocation(DrawableUtil.Alignment.BOTTOM_LEFT);
			image.setBadgeOverlayShape(DrawableUtil.Shape.STAR);
		}
		return image;
	}

	private WebImage createPlaceholderImage(ChatConversation conversation, int textSize, int size, boolean shouldAnimateLoader) {
		WebImage image = createImage(conversation, 0);

		if (shouldAnimateLoader) {
			image.showLoadingDrawable();
		} else if (conversation.isPlaceholderConversation()) {
			image.setImageDrawable(new TextBadgeDrawable("+", textSize, Color.LTGRAY, Color.WHITE, true));
		}
		return image;
	}

	private FrameLayout.LayoutParams createLayoutParams(int index, int numRecipients, int innerSize, int halfInnerSize, int deltaMargin) {
		FrameLayout.LayoutParams lp = new LayoutParams(innerSize, innerSize);
		if (index > 0) {
			// If it is not the first image, we anchor it to the top end and set margins
			lp.gravity = Gravity.END | Gravity.TOP;
			// Using the example sizes (halfInnerSize 50, deltaMargin 20): index 1 gets top 60 and
			// right 20, index 2 gets top 30 and right 0, and index 3 gets top 0 and right 20.
			lp.topMargin = computeTopMargin(index, halfInnerSize, deltaMargin);
			lp.rightMargin = computeRightMargin(index, deltaMargin);
		} else {
			// If it is the first image and we have more than one recipient, we center it along
			// the y axis at the start. With just one recipient it is fully centered.
			if (numRecipients < 2) {
				lp.gravity = Gravity.CENTER;
			} else {
				lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
			}
		}
		return lp;
	}

	private int pickColor(ChatParticipant participant) {
		String uuid = participant.getUuid();
		int l = uuid.length();
		int colorIndex;

		// Try to use hex digits from uuid
		if (l > 27) {
			colorIndex = Integer.valueOf(uuid.substring(l - 2, l), 16) % 10;
		} else if (!TextUtils.isEmpty(participant.getPhone())) { // Else, we'll try to extract digits from the phone
			String digits = participant.getPhone().replaceAll("\\D+", "");
			// The last digit of the phone, from 0 to 9, picks one of the ten colours. A phone with
			// no digits uses colour 0.
			colorIndex = digits.isEmpty() ? 0 : Character.digit(digits.charAt(digits.length() - 1), 10);
		} else {
			// Else, we use the first color
			colorIndex = 0;
		}

		// If we missed the above conditions somehow, randomly pick a color
		if (colorIndex < 0 && colorIndex > AVATAR_COLORS.length) {
			colorIndex = new Random().nextInt(10);
		}

		return AVATAR_COLORS[colorIndex];
	}

	private int computeRightMargin(int index, int deltaMargin) {
		if (index == 1) {
			return deltaMargin;
		} else if (index == 2) {
			return 0;
		} else if (index == 3) {
			return deltaMargin;
		}
		return 0;
	}

	private int computeTopMargin(int index, int halfInnerSize, int deltaMargin) {
		if (index == 1) {
			return halfInnerSize * 2 - deltaMargin * 2;
		} else if (index == 2) {
			return halfInnerSize - deltaMargin;
		}
		return 0;
	}
}
