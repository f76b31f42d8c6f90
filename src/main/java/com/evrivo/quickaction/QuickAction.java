/*
 * Builds a popup from the quickaction layout and adds one inflated row per ActionItem to its
 * track. show measures whatever has been added by then, places the popup beside the anchor and
 * aims one arrow at the anchor's centre. The animation style picks a grow direction from the
 * anchor's horizontal position.
 */
package com.evrivo.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.R;

/**
 * A popup of action items (R.layout.quickaction, one R.layout.action_item per item) shown next to
 * its anchor view: below it with the upper arrow when there is room, else above it with the lower
 * arrow. The arrow points at the middle of the anchor.
 */
public class QuickAction {
    /**
     * Values for animStyle; ANIM_AUTO is the default.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_AUTO = 4;

    private final View anchor;
    private final PopupWindow window;
    private final View root;
    private final ImageView arrowUp;
    private final ImageView arrowDown;
    private final ViewGroup track;
    private final LayoutInflater inflater;
    private int animStyle = ANIM_AUTO;

    public QuickAction(View anchor) {
	this.anchor = anchor;
	Context ctx = anchor.getContext();
	inflater = LayoutInflater.from(ctx);
	// Inflated with no parent because the popup window holds it.
	root = inflater.inflate(R.layout.quickaction, null);
	arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
	arrowDown = (ImageView) root.findViewById(R.id.arrow_down);
	track = (ViewGroup) root.findViewById(R.id.tracks);

	window = new PopupWindow(ctx);
	window.setContentView(root);
	window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	// A background lets a touch outside the popup, or Back, dismiss it.
	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	window.setTouchable(true);
	// Focusable, so the popup receives key events such as Back.
	window.setFocusable(true);
	window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
	// Inflated against track so its layout params fit, but attached by addView, so rows appear in
	// the order they are added.
	View item = inflater.inflate(R.layout.action_item, track, false);
	((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
	((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
	item.setOnClickListener(action.getListener());
	track.addView(item);
    }

    /**
     * One of the ANIM_ constants; ANIM_AUTO picks the side from where the anchor is on the screen.
     */
    public void setAnimStyle(int animStyle) {
	this.animStyle = animStyle;
    }

    /**
     * Called by the info button of the header.
     */
    public void setOnClickInfoListener(View.OnClickListener listener) {
	root.findViewById(R.id.corpus_edit_items).setOnClickListener(listener);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
	window.setOnDismissListener(listener);
    }

    public void show() {
	int[] location = new int[2];
	anchor.getLocationOnScreen(location);
	Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
		location[1] + anchor.getHeight());

	// Measures the content without constraints to learn its natural size before placing it.
	root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	int width = root.getMeasuredWidth();
	int height = root.getMeasuredHeight();
	int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
	int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;

	// Centred over the anchor and clamped to the screen: with screen 1080, width 400 and anchor
	// centre 100, 100 - 200 = -100 becomes 0. A popup wider than the screen also starts at 0.
	int x = Math.max(0, Math.min(anchorRect.centerX() - width / 2, screenWidth - width));
	// Goes above only when it does not fit below and there is more room above: with screen 1920,
	// anchor top 1600, bottom 1700 and height 400, 2100 > 1920 and 1600 > 220, so y = 1200.
	boolean onTop = anchorRect.bottom + height > screenHeight && anchorRect.top > screenHeight - anchorRect.bottom;
	int y = onTop ? anchorRect.top - height : anchorRect.bottom;

	// Only the arrow on the anchor's side shows; the other is taken out of the layout.
	ImageView arrow = onTop ? arrowDown : arrowUp;
	(onTop ? arrowUp : arrowDown).setVisibility(View.GONE);
	arrow.setVisibility(View.VISIBLE);
	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
	// Puts the arrow's middle at the anchor centre relative to the popup: centre 100, x 0 and
	// arrow width 40 give 80, and a negative value becomes 0.
	params.leftMargin = Math.max(0, anchorRect.centerX() - x - arrow.getMeasuredWidth() / 2);
	arrow.setLayoutParams(params);

	window.setAnimationStyle(getAnimation(anchorRect.centerX(), screenWidth, onTop));
	// With NO_GRAVITY, x and y are screen coordinates.
	window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
	window.dismiss();
    }

    /**
     * A popup above its anchor pops up, one below it pops down; ANIM_AUTO grows from the left or
     * right when the anchor sits in that quarter of the screen, else from the centre.
     */
    private int getAnimation(int anchorX, int screenWidth, boolean onTop) {
	int side = animStyle;
	if (side == ANIM_AUTO) {
	    // With a screen 1080 wide, an anchor centre up to 270 grows from the left, one from 810 up
	    // grows from the right, and any other grows from the centre.
	    if (anchorX <= screenWidth / 4)
		side = ANIM_GROW_FROM_LEFT;
	    else if (anchorX >= screenWidth * 3 / 4)
		side = ANIM_GROW_FROM_RIGHT;
	    else
		side = ANIM_GROW_FROM_CENTER;
	}
	switch (side) {
	case ANIM_GROW_FROM_LEFT:
	    return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
	case ANIM_GROW_FROM_RIGHT:
	    return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
	default:
	    return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
	}
    }
}
