/*
 * Collects a six-digit PIN through six one-character boxes and hands the joined digits to a
 * listener. Each box gets its own key listener and text watcher, and each fixes its box index when
 * it is built. Typing a digit moves focus forward, while deleting in an empty box clears the box
 * before it. The sixth digit builds the PIN. In confirm mode it is compared against the PIN given
 * to the constructor: a mismatch shows an alert that resets every box, and a match (or any PIN
 * outside confirm mode) reaches the listener and closes the dialog.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.ralvirel.ghosttalk.R;

public class DialogPin extends Dialog implements View.OnClickListener {
    /**
     * The six digit boxes, indexed in the same order as editTextIds, so box i+1 is always the next
     * one to receive focus.
     */
    private EditText [] mEdit = new  EditText[6];
    private TextView  btn_ok6;
    private Context mContext;
    private boolean mSend = false;
    /**
     * PIN the new entry must equal; an empty string means a first entry, and any other value puts
     * the dialog into confirm mode.
     */
    private String mConOK = "";
    /**
     * Must hold a non-null listener by the time the sixth digit arrives, because onTextEnd is
     * called on it without a check.
     */
    OnTextEndListener mTEL ;
    /**
     * Loop index read by each listener's boxNo initializer at construction, so every listener
     * keeps the value from its own iteration.
     */
    int mNo = 0;
    int mNowNo = 0;
    int mBack  = -1;
    /**
     * The order of these ids defines the digit order of the resulting PIN.
     */
    int[] editTextIds = {
            R.id.editText,R.id.editText3,
            R.id.editText4,R.id.editText5,
            R.id.editText6,R.id.editText7
    };
    public interface OnTextEndListener {
        void onTextEnd(String TXT);
    }
    public DialogPin(@NonNull Context context ) {
        super(context);
        mContext = context;
        mConOK ="";
    }
    /**
     * A non-empty conOK makes the dialog ask for the PIN again and compare the two.
     */
    public DialogPin(@NonNull Context context, String conOK ) {
        super(context);
        mContext = context;
        mConOK = conOK;
     }

    public  void setOnTextEndListener(@Nullable OnTextEndListener TEL){
        mTEL = TEL;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pin);
        btn_ok6 = findViewById(R.id.btn_ok6);
        btn_ok6.setOnClickListener(this);
        mNowNo = 0;
        // In confirm mode the prompt text is replaced so the user knows a second entry is
        // expected.
        if(mConOK.length()>0){
            TextView tv = (TextView) findViewById(R.id.textView15);
            tv.setText("PIN번호확인 다시 입력해주세요");
        }
        for(int i=0;i<6;i++) {
            mNo = i;
            mEdit[mNo] = (EditText) findViewById(editTextIds[mNo]);
            mEdit[mNo].setOnKeyListener(new View.OnKeyListener() {
                int boxNo = mNo;

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Delete in an empty box clears the previous box, or box 0 itself when on
                    // the first box; a box holding a digit loses only that digit. The release is
                    // skipped, as it reaches the box that has the focus by then. Returning false
                    // lets the edit text still handle the key.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && mEdit[boxNo].length() == 0) {
                        if (boxNo > 0) {
                            mEdit[boxNo - 1].setText("");
                        } else {
                            mEdit[boxNo].setText("");
                        }
                    }
                    return false;
                }

            });
            mEdit[mNo].addTextChangedListener(new TextWatcher() {
                int boxNo = mNo;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // keep only the newly typed digit in each box
                    if (s.length() > 1) {
                        // start is where the new character went in; e.g. box holds "3", user types
                        // 7 after it, s is "37", start is 1, so the box becomes "7". The setText
                        // call re-enters this watcher with one character, which passes untouched.
                        String sa = s.charAt(start) + "";
                        mEdit[boxNo].setText(sa);

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        // Boxes 0 to 4 only pass focus on; e.g. a digit in box 2 focuses box 3 and
                        // sets mNowNo to 3.
                        if (boxNo < 5) {
                            mEdit[boxNo + 1].requestFocus();

                            if (s.length() > 0) {
                                mNowNo = boxNo + 1;
                            }
                        } else {
                            // The digits are joined in box order, so TXT is only complete once all
                            // six boxes hold one character.
                            String TXT = mEdit[0].getText().toString() +
                                    mEdit[1].getText().toString() +
                                    mEdit[2].getText().toString() +
                                    mEdit[3].getText().toString() +
                                    mEdit[4].getText().toString() +
                                    mEdit[5].getText().toString();
                            // A box still empty, e.g. after a tap on the last box, leaves the PIN
                            // short, so it waits for that box. A digit typed over the last one
                            // comes here twice, as typed and as cut to one digit by onTextChanged;
                            // only the one-digit pass counts.
                            if (TXT.length() < 6 || s.length() > 1) return;
                            // Confirm mode with a differing PIN: the listener is not called and
                            // the dialog stays open.
                            if(mConOK.length()>0 && !TXT.equals(mConOK)){
                                try {
                                    AlertDialog.Builder msgBuilder = new AlertDialog.Builder(mContext);
                                    msgBuilder.setTitle("error");
                                    // Clearing each box fires afterTextChanged with empty text,
                                    // which pulls focus to that box, so the final requestFocus on
                                    // box 0 is what leaves the cursor at the start.
                                    msgBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mEdit[0].setText("");
                                            mEdit[1].setText("");
                                            mEdit[2].setText("");
                                            mEdit[3].setText("");
                                            mEdit[4].setText("");
                                            mEdit[5].setText("");
                                            mEdit[0].requestFocus();
                                        }
                                    });
                                    msgBuilder.setMessage("PIN번호가 일치하지 않습니다.");
                                    msgBuilder.show();

                                } catch (Exception e) {
                                }
                            }else {
                                // The listener gets the PIN before the keyboard is hidden and the
                                // dialog dismissed; hiding needs a focused view for its window
                                // token.
                                mTEL.onTextEnd(TXT);
                                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                dismiss();
                            }
                        }
                    } else {
                        // An emptied box takes focus, so the onKey handler clearing the previous
                        // box moves the cursor back one box.
                        mEdit[boxNo].requestFocus();

                    }
                }
            });
        }
        // Focus box 0 and force the soft keyboard open so digits can be typed as soon as the
        // dialog appears.
        mEdit[0].requestFocus();
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        // Both buttons close the dialog after hiding the keyboard, without calling the listener.
        switch (view.getId()) {
            case R.id.btn_ok6:
            case R.id.btn_cancel:{
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                dismiss();
                break;
            }
        }

    }
}
