/*
 * Holds the two documents of one pair. The three is-methods split pairs with at least one document
 * into both, source-only and target-only. The id getters return null for a missing side.
 */
package app.docs.compare.ui;

import org.bson.Document;

/**
 * The source and target documents loaded for one comparison pair; either may be null.
 */
public class DocPair {
   private final Document sourceDocument;
   private final Document targetDocument;

   public DocPair(Document sourceDocument, Document targetDocument) {
      this.sourceDocument = sourceDocument;
      this.targetDocument = targetDocument;
   }

   /**
    * When both documents are null, this and the two checks below all return false.
    */
   public boolean isBothPresent() {
      return sourceDocument != null && targetDocument != null;
   }

   public boolean isSourceOnly() {
      return sourceDocument != null && targetDocument == null;
   }

   public boolean isTargetOnly() {
      return sourceDocument == null && targetDocument != null;
   }

   public Document getSourceDocument() {
      return sourceDocument;
   }

   public Document getTargetDocument() {
      return targetDocument;
   }

   public Object getSourceId() {
      // _id can hold any BSON value, so the id is returned as Object.
      return sourceDocument == null ? null : sourceDocument.get("_id");
   }

   public Object getTargetId() {
      return targetDocument == null ? null : targetDocument.get("_id");
   }
}
