/*
 * WebChromeClient that ties WebView events to MainActivity state. New-window requests get a fresh
 * WebView handed back through the transport message. Progress callbacks either mark the page ready
 * or arm a one-shot 3-second fallback. File chooser requests build a system chooser with an
 * optional camera capture, keeping the pending callback and camera Uri in the activity fields
 * fileChooserCallback and pendingCameraUri, which this class sets and clears.
 */
package app.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.mad.app.MainActivity;
import com.mad.app.R;

import java.io.File;

import kotlin.text.StringsKt;

public final class FileChooserChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        view.getClass();
        resultMsg.getClass();
        // The popup is not added to any layout here; it is only returned through the
        // WebViewTransport, and sendToTarget delivers it to the WebView that asked for the window.
        WebView popup = new WebView(view.getContext());
        popup.setWebViewClient(new PopupWebViewClient(this.activity, popup));
        Object transport = resultMsg.obj;
        transport.getClass();
        ((WebView.WebViewTransport) transport).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress is ignored until the activity has started its WebView.
        if (this.activity.webViewStarted) {
            if (newProgress >= 100) {
                this.activity.onPageReady("onProgressChanged");
            } else if (15 <= newProgress && newProgress < 100 && !this.activity.failoverPending) {
                this.activity.failoverPending = true;
                this.activity.mainHandler.postDelayed(() -> { if (!this.activity.isFinishing() && !this.activity.pageReady) this.activity.onPageReady("progress"); }, 3000);
            }
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        // Only one chooser can be pending, so an earlier callback is answered with null before the
        // new one replaces it.
        ValueCallback previous = mainActivity.fileChooserCallback;
        if (previous != null) {
            previous.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        mainActivity.pendingCameraUri = null;
        // Without params, or when they produce no intent, any openable file of any type is
        // requested.
        Intent chooserIntent = fileChooserParams != null ? fileChooserParams.createIntent() : null;
        if (chooserIntent == null) {
            chooserIntent = new Intent("android.intent.action.GET_CONTENT");
            chooserIntent.setType("*/*");
            chooserIntent.addCategory("android.intent.category.OPENABLE");
        }
        Intent cameraIntent = null;
        // Camera capture is offered unless the accepted types exclude images
        boolean allowsCapture = true;
        if (fileChooserParams != null) {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null && acceptTypes.length != 0) {
                allowsCapture = false;
                int i = 0;
                int length = acceptTypes.length;
                while (i < length) {
                    String acceptType = acceptTypes[i];
                    acceptType.getClass();
                    if (StringsKt.isBlank(acceptType) || acceptType.equals("*/*") || StringsKt.startsWith(acceptType, "image/", false)) {
                        allowsCapture = true;
                        break;
                    }
                    i++;
                }
            }
        }
        if (allowsCapture) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // Capture is offered only when some app can handle the capture intent.
            if (intent.resolveActivity(this.activity.getPackageManager()) != null) {
                try {
                    File dir = new File(this.activity.getExternalFilesDir((String) null), "uploads");
                    dir.mkdirs();
                    File file = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
                    // The file is only named here; the camera app writes it through this content
                    // Uri, which gets the write grant below. If no FileProvider matches the
                    // authority, getUriForFile throws and the catch drops capture.
                    mainActivity.pendingCameraUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".updateprovider", file);
                    intent.putExtra("output", this.activity.pendingCameraUri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cameraIntent = intent;
                } catch (Exception e) {
                    Log.w("MainActivity", "Camera capture unavailable", e);
                    this.activity.pendingCameraUri = null;
                }
            }
        }
        Intent chooser = new Intent("android.intent.action.CHOOSER");
        chooser.putExtra("android.intent.extra.INTENT", chooserIntent);
        chooser.putExtra("android.intent.extra.TITLE", this.activity.getString(R.string.file_chooser_title));
        if (cameraIntent != null) {
            // The camera intent appears as an extra choice beside the picker in the chooser.
            chooser.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) new Intent[]{cameraIntent});
        }
        try {
            this.activity.filePickerLauncher.launch(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            // On failure the callback is cleared and answered with null, and false tells WebView
            // that no chooser is showing.
            Log.w("MainActivity", "No activity to handle file chooser", e);
            this.activity.fileChooserCallback = null;
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
            }
            return false;
        }
    }
}
