package de.lanbera.airid.howto.crypto.util;

import de.lanbera.airid.howto.crypto.R;

/**
 * Enum class for help pages
 */
enum HelpingPagesEnum {
    /**
     * Order of constants is the help page order; each holds one layout resource.
     */
    PAGE_1(R.layout.helping_page_1),
    PAGE_2(R.layout.helping_page_2),
    PAGE_3(R.layout.helping_page_3),
    PAGE_4(R.layout.helping_page_4);

    /**
     * Layout id for page
     */
    private int layoutResId;

    /**
     * Constructor
     *
     * @param layoutResId id of layout resource
     */
    HelpingPagesEnum(int layoutResId) {
        // Set once per constant at class initialisation.
        this.layoutResId = layoutResId;
    }

    /**
     * Returns the {@code layoutResId}
     *
     * @return {@code layoutResId} value
     */
    public int getLayoutResId() {
        return layoutResId;
    }
}
