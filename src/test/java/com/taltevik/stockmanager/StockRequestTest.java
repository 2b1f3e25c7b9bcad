/*
 * Walks the stock request screens: the paged request list, a request's details and lines, and an
 * item opened from a line, each checked against the service data. requests() opens the list and
 * sets the shared requests and list fields that details() clicks in, and item() goes one screen
 * further from a details screen.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.taltevik.stockmanager.activity.stockrequest.StockRequestActivity;
import com.taltevik.stockmanager.activity.stockrequest.StockRequestDetailsActivity;
import com.taltevik.stockmanager.activity.stockrequest.StockRequestDetailsItemActivity;

import org.junit.Test;

public class StockRequestTest extends ShopFlowTest {
    private static final int NAME = R.id.stockRequestDetailItemCellNameText;

    private StockRequestActivity requests;
    private ListView list;

    /**
     * Opens the list from a new home screen on each call and waits for rows data rows.
     */
    private void requests(int rows) {
        requests = open(home(), R.string.activity_home_stock_requests, StockRequestActivity.class);
        list = rows(requests, R.id.stockRequestListView, rows);
    }

    private StockRequestDetailsActivity details(int row) {
        clickRow(list, row);
        return next(requests, StockRequestDetailsActivity.class);
    }

    /**
     * lines must be the details screen's loaded list; the clicked line starts the item screen
     * returned here.
     */
    private StockRequestDetailsItemActivity item(StockRequestDetailsActivity details, ListView lines, int row) {
        clickRow(lines, row);
        return next(details, StockRequestDetailsItemActivity.class);
    }

    /** Stock requests newest first, 20 a page; details with this shop's items; an item with its image. */
    @Test
    public void stockRequestsPagedDetailsAndItem() throws Exception {
        // 5 requests plus 20 copies make 25, more than one page of 20.
        addCopies("stock_requests", "stock_request_id", "create_time", 20);
        requests(20);
        assertEquals(1, list.getFooterViewsCount());
        // Newest first puts 8005 at the top and the oldest copy, 90001, at position 24 once the
        // second page is in.
        assertEquals(requests.getString(R.string.id) + "#8005", rowText(list, 0, R.id.stockRequestCellIDText));
        assertEquals(requests.getString(R.string.stock_request_status_pending), rowText(list, 0, R.id.stockRequestCellStatusText));
        scrollTo(list, 25);
        assertEquals(requests.getString(R.string.id) + "#90001", rowText(list, 24, R.id.stockRequestCellIDText));

        // Row 1 is request 8001.
        StockRequestDetailsActivity details = details(1);
        assertEquals("8001", text(details, R.id.stockRequestDetailsIDText));
        assertEquals(details.getString(R.string.stock_request_status_pending), text(details, R.id.stockRequestDetailsStatusText));
        assertEquals("2024-05-10 09:30:00", text(details, R.id.stockRequestDetailsOrderTimeText));
        ListView lines = rows(details, R.id.stockRequestDetailsListView, 3);
        assertEquals("Cotton T-Shirt", rowText(lines, 1, NAME));
        assertEquals("M", rowText(lines, 1, R.id.stockRequestDetailItemCellVariationText));
        assertEquals(details.getString(R.string.qty) + " 4", rowText(lines, 1, R.id.stockRequestDetailItemCellStockText));

        StockRequestDetailsItemActivity item = item(details, lines, 1);
        // The line's item id reaches the item screen in its intent.
        assertEquals("1014", item.getIntent().getStringExtra("itemId"));
        // The item loads after its screen opens, so the name is awaited before the other texts are
        // read.
        waitFor(() -> "Cotton T-Shirt".equals(text(item, R.id.stockRequestDetailsItemNameText)));
        assertEquals("S, M, L, XL", text(item, R.id.stockRequestDetailsItemVariationText));
        assertEquals("TS-WHT-S, TS-WHT-M, TS-WHT-L, TS-WHT-XL", text(item, R.id.stockRequestDetailsItemSKUText));
        waitForImage(item, R.id.stockRequestDetailsItemImageView);
    }

    /** A request to this shop shows and opens this shop's own (receiving) items; an item without image hides the image part. */
    @Test
    public void incomingRequestShowsThisShopsItems() {
        // Row 0 is a request to this shop with a single line.
        requests(5);
        StockRequestDetailsActivity details = details(0);
        ListView lines = rows(details, R.id.stockRequestDetailsListView, 1);
        assertEquals("Gift Card 100", rowText(lines, 1, NAME));
        // The line has no variation, so its variation text reads null while the item screen shows
        // "-".
        assertEquals(null, rowText(lines, 1, R.id.stockRequestDetailItemCellVariationText));
        StockRequestDetailsItemActivity item = item(details, lines, 1);
        assertEquals("1019", item.getIntent().getStringExtra("itemId"));
        waitFor(() -> "Gift Card 100".equals(text(item, R.id.stockRequestDetailsItemNameText)));
        assertEquals("-", text(item, R.id.stockRequestDetailsItemVariationText));
        assertEquals("GIFT100", text(item, R.id.stockRequestDetailsItemSKUText));
        // Without an image the whole image section is hidden, not just the picture.
        assertShown(false, item, R.id.stockRequestDetailsItemImageSection);
    }

    /** A request or an item gone from the service fails to load with its message. */
    @Test
    public void goneRequestAndItemFailToLoad() throws Exception {
        requests(5);
        // Request 8004 and item 1007 are taken out of the service before they are opened.
        record("stock_requests", "stock_request_id", "8004", true);
        record("items", "item_id", "1007", true);
        // Row 4 is the removed request, so its details report the failure as a toast.
        StockRequestDetailsActivity gone = details(4);
        assertToast(gone, R.string.failed_to_load);

        StockRequestDetailsActivity details = details(3);
        // Row 3's one line is item 1007, so the item screen shows the failure message and hides
        // its content.
        StockRequestDetailsItemActivity item = item(details, rows(details, R.id.stockRequestDetailsListView, 1), 1);
        assertMessage(item, R.string.failed_to_load);
        assertShown(false, item, R.id.stockRequestDetailsItemContentScroll);
    }
}
