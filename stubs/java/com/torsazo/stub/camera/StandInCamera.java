package com.torsazo.stub.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * STAND-IN for the camera's sensor (a device, not had here): the preview frame the camera would
 * hand over while it looks at a QR code showing the given text. The code is drawn with ZXing's
 * encoder, black on white, centred in a width x height NV21 frame (luminance plane, then the
 * interleaved chroma plane at neutral grey), as Camera.PreviewCallback receives frames. An empty
 * text is a frame with no code in it. The code has ZXing's mask pattern, or, where a reader
 * can't read that one, the first mask pattern that it reads.
 */
public final class StandInCamera {
    private StandInCamera() {
    }

    public static byte[] previewFrame(String text, int width, int height) {
        byte[] frame = frame(text, width, height, null);
        // a code whose data happens to hold a finder pattern's look is misread: the watch's screen
        // shows it with the first other mask pattern that a reader reads back
        for (int mask = 0; mask < 8 && !text.isEmpty() && !readsBack(frame, text, width, height); mask++) {
            frame = frame(text, width, height, mask);
        }
        return frame;
    }

    /** The frame of the code of text, with ZXing's own mask pattern when mask is null. */
    private static byte[] frame(String text, int width, int height, Integer mask) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xF0);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (text.isEmpty()) {
            return frame;
        }
        int side = Math.min(width, height) * 3 / 4;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (mask != null) {
            hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
        }
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints);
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

    private static boolean readsBack(byte[] frame, String text, int width, int height) {
        try {
            return text.equals(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)))).getText());
        } catch (ReaderException e) {
            return false;
        }
    }
}
