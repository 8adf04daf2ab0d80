/*
 * Builds one row for a list placed in an AbsoluteLayout: a thumbnail, a date line, a one-line
 * title and a description that ends in a "more" label when it is too long. Rows are placed and
 * moved through their AbsoluteLayout params, and they can be refilled through the setters.
 * setDescription and setImageURL reset the state a previous entry left behind. The available flag
 * is only stored here for callers to set and read.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NewsPanel extends LinearLayout {
    
	private boolean available = false;
	private ImageContainer imageContainer;
	/**
	 * Row height in dp; getPanelHeight scales it, for example 62 × 2.0 = 124 px.
	 */
	private static int panelHeight = 62;
	private TextView date;
	private TextView title;
	private TextView description;
	private TextView moreText;
	private LinearLayout descriptionContainer;
	private int newsId;
    private View line;
    private String dateTime;
    private String group;
	
	public NewsPanel(Context context){
		super(context);
		
		// These must stay AbsoluteLayout params, because setPosition, setRelativePosition and
		// getPosition cast getLayoutParams() to that type.
		AbsoluteLayout.LayoutParams al = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NewsPanel.getPanelHeight(), 0, 0);
		this.setLayoutParams(al);
		
		int padding = Math.round(8 * CommonInfo.screenDensity);
		
		this.setOrientation(VERTICAL);	
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(HORIZONTAL);
		// The content row gets the panel height minus 2 dp, which leaves room for the 1 dp divider
		// line added at the end.
		LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NewsPanel.getPanelHeight()-Math.round(2*CommonInfo.screenDensity));
		container.setLayoutParams(cp);
		this.addView(container);
		
	    imageContainer = new ImageContainer(context,true);
	    LinearLayout.LayoutParams imp = new LinearLayout.LayoutParams(Math.round(40*CommonInfo.screenDensity), Math.round(42*CommonInfo.screenDensity));
	    imp.topMargin = padding;
	    imp.leftMargin = padding;
	    imageContainer.setLayoutParams(imp);
	    container.addView(imageContainer);
	    
	    LinearLayout miniContainer = new LinearLayout(context);
		miniContainer.setOrientation(VERTICAL);
		LinearLayout.LayoutParams mcp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the text column take the width left over beside the 40 dp thumbnail.
		mcp.weight = 1;
		miniContainer.setLayoutParams(mcp);
		container.addView(miniContainer);
	   
	    date = new TextView(getContext());
	    LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -3);
	    date.setLayoutParams(dp);
	    date.setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontBold()));
	    date.setTextSize(12);
	    date.setTextColor(0xFF808080);	
	    date.setPadding(padding, padding, padding, 0);
	    miniContainer.addView(date);
	    
	    title = new TextView(getContext());
	    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -3);
	    title.setLayoutParams(tp);
	    title.setTypeface(Typeface.createFromAsset(getContext().getAssets(),  CommonInfo.getFontBold()));
	    title.setTextSize(14);
	    title.setTextColor(0xFF4d4d4d);
	    title.setPadding(padding, 0, padding, 0);
	    title.setMaxLines(1);
	    miniContainer.addView(title);
	    
	    descriptionContainer = new LinearLayout(getContext());
	    LinearLayout.LayoutParams dcp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -3);
	    descriptionContainer.setLayoutParams(dcp);
	    descriptionContainer.setOrientation(LinearLayout.HORIZONTAL);
	    miniContainer.addView(descriptionContainer);
	    
	    // Once the description wraps, cut it to one line and show the "more" label next to it.
	    description = new TextView(getContext()){
	    	@Override
	    	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		// This check depends on setDescription allowing 2 lines, so that wrapping text
	    		// measures 2 lines. The moreText field is assigned later in this constructor, and
	    		// that is sufficient because measuring happens only after construction.
	    		if (getLineCount() > 1){
	    			if (moreText.getParent() == null){
	    				setVisibility(View.VISIBLE);
	    	    		setMaxLines(1);
	    	    		NewsPanel.this.descriptionContainer.addView(moreText);
	    			}
	    		}
	    	}
	    };
	    // Width 0 with weight 1 gives the description whatever width the wrap-sized "more" label
	    // (weight 0) leaves free.
	    LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(0, -3);
	    descriptionParams.weight = 1;
	    description.setLayoutParams(descriptionParams);
	    description.setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontLight()));
	    description.setTextSize(12);
	    description.setTextColor(0xFF808080);
	    description.setPadding(padding, 0, 0, 0);
	    description.setMaxLines(2);
	    descriptionContainer.addView(description);
	    
	    
	    moreText = new TextView(getContext());
		LinearLayout.LayoutParams mtp = new LinearLayout.LayoutParams(-3, -3);
		mtp.weight = 0;
		moreText.setLayoutParams(mtp);
		moreText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/helveticaneue_light.otf"));
		moreText.setTextSize(12);
		moreText.setTextColor(0xFF505050);
		moreText.setGravity(Gravity.RIGHT);
		moreText.setPadding(0, 0, padding, 0);
		CommonInfo.configText(moreText, R.string.club_panel_more);
		// The label starts attached, but setDescription detaches it, so after that it only comes
		// back when onMeasure finds the text wrapping.
		descriptionContainer.addView(moreText);
	    
	    line = new View(getContext());
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(1*CommonInfo.screenDensity));
	    line.setLayoutParams(lp);
	    line.setBackgroundColor(0xFFd9d9d9);
	    this.addView(line);
       
	}
	
	public void setDateTime(String date){
		this.dateTime = date;
	}
	
	public String getDateTime(){
		return this.dateTime;
	}
	
	public void setDate(String date){
		this.date.setText(date);
	}
	
	public String getDate(){
		return this.date.getText().toString();
	}
	
	public void setTitle(String title){
		this.title.setText(title);
	}
	
	/**
	 * Resets the row for new text: it detaches "more" and allows 2 lines again, so the next
	 * measure decides afresh. For example, long text measures 2 lines and is cut to 1 with "more",
	 * while short text stays at 1 line with no label.
	 */
	public void setDescription(String description){
		if (moreText.getParent() != null){
		    descriptionContainer.removeView(moreText);
		}
		this.description.setMaxLines(2);
		this.description.setText(description);
	}
	
	public void setNewsId(int id){
		this.newsId = id;
	}
	
	public void setGroup(String groupName){
		this.group = groupName;
	}
	
	public int getNewsId(){
		return this.newsId;
	}
	
	public String getGroup(){
		return this.group;
	}
		
	/**
	 * Rounds the density-scaled height, for example 62 × 1.5 = 93 px.
	 */
	public static int getPanelHeight(){
		return Math.round(NewsPanel.panelHeight * CommonInfo.screenDensity);
	}
	
	public void setPosition(int x, int y){
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams)this.getLayoutParams();
		al.x = x;
		al.y = y;
		this.setLayoutParams(al);
	}
	
	/**
	 * Adds the offsets to the current position instead of replacing it; setLayoutParams is called
	 * again so the new position takes effect.
	 */
	public void setRelativePosition(int x, int y){
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams)this.getLayoutParams();
		al.x += x;
		al.y += y;
		this.setLayoutParams(al);
	}
	
	/**
	 * Returns only the y coordinate; x is not reported.
	 */
	public int getPosition(){
		AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams)this.getLayoutParams();
		return al.y; 
	}
	
	public void setAvailable(){
		this.available = true;
	}
	
	public void setUnavailable(){
		this.available = false;
	}
	
	public boolean isAvailable(){
		return this.available;
	}

	public void setImageURL(String url){
		// url must not be null. An empty URL hides the image slot, so it takes no room; a reused
		// panel shows it again, without the last entry's image, for the next URL.
		if (url.equals(""))
		{
			imageContainer.setVisibility(View.GONE);
		}
		else {
			imageContainer.setVisibility(View.VISIBLE);
			imageContainer.setImageDrawable(null);
			imageContainer.downLoadImage(url, CommonInfo.imagePathNews);
		}
	}
	
}
