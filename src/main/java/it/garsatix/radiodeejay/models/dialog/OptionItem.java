package it.garsatix.radiodeejay.models.dialog;

/**
 * An entry of an options list: the text shown and what it does.
 */
public class OptionItem {

    /**
     * The text shown
     */
    public String description;

    /**
     * What the entry does, read by whoever handles the click
     */
    public OptionItemType type;

    /**
     * Neither argument is checked, so a null type reaches the click handler as null.
     */
    public static OptionItem newInstance(String description, OptionItemType type) {
        OptionItem item = new OptionItem();
        item.description = description;
        item.type = type;
        return item;
    }
}
