package de.lanbera.airid.howto.crypto.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter for the pages of the AirID button, one page per state, in the order of
 * {@link AirIDButtonPagesEnum}.
 */
public class AirIDPagesAdapter extends PagerAdapter {

    /**
     * Context to inflate the pages with
     */
    private final Context context;

    /**
     * Layout ids of the pages, in page order
     */
    private final int[] layoutResIds;

    /**
     * Fills the array after delegating; the field holds the same array, so slot i gets the layout
     * of the enum constant with ordinal i.
     */
    public AirIDPagesAdapter(Context context) {
        this(context, new int[AirIDButtonPagesEnum.values().length]);
        for (AirIDButtonPagesEnum page : AirIDButtonPagesEnum.values()) {
            layoutResIds[page.ordinal()] = page.getLayoutResId();
        }
    }

    AirIDPagesAdapter(Context context, int[] layoutResIds) {
        this.context = context;
        this.layoutResIds = layoutResIds;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // With attachToRoot false the page itself is returned and gets the container's layout
        // params; the pager then adds it exactly once.
        View page = LayoutInflater.from(context).inflate(layoutResIds[position], container, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return layoutResIds.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The object returned by instantiateItem is the page view itself, so identity is the
        // match.
        return view == object;
    }
}
