/*
 * Keeps an in-memory list of SccTransView items and binds each one to an scc_tap4_item row for a
 * ListView. addItem only appends, so callers must call notifyDataSetChanged to show new rows.
 * Nothing is ever removed, so clearing the list means using a new adapter. getView reuses
 * convertView when one is given, prints the amount with thousands separators and its symbol, and
 * colours it by sign.
 */
package io.ralvirel.ghosttalk.ui.scc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.ralvirel.ghosttalk.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SccTransViewAdater extends BaseAdapter implements View.OnClickListener {
    private ArrayList<SccTransView> listViewItemList = new ArrayList<SccTransView>();
    /**
     * Both hold the last position and convertView passed to getView and are overwritten on every
     * call.
     */
    public int mPos;
    public View mConvertView;

    public SccTransViewAdater() {

    }

    @Override
    public int getCount() {
        return listViewItemList.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mPos = position;
        final Context context = parent.getContext();

        mConvertView = convertView;
        // "scc_tap4_item" Layout을 inflate하여 convertView 참조 획득.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
            convertView = inflater.inflate(R.layout.scc_tap4_item, parent, false);
        }

        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.imageView);
        TextView titleTextView = (TextView) convertView.findViewById(R.id.textView9) ;
        TextView txtType = (TextView) convertView.findViewById(R.id.textView12) ;
        TextView descTextView1 = (TextView) convertView.findViewById(R.id.textView22) ;
        TextView descTextView2 = (TextView) convertView.findViewById(R.id.textView23) ;
        TextView txtPay = (TextView) convertView.findViewById(R.id.textView25) ;
        SccTransView listViewItem = listViewItemList.get(position);

        titleTextView.setText(listViewItem.getTitle());
        txtType.setText(listViewItem.getTypeStr());
        descTextView1.setText(listViewItem.getDesc1());
        descTextView2.setText(listViewItem.getDesc2());

        // For example, -12500 with symbol SPAY is shown as "-12,500 SPAY".
        DecimalFormat myFormatter = new DecimalFormat("###,###");
        String payText = myFormatter.format(listViewItem.getPay());
        txtPay.setText(payText + " " + listViewItem.getSymbol());
        // Negative amounts are drawn in blue. Zero and positive amounts are drawn in red-orange.
        if( listViewItem.getPay() < 0 )
            txtPay.setTextColor(0xFF1B54F0);
        else
            txtPay.setTextColor(0xFFBE2D00);

        int nId = listViewItem.getListPos();

        return convertView;
    }

    // 지정한 위치(position)에 있는 데이터와 관계된 아이템(row)의 ID를 리턴. : 필수 구현
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes if rows are ever inserted before it.
        return position ;
    }

    // 지정한 위치(position)에 있는 데이터 리턴 : 필수 구현
    @Override
    public Object getItem(int position) {
        return listViewItemList.get(position) ;
    }

    // 아이템 데이터 추가를 위한 함수.
    public void addItem(Context context, String title, String type, String desc1, String desc2, String symbol, int pay, int listPos ) {
        // The item is built as a view but is only used as a data holder and is never attached to
        // the list.
        SccTransView item = new SccTransView(context);
        item.setTitle(title);
        item.setTypeStr(type);
        item.setDesc1(desc1);
        item.setDesc2(desc2);
        item.setPay(pay);
        item.setListPos(listPos);
        item.setSymbol(symbol);

        // Not visible until the caller calls notifyDataSetChanged.
        listViewItemList.add(item);
    }

    @Override
    public void onClick(View v) {

    }
}
