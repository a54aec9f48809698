/*
 * Shows the receiving address for one payment entry as text and as a 500 by 500 QR code, then
 * closes on either button. The address comes from MainActivity, so the dialog must be built with
 * that activity as its context.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

public class DialogRecv extends Dialog implements View.OnClickListener {
    private TextView TTName,btn_ok,btn_ok3;
    private int payno;
    private Context mContext;
    public DialogRecv(@NonNull Context context, int payN ) {
        super(context);
        mContext = context;
        payno = payN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recv);
        // The cast fails unless mContext is a MainActivity; payno picks the entry and is passed on
        // with the value 2.
        String address = ((MainActivity) mContext).GetMySymbol(payno,2);
        btn_ok =  findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_ok3 =  findViewById(R.id.btn_ok3);
        btn_ok3.setOnClickListener(this);
        TTName  = findViewById(R.id.textView17);
        TTName.setText(address);
        ImageView imageView = findViewById(R.id.imageView3);
        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            // If encoding throws, the exception is swallowed and the image stays empty while the
            // address text is still shown.
            BitMatrix matrix = writer.encode(address, BarcodeFormat.QR_CODE, 500, 500);
            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bitmap = encoder.createBitmap(matrix);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons only dismiss; nothing is returned to the caller.
        switch (view.getId()) {
            case R.id.btn_ok:
            case R.id.btn_ok3:{
                dismiss();
                break;
            }
        }

    }
}
