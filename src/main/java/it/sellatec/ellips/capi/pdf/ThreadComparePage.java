/*
 * Worker that checks whether a document's pages changed since their digests and annotations were
 * last recorded. Several workers can share the digests and annotationsByPage maps, each taking
 * pages pageIndex, pageIndex + stride and so on, so workers started at 0 to stride-1 with the same
 * stride together cover every page once. For each page it compares an MD5 of the content stream
 * and the annotations with the stored ones, then stores the new values. The two flags start true,
 * only turn false during run, and are read through the getters afterwards.
 */
package it.sellatec.ellips.capi.pdf;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.slf4j.Logger;

public class ThreadComparePage implements Runnable {
  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  /**
   * Shared with other workers and keyed by page index; writes are made under its lock.
   */
  private HashMap<Integer, byte[]> digests;
  private LinkedHashMap<Integer, List<PDAnnotation>> annotationsByPage;
  private int stride;
  private PDDocument document;
  private PDDocument referenceDocument;
  private int pageIndex;
  private boolean equalPage = true;
  private boolean equalAnnotations = true;

  public ThreadComparePage(HashMap<Integer, byte[]> digests, int pageIndex, int stride, PDDocument referenceDocument,
      PDDocument document, LinkedHashMap<Integer, List<PDAnnotation>> annotationsByPage) {
    this.digests = digests;
    this.annotationsByPage = annotationsByPage;
    this.stride = stride;
    this.pageIndex = pageIndex;
    this.document = document;
    this.referenceDocument = referenceDocument;
  }

  @Override
  public void run() {
    while (pageIndex < document.getPages().getCount()) {
      PDPage page = document.getPages().get(pageIndex);
      try {
        int index = pageIndex;
        // Stays false when no earlier digest exists, so a page seen for the first time counts as
        // changed.
        boolean equal = false;
        if (digests.get(index) != null) {
          // The old digest is taken before storeDigest replaces the entry, then compared with the
          // new one.
          byte[] digest1 = digests.get(index);
          storeDigest(index, page);
          byte[] digest2 = digests.get(index);
          if (Arrays.equals(digest1, digest2)) {
            equal = true;
          }
        } else {
          storeDigest(index, page);
        }
        if (!equal) {
          equalPage = false;
        }

        boolean diffAnnotation = false;
        // compare annotations
        List<PDAnnotation> annotations = page.getAnnotations();
        List<PDAnnotation> umatchAnnot;
        // Without an earlier list for this page no annotation comparison is made, and
        // equalAnnotations is left as it is.
        List<PDAnnotation> previusAnnotations = annotationsByPage.get(pageIndex);
        if (previusAnnotations != null) {
          umatchAnnot = new LinkedList<>();
          for (int i = 0; i < annotations.size(); i++) {
            PDAnnotation annotation = annotations.get(i);
            // Annotations are matched by the string form of their object key, looked up in this
            // document for the current one and in referenceDocument for the stored ones.
            String currentAnnotAddr = document.getDocument().getKey(annotation.getCOSObject()).toString();
            // Annotations carrying a field type entry are left out of the comparison.
            if (annotation.getCOSObject().getItem(COSName.FT) != null) {
              continue;
            }
            PDAnnotation previous = null;
            for (int k = 0; k < previusAnnotations.size(); k++) {
              PDAnnotation tmpPrevious = previusAnnotations.get(k);
              String previousAnnotAddr = referenceDocument.getDocument().getKey(tmpPrevious.getCOSObject()).toString();
              if (currentAnnotAddr.equals(previousAnnotAddr)) {
                previous = tmpPrevious;
                break;
              }
            }
            if (previous == null) {
              umatchAnnot.add(annotation);
            } else {
              Set<Map.Entry<COSName, COSBase>> entries = annotation.getCOSObject().entrySet();
              boolean hasSameAnnot = true;
              for (Map.Entry<COSName, COSBase> entry : entries) {
                // The page back-reference is skipped. Every other key of the current annotation
                // must print the same, and a key absent from the earlier annotation prints as
                // "null".
                if (entry.getKey().equals(COSName.P)) {
                  continue;
                }
                String previousPropValue = String.valueOf(previous.getCOSObject().getItem(entry.getKey()));
                String currentPropValue = entry.getValue().toString();
                if (!currentPropValue.equals(previousPropValue)) {
                  hasSameAnnot = false;
                  break;
                }
              }
              if (!hasSameAnnot) {
                diffAnnotation = true;
                break;
              }
            }
          }
          // An annotation with no counterpart in the stored list also counts as a difference.
          if (!diffAnnotation && umatchAnnot.size() > 0) {
            diffAnnotation = true;
          }
        }
        if (diffAnnotation) {
          equalAnnotations = false;
        }
        synchronized (annotationsByPage) {
          // Replaces the stored list with this page's annotations, which the next comparison of
          // the page will use.
          annotationsByPage.put(pageIndex, page.getAnnotations());
        }
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        // A page that cannot be read counts as changed.
        equalPage = false;
      }
      pageIndex += stride;
    }
  }

  public boolean isEqualPage() {
    return equalPage;
  }

  /**
   * Reads the whole content stream in 4 KB chunks, closing it even on failure. The MD5 result is
   * stored under the map's lock, overwriting any earlier digest for the index.
   */
  private void storeDigest(int index, PDPage page) throws IOException {
    InputStream contentStream = page.getContents();
    MD5Digest md5Digest;
    md5Digest = new MD5Digest();
    int val;
    byte[] b = new byte[4096];
    try {
      while ((val = contentStream.read(b)) != -1) {
        md5Digest.update(b, 0, val);
      }
    } finally {
      contentStream.close();
    }
    byte[] digest = new byte[md5Digest.getDigestSize()];
    md5Digest.doFinal(digest, 0);
    synchronized (digests) {
      digests.put(index, digest);
    }
  }

  public boolean isEqualAnnotation() {
    return equalAnnotations;
  }
}
