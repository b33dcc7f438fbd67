package com.torsazo.wear.companion.setup.qr.view;

public class QRCodeReaderView {
}
