/*
 * Carries the settings for report generation as public fields with defaults, each also reachable
 * through a getter and setter pair. Defaults: the CAPI logger, no validated document, an empty
 * name and app name, Italian language, showCapiVer on, currentDocumentOnly and isFEAActivated off,
 * and no logo.
 */
package it.sellatec.ellips.capi.pdf.report;

import zalmeno.validator.bean.ValidatedDocument;

import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.InputStream;

import org.slf4j.Logger;

public class PDFReportParams {

	/**
	 * Taken from EllipsLoggerFactory under Constants.CAPI_LOGGER_NAME, and it can be replaced
	 * through setLogger.
	 */
	public Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public ValidatedDocument validatedDoc = null;

	public String validatedDocName = "";

	public LanguagesCode language = LanguagesCode.IT;

	public String appName = "";

	public boolean showCapiVer = true;

	public boolean currentDocumentOnly = false;

	public boolean isFEAActivated = false;

	/**
	 * The stream is only held here, and nothing in this class reads or closes it.
	 */
	public InputStream reportLogo = null;

	public ValidatedDocument getValidatedDoc() {
		return validatedDoc;
	}

	public void setValidatedDoc(ValidatedDocument validatedDoc) {
		this.validatedDoc = validatedDoc;
	}

	public String getValidatedDocName() {
		return validatedDocName;
	}

	public void setValidatedDocName(String validatedDocName) {
		this.validatedDocName = validatedDocName;
	}

	public LanguagesCode getLanguage() {
		return language;
	}

	public void setLanguage(LanguagesCode language) {
		this.language = language;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isShowCapiVer() {
		return showCapiVer;
	}

	public void setShowCapiVer(boolean showCapiVer) {
		this.showCapiVer = showCapiVer;
	}

	public boolean isCurrentDocumentOnly() {
		return currentDocumentOnly;
	}

	public void setCurrentDocumentOnly(boolean currentDocumentOnly) {
		this.currentDocumentOnly = currentDocumentOnly;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isIsFEAActivated() {
		return isFEAActivated;
	}

	public void setIsFEAActivated(boolean isFEAActivated) {
		this.isFEAActivated = isFEAActivated;
	}

	public InputStream getReportLogo() {
		return reportLogo;
	}

	public void setReportLogo(InputStream reportLogo) {
		this.reportLogo = reportLogo;
	}
}
