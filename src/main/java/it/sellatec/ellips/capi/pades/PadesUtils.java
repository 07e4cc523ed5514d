/*
 * Reads signature fields from a PDF and draws visible signature appearances, using PDFBox and AWT.
 * The lookup methods walk the AcroForm field tree recursively and wrap each matching signature
 * field in a PadesSignatureInformation, together with DSS data that retrieveDssInfo reads from the
 * catalog. The drawing methods build the label with buildLabelText and split the box between image
 * and text. They then render either a Base64 PNG or a PDF with one page per apparence, whose
 * widgets AppearanceCloner copies into the target document. Both drawing paths fit text through
 * splitLines, StringWrap and textOverflows.
 */
package it.sellatec.ellips.capi.pades;

import zalmeno.validator.parser.utils.OcspUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.StringWrap;
import it.sellatec.ellips.capi.pdf.TextContainer;
import it.sellatec.vol.utils.Constants;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Has only static members, so the only state kept between calls is the static fontRegistered flag,
 * which every caller in the JVM shares.
 */
public class PadesUtils {
   
   private static final Logger LOGGER = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
   
   /**
    * Read from the classpath with getResourceAsStream, both as the PDFBox font used to measure and
    * write text and as the AWT font registered for raster drawing.
    */
   public static final String    FONT_REGULAR_RESOURCE    = "/font/Lato-Regular.ttf";
   public static final String    FONT_BOLD_RESOURCE       = "/font/Lato-Bold.ttf";
   /**
    * Family name passed to the AWT Font constructor in drawWrappedText; it selects the registered
    * font only if that font reports this family name.
    */
   public static final String    FONT_NAME                = "lato";
  
   /**
    * Set to true after the first successful AWT registration, so later drawWrappedText calls skip
    * reading the font resource again; it is never reset.
    */
   private static boolean fontRegistered = false;

   /**
    * Returns true as soon as one filled signature field has certification level 1. It returns
    * false when the trailer or catalog root is missing (after logging an error), when there is no
    * AcroForm or field list, and when no signature has that level.
    */
   public static boolean isBlockedPdf(PDDocument pdDocument){ 

      PDAcroForm acroForm = pdDocument.getDocumentCatalog().getAcroForm();
      LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
      
      // The trailer and its Root entry are read from the low-level COS document rather than from
      // the catalog wrapper, so a malformed file can be detected and logged here.
      COSDictionary trailer = pdDocument.getDocument().getTrailer();
      if (trailer == null) {
         LOGGER.error("[initialize] trailer is null.");
         return false;
      }
      COSDictionary root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT);
      if (root == null) {
         LOGGER.error("[initialize] root is null");
         return false;
      }
      
