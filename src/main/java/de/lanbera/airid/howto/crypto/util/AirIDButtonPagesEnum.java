package de.lanbera.airid.howto.crypto.util;

import de.lanbera.airid.howto.crypto.R;

/**
 * Enum class for help pages
 */
enum AirIDButtonPagesEnum {
    /**
     * Order of constants is the page order; each holds one layout resource.
     */
    PAGE_1(R.layout.airid_button_page_1),
    PAGE_2(R.layout.airid_button_page_2),
    PAGE_3(R.layout.airid_button_page_3),
    PAGE_4(R.layout.airid_button_page_4);

    /**
     * Layout id for page
     */
    private int layoutResId;

    /**
     * Constructor
     *
     * @param layoutResId id of layout resource
     */
    AirIDButtonPagesEnum(int layoutResId) {
        // Set once per constant at class initialisation.
        this.layoutResId = layoutResId;
    }

    /**
     * Returns the {@code layoutResId}
     * @return {@code layoutResId} value
     */
    public int getLayoutResId() {
        return layoutResId;
    }
}
