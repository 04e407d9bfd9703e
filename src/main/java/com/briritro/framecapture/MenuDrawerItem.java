/*
 * Holds one navigation drawer row: its title and two drawable resource ids, one for the normal
 * icon and one for the highlighted icon that MenuDrawerAdapter shows when the row's section is
 * open.
 */
package com.briritro.framecapture;

/**
 * Represents a single navigation drawer item
 */
public class MenuDrawerItem {

    private int Icon;
    private int IconBlue;
    private String Title;

    public MenuDrawerItem(int Icon, int IconBlue, String Title) {
        setIcon(Icon);
        setIconBlue(IconBlue);
        setTitle(Title);
    }

    public int getIcon() {
        return Icon;
    }

    public void setIcon(int Icon) {
        this.Icon = Icon;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public int getIconBlue(){return IconBlue;}

    public void setIconBlue(int IconBlue){this.IconBlue = IconBlue;}

}
