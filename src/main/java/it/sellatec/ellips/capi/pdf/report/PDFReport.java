/*
 * Builds a multi-page PDF validation report with PDFBox from a ValidatedDocument. The report has a
 * summary table of signatures and timestamps, a detail page for each signer, timestamp and
 * countersigner (plus continuation pages), and an appendix of issuing certificates. The
 * constructor collects signer and document-timestamp reports from the document tree and loads two
 * embedded fonts; createPdfReportFull then runs buildReport, which writes the pages in that fixed
 * order. A shared cursorX/cursorY pair positions text across methods and is held inside a 20pt
 * side margin and a 40pt bottom margin. Summary rows register links whose page numbers stay empty
 * until each detail page is created; only after all pages exist are the numbers drawn and GoTo
 * annotations attached.
 */
package it.sellatec.ellips.capi.pdf.report;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.Version;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ReportMessageEnum;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.core.qc.PdsLocation;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.Constants;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.slf4j.Logger;

public class PDFReport {

    /**
     * Result badge palette: each strong color is the border and label color and its light partner
     * the fill; green marks a valid result, red an invalid one, orange a warning, and blue a valid
     * result while FEA is active.
     */
    private static final Color colorGreen = new Color(42,134,59);
    private static final Color colorLightGreen = new Color(239,249,236);
    private static final Color colorRed = new Color(213,29,45);
    private static final Color colorLightRed = new Color(253,238,242);
    private static final Color colorOrange = new Color(244,154,33);
    private static final Color colorLightOrange = new Color(254,246,232);
    private static final Color colorBlue = new Color(41,113,174);
    private static final Color colorLightBlue = new Color(206,232,255);
    private static final Color colorLinkBlue = new Color(57,117,194);

    /**
     * colorGray fills the table header bar, colorWhite paints its rounded corner cut-outs and
     * colorLightGray is used for separator lines.
     */
    private static final Color colorGray = new Color(210,212,209);
    private static final Color colorWhite = new Color(255,255,255);
    private static final Color colorLightGray = new Color(231,230,230);

    /**
     * Default text color; most drawing steps that switch the fill color set it back to this
     * afterwards.
     */
    private static final Color colorDarkGray = new Color(57,59,60);

    /**
     * The link blue expressed as PDF RGB components in the 0..1 range, e.g. 57/255 ≈ 0.224 for
     * red, used as the color of the link annotations.
     */
    private static final PDColor linkPdColor =
        new PDColor(new float[] {
                (float) colorLinkBlue.getRed() / 255F,
                (float) colorLinkBlue.getGreen() / 255F,
                (float) colorLinkBlue.getBlue() / 255F}, PDDeviceRGB.INSTANCE);
    private final PDRectangle pageSize = PDRectangle.A4;

    private PDFont regularFont;
    private PDFont boldFont;

    /**
     * A4 is 841.89pt tall, so this content top sits at about 781.89pt above the bottom edge.
     */
    private final float contentTopY = this.pageSize.getHeight() - 60;

    /**
     * Drawing cursor shared by all writing methods; the helpers below keep X between 20pt from the
     * left and 20pt from the right edge and Y at or above 40pt.
     */
    private float cursorX = 0;
    private float cursorY = 0;

    private ValidatedDocument validatedDocument = null;
    private PDDocument pdDocument = null;
    private String appName = "";
    private boolean showCapiVersion = false;
    private boolean feaActivated = false;

    /**
     * Consumed by createIconForm, which closes the stream after buffering it, so the logo can be
     * drawn only once per instance.
     */
    private InputStream reportLogo;

    /**
     * Holds only the last path element of the name passed in; the constructor strips directory
     * parts.
     */
    private String validatedDocName = "";

    /**
     * Stays null if the dictionary for the requested language cannot be set up; every later
     * getMessage call would then throw NullPointerException.
     */
    private MessageFactory messageFactory = null;
    private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Fixed pattern with zone name, set to the default time zone from Constants in the
     * constructor.
     */
    private SimpleDateFormat dateFormat = null;

    /**
     * Reports in pre-order over the document tree: a document's own signers (or document
     * timestamps) first, then those of each sub-result, each tagged with its depth starting at 1.
     */
    private LinkedList<ValidatedSignerReport> signerReports = null;
    private LinkedList<ValidatedSignerReport> timeStampReports = null;
    /**
     * Running counter advanced once per summary row; its value on entry to addSummaryRows seeds
     * the row numbers passed to SummaryTableRow.
     */
    private int rowCount = 0;

    /**
     * Summary column widths in points: tree level, type, signer, issuer, result, page. Starting at
     * x=25, the columns begin at 75, 125, 300, 475 and 560, and the page link sits at 590. The two
     * trailing zeros pad the array to the length of the header array.
     */
    private static final int[] columnWidths = {50, 50, 175, 175, 85 , 30, 0, 0};

    /**
     * Every created page, stored under its 1-based creation number as a string; link destinations
     * are resolved through this map.
     */
    private final HashMap<String, PDFReportPage> pagesByKey = new HashMap<String, PDFReportPage>();
    /**
     * Summary links keyed by the signer's hashCode as a string, plus one under "appendix"; a later
     * put with the same key replaces the earlier link.
     */
    private final Map<String, SummaryPageLink> summaryLinks = new HashMap<String, SummaryPageLink>();

    /**
     * Pages created so far; writeSummaryTable also reads it to tell whether it is still on the
     * document's first page.
     */
    private int pageCount = 0;

    /**
     * Failures while collecting reports or loading fonts are only logged, so the instance can be
     * left with null reports, document or fonts, and later calls fail on first use.
     */
    public PDFReport(PDFReportParams params) {

        this.appName = params.appName;

        if (!Util.isNullOrEmpty(params.validatedDocName)) {
            // Keeps only the last path element. For example, with '/' as separator, "in/docs/"
            // first loses the trailing slash to become "in/docs" and then becomes "docs". The
            // caller's params object is modified in place.
            if (params.validatedDocName.contains(File.separator)) {
                if (params.validatedDocName.endsWith(File.separator)) {
                    params.validatedDocName = params.validatedDocName.substring(0, params.validatedDocName.length() - 1);
                }
                if (params.validatedDocName.contains(File.separator)) {
                    params.validatedDocName =
                        params.validatedDocName.substring(
                            params.validatedDocName.lastIndexOf(File.separator) + 1);
                }
            }
            this.validatedDocName = params.validatedDocName;
        }
        // Replaces the logger set by the field initializer, so all later errors go to the caller's
        // logger.
        this.logger = params.logger;

        this.showCapiVersion = params.showCapiVer;
        this.feaActivated = params.isFEAActivated;
        this.reportLogo = params.reportLogo;
        try {
            this.messageFactory = new MessageFactory(
                    params.language, "reportDictionary");
        } catch (VolException volException) {
            this.logger.error(
                "unable to setup the language for message factory: " + volException.getMessage());
        }
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        this.dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);

