/*
 * Builds one event card for the home screen in absolute coordinates. It holds side and middle
 * background strips, a status icon with a small image, two status captions and a calendar badge
 * showing the day. A vertical content column holds the title, the body text, an optional more
 * label and a bottom row of spots and cost. Every size is a dp constant scaled by
 * CommonInfo.screenDensity through the static getters, so the card and any caller placing cards
 * share the same numbers. setBookIcon reads the status stored by setStatus and the spots stored by
 * setTime, so setStatus must run before it. Each setStatus also posts a message to a Handler,
 * whose checkLayout swaps the body text for a red warning while the state is Waiting.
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

public class HomeEventPanel extends AbsoluteLayout {
	private TextView dayText; 
	private TextView bookTitle;
	private TextView moreText;
	private TextView bookText;
	private TextView spotFullWarning;
	private TextView bookTime;
	private TextView bookCost;
	private TextView statusText1;
	private TextView statusText2;
	private View bookIcon;
	private static int panelSideWidth = 12;
	private static int panelMiddleWidth = 302 - 12 * 2;
	private static int panelWidth = 302;
	private static int panelHeight = 116;
	private boolean arranged = false;
	private boolean available = false;
	private int eventId;
	private int spotsLeft;
	private String status;
	private LinearLayout bookContent;
	private Handler handler;
	private ImageContainer subIcon;

	public HomeEventPanel(Context context) {
		super(context);
		// AbsoluteLayout.LayoutParams take width, height, x and y; the panel starts at 0,0 and is
		// moved later with setPosition or setRelativePosition.
		LayoutParams alp = new  LayoutParams(getPanelWidth(), getPanelHeight(), 0, 0);
		setLayoutParams(alp);
		
		createLeftPart();
		createMiddlePart();
		createRightPart();
		
		// A Handler built with no looper argument is bound to the thread running this constructor,
		// so checkLayout runs there, after the setStatus call that queued it has returned.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// payload is "oldStatus||newStatus"
					String[] array = msg.obj.toString().split("\\|\\|");
					// On the first setStatus the old half is the text "null" from string
					// concatenation. It therefore takes the non-null branch of checkLayout, which
					// for a new Waiting status does the same as the null branch.
					checkLayout(array[0], array[1]);
					break;
				}
			}
		};
	}
	
	/**
	 * Left edge strip, one side width wide and full height, at x 0.
	 */
	private void createLeftPart() {
		View view = new View(getContext());
		LayoutParams alp = new  LayoutParams(getPanelSideWidth(), getPanelHeight(), 0, 0);
		view.setLayoutParams(alp);
		view.setBackgroundResource(R.drawable.home_event_bg2);
		addView(view);
	}
	private void createRightPart() {
		View view = new View(getContext());
		// At density 1 with a 320 px screen, the right strip starts at x 296 - 12 = 284.
		LayoutParams alp = new  LayoutParams(getPanelSideWidth(), getPanelHeight(), getPanelWidth() - getPanelSideWidth(), 0);
		view.setLayoutParams(alp);
		view.setBackgroundResource(R.drawable.home_event_bg3);
		addView(view);
	}
	
	private void createMiddlePart() {
		
		// background
		View view = new View(getContext());
		// The middle background fills the space between the two strips, starting at x equal to the
		// side width.
		LayoutParams alp = new  LayoutParams(getPanelMiddleWidth(), getPanelHeight(), getPanelSideWidth(), 0);
		view.setLayoutParams(alp);
		view.setBackgroundResource(R.drawable.home_event_bg1);
		addView(view);
		
		// subscribe icon small background
		view = new View(getContext());
		alp = new  LayoutParams(Math.round(104 * CommonInfo.screenDensity), 
				Math.round(116 * CommonInfo.screenDensity), getPanelSideWidth(), 0);
		view.setLayoutParams(alp);
		view.setBackgroundResource(R.drawable.home_event_bg4);
		addView(view);
		
		// subscribe icon small
		subIcon = new ImageContainer(getContext(), true);
		// The small image sits 4 dp right of and 4 dp below the book icon's top-left corner; at
		// density 1 its y is (116 - 96) / 2 + 4 = 14.
		alp = new LayoutParams(Math.round(78 * CommonInfo.screenDensity), 
				Math.round(70 * CommonInfo.screenDensity), 
				getPanelSideWidth() + Math.round(4 * CommonInfo.screenDensity), 
				Math.round((getPanelHeight() - getBookIconHeight()) / 2f + 4 * CommonInfo.screenDensity));
		subIcon.setLayoutParams(alp);
		subIcon.setBackgroundResource(R.drawable.club_icon_sub_small);
		addView(subIcon);
		
		// book icon area
		bookIcon = new HomeBookIcon(getContext());
		
		// The book icon is centered vertically, at y (116 - 96) / 2 = 10 for density 1. It is
		// added after subIcon, so it draws over it.
		alp = new  LayoutParams(getBookIconWidth(), getBookIconHeight(), 
				getPanelSideWidth(), Math.round((getPanelHeight() - getBookIconHeight()) / 2f));
		bookIcon.setLayoutParams(alp);
		addView(bookIcon);
		
		// status text
		alp = new LayoutParams(getBookIconWidth(), -3, getPanelSideWidth(), 0);
		statusText1 = new TextView(getContext());
		statusText1.setLayoutParams(alp);
		statusText1.setTextSize(12F);
		statusText1.setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontBold()));
		statusText1.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(statusText1);
		
		// status text
		alp = new LayoutParams(getBookIconWidth(), -3, getPanelSideWidth(), 
				Math.round(89 * CommonInfo.screenDensity));
		// Second caption at a fixed 89 dp down; setBookIcon shows it only for Joined and Notified.
		statusText2 = new TextView(getContext());
		statusText2.setLayoutParams(alp);
		statusText2.setTextSize(10F);
		statusText2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontLight()));
		statusText2.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(statusText2);
		
		View calendar = new View(getContext());
		calendar.setBackgroundResource(R.drawable.home_day_small);
		
		// The calendar badge overlaps the icon's top-right corner, 3 dp past its right edge and 3
		// dp above its top. At density 1 that gives x = side + 84 - 24 + 3 = side + 63 and y = 7.
		alp = new LayoutParams(getCalendarWidth(), getCalendarHeight(), 
				getPanelSideWidth() + getBookIconWidth() - getCalendarWidth() + 
				Math.round(3 * CommonInfo.screenDensity), 
				Math.round((getPanelHeight() - getBookIconHeight()) / 2f - 3 * CommonInfo.screenDensity));
		calendar.setLayoutParams(alp);
		addView(calendar);
				
		// The calendar's params are read back so the day text shares its x and sits 5 dp lower, at
		// 12 px for density 1.
		alp = (LayoutParams) calendar.getLayoutParams();
		dayText = new TextView(getContext());
		alp = new LayoutParams(getCalendarWidth(), -3, alp.x, alp.y + Math.round(5 * CommonInfo.screenDensity));
		dayText.setLayoutParams(alp);
		dayText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontBold()));
		dayText.setTextSize(16F);
		dayText.setTextColor(0xFF1496FF);
		dayText.setGravity(Gravity.CENTER);
		addView(dayText);
			
		// content
		
		alp = (LayoutParams) bookIcon.getLayoutParams();
		
		bookContent = new LinearLayout(getContext());
		// The column starts at the icon's right edge and stops 3 dp short of the right strip. At
		// density 1 with a 320 px screen it is 272 - 84 - 3 = 185 wide, at x 96.
		alp = new LayoutParams(getPanelMiddleWidth() - getBookIconWidth() - Math.round(3 * CommonInfo.screenDensity), 
				getPanelHeight(), alp.x + getBookIconWidth(), 0);
		bookContent.setLayoutParams(alp);
		bookContent.setOrientation(LinearLayout.VERTICAL);
		bookContent.setPadding(Math.round(8 * CommonInfo.screenDensity), Math.round(10 * CommonInfo.screenDensity), 
				Math.round(2 * CommonInfo.screenDensity), Math.round(10 * CommonInfo.screenDensity));
		addView(bookContent);
				
		// Column children in order: title, body, bottom row. moreText goes in at index 2 and the
		// warning at the end, only when needed.
		bookTitle = new TextView(getContext());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, -3);
		llp.weight = 0;
		bookTitle.setLayoutParams(llp);
		bookTitle.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_bold.otf"));
		bookTitle.setTextSize(14F);
		bookTitle.setTextColor(0xFF1496FF);
		bookContent.addView(bookTitle);
		bookTitle.setText("");
		
		// moreText is configured but not added here; bookText's onMeasure inserts it when the body
		// overflows.
		moreText = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, -3);
		llp.weight = 0;
		moreText.setLayoutParams(llp);
		moreText.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_light.otf"));
		moreText.setTextSize(12F);
		moreText.setTextColor(0xFF505050);
		moreText.setGravity(Gravity.RIGHT);
		CommonInfo.configText(moreText, R.string.club_panel_more);
		
		bookText = new TextView(getContext()) {
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
				// truncate long content and show the "more" label below it
				if (getLineCount() > 3) {
					// The parent check makes this act once per content: the text is capped at
					// three lines and the label is inserted between body and bottom row.
					// setBookContent detaches the label and restores four lines, so the next
					// measure decides again.
					if (moreText.getParent() == null) {
						setMaxLines(3);
						setVisibility(TextView.VISIBLE);
						bookContent.addView(moreText, 2);
					}
				}
			}
		};
		llp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		// Height 0 with weight 1 lets the body take whatever height the title and bottom row
		// leave.
		llp.weight = 1;
		bookText.setLayoutParams(llp);
		bookText.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_light.otf"));
		bookText.setTextSize(12F);
		bookText.setTextColor(0xFF505050);
		bookText.setMaxLines(4);
		bookContent.addView(bookText);
		bookText.setText("");
		
		// The warning is not added here; checkLayout adds and removes it as the status enters and
		// leaves Waiting.
		spotFullWarning = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		llp.weight = 1;
		spotFullWarning.setLayoutParams(llp);
		spotFullWarning.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_light.otf"));
		spotFullWarning.setTextSize(12F);
		spotFullWarning.setTextColor(Color.RED);
		spotFullWarning.setMaxLines(4);
		spotFullWarning.setVisibility(TextView.VISIBLE);
		CommonInfo.configText(spotFullWarning, R.string.spot_full_warning);
		
		LinearLayout bookBottom = new LinearLayout(getContext());
		llp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, -3);
		llp.weight = 0;
		bookBottom.setLayoutParams(llp);
		bookBottom.setOrientation(LinearLayout.HORIZONTAL);
		bookContent.addView(bookBottom);
		
		TextView blank = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				0, -3);
		// This zero-width filler takes all spare width, pushing the spots and cost texts to the
		// right end of the row.
		llp.weight = 1;
		blank.setLayoutParams(llp);
		bookBottom.addView(blank);
		
		TextView colonText = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				-3, -3);
		llp.weight = 0;
		colonText.setLayoutParams(llp);
		colonText.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_light.otf"));
		colonText.setTextSize(12F);
		colonText.setTextColor(0xFF505050);
		bookBottom.addView(colonText);
		CommonInfo.configText(colonText, R.string.club_panel_spots);
		
		bookTime = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, -3);
		llp.weight = 0;
		bookTime.setLayoutParams(llp);
		bookTime.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_bold.otf"));
		bookTime.setTextSize(12F);
		bookTime.setTextColor(0xFF505050);
		bookBottom.addView(bookTime);
		bookTime.setText("");
		
		TextView costText = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				-3, -3);
		llp.weight = 0;
		// A 10 dp gap separates the spots value from the cost label.
		llp.setMargins(Math.round(10 * CommonInfo.screenDensity),0,0,0);
		costText.setLayoutParams(llp);
		costText.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_light.otf"));
		costText.setTextSize(12F);
		costText.setTextColor(0xFF505050);
		bookBottom.addView(costText);
		CommonInfo.configText(costText, R.string.club_panel_cost);
		
		bookCost = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, -3);
		llp.weight = 0;
		bookCost.setLayoutParams(llp);
		bookCost.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_bold.otf"));
		bookCost.setTextSize(12F);
		bookCost.setTextColor(0xFF505050);
		bookBottom.addView(bookCost);
		
		TextView credit = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(
				-3, -3);
		llp.weight = 0;
		credit.setLayoutParams(llp);
		credit.setTypeface(Typeface.createFromAsset(
				getContext().getAssets(), "fonts/helveticaneue_light.otf"));
		credit.setTextSize(12F);
		credit.setTextColor(0xFF505050);
		bookBottom.addView(credit);
		// Fixed suffix shown after the cost value.
		credit.setText(" CR");
		
	}
	
	/**
	 * Acts only on transitions. Entering Waiting hides body and more label and appends the warning
	 * after the bottom row; leaving Waiting reverses this; staying in or out of Waiting changes
	 * nothing. Because only transitions add or remove it, the warning is attached at most once,
	 * which matters since adding a view that already has a parent throws IllegalStateException.
	 */
	private void checkLayout(String oldStatus, String newStatus) {
		if (oldStatus != null) {
			if (!oldStatus.equals("Waiting") && newStatus.equals("Waiting")) {
				// INVISIBLE, unlike GONE, keeps bookText's weighted space, so the warning, also
				// weight 1, shares the leftover height with it.
				bookText.setVisibility(TextView.INVISIBLE);
				moreText.setVisibility(TextView.INVISIBLE);
				bookContent.addView(spotFullWarning);
			}
			else if (oldStatus.equals("Waiting") && !newStatus.equals("Waiting")) {
				bookText.setVisibility(TextView.VISIBLE);
				moreText.setVisibility(TextView.VISIBLE);
				bookContent.removeView(spotFullWarning);
			}
		}
		else {
			if (newStatus.equals("Waiting")) {
				bookText.setVisibility(TextView.INVISIBLE);
				moreText.setVisibility(TextView.INVISIBLE);
				bookContent.addView(spotFullWarning);
			}
		}
	}
	
	public void setDay(String text) {
		dayText.setText(text);
	}
	
	public void setBookable() {
		
	}
	
	public void setBookTitle(String text) {
		bookTitle.setText(text);
	}
	
	public String getBookTitle() {
		return bookTitle.getText().toString();
	}
	
	public void setBookContent(String text) {
		// Clears the overflow state so the next measure of bookText can add the more label again
		// for the new text.
		if (moreText.getParent() != null) {
			bookContent.removeView(moreText);
		}
		bookText.setMaxLines(4);
		bookText.setText(text);
	}
	
	public void setTime(int time) {
		// The value is both kept as spotsLeft, which setBookIcon tests against zero, and shown as
		// text.
		spotsLeft = time;
		bookTime.setText("" + time);
	}
	
	public void setCost(String text) {
		bookCost.setText(text);
	}
	
	public String getCost() {
		return bookCost.getText().toString();
	}
	
	/**
	 * Picks the icon drawable, caption texts, colors and caption y from status, and for Bookable
	 * also from spotsLeft. With a null status the first equals throws NullPointerException. The
	 * background is cleared first, so a status that matches no branch leaves the icon blank while
	 * the captions keep their old text.
	 */
	public void setBookIcon() {
		statusText1.setTextSize(12F);
		// alp1 is the caption's own params object; changing y and passing it back through
		// setLayoutParams requests the new position.
		LayoutParams alp1 = (LayoutParams) statusText1.getLayoutParams();
		
		bookIcon.setBackgroundResource(0);
		
		if (status.equals("Bookable") || status.equals("None")) {
			statusText2.setVisibility(TextView.INVISIBLE);
			if (spotsLeft > 0) {
				// spots left
				bookIcon.setBackgroundResource(R.drawable.club_icon1_small);
				
				alp1.y = Math.round(85 * CommonInfo.screenDensity);
				statusText1.setLayoutParams(alp1);
				statusText1.setTextColor(Color.WHITE);
				statusText1.setText(CommonInfo.getText(R.string.club_book));
			}
			else {
				// With no spots left, a bookable event gets the Waiting icon and smaller text, but
				// the waiting-list caption.
				bookIcon.setBackgroundResource(R.drawable.club_icon5_small);
				statusText1.setTextSize(10F);
				
				alp1.y = Math.round(82 * CommonInfo.screenDensity);
				statusText1.setLayoutParams(alp1);
				statusText1.setTextColor(Color.WHITE);
				statusText1.setText(CommonInfo.getText(R.string.club_waiting_list));
			}
		}
		else if (status.equals("CouldNotify")) {
			bookIcon.setBackgroundResource(R.drawable.club_icon3_small);
			statusText2.setVisibility(TextView.INVISIBLE);
			
			alp1.y = Math.round(85 * CommonInfo.screenDensity);
			statusText1.setLayoutParams(alp1);
			statusText1.setTextColor(Color.WHITE);
			statusText1.setText(CommonInfo.getText(R.string.club_notify));
		}
		else if (status.equals("Joined")) {
			bookIcon.setBackgroundResource(R.drawable.club_icon2_small);
			statusText2.setVisibility(TextView.VISIBLE);
			statusText2.setTextColor(0xFF1B591B);
			statusText2.setText(CommonInfo.getText(R.string.club_unbook2));
			
			// Joined and Notified use two lines, so the top caption moves up to 77 dp, above the
			// second caption at 89 dp.
			alp1.y = Math.round(77 * CommonInfo.screenDensity);
			statusText1.setLayoutParams(alp1);
			statusText1.setTextColor(0xFF268026);
			statusText1.setText(CommonInfo.getText(R.string.club_unbook));
		}
		else if (status.equals("Notified")) {
			bookIcon.setBackgroundResource(R.drawable.club_icon4_small);
			statusText2.setVisibility(TextView.VISIBLE);
			statusText2.setTextColor(0xFF4C4C4C);
			statusText2.setText(CommonInfo.getText(R.string.club_will_notify2));
			
			alp1.y = Math.round(77 * CommonInfo.screenDensity);
			statusText1.setLayoutParams(alp1);
			statusText1.setTextColor(0xFF666666);
			statusText1.setText(CommonInfo.getText(R.string.club_will_notify));
		}
		else if (status.equals("Waiting")) {
			statusText1.setTextSize(10F);
			bookIcon.setBackgroundResource(R.drawable.club_icon5_small);
			
			alp1.y = Math.round(82 * CommonInfo.screenDensity);
			statusText2.setVisibility(TextView.INVISIBLE);
			statusText1.setLayoutParams(alp1);
			statusText1.setTextColor(Color.WHITE);
			statusText1.setText(CommonInfo.getText(R.string.club_waiting));
			
		}
		
	}
	
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}
	
	/**
	 * The message carries the previous stored status and the raw new one, and is queued before the
	 * field changes. None is then stored as Bookable, so getStatus and setBookIcon see Bookable
	 * for both.
	 */
	public void setStatus(String status, String date) {
		Message message = new Message();		
		message.obj = this.status + "||" + status;
		message.what = 0;
		
		// sendMessage only queues the message. checkLayout later gets the pair captured here, not
		// whatever the field holds by then.
		handler.sendMessage(message);
		
		this.status = status;
		if (this.status.equals("None")) {
			this.status = "Bookable";
		}
	}
	
	public View getBookIcon() {
		return bookIcon;
	}
	
	public void setPosition(int x, int y) {
		// The cast holds while the panel carries AbsoluteLayout params, as set in the constructor.
		// Here x and y are absolute, while setRelativePosition adds offsets to the current values.
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
		al.x = x;
		al.y = y;
		this.setLayoutParams(al);
	}
	
	public void setRelativePosition(int x, int y) {
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
		al.x = al.x + x;
		al.y = al.y + y;
		this.setLayoutParams(al);
	}
	
	public int getPosition() {
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
		// Only the x coordinate is returned.
		return al.x;
	}
	
	public int getEventId() {
		return eventId;
	}
	public String getStatus() {
		
		return status;
	}
	
	public int getSpots() {
		return spotsLeft;
	}
	
	public static int getPanelWidth() {
		// Full screen width minus 12 dp on each side. With screenWidth 720 and density 2 this is
		// 720 - 48 = 672, making getPanelMiddleWidth 672 - 2 * 24 = 624.
		return Math.round(CommonInfo.screenWidth - 2 * panelSideWidth * CommonInfo.screenDensity);
	}
	
	public static int getPanelHeight() {
		return Math.round(panelHeight * CommonInfo.screenDensity);
	}
	
	public static int getPanelSideWidth() {
		return Math.round(panelSideWidth * CommonInfo.screenDensity);
	}
	
	public static int getPanelMiddleWidth() {
		return getPanelWidth() - getPanelSideWidth() * 2;
	}
	
	public static int getBookIconWidth() {
		// The 84 by 96 dp icon box is what the vertical offsets above center in the 116 dp panel.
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
	
	public void setAvailable() {
		available = true;
	}
	
	public void setUnavailable() {
		available = false;
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public void setImageURL(String url) {
		subIcon.downLoadImage(url, CommonInfo.imagePathClub);
	}
	
}
