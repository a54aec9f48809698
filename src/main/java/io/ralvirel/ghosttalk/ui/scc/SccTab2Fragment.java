/*
 * Lists every coin the hosting MainActivity reports, one row per index from 0 to GetMyCoin()-1,
 * and shows the sum of their converted values. initView builds a fresh SccItemViewAdater, fills it
 * from GetMySymbol fields 0, 7 and 8, attaches it to the ListView and writes the formatted total;
 * ReF repeats that on the stored parent.
 */
package io.ralvirel.ghosttalk.ui.scc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.database.IssueLiveData;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;

import java.text.DecimalFormat;
import java.util.List;

public class SccTab2Fragment extends CommonFragment  implements CommonListViewAdapter.ListViewInterface {

	private String category = "";

	private boolean isLoading = false;

    private RecyclerView viewRecycler;
	private SwipeRefreshLayout viewRefresh;

	private CommonListViewAdapter listAdapter;

	SccItemViewAdater adapter;
	ListView listview;

	ViewGroup mParent;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType, View.OnClickListener onClickItemListener) {
        return null;
    }


	public static SccTab2Fragment newInstance(String category) {
	    SccTab2Fragment fragment = new SccTab2Fragment();
		Bundle bundle = new Bundle();
		bundle.putString("category", category);
		fragment.setArguments(bundle);
		return fragment;
	}

    private View.OnClickListener onClickItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};


	private double total=0.0f;
	@Nullable
	@Override
	public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.scc_tap2_fragment, container, false);

		return view;
	}

	/**
	 * Needs initView to have run once so mParent is set.
	 */
	public void ReF() {
		initView(mParent);
	}

	@Override
	protected void initView(ViewGroup parent) {
		mParent = parent;

		// A new adapter on each call replaces the old one, so a rebuild through ReF shows each
		// coin once instead of appending rows.
		adapter = new SccItemViewAdater();
		listview = (ListView) parent.findViewById(R.id.listview1);
		listview.setAdapter(adapter);

		int coincnt = ((MainActivity)activity).GetMyCoin();

		DecimalFormat formatter = new DecimalFormat("###,###");

		// Reset before summing so that repeated initView calls do not carry the previous total
		// over.
		total=0.0f;
		for(int i=0;i<coincnt;i++) {

			String str = ((MainActivity)activity).GetMySymbol(i,7);

			//보유량 str
			String amount = formatter.format(Double.parseDouble(str));

			// Field 8 is summed unrounded and only formatted afterwards, so 1200.4 and 300.3 give
			// a total shown as 1,501, while the rows show 1,200 and 300.
			double x = Double.parseDouble(((MainActivity)activity).GetMySymbol(i, 8));
			total+=x;
			str = formatter.format(x);

			// Field 0 serves as the row title, and SccItemViewAdater lowercases it to look up a
			// drawable of that name; a row with field 7 value 2500.7 and field 8 value 1200.4
			// reads "2,501 <field 0>" and "= 1,200 KRW".
			adapter.addItem(getContext(), ((MainActivity)activity).GetMySymbol(i,0), amount+" "+((MainActivity)activity).GetMySymbol(i, 0), "= "+ str+" KRW", i);
		}
        String str = formatter.format(total);

		((TextView)parent.findViewById(R.id.textView6)).setText(str);


		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				SccItemView dto = (SccItemView) parent.getItemAtPosition(position);
			}
		});

	}

	@Override
	protected void initFragment() {
		super.initFragment();

		if(!commonData.isInit) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public String getCategory() {
		return category;
	}

	private boolean loadData(boolean isReset) {
		setListData(null);
		refreshList();
		isLoading = false;
		return true;
	}

	@Override
	protected void refreshData() {
		loadData(true);
	}

	private void refreshList() {
	}

	private void setListData(final List<IssueLiveData> listLiveData) {
	}
}
