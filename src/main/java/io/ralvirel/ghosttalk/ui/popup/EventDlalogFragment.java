/*
 * Shows a fixed event layout in a dialog fragment that closes only through its confirm button.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import io.ralvirel.ghosttalk.R;

public class EventDlalogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Tag string for identifying this dialog in a fragment manager.
     */
    public static final String TAG_EVENT_DIALOG = "dialog_event";
    public static EventDlalogFragment getInstance() {
        EventDlalogFragment mFragment = new EventDlalogFragment();
        return mFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.evevt_dialog_fragment, container);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        // Disables back press and outside touches, so the confirm button is the only way to close
        // it.
        this.setCancelable(false);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The confirm button is the only view given this listener, so any click here dismisses the
        // dialog.
        dismiss();
    }
}
