/*
 * Draws a horizontal gauge of one or two values, each against an optional normal band, with tick
 * marks and labels. Callers fill the two scope slots through setScope. onMeasure turns the
 * combined range of the filled slots into a left margin, an inner width and a pixels-per-unit
 * scale. onDraw uses those three fields to paint everything into a cached bitmap, which it then
 * copies to the screen. With slot 1 empty one bar is drawn; with slot 1 filled the view shows two
 * strips sharing one range, slot 0 above and slot 1 below.
 */
package com.galtania.healthdiary.viewes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.galtania.healthdiary.R;

import java.util.Arrays;
import java.util.List;

public class ruler extends View {
	
	/**
	 * Holds one value with its display range (min, max) and normal band (minNorm, maxNorm); the
	 * no-argument form keeps the defaults 35..38, band 36.4..36.9 and value 36.6.
	 */
	public class scope{
		boolean isActive=false;
		double min=35;
		double max=38;
		double minNorm=36.4;
		double maxNorm=36.9;
		float val=(float) 36.6;
	
		public scope(){
		}
		
		/**
		 * The range runs 10% either side of the value, so 50 gives 45..55, and a zero value gives
		 * -1..1. Both norms become Double.MIN_VALUE, which the drawing code reads as no band,
		 * because it draws a band only when minNorm is greater than that.
		 */
		public scope(float val){
			this.val=val;
			this.min=this.val!=0 ? this.val*0.9 : -1;
			this.max=this.val!=0 ? this.val*1.1 :  1;
			this.maxNorm=this.minNorm=Double.MIN_VALUE;
		}
		
		/**
		 * The range covers both the value and the band, widened by 10% at each end: val 36.6 with
		 * band 36.4..36.9 gives min 36.4*0.9=32.76 and max 36.9*1.1=40.59.
		 */
		public scope(float val, float minNorm, float maxNorm){
			this.val=val;
			this.minNorm=minNorm;
			this.maxNorm=maxNorm;
			this.min=Math.min(this.minNorm, this.val);
			this.min=this.min!=0 ? this.min*0.9 : -1;
			this.max=Math.max(this.maxNorm, this.val);
			this.max=this.max!=0 ? this.max*1.1 :  1;
		}
	}
	
	private ShapeDrawable mDrawable;
	/**
	 * Two value slots, null when empty; a non-null slot 1 switches onMeasure and onDraw to the
	 * two-strip layout.
	 */
	public scope[] theScope={null,null};
	/**
	 * Pixels per unit of value, set by onMeasure; zero means there is no usable range, and onDraw
	 * then leaves the bitmap blank.
	 */
	double scale=0;
	/**
	 * relmargin is multiplied by scaledDensity and relheight by density; margin and innerwidth are
	 * in pixels and are set by onMeasure.
	 */
	double relmargin=30;
	double relheight=4;
	int margin=0;
	int innerwidth=0;
	int nTicks=10;
	boolean isEditMode=false;
	/**
	 * Cached picture of the whole view; null means onDraw must rebuild it.
	 */
	Bitmap bmp=null;
    /**
     * Reads no attributes, so the default colours below apply.
     */
    public ruler(Context context) {
        super(context);
    }
    public ruler(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(context, attrs);
    }

