package com.lorsavex.ems.models;

/**
 * A colour theme choice: its code (ColorTheme.GREEN..GREY), its style and its primary colour
 * resource, and whether it is the one marked in the list.
 */
public class Color {
    private int code;
    private int theme;
    private int colorPrimary;
    /**
     * Not set by the constructor, so every new choice starts unselected until the list marks it.
     */
    private boolean selected;

    public Color(int code, int theme, int colorPrimary) {
        this.code = code;
        this.theme = theme;
        this.colorPrimary = colorPrimary;
    }

    public int getCode() { return code; }
    public int getTheme() { return theme; }
    public int getColorPrimary() { return colorPrimary; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
