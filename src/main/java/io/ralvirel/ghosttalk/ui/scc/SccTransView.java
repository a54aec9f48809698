/*
 * Holds the data for one transaction row in plain fields with setters and getters.
 * SccTransViewAdater creates one per row with a Context and reads its getters in getView to fill
 * the row layout. It extends CommonItemView, but these row fields are kept apart from the
 * MessageData passed to setData.
 */
package io.ralvirel.ghosttalk.ui.scc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.ui.chat.CommonChatAdapter;
import io.ralvirel.ghosttalk.ui.chat.CommonItemView;

public class SccTransView extends CommonItemView {

    private Drawable iconDrawable;
    private String titleStr;
    private String typeStr;
    private String descStr1;
    private String descStr2;
    /**
     * Signed amount. SccTab4Fragment stores outgoing transactions as negative values.
     */
    private int iPay;
    /**
     * Position given to addItem. SccTab4Fragment always passes 0.
     */
    private int mPos;
    private String SymbolStr;

    public SccTransView(Context context) {
        super(context);
    }

    public SccTransView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SccTransView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fixes the base init's second argument to true.
     */
    public void init(int orientation, CommonChatAdapter.MessageListener messageListener) {
        super.init(orientation, true, messageListener);
    }

    @Override
    public void setData(int dataType, MessageData messageData, UserData userData) {
        super.setData(dataType, messageData, userData);
    }

    public void Re() {
    }

    public void setIcon(Drawable dr) {
        iconDrawable = dr;
    }

    public void setTitle(String title) {
        titleStr = title;
    }

    public void setTypeStr(String title) {
        typeStr = title;
    }

    public void setDesc1(String desc) {
        descStr1 = desc;
    }

    public void setDesc2(String desc) {
        descStr2 = desc;
    }

    public void setSymbol(String desc) {
        SymbolStr = desc;
    }

    public void setPay(int pay) {
        iPay = pay;
    }

    public void setListPos(int pos) {
        mPos = pos;
    }

    public Drawable getIcon() {
        return this.iconDrawable;
    }

    public String getTitle() {
        return this.titleStr;
    }

    public String getTypeStr() {
        return this.typeStr;
    }

    public String getDesc1() {
        return this.descStr1;
    }

    public String getDesc2() {
        return this.descStr2;
    }

    public String getSymbol() {
        return this.SymbolStr;
    }

    public int getPay() {
        return this.iPay;
    }

    public int getListPos() {
        return this.mPos;
    }
}
