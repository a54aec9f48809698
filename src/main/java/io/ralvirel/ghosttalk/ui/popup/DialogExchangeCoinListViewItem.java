/*
 * Holder for one picker row: a title string and a drawable, each stored and read back as given;
 * the coin list sets only the title.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.graphics.drawable.Drawable;

public class DialogExchangeCoinListViewItem {
    private Drawable iconDrawable ;
    private String titleStr ;

    public void setIcon(Drawable icon) {
        iconDrawable = icon ;
    }
    public void setTitle(String title) {
        titleStr = title ;
    }

    public Drawable getIcon() {
        return this.iconDrawable ;
    }
    public String getTitle() {
        return this.titleStr ;
    }
}
