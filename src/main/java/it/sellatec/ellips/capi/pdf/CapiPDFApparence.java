/*
 * Mutable settings bean read by the appearance-building code. It records where the signature box
 * sits (page, position, size, anchor corner) and what it shows (text fields, an image or image
 * path, date and time). It also records how the box is laid out (resize mode, font size and
 * scaling, gray, text before image). Setters store values without checking them, so the integer
 * modes stay in range only when callers pass the constants declared here.
 */
package it.sellatec.ellips.capi.pdf;

import java.awt.image.BufferedImage;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 *
 * Settings for the visible appearance of a PDF signature
 *
 */
public class CapiPDFApparence {

    /**
     * Resize modes are plain int codes 1 to 5 held in resizeMode; nothing here rejects other
     * values.
     */
    public final static int RESIZE_MODE_ALL = 1;
    public final static int RESIZE_MODE_CENTER = 2;
    public final static int RESIZE_MODE_R = 3;
    public final static int RESIZE_MODE_L = 4;
    public final static int RESIZE_MODE_NONE = 5;
    /**
     * Anchor codes 0 and 1 go into anchorCorner, which defaults to top left.
     */
    public final static int ANCHOR_TOP_LEFT = 0;
    public final static int ANCHOR_BOTTOM_LEFT = 1;

    /**
     * Position and size default to 0 until a setter is called.
     */
    private float posX;
    private float posY;

    private float width;
    private float height;

    /**
     * Page number defaults to 0; pageToSign is a separate String setting, and neither setter
     * changes the other.
     */
    private int page;

    private boolean onlyImage = false;
    /**
     * Image to be inserted
     */
    private BufferedImage image = null;

    /**
     * Image path to be inserted
     */
    private String customImagePath;

    /**
     * visibleLabel, customImagePath, timeZone and pageToSign default to null, unlike the text
     * fields below, which start as empty strings.
     */
    private String visibleLabel;

    private int fontSize;

    /**
     * Unless changed, the box resizes in center mode.
     */
    private int resizeMode = RESIZE_MODE_CENTER;

    /**
     * Date and time are shown by default; the other display flags start false.
     */
    private boolean showDateTime = true;

    private boolean scaleFont = false;

    /**
     * Empty strings rather than null let readers use these text values without null checks until a
     * setter stores null.
     */
    private String location = "";

    private String reason = "";

    private String name = "";

    private String organization = "";

    private String title = "";

    private String fieldName = "";

    private boolean pdfaSignature = false;

    private boolean gray = false;

    /**
     * Null until set; the appearance has no signing time of its own.
     */
    private Calendar signingTimeCal = null;

    /**
     * The document is held by reference; this object neither opens nor closes it.
     */
    private PDDocument pdDocument = null;

    private String timeZone;

    private int anchorCorner = ANCHOR_TOP_LEFT;
    
    private boolean showNameOnly = false;

    private boolean textBeforeImage = false;

    private String pageToSign;
    
    public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getVisibleLabel() {
        return visibleLabel;
    }

    public void setVisibleLabel(String visibleLabel) {
        this.visibleLabel = visibleLabel;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * The accessor pair uses the name Only_image but reads and writes the onlyImage field.
     */
    public boolean isOnly_image() {
        return onlyImage;
    }

    public void setOnly_image(boolean only_image) {
        this.onlyImage = only_image;
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * image and customImagePath are independent fields; setting one does not clear the other.
     */
    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public String getCustomImagePath() {
        return customImagePath;
    }

    public void setCustomImagePath(String customImagePath) {
        this.customImagePath = customImagePath;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    /**
     * Stored as given; pass one of the RESIZE_MODE constants.
     */
    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public boolean isShowDateTime() {
        return showDateTime;
    }

    public void setShowDateTime(boolean showDateTime) {
        this.showDateTime = showDateTime;
    }

    public boolean isScaleFont() {
        return scaleFont;
    }

    public void setScaleFont(boolean scaleFont) {
        this.scaleFont = scaleFont;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isPDFASignature() {
        return pdfaSignature;
    }

    public void setPDFASignature(boolean pdfaSignature) {
        this.pdfaSignature = pdfaSignature;
    }

    public boolean isGray() {
        return gray;
    }

    public void setGray(boolean gray) {
        this.gray = gray;
    }

    public Calendar getSigningTimeCal() {
        return signingTimeCal;
    }

    /**
     * The Calendar is stored by reference, so later changes the caller makes to it are seen here.
     */
    public void setSigningTimeCal(Calendar signingTimeCal) {
        this.signingTimeCal = signingTimeCal;
    }

    public PDDocument getPdDocument() {
        return pdDocument;
    }

    public void setPdDocument(PDDocument pdDocument) {
        this.pdDocument = pdDocument;
    }

    public int getAnchorCorner() {
        return anchorCorner;
    }

    /**
     * Stored as given; pass ANCHOR_TOP_LEFT or ANCHOR_BOTTOM_LEFT.
     */
    public void setAnchorCorner(int anchorCorner) {
        this.anchorCorner = anchorCorner;
    }

    public boolean isShowNameOnly() {
        return showNameOnly;
    }

    public void setShowNameOnly(boolean showNameOnly) {
        this.showNameOnly = showNameOnly;
    }

    public boolean isTextBeforeImage() {
        return textBeforeImage;
    }

    public void setTextBeforeImage(boolean textBeforeImage) {
        this.textBeforeImage = textBeforeImage;
    }

    public String getPageToSign() {
        return pageToSign;
    }

    public void setPageToSign(String pageToSign) {
        this.pageToSign = pageToSign;
    }
}
