/*
 * Builds one row of a media list in code. The row has a fixed-size main image on the left. To its
 * right is a column holding a date label, a single-line title and a row of three equal small
 * images. A one-unit divider and a status icon view are laid over the row's top-left area. The
 * panel is positioned through AbsoluteLayout coordinates, and otherwise only stores ids, a group,
 * an event title and a date-time string for its callers.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MediaPanel extends RelativeLayout{

    /**
     * Plain flag changed only through setAvailable and setUnavailable; nothing in this class acts
     * on it, so its meaning rests with callers.
     */
    private boolean available = false;
    /**
     * Height in density-independent units, shared by every panel; getPanelHeight scales it to
     * pixels.
     */
    private static int panelHeight = 124;
    private TextView title,date;
    private MediaImageContainer image1;
    private MediaImageContainer2 image2,image3,image4;
    private LinearLayout descriptionContainer;
    private String group;
    private String eventTitle;
    private TextView moreText;
    private String dateTime;
    private int mediaId;
    private int groupId;
    private int activityTypeId;
    private int subActivityTypeId;
    private int lifeClubId;
    private View line;
    private View newUpdate;
    /**
     * Both arrays are indexed by CommonInfo.language, so that value must be 0 to 4 for setNew and
     * setUpdate to work.
     */
    private int[] newIcons;
    private int[] updateIcons;

    public MediaPanel(Context context){
        super(context);

        // The panel is sized at full width and the scaled panel height, starting at (0,0).
        // setPosition, setRelativePosition and getPosition cast back to this type, so the params
        // must stay AbsoluteLayout ones.
        AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, getPanelHeight(), 0, 0);
        setLayoutParams(alp);
        
        // Shared padding and gap: 10 units scaled by density, so at density 2.0 it is 20 px.
        int p = Math.round(10*CommonInfo.screenDensity);
        
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(p, p, p, p);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        ll.setLayoutParams(rlp);
        addView(ll);

        image1 = new MediaImageContainer(context);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(MediaImageContainer.getPanelWidth(),MediaImageContainer.getPanelHeight());
        
        llp.weight = 0;
        llp.topMargin = Math.round(4*CommonInfo.screenDensity);
        image1.setLayoutParams(llp);
        ll.addView(image1);
        
        LinearLayout rightPart = new LinearLayout(context);
        rightPart.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets this column take all the width left after image1, its margin
        // and the padding.
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT);
        llp1.weight = 1;
        llp1.leftMargin = p;
        rightPart.setLayoutParams(llp1);
        ll.addView(rightPart);

        date = new TextView(getContext());
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, -3);
        date.setLayoutParams(llp2);
        date.setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontBold()));
        date.setTextSize(12);
        date.setTextColor(0xff808080);
        rightPart.addView(date);
        
        title = new TextView(getContext());
        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, -3);
        title.setLayoutParams(llp3);
        title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontBold()));
        title.setTextSize(14);
        title.setTextColor(0xff4d4d4d);
        title.setMaxLines(1);
        rightPart.addView(title);

        LinearLayout smallImages = new LinearLayout(context);
        smallImages.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, -3);
        smallImages.setLayoutParams(llp4);
        rightPart.addView(smallImages);

        image2 = new MediaImageContainer2(context);
        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(MediaImageContainer2.getPanelWidth(),MediaImageContainer2.getPanelHeight());
        image2.setLayoutParams(llp5);
        smallImages.addView(image2);
        
        image3 = new MediaImageContainer2(context);
        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(MediaImageContainer2.getPanelWidth(),MediaImageContainer2.getPanelHeight());
        // Only the second and third small images get a left margin, so the three are separated by
        // p, with none before the first.
        llp6.leftMargin = p;
        image3.setLayoutParams(llp6);
        smallImages.addView(image3);
        
        image4 = new MediaImageContainer2(context);
        LinearLayout.LayoutParams llp7 = new LinearLayout.LayoutParams(MediaImageContainer2.getPanelWidth(),MediaImageContainer2.getPanelHeight());
        llp7.leftMargin = p;
        image4.setLayoutParams(llp7);
        smallImages.addView(image4);
        
        // The divider is added straight to the RelativeLayout with no rules, so it sits at the top
        // edge; being added after the row, it draws over it.
        line = new View(getContext());
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, Math.round(1*CommonInfo.screenDensity) );
		line.setLayoutParams(rlp1);
		line.setBackgroundColor(0xffd9d9d9);
		addView(line);

		// This view also has no rules, so it occupies a 54 by 40 unit top-left corner drawn over
		// image1. It has no background until setNew or setUpdate is called.
		newUpdate = new View(context);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(Math.round(54*CommonInfo.screenDensity), Math.round(40*CommonInfo.screenDensity));
		newUpdate.setLayoutParams(rlp2);
		addView(newUpdate);

		newIcons = new int[]{R.drawable.new_en,R.drawable.new_cn,R.drawable.new_ru,R.drawable.new_id,R.drawable.new_es};
		updateIcons = new int[]{R.drawable.update_en,R.drawable.update_cn,R.drawable.update_ru,R.drawable.update_id,R.drawable.update_es};
    }

	/**
	 * Kept apart from the date label: setting this does not change the visible date text, and
	 * setDate does not change this value.
	 */
	public void setDateTime(String dt){
	    dateTime = dt;
	}

	public String getDateTime(){
	    return dateTime;
	}

	public void setDate(String text){
		date.setText(text);
	}

    /**
     * Reads the text back from the label, so it returns whatever setDate last displayed.
     */
    public String getDate(){
        return date.getText().toString();
    }
	
	public void setTitle(String text){
		title.setText(text);
	}

    public String getTitle(){
        return title.getText().toString();
    }

	public void setMediaId(int id){
	    mediaId = id;
	}

	public void setGroup(String text){
		group = text;
	}

	public int getMediaId(){
	    return mediaId;
	}

	public String getGroup(){
		return group;
	}
	
	/**
	 * Scales the shared base height by screen density and rounds it: 124 at density 1.5 gives 186
	 * px.
	 */
	public static int getPanelHeight(){
        return Math.round(panelHeight*CommonInfo.screenDensity);
    }

	/**
	 * Overwrites both coordinates and reapplies the params, so the parent lays the panel out
	 * again.
	 */
	public void setPosition(int x, int y){
        AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) getLayoutParams();
        al.x = x;
        al.y = y;
        setLayoutParams(al);
    }

	/**
	 * Adds the offsets to the current coordinates: a panel at (0,100) moved by (0,-30) ends at
	 * (0,70).
	 */
	public void setRelativePosition(int x, int y){
        AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) getLayoutParams();
        al.x += x;
        al.y += y;
        setLayoutParams(al);
    }

	/**
	 * Returns only the vertical coordinate; x is not reported.
	 */
	public int getPosition(){
	    AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) getLayoutParams();
        return al.y;
    }

	public void setAvailable(){
	    available = true;
	}

	public void setUnavailable(){
	    available = false;
	}

	public boolean isAvailable(){
	    return available;
	}

    /**
     * Returns the live child view, so callers load images into the panel directly through it.
     */
    public MediaImageContainer getImage1(){
        return image1;
    }

    public MediaImageContainer2 getImage2(){
        return image2;
    }

    public MediaImageContainer2 getImage3(){
        return image3;
    }

    public MediaImageContainer2 getImage4(){
        return image4;
    }

    /**
     * Clears any current background first, then shows the new-state icon for the current language
     * index.
     */
    public void setNew(){
        newUpdate.setBackgroundResource(0);
        newUpdate.setBackgroundResource(newIcons[CommonInfo.language]);
    }

    public void setUpdate(){
        newUpdate.setBackgroundResource(0);
        newUpdate.setBackgroundResource(updateIcons[CommonInfo.language]);
    }

    /**
     * Resource 0 removes the background, hiding whichever icon was shown.
     */
    public void setNone(){
        newUpdate.setBackgroundResource(0);
    }

    public void setActivityTypeId(int id){
        activityTypeId = id;
    }

    public int getActivityTypeId(){
        return activityTypeId;
    }

    public void setSubActivityTypeId(int id){
        subActivityTypeId = id;
    }

    public int getSubActivityTypeId(){
        return subActivityTypeId;
    }

    public void setGroupId(int id){
        groupId = id;
    }

    public int getGroupId(){
        return groupId;
    }

    public void setLifeClubId(int id){
        lifeClubId = id;
    }

    public int getLifeClubId(){
        return lifeClubId;
    }

    /**
     * Stored separately from the title label; setTitle and this setter do not affect each other.
     */
    public void setEventTitle(String title){
        eventTitle = title;
    }

    public String getEventTitle(){
        return eventTitle;
    }

}
