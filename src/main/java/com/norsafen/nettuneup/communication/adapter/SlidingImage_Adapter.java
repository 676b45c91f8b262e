/*
 * PagerAdapter that shows one page per drawable resource ID in IMAGES, inflating
 * slidingimages_layout for each page. The inflated page view is itself the key object, which is
 * why isViewFromObject compares by equality and destroyItem casts it back to View to remove it.
 */
package com.norsafen.nettuneup.communication.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norsafen.nettuneup.R;

import java.util.ArrayList;

public class SlidingImage_Adapter extends android.support.v4.view.PagerAdapter {

    private Context context;
    private ArrayList<Integer> IMAGES;
    private LayoutInflater inflater;

    public SlidingImage_Adapter(Context context, ArrayList<Integer> IMAGES){
        this.context = context;
        this.IMAGES=IMAGES;
        inflater = LayoutInflater.from(context);
    }

     @Override
    public Object instantiateItem(ViewGroup container,final int position) {
        View imageLayout = inflater.inflate(R.layout.slidingimages_layout, container, false);

        final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
         imageView.setImageResource(IMAGES.get(position));

        // The page view is inserted as the container's first child.
        container.addView(imageLayout, 0);


        return imageLayout;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * No state is saved and restoreState ignores what it is given, so pages are rebuilt from
     * IMAGES after a restore.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

      @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getCount() {
      return IMAGES.size();
    }

      @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
