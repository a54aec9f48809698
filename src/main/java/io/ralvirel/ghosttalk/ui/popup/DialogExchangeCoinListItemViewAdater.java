/*
 * List adapter for the coin picker: items are appended with addItem, and each row shows an item's
 * title with an icon looked up by that title. getView inflates the row layout only when the
 * ListView passes no recycled view. It then rewrites the image and the text on every call, so a
 * reused row never keeps an earlier coin.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.ralvirel.ghosttalk.R;

import java.util.ArrayList;

public class DialogExchangeCoinListItemViewAdater extends BaseAdapter implements View.OnClickListener {
    public DialogExchangeCoinListItemViewAdater() {
        super();
    }

    private ArrayList<DialogExchangeCoinListViewItem> listViewItemList = new ArrayList<DialogExchangeCoinListViewItem>() ;

    public int getCount() {
        return listViewItemList.size() ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
            convertView = inflater.inflate(R.layout.dialog_exchange_coinlist_item, parent, false);
        }

        ImageView ivImage = (ImageView) convertView.findViewById(R.id.imageView) ;
        TextView ivText = (TextView) convertView.findViewById(R.id.textView9);

        DialogExchangeCoinListViewItem listViewItem = listViewItemList.get(position);

        // The drawable is found by the lowercased title, so each symbol needs a drawable of that
        // name in the app package; getIdentifier returns 0 when none exists.
        String imgName =  "@drawable/"+listViewItem.getTitle().toLowerCase();
        int id = convertView.getResources().getIdentifier(imgName, "drawable", "io.ralvirel.ghosttalk");
        ivImage.setImageResource(id);
        ivText.setText(listViewItem.getTitle());
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return listViewItemList.get(position) ;
    }

    public void addItem(Context c, String title) {
        DialogExchangeCoinListViewItem item = new DialogExchangeCoinListViewItem();
        item.setTitle(title);
        listViewItemList.add(item);
    }

    public long getItemId(int position) {
        // The position doubles as the id, since items carry no id of their own.
        return position;
    }

    public void onClick(View v) {
    }
}
