package com.norvivio.cleanser.easy;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.norvivio.cleanser.R;

/**
 * Scans the cleaner's QR code: the camera preview shows in the layout's SurfaceView, each preview
 * frame (NV21, its Y plane first) is decoded with ZXing, and the first text found goes to
 * OnFinsh.onFinish once.
 */
public class ZxingFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnFinsh {
        void onFinish(String result);
    }

    private OnFinsh onFinsh;
    private Camera camera;
    private boolean finished = false;

    public void setOnFinsh(OnFinsh onFinsh) {
        this.onFinsh = onFinsh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_easy_zxing, container, false);
        SurfaceView preview = (SurfaceView) view.findViewById(R.id.zxing_preview);
        preview.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("my", "camera: " + e.toString());
            releaseCamera();
            Toast.makeText(getActivity(), "无法打开摄像头，请输入编号", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        onFrame(data, size.width, size.height);
    }

    /**
     * Decodes one preview frame; the first text found stops the camera and goes to onFinish.
     * Returns the text, or null when the frame holds no QR code.
     */
    public String onFrame(byte[] data, int width, int height) {
        if (finished) {
            return null;
        }
        String text = decode(data, width, height);
        if (text != null) {
            finished = true;
            Log.d("my", "扫描结果：" + text);
            releaseCamera();
            if (onFinsh != null) {
                onFinsh.onFinish(text);
            }
        }
        return text;
    }

    /** The QR code's text in a luminance-first (YUV) frame, or null. */
    public static String decode(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }
}
