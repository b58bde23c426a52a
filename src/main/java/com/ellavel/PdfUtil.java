/*
 * Generates QR code images as byte arrays and stamps QR codes, label images and faint watermarks
 * onto every page of a PDF held in memory. QR bytes come from GenerateQR, sometimes after joining
 * several strings into one newline-separated text. The stamping methods each follow the same path:
 * a PdfReader parses the source bytes, a PdfStamper writes to a ByteArrayOutputStream, the image
 * is drawn on each page's over-content, and closing the stamper completes the output. The label
 * and watermark variants load their image from a classpath resource, then call a stamping method
 * with it.
 */
package com.ellavel;

import com.ellavel.pdfwatermark.exception.WatermarkException;
import com.ellavel.pdfwatermark.util.Utils;
import com.daltafen.qr.generator.GenerateQR;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class PdfUtil {
    /**
     * Created once when the class loads; the class has no instance fields, so the shared object
     * carries no state.
     */
    private static PdfUtil instance = new PdfUtil();

    public static PdfUtil getInstance() {
        return instance;
    }

    /**
     * Offsets for the read-only watermark, in PDF points; the negative values put the image's
     * lower-left corner below and to the left of the page origin.
     */
    private static final int WM_X_POS = -100;
    private static final int WM_Y_POS = -150;
    /**
     * Origin for the two-argument QR stamping methods; in PDF default user space (0,0) is the
     * lower-left corner of the page.
     */
    private static final int QR_X_POS = 0;
    private static final int QR_Y_POS = 0;
    /**
     * Pixel size passed to GenerateQR by getQRImgFromStringSmallSize.
     */
    private static final int QR_SMALL_W = 100;
    private static final int QR_SMALL_H = 100;


    /**
     * The strings are joined with a newline after each, so {"a","b"} encodes the text "a\nb\n".
     */
    public static byte[] getQRImgFromString(String[] args) {
        return GenerateQR.getQrCode(getParamValuesString(args));
    }


    public static byte[] getQRImgFromURL(String url) {
        return GenerateQR.getQrCode(url);
    }

    public static byte[] getQRImgFromStringSmallSize(String args) throws IOException {
        return getQRImgFromStringWH(args, QR_SMALL_W, QR_SMALL_H);
    }

    /**
     * Name and value of each Param are joined into one text, then encoded at the 100 by 100 small
     * size.
     */
    public static byte[] getQRImgFromParamSmallSize(ArrayList<Param> params) throws IOException {
        return getQRImgFromStringSmallSize(getParamValuesArray(params));
    }

    /**
     * A null array throws NullPointerException at args.length; an empty array yields an empty
     * string.
     */
    private static String getParamValuesString(String[] args) {
        StringBuffer paramString = new StringBuffer("");

        for (int i = 0; i < args.length; i++) {
            paramString.append(args[i]).append("\n");
        }
        return paramString.toString();
    }

    /**
     * Name and value are appended with no separator, so a Param named "id:" with value "7"
     * contributes "id:7\n".
     */
    private static String getParamValuesArray(ArrayList<Param> params) {
        StringBuffer paramString = new StringBuffer("");

        for (final Param param : params) {
            paramString.append(param.getParamName()).append(param.getParamValue()).append("\n");
        }
        return paramString.toString();
    }


    public static byte[] getQRImgFromStringWH(String args, Integer width, Integer height) throws IOException {
        return GenerateQR.getQrCode(args, width, height);
    }
    /**
     * Builds the QR at the generator's own size, decodes it to a BufferedImage, scales it with
     * resizeImg, and re-encodes it as PNG.
     */
    public static byte[] getQRImgFromStringWH1(String[] args, Integer width, Integer height) throws IOException {
        byte[] imgByte = GenerateQR.getQrCode(getParamValuesString(args));

        BufferedImage bufferedImg = fromByteToBuffered(imgByte);

        BufferedImage resizedQrImage = resizeImg(bufferedImg, width, height);

        return fromBufferToByte(resizedQrImage);
    }

    public static byte[] getQRImageFromURLWH(String url, int width, int height) {
        return GenerateQR.getQrCode(url, width, height);
    }


    /**
     * Returns PNG bytes whatever format the source image came from.
     */
    private static byte[] fromBufferToByte(final BufferedImage img)
            throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);
        return baos.toByteArray();
    }

    /**
     * ImageIO.read returns null when no installed reader recognises the bytes.
     */
    private static BufferedImage fromByteToBuffered(final byte[] imgBytes)
            throws IOException {
        return ImageIO.read(new ByteArrayInputStream(imgBytes));
    }


    /**
     * Copies the whole source rectangle onto a new image of the requested size, so a 300 by 300
     * image resized to 100 by 100 is scaled by one third on both axes.
     */
    public static BufferedImage resizeImg(final BufferedImage img, final int newW, final int newH) {
        final int w = img.getWidth();
        final int h = img.getHeight();
        // The new image keeps the pixel type of the source image.
        final BufferedImage dimg = new BufferedImage(newW, newH, img.getType());
        final Graphics2D g = dimg.createGraphics();
        // Bilinear interpolation smooths the scaled pixels rather than picking the nearest one.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, newW, newH, 0, 0, w, h, null);
        // Disposing releases the Graphics2D; the drawn pixels stay in dimg.
        g.dispose();
        return dimg;
    }

    /**
     * Draws the image at its own size, with its lower-left corner at (xStartPos, yStartPos), on
     * every page.
     */
    public static byte[] addQRCode(byte[] sourcePdf, byte[] qrImage, int xStartPos, int yStartPos) throws WatermarkException {

        if (sourcePdf == null) {
            throw new WatermarkException("Source pdf is empty!");
        }
        ByteArrayOutputStream baos = null;
        try {
            final PdfReader reader = new PdfReader(sourcePdf);
            final int n = reader.getNumberOfPages();
            // The source length is only the starting capacity; the stream grows as the stamper
            // writes.
            baos = new ByteArrayOutputStream(sourcePdf.length);
            // The stamper copies the reader's pages into baos, and its over-content layers are
            // drawn above each page's existing content.
            PdfStamper stamp = new PdfStamper(reader, baos);
            int i = 0;

            Image img = null;

            if (qrImage != null) {
                img = Image.getInstance(qrImage);

            }
            // A null qrImage leaves img null and ends the call here with a WatermarkException.
            if (img == null) {
                throw new WatermarkException("Failed to load qr image");
            }
            img.setAbsolutePosition(xStartPos, yStartPos);
            PdfContentByte over;
            // i is incremented before use because iText numbers pages from 1, so the loop visits
            // pages 1 through n.
            while (i < n) {
                i++;
                over = stamp.getOverContent(i);
                over.addImage(img);
            }
            // The output is complete only after close, so baos must not be read before this line.
            stamp.close();
        } catch (WatermarkException e) {
            System.err.println("Exception while placing preview qr : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        } catch (final Exception e) {
            e.printStackTrace();
            System.err.println("Exception while placing preview qr : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        }
        return baos.toByteArray();
    }

    /**
     * Unlike the four-argument form, the image is scaled to imgSizeW by imgSizeH points before
     * being placed at (imgPosX, imgPosY) on each page.
     */
    public static byte[] addQRCode(byte[] sourcePdf, byte[] qrImage, int imgSizeW, int imgSizeH, int imgPosX, int imgPosY) throws WatermarkException {
        if (sourcePdf == null) {
            throw new WatermarkException("Source pdf is empty!");
        }
        ByteArrayOutputStream baos = null;
        try {
            final PdfReader reader = new PdfReader(sourcePdf);
            final int n = reader.getNumberOfPages();
            baos = new ByteArrayOutputStream(sourcePdf.length);
            PdfStamper stamp = new PdfStamper(reader, baos);
            int i = 0;

            Image img = null;

            if (qrImage != null) {
                img = Image.getInstance(qrImage);
                // scaleAbsolute sets the drawn size, so a 100 by 100 pixel image drawn at 50 by 50
                // is shrunk by half on the page.
                img.scaleAbsolute(imgSizeW, imgSizeH);
                img.setAbsolutePosition(imgPosX, imgPosY);

            }
            if (img == null) {
                throw new WatermarkException("Failed to load qr image");
            }
            img.setAbsolutePosition(imgPosX, imgPosY);
            PdfContentByte over;
            while (i < n) {
                i++;
                over = stamp.getOverContent(i);
                over.addImage(img);
            }
            stamp.close();
        } catch (WatermarkException e) {
            System.err.println("Exception while placing preview qr : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        } catch (final Exception e) {
            e.printStackTrace();
            System.err.println("Exception while placing preview qr : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        }
        return baos.toByteArray();
    }

    /**
     * الدالة بتقوم مع الاضافة بعمل QR  وبصورة عتبة QR Lable
     */
    public static byte[] addQRCodeWithLabel(byte[] sourcePdf, byte[] qrImage, int qrPosX, int qrPosY, int labelPosX, int labelPosY, int qrSizeW, int qrSizeH, int labelSizeW, int labelSizeH) throws Exception {

        // The QR is stamped first; its output PDF is then the input for stamping the label.
        byte[] pdf = addQRCode(sourcePdf, qrImage, qrSizeW, qrSizeH, qrPosX, qrPosY);


        // A name with no leading slash resolves relative to the com/ellavel package of PdfUtil.
        InputStream is = PdfUtil.class.getResourceAsStream("CheckCerQr.png");
        System.out.println(is);
        byte[] imgData = null;
        try {
            // If reading fails, imgData stays null, and the second addQRCode call then throws
            // "Failed to load qr image".
            imgData = Utils.convertInputStreamToByteArray(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            is.close();
        }


        // A failure while stamping the label is printed and thrown on to the caller.
        byte[] outputPdf = null;
        try {
            outputPdf = addQRCode(pdf, imgData, labelSizeW, labelSizeH, labelPosX, labelPosY);
        } catch (final Exception e) {
            e.printStackTrace();
            throw e;
        }
        return outputPdf;
    }

    /**
     * Same two-step stamping as addQRCodeWithLabel, but the label image is the resource named by
     * imgName.
     */
    public static byte[] addQRCodeWithLabelCustomImg(byte[] sourcePdf, byte[] qrImage, int qrPosX, int qrPosY, int labelPosX, int labelPosY, int qrSizeW, int qrSizeH, int labelSizeW, int labelSizeH, String imgName) throws Exception {

        // Any failure stamping the QR is thrown before the label resource is opened.
        byte[] pdf = addQRCode(sourcePdf, qrImage, qrSizeW, qrSizeH, qrPosX, qrPosY);


        // imgName resolves relative to the com/ellavel package unless it starts with a slash.
        InputStream is = PdfUtil.class.getResourceAsStream(imgName);
        System.out.println(is);
        byte[] imgData = null;
        try {
            imgData = Utils.convertInputStreamToByteArray(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            is.close();
        }


        byte[] outputPdf = null;
        try {
            outputPdf = addQRCode(pdf, imgData, labelSizeW, labelSizeH, labelPosX, labelPosY);
        } catch (final Exception e) {
            e.printStackTrace();
            throw e;
        }
        return outputPdf;
    }

    /**
     * Stamps only the resource image named by imgName, at the label size and position. Any
     * stamping failure is thrown on.
     */
    public static byte[] addLabelCustomImg(byte[] sourcePdf, int qrPosX, int qrPosY, int labelPosX, int labelPosY, int qrSizeW, int qrSizeH, int labelSizeW, int labelSizeH, String imgName) throws Exception {

        // The resource stream is closed in the finally block whether or not reading succeeds.
        InputStream is = PdfUtil.class.getResourceAsStream(imgName);
        System.out.println(is);
        byte[] imgData = null;
        try {
            imgData = Utils.convertInputStreamToByteArray(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            is.close();
        }


        byte[] outputPdf = null;
        try {
            outputPdf = addQRCode(sourcePdf, imgData, labelSizeW, labelSizeH, labelPosX, labelPosY);
        } catch (final Exception e) {
            e.printStackTrace();
            throw e;
        }
        return outputPdf;
    }

    /**
     * Reads the whole file in chunks of at most 4096 bytes, appending each chunk to an in-memory
     * buffer.
     */
    private static byte[] read(File file) throws IOException {

        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray
                // still works after this finally block.
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
            }

            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return ous.toByteArray();
    }

    /**
     * Draws the image at its own size with its lower-left corner at the page origin on every page.
     */
    public static byte[] addQRCode(byte[] sourcePdf, byte[] qrImage) throws WatermarkException {

        if (sourcePdf == null) {
            throw new WatermarkException("Source pdf is empty!");
        }
        ByteArrayOutputStream baos = null;
        try {
            final PdfReader reader = new PdfReader(sourcePdf);
            final int n = reader.getNumberOfPages();
            baos = new ByteArrayOutputStream(sourcePdf.length);
            PdfStamper stamp = new PdfStamper(reader, baos);
            int i = 0;

            Image img = null;

            if (qrImage != null) {
                img = Image.getInstance(qrImage);

            }
            if (img == null) {
                throw new WatermarkException("Failed to load qr image");
            }
            // Both QR_X_POS and QR_Y_POS are 0, so the image sits in the lower-left corner of each
            // page.
            img.setAbsolutePosition(QR_X_POS, QR_Y_POS);
            PdfContentByte over;
            while (i < n) {
                i++;
                over = stamp.getOverContent(i);
                over.addImage(img);
            }
            stamp.close();
        } catch (WatermarkException e) {
            System.err.println("Exception while placing preview qr : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        } catch (final Exception e) {
            e.printStackTrace();
            System.err.println("Exception while placing preview qr : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        }
        return baos.toByteArray();
    }


    /**
     * Draws the image at its own size at QR_X_POS and QR_Y_POS on every page, with the same
     * loading and error handling as the two-argument addQRCode.
     */
    public static byte[] addQRCodeBySizeAndPos(byte[] sourcePdf, byte[] qrImage) throws WatermarkException {

        if (sourcePdf == null) {
            throw new WatermarkException("Source pdf is empty!");
        }
        ByteArrayOutputStream baos = null;
        try {
            final PdfReader reader = new PdfReader(sourcePdf);
            final int n = reader.getNumberOfPages();
            baos = new ByteArrayOutputStream(sourcePdf.length);
            PdfStamper stamp = new PdfStamper(reader, baos);
            int i = 0;

            Image img = null;

            if (qrImage != null) {
                img = Image.getInstance(qrImage);

            }
            if (img == null) {
                throw new WatermarkException("Failed to load qr image");
            }
            img.setAbsolutePosition(QR_X_POS, QR_Y_POS);
            PdfContentByte over;
            while (i < n) {
                i++;
                over = stamp.getOverContent(i);
                over.addImage(img);
            }
            stamp.close();
        } catch (WatermarkException e) {
            System.err.println("Exception while placing preview qr : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        } catch (final Exception e) {
            e.printStackTrace();
            System.err.println("Exception while placing preview qr : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        }
        return baos.toByteArray();
    }


    /**
     * Passes width and height to the same generator call as getQRImgFromStringWH.
     */
    public static byte[] getQRImgFromURLCustomSize(String url, Integer width, Integer height) throws IOException {
        return getQRImgFromStringWH(url, width, height);
    }

    /**
     * Loads the watermark from a file path and places it at the default position (30, 150).
     */
    public static byte[] addwatermark(byte[] sourcePdf, String watermarkImageRealFilePath) throws WatermarkException {
        return addwatermark(sourcePdf, null, watermarkImageRealFilePath, 30, 150);
    }

    /**
     * The stream is read fully into bytes before stamping, and read failures become a
     * WatermarkException.
     */
    public static byte[] addwatermark(byte[] sourcePdf, InputStream watermarkImageStream) throws WatermarkException {
        byte[] watermarkImage;
        try {
            watermarkImage = Utils.convertInputStreamToByteArray(watermarkImageStream);
        } catch (final IOException e) {
            throw new WatermarkException("Unable to load the provided watermark image stream: " + e.getMessage());
        }
        return addwatermark(sourcePdf, watermarkImage);
    }

    /**
     * Uses the same default position (30, 150) as the file-path variant.
     */
    public static byte[] addwatermark(byte[] sourcePdf, byte[] watermarkImage) throws WatermarkException {
        return addwatermark(sourcePdf, watermarkImage, null, 30, 150);
    }

    public static byte[] addwatermark(byte[] sourcePdf, byte[] watermarkImage, int xStartPos, int yStartPos) throws WatermarkException {
        return addwatermark(sourcePdf, watermarkImage, null, xStartPos, yStartPos);
    }

    /**
     * Image bytes take precedence over the file path; the path is used only when the bytes are
     * null and the path is non-empty.
     */
    private static byte[] addwatermark(byte[] sourcePdf, byte[] watermarkImage, String watermarkImageRealFilePath, int xStartPos, int yStartPos) throws WatermarkException {

        if (sourcePdf == null) {
            throw new WatermarkException("Source pdf is empty!");
        }
        ByteArrayOutputStream baos = null;
        try {
            final PdfReader reader = new PdfReader(sourcePdf);
            final int n = reader.getNumberOfPages();
            baos = new ByteArrayOutputStream(sourcePdf.length);
            PdfStamper stamp = new PdfStamper(reader, baos);
            int i = 0;

            Image img = null;
            if (watermarkImage != null) {
                img = Image.getInstance(watermarkImage);
            } else if (watermarkImageRealFilePath != null && !watermarkImageRealFilePath.isEmpty()) {
                img = Image.getInstance(watermarkImageRealFilePath);
            }
            if (img == null) {
                throw new WatermarkException("Failed to load watermark image");
            }
            // Placement is set once on the shared Image, so every page gets the watermark at the
            // same coordinates.
            img.setAbsolutePosition(xStartPos, yStartPos);
            PdfContentByte over;
            // Opacity 0.1 makes strokes and fills 10% opaque, so the page content stays readable
            // through the watermark.
            PdfGState transparent = new PdfGState();
            transparent.setStrokeOpacity(0.1f);
            transparent.setFillOpacity(0.1f);
            // The graphics state is set on each page's over-content before the image is added, so
            // it applies to that page's watermark.
            while (i < n) {
                i++;
                over = stamp.getOverContent(i);
                over.setGState(transparent);
                over.addImage(img);
            }
            stamp.close();
        } catch (WatermarkException e) {
            System.err.println("Exception while placing preview watermark : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        } catch (final Exception e) {
            e.printStackTrace();
            System.err.println("Exception while placing preview watermark : "
                    + e.getMessage());
            throw new WatermarkException(e.getMessage());
        }
        return baos.toByteArray();
    }

    /**
     * Returns null instead of throwing: for an empty array, for a null array, whose
     * NullPointerException the outer catch handles, and for any stamping failure.
     */
    public static byte[] addReadOnlyWatermark(byte[] sourcePdf) {

        byte[] pdf = null;
        try {
            if (sourcePdf.length > 0) {
                try {
                    byte[] imgByte = getReadOnlyWatermarkImage();
                    // Places the bundled image at WM_X_POS and WM_Y_POS, (-100, -150), at its own
                    // size.
                    pdf = addwatermark(sourcePdf, imgByte, WM_X_POS, WM_Y_POS);
                } catch (WatermarkException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pdf;
    }

    /**
     * Returns null if reading the resource throws an IOException.
     */
    private static byte[] getReadOnlyWatermarkImage() {
        byte[] imageBytes = null;
        try {
            // The class loader resolves the name from the classpath root. The getResourceAsStream
            // calls on PdfUtil.class further up resolve names relative to the com/ellavel package.
            InputStream is = PdfUtil.class.getClassLoader().getResourceAsStream("wm.png");
            imageBytes = readios(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageBytes;
    }

    /**
     * Reads the stream to its end in chunks of at most 4096 bytes, then closes it, so callers must
     * not use the stream afterwards.
     */
    private static byte[] readios(InputStream ios) throws IOException {

        ByteArrayOutputStream ous = null;
        try {
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
            }

            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return ous.toByteArray();
    }
}
