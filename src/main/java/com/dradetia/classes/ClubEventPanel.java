/*
 * Builds one club event card as an absolute layout of background strips, a status icon with
 * captions, a calendar badge and a text column holding a title, a description and a spots/cost
 * row, every size being a dp constant multiplied by CommonInfo.screenDensity. The constructor
 * creates every child once, and callers then fill the card through setters. setStatus queues the
 * old and new status on a Handler, whose callback runs checkLayout to add or remove the views that
 * differ for "Attended" and "Waiting" cards. setBookIcon separately picks the icon and captions
 * from the stored status, spotsLeft and dateTime. Static getters expose the card geometry so other
 * code can place cards without an instance.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClubEventPanel extends AbsoluteLayout {
	// dimension
	private static int panelSideWidth = 12;
	private static int panelMiddleWidth = 278;
	private static int panelWidth = panelSideWidth + panelMiddleWidth
			+ panelSideWidth;
	/**
	 * Height in dp; getPanelHeight scales it by the screen density, as getPanelSideWidth does for
	 * panelSideWidth.
	 */
	private static int panelHeight = 116;

	/**
	 * status starts null and afterwards holds the last value given to setStatus, with "None"
	 * stored as "Bookable". dateTime must be a decimal epoch-millisecond string, because
	 * setBookIcon parses it with Long.parseLong for "Attended" cards.
	 */
	private String status, dateTime;
	/**
	 * spotsLeft is written by setTime and decides, for a bookable card, between the book icon and
	 * the waiting-list icon.
	 */
	private int eventId, spotsLeft;
	private String group;

	// children views
	private View leftPart, rightPart, middleBG, middleImg, middleHole,
			middleAttended;
	/**
	 * statusText1 and statusText2 are captions drawn over the status icon; spotFullWarning takes
	 * the description's place while the card is "Waiting".
	 */
	private TextView statusText1, statusText2, moreText, dayText, spotFullWarning;
	private LinearLayout bookContent, bookBottom;
	private TextView bookTitle, bookText, bookCost, bookTime;
	private View bookIcon;
	private ImageContainer subIcon;

	// status
	private boolean arranged = false;
	/**
	 * Only setAvailable, setUnavailable and isAvailable touch this flag; nothing in the panel's
	 * drawing reads it.
	 */
	private boolean available = false;

	public void setBookable() {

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
	 * Created in the constructor with the no-argument Handler constructor, so callbacks run on the
	 * looper of the thread that built the panel.
	 */
	private Handler handler;

	/**
	 * Lays the panel out at full card size, inset from its parent's left edge by one side width,
	 * then builds the children.
	 */
	public ClubEventPanel(Context context) {
		super(context);

		AbsoluteLayout.LayoutParams clubPanelParam = new AbsoluteLayout.LayoutParams(
				getPanelWidth(), getPanelHeight(), getPanelSideWidth(), 0);
		this.setLayoutParams(clubPanelParam);

		// Children draw in the order they are added, so the middle part goes on before the right
		// strip and its own pieces stack as createMiddlePart adds them.
		createLeftPart();
		createMiddlePart();
		createRightPart();

		// layout changes for a status update run on the handler thread;
		// the message carries "oldStatus||newStatus"
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 0 is the only message code; setStatus always sends it, and other codes are
				// ignored.
				switch (msg.what) {
				case 0:
					// On the first setStatus the old status is null, so the string is
					// "null||Attended" and array[0] is the text "null", not null; checkLayout then
					// takes its non-null branch, which for "null" gives the same result as its
					// null branch.
					String[] array = msg.obj.toString().split("\\|\\|");
					checkLayout(array[0], array[1]);
					break;

				default:
					break;
				}
			}
		};
	}

	private void createLeftPart() {
		leftPart = new View(getContext());
		AbsoluteLayout.LayoutParams leftPartParams = new AbsoluteLayout.LayoutParams(
				getPanelSideWidth(), getPanelHeight(), 0, 0);
		leftPart.setLayoutParams(leftPartParams);
		leftPart.setBackgroundResource(R.drawable.home_event_bg2);
		this.addView(leftPart);
	}

	/**
	 * x = panelWidth - sideWidth puts the strip flush with the card's right edge; at density 1.5
	 * and screen width 480 that is 444 - 18 = 426.
	 */
	private void createRightPart() {
		rightPart = new View(getContext());
		AbsoluteLayout.LayoutParams rightPartParams = new AbsoluteLayout.LayoutParams(
				getPanelSideWidth(), getPanelHeight(), getPanelWidth()
						- getPanelSideWidth(), 0);
		rightPart.setLayoutParams(rightPartParams);
		rightPart.setBackgroundResource(R.drawable.home_event_bg3);
		this.addView(rightPart);
	}

	/**
	 * Builds every view inside the side strips; middleHole and middleAttended are created and
	 * sized here but only checkLayout attaches them.
	 */
	private void createMiddlePart() {
		middleBG = new View(getContext());
		AbsoluteLayout.LayoutParams middleBGParams = new AbsoluteLayout.LayoutParams(
				getPanelMiddleWidth(), getPanelHeight(), getPanelSideWidth(), 0);
		middleBG.setLayoutParams(middleBGParams);
		middleBG.setBackgroundResource(R.drawable.home_event_bg1);
		this.addView(middleBG);

		// A 104x116 dp image fixed at the left end of the middle strip.
		middleImg = new View(getContext());
		AbsoluteLayout.LayoutParams middleImgParams = new AbsoluteLayout.LayoutParams(
				Math.round(104 * CommonInfo.screenDensity),
				Math.round(116 * CommonInfo.screenDensity), getPanelSideWidth(),
				0);
		middleImg.setLayoutParams(middleImgParams);
		middleImg.setBackgroundResource(R.drawable.home_event_bg4);
		this.addView(middleImg);

		// Right-aligned in the middle strip: x = middleWidth + sideWidth - 40dp, so at density 1.5
		// with a 408 px middle it is 408 + 18 - 60 = 366, at 82 dp from the top.
		middleHole = new View(getContext());
		AbsoluteLayout.LayoutParams middleHoleParams = new AbsoluteLayout.LayoutParams(
				Math.round(40 * CommonInfo.screenDensity),
				Math.round(24 * CommonInfo.screenDensity),
				Math.round(getPanelMiddleWidth() + getPanelSideWidth() - 40
						* CommonInfo.screenDensity),
				Math.round(82 * CommonInfo.screenDensity));
		middleHole.setLayoutParams(middleHoleParams);
		middleHole.setBackgroundResource(R.drawable.home_event_bg5);

		// Centres the 106 dp badge in the gap between the 104 dp image and the 40 dp hole: at
		// density 1.5, (408 - 156 - 60 - 159) / 2 + 18 + 156 = 190.5, rounded to 191.
		middleAttended = new View(getContext());
		AbsoluteLayout.LayoutParams middleAttendedParams = new AbsoluteLayout.LayoutParams(
				Math.round(106 * CommonInfo.screenDensity),
				Math.round(24 * CommonInfo.screenDensity),
				Math.round((getPanelMiddleWidth() - 104
						* CommonInfo.screenDensity - 40
						* CommonInfo.screenDensity - 106 * CommonInfo.screenDensity) / 2
						+ getPanelSideWidth() + 104 * CommonInfo.screenDensity),
				Math.round(84 * CommonInfo.screenDensity));
		middleAttended.setLayoutParams(middleAttendedParams);
		middleAttended.setBackgroundResource(R.drawable.home_event_bg6);

		// Added before bookIcon, which covers the same area, so bookIcon draws on top of it; its
		// top sits 4 dp below bookIcon's top.
		subIcon = new ImageContainer(getContext(), true);
		AbsoluteLayout.LayoutParams subIconParams = new AbsoluteLayout.LayoutParams(
				Math.round(78 * CommonInfo.screenDensity),
				Math.round(70 * CommonInfo.screenDensity), getPanelSideWidth()
						+ Math.round(4 * CommonInfo.screenDensity),
				Math.round((getPanelHeight() - getBookIconHeight()) / 2f + 4
						* CommonInfo.screenDensity));
		subIcon.setLayoutParams(subIconParams);
		subIcon.setBackgroundResource(R.drawable.club_icon_sub_small);
		this.addView(subIcon);

		// Vertically centred: at density 1.5 the card is 174 px and the icon 144 px, so y = (174 -
		// 144) / 2 = 15.
		bookIcon = new HomeBookIcon(getContext());
		AbsoluteLayout.LayoutParams bookIconParams = new AbsoluteLayout.LayoutParams(
				getBookIconWidth(), getBookIconHeight(), getPanelSideWidth(),
				Math.round((getPanelHeight() - getBookIconHeight()) / 2f));
		bookIcon.setLayoutParams(bookIconParams);
		this.addView(bookIcon);

		// Starts at y = 0; setBookIcon moves it to 77, 82 or 85 dp depending on the status.
		AbsoluteLayout.LayoutParams statusText1Params = new AbsoluteLayout.LayoutParams(
				getBookIconWidth(), -3,
				getPanelSideWidth(), 0);
		statusText1 = new TextView(getContext());
		statusText1.setLayoutParams(statusText1Params);
		statusText1.setTextSize(12);
		statusText1.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), CommonInfo.getFontBold()));
		statusText1.setGravity(Gravity.CENTER_HORIZONTAL);
		this.addView(statusText1);

		AbsoluteLayout.LayoutParams statusText2Params = new AbsoluteLayout.LayoutParams(
				getBookIconWidth(), -3,
				getPanelSideWidth(), Math.round(89 * CommonInfo.screenDensity));
		statusText2 = new TextView(getContext());
		statusText2.setLayoutParams(statusText2Params);
		statusText2.setTextSize(10);
		statusText2.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), CommonInfo.getFontLight()));
		statusText2.setGravity(Gravity.CENTER_HORIZONTAL);
		this.addView(statusText2);

		// Overhangs bookIcon's right edge by 3 dp and its top by 3 dp; at density 1.5, x = 18 +
		// 126 - 36 + 5 = 113 and y = round(15 - 4.5) = 11.
		View dayIcon = new View(getContext());
		dayIcon.setBackgroundResource(R.drawable.home_day_small);
		AbsoluteLayout.LayoutParams dayIconParams = new AbsoluteLayout.LayoutParams(
				getCalendarWidth(), getCalendarHeight(), getPanelSideWidth()
						+ getBookIconWidth() - getCalendarWidth()
						+ Math.round(3 * CommonInfo.screenDensity),
				Math.round((getPanelHeight() - getBookIconHeight()) / 2f - 3
						* CommonInfo.screenDensity));
		dayIcon.setLayoutParams(dayIconParams);
		this.addView(dayIcon);

		// Shares the calendar's x and width and sits 5 dp lower, so the centred day number lands
		// inside the calendar drawing.
		dayText = new TextView(getContext());
		AbsoluteLayout.LayoutParams dayTextParams = new AbsoluteLayout.LayoutParams(
				getCalendarWidth(), -3, dayIconParams.x,
				dayIconParams.y + Math.round(5 * CommonInfo.screenDensity));
		dayText.setLayoutParams(dayTextParams);
		dayText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				CommonInfo.getFontBold()));
		dayText.setTextSize(16);
		dayText.setTextColor(0xFF1496FF);
		dayText.setGravity(Gravity.CENTER);
		this.addView(dayText);

		// The text column starts at bookIcon's right edge and spans the rest of the middle strip
		// less 3 dp, at full card height.
		AbsoluteLayout.LayoutParams bookIconLayout = (AbsoluteLayout.LayoutParams) bookIcon
				.getLayoutParams();
		bookContent = new LinearLayout(getContext());
		AbsoluteLayout.LayoutParams bookContentParams = new AbsoluteLayout.LayoutParams(
				getPanelMiddleWidth() - getBookIconWidth()
						- Math.round(3 * CommonInfo.screenDensity),
				getPanelHeight(), bookIconLayout.x + getBookIconWidth(), 0);
		bookContent.setLayoutParams(bookContentParams);
		bookContent.setOrientation(LinearLayout.VERTICAL);
		bookContent.setPadding(Math.round(8 * CommonInfo.screenDensity), // left
				Math.round(10 * CommonInfo.screenDensity), // top
				Math.round(2 * CommonInfo.screenDensity), // right
				Math.round(10 * CommonInfo.screenDensity)); // bottom
		this.addView(bookContent);

		bookTitle = new TextView(getContext());
		// Title, description, optional "more" label and the bottom row stack vertically; weight 0
		// keeps the title at its natural height.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, -3);
		llp.weight = 0;
		bookTitle.setLayoutParams(llp);
		bookTitle.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/helveticaneue_bold.otf"));
		bookTitle.setTextSize(14);
		bookTitle.setTextColor(0xFF1496FF);
		bookContent.addView(bookTitle);
		bookTitle.setText("");

		// The measure hook reads the status field, so setStatus must have run before text longer
		// than three lines is measured. Index 2 places moreText right after bookText and before
		// bookBottom. For an "Attended" card moreText stays detached, so the test repeats on every
		// measure.
		bookText = new TextView(getContext()) {
			@Override
			public void onMeasure(int w, int h) {
				super.onMeasure(w, h);

				// long descriptions are cut to three lines and followed by the "more" label
				if (getLineCount() > 3 && moreText.getParent() == null) {
					setMaxLines(3);
					setVisibility(View.VISIBLE);
					if (!status.equals("Attended"))
						bookContent.addView(moreText, 2);
				}
			}
		};
		// Height 0 with weight 1 makes the description take whatever height the title and bottom
		// row leave.
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0);
		llp.weight = 1;
		bookText.setLayoutParams(llp);
		bookText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"fonts/helveticaneue_light.otf"));
		bookText.setTextSize(12);
		bookText.setTextColor(0xFF505050);
		bookText.setMaxLines(4);
		bookContent.addView(bookText);
		bookText.setText("");

		// Not attached here; only bookText's onMeasure inserts it, and setBookContent removes it
		// again.
		moreText = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, -3);
		llp.weight = 0;
		moreText.setLayoutParams(llp);
		moreText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"fonts/helveticaneue_light.otf"));
		moreText.setTextSize(12);
		moreText.setTextColor(0xFF505050);
		moreText.setGravity(Gravity.RIGHT);
		CommonInfo.configText(moreText, R.string.club_panel_more);

		// Same weight as bookText so it can fill that space, but only checkLayout attaches it,
		// when the status becomes "Waiting".
		spotFullWarning = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0);
		llp.weight = 1;
		spotFullWarning.setLayoutParams(llp);
		spotFullWarning.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"fonts/helveticaneue_light.otf"));
		spotFullWarning.setTextSize(12);
		spotFullWarning.setTextColor(0xFFFF0000);
		spotFullWarning.setMaxLines(4);
		spotFullWarning.setVisibility(View.VISIBLE);
		CommonInfo.configText(spotFullWarning, R.string.spot_full_warning);

		// Horizontal row of spot count and cost; checkLayout detaches it while the card is
		// "Attended".
		bookBottom = new LinearLayout(getContext());
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, -3);
		llp.weight = 0;
		bookBottom.setLayoutParams(llp);
		bookBottom.setOrientation(LinearLayout.HORIZONTAL);
		bookContent.addView(bookBottom);

		// Empty weight-1 spacer that pushes the labels and values after it to the right edge of
		// the row.
		TextView bookComponent = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(0, -3);
		llp.weight = 1;
		bookComponent.setLayoutParams(llp);
		bookBottom.addView(bookComponent);

		bookComponent = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(-3, -3);
		llp.weight = 0;
		bookComponent.setLayoutParams(llp);
		bookComponent.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/helveticaneue_light.otf"));
		bookComponent.setTextSize(12);
		bookComponent.setTextColor(0xFF505050);
		bookBottom.addView(bookComponent);
		CommonInfo.configText(bookComponent, R.string.club_panel_spots);

		// Shows the number passed to setTime.
		bookTime = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, -3);
		llp.weight = 0;
		bookTime.setLayoutParams(llp);
		bookTime.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"fonts/helveticaneue_bold.otf"));
		bookTime.setTextSize(12);
		bookTime.setTextColor(0xFF505050);
		bookBottom.addView(bookTime);

		bookComponent = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(-3, -3);
		llp.weight = 0;
		// The 10 dp left margin separates the cost label from the spot count before it.
		llp.setMargins(Math.round(10
				* CommonInfo.screenDensity), 0, 0, 0);
		bookComponent.setLayoutParams(llp);
		bookComponent.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/helveticaneue_light.otf"));
		bookComponent.setTextSize(12);
		bookComponent.setTextColor(0xFF505050);
		bookBottom.addView(bookComponent);
		CommonInfo.configText(bookComponent, R.string.club_panel_cost);

		bookCost = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, -3);
		llp.weight = 0;
		bookCost.setLayoutParams(llp);
		bookCost.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"fonts/helveticaneue_bold.otf"));
		bookCost.setTextSize(12);
		bookCost.setTextColor(0xFF505050);
		bookBottom.addView(bookCost);

		bookComponent = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(-3, -3);
		llp.weight = 0;
		bookComponent.setLayoutParams(llp);
		bookComponent.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/helveticaneue_light.otf"));
		bookComponent.setTextSize(12);
		bookComponent.setTextColor(0xFF505050);
		bookBottom.addView(bookComponent);
		// Fixed suffix shown after the value in bookCost.
		bookComponent.setText(" CR");
	}

	/**
	 * The status parameter shadows the field, so only the two values from the message matter. The
	 * attended swap and the waiting swap are decided separately, so one call can apply both.
	 */
	private void checkLayout(String oldStatus, String status) {
		// proc 1 means leaving "Attended", proc 2 means entering it, and 0 leaves the attended
		// views untouched.
		int proc = 0;
		if (oldStatus != null) {
			if (oldStatus.equals("Attended") && !status.equals("Attended"))
				proc = 1;
			else if (!oldStatus.equals("Attended") && status.equals("Attended"))
				proc = 2;
		} else if (status.equals("Attended"))
			proc = 2;

		switch (proc) {
		// Detaches the hole and badge, appends bookBottom to the end of bookContent and restores
		// the normal backgrounds, undoing case 2.
		case 1:
			removeView(middleHole);
			removeView(middleAttended);
			bookContent.addView(bookBottom);
			leftPart.setBackgroundResource(0);
			leftPart.setBackgroundResource(R.drawable.home_event_bg2);
			rightPart.setBackgroundResource(0);
			rightPart.setBackgroundResource(R.drawable.home_event_bg3);
			middleBG.setBackgroundResource(0);
			middleBG.setBackgroundResource(R.drawable.home_event_bg1);
			middleImg.setBackgroundResource(0);
			middleImg.setBackgroundResource(R.drawable.home_event_bg4);
			break;
		// Attaches the hole and badge over the card, drops the spots/cost row and switches all
		// four background strips to their attended variants.
		case 2:
			addView(middleHole);
			addView(middleAttended);
			bookContent.removeView(bookBottom);
			leftPart.setBackgroundResource(0);
			leftPart.setBackgroundResource(R.drawable.home_event_bg2_2);
			rightPart.setBackgroundResource(0);
			rightPart.setBackgroundResource(R.drawable.home_event_bg3_2);
			middleBG.setBackgroundResource(0);
			middleBG.setBackgroundResource(R.drawable.home_event_bg1_2);
			middleImg.setBackgroundResource(0);
			middleImg.setBackgroundResource(R.drawable.home_event_bg4_2);
			break;
		}
		
		// While "Waiting" the description and "more" label become INVISIBLE, which keeps their
		// space in the column, and spotFullWarning is appended as the column's last child.
		if(oldStatus!=null){
			if(!oldStatus.equals("Waiting")&&status.equals("Waiting")){
				bookText.setVisibility(View.INVISIBLE);
				moreText.setVisibility(View.INVISIBLE);
				bookContent.addView(spotFullWarning);
			} else if(oldStatus.equals("Waiting")&&!status.equals("Waiting")){
				bookText.setVisibility(View.VISIBLE);
				moreText.setVisibility(View.VISIBLE);
				bookContent.removeView(spotFullWarning);
			} 
		} else {
			if(status.equals("Waiting")){
				bookText.setVisibility(View.INVISIBLE);
				moreText.setVisibility(View.INVISIBLE);
				bookContent.addView(spotFullWarning);
			}
		}
	}

	public void setDay(String dayString) {
		dayText.setText(dayString);
	}

	/**
	 * The layout change is queued rather than applied, so checkLayout runs after this method
	 * returns. Each call carries its own old/new pair, so several quick calls still apply their
	 * transitions in order. The status field changes at once, so setBookIcon can follow directly.
	 */
	public void setStatus(String status, String date) {
		Message msg = new Message();
		msg.obj = (this.status + "||" + status);
		msg.what = 0;
		handler.sendMessage(msg);

		this.status = status;

		// "None" is stored, and returned by getStatus, as "Bookable". checkLayout only looks at
		// "Attended" and "Waiting", so the mapping does not change which branch it takes.
		if (this.status.equals("None"))
			this.status = "Bookable";
	}

	public void setBookTitle(String title) {
		bookTitle.setText(title);
	}
	
	public String getBookTitle(){
		return bookTitle.getText().toString();
	}

	/**
	 * Removing moreText and restoring four lines lets the next measure of bookText decide again
	 * whether the new text needs truncating.
	 */
	public void setBookContent(String content) {
		if (moreText.getParent() != null)
			bookContent.removeView(moreText);
		bookText.setMaxLines(4);
		bookText.setText(content);
	}

	/**
	 * The value goes both to spotsLeft, read by getSpots and setBookIcon, and to the visible count
	 * in the bottom row.
	 */
	public void setTime(int time) {
		spotsLeft = time;
		bookTime.setText("" + time);
	}

	public void setCost(String cost) {
		bookCost.setText(cost);
	}
	
	public String getCost(){
		return bookCost.getText().toString();
	}

	/**
	 * Redraws the status icon and captions from the current status. It reuses statusText1's own
	 * layout params, changing y and setting them back so the new offset takes effect. A status
	 * matching no branch leaves the icon cleared and the captions as they were.
	 */
	public void setBookIcon() {
		// Reset on every call because the waiting-list, "Waiting" and other branches shrink the
		// caption to 10.
		statusText1.setTextSize(12);
		AbsoluteLayout.LayoutParams st1Params = (AbsoluteLayout.LayoutParams) statusText1
				.getLayoutParams();
		bookIcon.setBackgroundResource(0);

		if (status.equals("Bookable") || status.equals("None")) {
			statusText2.setVisibility(View.INVISIBLE);
			// With no spots left, a bookable card shows the waiting-list icon and a smaller
			// caption instead of the book prompt.
			if (spotsLeft > 0) {
				bookIcon.setBackgroundResource(R.drawable.club_icon1_small);
				st1Params.y = Math.round(85 * CommonInfo.screenDensity);
				statusText1.setLayoutParams(st1Params);
				statusText1.setTextColor(Color.WHITE);
				statusText1.setText(CommonInfo.getText(R.string.club_book));
			} else {
				bookIcon.setBackgroundResource(R.drawable.club_icon5_small);
				statusText1.setTextSize(10);
				st1Params.y = Math.round(82 * CommonInfo.screenDensity);
				statusText1.setLayoutParams(st1Params);
				statusText1.setTextColor(Color.WHITE);
				statusText1.setText(CommonInfo
						.getText(R.string.club_waiting_list));
			}
		} else if (status.equals("CouldNotify")) {
			bookIcon.setBackgroundResource(R.drawable.club_icon3_small);
			statusText2.setVisibility(View.INVISIBLE);
			st1Params.y = Math.round(85 * CommonInfo.screenDensity);
			statusText1.setLayoutParams(st1Params);
			statusText1.setTextColor(Color.WHITE);
			statusText1.setText(CommonInfo.getText(R.string.club_notify));
		} else if (status.equals("Joined")) {
			bookIcon.setBackgroundResource(R.drawable.club_icon2_small);
			statusText2.setVisibility(View.VISIBLE);
			statusText2.setTextColor(0xFF1B591B);
			statusText2.setText(CommonInfo.getText(R.string.club_unbook2));
			st1Params.y = Math.round(77 * CommonInfo.screenDensity);
			statusText1.setLayoutParams(st1Params);
			statusText1.setTextColor(0xFF268026);
			statusText1.setText(CommonInfo.getText(R.string.club_unbook));
		} else if (status.equals("Notified")) {
			bookIcon.setBackgroundResource(R.drawable.club_icon4_small);
			statusText2.setVisibility(View.VISIBLE);
			statusText2.setTextColor(0xFF4C4C4C);
			statusText2.setText(CommonInfo.getText(R.string.club_will_notify2));
			st1Params.y = Math.round(77 * CommonInfo.screenDensity);
			statusText1.setLayoutParams(st1Params);
			statusText1.setTextColor(0xFF666666);
			statusText1.setText(CommonInfo.getText(R.string.club_will_notify));
		} else if (status.equals("Waiting")) {
			statusText1.setTextSize(10);
			bookIcon.setBackgroundResource(R.drawable.club_icon5_small);
			st1Params.y = Math.round(82 * CommonInfo.screenDensity);
			statusText2.setVisibility(View.INVISIBLE);
			statusText1.setLayoutParams(st1Params);
			statusText1.setTextColor(Color.WHITE);
			statusText1.setText(CommonInfo.getText(R.string.club_waiting));
		} else if (status.equals("Attended")) {
			bookIcon.setBackgroundResource(R.drawable.club_icon4_small);
			statusText2.setVisibility(View.INVISIBLE);
			st1Params.y = Math.round(82 * CommonInfo.screenDensity);
			statusText1.setLayoutParams(st1Params);
			statusText1.setTextColor(Color.WHITE);
			// Formats dateTime as epoch milliseconds with CommonInfo.dateFormat; a null or
			// non-numeric dateTime makes Long.parseLong throw NumberFormatException.
			SimpleDateFormat sdf = new SimpleDateFormat(CommonInfo.dateFormat);
			statusText1.setText(sdf.format(new Date(
					Long.parseLong(dateTime))));
		}
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public void setGroup(String group) {
		this.group = group;
	}
	
	public String getGroup(){
		return group;
	}

	public View getBookIcon() {
		return bookIcon;
	}
	
	public int getEventId(){
		return eventId;
	}
	
	public String getStatus(){
		return status;
	}
	
	public int getSpots(){
		return spotsLeft;
	}

	/**
	 * Moves the card within its parent by rewriting its own AbsoluteLayout params; setLayoutParams
	 * triggers the new layout.
	 */
	public void setPosition(int x, int y) {
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this
				.getLayoutParams();
		al.x = x;
		al.y = y;
		this.setLayoutParams(al);
	}

	/**
	 * Adds to the current offset rather than replacing it, e.g. y = 100 with a shift of -20 gives
	 * 80.
	 */
	public void setRelativePosition(int x, int y) {
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this
				.getLayoutParams();
		al.x += x;
		al.y += y;
		this.setLayoutParams(al);
	}

	/**
	 * Returns only the vertical offset; x is not reported.
	 */
	public int getPosition() {
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this
				.getLayoutParams();
		return al.y;
	}

	/**
	 * Screen width less one side width on each side: at screen width 480 and density 1.5, 480 - 2
	 * * 12 * 1.5 = 444.
	 */
	public static int getPanelWidth() {
		return Math.round(CommonInfo.screenWidth - panelSideWidth * 2
				* CommonInfo.screenDensity);
	}

	public static int getPanelHeight() {
		return Math.round(panelHeight * CommonInfo.screenDensity);
	}

	public static int getPanelSideWidth() {
		return Math.round(panelSideWidth * CommonInfo.screenDensity);
	}

	/**
	 * The card width less both side strips: at density 1.5, 444 - 2 * 18 = 408.
	 */
	public static int getPanelMiddleWidth() {
		return getPanelWidth() - getPanelSideWidth() * 2;
	}

	public static int getBookIconWidth() {
		return Math.round(84 * CommonInfo.screenDensity);
	}

	public static int getBookIconHeight() {
		return Math.round(96 * CommonInfo.screenDensity);
	}

	public static int getCalendarWidth() {
		return Math.round(24 * CommonInfo.screenDensity);
	}

	public static int getCalendarHeight() {
		return Math.round(26 * CommonInfo.screenDensity);
	}

	/**
	 * Hands the URL and CommonInfo.imagePathClub to subIcon, which loads the image into the small
	 * icon under bookIcon.
	 */
	public void setImageURL(String url) {
		subIcon.downLoadImage(url, CommonInfo.imagePathClub);
	}
}
