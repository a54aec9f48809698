/*
 * Shows an account string and balance for one of two modes held in MainActivity.g_iSelPay, and
 * renders that string as a QR code and a Code 128 barcode. initView reads every value from the
 * hosting MainActivity, fills the views and wires the buttons; tapping either mode icon flips
 * g_iSelPay and calls initView again, so the activity field alone carries the choice between
 * rebuilds. encodeAsBitmap and guessAppropriateEncoding turn a string into the barcode bitmap.
 */
package io.ralvirel.ghosttalk.ui.scc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.database.IssueLiveData;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SccTab1Fragment extends CommonFragment implements CommonListViewAdapter.ListViewInterface {

	/**
	 * Opaque ARGB colors (alpha 0xFF) written into the barcode pixel array; clear bits become
	 * white, set bits black.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private String category = "";

	private boolean isLoading = false;

	private RecyclerView viewRecycler;
	private SwipeRefreshLayout viewRefresh;

	private CommonListViewAdapter listAdapter;

	ViewGroup mParent;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType, View.OnClickListener onClickItemListener) {
		return null;
	}


	public static SccTab1Fragment newInstance(String category) {
		SccTab1Fragment fragment = new SccTab1Fragment();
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

	@Nullable
	@Override
	public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.scc_tap1_fragment, container, false);

		return view;
	}

	/**
	 * Rebuilds the screen from the current activity values; needs initView to have run once so
	 * mParent is set.
	 */
	public void ReF() {

		initView(mParent);
	}

	@Override
	protected void initView(ViewGroup parent) {
		mParent = parent;

		View btnT;

		// Listeners are set again on each rebuild; setOnClickListener replaces the previous one,
		// so repeated initView calls do not stack handlers.
		btnT = parent.findViewById(R.id.imageView1);
		btnT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the already selected mode returns early, so only a real switch changes
				// g_iSelPay and rebuilds the screen.
				if(((MainActivity)activity).g_iSelPay==0) return;
				((MainActivity)activity).g_iSelPay=0;
				mParent.findViewById(R.id.textView101).setVisibility(View.VISIBLE);
				mParent.findViewById(R.id.textView102).setVisibility(View.GONE);
				initView(mParent);
			}
		});

		btnT = parent.findViewById(R.id.imageView2);
		btnT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(((MainActivity)activity).g_iSelPay==1) return;
				((MainActivity)activity).g_iSelPay=1;
				mParent.findViewById(R.id.textView101).setVisibility(View.GONE);
				mParent.findViewById(R.id.textView102).setVisibility(View.VISIBLE);
				initView(mParent);
			}
		});


		// Grouping pattern with no decimals; DecimalFormat rounds half-even, so "1234567.8"
		// becomes "1,234,568".
		DecimalFormat formatter = new DecimalFormat("###,###");

		String strPayno="";

		// If g_iSelPay is neither 0 nor 1, strPayno stays empty and the balance text is left as it
		// was.
		if(((MainActivity)activity).g_iSelPay==0) {
			parent.findViewById(R.id.textView101).setVisibility(View.VISIBLE);
			parent.findViewById(R.id.textView102).setVisibility(View.GONE);
			((ImageView)parent.findViewById(R.id.imageView4)).setImageResource(R.drawable.spay);
			strPayno=((MainActivity)activity).GetMySymbol(2); //Pay..
			// Double.parseDouble throws NumberFormatException on a non-numeric value, and nothing
			// here catches it, so initView stops before the barcodes are drawn.
			String balance = formatter.format(Double.parseDouble(((MainActivity)activity).GetMySymbol(7)));
			((TextView)parent.findViewById(R.id.textView5)).setText(balance+" PAY");
		}
		else if(((MainActivity)activity).g_iSelPay==1) {
			parent.findViewById(R.id.textView101).setVisibility(View.GONE);
			parent.findViewById(R.id.textView102).setVisibility(View.VISIBLE);
			((ImageView)parent.findViewById(R.id.imageView4)).setImageResource(R.drawable.smp);
			// (g_PayNo+1)%2 picks the other of the two indexes: g_PayNo 0 gives 1, and 1 gives 0.
			strPayno=((MainActivity)activity).GetMySymbol((((MainActivity)activity).g_PayNo+1)%2,2); //Point...
			String balance = formatter.format(Double.parseDouble(((MainActivity)activity).GetMySymbol((((MainActivity)activity).g_PayNo+1)%2,7)));
			((TextView)parent.findViewById(R.id.textView5)).setText(balance+" POINT");
		}

		((TextView)parent.findViewById(R.id.textView2)).setText(strPayno);

		btnT = parent.findViewById(R.id.button7);
		btnT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads textView2 at click time rather than capturing strPayno, so the value
				// passed is whatever the latest rebuild wrote.
				MainActivity.CallJavaFuntion2(((TextView)mParent.findViewById(R.id.textView2)).getText().toString());
			}
		});


		String contents = strPayno;


		// Any encode failure, such as empty contents, clears the QR view rather than leaving the
		// previous account's code in it.
		try {
			ImageView imageView = (ImageView) parent.findViewById(R.id.view);

			MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
			BitMatrix bitMatrix = multiFormatWriter.encode(contents, BarcodeFormat.QR_CODE, 400, 400);
			BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
			Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
			imageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			((ImageView) parent.findViewById(R.id.view)).setImageBitmap(null);
		}

		try {
			ImageView imageView = (ImageView) parent.findViewById(R.id.view2);
			// Goes through encodeAsBitmap, which returns null instead of throwing when the writer
			// rejects the contents, so the view is then cleared.
			Bitmap bitmap = encodeAsBitmap(contents, BarcodeFormat.CODE_128, 600, 300);
			imageView.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		btnT = parent.findViewById(R.id.imageButton);
		btnT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.CallJavaFuntion();
			}
		});
	}

	/**
	 * Encodes contents into a format-specific matrix and copies it pixel by pixel into an
	 * ARGB_8888 bitmap; null contents or an IllegalArgumentException from the writer yield null,
	 * while WriterException goes to the caller.
	 */
	private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
		String contentsToEncode = contents;
		if (contentsToEncode == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		// Only contents with a character above 0xFF get a CHARACTER_SET hint of UTF-8; otherwise
		// hints stays null and the writer uses its default.
		String encoding = guessAppropriateEncoding(contentsToEncode);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
			} catch (IllegalArgumentException iae) {
			return null;
			}
			// Sizes come from the returned matrix rather than the requested width and height, so
			// the pixel array always matches it.
			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				// Row-major layout: pixel (x, y) is stored at y * width + x, so in a 600-wide
				// matrix (5, 2) lands at index 1205, matching the stride passed to setPixels.
				int offset = y * width;
				for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
				}
			}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Scans for any char above 0xFF; for "ABC" it returns null, and one character such as U+AC00
	 * makes it return UTF-8.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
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
		return true;
	}

	@Override
	protected void refreshData() {
		loadData(true);
	}

	private void refreshList() {
		viewRefresh.setRefreshing(false);
		listAdapter.notifyDataSetChanged();
	}

		/**
		 * Builds rows front to back: with two items the result is empty, empty, empty, issue,
		 * issue; with null input only the two leading empty rows remain.
		 */
		private void setListData(final List<IssueLiveData> listLiveData) {
		DebugLog.d("setListData : " + listLiveData);

		List<ListData> listData = new ArrayList<ListData>();
		if(listLiveData != null) {
			listData.add(0, new ListData("empty", null, CommonListViewAdapter.TYPE_EMPTY));
			for(IssueLiveData data : listLiveData) {
				listData.add(new ListData("issue", data, CommonListViewAdapter.TYPE_LIST));
			}
		}

		listData.add(0, new ListData("empty", null, CommonListViewAdapter.TYPE_EMPTY));
		listData.add(0, new ListData("empty", null, CommonListViewAdapter.TYPE_EMPTY));

		if(listAdapter == null) return;
		listAdapter.setListData(listData);
		viewRecycler.getAdapter().notifyDataSetChanged();
	}
}
