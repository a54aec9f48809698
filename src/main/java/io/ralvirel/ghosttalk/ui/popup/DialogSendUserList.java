/*
 * Lists the user's friends other than the user themself and, when one is tapped, closes and opens
 * a DialogSend for that friend with the pay number given at construction. The friend map is read
 * once from FriendDatabase's LiveData when the dialog is created, so later changes to the friend
 * list do not update an open dialog. Adapter rows and listData are filled in the same loop, which
 * keeps a tapped row's position valid as an index into listData.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.database.FriendDatabase;
import io.ralvirel.ghosttalk.database.UserLiveData;
import io.ralvirel.ghosttalk.ui.scc.ListItemViewAdater;
import io.ralvirel.ghosttalk.ui.scc.ListViewItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogSendUserList extends Dialog implements View.OnClickListener {
    private TextView btn_cancel , btn_cancel2;
    ListView listview;
    ListItemViewAdater adapter;
    /**
     * Holds the same friends as the adapter rows, in the same order, so a row position indexes it
     * directly.
     */
    List<UserLiveData> listData;
    private Context mContext;
    /**
     * Pay number forwarded unchanged to DialogSend.
     */
    private int payno;

    public DialogSendUserList(@NonNull Context context, int no) {
        super(context);
        mContext = context;
        payno = no;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_userlist);

        LiveData<Map<String, UserLiveData>> friendList = FriendDatabase.get().getFriendList();

        // Adapter 생성
        adapter = new ListItemViewAdater() ;
        // 리스트뷰 참조 및 Adapter달기
        listview = (ListView) findViewById(R.id.view_recycler);
        listview.setAdapter(adapter);

        // getValue reads the current snapshot without observing; when the LiveData has no value
        // yet it is null and the list stays empty.
        Map<String, UserLiveData> friends = friendList.getValue();
        listData = new ArrayList<UserLiveData>();

        if(friends != null) {
            for(UserLiveData u : friends.values()) {
                // Skips the entry whose ID matches the signed-in user's, so the user cannot pick
                // themself.
                if(AppData.get().getUserData().getID().equals(u.getValue().getID()))
                    continue;
                adapter.addItem(getContext(), u.getValue().getDisplayName(), u.getValue().getPhoneNumber()) ;
                listData.add(u);
            }
        }

        // 리스트뷰 아이템 클릭 이벤트 헨들러 처리

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * @param parent 이벤트가 발생한 adapter view 넘어옵니다.
             * @param view 클릭한 item view
             * @param position 클릭한 item의 adapter에서의 위치
             * @param id 클릭한 item의 id
             */
            @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                ListViewItem item = (ListViewItem) parent.getItemAtPosition(position) ;
                // This dialog closes before the send dialog opens, so only one of them is on
                // screen.
                dismiss();

                // Name and phone come from listData at the row's position, not from the clicked
                // ListViewItem.
                DialogSend customDialog = new DialogSend(mContext, listData.get(position).getValue().getDisplayName(), listData.get(position).getValue().getPhoneNumber(), payno,null);
                // Back presses and outside touches do not close the send dialog.
                customDialog.setCancelable(false);
                customDialog.show();

            }
        });

        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_cancel2= (TextView) findViewById(R.id.btn_cancel2);
        btn_cancel2.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
            case R.id.btn_cancel2: {
                dismiss();
            }
            break;
        }
    }
}
