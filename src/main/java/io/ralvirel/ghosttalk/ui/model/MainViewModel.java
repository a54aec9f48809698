/*
 * Holds a main-init flag that starts false and a start Intent that starts null.
 */
package io.ralvirel.ghosttalk.ui.model;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

public class MainViewModel extends ViewModel
{
    public boolean isInitMain = false;
    public Intent startIntent = null;
}