    public ruler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(context, attrs);
    }
    
    public void setScope(int ix, float val){
    	// Indexes outside 0..1 are ignored without an error. A new scope needs a new scale and
    	// picture.
    	if(ix>=0 && ix < 2)
    		theScope[ix]=new scope(val);
    	bmp=null;
    	requestLayout();
    	invalidate();
    }

    /**
     * Same as the single-value form but with a normal band; the three-argument scope constructor
     * derives the range.
     */
    public void setScope(int ix,float val, float minNorm, float maxNorm){
    	if(ix>=0 && ix < 2)
    		theScope[ix]=new scope(val, minNorm, maxNorm);
    	bmp=null;
    	requestLayout();
    	invalidate();
    }

    /**
     * Packed ARGB colours: item 1 colours slot 0 and the single-bar layout, item 2 colours slot 1,
     * and ticks colours the tick squares and the min and max labels.
     */
    public int
    mRulerBackground=Color.rgb(224, 226, 220),
    mItem1Color=    Color.rgb(139, 195,  74),
    mItem2Color=    Color.rgb(255, 152,   0),
    mTicksColor=    Color.rgb(153, 153, 153);


    /**
     * Each colour falls back to its current value when the attribute is absent; recycle runs in
     * finally so the TypedArray is released even if a read throws.
     */
    void setAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ruler, 0, 0);

        try {
            // item2Color is not read, so mItem2Color keeps its default.
            mRulerBackground  =a.getInteger(R.styleable.ruler_rulerBackground, mRulerBackground);
            mItem1Color       =a.getInteger(R.styleable.ruler_item1Color, mItem1Color);
            mTicksColor       =a.getInteger(R.styleable.ruler_ticksColor, mTicksColor);
        } finally {
            a.recycle();
        }
    }

    public void setEditMode(boolean isEditMode){
    	this.isEditMode=isEditMode;
    	bmp=null;
    	invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
    	// The bitmap is drawn once and reused on every later frame; anything that changes the
    	// picture must reset bmp to null first, as setEditMode and setScope do.
    	if(bmp==null){
        	// Sized to the current view; when scale is zero nothing is painted, so this bitmap
        	// stays transparent but is still drawn.
        	bmp = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
        
        	if(scale>0){
        	Canvas c=new Canvas(bmp);
    		Paint p=new Paint();
    		p.setAntiAlias(true);

    		float density=getResources().getDisplayMetrics().density;
    		// Vertical centre line of the view, in pixels.
    		int h=getHeight()/2+1;
    		
    		if(theScope[1]==null){
    			double min, max, maxNorm, minNorm;
        		float val;
    			// With no value set, the default range and band are shown with the marker at 36.6.
    			if(theScope[0]==null){
    				min=35;
    				max=38;
    				maxNorm=36.9;
    				minNorm=36.4;
    				val=(float) 36.6;
    			} else{
        			min=theScope[0].min;
    				max=theScope[0].max;
        			minNorm=theScope[0].minNorm;
    				maxNorm=theScope[0].maxNorm;
        			val=theScope[0].val;
    			}
    			
    	    	// Top of a bar relheight*density tall centred on h; density 3 gives a 12 px bar
    	    	// whose top is 6 px above h.
    	    	int height=h-(int)(relheight*density/2);
    			
    			p.setColor(mRulerBackground);
    			// The right end, margin+(max-min)*scale, equals margin+innerwidth less any
    			// truncation, because onMeasure derives scale from this same range.
    			c.drawRect(margin, 
    					height,
    					margin+(int)((max-min)*scale),
    					height+(int)(relheight*density),
    					p);
                //norm
                if(minNorm>Double.MIN_VALUE){
                    p.setColor(mItem1Color);
                    // A value v maps to x = margin+(v-min)*scale; with margin 90, min 35 and scale
                    // 300, 36.4 lands at 510 and 36.9 at 660.
                    c.drawRect(margin+(int)((minNorm-min)*scale),
                            height,
                            margin+(int)((maxNorm-min)*scale),
                            height+(int)(relheight*density),
                            p);
                }
    			//ticks
    			int h1=(int)(relheight*density);
    			// The nTicks tick marks split innerwidth evenly; integer division can leave a gap of a
    			// few pixels before the right end.
    			int dd=innerwidth/nTicks;
                
    			for(int i=0; i<nTicks; i++){
                    p.setColor(mTicksColor);
                    // Each tick is a square h1 pixels wide starting at margin+i*dd; innerwidth 900
                    // gives dd 90, so with margin 90 the ticks start at 90, 180 ... 900 and none
                    // reaches the right end at 990.
                    c.drawRect(margin+i*dd,
                            height,
                            margin+i*dd+h1, 
                            height+h1, p);
    			}
    			
    			List<Double> tics=Arrays.asList(min,max);
    			p.setColor(Color.WHITE);
    			p.setTextAlign(Align.CENTER);
    			// Short white marks 10 dp below the bar top at the two ends of the range.
    			for(Double t : tics ){
    				float x=margin+(float)(scale*(t-min));
    				float y=10*density+height;
    				c.drawLine(x, y, x, y+4, p);
    			}
    			p.setTextAlign(Align.CENTER);
    			float textSize=20*density;
    			p.setTextSize(textSize);
    			p.setColor(mTicksColor);
    				// Labels are truncated toward zero to one decimal, so 32.76 prints as 32.7;
    				// both are centred on the bar's ends, 8 dp above it.
    				c.drawText(String.valueOf(((int)(min*10))/10.0), margin, height-8*density, p);
    				c.drawText(String.valueOf(((int)(max*10))/10.0), margin+innerwidth, height-8*density, p);
                if(minNorm>Double.MIN_VALUE){
                    p.setTextAlign(Align.RIGHT);
                    p.setTextSize(textSize);
                    p.setColor(mItem1Color);
                    // The cast prints band limits as whole numbers, so 36.4 and 36.9 both print as
                    // 36; the low label ends at the band's left edge and the high one starts at
                    // its right edge, below the bar.
                    c.drawText(String.valueOf((int) minNorm), margin+(int)((minNorm-min)*scale), (float)(height+(relheight+20+2)*density), p);
                    p.setTextAlign(Align.LEFT);
                    c.drawText(String.valueOf((int) maxNorm), margin+(int)((maxNorm-min)*scale), (float)(height+(relheight+20+2)*density), p);
                }
                // The marker is a 10 dp circle with a 5 dp white centre on the bar's mid-line;
                // 36.6 with the numbers above lands at x 570.
                float fx = margin + (float) ((val - min) * scale);
                p.setColor(mItem1Color);
                c.drawCircle(fx, (float) (height + relheight * density / 2), 10 * density, p);
                p.setColor(Color.WHITE);
                c.drawCircle(fx, (float) (height + relheight * density / 2), 5 * density, p);

            }else{//two scopes
				double[] minNormals=new double[2];
				double[] maxNormals=new double[2];
				float[] vals=new float[2];
				double min;
				double max;
					// With slot 0 empty the arrays stay zero, so no bands are drawn, since zero is
					// not greater than Double.MIN_VALUE.
					if(theScope[0]==null){
					min=35;
					max=38;
				} else{
						// One range spanning both slots, so both values share one x axis.
						max=Math.max(theScope[0].max, theScope[1].max);
						min=Math.min(theScope[0].min, theScope[1].min);
					maxNormals[0]=theScope[0].maxNorm;
					minNormals[0]=theScope[0].minNorm;
					maxNormals[1]=theScope[1].maxNorm;
					minNormals[1]=theScope[1].minNorm;
					vals[0]=theScope[0].val;
					vals[1]=theScope[1].val;
				}
			  
    		p.setColor(mRulerBackground);
        	// One background block reaches 3*rh above and below h, where rh is relheight*density;
        	// slot 0 uses its top strip (h-3rh to h-2rh) and slot 1 its bottom strip (h+2rh to
        	// h+3rh).
        	c.drawRect(margin, 
        			h-(int)(relheight*3*density),
        			margin+(int)((max-min)*scale),
                    h+(int)(relheight*3*density),
                    p);
            //norm
            if(minNormals[0]>Double.MIN_VALUE){
                p.setColor(mItem1Color);
                c.drawRect(margin+(int)((minNormals[0]-min)*scale),
                        h-(int)(relheight*3*density),
                        margin+(int)((maxNormals[0]-min)*scale),
                        h-(int)(relheight*2*density),
                        p);
            }
            if(minNormals[1]>Double.MIN_VALUE){
                p.setColor(mItem2Color);
                c.drawRect(margin+(int)((minNormals[1]-min)*scale),
                        h+(int)(relheight*2*density),
                        margin+(int)((maxNormals[1]-min)*scale),
                        h+(int)(relheight*3*density),
                        p);
            }

    			//ticks
    			int h1=(int)(relheight*density);
    			int dd=innerwidth/nTicks;
                
    			for(int i=0; i<nTicks; i++){
                    p.setColor(mTicksColor);

                    // Ticks repeat along the top edge of each strip.
                    c.drawRect(margin+i*dd,
                            h-(int)(relheight*3*density),
                            margin+i*dd+h1,
                            h-(int)(relheight*3*density)+h1, p);

                    c.drawRect(margin+i*dd,
                            h+(int)(relheight*2*density),
                            margin+i*dd+h1,
                            h+(int)(relheight*2*density)+h1, p);
    			}
                
    			List<Double> tics=Arrays.asList(min,max);
    			p.setColor(Color.WHITE);
    			p.setTextAlign(Align.CENTER);
    			// Unlike the single layout, no min or max text follows these marks.
    			for(Double t : tics ){
    				float x=margin+(float)(scale*(t-min));
    				float y=10*density+h;
    				c.drawLine(x, y, x, y+4, p);
    			}
				p.setTextAlign(Align.CENTER);
    			float textSize=20*density;
    			p.setTextSize(textSize);
    			p.setColor(mTicksColor);
    			p.setTextSize(textSize);
    				if(minNormals[0]>Double.MIN_VALUE){
    					p.setColor(mItem1Color);
    					p.setTextAlign(Align.RIGHT);
    					// Slot 0 labels sit 8 dp above the top strip; slot 1 labels go below,
    					// dropped by textSize because text is placed by its baseline.
    					c.drawText(String.valueOf((int) minNormals[0]), margin+(int)((minNormals[0]-min)*scale), h-(int)(relheight*3*density)-8*density, p);
    					p.setTextAlign(Align.LEFT);
    					c.drawText(String.valueOf((int) maxNormals[0]), margin+(int)((maxNormals[0]-min)*scale), h-(int)(relheight*3*density)-8*density, p);
    				}
    				if(minNormals[1]>Double.MIN_VALUE){
    					p.setColor(mItem2Color);
    					p.setTextAlign(Align.RIGHT);
    					c.drawText(String.valueOf((int) minNormals[1]), margin+(int)((minNormals[1]-min)*scale), h+(int)(relheight*3*density)+textSize, p);
    					p.setTextAlign(Align.LEFT);
    					c.drawText(String.valueOf((int) maxNormals[1]), margin+(int)((maxNormals[1]-min)*scale), h+(int)(relheight*3*density)+textSize, p);
    				}

				
    				// Each marker is centred on its own strip's mid-line, half a strip height in
    				// from the block's top or bottom edge.
    				float fx=margin+(float)((vals[0]-min)*scale);
    				p.setColor(mItem1Color);	
    				c.drawCircle(fx, 
            				(float)(h-(int)(relheight*3*density) +relheight*density/2), 
            				10*density, p);
            		p.setColor(Color.WHITE);
    				c.drawCircle(fx, 
            				(float)(h-(int)(relheight*3*density) +relheight*density/2), 
            				5*density, p);

    				fx=margin+(float)((vals[1]-min)*scale);
    				p.setColor(mItem2Color);	
    				c.drawCircle(fx, 
            				(float)(h+(int)(relheight*3*density) -relheight*density/2), 
            				10*density, p);
            		p.setColor(Color.WHITE);
    				c.drawCircle(fx, 
            				(float)(h+(int)(relheight*3*density) -relheight*density/2), 
            				5*density, p);

            }
        	}
    	}
    	// Copied on every frame, including frames where nothing was rebuilt.
    	canvas.drawBitmap(bmp, 0, 0, new Paint());
    }
    
    /**
     * Builds a vertical gradient from grey at y 0 to black at y 100, clamped to those colours
     * beyond.
     */
    private static Shader makeLinear() {
        return new LinearGradient(
                 0.0f, 0.0f, 0.0f, 100.0f,
                 new int[] { 0xFF808080, 0xFF000000 },
                 null,
                Shader.TileMode.CLAMP
             );
    }
    
    
    /**
     * Keeps the parent's width as it is and raises the height to at least 72 dp, so density 3
     * turns a 100 px offer into 216 px. It then picks the range the same way onDraw does, so scale
     * matches what gets drawn.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // get measured available space
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);  
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        DisplayMetrics dm=getResources().getDisplayMetrics();
        
        if(measuredHeight<72.0*dm.density)
        	measuredHeight=(int)(72.0*dm.density);
        setMeasuredDimension(measuredWidth, measuredHeight);
        double min=35, max=38;
 		if(theScope[1]==null){
 			if(theScope[0]!=null){
     			max=theScope[0].max;
     			min=theScope[0].min;
    			 }	
    	}
        		else if(theScope[0]!=null){
        			// Without slot 0 the default range stays, as in onDraw.
        			max=Math.max(theScope[0].max, theScope[1].max);
        			min=Math.min(theScope[0].min, theScope[1].min);
        }
 		
 		// An empty or inverted range leaves scale at 0, which makes onDraw skip painting. For
 		// example, width 1080 and scaledDensity 3 give margin 90 and innerwidth 900, and over
 		// 35..38 that is a scale of 300 px per unit.
 		if(max>min){
 			margin=(int) (dm.scaledDensity*relmargin);
 			innerwidth=measuredWidth-margin*2;
    		scale=(double) innerwidth/(max-min);
    	}
    		else
    		scale=0;
    }

    }
