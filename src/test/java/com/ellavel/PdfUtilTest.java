/*
 * Tests PdfUtil in two ways. QR PNGs are decoded back with ZXing to check their pixel size and
 * text. Small PDFs are built in memory, stamped, then reopened, and each page's content stream is
 * searched for the exact image placement matrix and a count of Do operators. Watermark tests also
 * check a 0.1 opacity in each page's graphics state, and failure tests match WatermarkException
 * messages exactly.
 */
package com.ellavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltafen.qr.generator.GenerateQR;
import com.ellavel.pdfwatermark.exception.WatermarkException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PdfUtilTest {

    private static final String URL = "https://example.org/doc?id=7";

    @Test
    public void qrOfTextAtDefaultSize() throws Exception {
        assertQr(GenerateQR.getQrCode("hello"), "hello", 125, 125);
        assertQr(PdfUtil.getQRImgFromURL(URL), URL, 125, 125);
        // Each line is followed by a newline, the last one included, so the array of "a" and "b"
        // must decode as "a\nb\n".
        assertQr(PdfUtil.getQRImgFromString(new String[]{"a", "b"}), "a\nb\n", 125, 125);
    }

    @Test
    public void qrAtChosenSize() throws Exception {
        assertQr(PdfUtil.getQRImageFromURLWH(URL, 260, 260), URL, 260, 260);
    }

    @Test
    public void smallQrOfParams() throws Exception {
        ArrayList<Param> params = new ArrayList<>(Arrays.asList(new Param("Id", "42"), new Param("Name", "Ann")));
        // Each param is written as its name directly followed by its value and a newline, with no
        // separator, and this variant gives a 100 by 100 image.
        assertQr(PdfUtil.getQRImgFromParamSmallSize(params), "Id42\nNameAnn\n", 100, 100);
    }

    @Test
    public void qrRescaledFromDefaultSize() throws Exception {
        // The default-size QR must come back at the requested 250 by 250 and still decode.
        assertQr(PdfUtil.getQRImgFromStringWH1(new String[]{"a", "b"}, 250, 250), "a\nb\n", 250, 250);
    }

    @Test
    public void stampsQrOnEveryPage() throws Exception {
        byte[] pdf = pdf(3);
        byte[] qr = PdfUtil.getQRImgFromURL(URL);
        // In the matrix "a 0 0 d e f cm" the image is drawn a wide and d high with its lower left
        // corner at (e, f), so with no size given the QR keeps its 125 pixel size at the origin.
        assertEveryPageDraws(PdfUtil.addQRCode(pdf, qr), 3, "125 0 0 125 0 0 cm");
        assertEveryPageDraws(PdfUtil.addQRCodeBySizeAndPos(pdf, qr), 3, "125 0 0 125 0 0 cm");
        // Two extra ints only move the QR, here to (50, 60). The four-int overload below takes
        // width, height, x and y in that order, giving 80 by 90 at (10, 20).
        assertEveryPageDraws(PdfUtil.addQRCode(pdf, qr, 50, 60), 3, "125 0 0 125 50 60 cm");
        assertEveryPageDraws(PdfUtil.addQRCode(pdf, qr, 80, 90, 10, 20), 3, "80 0 0 90 10 20 cm");
    }

    @Test
    public void stampsQrAndLabelOnEveryPage() throws Exception {
        byte[] pdf = pdf(2);
        byte[] qr = PdfUtil.getQRImgFromURL(URL);
        // The arguments trace as QR x and y (10, 10), label x and y (200, 15), QR size 80 by 80,
        // then label size 150 by 50, which the two expected matrices confirm.
        byte[] out = PdfUtil.addQRCodeWithLabel(pdf, qr, 10, 10, 200, 15, 80, 80, 150, 50);
        assertEveryPageDraws(out, 2, "80 0 0 80 10 10 cm", "150 0 0 50 200 15 cm");
        out = PdfUtil.addQRCodeWithLabelCustomImg(pdf, qr, 10, 10, 200, 15, 80, 80, 150, 50, "/wm.png");
        assertEveryPageDraws(out, 2, "80 0 0 80 10 10 cm", "150 0 0 50 200 15 cm");
        // Only the label is drawn here, so each page must hold exactly one Do.
        out = PdfUtil.addLabelCustomImg(pdf, 10, 10, 200, 15, 80, 80, 150, 50, "CheckCerQr.png");
        assertEveryPageDraws(out, 2, "150 0 0 50 200 15 cm");

        // A large label served from a jar comes in several reads and must be read whole.
        File jar = File.createTempFile("label", ".jar");
        jar.deleteOnExit();
        // Random pixels barely compress, which keeps the PNG large, and the fixed seed makes the
        // same image on every run.
        BufferedImage noise = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        try (JarOutputStream entries = new JarOutputStream(new FileOutputStream(jar))) {
            entries.putNextEntry(new ZipEntry("big.png"));
            ImageIO.write(noise, "png", entries);
        }
        // The loader sees only the temp jar, the location PdfUtil came from and the PDF library's
        // location, with the platform loader as parent. A fresh copy of PdfUtil therefore finds
        // /big.png inside the jar.
        java.net.URL[] classpath = {jar.toURI().toURL(), PdfUtil.class.getProtectionDomain().getCodeSource().getLocation(),
                Image.class.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader loader = new URLClassLoader(classpath, ClassLoader.getPlatformClassLoader())) {
            // PdfUtil from the new loader is a different class from the one compiled against, so
            // it is called by reflection, and the first public method with this name is used.
            Method stamp = Arrays.stream(loader.loadClass(PdfUtil.class.getName()).getMethods())
                    .filter(m -> m.getName().equals("addLabelCustomImg")).findFirst().get();
            // Method.invoke unboxes the boxed int arguments to match the method's int parameters.
            out = (byte[]) stamp.invoke(null, pdf, 10, 10, 200, 15, 80, 80, 150, 50, "/big.png");
        }
        assertEveryPageDraws(out, 2, "150 0 0 50 200 15 cm");
    }

    @Test
    public void watermarksEveryPageFaintly() throws Exception {
        byte[] pdf = pdf(2);
        byte[] wm = PdfUtil.getQRImgFromURL(URL);
        File file = File.createTempFile("watermark", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), wm);
        // The path, stream and byte array forms must all draw the watermark at its 125 size at
        // (30, 150), and the last overload moves it to (5, 7).
        assertFaint(PdfUtil.addwatermark(pdf, file.getPath()), "125 0 0 125 30 150 cm");
        assertFaint(PdfUtil.addwatermark(pdf, new ByteArrayInputStream(wm)), "125 0 0 125 30 150 cm");
        assertFaint(PdfUtil.addwatermark(pdf, wm), "125 0 0 125 30 150 cm");
        assertFaint(PdfUtil.addwatermark(pdf, wm, 5, 7), "125 0 0 125 5 7 cm");
    }

    @Test
    public void readOnlyWatermarkUsesBundledImage() throws Exception {
        // The bundled image is drawn 300 by 300 at (-100, -150), so part of it falls off the page.
        // Empty or null input returns null rather than throwing.
        assertFaint(PdfUtil.addReadOnlyWatermark(pdf(2)), "300 0 0 300 -100 -150 cm");
        assertNull(PdfUtil.addReadOnlyWatermark(new byte[0]));
        assertNull(PdfUtil.addReadOnlyWatermark(null));
    }

    @Test
    public void missingPdfOrImageEndsInWatermarkException() throws Exception {
        byte[] pdf = pdf(1);
        byte[] qr = PdfUtil.getQRImgFromURL(URL);
        // A null PDF is reported with this message even when the image is valid.
        assertFails("Source pdf is empty!", () -> PdfUtil.addQRCode(null, qr));
        assertFails("Source pdf is empty!", () -> PdfUtil.addQRCode(null, qr, 0, 0));
        assertFails("Source pdf is empty!", () -> PdfUtil.addwatermark(null, qr));
        assertFails("Failed to load qr image", () -> PdfUtil.addQRCode(pdf, null));
        assertFails("Failed to load qr image", () -> PdfUtil.addQRCode(pdf, null, 1, 1, 0, 0));
        assertFails("Failed to load watermark image", () -> PdfUtil.addwatermark(pdf, (byte[]) null));
        // This stream fails on its first read, and its IOException message must appear after the
        // prefix of the WatermarkException text.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        assertFails("Unable to load the provided watermark image stream: broken", () -> PdfUtil.addwatermark(pdf, broken));
    }

    /**
     * Lets the lambdas in assertFails throw checked exceptions, which a standard Supplier would
     * not allow.
     */
    private interface Stamping {
        byte[] run() throws Exception;
    }

    /**
     * Passes only when run throws WatermarkException with exactly this message. The AssertionError
     * from fail is not caught here, and any other exception propagates and fails the test.
     */
    private static void assertFails(String message, Stamping stamping) throws Exception {
        try {
            stamping.run();
            fail("expected WatermarkException: " + message);
        } catch (WatermarkException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static void assertQr(byte[] png, String text, int width, int height) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(width, img.getWidth());
        assertEquals(height, img.getHeight());
        // HybridBinarizer turns the image to black and white before QRCodeReader decodes it, and
        // the decode throws if no QR is found.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)));
        assertEquals(text, new QRCodeReader().decode(bitmap).getText());
    }

    /**
     * Builds a PDF in memory with one line of text per page, as input for the stamping methods.
     */
    private static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        document.close();
        return out.toByteArray();
    }

    private static PdfReader assertEveryPageDraws(byte[] pdf, int pages, String... placements) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        assertEquals(pages, reader.getNumberOfPages());
        for (int i = 1; i <= pages; i++) {
            // ISO-8859-1 maps every byte to one char, so the raw content stream turns into a
            // String without loss.
            String content = new String(reader.getPageContent(i), StandardCharsets.ISO_8859_1);
            for (String placement : placements) {
                assertTrue(content, content.contains(placement));
            }
            // The limit of -1 keeps a trailing empty part, so n matches always give n + 1 parts:
            // "/Im1 Do Q" splits into 2, counting 1 image. This makes sure no extra image was
            // drawn.
            assertEquals(content, placements.length, content.split(" Do\\b", -1).length - 1);
        }
        return reader;
    }

    /**
     * Expects 2 pages, takes the first ExtGState entry of each page, and checks both fill (ca) and
     * stroke (CA) alpha are 0.1.
     */
    private static void assertFaint(byte[] pdf, String placement) throws Exception {
        assertNotNull(pdf);
        PdfReader reader = assertEveryPageDraws(pdf, 2, placement);
        for (int i = 1; i <= 2; i++) {
            PdfDictionary states = reader.getPageN(i).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.EXTGSTATE);
            PdfDictionary state = states.getAsDict((PdfName) states.getKeys().iterator().next());
            assertEquals(0.1f, state.getAsNumber(PdfName.ca).floatValue(), 1e-6);
            assertEquals(0.1f, state.getAsNumber(PdfName.CA).floatValue(), 1e-6);
        }
    }
}
