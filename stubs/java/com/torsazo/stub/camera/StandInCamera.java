package com.torsazo.stub.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/**
 * STAND-IN for the camera's sensor (a device, not had here): the preview frame the camera would
 * hand over while it looks at a QR code showing the given text. The code is drawn with ZXing's
 * encoder, black on white, centred in a width x height NV21 frame (luminance plane, then the
 * interleaved chroma plane at neutral grey), as Camera.PreviewCallback receives frames. An empty
 * text is a frame with no code in it.
 */
public final class StandInCamera {
    private StandInCamera() {
    }

    public static byte[] previewFrame(String text, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xF0);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (text.isEmpty()) {
            return frame;
        }
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException("no QR code for " + text, e);
        }
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 16;
                }
            }
        }
        return frame;
    }
}
