package app.utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LiveCollectionViewTest extends ViewTestSupport {

    @Test
    void openingACollectionShowsItsDocuments() {
        open();
        assertEquals(5, shown().size());
        assertEquals("Documents 1 to 5 of 5", status());
    }
}
