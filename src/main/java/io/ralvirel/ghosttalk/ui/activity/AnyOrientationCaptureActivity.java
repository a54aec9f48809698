/*
 * Subclasses the barcode scanner's CaptureActivity without adding or overriding anything.
 */
package io.ralvirel.ghosttalk.ui.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
}
