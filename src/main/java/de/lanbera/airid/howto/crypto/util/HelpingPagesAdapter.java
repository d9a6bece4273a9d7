package de.lanbera.airid.howto.crypto.util;

import android.content.Context;

/**
 * Pager adapter for the help pages, in the order of {@link HelpingPagesEnum}.
 */
public class HelpingPagesAdapter extends AirIDPagesAdapter {

    public HelpingPagesAdapter(Context context) {
        super(context, layoutResIds());
    }

    /**
     * Static because it runs before super(), where no instance field exists yet; indexing by
     * ordinal keeps positions in enum order.
     */
    private static int[] layoutResIds() {
        int[] ids = new int[HelpingPagesEnum.values().length];
        for (HelpingPagesEnum page : HelpingPagesEnum.values()) {
            ids[page.ordinal()] = page.getLayoutResId();
        }
        return ids;
    }
}