      root.getDictionaryObject("DSS");
      if (acroForm == null) {
         return false;
      }
      List<PDField> fields = acroForm.getFields();
      if (fields != null && fields.size() > 0) {

          // May be null when the document has no DSS dictionary or when parsing it fails; each
          // PadesSignatureInformation receives it as it is.
          PadesDssInfo dssInfo = PadesUtils.retrieveDssInfo(pdDocument);
          
         // addSignatures appends into the shared signatures list, so a name already collected from
         // an earlier top-level field is not added again.
         for (PDField field : fields) {
            addSignatures(field, signatures, dssInfo);
         }

         for (PadesSignatureInformation ps : signatures) {
            if ( ps.getCertificationLevel() == 1){
               return true;
            }
         }
      } else {
         LOGGER.debug("[findSignature] no fields");
      }
      return false;
   }
   
   /**
    * Walks the field tree depth first. Terminal signature fields are appended to ss only if
    * isSignatureField accepts their V dictionary and no entry in ss has the same fully qualified
    * name. Non-terminal fields recurse into their children with the same list.
    */
   private static void addSignatures(PDField field, LinkedList<PadesSignatureInformation> ss, PadesDssInfo dssInfo) {

      if (field instanceof PDSignatureField) {
         PDSignatureField sf = (PDSignatureField) field;

         String name = sf.getFullyQualifiedName();
         LOGGER.debug("[findSignature] Found Signature Name: " + name);

         // This check only logs; whether the field is kept is decided by isSignatureField below.
         if (sf.getValue() == null) {
            LOGGER.debug("[findSignature] Empty SignatureField ignored.");
         }

         if (isSignatureField(sf.getCOSObject())) {

            if (!hasSignatureNamed(name, ss)) {
               ss.add(new PadesSignatureInformation(sf, dssInfo));
               LOGGER.debug("[findSignature] Filled SignatureField added.");
            }
         }
      }

      // Independent of the block above: a field is either a signature field or a non-terminal
      // node, and only non-terminal nodes have children to visit.
      if (field instanceof PDNonTerminalField) {
         PDNonTerminalField sf = (PDNonTerminalField) field;

         for (PDField child : sf.getChildren()) {
            addSignatures(child, ss, dssInfo);
         }
      }
   }
   
   /**
    * Builds a new list on each call holding every signature field in this subtree whose value is
    * null, in depth-first order. Names are not compared, so two fields with the same name are both
    * returned.
    */
   public static List<PDSignatureField> parseEmptyField(PDField field) {

      List<PDSignatureField> ss = new LinkedList<PDSignatureField>();

      if (field instanceof PDSignatureField) {
         PDSignatureField sf = (PDSignatureField) field;

         String name = sf.getFullyQualifiedName();
         LOGGER.debug("[findSignature] Found Signature Name: " + name);

         if (sf.getValue() == null) {
            ss.add(sf);
            LOGGER.debug("[findSignature] Empty SignatureField added.");
         }
      }

      if (field instanceof PDNonTerminalField) {
         PDNonTerminalField sf = (PDNonTerminalField) field;

         for (PDField child : sf.getChildren()) {
            ss.addAll(parseEmptyField(child));
         }
      }

      return ss;
   }

   /**
    * Reports a field as signed when its V entry is a dictionary that has a SubFilter name. The
    * known subfilters and any unknown one all return true; only the log level differs. A missing V
    * or a missing SubFilter returns false. A T, V or SubFilter entry of another COS type makes the
    * cast throw ClassCastException.
    */
   private static boolean isSignatureField(COSDictionary field) {
      boolean retval = false;

      COSString sigName = (COSString) field.getDictionaryObject(COSName.T);

      if (sigName != null) {
         LOGGER.debug("[initialize][isSignatureField] Signature: " + sigName.getString());
      } else {
         LOGGER.debug("[initialize][isSignatureField] Signature: warning sigName is null");
      }

      COSDictionary pdDict = (COSDictionary) field.getDictionaryObject(COSName.V);

      if (pdDict != null) {
         COSName subFilter = (COSName) pdDict.getDictionaryObject(COSName.getPDFName("SubFilter"));
         if (subFilter != null) {
            if (subFilter.getName().equals("adbe.x509.rsa_sha1")) {
               LOGGER.debug("[initialize][isSignatureField] subfilter: adbe.x509.rsa_sha1");
               retval = true;
            } else if (subFilter.getName().equals("adbe.pkcs7.sha1")) {
               LOGGER.debug("[initialize][isSignatureField] subfilter: adbe.pkcs7.sha1");
               retval = true;
            } else if (subFilter.getName().equals("adbe.pkcs7.detached")) {
               LOGGER.debug("[initialize][isSignatureField] subfilter: adbe.pkcs7.detached");
               retval = true;
            } else if (subFilter.getName().equals("ETSI.CAdES.detached")) {
               LOGGER.debug("[initialize][isSignatureField] subfilter: ETSI.CAdES.detached");
               retval = true;
            } else if (subFilter.getName().equals("ETSI.RFC3161")) {
               LOGGER.debug("[initialize][isSignatureField] subfilter: ETSI.RFC3161");
               retval = true;
            } else {
               LOGGER.error("[initialize][isSignatureField] unknown subfilter:" + subFilter);
               retval = true;
            }
         } else {
            LOGGER.debug("[initialize][isSignatureField] Missing subfilter");
         }
      } else {
         LOGGER.debug("[initialize][isSignatureField] is empty");
      }

      return retval;
   }
   
   /**
    * Linear scan comparing fully qualified names exactly. A null name never matches, so fields
    * without a name are never treated as duplicates.
    */
   private static boolean hasSignatureNamed(String name, LinkedList<PadesSignatureInformation> ss) {
      if (name == null) {
         return false;
      }
      for (int i = 0; i < ss.size(); i++) {
         String signatureName = ss.get(i).getName();
         if (signatureName != null && signatureName.equals(name)) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Rasterises the appearance into an ARGB image of (int)width by (int)height pixels and returns
    * it as Base64-encoded PNG text. For example, a 120.9 x 40.2 box becomes 120 x 40 pixels.
    * Raster y grows downward, so layout offsets here differ from the PDF version in
    * buildAppearanceDocument.
    */
   public static String createVisualSignatureImage(CapiPDFApparence apparence) throws IOException {
      String visibleLabel = buildLabelText(apparence);
      int fontSize = apparence.getFontSize();
      boolean scaleFont = apparence.isScaleFont();
      float width = apparence.getWidth();
      float height = apparence.getHeight();
      BufferedImage image = apparence.getImage();
      
      
      BufferedImage buffImg = new BufferedImage((int)width, (int)height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = buffImg.createGraphics();

      if (image != null) {
          float imageWidth = image.getWidth();
          float imageHeight = image.getHeight();

          float boxHeight = height;
          float boxWidth = width;

          String dir = "H";
          // The image's shape relative to the box decides the split. In a 200x100 box, a 400x100
          // image gives 400/200 = 2 > 100/100 = 1, so it is stacked vertically in a 200x50 half. A
          // 100x200 image gives 0.5 < 2, so it sits side by side in a 100x100 half. With
          // only_image the image keeps the whole box.
          if (!apparence.isOnly_image()) {
              if (imageWidth / width > imageHeight / height) {
                  boxHeight = height / 2;
                  dir = "V";
              } else {
                  boxWidth = width / 2;
                  dir = "H";
              }
          }
          imageHeight = boxHeight;
          imageWidth = boxWidth;

          int resizeMode = apparence.getResizeMode();

          String direction = dir;
          float height1 = imageHeight;
          float width1 = imageWidth;
          float h1 = image.getHeight();
          float w1 = image.getWidth();

          float h2, w2;
          float x = 0, y = 0;

          // Fits the image inside width1 x height1 while keeping its aspect ratio. For a 100x50
          // area and a 400x100 image: h2 = 50 and w2 = 400*50/100 = 200, which is wider than 100,
          // so h2 = 50*100/200 = 25 and w2 = 100. The result is 100x25.
          if (width1 < height1) {
              w2 = width1;
              h2 = h1 * width1 / w1;
              if (h2 > height1) {
                  w2 = width1 * height1 / h2;
                  h2 = height1;
              }
          } else {
              h2 = height1;
              w2 = w1 * imageHeight / h1;
              if (w2 > width1) {
                  h2 = height1 * width1 / w2;
                  w2 = width1;
              }
          }

          // There is no default case, so any other mode keeps the fitted size with x = y = 0,
          // which is the top-left corner of the raster.
          switch (resizeMode) {
              case 1: // Stretch image to fill the whole box
                  x = 0;
                  y = 0;
                  w2 = width1;
                  h2 = height1;
                  break;

              case 2: // Center the scaled image in the box
                  x = (width1 - w2) / 2;
                  y = (height1 - h2) / 2;
                  break;

              case 3: // Horizontal: align image to the right edge; vertical: center it on the top edge
                  if (direction.equalsIgnoreCase("H")) {
                      x = width1 - w2;
                      y = (height1 - h2) / 2;
                  } else {
                      x = (width1 - w2) / 2;
                      y = 0;
                  }
                  break;

              case 4: // Horizontal: align image to the left edge; vertical: center it at the bottom of the area
                  if (direction.equalsIgnoreCase("H")) {
                      x = 0;
                      y = (height1 - h2) / 2;
                  } else {
                      x = (width1 - w2) / 2;
                      y = height1 - h2;
                  }
                  break;

          }

         Rectangle2D.Float imageBoundingBox = new Rectangle2D.Float(x, y, w2, h2);

          BufferedImage pdfaImg = selectPdfaImage(image, apparence);
          Point2D.Float point2D;
          // When the text comes first, the image is pushed into the second half of the full box.
          // That is right by width/2 for a horizontal split, or down by height/2 for a vertical
          // one.
          if (!apparence.isOnly_image() && apparence.isTextBeforeImage()) {
              if ("H".equals(direction)) {
                  point2D = new Point2D.Float(imageBoundingBox.x + width/2, imageBoundingBox.y);
              } else {
                  point2D = new Point2D.Float(imageBoundingBox.x, imageBoundingBox.y + height/2);
              }
          } else {
              point2D = new Point2D.Float(imageBoundingBox.x, imageBoundingBox.y);
          }

          // Pixel sizes and positions are truncated to int, so fractional sizes lose up to one
          // pixel.
          graphics.drawImage(
                  pdfaImg.getScaledInstance((int) imageBoundingBox.width, (int) imageBoundingBox.height, Image.SCALE_SMOOTH),
                  (int) point2D.x, (int) point2D.y, null);
          
          // The text area is what remains after the image box's right edge (horizontal) or bottom
          // edge (vertical). For example, a 200-wide box with an image spanning x 0..100 leaves a
          // text box 100 wide at x = 100, or from x = 0 when text comes first.
          if (!apparence.isOnly_image()) {
              boolean textBeforeImage = apparence.isTextBeforeImage();
              Rectangle2D.Float imageBox = imageBoundingBox;
              float height2 = height;
              float width2 = width;
              Rectangle2D.Float textBox;
              if ("H".equals(dir)) {
                  if (textBeforeImage) {
                      textBox = new Rectangle2D.Float(0, 0, width2 - (imageBox.x + imageBox.width), height2);
                  } else {
                      textBox = new Rectangle2D.Float(imageBox.x + imageBox.width, 0, width2 - (imageBox.x + imageBox.width), height2);
                  }
              } else {
                  if (textBeforeImage) {
                      textBox = new Rectangle2D.Float(0, 0, width2, height2 - (imageBox.y + imageBox.height));
                  } else {
                      textBox = new Rectangle2D.Float(0, imageBox.y + imageBox.height, width2, height2 - (imageBox.y + imageBox.height));
                  }
              }
             drawWrappedText(apparence.getPdDocument(), visibleLabel, textBox, fontSize, scaleFont, graphics);
          }
        
      } else {
         // Without an image, the text may use the whole raster.
         Rectangle2D.Float textBox = new Rectangle2D.Float(0, 0, width, height);
         drawWrappedText(apparence.getPdDocument(), visibleLabel, textBox, fontSize, scaleFont, graphics);
      }
      
      
      // Base64 output is ASCII, so building the String with the default charset gives the same
      // text on any platform.
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ImageIO.write(buffImg, "png", byteArrayOutputStream);
      return  new String(Base64.encode(byteArrayOutputStream.toByteArray()));
      
   }
   /**
    * Measures text with a PDFBox font loaded into document and draws with an AWT font of the same
    * resource. Starting at the requested size, it optionally grows the size while the wrapped text
    * fits (up to 100), then shrinks it until the text fits or the size reaches 1. At size 1 the
    * text is drawn even if it still overflows.
    */
   private static void drawWrappedText(PDDocument document, String text, Rectangle2D.Float box, int fontSize, boolean scaleFont, Graphics2D g) throws IOException {
   
     //1. Create PDFont object to compute string length in points
     PDFont pdFont = PDType0Font.load(document, PadesUtils.class.getResourceAsStream(FONT_REGULAR_RESOURCE));

     //2. Split lines for performing wrap on each and every one of them
     List<String> lines = splitLines(text); 
     
     //3. Execute test to determine optimal wrap
     StringWrap wrap = new StringWrap();
     // StringWrap breaks the lines to the box width at the current size; the result is what
     // textOverflows checks and what is finally drawn.
     List<String> result = wrap.performWrap(lines, box.width, pdFont, fontSize);

     try {
         // Growth stops at the first size that overflows, and the shrink loop below then steps
         // back. For example, if 10 and 11 fit but 12 does not, growth stops at 12 and shrinking
         // ends at 11.
         if (scaleFont) {
             while (!textOverflows(result, pdFont, fontSize, box.width, box.height) && fontSize < 100) {
                 fontSize++;

                 //Re-split text
                 result = splitLines(text);
                 
                 //Re-perform test
                 result = wrap.performWrap(result, box.width, pdFont, fontSize);
             }
         }

         // Without scaleFont this loop only ever reduces the requested size.
         while (textOverflows(result, pdFont, fontSize, box.width, box.height) && fontSize > 1) {
             fontSize--;

             //Re-split text
             result = splitLines(text);

             //Re-perform test
             result = wrap.performWrap(result, box.width, pdFont, fontSize);
         }
     } catch (IOException e) {
        // A measuring failure is logged, and drawing goes on with whatever size and wrapped lines
        // were reached.
        LOGGER.error(e.getMessage(), e);
     }
     // A FontFormatException leaves the flag false, so the next call tries again. An IOException
     // from createFont is not caught here and leaves this method.
     if (!fontRegistered) {
        try {
           Font font = Font.createFont(Font.TRUETYPE_FONT,PadesUtils.class.getResourceAsStream(FONT_REGULAR_RESOURCE));
           GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
           ge.registerFont(font);
           fontRegistered = true;
        } catch (FontFormatException e) {
           LOGGER.error(e.getMessage(), e);
        }
     }
     g.setFont(new Font(FONT_NAME, Font.PLAIN, fontSize));
     g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
     g.setColor(Color.BLACK);
     // Each baseline sits fontSize pixels below the previous one, starting one fontSize below the
     // box top. Lines are therefore closer together than the 1.15 x fontSize per line that
     // textOverflows allows for.
     int y = (int) box.y;
     for (String line : result) {
        y += fontSize;
        g.drawString(line, (int)box.x, y); 
     }

}
   
/**
 * Returns a PDF stream with one page holding the widget for this apparence. A failure to build it
 * is thrown.
 */
public static InputStream createVisualSignature( CapiPDFApparence apparence) throws IOException {

      // A single apparence is wrapped in a list so it goes through the same builder as
      // addAppearanceAnnotations. The result is a one-page PDF.
      ArrayList<CapiPDFApparence> apparences = new ArrayList<>();
      apparences.add(apparence);
      return buildAppearanceDocument(apparence.getPdDocument(), apparences);
      
   }

   /**
    * Builds the widgets in a separate PDF, parses it back, and lets AppearanceCloner copy them
    * into document. The parser keeps up to 10,000,000 bytes in memory before spilling to a scratch
    * file. IOExceptions while parsing and cloning are logged and not rethrown, so document can end
    * up without the annotations. A failure to build the widgets is thrown.
    */
   public static void addAppearanceAnnotations(PDDocument document, List<CapiPDFApparence> apparences) throws IOException{

      InputStream preparedDoc = buildAppearanceDocument(document, apparences);
      // The ScratchFile is closed when this block ends, after the parsed document has been closed
      // in the inner try.
      try (ScratchFile tmpBufferForParser = new ScratchFile(MemoryUsageSetting.setupMixed(10000000L))) {
         RandomAccess buffer = tmpBufferForParser.createBuffer(preparedDoc);
         PDFParser parser = new PDFParser(buffer, tmpBufferForParser);
         // The prepared document is closed as soon as cloning returns, so AppearanceCloner has to
         // finish copying whatever it takes from it inside this block.
         parser.parse(); try (PDDocument preparedDocument = parser.getPDDocument()) {
            AppearanceCloner cloner = new AppearanceCloner(apparences, document, preparedDocument);
            cloner.cloneToOriginalDocument();
         }
      } catch (IOException e) {
         LOGGER.error(e.getMessage(),e);
      }
      
   } 
   
   /**
    * Builds a new PDF that, for each apparence in list order, adds a page with the media box and
    * crop box of the target page (1-based apparence.getPage()). That page holds a signature field
    * whose widget rectangle and appearance stream match the target page's rotation. Everything is
    * saved to memory and returned as a stream; IOExceptions are logged and rethrown.
    */
   private static InputStream buildAppearanceDocument( PDDocument document, List<CapiPDFApparence> apparences) throws IOException {
      
      PDRectangle cropBox;
      
      ByteArrayOutputStream appearanceBuffer = new ByteArrayOutputStream();
      try(PDDocument visibleSignatureDocument = new PDDocument()){
            
         for (CapiPDFApparence apparence: apparences) { 
                  
            PDPage page = document.getPage(apparence.getPage() - 1);
            int pageRotation = page.getRotation();
            PDPage newPage = new PDPage(page.getMediaBox());
     
            newPage.setCropBox(page.getCropBox());
            visibleSignatureDocument.addPage(newPage);
            cropBox = newPage.getCropBox();
            // The AcroForm is created on the first apparence and reused afterwards, so all
            // signature fields end up in one form of the prepared document.
            PDAcroForm acroForm = visibleSignatureDocument.getDocumentCatalog().getAcroForm();
            if (acroForm == null) {
               acroForm = new PDAcroForm(visibleSignatureDocument);        

               visibleSignatureDocument.getDocumentCatalog().setAcroForm(acroForm);
            } else {
               acroForm = visibleSignatureDocument.getDocumentCatalog().getAcroForm();
            }
     
            // A new signature field comes with exactly one widget, and that widget is the one
            // positioned and given an appearance below.
            PDSignatureField signatureField = new PDSignatureField(acroForm);
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            List<PDField> acroFormFields = acroForm.getFields();
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            // The AcroForm dictionary is marked direct, so it is written inline in the catalog
            // rather than as an indirect object.
            acroForm.getCOSObject().setDirect(true);
            acroFormFields.add(signatureField);
         
            Rectangle2D.Float box;
            // Converts posY into box.y = visual page height - posY. On pages rotated by 90 or 270
            // degrees the visual height is the crop box width. The switch below subtracts again,
            // so for rotation 0 the widget spans posY - height to posY, measured from the crop box
            // bottom.
            if (pageRotation == 90 || pageRotation == 270) {
               box = new Rectangle2D.Float(apparence.getPosX(), cropBox.getWidth() - apparence.getPosY(), apparence.getWidth(), apparence.getHeight());
            } else {
               box = new Rectangle2D.Float(apparence.getPosX(), cropBox.getHeight() - apparence.getPosY(), apparence.getWidth(), apparence.getHeight());
            }
         
            PDRectangle rectangle = new PDRectangle();
            PDRectangle cropBox2 = page.getCropBox();
            
            // Offsets of the crop box's lower-left corner from the media box's. The widget
            // rectangle is in default user space, so a crop box starting at (10,20) shifts the
            // rectangle by those amounts.
            float y = page.getCropBox().getLowerLeftY() - page.getMediaBox().getLowerLeftY();
            float x = page.getCropBox().getLowerLeftX() - page.getMediaBox().getLowerLeftX();
            // Worked for a 595x842 crop box, posX 50, posY 100 and a 200x50 box, with no crop
            // offset. Rotation 0 gives x 50..250 and y 50..100. Rotation 90 gives y 50..250 and x
            // 495..545. Rotation 180 gives x 345..545 and y 742..792. Rotation 270 gives y
            // 592..792 and x 50..100. Other rotation values fall to the default branch.
            switch (pageRotation) {
               case 90:
                  rectangle.setLowerLeftY(box.x + x);
                  rectangle.setUpperRightY(box.x + box.width + x);
                  rectangle.setLowerLeftX(box.y + y);
                  rectangle.setUpperRightX(box.y + box.height + y);
                  break;
               case 270:
                  rectangle.setLowerLeftY((cropBox2.getHeight()) - box.x - box.width + x);
                  rectangle.setUpperRightY((cropBox2.getHeight()) - box.x + x);
                  rectangle.setLowerLeftX((cropBox2.getWidth()) - box.y - box.height + y);
                  rectangle.setUpperRightX((cropBox2.getWidth()) - box.y + y);
                  break;
               case 180:
                  rectangle.setUpperRightX(cropBox2.getWidth() - box.x + x);
                  rectangle.setLowerLeftX(cropBox2.getWidth() - box.x - box.width + x);
                  rectangle.setLowerLeftY(box.y + y);
                  rectangle.setUpperRightY(box.y + box.height + y);
                  break;
               case 0:
               default:
                  rectangle.setLowerLeftX(box.x + x);
                  rectangle.setUpperRightX(box.x + box.width + x);
                  rectangle.setLowerLeftY(cropBox2.getHeight() - box.y - box.height + y);
                  rectangle.setUpperRightY(cropBox2.getHeight() - box.y + y);
                  break;
            }
         
            widget.setRectangle(rectangle);

            PDStream stream = new PDStream(visibleSignatureDocument);
            PDFormXObject form = new PDFormXObject(stream);
            PDResources res = new PDResources();
            form.setResources(res);
            form.setFormType(1);

            // The bbox takes the rectangle's size. On pages rotated by 90 or 270 degrees this
            // swaps width and height compared with the apparence, as in the 50x200 rectangle of
            // the example above.
            PDRectangle bbox = new PDRectangle(rectangle.getWidth(), rectangle.getHeight());
            Matrix matrix = null;
            // The form matrix rotates the appearance by quarter turns to match the page rotation.
            // For 90 and 270 the content is also scaled by (bw/bh, bh/bw), so content drawn for a
            // 200x50 box fits the 50x200 bbox: 200*0.25 = 50 and 50*4 = 200.
            switch (pageRotation) {
               case 90:
                  form.setMatrix(AffineTransform.getQuadrantRotateInstance(1));
                  matrix = Matrix.getScaleInstance(bbox.getWidth() / bbox.getHeight(),
                        bbox.getHeight() / bbox.getWidth());
                  break;
               case 180:
                  form.setMatrix(AffineTransform.getQuadrantRotateInstance(2));
                  break;
               case 270:
                  form.setMatrix(AffineTransform.getQuadrantRotateInstance(3));
                  matrix = Matrix.getScaleInstance(bbox.getWidth() / bbox.getHeight(),
                        bbox.getHeight() / bbox.getWidth());
                  break;
               case 0:
               default:
                  break;
            }
         
            form.setBBox(bbox);
            PDAppearanceDictionary appearanceDict = new PDAppearanceDictionary();
            // The appearance dictionary is marked direct, so it is written inside the widget
            // dictionary.
            appearanceDict.getCOSObject().setDirect(true);

            PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
            appearanceDict.setNormalAppearance(appearanceStream);
            widget.setAppearance(appearanceDict);

            // Opening a content stream on the appearance stream writes the drawing into the form
            // XObject; it must be closed before the document is saved.
            PDPageContentStream cs = new PDPageContentStream(visibleSignatureDocument, appearanceStream);

            // for rotating and resizing visible signature
            if (matrix != null) {
               cs.transform(matrix);
            }
         
            // The scale transform above was applied before this save, so it stays in force after
            // the matching restore and also applies to the label text.
            cs.saveGraphicsState();

            //*-- Draw image to sign and label text --*//
            String visibleLabel = buildLabelText( apparence);
            float width = apparence.getWidth();
            float height = apparence.getHeight();
            
            BufferedImage image = apparence.getImage();
          
            // The layout repeats createVisualSignatureImage but in PDF coordinates, where y grows
            // upward. A vertical split therefore puts the image in the upper half, with imgY
            // starting at height1.
            if (image != null) {
               float imageWidth = image.getWidth();
               float imageHeight = image.getHeight();
            
               float boxHeight = height;
               float boxWidth = width;
            
               String dir = "H";
               if (!apparence.isOnly_image()) {
                  if (imageWidth / width > imageHeight / height) {
                     boxHeight = height / 2;
                     dir = "V";
                  } else {
                     boxWidth = width / 2;
                     dir = "H";
                  }
               }
               imageHeight = boxHeight;
               imageWidth = boxWidth;
  
               int resizeMode = apparence.getResizeMode();
        
               String direction = dir;
               float height1 = imageHeight;
               float width1 = imageWidth;
               float h1 = image.getHeight();
               float w1 = image.getWidth();

               float h2, w2;
               float imgX = 0, imgY = 0;

               // Same aspect-preserving fit as in createVisualSignatureImage: a 400x100 image in a
               // 100x50 area ends up 100x25.
               if (width1 < height1) {
                  w2 = width1;
                  h2 = h1 * width1 / w1;
                  if (h2 > height1) {
                     w2 = width1 * height1 / h2;
                     h2 = height1;
                  }
               } else {
                  h2 = height1;
                  w2 = w1 * imageHeight / h1;
                  if (w2 > width1) {
                     h2 = height1 * width1 / w2;
                     w2 = width1;
                  }
               }

               // For a 200x100 box split vertically, height1 = 50. Mode 2 gives imgY = 50 + (50 -
               // h2)/2, centring the image in the upper half. Mode 4 gives imgY = 100 - h2,
               // touching the top edge.
               switch (resizeMode) {
                  case 1: // Stretch image to fill the box (upper half for vertical layouts)
                     w2 = width1;
                     h2 = height1;
                     if (direction.equalsIgnoreCase("H")) {
                        imgX = 0;
                        imgY = 0;
                     } else {
                        imgX = 0;
                        imgY = height1;
                     }
                     break;

                  case 2: // Center the scaled image in the box (upper half for vertical layouts)
                     if (direction.equalsIgnoreCase("H")) {
                        imgX = (width1 - w2) / 2;
                        imgY = (height1 - h2) / 2;
                     } else {
                        imgX = (width1 - w2) / 2;
                        imgY = height1 + (height1 - h2) / 2;
                     }
                     break;

                  case 3: // Horizontal: align image to the right edge; vertical: center it horizontally
                     if (direction.equalsIgnoreCase("H")) {
                        imgX = width1 - w2;
                        imgY = (height1 - h2) / 2;
                     } else {
                        imgX = (width1 - w2) / 2;
                        imgY = height1;
                     }
                     break;

                  case 4: // Horizontal: align image to the left edge; vertical: center it horizontally
                     if (direction.equalsIgnoreCase("H")) {
                        imgX = 0;
                        imgY = (height1 - h2) / 2;
                     } else {
                        imgX = (width1 - w2) / 2;
                        imgY = height1 * 2 - h2;
                     }
                     break;

                  default: // Keep the fitted size at the box origin (upper half for vertical layouts)
                     if (!direction.equalsIgnoreCase("H"))
                        imgY = height1;
                     break;
               }

               Rectangle2D.Float oneImageBorder = new Rectangle2D.Float(imgX, imgY, w2, h2);

               // Convert the image for PDF/A if requested
               BufferedImage pdfaImg = selectPdfaImage( image, apparence);
               // The selected image is re-encoded as PNG bytes and loaded as an image XObject of
               // the prepared document, so an alpha channel in it is carried over.
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               ImageIO.write(pdfaImg, "png", baos);
               PDImageXObject pdImage = PDImageXObject.createFromByteArray(visibleSignatureDocument,
                     baos.toByteArray(), "png");

               // When the text comes first, the image moves right by width/2 (horizontal) or down
               // by height/2 (vertical) into the other half of the box.
               Point2D.Float point2D;
               if (!apparence.isOnly_image() && apparence.isTextBeforeImage()) {
                  if ("H".equals(direction)) {
                     point2D = new Point2D.Float(oneImageBorder.x + width/2, oneImageBorder.y);
                  } else {
                     point2D = new Point2D.Float(oneImageBorder.x, oneImageBorder.y - height/2);
                  }
               } else {
                  point2D = new Point2D.Float(oneImageBorder.x, oneImageBorder.y);
               }

               cs.drawImage(pdImage, point2D.x, point2D.y, oneImageBorder.width, oneImageBorder.height);

               // Restoring here, before the text is written, means the text starts from the same
               // graphics state as the image.
               cs.restoreGraphicsState();

               // Write the label text next to the image
               if (!apparence.isOnly_image()) {
                  boolean textBeforeImage = apparence.isTextBeforeImage();
                  Rectangle2D.Float imageBox = oneImageBorder;
                  float height2 = height;
                  float width2 = width;
                  Rectangle2D.Float textBox;
                  // In this coordinate system box.y is the top edge of the text block, because
                  // writeWrappedText starts one fontSize below it and moves down. A horizontal
                  // split therefore starts the text at y = height, the top of the box.
                  if ("H".equals(dir)) {
                     if (textBeforeImage) {
                        textBox = new Rectangle2D.Float(0, height2, width2 - (imageBox.x + imageBox.width), height2);
                     } else {
                        textBox = new Rectangle2D.Float(imageBox.x + imageBox.width, height2, width2 - (imageBox.x + imageBox.width), height2);
                     }
                  } else {
                     if (textBeforeImage) {
                        textBox = new Rectangle2D.Float(0, height2, width2, imageBox.y);
                     } else {
                        textBox = new Rectangle2D.Float(0, imageBox.y, width2, imageBox.y);
                     }
                  }
                 writeWrappedText(visibleLabel, apparence.getFontSize(), apparence.isScaleFont(), textBox, cs,visibleSignatureDocument);
               }
            } else {
               // Without an image the text starts at the top of the box (y = height) and may use
               // its full width and height.
               Rectangle2D.Float textBox = new Rectangle2D.Float(0, height, width, height);
               writeWrappedText(visibleLabel, apparence.getFontSize(), apparence.isScaleFont(), textBox,cs , visibleSignatureDocument);
               cs.restoreGraphicsState();
            }
            // Closing the stream flushes the content for this apparence before the next page is
            // built or the document is saved.
            cs.close();
         
         }
         // The prepared document is saved only after every apparence has its page, field and
         // appearance, so one call produces one PDF.
         visibleSignatureDocument.save(appearanceBuffer);
         return new ByteArrayInputStream(appearanceBuffer.toByteArray());

      }catch (IOException e) {
         // On IOException the error is logged and thrown to the caller.
         LOGGER.error(e.getMessage(),e);
         throw e;
      }
}
   
   /**
    * Returns the input unchanged unless a PDF/A signature is requested. In that case it returns a
    * grayscale copy when gray is set and an RGB copy otherwise; neither target type has an alpha
    * channel.
    */
   private static BufferedImage selectPdfaImage( BufferedImage image, CapiPDFApparence apparence) {
      if (!apparence.isPDFASignature()) {
         return image;
      }
   
      if (apparence.isGray()) {
         return toGrayscale(image);
      } else {
         return toRgb(image);
      }
   }

   /**
    * Same size fitting as drawWrappedText, but it writes PDF text operators into cs. The font is
    * loaded into doc, the prepared document, on every call. cs must be outside a text object on
    * entry, because this method opens its own and closes it at the end.
    */
   private static void writeWrappedText(String text, int fontSize, boolean scaleFont, Rectangle2D.Float box, PDPageContentStream cs, PDDocument doc) throws IOException {
   //Begin stream
   PDFont font = PDType0Font.load(doc, PadesUtils.class.getResourceAsStream(FONT_REGULAR_RESOURCE));
   cs.beginText();
   cs.setNonStrokingColor(Color.black);

   //Create a StringWrap instance
   StringWrap wrap = new StringWrap();

   //Set font and font size.
   cs.setFont(font, fontSize);

   //Operate wrap
   List<String> lines = splitLines(text); //Split base text
   // Wrapping measures with the same PDFBox font that is written to the stream, so the checked
   // widths match the printed ones.
   List<String> result = wrap.performWrap(lines, box.width, font, fontSize);

   try {
      if (scaleFont) {
         while (!textOverflows(result, font, fontSize, box.width, box.height) && fontSize < 100) {
            fontSize++;

            //Re-split text
            result = splitLines(text);
            //Re-perform test
            result = wrap.performWrap(result, box.width, font, fontSize);
         }
      }

      // Stops at size 1 even if the text still overflows, so very long labels are printed at size
      // 1 and may spill outside the box.
      while (textOverflows(result, font, fontSize, box.width, box.height) && fontSize > 1) {
         fontSize--;

         //Re-split text
         result = splitLines(text);

         //Re-perform test
         result = wrap.performWrap(result, box.width, font, fontSize);
      }


      //Reset font and font size
      cs.setFont(font, fontSize);
   } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
   }

   // A leading of 1.15 x fontSize matches the per-line height in textOverflows, so the block
   // checked for height is the block that is printed.
   cs.setLeading(fontSize * 1.15f);
   // The first baseline lies one font size below the top edge box.y; each newLine then moves down
   // by the leading.
   cs.newLineAtOffset(box.x, box.y - fontSize);
   for (String line : result) {
      cs.showText(line);
      cs.newLine();
   }
   cs.endText();
}
   
   /**
    * Splits on LF or CRLF. When the split gives a single piece, the original string is kept as it
    * is, including any trailing break: "a\n" stays "a\n". Trailing empty lines are dropped by
    * String.split when there are several lines, so "a\nb\n" gives ["a", "b"].
    */
   private static List<String> splitLines(String text) {

      List<String> ret = new ArrayList<String>();

      String[] tmp = text.split("\\r?\\n");

      if (tmp.length > 1) {
         ret.addAll(Arrays.asList(tmp));
      } else {
         ret.add(text);
      }
      return ret;
   }
   
   /**
    * Checks total height first, then the width of each line. At size 10, three lines need 3 x 11.5
    * = 34.5 points, which overflows a 30-point box. A line measuring 5000 glyph units at size 12
    * is 5000/1000 x 12 = 60 points wide. An empty list never overflows.
    */
   private static boolean textOverflows(List<String> linesList, PDFont font, int fontSize, float width, float height) throws IOException {
      //Check the total height first, then the width of each line
      float text_ar_real_width = 0.0f;
      float text_ar_real_height = fontSize * 1.15f;

      if (text_ar_real_height  * linesList.size() > height) {
         return true;
      }

      for (String line : linesList) {
         text_ar_real_width = (font.getStringWidth(line) / 1000.0f) * fontSize;
         if (text_ar_real_width > width) {
            return true;
         }
      }

      return false;
   }

   /**
    * An explicit visible label is used as is. Otherwise the name, organisation and title are
    * joined with line breaks, so name "A" with title "B" gives "A\nB". The date is appended in
    * every case unless showNameOnly is set. The whole label is then trimmed and each tab becomes
    * four spaces.
    */
   private static String buildLabelText( CapiPDFApparence apparence) {
      String signerName = "";
      if (apparence.getVisibleLabel() != null) {
         signerName = apparence.getVisibleLabel();
      } else {
         String name = apparence.getName();
         // An empty name adds nothing, and the separator checks below keep the label from starting
         // with a blank line.
         if (!Util.isNullOrEmpty(name)) {
            signerName += name;
         }
   
         if (!apparence.isShowNameOnly()) {
            /*
             * Check Organization: omessa se nulla, 'null' o se contiene la stringa 'non presente'
             */
            String org = apparence.getOrganization();
            if (org != null && !org.trim().toLowerCase().contains("non presente") && org.trim().compareToIgnoreCase("null") != 0) { 
               if (!signerName.isEmpty()) {
                  signerName+="\n";
               }
               signerName += org;
            }
   
            /*
             * Check Title: omesso se nullo, 'null' o se contiene la stringa 'non presente'
             */
            String title = apparence.getTitle();
            if (title != null && !title.trim().toLowerCase().contains("non presente") && title.trim().compareToIgnoreCase("null") != 0) { 
               if (!signerName.isEmpty()) {
                  signerName+="\n";
               }
               signerName += title;
            }
         }
      }
   
      // Uses the signing time when present and otherwise the current time. It is formatted in the
      // apparence's time zone, or UTC when none is set; an unrecognised zone ID makes TimeZone
      // fall back to GMT.
      if (apparence.isShowDateTime() && !apparence.isShowNameOnly()) {
         if (!signerName.isEmpty()) {
            signerName+="\n";
         }
         Date d = new Date();
         if (apparence.getSigningTimeCal() != null) {
            d = apparence.getSigningTimeCal().getTime();
         }
   
         SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
         sdf.setTimeZone(TimeZone.getTimeZone(apparence.getTimeZone() == null ? "UTC" : apparence.getTimeZone()));
         String date = sdf.format(d);
         signerName += date;
      }
      signerName = signerName.trim();
      signerName = signerName.replace("\t", "    ");
      return signerName;
   }

   /**
    * Validates the apparence and builds a PDFBox visible-signature template from a raster drawn at
    * four times the box size. It returns null for a null apparence, a negative position or a
    * non-positive size. An IOException while designing is logged: the result is null if it happens
    * before the properties object exists, and a non-null object otherwise.
    */
   @Deprecated
   public static PDVisibleSigProperties getPDVisibleSigProperties(CapiPDFApparence apparence) throws CapiException{

      if (apparence == null) {
         return null;
      }

      BufferedImage image = apparence.getImage();
      String visibleLabel = apparence.getVisibleLabel();
      
      int fontSize = apparence.getFontSize();
      float posX = apparence.getPosX();
      float posY = apparence.getPosY();
      float width = apparence.getWidth();
      float height = apparence.getHeight();
      String name = apparence.getName();
      String organization = apparence.getOrganization();
      String title = apparence.getTitle();
      String fieldName = apparence.getFieldName();
      boolean showDateTime = apparence.isShowDateTime();
      int page = apparence.getPage();
      boolean only_image = apparence.isOnly_image();
      int resizeMode = apparence.getResizeMode();
      boolean scaleFont = apparence.isScaleFont();
      Calendar signingTimeCal = apparence.getSigningTimeCal();
      boolean pdfaSignature = apparence.isPDFASignature();
      boolean gray = apparence.isGray();
      String location = apparence.getLocation();
      String reason = apparence.getReason();
      PDDocument pdDocument = apparence.getPdDocument();
      int anchorVisibleCorner = apparence.getAnchorCorner();
      boolean showNameOnly = apparence.isShowNameOnly();

      if (posX < 0) {
         LOGGER.error("wrong signature position");
         return null;
      }
      if (posY < 0) {
         LOGGER.error("wrong signature position");
         return null;
      }
      if (width <= 0 || height <= 0) {
         LOGGER.error("wrong signature size");
         return null;
      }

      PDVisibleSigProperties signatureProperties = null;

      // The cast binds before the multiplication, so a width of 50.7 gives 50 * 4 = 200 pixels.
      int width_signBox = (int) width * 4;
      int height_signBox = (int) height * 4;

      int width_ar = width_signBox;    // Authorised Rectangle: Draw area in the area below
      int height_ar = height_signBox;
      int tmpax_textBox = 0;                                   //In case we have sign image, the X for text
      int tmpay_textBox = 0;
      int fontsize_ar = fontSize * 4;

      if (image != null) {
         // Resize PNG which needed for visible signature
         String dir = "H";

         // In the raster, y grows downward. A vertical split keeps the image in the top half and
         // moves the text to y = height_signBox/2; a horizontal split moves the text to the right
         // half.
         if (!only_image) {
            float width_img = image.getWidth();                     // we want an image height which is maximum half
            float height_img = image.getHeight();                   // of total signature's height also in case of
            // a text+image signature

            if (width_img / width > height_img / height) {
               height_ar = height_signBox / 2;
               tmpay_textBox = height_signBox / 2;
               dir = "V";
            } else {
               width_ar = width_signBox / 2;
               tmpax_textBox = width_signBox / 2;
               dir = "H";
            }

         }

         // The image is resized to the area it owns, not to the whole signature box.
         image = resizeImage(image, width_ar, height_ar, resizeMode, dir);

      }

      String signerName = "";
      Date d = new Date();

      if (signingTimeCal != null) {
         d = signingTimeCal.getTime();
      }

      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
      sdf.setTimeZone(TimeZone.getTimeZone(apparence.getTimeZone() == null ? "UTC" : apparence.getTimeZone()));
      String date = sdf.format(d);

      if (visibleLabel != null) {
         signerName = visibleLabel;
      } else {

         if (!Util.isNullOrEmpty(name)) {
            signerName += name;
         }

         if (!showNameOnly) {
            /*
             * Check Organization: omessa se nulla, 'null' o se contiene la stringa 'non presente'
             */
            if (organization != null && !organization.trim().toLowerCase().contains("non presente") && organization.trim().compareToIgnoreCase("null") != 0) {
               if (!signerName.isEmpty()) {
                  signerName+="\n";
               }
               signerName += organization;
            }

            /*
             * Check Title: omesso se nullo, 'null' o se contiene la stringa 'non presente'
             */
            if (title != null && !title.trim().toLowerCase().contains("non presente") && title.trim().compareToIgnoreCase("null") != 0) {
               if (!signerName.isEmpty()) {
                  signerName+="\n";
               }
               signerName += title;
            }
         }
      }
      
      if (showDateTime && !showNameOnly) {
         if (!signerName.isEmpty()) {
            signerName+="\n";
         }
         signerName += date;
      }

      // Definizione dell'immagine grande quanto la firma che si vuole andare a inserire
      BufferedImage signatureImage = new BufferedImage(width_signBox, height_signBox,
            BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = signatureImage.createGraphics();
      // The canvas ends up fully transparent. The Src composite then copies later drawings,
      // including their alpha, without blending.
      g.clearRect(0, 0, width_signBox, height_signBox);
      g.drawRect(0, 0, (width_signBox - 1), (height_signBox - 1));
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0,  0, width_signBox, height_signBox);
      g.setComposite(AlphaComposite.Src);

      if (!only_image) {

         // Text size and area are also multiplied by four, so the label keeps its proportions when
         // the raster is scaled back into width x height.
         TextContainer text = new TextContainer(
               signerName,
               width_ar, height_ar, "Arial", Font.PLAIN, fontsize_ar,
               anchorVisibleCorner);

         BufferedImage annotationImage = new BufferedImage(width_ar, height_ar, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g2 = annotationImage.createGraphics();
         g2.drawRect(0, 0, width_ar - 1, height_ar - 1);
         g2.setComposite(AlphaComposite.Clear);
         g2.fillRect(0,  0, width_ar, height_ar);
         g2.setComposite(AlphaComposite.Src);

         text.paint(g2, scaleFont);

         // disegno l'immagine con il testo nell'immagine della firma
         g.drawImage(annotationImage, tmpax_textBox, tmpay_textBox, null);
      }
      
      if (image != null) {
         // The image is drawn after the text at the origin, so where the two overlap the image
         // wins.
         g.drawImage(image, 0, 0, null);
      }

      // Unlike selectPdfaImage, the conversion here applies to the whole composed raster, text
      // included.
      if (pdfaSignature) {
         if (gray) {
            signatureImage = toGrayscale(signatureImage);
         } else {
            signatureImage = toRgb(signatureImage);
         }
      }

      try {
         LOGGER.debug("[addSigner] page: " + page);

         // The designer gets the unscaled width and height, so the four-times raster is shrunk
         // into the requested box. The y value passed is the page height minus posY.
         PDVisibleSignDesigner vs_previous = new PDVisibleSignDesigner(pdDocument, signatureImage, page);
         vs_previous.height(height);
         vs_previous.width(width);
         float pdfheight = vs_previous.getPageHeight();
         vs_previous.xAxis(posX);
         vs_previous.yAxis(pdfheight - posY);
         vs_previous.signatureFieldName(fieldName);
         signatureProperties = new PDVisibleSigProperties();
         signatureProperties.signerName(name);
         signatureProperties.signerLocation(location);
         signatureProperties.signatureReason(reason);
         signatureProperties.preferredSize(0);
         signatureProperties.page(page);
         signatureProperties.visualSignEnabled(true);
         signatureProperties.setPdVisibleSignature(vs_previous);
         signatureProperties.buildSignature();
         LOGGER.debug("getPDVisibleSigProperties done");

      } catch (IOException e) {
         LOGGER.error(e.getMessage());
      }
      return signatureProperties;
   }

   // Draws the image into a box of the given size according to the resize mode;
   // modes other than 1-4 return the original image
   private static BufferedImage resizeImage(BufferedImage image, float width, float height, int resizeMode, String dir) {
      // A null image or a non-positive target size returns null instead of an image.
      if (image == null || width <= 0 || height <= 0) {
         return null;
      }
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      int newWidth = Math.round(width);
      int newHeight = Math.round(height);

      BufferedImage resized;
      // Images without alpha keep their own type and get a white background, so uncovered margins
      // are white. Images with alpha go into ARGB and keep transparent margins.
      if (!image.getColorModel().hasAlpha()) {
         resized = new BufferedImage(newWidth, newHeight, image.getType());
      } else {
         resized = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
      }
      Graphics2D g = resized.createGraphics();
      if (!image.getColorModel().hasAlpha()) {
         g.setBackground(Color.WHITE);
         g.clearRect(0, 0, newWidth, newHeight);
      }

      if (resizeMode == 1) {
         g.drawImage(image, 0, 0, newWidth, newHeight, 0, 0, imageWidth, imageHeight, null);
         g.dispose();
         return resized;
      }
      // Modes 2 to 4 and any mode above 5 fit the image while keeping its aspect ratio; mode 5,
      // zero and negative modes fall through to return the input unchanged. The integer maths
      // truncates: a 400x100 image in 100x50 gives width 200 at height 50, then height 50*100/200
      // = 25 at width 100.
      if (resizeMode != 5 && resizeMode > 1) {
         int scaledHeight;
         int scaledWidth;
         if (newWidth < newHeight) {
            scaledHeight = imageHeight * newWidth / imageWidth;
            scaledWidth = newWidth;
            if (scaledHeight > newHeight) {
               scaledWidth = newWidth * newHeight / scaledHeight;
               scaledHeight = newHeight;
            }
         } else {
            scaledWidth = imageWidth * newHeight / imageHeight;
            scaledHeight = newHeight;
            if (scaledWidth > newWidth) {
               scaledHeight = newHeight * newWidth / scaledWidth;
               scaledWidth = newWidth;
            }
         }

         int x = 0;
         int y = 0;
         // Mode 2 centres the image. Mode 3 aligns it right (horizontal) or to the bottom
         // (vertical). Mode 4 aligns it left (horizontal) or centres it at the top (vertical).
         // Other fitting modes leave it at the top-left corner.
         if (resizeMode == 2) {
            x = (newWidth - scaledWidth) / 2;
            y = (newHeight - scaledHeight) / 2;
         } else if (resizeMode == 3) {
            if (dir.equalsIgnoreCase("H")) {
               x = newWidth - scaledWidth;
               y = (newHeight - scaledHeight) / 2;
            } else {
               x = (newWidth - scaledWidth) / 2;
               y = newHeight - scaledHeight;
            }
         } else if (resizeMode == 4) {
            if (dir.equalsIgnoreCase("H")) {
               y = (newHeight - scaledHeight) / 2;
            } else {
               x = (newWidth - scaledWidth) / 2;
            }
         }
         g.drawImage(image, x, y, scaledWidth + x, scaledHeight + y, 0, 0, imageWidth, imageHeight, null);
         g.dispose();
         return resized;
      }
      return image;
   }
   
   /**
    * Returns the same instance when the image is already 8-bit gray. Otherwise it first converts
    * to RGB, so alpha is removed before the gray conversion.
    */
   private static BufferedImage toGrayscale(BufferedImage image) {
      if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
         return image;
      }
      BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
      BufferedImage rgbImage = toRgb(image);
      ColorConvertOp op = new ColorConvertOp(rgbImage.getColorModel().getColorSpace(), grayImage.getColorModel().getColorSpace(), null);
      op.filter(rgbImage, grayImage);
      return grayImage;
   }
   
   /**
    * A null input gives null, and an image that is already TYPE_INT_RGB is returned as the same
    * instance, so callers may receive their own image back.
    */
   private static BufferedImage toRgb(BufferedImage image) {
     if (image == null) {
        return null;
     }

      if (image.getType() == BufferedImage.TYPE_INT_RGB) {
         return image;
      }
      BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g2d = rgbImage.createGraphics();
      g2d.setColor(Color.WHITE);
      g2d.fillRect(0, 0, rgbImage.getWidth(), rgbImage.getHeight());
      g2d.dispose();

      ColorConvertOp op = new ColorConvertOp(image.getColorModel().getColorSpace(), rgbImage.getColorModel().getColorSpace(), null);
      op.filter(image, rgbImage);
      return rgbImage;
   }
   
   /**
    * Returns the array stored directly under dictKey, or the array an indirect reference there
    * points to. A missing key or a reference to a non-array gives null. A direct value that is
    * neither an array nor a COSObject makes the cast throw ClassCastException.
    */
   public static COSArray parseArray(COSDictionary value, String dictKey) {
      COSArray ret = null;
      COSBase tmp = value.getItem(dictKey);
      if (tmp != null) {
         if (tmp instanceof COSArray) {
            ret = (COSArray) tmp;
         } else if (((COSObject) tmp).getObject() instanceof COSArray) {
            ret = (COSArray) ((COSObject) tmp).getObject();
         } 
      }
      return ret;
   }

   /**
    * Reads the catalog's DSS dictionary into a PadesDssInfo holding its Certs, OCSPs and CRLs
    * entries. It returns null when the trailer, root or DSS is missing. On a CapiException or
    * IOException the error is logged and the partly filled object is returned, because it is
    * created before the arrays are read.
    */
   public static PadesDssInfo retrieveDssInfo(PDDocument pd) {

      PadesDssInfo padesDssInfo = null;

      try {
         COSDictionary trailer = pd.getDocument().getTrailer();
         if (trailer == null) {
            LOGGER.error("[initialize] trailer is null.");
            return null;
         }
         COSDictionary root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT);
         if (root == null) {
            LOGGER.error("[initialize] root is null");
            return null;
         }
         COSDictionary dss = (COSDictionary) root.getDictionaryObject("DSS");
         if (dss != null) {
            padesDssInfo = new PadesDssInfo(pd, dss);
            COSArray certificates = PadesUtils.parseArray(dss, "Certs");
            if (certificates != null) {
               for (int i = 0; i < certificates.size(); i++) {
                  // Each entry must resolve to a stream; any other object type makes the cast
                  // throw ClassCastException, which is not caught here.
                  COSStream element = (COSStream) certificates.getObject(i);
                  byte[] elementbyte = Util.getBytesFromInputStream(element.createInputStream());
                  Certificate cert = new Certificate(elementbyte);
                  padesDssInfo.getCerts().add(cert);
               }
            }

            COSArray ocsps = PadesUtils.parseArray(dss, "OCSPs");
            if (ocsps != null) {
               for (int i = 0; i < ocsps.size(); i++) {
                  COSStream element = (COSStream) ocsps.getObject(i);
                  byte[] elementbyte = Util.getBytesFromInputStream(element.createInputStream());
                  BasicOCSPResp ocspResp = OcspUtils.getInstaceByBytes(elementbyte);
                  // OCSP entries that OcspUtils cannot turn into a response are skipped rather
                  // than stored as null.
                  if (ocspResp != null) {
                     padesDssInfo.getOcsps().add(ocspResp);
                  }
               }
            }

            COSArray crls = PadesUtils.parseArray(dss, "CRLs");
            if (crls != null) {
               for (int i = 0; i < crls.size(); i++) {
                  COSStream element = (COSStream) crls.getObject(i);
                  CRL crl = new CRL(element.createInputStream());
                  padesDssInfo.getCrls().add(crl);
               }
            }
         }
      } catch (CapiException e) {
         LOGGER.error("Impossibile Parsare DSS Pdf", e);
      } catch (IOException e) {
         LOGGER.error("Impossibile Parsare DSS Pdf", e);
      }

      return padesDssInfo;
   }

   /**
    * Returns signature fields that are either filled (accepted by isSignatureField) or have no
    * value, in depth-first order. An empty list means there is no AcroForm or no fields.
    */
   public static LinkedList<PadesSignatureInformation> retrieveSignatures(PDDocument pdDocument) {
      LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
      PadesDssInfo dssInfo = PadesUtils.retrieveDssInfo(pdDocument);
      
      PDAcroForm acroForm = pdDocument.getDocumentCatalog().getAcroForm();
      if (acroForm == null) {
         return signatures;
      }

      List<PDField> fields = acroForm.getFields();
      if (fields != null && fields.size() > 0) {
         for (PDField field : fields) {
            signatures.addAll(PadesUtils.findSignatures(field, dssInfo, 0));
         }
      } else {
         LOGGER.debug("[findSignature] no fields");
      }

      return signatures;
   }

   /**
    * Same walk restricted to filled signature fields. Only this variant sorts its result, using
    * CompareByteRangeSignature.
    */
   public static LinkedList<PadesSignatureInformation> retrieveNotEmptySignatures(PDDocument pdDocument) {
      LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
      PadesDssInfo dssInfo = PadesUtils.retrieveDssInfo(pdDocument);
      
      PDAcroForm acroForm = pdDocument.getDocumentCatalog().getAcroForm();
      if (acroForm == null) {
         return signatures;
      }

      List<PDField> fields = acroForm.getFields();
      if (fields != null && fields.size() > 0) {
         for (PDField field : fields) {
            signatures.addAll(PadesUtils.findSignatures(field, dssInfo, 1));
         }
         Collections.sort(signatures, new CompareByteRangeSignature());
      } else {
         LOGGER.debug("[findSignature] no fields");
      }

      return signatures;
   }

   /**
    * Same walk restricted to signature fields whose value is null.
    */
   public static LinkedList<PadesSignatureInformation> retrieveEmptySignatures(PDDocument pdDocument) {
      LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
      PadesDssInfo dssInfo = PadesUtils.retrieveDssInfo(pdDocument);
      
      PDAcroForm acroForm = pdDocument.getDocumentCatalog().getAcroForm();
      if (acroForm == null) {
         return signatures;
      }

      List<PDField> fields = acroForm.getFields();
      if (fields != null && fields.size() > 0) {
         for (PDField field : fields) {
            signatures.addAll(PadesUtils.findSignatures(field, dssInfo, 2));
         }
      } else {
         LOGGER.debug("[findSignature] no fields");
      }

      return signatures;
   }

   /**
    * flag 0 keeps fields that are filled or have no value. A field whose V has no SubFilter passes
    * neither test and is left out. flag 1 keeps filled fields only, flag 2 keeps fields with no
    * value only, and any other flag keeps nothing but still recurses.
    */
   private static LinkedList<PadesSignatureInformation> findSignatures(PDField field, PadesDssInfo dssinfo, int flag) {
      LinkedList<PadesSignatureInformation> ss = new LinkedList<PadesSignatureInformation>();

      if (field instanceof PDSignatureField) {
         PDSignatureField sf = (PDSignatureField) field;
         String name = sf.getFullyQualifiedName();
         LOGGER.debug("[findSignature] Found Signature Name: " + name);

         if (flag == 0) {
            if ((isSignatureField(sf.getCOSObject()) || sf.getValue() == null) && !hasSignatureNamed(name, ss)) {
               ss.add(new PadesSignatureInformation(sf, dssinfo));
               LOGGER.debug("[findSignature] Filled SignatureField added.");
            }
         } else if (flag == 1) {
            if (isSignatureField(sf.getCOSObject()) && !hasSignatureNamed(name, ss)) {
               ss.add(new PadesSignatureInformation(sf, dssinfo));
               LOGGER.debug("[findSignature] Filled SignatureField added.");
            }
         } else {
            if (flag == 2 && sf.getValue() == null && !hasSignatureNamed(name, ss)) {
               ss.add(new PadesSignatureInformation(sf, dssinfo));
               LOGGER.debug("[findSignature] Filled SignatureField added.");
            }
         }
      }

      // Children are searched with the same flag and their results are appended after this field's
      // own entry.
      if (field instanceof PDNonTerminalField) {
         PDNonTerminalField sf = (PDNonTerminalField) field;
         for (PDField child : sf.getChildren()) {
            ss.addAll(findSignatures(child, dssinfo, flag));
         }
      }
      return ss;
   }

}
