package com.daltafen.qr.generator;

import net.glxn.qrgen.QRCode;

public class GenerateQR {
	
	/***
	 * @param URL
	 * @return
	 * method to generate QR Code
	 */
	public static byte[] getQrCode(String URL){
		// No size is set here, so the library's default image dimensions apply.
		return QRCode.from(URL).stream().toByteArray();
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
		return QRCode.from(URL).withSize(width,height).stream().toByteArray();
	}
}
