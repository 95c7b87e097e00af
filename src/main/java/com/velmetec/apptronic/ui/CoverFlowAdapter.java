/*
 * Supplies one ImageView per position to the activity's cover flow, showing each stream's picture
 * from the database blob "stream/<id>". createReflectedImages must run before views are requested:
 * with one stream it stores the plain bitmap, and with more it stores a reflected copy sized to
 * the given width and height. Positions repeat the streams by modulo over a large count, so the
 * flow can scroll far either way from getMidpoint. When the activity has a current cover set, it
 * replaces the stored picture for the current stream.
 */
package com.velmetec.apptronic.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.Configuration;
import com.velmetec.apptronic.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class CoverFlowAdapter extends BaseAdapter {
	
	int mGalleryItemBackground;
	private BitmapDrawable[] drawableList;
	private AppActivity appActivity;
	/**
	 * Cover bitmap handed in by the activity; it is recycled once the activity's cover is shown
	 * again, or on release.
	 */
	private BitmapDrawable recyclableCover=null;

	public CoverFlowAdapter(AppActivity activity) {
		appActivity=activity;
		// Sized once from the stream count at construction; createReflectedImages fills each slot.
		drawableList=new BitmapDrawable[appActivity.getStreamlist().getStreams().size()];
	}

	public boolean createReflectedImages(int width, int height) throws IOException {
		if (drawableList.length==1) {
			InputStream is=appActivity.getDBUtil().readDBBlob("stream/"+appActivity.getStreamlist().getStreams().get(0).getId());
			if (is==null) {
				throw new IOException("Missing stream image stream/"+appActivity.getStreamlist().getStreams().get(0).getId());
			}
			drawableList[0]=Util.loadBitmap(appActivity.getResources(),is);
		} else {
			Bitmap originalImage;		
			int i=0;
			for (Configuration.Stream stream:appActivity.getStreamlist().getStreams()) {
				InputStream is=appActivity.getDBUtil().readDBBlob("stream/"+stream.getId());
				if (is==null) {
					throw new IOException("Missing stream image stream/"+stream.getId());
				}
				originalImage=Util.loadBitmap(appActivity.getResources(),is).getBitmap();
		
				BitmapDrawable bmp = Util.getReflectedBitmap(appActivity.getResources(),4,originalImage,width,height);
				// The original is freed as soon as its reflected copy exists, so only one full
				// bitmap per stream stays in memory.
				originalImage.recycle();
				System.gc();
				drawableList[i++]=bmp;
			}
		}
        return true;
    }
    
	public int getCount() {
		int size=appActivity.getStreamlist().getStreams().size(); 
		if (size==1)
			return 1;
		// Largest multiple of the stream count up to 10000, so position modulo size cycles through
		// whole rounds; 3 streams give 9999.
		return 10000 - 10000 % size;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(appActivity);
		boolean isRecyclable=false;
		BitmapDrawable bmp;
		// A position maps to a stream index by modulo (always 0 for one stream); when that index
		// equals the current stream and the activity has a cover, the cover is shown.
		if (appActivity.getCover()!=null && (drawableList.length==1?0:position % drawableList.length)==appActivity.getCurrentStreamID()) {
			bmp=appActivity.getCover();
			isRecyclable=true;
			// With the current cover in use, the earlier recyclable one is freed.
			if (recyclableCover!=null) {
				recyclableCover.getBitmap().recycle();
				recyclableCover=null;
			}
		} else {
			bmp = drawableList[drawableList.length==1?0:(position % drawableList.length)];
		}
		
		imageView.setImageDrawable(bmp);

		float ratio=(float)bmp.getBitmap().getWidth()/(float)bmp.getBitmap().getHeight();

		
		CoverFlow coverFlow=appActivity.getCoverFlow();
		int maxCoverHeight=coverFlow.getHeight();
		int maxCoverWidth=coverFlow.getWidth();
		
        int h;
        int w;
        
        // Several streams use a fixed 2:3 frame, so 480 px of flow width gives w 300 and h 450; a
        // single stream fills the width, with height taken from the bitmap's aspect ratio.
        if (drawableList.length>1) {
        	w=(int)(((float)maxCoverWidth)*0.625f);
        	h=(int)(((float)w)*1.5f);
        } else {
        	w=maxCoverWidth;
        	h=(int) (((float)w)/ratio);
        }
        // A frame that is too tall shrinks to the flow height and keeps its proportions: h 450, w
        // 300 and a height of 400 give w 266 and h 400.
        if (h>maxCoverHeight) {
        	float scaledWidth=(float)w*(float)maxCoverHeight/(float)h;
        	if (drawableList.length != 1)
        		ratio=1.0f;
        	w=(int) scaledWidth;
        	h=maxCoverHeight;
        }
        
		imageView.setLayoutParams(new Gallery.LayoutParams(w,h));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// A lone stream picture gets bottom padding of half its spare height (twice a quarter): a
		// height of 800 and h 600 give 100.
		if (drawableList.length==1 && isRecyclable==false) {
			int padding=maxCoverHeight-h;
			padding/=4;
			if (padding>maxCoverHeight-h) {
				padding=0;
			}
			coverFlow.setPadding(0, 0, 0, padding*2);
		} else {
			coverFlow.setPadding(0, 0, 0, 0);
		}
		return imageView;
	}
    
    public int getMidpoint() {
    	if (appActivity.getStreamlist().getStreams().size()==1)
    		return 0;
    	// Halving a multiple of twice the stream count leaves a multiple of the count, so the
    	// midpoint shows stream 0: 3 streams give 9996/2=4998.
    	int midPoint=10000-10000%(appActivity.getStreamlist().getStreams().size()*2);
    	return midPoint/2;
    }
    
    public void release() {
    	// Recycles every stored bitmap and the recyclable cover, then asks for garbage collection.
    	for (BitmapDrawable bmp:Arrays.asList(drawableList)) {
    		bmp.getBitmap().recycle();
    	}
		if (recyclableCover!=null) {
			recyclableCover.getBitmap().recycle();
			recyclableCover=null;
		}
		System.gc();
    }
    public void setRecyclableCover(BitmapDrawable cover) {
    	this.recyclableCover=cover;
    }
}
