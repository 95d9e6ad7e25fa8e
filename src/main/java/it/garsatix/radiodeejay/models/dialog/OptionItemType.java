package it.garsatix.radiodeejay.models.dialog;

/**
 * What an entry of an options list or popup menu does. A menu item built for a type has
 * typeId(type) as id, and itemType(id) gives the type back when it is clicked.
 */
public enum OptionItemType {
    SHARE_SMS,
    FACEBOOK_MESSENGER,
    SHARE_FACEBOOK,
    WHATSAPP,
    EMAIL,
    COPY_LINK,
    BUY_SONG,
    SHARE_SONG_LYRICS,
    ADD_TO_FAV_GENERIC,
    REM_FROM_FAV_GENERIC,
    ADD_TO_FAV_PROGRAM,
    REM_FROM_FAV_PROGRAM,
    ADD_TO_FAV_RELOADED,
    REM_FROM_FAV_RELOADED,
    ADD_TO_PROGRAM_NOTIF,
    REM_FROM_PROGRAM_NOTIF,
    ADD_TO_LEGGIDOPO_GENERIC,
    REM_FROM_LEGGIDOPO_GENERIC;

    /**
     * The menu item id of a type: ordinal + 1, so no id is Menu.NONE (0).
     */
    public static int typeId(OptionItemType type) {
        // Ids follow declaration order, e.g. SHARE_SMS is 1 and REM_FROM_LEGGIDOPO_GENERIC is 18;
        // reordering the constants changes them.
        return type.ordinal() + 1;
    }

    /**
     * The type of a menu item id made by typeId; null for any other id.
     */
    public static OptionItemType itemType(int menuItemId) {
        // Linear scan of the 18 values; 0 or a negative id gives null.
        for (OptionItemType type : values()) {
            if (typeId(type) == menuItemId) {
                return type;
            }
        }
        return null;
    }
}
