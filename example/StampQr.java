/*
 * Reads the PDF at the first argument, makes a QR image of the third argument, stamps it on every
 * page and writes the result to the second path.
 */
import com.ellavel.PdfUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stamps a QR of the given text on every page of a PDF.
 * Usage: java -cp "target/classes:target/dependency/*" example/StampQr.java in.pdf out.pdf "some text"
 */
public class StampQr {
    public static void main(String[] args) throws Exception {
        byte[] pdf = Files.readAllBytes(Paths.get(args[0]));
        byte[] qr = PdfUtil.getQRImgFromURL(args[2]);
        Files.write(Paths.get(args[1]), PdfUtil.addQRCode(pdf, qr));
    }
}
