// Stand-in for QRCodeReaderView of the camera QR reader library (dlazaro66 qrcodereaderview),
// which is not available here: a plain view that keeps its settings and never opens the camera;
// a test hands it the text of a code in front of the camera with read().
package com.fenbefen.wallet.helper.qrcode;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public class QRCodeReaderView extends View {

    /** Called with the decoded text and the points where the code was found in the preview. */
    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener onQRCodeReadListener;
    private Map<DecodeHintType, Object> decodeHints;
    private long autofocusInterval;
    private boolean cameraStarted;

    public QRCodeReaderView(Context context) {
        super(context);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        onQRCodeReadListener = listener;
    }

    public void setDecodeHints(Map<DecodeHintType, Object> hints) {
        decodeHints = hints;
    }

    public void setAutofocusInterval(long autofocusIntervalInMs) {
        autofocusInterval = autofocusIntervalInMs;
    }

    /** There is no camera here: nothing is opened. */
    public void initCamera() {
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** The camera sees a code with this text: the listener gets it while the camera runs. */
    public void read(String text) {
        if (cameraStarted && onQRCodeReadListener != null) onQRCodeReadListener.onQRCodeRead(text, new PointF[0]);
    }
}
