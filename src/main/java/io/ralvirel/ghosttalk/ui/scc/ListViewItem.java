/*
 * Holds the title and description text for one row; ListItemViewAdater creates it in addItem and
 * shows both strings in getView.
 */
package io.ralvirel.ghosttalk.ui.scc;

public class ListViewItem {
    private String titleStr;
    private String descStr ;


    public void setTitle(String title) {
        titleStr = title ;
    }

    public void setDesc(String desc) {
        descStr = desc ;
    }


    public String getTitle() {
        return this.titleStr ;
    }

    public String getDesc() {
        return this.descStr ;
    }
}
