package com.test.moveicons.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.Toast;

/**
 * A translucent activity that asks for screen-capture consent and finishes on the answer. A grant
 * is kept in resultCode and resultData for the capture.
 */
public class CapturePermissionActivity extends Activity {
    static final String EXTRA_CAPTURE = "capture";
    private static final int REQUEST_CAPTURE = 1;

    public static int resultCode;
    public static Intent resultData;
    /** Whether the last grant was asked for in order to capture at once. */
    public static boolean captureRequested;

    public static void request(Context context, boolean capture) {
        context.startActivity(new Intent(context, CapturePermissionActivity.class)
                .putExtra(EXTRA_CAPTURE, capture).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int code, Intent data) {
        super.onActivityResult(requestCode, code, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (code == RESULT_OK && data != null) {
            resultCode = code;
            resultData = data;
            captureRequested = getIntent().getBooleanExtra(EXTRA_CAPTURE, false);
        } else {
            Toast.makeText(this, "未获得截屏权限", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
