package io.ralvirel.ghosttalk.ui.scc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.ralvirel.ghosttalk.R;

import java.util.ArrayList;

//listview item view adapter
public class ListItemViewAdater extends BaseAdapter
        implements  View.OnClickListener {

    // Adapter에 추가된 데이터를 저장하기 위한 ArrayList
    private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();


    // ListViewAdapter의 생성자
    public ListItemViewAdater() {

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
        // The inflater comes from the parent's context, so rows pick up the theme of the list they
        // are shown in.
        final Context context = parent.getContext();

        // "popup_list_item" Layout을 inflate하여 convertView 참조 획득.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false keeps the row's layout params without adding
            // it to the list twice.
            convertView = inflater.inflate(R.layout.popup_list_item, parent, false);
        }

        // 화면에 표시될 View(Layout이 inflate된)으로부터 위젯에 대한 참조 획득
        TextView tvTitle = (TextView) convertView.findViewById(R.id.textView9);
        TextView tvDesc = (TextView) convertView.findViewById(R.id.textView11);

        // Data Set(listViewItemList)에서 position에 위치한 데이터 참조 획득
        ListViewItem listViewItem = listViewItemList.get(position);

        // 아이템 내 각 위젯에 데이터 반영
        tvTitle.setText(listViewItem.getTitle());
        tvDesc.setText(listViewItem.getDesc());
        return convertView;
    }

    // 지정한 위치(position)에 있는 데이터와 관계된 아이템(row)의 ID를 리턴. : 필수 구현
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id no longer follows its item once items are inserted or
        // removed.
        return position;
    }

    // 지정한 위치(position)에 있는 데이터 리턴 : 필수 구현
    @Override
    public Object getItem(int position) {
        return listViewItemList.get(position) ;
    }

    // 아이템 데이터 추가를 위한 함수. 개발자가 원하는대로 작성 가능.
    public void addItem(Context c, String title, String desc) {
        // Items are appended in call order and there is no removal, so the list only grows for the
        // life of the adapter.
        ListViewItem item = new ListViewItem();

        item.setTitle(title);
        item.setDesc(desc);

        listViewItemList.add(item);
    }
}
