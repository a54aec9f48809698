/*
 * Shows the user's name, circle-cropped picture and coin balance, and lists purchasable products
 * from the billing layer. refreshData initializes BillingManager with a listener, and
 * onPurchasesInfo turns each PurchaseData into a tappable row showing price, coin amount and bonus
 * badge. Tapping a row opens a summary alert, and confirming it starts a purchase through
 * BillingManager. The listener then rewrites the shared coin balance and the label, and shows a
 * success or failure alert. setInfo and makePurchaseList write to tvPoint and viewList, which
 * initView assigns, and onDestroy releases BillingManager.
 */
package io.ralvirel.ghosttalk.ui.payment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.billing.BillingManager;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.PurchaseData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;

import java.text.DecimalFormat;
import java.util.List;

public class PaymentFragment extends CommonFragment
{
	/**
	 * Kept as a field so setInfo can rewrite the balance when onUpdateCoin reports a new value.
	 */
	private TextView tvPoint;
	private ViewGroup viewList;
	
	public static PaymentFragment newInstance()
	{
		return new PaymentFragment();
	}
	
	@Override
	public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.payment_fragment, container, false);
	}
	
	@Override
	public void onDestroy()
	{
		// Releases the billing session that refreshData opens with initialize, before the base
		// class tears down.
		BillingManager.release();
		super.onDestroy();
	}
	
	@Override
	protected void initView(ViewGroup viewGroup)
	{
		UserData userData = AppData.get().getUserData();
		
		ImageView imgProfile = viewGroup.findViewById(R.id.img_profile);
		TextView tvName = viewGroup.findViewById(R.id.tv_name);
		
		tvPoint = viewGroup.findViewById(R.id.tv_point);
		
		tvName.setText(userData.getDisplayName());
		// The balance goes through StringUtil.moneyFormat, while product rows use their own
		// DecimalFormat pattern.
		tvPoint.setText(StringUtil.moneyFormat(userData.meta.coin));

        Glide.with(getContext())
                .load(userData.getPictureURL())
                .apply(RequestOptions.circleCropTransform())
                .into(imgProfile);
		
		tvName.setText(userData.getDisplayName());
		
		viewList = viewGroup.findViewById(R.id.view_list);
		
		viewGroup.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close(false);
			}
		});
	}
	
	@Override
	protected void refreshData()
	{
		// The progress dialog stays up until onPurchasesInfo has built the rows, or until
		// onComplete runs after a purchase.
		showProgressDialog();
		
		BillingManager.get().initialize(activity, new BillingManager.BillingUpdatesListener()
		{
			@Override
			public void onBillingClientSetupFinished()
			{
			
			}
			
			@Override
			public void onPurchasesInfo(List<PurchaseData> list)
			{
				makePurchaseList(list);
				dismissProgressDialog();
			}
			
			@Override
			public void onCompletePurchase(String message)
			{
				// "success" reopens the progress dialog, which onComplete dismisses. "error" shows
				// the failure alert, and any other message does nothing.
				if ("success".equals(message))
				{
					showProgressDialog();
				}
				else if ("error".equals(message))
				{
					// new Handler() binds to the calling thread's Looper, so the alert runs after
					// the current callback returns.
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							String messageString = "<b>" + getString(R.string.purchase_failed) + "</b>";
							showAlert(null, Html.fromHtml(messageString), null, getString(R.string.ok), new CommonAlert.AlertListener()
							{
								@Override
								public boolean onClick(int which)
								{
									return true;
								}
							});
						}
					});
				}
			}
			
			@Override
			public void onUpdateCoin(long coin)
			{
				// The shared user data is updated first, so setInfo reads the new balance when the
				// posted runnable runs.
				AppData.get().getUserData().meta.coin = coin;
				
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						setInfo();
					}
				});
			}
			
			@Override
			public void onComplete(String result)
			{
				dismissProgressDialog();
				
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// "success".equals also handles a null result, and any result other than
						// "success" shows the failure alert.
						if ("success".equals(result))
						{
							String message = "<b>" + getString(R.string.purchase_completed) + "</b>";
							
							showAlert(null, Html.fromHtml(message), null, getString(R.string.ok), new CommonAlert.AlertListener()
							{
								@Override
								public boolean onClick(int which)
								{
									return true;
								}
							});
						}
						else
						{
							String message = "<b>" + getString(R.string.purchase_failed) + "</b>";
							
							showAlert(null, Html.fromHtml(message), null, getString(R.string.ok), new CommonAlert.AlertListener()
							{
								@Override
								public boolean onClick(int which)
								{
									return true;
								}
							});
						}
					}
				});
			}
		});
	}
	
	private void setInfo()
	{
		tvPoint.setText(StringUtil.moneyFormat(AppData.get().getUserData().meta.coin));
	}
	
	private void makePurchaseList(List<PurchaseData> list)
	{
		// Clears old rows so repeated onPurchasesInfo calls don't stack duplicates. An empty list
		// leaves the area blank.
		viewList.removeAllViews();
		
		for (PurchaseData purchaseData : list)
		{
			makeProductList(viewList, purchaseData);
		}
	}
	
	private void makeProductList(ViewGroup viewList, final PurchaseData purchaseData)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		// Inflated without a parent, so layout params are set by hand: full width, height wrapping
		// the content.
		RelativeLayout viewItem = (RelativeLayout) layoutInflater.inflate(R.layout.payment_list_item, null);
		viewItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		viewList.addView(viewItem);
		
		final String price = purchaseData.skuDetails.getPrice();
		// Groups thousands with commas. For example, coin 12000 gives "12,000" and coin 0 gives
		// "0".
		final String pointStr = new DecimalFormat("###,###,##0").format(purchaseData.coin);
		
		((TextView) viewItem.findViewById(R.id.tv_price)).setText(price);
		((TextView) viewItem.findViewById(R.id.tv_point)).setText(pointStr);
		
		ImageView imgRate = viewItem.findViewById(R.id.img_rate);
		// Any positive bonus is shown first, but only 10, 20, 25 and 30 have images. A bonus of 15
		// is made visible here, then hidden in the final else.
		imgRate.setVisibility(purchaseData.bonus > 0 ? View.VISIBLE : View.GONE);
		
		if (purchaseData.bonus == 10)
		{
			imgRate.setImageResource(R.drawable.img_percent_10);
		}
		else if (purchaseData.bonus == 20)
		{
			imgRate.setImageResource(R.drawable.img_percent_20);
		}
		else if (purchaseData.bonus == 25)
		{
			imgRate.setImageResource(R.drawable.img_percent_25);
		}
		else if (purchaseData.bonus == 30)
		{
			imgRate.setImageResource(R.drawable.img_percent_30);
		}
		else
		{
			imgRate.setVisibility(View.GONE);
		}
		
		viewItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The summary repeats the row's formatted coin count and the SKU price, rendered
				// as HTML.
				String msg = "Smart point : " + pointStr + "<br/><br/>" + "<b>Total : " + purchaseData.skuDetails.getPrice() + "</b>";
				showAlert("Summary", Html.fromHtml(msg), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener()
				{
					@Override
					public boolean onClick(int which)
					{
						// 1 is the confirm button
						if (which == 1)
						{
							purchase(purchaseData);
						}
						
						return true;
					}
				});
			}
		});
	}
	
	private void purchase(PurchaseData purchaseData)
	{
		// Passes the SKU's own type along with its details.
		BillingManager.get().purchase(purchaseData.skuDetails, purchaseData.skuDetails.getType());
	}
}
