/*
 * Plain holder pairing a type tag and a payload object with an integer view type.
 */
package io.ralvirel.ghosttalk.data;

public class ListData {

    public String type = "";
    public Object data = "";
    public int viewType = 0;

    public ListData(String type, Object data, int viewType) {
        this.type = type;
        this.data = data;
        this.viewType = viewType;
    }

}
