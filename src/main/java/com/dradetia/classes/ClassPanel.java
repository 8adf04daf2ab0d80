/*
 * Draws one class row as a fixed-height panel placed by x and y inside an AbsoluteLayout. The top
 * row holds a status icon, a course-level book icon, a date and a large unit label. The middle row
 * holds a second status icon, a task or homework heading and a description, and a grey rule sits
 * along the bottom. ClassModel.setPanel fills the panel through the setters. When the description
 * overflows it collapses to two lines with a right-aligned "more" label, and setDescription undoes
 * that before each new text.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ClassPanel extends RelativeLayout {
	private ImageView icon1;
	private ImageView icon2;
	private ImageView bookIcon;
	private TextView title;
	private TextView descriptionTitle;
	private TextView description;
	private TextView unit;
	private TextView more;
	private TextView date;
	private String course;
	/**
	 * Defaults to false and is changed only by setAvailable and setUnavailable.
	 */
	private boolean available = false;

	private View line;
	private LinearLayout top;
	private LinearLayout middle;
	private LinearLayout container;
	private LinearLayout topContent;
	private LinearLayout middleContent;
	private TextView moreText;

	private int eventId;

	/**
	 * Both sizes are in dp and are scaled by CommonInfo.screenDensity where they are used; for
	 * example, a 34 dp icon is 68 px at density 2.0.
	 */
	private static int iconSize = 34;
	private static int panelHeight = 120;

	public ClassPanel(Context context) {
		super(context);

		// Height comes from getPanelHeight, so every panel has the same fixed height. setPosition
		// and getPosition later cast and edit these AbsoluteLayout params.
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, getPanelHeight(), 0, 0);
		this.setLayoutParams(alp);

		container = new LinearLayout(getContext());
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.setLayoutParams(rlp1);
		container.setOrientation(LinearLayout.VERTICAL);

		// 10 dp of padding, used on the left and right of both rows and on the top of the first
		// row.
		int side = Math.round(10 * CommonInfo.screenDensity);
		this.addView(container);

		top = new LinearLayout(getContext());
		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, -3);
		top.setLayoutParams(llp1);
		top.setOrientation(LinearLayout.HORIZONTAL);
		top.setPadding(side, side, side, 0);
		container.addView(top);

		middle = new LinearLayout(getContext());
		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, -3);
		llp2.topMargin = Math.round(6 * CommonInfo.screenDensity);
		middle.setLayoutParams(llp2);
		middle.setOrientation(LinearLayout.HORIZONTAL);
		middle.setPadding(side, 0, side, 0);
		container.addView(middle);

		line = new View(getContext());
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Math.round(1.5f
						* CommonInfo.screenDensity));
		// The rule is a child of this RelativeLayout rather than of container, so it stays pinned
		// to the bottom edge below the rows.
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		line.setLayoutParams(rlp2);
		line.setBackgroundColor(0xffd9d9d9);
		this.addView(line);

		icon1 = new ImageView(getContext());
		LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(
				Math.round(iconSize * CommonInfo.screenDensity),
				Math.round(iconSize * CommonInfo.screenDensity));
		llp3.rightMargin = Math.round(10 * CommonInfo.screenDensity);
		icon1.setLayoutParams(llp3);
		top.addView(icon1);

		bookIcon = new ImageView(getContext());
		LinearLayout.LayoutParams llp8 = new LinearLayout.LayoutParams(
				Math.round(24 * CommonInfo.screenDensity),
				Math.round(34 * CommonInfo.screenDensity));
		llp8.rightMargin = Math.round(6 * CommonInfo.screenDensity);
		bookIcon.setLayoutParams(llp8);
		top.addView(bookIcon);

		// Weight 1 with zero width lets the text column take whatever row space is left after the
		// two icons.
		LinearLayout topContent = new LinearLayout(getContext());
		LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(0,
				-3);
		llp4.weight = 1.0f;
		topContent.setLayoutParams(llp4);
		topContent.setOrientation(LinearLayout.VERTICAL);
		top.addView(topContent);

		date = new TextView(getContext());
		LinearLayout.LayoutParams llp9 = new LinearLayout.LayoutParams(
				-3, -3);
		llp9.topMargin = Math.round(-2 * CommonInfo.screenDensity);
		date.setLayoutParams(llp9);
		date.setTextColor(0xff808080);
		date.setTextSize(12);
		date.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(),
				CommonInfo.getFontBold()));
		topContent.addView(date);

		unit = new TextView(getContext());
		LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(
				-3, -3);
		llp5.topMargin = Math.round(0 * CommonInfo.screenDensity);
		unit.setLayoutParams(llp5);
		unit.setTextColor(0xff4d4d4d);
		unit.setTextSize(22);
		unit.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(),
				CommonInfo.getFontBold()));
		topContent.addView(unit);

		icon2 = new ImageView(getContext());
		LinearLayout.LayoutParams llp7 = new LinearLayout.LayoutParams(
				Math.round(iconSize * CommonInfo.screenDensity),
				Math.round(iconSize * CommonInfo.screenDensity));
		llp7.rightMargin = Math.round(10 * CommonInfo.screenDensity);
		icon2.setLayoutParams(llp7);
		middle.addView(icon2);

		middleContent = new LinearLayout(getContext());
		LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(0,
				-3);
		llp6.weight = 1.0f;
		middleContent.setLayoutParams(llp6);
		middleContent.setOrientation(LinearLayout.VERTICAL);
		middle.addView(middleContent);

		title = new TextView(getContext());
		LinearLayout.LayoutParams llp10 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, -3);
		llp10.topMargin = Math.round(-2 * CommonInfo.screenDensity);
		title.setLayoutParams(llp10);
		title.setTextColor(0xff4d4d4d);
		title.setTextSize(12);
		title.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(),
				CommonInfo.getFontBold()));
		// The heading reads as task for course type "TB" and as homework otherwise; setDescription
		// picks its empty-text message by the same rule.
		if (CommonInfo.courseType.equals("TB")) {
			CommonInfo.configText(title, R.string.class_task);
		} else {
			CommonInfo.configText(title, R.string.class_homework);
		}

		middleContent.addView(title);
		
		RelativeLayout rl = new RelativeLayout(getContext());
		LinearLayout.LayoutParams llp11 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, -3);
		rl.setLayoutParams(llp11);
		middleContent.addView(rl);
		
		descriptionTitle = new TextView(getContext());
		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, -3);
		descriptionTitle.setLayoutParams(rlp3);
		descriptionTitle.setTextColor(0xff4d4d4d);
		descriptionTitle.setTextSize(12);
		descriptionTitle.setTypeface(Typeface.createFromAsset(this.getContext()
				.getAssets(), CommonInfo.getFontBold()));
		rl.addView(descriptionTitle);

		// Once the text runs past two lines, cut it to two and show the "more" label
		description = new TextView(getContext()) {
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Runs on every measure. When the text needs more than two lines and the "more"
				// label is not yet attached, it caps the text at two lines and adds the label
				// below this block. Checking the label's parent keeps it from being added twice
				// across repeated measures.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				if (this.getLineCount() > 2) {
					if (moreText.getParent() == null) {
						this.setMaxLines(2);
						this.setVisibility(View.VISIBLE);
						middleContent.addView(moreText);
					}
				}

			}
		};
		RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, -3);
		description.setLayoutParams(rlp4);
		description.setTextColor(0xff4d4d4d);
		description.setTextSize(12);
		description.setTypeface(Typeface.createFromAsset(this.getContext()
				.getAssets(), CommonInfo.getFontLight()));
		// Starts at three lines. setDescription resets it to three each time, so the overflow
		// check in onMeasure runs again for new text.
		description.setMaxLines(3);
		rl.addView(description);

		// Created here but attached only by onMeasure when the description overflows.
		moreText = new TextView(getContext());
		LinearLayout.LayoutParams llp12 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, -3);
		llp12.weight = 0;
		moreText.setLayoutParams(llp12);
		moreText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"fonts/helveticaneue_light.otf"));
		moreText.setTextSize(12);
		moreText.setTextColor(0xff505050);
		moreText.setGravity(Gravity.RIGHT);
		CommonInfo.configText(moreText, R.string.club_panel_more);
	}

	public void setTickIcon1(int status) {

		// icon1 codes: 0 is tick, 1 is cross, 2 is empty; any other value keeps the previous
		// image.
		switch (status) {
		case 0:
			icon1.setImageResource(R.drawable.class_tick);
			break;
		case 1:
			icon1.setImageResource(R.drawable.class_cross);
			break;
		case 2:
			icon1.setImageResource(R.drawable.class_empty);
			break;
		}

	}

	public void setTickIcon2(int status) {

		// Visibility is reset first, so an icon hidden by an earlier 0 shows again for codes 1 to
		// 3.
		icon2.setVisibility(View.VISIBLE);

		// icon2 uses a different order from icon1: 0 hides it while keeping its space, 1 is empty,
		// 2 is cross, 3 is tick. Any other value shows whatever image it last had.
		switch (status) {
		case 0:
			icon2.setVisibility(View.INVISIBLE);
			break;
		case 1:
			icon2.setImageResource(R.drawable.class_empty);
			break;
		case 2:
			icon2.setImageResource(R.drawable.class_cross);
			break;
		case 3:
			icon2.setImageResource(R.drawable.class_tick);
			break;
		}

	}

	public void setBookIcon() {
		// The book icon depends only on the shared CommonInfo.courseLevel, not on anything stored
		// in this panel.
		Log.d(App.TAG, "Icon for class: " + CommonInfo.courseLevel);
		CommonInfo.getIconForClass(this.bookIcon, CommonInfo.courseLevel);
	}

	public void setDate(String text) {
		date.setText(text);
	}

	public void setUnit(String text) {
		unit.setText(text);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setDescriptionTitle(String text) {
		descriptionTitle.setText(text);
	}

	public void setDescription(Spanned text) {
		// Removes any earlier "more" label and restores three lines first. Without this, a reused
		// panel would keep new text cut to two lines with a stale label.
		if (moreText.getParent() != null)
			middleContent.removeView(moreText);

		description.setMaxLines(3);

		description.setText(text);

		// Empty text is replaced with the no-task or no-homework message, chosen by
		// CommonInfo.courseType as for the heading.
		if (text.toString().equals("")) {
			if (CommonInfo.courseType.equals("TB")) {
				description.setText(CommonInfo.getText(R.string.class_no_task));
			} else {
				description
						.setText(CommonInfo.getText(R.string.class_no_homework));
			}
		}
	}

	public void setCourse(String text) {
		course = text;
	}

	public void showLine() 
	{
		line.setVisibility(View.VISIBLE);
	}

	public void setPosition(int x, int y) {
		// Casts the params set in the constructor, so a caller that swaps in another LayoutParams
		// type gets a ClassCastException. Reassigning the params makes the parent lay the panel
		// out again.
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this
				.getLayoutParams();
		al.x = x;
		al.y = y;
		this.setLayoutParams(al);
	}

	public void setRelativePosition(int x, int y) {
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this
				.getLayoutParams();
		// Adds the offsets to the current position; for example, y 240 moved by -120 becomes 120.
		al.x = al.x + x;
		al.y = al.y + y;
		this.setLayoutParams(al);
	}

	/**
	 * Returns only y, the panel's top in pixels within its AbsoluteLayout.
	 */
	public int getPosition() {
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this
				.getLayoutParams();
		return al.y;
	}

	public static int getPanelHeight() {
		// 120 dp rounded to pixels: 240 at density 2.0, 180 at 1.5.
		return Math.round(panelHeight * CommonInfo.screenDensity);
	}

	public void setAvailable() {
		available = true;
	}

	public void setUnavailable() {
		available = false;
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * Set from the model's id in ClassModel.setPanel, and read back by callers through getEventId.
	 */
	public void setEventId(int id) {
		eventId = id;
	}

	public int getEventId() {
		return eventId;
	}
}