        try {
            this.validatedDocument = params.validatedDoc;
            // Both lists start at level 1 and, unless currentDocumentOnly is set, descend into
            // every sub-result.
            this.signerReports =
                collectSignerReports(this.validatedDocument, 1,
                    params.currentDocumentOnly);
            this.timeStampReports =
                collectTimeStampReports(this.validatedDocument, 1,
                    params.currentDocumentOnly);
            // Fonts are embedded into this document, so the document must exist before
            // PDType0Font.load is called.
            this.pdDocument = new PDDocument();
            InputStream regularFontStream = getClass().getResourceAsStream(
                "/font/Lato-Regular.ttf");
            InputStream boldFontStream = getClass().getResourceAsStream(
                "/font/Lato-Bold.ttf");
            // When either font resource is missing, both fonts stay null and createPdfReportFull
            // fails on its first font access.
            if (regularFontStream != null && boldFontStream != null) {
                this.regularFont =
                    PDType0Font.load(
                        this.pdDocument,
                        regularFontStream);
                this.boldFont =
                    PDType0Font.load(
                        this.pdDocument,
                        boldFontStream);
            }
        } catch (Exception exception) {
            this.logger.error(exception.getMessage());
        }
    }

    /**
     * Depth-first collection: the document's own signers get the given level before recursing. For
     * example, a document with signers A and B and one sub-result holding C yields A(1), B(1),
     * C(2).
     */
    private LinkedList<ValidatedSignerReport> collectSignerReports(
        ValidatedDocument validatedDocument,
        int level,
        boolean currentDocumentOnly) {

        LinkedList<ValidatedSignerReport> signerReports =
            new LinkedList<ValidatedSignerReport>();

        for (ValidatedSigner validatedSigner :
            validatedDocument.getSignersOnly()) {
            signerReports.add(
                new ValidatedSignerReport(validatedSigner, level));
        }

        // Stops at the top document, so every report then has level 1.
        if (currentDocumentOnly) {
            return signerReports;
        }

        for (ValidatedDocument subResult :
            validatedDocument.getSubResults()) {
            signerReports.addAll(
                this.collectSignerReports(subResult,
                    level + 1, currentDocumentOnly));
        }

        return signerReports;
    }

    /**
     * Same traversal as collectSignerReports, but over the document-level timestamps from
     * getTimeStampsOnly.
     */
    private LinkedList<ValidatedSignerReport> collectTimeStampReports(
        ValidatedDocument validatedDocument,
        int level, boolean currentDocumentOnly) {

        LinkedList<ValidatedSignerReport> signerReports =
            new LinkedList<ValidatedSignerReport>();

        for (ValidatedSigner validatedSigner :
            validatedDocument.getTimeStampsOnly()) {
            signerReports.add(
                new ValidatedSignerReport(validatedSigner, level));
        }

        if (currentDocumentOnly) {
            return signerReports;
        }

        for (ValidatedDocument subResult :
            validatedDocument.getSubResults()) {
            signerReports.addAll(
                collectTimeStampReports(subResult, level + 1, currentDocumentOnly));
        }

        return signerReports;
    }

    /**
     * Left margin of 20pt, also the lower bound used by decreaseCursorX.
     */
    private float resetCursorX() {
        this.cursorX = 20F;
        return this.cursorX;
    }
    /**
     * Moves only when the whole step stays within the margin; otherwise the cursor is left
     * unchanged rather than clamped. For example, at 30 a step of 15 is ignored.
     */
    private float decreaseCursorX(float step) {
        if ((this.cursorX - step) >= 20F) {
            this.cursorX -= step;
        }
        return this.cursorX;
    }
    /**
     * The right bound is the page width minus 20, about 575.28 on A4; a step that would pass it is
     * ignored.
     */
    private float increaseCursorX(float step) {
        if ((this.cursorX + step) <=
            (this.pageSize.getWidth() - 20F)) {
            this.cursorX += step;
        }
        return this.cursorX;
    }

    /**
     * Y never drops below 40. At cursorY 50 a 15pt step would give 35, so the call does nothing
     * and later text lands on the same line; callers that need room check before writing.
     */
    private float decreaseCursorY(float step) {
        if ((this.cursorY - step) >= 40F) {
            this.cursorY -= step;
        }
        return this.cursorY;
    }

    /**
     * Needs the fonts loaded by the constructor. The initial Y only places the optional logo:
     * writeSummaryPage draws it 30pt below this Y at x=20 and then resets cursorY. With a font box
     * 1200 units high, Y = 781.89 - 7.5 - 1.2*12/4 = 770.79.
     */
    public boolean createPdfReportFull() {

        this.resetCursorX();
        this.cursorY =
            this.contentTopY -
            (3F + 4.5F)
            - (this.regularFont.getFontDescriptor().getFontBoundingBox()
                .getHeight() / 1000f) * 12F / 4F;

        return this.buildReport();
    }

    /**
     * Order matters here. The summary creates one link per row with an empty page number; each
     * detail page and the appendix then fill in their own link's destination. Only after that are
     * the numbers drawn and the annotations attached. Any exception ends the build with false.
     */
    private boolean buildReport() {

        boolean valid = false;

        try {
            // first page: summary
            valid = this.writeSummaryPage();

            // Document timestamps come first, matching the row order written by writeSummaryPage,
            // so page numbers rise down the summary table.
            boolean validSignerDetails = true;
            for (ValidatedSignerReport signerReport : this.timeStampReports) {
                validSignerDetails &= this.writeSignerDetails(
                    signerReport.getSigner());
            }
            for (ValidatedSignerReport signerReport : this.signerReports) {
                validSignerDetails &= this.writeSignerDetails(
                    signerReport.getSigner());
            }
            valid &= validSignerDetails;

            // latest page: appendix
            valid &= this.writeAppendix();

            // adds links
            PDBorderStyleDictionary linkBorder = new PDBorderStyleDictionary();
            // The border style makes each link show as a 2pt underline instead of a box.
            linkBorder.setStyle(PDBorderStyleDictionary.STYLE_UNDERLINE);
            linkBorder.setWidth(2f);
            // Each link's number is drawn on the stored summary page's still-open content stream,
            // in 9pt bold link blue. It goes at the x already shifted left by
            // updateLinkDestination, so the number ends at the page column edge.
            for (SummaryPageLink pageLink : this.summaryLinks.values()) {
                PageLink link = pageLink.getLink();
                try {
                    pageLink.getPage().getContentStream().setNonStrokingColor(
                        colorLinkBlue);
                } catch (IOException exception) {
                    this.logger.error(exception.getMessage(), exception);
                }
                writeText(
                    pageLink.getPage(), link.getDestinationPage(),
                    this.boldFont, 9,
                    pageLink.getxPos(), pageLink.getyPos());

                PDAnnotationLink pdLink = new PDAnnotationLink();
                pdLink.setBorderStyle(linkBorder);
                pdLink.setRectangle(link.getRectangle());
                pdLink.setColor(PDFReport.linkPdColor);
                PDActionGoTo action = new PDActionGoTo();
                // An XYZ destination with no coordinates set, aimed at the page found in
                // pagesByKey. The lookup relies on the number from getNumberOfPages matching the
                // pageCount key used when the page was registered.
                PDPageDestination pageDest = new PDPageXYZDestination();
                // links to the page stored under the destination page number
                pageDest.setPage(
                    this.pagesByKey.get(link.getDestinationPage()).
                        getPDPage());
                action.setDestination(pageDest);
                pdLink.setAction(action);
                try {
                    // The annotation goes on the page where the row was written;
                    // constructAppearances then builds its look from the underline border style.
                    link.getSourcePage().getPDPage().getAnnotations().add(
                        pdLink);
                    pdLink.constructAppearances();
                } catch (IOException exception) {
                    this.logger.error(exception.getMessage(), exception);
                }
            }

            // close all stored summary pages
            for (SummaryPageLink pageLink : this.summaryLinks.values()) {
                try {
                    // Summary pages stay open through all the steps above because link numbers are
                    // written into them last.
                    pageLink.getPage().close();
                } catch (IOException exception) {
                    this.logger.error(exception.getMessage(), exception);
                }
            }

            valid = valid && validSignerDetails;
        } catch (Exception exception) {
            this.logger.error(exception.getMessage());
            valid = false;
        }

        return valid;
    }

    /**
     * Creates the first page and draws the logo, if any, then builds every summary row before
     * handing the rows to writeSummaryTable, which may add more pages. Only an IOException is
     * caught here; other exceptions reach buildReport.
     */
    private boolean writeSummaryPage() {

        boolean valid = true;
        try {
            PDFReportPage pdfPage = this.createPage();
            if (this.reportLogo != null) {
                pdfPage.getContentStream().drawForm(
                    this.createIconForm(
                        this.reportLogo, this.cursorX, this.cursorY - 30, 1.5, 1.5));
            }
            // Table content starts 70pt below the top edge, about 771.89 on A4.
            this.cursorY = pdfPage.getPDPage().getMediaBox().getHeight()- 60 - 10;
            List<SummaryTableRow> rows =
                new ArrayList<SummaryTableRow>();
            this.rowCount = 1;

            for (ValidatedSignerReport signerReport : this.timeStampReports) {
                ++this.rowCount;
                this.addSummaryRows(signerReport.getSigner(), rows,
                    String.format("%d", signerReport.getTreeLevel()));
            }
            for (ValidatedSignerReport signerReport : this.signerReports) {
                ++this.rowCount;
                this.addSummaryRows(signerReport.getSigner(), rows,
                    String.format("%d", signerReport.getTreeLevel()));
            }

            this.writeSummaryTable(rows, pdfPage);

        } catch (IOException ioException) {
            this.logger.error(ioException.getMessage());
            valid = false;
        }
        return valid;
    }

    private void addSummaryRows(ValidatedSigner validatedSigner,
        List<SummaryTableRow> rows,
        String summaryRowLevel) {

        // Row numbers start from the shared rowCount and advance by one per row emitted here; the
        // recursive call for a countersigner starts again from rowCount as it stands then.
        int linkCount = this.rowCount;

        String signerName = validatedSigner.getSignerName();
        if (signerName != null) {
            // The placeholder name for a signature without a certificate is shown blank. Longer
            // names are cut to 35 characters plus "...", 38 in all.
            if (signerName.equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) {
                signerName = "";
            }
            if (signerName.length() > 35) {
                signerName = signerName.substring(0, 35) + "...";
            }
        }

        String[] orgCommonNames = null;
        // The issuer column shows the first common name from the issuer DN; on a CapiException the
        // error is logged and the column stays empty.
        try {
            if (validatedSigner.getCert() != null) {
                orgCommonNames = validatedSigner.getCert().getCert()
                        .getIssuerDNAttribute("commonname");
            }
        } catch (CapiException capiException) {
            this.logger.error(capiException.getMessage(), capiException);
        }
        String issuer = "";
        if (orgCommonNames != null &&
                orgCommonNames.length > 0) {
            issuer = orgCommonNames[0];
            // Issuers are cut to 40 characters plus "...".
            if (issuer.length() > 40) {
                issuer = issuer.substring(0, 40) + "...";
            }
        }

        SummaryTableRow signerRow = new SummaryTableRow(validatedSigner,
            summaryRowLevel,
            messageFactory.getMessage(ReportMessageEnum.R0069_SIGNATURE),
            signerName, issuer,
            PDFReport.getSignerLevel(validatedSigner).name(),
            linkCount++, 0, "SIGN");
        rows.add(signerRow);

        // One row per timestamp attached to this signer. Timestamp rows reuse the parent's level
        // string and are marked by indentation 1 and type TST, which selects the mark icon in the
        // table.
        for (ValidatedSigner timeStamp : validatedSigner.getTimeStamps()) {
            String tstName = timeStamp.getSignerName();
            if (tstName != null) {
                if (tstName.equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) {
                    tstName = "";
                }
                if (tstName.length() > 35) {
                    tstName = tstName.substring(0, 35) + "...";
                }
            }
            String tsaIssuer = "";
            // For timestamps, the issuer comes from the issuer certificate's name. Every link in
            // that chain must be present, or the column stays empty.
            if (timeStamp.getCert() != null &&
                timeStamp.getCert().getIssuer() != null &&
                timeStamp.getCert().getIssuer().getCert() != null) {
                tsaIssuer = timeStamp.getCert().getIssuer().getCert().
                    getName();
                if (tsaIssuer.length() > 40) {
                    tsaIssuer = tsaIssuer.substring(0, 40) + "...";
                }
            }
            ++this.rowCount;
            SummaryTableRow timeStampRow = new SummaryTableRow(timeStamp, summaryRowLevel,
                messageFactory.getMessage(ReportMessageEnum.R0070_TIMESTAMP),
                tstName, tsaIssuer,
                PDFReport.getSignerLevel(timeStamp).name(),
                linkCount++, 1, "TST");
            rows.add(timeStampRow);
        }

        for (int i = 0; i < validatedSigner.getCounterSigners().size(); i++) {

            ++this.rowCount;
            // Countersigner levels append a 1-based index. For example, the second countersigner
            // of row "1" becomes "1.2" and its own first countersigner "1.2.1".
            this.addSummaryRows(validatedSigner.getCounterSigners().get(i),
                rows, String.format("%s.%d", summaryRowLevel, i + 1));
        }
    }

    /**
     * Points the summary link stored under the given key to the last page
     * of the document and moves the link to the left by the width of the
     * page number.
     *
     * @param linkKey the key to the current link, calculated from
     *                the hashcode of the ValidatedSigner
     * @throws IOException in case of errors
     */
    private void updateLinkDestination(String linkKey) throws IOException {

        // The key must have been stored by writeSummaryTable; otherwise summaryLink is null and
        // the following lines throw.
        SummaryPageLink summaryLink = this.summaryLinks.get(linkKey);
        // Called right after createPage, so the current page count is the number of the page just
        // created.
        String linkToPageNumber = Integer.toString(
            this.pdDocument.getNumberOfPages());
        summaryLink.getLink().setDestinationPage(linkToPageNumber);
        // Width of the page number in 9pt bold; for example, 1100 font units give 9.9pt. Moving x
        // and the rectangle's lower-left corner left by this amount right-aligns the text at the
        // original x and makes the zero-width rectangle span it.
        float movementOffset = (this.boldFont.getStringWidth(
            linkToPageNumber) / 1000f) * 9;
        summaryLink.setxPos(summaryLink.getxPos() - movementOffset);
        summaryLink.getLink().getRectangle().setLowerLeftX(
            summaryLink.getLink().getRectangle().getLowerLeftX() -
            movementOffset);
    }

    /**
     * Writes the signer's detail page, then recursively one for each of its timestamps and
     * countersigners. The page is closed by try-with-resources only after those nested pages have
     * been created, so they follow it in the document. Returns false if this page or any nested
     * one failed, with the exception logged.
     */
    private boolean writeSignerDetails(ValidatedSigner validatedSigner) {

        boolean valid = true;
        // createPage must come before updateLinkDestination so the summary link receives this
        // page's number.
        try (PDFReportPage pdfPage = this.createPage()) {

            // update the link to this page into destination of summary
            this.updateLinkDestination(
                Integer.toString(validatedSigner.hashCode()));

            String signerName = validatedSigner.getSignerName();
            if (signerName != null &&
                signerName.equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) {
                signerName = "";
            }

            // The name line sits 50pt below the top edge; two 15pt steps then lead down to the
            // result line.
            this.cursorY =
                pdfPage.getPDPage().getMediaBox().getHeight() -
                50;

            this.writeText(pdfPage, signerName,
                this.regularFont, 16,
                this.resetCursorX(), this.cursorY);

            this.decreaseCursorY(15F);
            this.decreaseCursorY(15F);
            String signatureResult = "";
            if (validatedSigner.getFormat().equals(SignatureFormat.TST)) {
                signatureResult =
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0062_RESULT_MARK
                    );
            } else {
                signatureResult =
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0063_RESULT_SIGNATURE
                    );
            }
            // The badge goes 20pt after the result label; for example, a 60pt label starting at
            // x=20 puts the badge at x=100.
            float offset = PDFReport.getTextWidth(
                signatureResult, this.regularFont, 14);
            this.writeText(pdfPage,
                signatureResult,
                this.regularFont, 14,
                this.cursorX, this.cursorY);
            this.drawResultBadge(
                PDFReport.getSignerLevel(validatedSigner).name(),
                pdfPage, this.cursorX + offset + 20,
                this.cursorY - 2);
            // drawResultBadge leaves the fill color at the badge color, so dark gray is restored
            // for the text that follows.
            pdfPage.getContentStream().setNonStrokingColor(colorDarkGray);

            this.decreaseCursorY(15F);
            // The FEA notice is drawn 12pt below the cursor without moving it; writeMessages then
            // moves 45pt down before its first message.
            if (this.feaActivated) {
                this.writeText(
                    pdfPage,
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0061_FEA_ACTIVE
                    ),
                    this.boldFont, 9,
                    this.cursorX, this.cursorY - 12F);
            }
            // Signature messages come first, then the certificate's own messages.
            this.writeMessages(validatedSigner.getMessages(), pdfPage);

            // write the Certificate messages
            if (validatedSigner.getCert() != null) {
                this.writeMessages(validatedSigner.getCert().getMessages(),
                    pdfPage);
            }

            // For a timestamp whose messages lack the IS0013 mark-details entry, the timestamp
            // details are written here from the signer's own fields.
            if (validatedSigner.getFormat().equals(SignatureFormat.TST)) {

                // to be sure the mark details message is present
                // otherwise will be inserted "manually"
                boolean isMarkDetailsFound = false;
                for (ValidatorMessage validatorMessage :
                    validatedSigner.getMessages()) {
                    if (ValidatorMessageEnum.IS0013_MARK_DETAILS.getCode().
                        equals(validatorMessage.getMessageCode())) {
                        isMarkDetailsFound = true;
                        break;
                    }
                }

                if (!isMarkDetailsFound) {

                    this.resetCursorX();
                    String signerCommonName = validatedSigner.getSignerName();
                    if (signerCommonName != null &&
                        signerCommonName.equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) {
                        signerCommonName = "";
                    }

                    // decreaseCursorY runs before writeText is called, so each detail line is
                    // drawn 15pt below the previous one.
                    this.writeText(pdfPage,
                        this.messageFactory.getMessage(
                            ReportMessageEnum.R0026_TIMESTAMP_DETAILS
                        ),
                        this.boldFont,
                        9,
                        this.cursorX,
                        this.decreaseCursorY(15F));

                    // Detail lines are indented 5pt; the resetCursorX before the certificate
                    // heading undoes this.
                    this.increaseCursorX(5F);

                    this.writeText(pdfPage,
                        this.messageFactory.getMessage(
                            ReportMessageEnum.R0027_TIMESTAMP_ISSUING_DATE
                        ) + ": " +
                        this.dateFormat.format(validatedSigner.getSignatureDate()),
                        this.regularFont,
                        9,
                        this.cursorX,
                        this.decreaseCursorY(15F));

                    this.writeText(pdfPage,
                        this.messageFactory.getMessage(
                            ReportMessageEnum.R0028_TSA
                        ) + ": " +
                        signerCommonName,
                        this.regularFont,
                        9,
                        this.cursorX,
                        this.decreaseCursorY(15F));

                    if (validatedSigner.getCert() != null) {
                        this.writeText(pdfPage,
                            this.messageFactory.getMessage(
                                ReportMessageEnum.R0029_HASH_ALGORTHM
                            ) + ": " +
                            validatedSigner.getCert().getCert().getInternalCert().getSigAlgName(),
                            this.regularFont,
                            9,
                            this.cursorX,
                            this.decreaseCursorY(15F));

                        this.writeText(pdfPage,
                            this.messageFactory.getMessage(
                                ReportMessageEnum.R0030_EIDAS_COMPLIANT
                            ) + ": " +
                            (validatedSigner.getCert().getCert().isCompliant() ? "YES" : "NO"),
                            this.regularFont,
                            9,
                            this.cursorX,
                            this.decreaseCursorY(15F));
                    }

                    // Accuracy is written as fixed dictionary text, not read from the timestamp.
                    this.writeText(pdfPage,
                        this.messageFactory.getMessage(
                            ReportMessageEnum.R0031_ACCURACY
                        ) + ": " +
                        this.messageFactory.getMessage(
                            ReportMessageEnum.R0032_MILLISECONDS
                        ),
                        this.regularFont,
                        9,
                        this.cursorX,
                        this.decreaseCursorY(15F));

                    this.decreaseCursorY(15F);
                }
            }

            this.resetCursorX();

            this.writeText(pdfPage,
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0012_CERTIFICATE_DETAILS
                ),
                this.boldFont,
                12,
                this.cursorX,
                this.decreaseCursorY(15F));

            this.decreaseCursorY(15F);

            // Without a certificate, only timestamps get a notice line; a plain signature shows
            // just the heading.
            if (validatedSigner.getCert() != null) {
                this.writeCertificateDetails(pdfPage, validatedSigner);

            } else {
                this.increaseCursorX(5F);
                if (validatedSigner.getFormat().equals(SignatureFormat.TST)) {
                    this.writeText(pdfPage,
                        this.messageFactory.getMessage(
                            ReportMessageEnum.R0048_TIMESTAMP_WITHOUT_CERTIFICATE
                        ),
                        this.regularFont, 12,
                        this.cursorX, this.decreaseCursorY(15F));
                }
            }

            // write eventual timestamps and countersigners
            for (ValidatedSigner timeStamp : validatedSigner.getTimeStamps()) {
                // Nested pages are created while this page is still open, and each one updates its
                // own summary link.
                valid &= this.writeSignerDetails(timeStamp);
            }

            for (ValidatedSigner countersigner : validatedSigner.getCounterSigners()) {
                valid &= this.writeSignerDetails(countersigner);
            }

        } catch (IOException ioException) {
            this.logger.error(ioException.getMessage());
            valid = false;
        } catch (Exception exception) {
            this.logger.error(exception.getMessage());
            valid = false;
        }

        return valid;
    }

    /**
     * Gathers label/value pairs for the signer's certificate, then writes them, opening a
     * continuation page whenever a wrapped value would cross the 40pt bottom margin. Requires
     * getCert() to be non-null. Continuation pages are closed here; the page passed in is left to
     * the caller.
     */
    private void writeCertificateDetails(PDFReportPage pdfPage,
        ValidatedSigner validatedSigner)
        throws CapiException, IOException {

        PDFReportPage currentPdfPage = pdfPage;
        List<PDFReportPage> addedPages =
            new ArrayList<PDFReportPage>();

        this.decreaseCursorY(15F);
        List<CertificateDetailsInfo> fields =
            new ArrayList<CertificateDetailsInfo>();
        fields.add(
            new CertificateDetailsInfo(
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0013_CN
                ) + ": ",
                validatedSigner.
                    getCert().getCert().getSubjectCommonName()));
        fields.add(
            new CertificateDetailsInfo(
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0014_SERIAL
                ) + ": ",
                validatedSigner.getCert().getCertSerial()));

        // Optional subject attributes are listed only when present, and then only their first
        // value.
        if (validatedSigner.getCert().getCert().getSubjectOrganization() != null &&
            validatedSigner.getCert().getCert().getSubjectOrganization().length > 0) {
            fields.add(
                new CertificateDetailsInfo(
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0015_ORGANIZATION
                    ) + ": ",
                    validatedSigner.
                        getCert().getCert().getSubjectOrganization()[0]));
        }

        if (validatedSigner.getCert().getCert().getSubjectCountry() != null &&
            validatedSigner.getCert().getCert().getSubjectCountry().length > 0) {
            fields.add(
                new CertificateDetailsInfo(
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0016_NATION
                    ) + ": ",
                    validatedSigner.
                        getCert().getCert().getSubjectCountry()[0]));
        }

        if (validatedSigner.getCert().getCert().getSubjectSerialNumber() != null &&
            validatedSigner.getCert().getCert().getSubjectSerialNumber().length > 0) {
            fields.add(
                new CertificateDetailsInfo(
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0017_NATIONALID
                    ) + ": ",
                    validatedSigner.
                        getCert().getCert().getSubjectSerialNumber()[0]));
        }

        fields.add(
            new CertificateDetailsInfo(
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0008_ISSUER
                ) + ": ",
                validatedSigner.getCert().getCertIssuer()));

        fields.add(
            new CertificateDetailsInfo(
                this.messageFactory.getMessage(
                ReportMessageEnum.R0019_KEYUSAGE
                ) + ": ",
                validatedSigner.getCert().getCert().keyUsageToString(
                    validatedSigner.getCert().getCert().getKeyUsage())));

        String policiesLabel =
            this.messageFactory.getMessage(
                ReportMessageEnum.R0020_POLICIES
            ) + ": ";
        StringBuilder policies = new StringBuilder();
        // Policy strings are appended with nothing added between them.
        for (String policy :
            validatedSigner.getCert().getCert().getPolicies(',')) {
            policies.append(policy);
        }
        fields.add(
            new CertificateDetailsInfo(
                policiesLabel,
                policies.toString()));

        fields.add(
            new CertificateDetailsInfo(
                this.messageFactory.getMessage(ReportMessageEnum.R0021_VALIDITY) + ": ",
                String.format("%s %s %s %s",
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0022_FROM
                    ),
                    validatedSigner.
                        getCert().getCert().
                        getValidityNotBefore(
                            "dd/MM/yyyy HH:mm:ss zzz",
                            "UTC"
                        ),
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0023_TO
                    ),
                    validatedSigner.
                        getCert().getCert().
                        getValidityNotAfter(
                            "dd/MM/yyyy HH:mm:ss zzz",
                            "UTC"))));

        // QC statement lines have an empty key, so writeDetailLine places the text at the cursor
        // with no label.
        if (validatedSigner.getCert().getCert().isSSCD()) {
            fields.add(
                new CertificateDetailsInfo("",
                    this.messageFactory.getMessage(ReportMessageEnum.R0037_QC_SSCD)));
        }
        if (validatedSigner.getCert().getCert().getQcStatementLimitValue() != null) {
            fields.add(
                new CertificateDetailsInfo(this.messageFactory.getMessage(
                    ReportMessageEnum.R0035_QC_LIMIT) + ": ",
                    validatedSigner.
                        getCert().getCert().getQcStatementLimitValue()));
        }
        if (validatedSigner.getCert().getCert().getQcStatementRetention() != null) {
            fields.add(new CertificateDetailsInfo(this.messageFactory.getMessage(
                ReportMessageEnum.R0036_QC_RETENTION) + ": ",
                validatedSigner.
                    getCert().getCert().
                    getQcStatementRetention() + " " +
                this.messageFactory.getMessage(ReportMessageEnum.R0034_YEARS)));
        }
        if (validatedSigner.getCert().getCert().getQcStatementType() != null) {

            for (String qcStatementType :
                validatedSigner.getCert().getCert().getQcStatementType()) {
                // QC types are matched by the OID ending; only these three produce a line, and any
                // other type is skipped.
                if (qcStatementType.endsWith("0.4.0.1862.1.6.1")) {
                    fields.add(
                        new CertificateDetailsInfo("",
                            this.messageFactory.getMessage(
                                ReportMessageEnum.R0039_QC_TYPE_0_4_0_1862_1_6_1)));
                } else if (qcStatementType.endsWith("0.4.0.1862.1.6.2")) {
                    fields.add(
                        new CertificateDetailsInfo("",
                            this.messageFactory.getMessage(
                                ReportMessageEnum.R0040_QC_TYPE_0_4_0_1862_1_6_2)));
                } else if (qcStatementType.endsWith("0.4.0.1862.1.6.3")) {
                    fields.add(
                        new CertificateDetailsInfo("",
                            this.messageFactory.getMessage(
                                ReportMessageEnum.R0041_QC_TYPE_0_4_0_1862_1_6_3)));
                }
            }
        }

        for (CertificateDetailsInfo certificateDetail : fields) {
            String key = certificateDetail.getKey();
            String value = certificateDetail.getValue();
            // Lines are measured against the width left after the key, the same width
            // writeDetailLine uses when it writes them.
            float keyWidth = PDFReport.getTextWidth(
                key, this.boldFont, 12);
            List<String> valueLines = PDFReport.wrapText(value,
                this.regularFont, 12 ,
                pdfPage.getPDPage().getMediaBox().getWidth() -
                    this.cursorX - keyWidth - 20F);
            // For example, with cursorY at 80 and a three-line value, 80 - 45 = 35 is under 40, so
            // a continuation page is opened and cursorY reset to about 771.89.
            if (this.cursorY - 15F * valueLines.size() < 40F) {
                currentPdfPage = this.addContinuationPage();
                addedPages.add(currentPdfPage);
            }
            this.writeDetailLine(
                certificateDetail.getKey(), certificateDetail.getValue(),
                currentPdfPage);
        }
        // The PDS block needs one line for its heading plus one per location; the space is checked
        // for the whole block at once, so it is not split across pages.
        if (validatedSigner.getCert().getCert().getQcPdsLocation() != null) {
            if (this.cursorY - 15F * (validatedSigner.getCert().getCert().
                getQcPdsLocation().size() + 1)
                < 40F) {
                currentPdfPage = this.addContinuationPage();
                addedPages.add(currentPdfPage);
            }
            this.writeText(currentPdfPage,
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0038_QC_PKI
                ) + ": ",
                this.boldFont,
                12,
                this.cursorX,
                this.cursorY);
            this.decreaseCursorY(15F);
            // Locations are indented 5pt, and the indent is removed after the loop.
            this.increaseCursorX(5F);
            for (PdsLocation pdsLocation :
                validatedSigner.getCert().getCert().getQcPdsLocation()) {
                this.writeText(currentPdfPage,
                    "- (" + pdsLocation.getLanguage() + ") " +
                    pdsLocation.getUrl(),
                    this.regularFont, 12,
                    this.cursorX,
                    this.cursorY);
                this.decreaseCursorY(15F);
            }
            this.decreaseCursorX(5F);
        }

        // Only the continuation pages opened here are closed.
        for (PDFReportPage addedPage : addedPages) {
            addedPage.close();
        }
    }

    /**
     * A new page with header and footer; cursorY is reset to the content top while cursorX is
     * kept.
     */
    private PDFReportPage addContinuationPage() throws IOException {

        PDFReportPage pdfPage = this.createPage();
        this.cursorY =
            pdfPage.getPDPage().getMediaBox().getHeight() -
            60 - 10;

        return pdfPage;
    }

    /**
     * Writes the key in bold at the cursor and wraps the value to its right, up to 20pt from the
     * right edge; cursorY then moves 15pt per value line. An empty value gives zero lines and
     * leaves cursorY where it was.
     */
    private void writeDetailLine(
        String key, String value, PDFReportPage pdfPage) throws IOException {

        float keyWidth = PDFReport.getTextWidth(key, this.boldFont, 12);
        this.writeText(pdfPage, key, this.boldFont, 12, this.cursorX, this.cursorY);
        this.decreaseCursorY(15F * this.writeWrappedText(pdfPage, value,
                this.regularFont, 12, this.cursorX + keyWidth, this.cursorY,
                pdfPage.getPDPage().getMediaBox().getWidth() -
                    this.cursorX - keyWidth - 20F, 15F));
    }

    /**
     * For each message: a 45pt gap, the level icon at the left margin, bold text 20pt to the right
     * of it, a further 10pt, then its notes. cursorX stays at 40 for the notes, so top-level notes
     * line up with the message text.
     */
    private void writeMessages(
        List<ValidatorMessage> validatorMessages,
        PDFReportPage pdfPage) throws IOException {

        for (ValidatorMessage message : validatorMessages) {
            this.decreaseCursorY(45F);
            this.resetCursorX();
            this.drawMessageIcon(message, pdfPage);
            this.increaseCursorX(20F);
            int alreadyWritten =
                this.writeWrappedText(
                    pdfPage, message.getMessage(), this.boldFont,
                    12, this.cursorX, this.cursorY, this.pageSize.getWidth() -
                    this.cursorX - 20F, 15F);
            // The text block advanced 15pt per line internally; the shared cursor is moved by the
            // same amount here.
            this.decreaseCursorY(15F * alreadyWritten);
            this.decreaseCursorY(10F);
            for (ValidatorMessage note : message.getNotes()) {
                this.writeMessageNotes(note, pdfPage);
            }
        }
    }

    /**
     * Writes a note at the current x, then its own notes 20pt further right, recursing to any
     * depth and stepping back 20pt afterwards. For example: a note at 40, its child at 60, a
     * grandchild at 80.
     */
    private void writeMessageNotes(
        ValidatorMessage validatorMessage,
        PDFReportPage pdfPage) {

        int alreadyWritten = this.writeWrappedText
                (pdfPage, validatorMessage.getMessage(), this.regularFont,
                    12, this.cursorX, this.cursorY, this.pageSize.getWidth() -
                    this.cursorX - 20F, 15F);
        this.increaseCursorX(20F);
        this.decreaseCursorY(15F * alreadyWritten);
        for (ValidatorMessage note : validatorMessage.getNotes()) {
            this.writeMessageNotes(note, pdfPage);
        }
        this.decreaseCursorX(20F);
    }

    /**
     * The icon is drawn at the cursor, 5pt below the baseline, with a scale factor chosen per icon
     * resource. Levels other than INFO, ERROR and WARNING draw nothing.
     */
    private void drawMessageIcon(
        ValidatorMessage validatorMessage,
        PDFReportPage pdfPage) throws IOException {
        switch (validatorMessage.getLevel()) {
            case INFO:
                if (this.feaActivated) {
                    pdfPage.getContentStream().drawForm(
                        this.loadIcon("/report/successBlue.pdf",
                        this.cursorX, this.cursorY - 5, 0.05, 0.05));
                } else {
                    pdfPage.getContentStream().drawForm(
                        this.loadIcon("/report/success.pdf",
                        this.cursorX, this.cursorY - 5, 0.05, 0.05));
                }
                break;
            case ERROR:
                pdfPage.getContentStream().drawForm(
                    this.loadIcon(
                        "/report/error.pdf", this.cursorX, this.cursorY - 5,
                        0.35, 0.35));
                break;
            case WARNING:
                pdfPage.getContentStream().drawForm(
                    this.loadIcon("/report/warning.pdf",
                        this.cursorX, this.cursorY - 5, 0.05, 0.05));
                break;
            default:
                break;
        }
    }

    /**
     * Icons are PDFs on the classpath; createIconForm closes the resource stream.
     */
    private PDFormXObject loadIcon(
        String resourcePath, float tx, float ty,
        double sx, double sy) throws IOException {

        InputStream iconResource = getClass().getResourceAsStream(resourcePath);
        return this.createIconForm(iconResource, tx, ty, sx, sy);
    }

    /**
     * Turns the first page of a small PDF into a form XObject of the report document. The page's
     * content is copied, its resources and box are reused, and the matrix positions it. Point (x,
     * y) of the icon lands at (tx + sx*x, ty + sy*y); for example, at scale 0.05 a 200pt-wide icon
     * becomes 10pt wide.
     */
    private PDFormXObject createIconForm(
        InputStream iconResource, float tx, float ty,
        double sx, double sy) throws IOException {

        // Buffers the icon in up to 10,000,000 bytes of memory before spilling to a temporary
        // file. The source stream is closed right after buffering.
        ScratchFile scratchFile =
            new ScratchFile(
                MemoryUsageSetting.setupMixed(10000000L));
        RandomAccess source = scratchFile.createBuffer(iconResource);
        iconResource.close();

        PDFParser parser = new PDFParser(source, scratchFile);
        parser.parse();
        PDDocument iconDocument = parser.getPDDocument();
        PDPage pdPage = iconDocument.getPage(0);

        InputStream iconContentStream = pdPage.getContents();
        PDFormXObject resultForm = new PDFormXObject(this.pdDocument);
        OutputStream outputStream = resultForm.getStream().createOutputStream();
        try {
            // Both streams are closed whether or not the copy succeeds.
            IOUtils.copy(iconContentStream, outputStream);
        } finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(iconContentStream);
        }

        // Resources come from the icon document, so fonts and images named by the copied content
        // resolve inside the form.
        resultForm.setResources(pdPage.getResources());
        resultForm.setBBox(pdPage.getBBox());
        AffineTransform matrix = AffineTransform.getTranslateInstance(tx, ty);
        matrix.scale(sx, sy);
        resultForm.setMatrix(matrix);
        return resultForm;
    }

    /**
     * Writes the root authorities page. It lists every issuer in the chains of the signers, their
     * countersigners and their timestamps, and of the document timestamps, once per serial number.
     */
    private boolean writeAppendix () {

        boolean valid = true;

        try (PDFReportPage pdfPage = this.createPage()){

            this.resetCursorX();
            // Starts at the content top rather than 70pt down, then drops 50pt before the title.
            this.cursorY = this.contentTopY;

            // The page was created just before, so the appendix link gets this page's number.
            this.updateLinkDestination("appendix");
            this.decreaseCursorY(30F + 20F);
            this.writeText(pdfPage,
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0004_APPENDIX_A
                ), this.regularFont,
                16, this.cursorX, this.cursorY);
            this.decreaseCursorY(15F);
            // The separator path is filled with light gray, and the text color is restored
            // afterwards.
            pdfPage.getContentStream().setNonStrokingColor(colorLightGray);
            pdfPage.getContentStream().moveTo(this.cursorX, this.cursorY);
            pdfPage.getContentStream().lineTo(
                this.pageSize.getWidth() - 20F, this.cursorY);
            pdfPage.getContentStream().fill();
            pdfPage.getContentStream().setNonStrokingColor(colorDarkGray);
            this.decreaseCursorY(15F);

            this.decreaseCursorY(15F);
            this.writeText(pdfPage,
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0042_ROOT_AUTHORITIES_CERTIFICATES),
                this.regularFont,
                16, this.cursorX, this.cursorY);
            this.decreaseCursorY(15F);
            // Keyed by serial, so an issuer reached through several chains is listed once; HashMap
            // iteration decides the listing order.
            HashMap<String, ValidatedCertificate> certificates =
                new HashMap<String, ValidatedCertificate>();
            for (ValidatedSignerReport signerReport : this.signerReports) {
                this.collectCertificates(signerReport.getSigner(), certificates);
            }
            for (ValidatedSignerReport timeStampReport : this.timeStampReports) {
                this.collectCertificates(timeStampReport.getSigner(), certificates);
            }
            for (ValidatedCertificate validatedCertificate :
                certificates.values()) {
                // Each certificate block: a 42pt gap, the name in 13pt bold, then 28pt down to its
                // detail lines and a 15pt gap after them.
                this.decreaseCursorY(42F);
                this.writeText(pdfPage, validatedCertificate.getCertName(),
                    this.boldFont, 13, this.cursorX, this.cursorY);
                this.decreaseCursorY(28F);
                this.writeDetailLine(
                    this.messageFactory.getMessage(ReportMessageEnum.R0014_SERIAL) + ": ",
                    validatedCertificate.getCertSerial(),
                    pdfPage);
                if (validatedCertificate.getCert().getSubjectOrganization() != null &&
                    validatedCertificate.getCert().getSubjectOrganization().length > 0) {
                    this.writeDetailLine(
                        this.messageFactory.getMessage(ReportMessageEnum.R0015_ORGANIZATION) + ": ",
                        validatedCertificate.getCert().getSubjectOrganization()[0],
                        pdfPage);
                }

                if (validatedCertificate.getCert().getSubjectCountry() != null &&
                    validatedCertificate.getCert().getSubjectCountry().length > 0) {
                    this.writeDetailLine(
                        this.messageFactory.getMessage(ReportMessageEnum.R0016_NATION) + ": ",
                        validatedCertificate.getCert().getSubjectCountry()[0],
                        pdfPage);
                }

                if (validatedCertificate.getCert().getSubjectSerialNumber() != null &&
                    validatedCertificate.getCert().getSubjectSerialNumber().length > 0) {
                    this.writeDetailLine(
                        this.messageFactory.getMessage(ReportMessageEnum.R0017_NATIONALID) + ": ",
                        validatedCertificate.getCert().getSubjectSerialNumber()[0],
                        pdfPage);
                }

                this.writeDetailLine(
                    this.messageFactory.getMessage(ReportMessageEnum.R0019_KEYUSAGE) + ": ",
                    validatedCertificate.getCert().
                            keyUsageToString(validatedCertificate.getCert().getKeyUsage()),
                    pdfPage);
                this.writeDetailLine(
                    this.messageFactory.getMessage(ReportMessageEnum.R0008_ISSUER) + ": ",
                        validatedCertificate.getCert().getIssuerDN(),
                    pdfPage);
                String validity = String.format("%s %s %s %s",
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0022_FROM
                    ),
                    validatedCertificate.getCert().
                        getValidityNotBefore(
                            "dd/MM/yyyy HH:mm:ss zzz",
                            "UTC"
                        ),
                    this.messageFactory.getMessage(
                        ReportMessageEnum.R0023_TO
                    ),
                    validatedCertificate.getCert().
                    getValidityNotAfter(
                        "dd/MM/yyyy HH:mm:ss zzz",
                        "UTC"));
                this.writeDetailLine(
                    this.messageFactory.getMessage(ReportMessageEnum.R0021_VALIDITY) + ": ",
                    validity,
                    pdfPage);

                this.decreaseCursorY(15F);

            }

        } catch (IOException ioException) {
            this.logger.error(ioException.getMessage());
            valid = false;
        }  catch (Exception exception) {
            this.logger.error(exception.getMessage());
            valid = false;
        }

        return valid;
    }

    /**
     * Walks the issuer chain upward, adding each issuer but not the signer's own certificate, then
     * recurses into countersigners and timestamps. A serial that appears again replaces the
     * certificate stored earlier.
     */
    private void collectCertificates(
        ValidatedSigner validatedSigner,
        HashMap<String, ValidatedCertificate> certificates) {

        ValidatedCertificate validatedCertificate = validatedSigner.getCert();
        if (validatedCertificate != null) {
            while (validatedCertificate.getIssuer() != null) {
                validatedCertificate = validatedCertificate.getIssuer();
                certificates.put(validatedCertificate.getCertSerial(),
                    validatedCertificate);
            }
        }

        for (ValidatedSigner counterSigner : validatedSigner.getCounterSigners()) {
            this.collectCertificates(counterSigner, certificates);
        }
        for (ValidatedSigner timeStamp : validatedSigner.getTimeStamps()) {
            this.collectCertificates(timeStamp, certificates);
        }
    }

    /**
     * Writes the file name, the verification date, the optional verifier version and the FEA
     * notice, then the paginated table. It registers one link per row and one for the appendix.
     * The pdfPage parameter is replaced as rows spill onto new pages; those pages stay open for
     * buildReport to finish.
     */
    private void writeSummaryTable(List<SummaryTableRow> summaryRows,
        PDFReportPage pdfPage) throws IOException {

        pdfPage.getContentStream().setFont(this.regularFont, 9);
        float nextY = this.cursorY;
        float margin = 25;
        this.writeText(pdfPage,
            this.messageFactory.getMessage(
                ReportMessageEnum.R0001_FILENAME
            ), this.boldFont,
            9, margin, nextY);
        // The value starts at x=120 and may wrap; each wrapped line pushes the following header
        // rows 20pt further down.
        int alreadyWritten =
            this.writeWrappedText(
                pdfPage,
                !Util.isNullOrEmpty(this.validatedDocName)
                    ? this.validatedDocName
                    : this.validatedDocument.getShortName(),
                this.regularFont,
                9F,
                120, nextY, this.pageSize.getWidth() - 120F);
        for (int i = 0; i < alreadyWritten; i++) {
            nextY -= 20F;
        }

        this.writeText(pdfPage,
            this.messageFactory.getMessage(
                ReportMessageEnum.R0002_VERIFICATION_DATE
            ), this.boldFont,
            9, margin, nextY);

        // The verification date comes from the document's first signer, so at least one signer is
        // needed; otherwise the exception propagates to buildReport, which returns false.
        this.writeText(pdfPage,
            this.dateFormat.format(
                this.validatedDocument.getSigners().get(0).getVerificationDate().getDate()), this.regularFont,
            9, 120, nextY);

        if (this.showCapiVersion) {
            String versionLabel = this.messageFactory.getMessage(
                ReportMessageEnum.R0060_VERIFIER_VER
            );
            this.writeText(pdfPage,
                versionLabel, this.boldFont, 9, 357, nextY);
            // The version value starts 20pt past where the label ends: the label begins at 357 and
            // the value at 377 plus the label width.
            float labelOffset = this.boldFont.getStringWidth(
                versionLabel) / 1000 * 9;
            this.writeText(pdfPage,
                String.format("%s", Version.getVersion()),
                this.regularFont, 9, labelOffset + 377F, nextY);
        }
        // A 20pt gap follows; the FEA notice adds its own line plus 40pt, otherwise 20pt more.
        nextY -= 40F / 2;

        if (this.feaActivated) {
            this.writeText(pdfPage,
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0061_FEA_ACTIVE
                ), this.boldFont, 9,
                margin, nextY);
            nextY -= 40F;
        } else {
            nextY -= 20F;
        }
        
        float topY = nextY;
        float xPos = margin;
        
        String[] tableHeader = {
            messageFactory.getMessage(ReportMessageEnum.R0006_SIGNATURE_TREE_LEVEL),
            messageFactory.getMessage(ReportMessageEnum.R0068_TYPE),
            messageFactory.getMessage(ReportMessageEnum.R0007_SIGNER),
            messageFactory.getMessage(ReportMessageEnum.R0008_ISSUER),
            messageFactory.getMessage(ReportMessageEnum.R0010_RESULT),
            messageFactory.getMessage(ReportMessageEnum.R0009_PAGE), "0", ""};
        
        this.writeTableHeader(pdfPage, tableHeader, margin, nextY);
        
        // The first row sits 25pt below the header bar.
        nextY -= 5F * 5;
        topY = nextY;

        int rowIndex = 0;
        for (SummaryTableRow summaryRow : summaryRows) {
            // continues on a new page after 16 rows on the first page
            // and after 18 rows on the following ones
            if (rowIndex != 0
                && ( (this.pageCount == 1 && (rowIndex % 16) == 0)
                    || (this.pageCount > 1 && ((rowIndex % 18F) == 0)))) {
                rowIndex = 0;

                // pageCount counts every page, so the 16-row limit holds only while the table is
                // on the document's first page. For example, with 20 rows, rows 17 to 20 go on
                // page 2 under a repeated header.
                pdfPage = this.createPage();
                nextY =
                    pdfPage.getPDPage().getMediaBox().getHeight() -
                    60 - 10;

                this.writeTableHeader(pdfPage, tableHeader, margin, nextY);
                nextY -= 5F * 5;

                xPos = margin;
                topY = nextY;

            }

            xPos = margin;

            // Indentation is shown as " >" per level, so a timestamp row reads " > 1".
            String indent = "";
            for (int i = 0; i < summaryRow.getIndentationLevel(); i++) {

                indent += " >";
            }

            this.writeText(pdfPage,
                indent + " " + summaryRow.getLevel(),
                this.regularFont, 7, xPos, topY);

            xPos += columnWidths[0];
            this.writeText(pdfPage,
                summaryRow.getTypeName(),
                this.regularFont, 7, xPos, topY);
            xPos += columnWidths[1];

            // TST rows get the mark icon and all others the signature icon, drawn 7pt below the
            // row baseline.
            if ("TST".equals(summaryRow.getType())) {
                pdfPage.getContentStream().drawForm(
                    this.loadIcon("/report/mark.pdf",
                        xPos, topY - 7, 1.25, 1.25));
            } else {
                pdfPage.getContentStream().drawForm(
                    this.loadIcon(
                        "/report/sign.pdf", xPos, topY - 7, 1.25, 1.25));
            }

            // The signer name starts 25pt into its column, after the icon, and wraps within 155pt.
            // Its line count is not used, so every row keeps the same height.
            this.writeWrappedText(pdfPage, summaryRow.getSigner(),
                this.regularFont, 7, xPos + 25, topY,
                PDFReport.columnWidths[2] - 20);
            xPos += columnWidths[2];

            this.writeText(pdfPage, summaryRow.getCa(),
                this.regularFont, 7, xPos, topY);
            xPos += columnWidths[3];

            this.drawResultBadge(summaryRow.getResult(), pdfPage, xPos, topY - 3);
            xPos += columnWidths[4];

            // The page column is skipped: x reaches 560 + 30 = 590, where the link's number is
            // later right-aligned.
            xPos += columnWidths[5];

            float linkHeight =
                this.boldFont.getFontDescriptor().getFontBoundingBox().
                    getHeight() / 1000f * 9;
            float linkWidth = 0F;
            // The link rectangle is zero-width for now, with the height of the 9pt bold font box;
            // its page number stays empty until updateLinkDestination runs.
            this.summaryLinks.put(Integer.toString(summaryRow.getValidatedSigner().hashCode()),
                new SummaryPageLink(pdfPage,
                    new PageLink(
                        new PDRectangle(xPos, topY - 2F, linkWidth, linkHeight),
                        pdfPage, ""),
                    xPos, topY));

            pdfPage.getContentStream().setNonStrokingColor(colorDarkGray);

            rowIndex++;

            // The row separator sits 15pt below the text baseline and the next row 20pt further
            // down, so each row takes 35pt; 16 rows fill 560pt.
            nextY = topY - (5F * 3);
            
            pdfPage.getContentStream().setNonStrokingColor(colorLightGray);
            pdfPage.getContentStream().moveTo(20F, nextY);
            pdfPage.getContentStream().lineTo(this.pageSize.getWidth(), nextY);
            pdfPage.getContentStream().fill();
            pdfPage.getContentStream().setNonStrokingColor(colorDarkGray);
            
            nextY -= 20F;
            topY = nextY;
        }

        // writes the appendix cell. the other cell are empty.
        xPos = margin;

        xPos += columnWidths[0];

        // Appendix row: the label goes in the type column at x=75 and its link in the page column
        // at x=590, keyed "appendix" so writeAppendix can update it.
        this.writeText(pdfPage,
            this.messageFactory.getMessage(
                ReportMessageEnum.R0004_APPENDIX_A
            ), this.boldFont,
            9, xPos, topY);

        xPos += columnWidths[1] + columnWidths[2] + columnWidths[3] + columnWidths[4] + columnWidths[5];
        float linkHeight =
            this.boldFont.getFontDescriptor().getFontBoundingBox().
                getHeight() / 1000f * 9;
        this.summaryLinks.put("appendix",
            new SummaryPageLink(pdfPage,
                new PageLink(
                    new PDRectangle(xPos, topY - 2F,
                        0F,
                        linkHeight),
                    pdfPage, ""),
                xPos, topY));
    }
    
    /**
     * Draws the header bar and the first six labels 2pt above nextY at the column starts; later
     * entries of the array are not drawn.
     */
    private void writeTableHeader(
        PDFReportPage page,
        String[] header,
        float xPos, float nextY) throws IOException {
        
        this.drawHeaderBar(xPos, nextY, page);
        
        this.writeText(page, header[0], this.boldFont, 9, xPos, nextY + 2f);
        xPos += columnWidths[0];
        this.writeText(page, header[1], this.boldFont, 9, xPos, nextY + 2f);
        xPos += columnWidths[1];
        this.writeText(page, header[2], this.boldFont, 9, xPos, nextY + 2f);
        xPos += columnWidths[2];
        this.writeText(page, header[3], this.boldFont, 9, xPos, nextY + 2f);
        xPos += columnWidths[3];
        this.writeText(page, header[4], this.boldFont, 9, xPos, nextY + 2f);
        xPos += columnWidths[4];
        this.writeText(page, header[5], this.boldFont, 9, xPos, nextY + 2f);
    }

    /**
     * Picks badge colors and label from the level name produced by getSignerLevel; any other
     * string draws nothing. The fill color is left at the badge color, so callers set the text
     * color again afterwards.
     */
    private void drawResultBadge(String result, PDFReportPage pdfPage, float x, float y)
                throws IOException {

        if (MessageLevel.INFO.name().equals(result)) {
            if (this.feaActivated) {
                PDFReport.drawRoundedBox(
                    x, y, 40F, 12F,
                        colorLightBlue, colorBlue, pdfPage);
                pdfPage.getContentStream().setNonStrokingColor(colorBlue);
            } else {
                PDFReport.drawRoundedBox(
                    x, y, 40F, 12F,
                        colorLightGreen, colorGreen, pdfPage);
                pdfPage.getContentStream().setNonStrokingColor(colorGreen);
            }
            this.writeText(pdfPage,
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0064_RESULT_VALID
                ),
                this.regularFont, 7, x + 7F, y + 3F);
        } else if (MessageLevel.ERROR.name().equals(result)) {
            PDFReport.drawRoundedBox(x, y, 55F, 12F,
                    colorLightRed, colorRed, pdfPage);
            pdfPage.getContentStream().setNonStrokingColor(colorRed);
            this.writeText(pdfPage,
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0065_RESULT_INVALID
                ),
                this.regularFont, 7, x + 7F, y + 3F);
        } else if (MessageLevel.WARNING.name().equals(result)) {
            PDFReport.drawRoundedBox(x, y, 58F, 12F,
                    colorLightOrange, colorOrange, pdfPage);
            pdfPage.getContentStream().setNonStrokingColor(colorOrange);
            this.writeText(pdfPage,
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0066_RESULT_WARNING
                ),
                this.regularFont, 7, x + 7F, y + 3F);
        }
    }

    /**
     * Fills a 20pt-high gray bar from (startX-5, startY-5) spanning the page width minus 20. It
     * then paints white over the bar's two top corners with curved cut-outs of radius 5, so only
     * the top corners look rounded.
     */
    private void drawHeaderBar(
        float startX,
        float startY,
        PDFReportPage pdfPage) throws IOException {

        final float curvature = 5;

        final float realStartX = startX - 5;
        final float realStartY = startY - 5;

        final float realWidth = pageSize.getWidth() - 20F;
        final float realHeight = 20;

        // The standard Bézier factor for approximating a quarter circle with one cubic curve.
        float k = 0.5522848F;
        float ox = k * curvature;
        float oy = k * curvature;

        PDPageContentStream contentStream = pdfPage.getContentStream();
        // internal
        contentStream.setNonStrokingColor(colorGray);
        contentStream.addRect(realStartX, realStartY, realWidth, realHeight);
        contentStream.fill();
        // left cut
        float cutX = startX;
        // The cut-outs span startY+10 to startY+20, covering the top 5pt of the bar, which ends at
        // startY+15.
        float cutY = startY + 10F;
        contentStream.setNonStrokingColor(colorWhite);
        contentStream.moveTo(cutX - curvature, cutY);
        contentStream.curveTo(cutX - curvature, cutY + ox, cutX - ox, cutY + curvature, cutX, cutY + curvature);
        contentStream.lineTo(cutX, cutY + curvature + curvature);
        contentStream.lineTo(cutX - curvature - curvature, cutY + curvature + curvature);
        contentStream.lineTo(cutX - curvature - curvature, cutY);
        contentStream.lineTo(cutX - curvature, cutY);
        contentStream.fill();
        // right cut
        cutX = startX - 10F + realWidth;
        // The right cut is centered 5pt inside the bar's right edge, which lies at startX - 5 +
        // realWidth.
        contentStream.moveTo(cutX, cutY + curvature);
        contentStream.curveTo(cutX + ox, cutY + curvature, cutX + curvature, cutY + oy, cutX + curvature, cutY);
        contentStream.lineTo(cutX + curvature + curvature, cutY);
        contentStream.lineTo(cutX + curvature + curvature, cutY + curvature + curvature);
        contentStream.lineTo(cutX, cutY + curvature + curvature);
        contentStream.lineTo(cutX, cutY + curvature);
        contentStream.fill();

        contentStream.setNonStrokingColor(colorDarkGray);
    }

    /**
     * Builds a pill shape: two half-circle ends joined by a straight top and a closing bottom
     * edge, filled with backColor and stroked with sideColor. The radius is half of min(width,
     * 12), so the shape is 2*radius tall whatever height is passed; badges of width 40, 55 or 58
     * get radius 6 and a 12pt pill. The stroke color stays sideColor afterwards.
     */
    private static void drawRoundedBox(
        float startX,
        float startY,
        float width, float height,
        Color backColor,
        Color sideColor,
        PDFReportPage pdfPage) throws IOException {

        final float xRadius = Math.min(width, 12F) / 2f;
        final float yRadius = xRadius;

        final float ox = xRadius * 0.5522848F;
        final float oy = yRadius * 0.5522848F;

        final float centerHorizontalX = startX + xRadius;
        final float centerHorizontalY = startY + yRadius;
        final float rightCenterX = startX + width - xRadius;

        PDPageContentStream contentStream = pdfPage.getContentStream();
        contentStream.setStrokingColor(sideColor);
        contentStream.setNonStrokingColor(backColor);

        // The path starts where the bottom edge meets the left end, goes round the left end, along
        // the top and round the right end; closing the path draws the bottom edge.
        contentStream.moveTo(centerHorizontalX, startY);

        // lower left arc
        contentStream.curveTo(centerHorizontalX - ox, centerHorizontalY - yRadius,
            centerHorizontalX - xRadius, centerHorizontalY - oy,
            centerHorizontalX - xRadius, centerHorizontalY);
        // upper left arc
        contentStream.curveTo(centerHorizontalX - xRadius, centerHorizontalY + oy,
            centerHorizontalX - ox, centerHorizontalY + yRadius,
            centerHorizontalX, centerHorizontalY + yRadius);
        // top edge
        contentStream.lineTo(rightCenterX, centerHorizontalY + yRadius);
        // upper right arc
        contentStream.curveTo(rightCenterX + ox, centerHorizontalY + yRadius,
            rightCenterX + xRadius, centerHorizontalY + oy,
            rightCenterX + xRadius, centerHorizontalY);
        // lower right arc
        contentStream.curveTo(rightCenterX + xRadius, centerHorizontalY - oy,
            rightCenterX + ox, centerHorizontalY - yRadius,
            rightCenterX, centerHorizontalY - yRadius);
        // filling border and background
        contentStream.closeAndFillAndStroke();
        
        contentStream.setNonStrokingColor(colorDarkGray);
    }

    /**
     * Markup is removed first; text that is empty afterwards draws nothing. Text up to 90
     * characters is drawn as one line. Longer text goes through writeWrappedText with a width of
     * pageWidth-startX. IO errors are only logged.
     */
    private void writeText(
        PDFReportPage pdfPage, String text,
        PDFont font, float size, float startX, float startY) {

        String norm = PDFReport.stripMarkup(text);
        if (norm.isEmpty()) {
            return;
        }
        if (norm.length() > 90) {

            int wrappedLines = this.writeWrappedText(pdfPage,
                    norm, font, size, startX, startY,
                    this.pageSize.getWidth() - startX);

            // writeWrappedText already wrote the content,
            // only the cursor is moved: one line less, since the
            // caller moves it once
            for (int i = 0; i < wrappedLines - 1; i++) {
                this.decreaseCursorY(15F);
            }
            return;
        }

        try {
            PDPageContentStream contentStream = pdfPage.getContentStream();
            contentStream.beginText();
            // Inside a fresh text object this move starts from the origin, so the position is
            // absolute page coordinates.
            contentStream.moveTextPositionByAmount(startX, startY);
            contentStream.setFont(font, size);
            contentStream.drawString(norm);
            contentStream.endText();
        } catch (IOException ioException) {
            this.logger.error(ioException.getMessage());
        }
    }

    /**
     * Only the exact lowercase and uppercase forms of <br>, <link> and </link> are removed; mixed
     * case such as <Br>, and any other tag, is kept.
     */
    private static String stripMarkup(String rawText) {

        return rawText
                .replace("<br>", "").replace("<BR>", "")
                .replace("<link>", "").replace("<LINK>", "")
                .replace("</link>", "").replace("</LINK>", "");
    }

    private int writeWrappedText(
        PDFReportPage pdfPage, String text,
        PDFont font, float size, float startX, float startY, float maxWidth) {

        // The line height defaults to 1.5 times the font size, e.g. 13.5pt at 9pt and 10.5pt at
        // 7pt.
        return this.writeWrappedText(pdfPage, text, font, size, startX, startY, maxWidth, size * 1.5F);
    }

    /**
     * Draws all lines in one text object, each lineHeight below the previous one, and returns how
     * many lines were drawn so callers can move the cursor. On an IOException it logs the error
     * and returns 0.
     */
    private int writeWrappedText(
        PDFReportPage pdfPage, String text,
        PDFont font, float size, float startX, float startY,
        float maxWidth, float lineHeight) {

        try {
            List<String> lines = wrapText(text, font, size, maxWidth);
            PDPageContentStream contentStream = pdfPage.getContentStream();
            contentStream.beginText();
            contentStream.setFont(font, size);
            contentStream.moveTextPositionByAmount(startX, startY);
            for (String line : lines) {
                contentStream.drawString(line);
                contentStream.moveTextPositionByAmount(0, -lineHeight);
            }
            contentStream.endText();
            return lines.size();
        } catch (IOException ioException) {
            this.logger.error(ioException.getMessage());
        }
        return 0;
    }

    /**
     * Greedy word wrap on font metrics, where wordSeparatorPos marks the end of the longest prefix
     * known to fit. The prefix grows one separator at a time. When the next prefix is too wide,
     * the line is cut at wordSeparatorPos, or the word is cut character by character if no
     * separator fit yet. For example, with room only for "alpha beta", "alpha beta gamma" gives
     * "alpha beta" and "gamma".
     */
    private static List<String> wrapText
        (String text, PDFont font, float fontSize, float bounds) throws IOException {

        String norm = PDFReport.stripMarkup(text);

        List<String> lines = new ArrayList<>();

        int wordSeparatorPos = -1;
        int nextSeparatorPos;
        float partialWidth;

        while (norm.length() > 0) {
            // next separator: a space, else a dot, else the end of the text
            nextSeparatorPos = norm.indexOf(' ', wordSeparatorPos + 1);
            if (nextSeparatorPos < 0) {
                // A dot counts as a break point only when no space remains ahead.
                nextSeparatorPos = norm.indexOf('.', wordSeparatorPos + 1);
            }
            if (nextSeparatorPos < 0) {
                nextSeparatorPos = norm.length();
            }

            partialWidth = fontSize * font.getStringWidth(
                norm.substring(0, nextSeparatorPos)) / 1000;

            if (partialWidth > bounds) {
                // No fitting prefix yet: start from this separator and shorten one character at a
                // time until it fits, splitting the word.
                if (wordSeparatorPos < 0) {
                    wordSeparatorPos = nextSeparatorPos;
                }
                while (fontSize * font.getStringWidth(
                    norm.substring(0, wordSeparatorPos)) / 1000 >
                    bounds) {
                    wordSeparatorPos--;
                }
                lines.add(norm.substring(0, wordSeparatorPos));
                // The remainder is trimmed so the next line does not begin with the separating
                // space.
                norm = norm.substring(wordSeparatorPos).trim();
                wordSeparatorPos = -1;
            } else {
                // The whole remaining text fits, so it becomes the last line and ends the loop.
                if (nextSeparatorPos == norm.length()) {
                    lines.add(norm);
                    norm = "";
                } else {
                    wordSeparatorPos = nextSeparatorPos;
                }
            }
        }
        return lines;
    }

    /**
     * Returns the document built by this instance; nothing here saves or closes it.
     */
    public PDDocument getPDFDoc() {
        return this.pdDocument;
    }

    /**
     * Invalid outranks warnings, so a signer that is invalid and also has warnings reports ERROR.
     * The name of the returned level is the result string the badges compare against.
     */
    private static MessageLevel getSignerLevel(ValidatedSigner validatedSigner) {

        if (!validatedSigner.isValid()) {
            return MessageLevel.ERROR;
        } else if (validatedSigner.hasBeanWarnings()) {
            return MessageLevel.WARNING;
        }

        return MessageLevel.INFO;
    }

    /**
     * Font widths are in thousandths of an em, so 5000 units at 12pt give 60pt.
     */
    private static float getTextWidth(String text,
        PDFont font, float fontSize) throws IOException {

        return (font.getStringWidth(
            text) / 1000) * fontSize;
    }

    /**
     * Every page comes from here. The counter is bumped and the page registered under its number
     * before the header and footer are drawn, so link destinations can find it by that number.
     */
    private PDFReportPage createPage() throws IOException {

        PDFReportPage pdfPage =
            new PDFReportPage(this.pdDocument);
        this.pageCount++;
        this.pagesByKey.put(Integer.toString(this.pageCount), pdfPage);
        this.writeHeader(pdfPage);
        this.writeFooter(pdfPage);
        return pdfPage;
    }

    private void writeHeader(PDFReportPage pdfPage) throws IOException {
        float width;
        float height;

        if (!Util.isNullOrEmpty(this.appName)) {
            // writes the verifier name
            String verifierLabel =
                this.messageFactory.getMessage(
                    ReportMessageEnum.R0067_VERIFIER
                ) + " " + this.appName;
            width =
                (this.boldFont.getStringWidth(verifierLabel) / 1000) * 12;
            height =
                this.boldFont.getFontDescriptor().
                    getFontBoundingBox().getHeight() / 1000f * 12;

            pdfPage.getContentStream().setNonStrokingColor(colorDarkGray);
            this.writeText(pdfPage,
                verifierLabel, this.boldFont, 12,
                pdfPage.getPDPage().getMediaBox().getWidth() -
                    width - 20F,
                pdfPage.getPDPage().getMediaBox().getHeight()
                    - 10F - height);
        }

        // writes the right text
        String preamble =
            this.messageFactory.getMessage(
                ReportMessageEnum.R0005_REPORT_TITLE
            ).toUpperCase();
        width =
            (this.regularFont.getStringWidth(preamble) / 1000) * 12;
        height =
            this.regularFont.getFontDescriptor().getFontBoundingBox().getHeight() / 1000f * 12;
        pdfPage.getContentStream().setNonStrokingColor(colorDarkGray);
        this.writeText(pdfPage,
            preamble, this.regularFont, 12,
            pdfPage.getPDPage().getMediaBox().getWidth() - width - 20F,
            pdfPage.getPDPage().getMediaBox().getHeight()
                - height - 10F - height);
    }

    /**
     * The page number is drawn at 10pt, starting 20pt from the right edge and 20pt above the
     * bottom. It is written when the page is created, so it shows the page count at that moment.
     */
    private void writeFooter(PDFReportPage pdfPage) throws IOException {

        pdfPage.getContentStream().setNonStrokingColor(colorDarkGray);
        this.writeText(pdfPage,
            Integer.toString(this.pdDocument.getNumberOfPages()),
            this.regularFont,
                10,
            this.pageSize.getWidth() - 20F,
            20F);
    }
}
