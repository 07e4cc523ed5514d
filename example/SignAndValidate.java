/*
 * Signs a PDF with a visible PAdES signature at level T, validates the signed file and saves a PDF
 * validation report next to it. The keystore is loaded first, then the TSA client and the
 * appearance go into the signature options. The signer writes the signed file, and only once that
 * stream is closed is the file read back, validated and turned into a report built from the
 * validation result. Each signer's name and verdict and both output paths are printed to standard
 * output.
 */
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.pades.PadesSignatureGenerator;
import it.sellatec.ellips.capi.pades.PadesSignatureOptions;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.pdf.report.PDFReport;
import it.sellatec.ellips.capi.pdf.report.PDFReportParams;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import zalmeno.validator.DocumentValidator;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.ValidationProfile;

/**
 * Example of a caller: signs a PDF with a visible signature at level T, validates the result and
 * writes the validation report.
 * Arguments: input PDF, PKCS#12 keystore (alias "signer"), its password, TSA URL, output folder.
 */
public class SignAndValidate {

    public static void main(String[] args) throws Exception {
        File input = new File(args[0]);
        File outputFolder = new File(args[4]);
        outputFolder.mkdirs();
        // The suffix is stripped only when the name ends in lower-case .pdf: report.pdf gives
        // report-signed.pdf, while SCAN.PDF gives SCAN.PDF-signed.pdf.
        File signed = new File(outputFolder, input.getName().replaceAll("\\.pdf$", "") + "-signed.pdf");
        File report = new File(outputFolder, input.getName().replaceAll("\\.pdf$", "") + "-report.pdf");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            // The same password that unlocks the keystore is passed again below as the key
            // password, so the key under alias signer must share it.
            keyStore.load(in, args[2].toCharArray());
        }
        TimeStampOptions timeStampOptions = new TimeStampOptions();
        timeStampOptions.setTSAClient(new TSAClient(args[3]));

        CapiPDFApparence apparence = new CapiPDFApparence();
        // The box goes on the last page, at x 50 and y 100, and is 220 wide and 60 high, with text
        // at size 10.
        apparence.setPageToSign("LAST");
        apparence.setPosX(50);
        apparence.setPosY(100);
        apparence.setWidth(220);
        apparence.setHeight(60);
        apparence.setFontSize(10);

        PadesSignatureOptions options = new PadesSignatureOptions();
        options.setKeyStore(keyStore);
        options.setKeyStorePassword(args[2]);
        options.setAlias("signer");
        options.setReason("Approvato");
        options.setLocation("Milano");
        options.setProfile(PdfProfile.PADES);
        options.setSignatureLevel(SignatureLevel.T);
        options.setTimeStampOptions(timeStampOptions);
        options.setApparence(apparence);
        options.setInput(DataHandlerBuilder.get().setFile(input).buildInput());
        // The output stream is closed as soon as signing ends, so the signed file is complete on
        // disk before it is read back for validation.
        try (FileOutputStream out = new FileOutputStream(signed)) {
            options.setOutput(DataHandlerBuilder.get().setOutputStream(out).buildOutput());
            new PadesSignatureGenerator().sign(options);
        }

        // Validation reads the signed file just written, under the default profile and with
        // English messages; the file name travels with the result.
        ValidatedDocument validated = new DocumentValidator().validate(
                DataHandlerBuilder.get().setFile(signed).buildInput(), signed.getName(),
                ValidationProfile.DEFAULT, LanguagesCode.EN);
        // Prints one line per signer, giving its name followed by valid or invalid.
        for (ValidatedSigner signer : validated.getSignersOnly()) {
            System.out.println(signer.getSignerName() + ": " + (signer.isValid() ? "valid" : "invalid"));
        }

        PDFReportParams params = new PDFReportParams();
        params.setValidatedDoc(validated);
        params.setValidatedDocName(signed.getName());
        params.setLanguage(LanguagesCode.EN);
        // The report is built from the validation result rather than from the PDF;
        // createPdfReportFull fills the document that is then saved to the report file and closed.
        PDFReport pdfReport = new PDFReport(params);
        pdfReport.createPdfReportFull();
        pdfReport.getPDFDoc().save(report);
        pdfReport.getPDFDoc().close();

        System.out.println("Signed PDF: " + signed.getAbsolutePath());
        System.out.println("Report: " + report.getAbsolutePath());
    }
}
