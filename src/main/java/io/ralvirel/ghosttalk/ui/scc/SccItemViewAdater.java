package io.ralvirel.ghosttalk.ui.scc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.popup.DialogRecv;
import io.ralvirel.ghosttalk.ui.popup.DialogSendUserList;

import java.util.ArrayList;

/**
 * Builds coin rows with an icon picked by name and two buttons that open dialogs for that row.
 */
public class SccItemViewAdater extends BaseAdapter
        implements  View.OnClickListener {

    // Adapter에 추가된 데이터를 저장하기 위한 ArrayList
    private ArrayList<SccItemView> listViewItemList = new ArrayList<SccItemView>();
    public int mPos;
    public View mConvertView;


    // ListViewAdapter의 생성자
    public SccItemViewAdater() {

    }

    @Override
    public void onClick(View v) {
    }

    // Adapter에 사용되는 데이터의 개수를 리턴. : 필수 구현
    @Override
    public int getCount() {
        return listViewItemList.size();
    }

    // position에 위치한 데이터를 화면에 출력하는데 사용될 View를 리턴. : 필수 구현
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Stored on the adapter so the click listeners below can copy the position at the time
        // they are created.
        mPos = position;

        final Context context = parent.getContext();
        mConvertView = convertView;

        // "scc_tap2_item" Layout을 inflate하여 convertView 참조 획득.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.scc_tap2_item, parent, false);
        }

        // 화면에 표시될 View(Layout이 inflate된)으로부터 위젯에 대한 참조 획득
        ImageView icon = (ImageView) convertView.findViewById(R.id.imageView);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.textView9);
        TextView tvDesc1 = (TextView) convertView.findViewById(R.id.textView11);
        TextView tvDesc2 = (TextView) convertView.findViewById(R.id.textView12);

        // Data Set(listViewItemList)에서 position에 위치한 데이터 참조 획득
        SccItemView listViewItem = listViewItemList.get(position);

        // The icon resource is looked up by the lowercased title, e.g. title "BTC" looks for
        // drawable "btc"; a title with no drawable gives id 0.
        String uri = "@drawable/"+listViewItem.getTitle().toLowerCase();
        int imageResource = convertView.getResources().getIdentifier(uri, "drawable", "io.ralvirel.ghosttalk");
        // Id 0 from getIdentifier is no resource, so the icon is left without an image.
        icon.setImageResource(imageResource);


        tvTitle.setText(listViewItem.getTitle());
        tvDesc1.setText(listViewItem.getDesc1());
        tvDesc2.setText(listViewItem.getDesc2());

        // The dialogs below are given the adapter position through mPos, not this stored list
        // position.
        int id = listViewItem.getListPos();

        Button btnT;
        btnT = (Button) convertView.findViewById(R.id.button11);
        // A new listener replaces the old one on every bind, so a recycled row never keeps a stale
        // position.
        btnT.setOnClickListener(new View.OnClickListener() {
            // Copied at creation time; reading mPos at click time would give whatever row was
            // bound last.
            int iPos=mPos;

            public void onClick(View v) {
                        DialogRecv dr = new DialogRecv(v.getContext(), iPos);
                        dr.setCancelable(false);
                        dr.show();
            }
        });

        btnT = (Button) convertView.findViewById(R.id.button13);
        btnT.setOnClickListener(new View.OnClickListener() {
            int iPos=mPos;

            public void onClick(View v) {
                DialogSendUserList db = new DialogSendUserList(v.getContext(), iPos);
                db.setCancelable(false);
                db.show();
            }
        });


        return convertView;
    }

    // 지정한 위치(position)에 있는 데이터와 관계된 아이템(row)의 ID를 리턴. : 필수 구현
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, matching how rows are added once and never reordered.
        return position;
    }

    // 지정한 위치(position)에 있는 데이터 리턴 : 필수 구현
    @Override
    public Object getItem(int position) {
        return listViewItemList.get(position) ;
    }

    // 아이템 데이터 추가를 위한 함수. 개발자가 원하는대로 작성 가능.
    public void addItem(Context c, String title, String desc1, String desc2, int listPos) {
        // Each row holder is a full view built with the given context, so c must not be null.
        SccItemView item = new SccItemView(c);

        item.setTitle(title);
        item.setDesc1(desc1);
        item.setDesc2(desc2);
        item.setListPos(listPos);

        listViewItemList.add(item);
    }
}
