package com.daltafen.qr.generator;

import java.io.ByteArrayOutputStream;

import net.glxn.qrgen.QRCode;

public class GenerateQR {
	
	/***
	 * @param URL
	 * @return
	 * method to generate QR Code
	 */
	public static byte[] getQrCode(String URL){
		// No size is set here, so the library's default image dimensions apply.
		ByteArrayOutputStream out = QRCode.from(URL).stream();
		return out.toByteArray();
	}
	
	/***
	 * @param URL
	 * @param width
	 * @param height
	 * @return
	 * method to generate QR Code, Optional W & H
	 */
	public static byte[] getQrCode(String URL, int width, int height){
		// Width and height go to the library unchecked.
		ByteArrayOutputStream out = QRCode.from(URL).withSize(width,height).stream();
		return out.toByteArray();
	}
}
