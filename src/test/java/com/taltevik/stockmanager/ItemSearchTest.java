/*
 * Exercises item lookup against the test service. It covers SearchItemActivity's paged keyword and
 * category search, ScanItemActivity's typed and camera-scanned SKU lookup, and ItemActivity's
 * details, image and failure states. Searches are started through the onClick handlers with press.
 * Results are read back from the list rows, and every lookup is awaited with waitFor because
 * answers arrive asynchronously.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltevik.stockmanager.activity.ScannerActivity;
import com.taltevik.stockmanager.activity.item.ItemActivity;
import com.taltevik.stockmanager.activity.item.ScanItemActivity;
import com.taltevik.stockmanager.activity.item.SearchItemActivity;
import com.taltevik.stockmanager.activity.item.SelectItemCategoryActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ItemSearchTest extends ItemScreenTest {

    private static ListView firstPage(SearchItemActivity search) {
        ListView list = search.findViewById(R.id.searchItemListView);
        // The first page is 20 items plus the footer row that loads more, and getCount includes
        // the footer, hence 21.
        waitFor(() -> list.getCount() == 21);
        return list;
    }

    /**
     * Opens the category picker, checks that row 7 is the uncategorized entry, taps the given row,
     * returns the picker's result and searches again. It returns the category label the search
     * screen then shows; for example, position 3 gives "Tea" in the test below.
     */
    private static String pickCategory(SearchItemActivity search, int position) {
        press(search, "categoryPress");
        SelectItemCategoryActivity select = start(SelectItemCategoryActivity.class, parcelled(nextStarted(search)));
        ListView list = select.findViewById(R.id.selectItemCategoryListView);
        assertEquals(search.getString(R.string.search_item_uncategorized), rowText(list, 7, R.id.selectItemCategoryCellNameText));
        clickRow(list, position);
        assertEquals(Activity.RESULT_OK, returnResult(search, select));
        press(search, "searchButtonPress");
        return text(search, R.id.searchItemCategoryText);
    }

    /**
     * Joins the name of every adapter row with a trailing ';', so three rows give "a;b;c;".
     */
    private static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(rowText(list, i, R.id.itemCellNameText)).append(';');
        }
        return s.toString();
    }

    /** All items 20 at a time, scrolling to the footer loads the rest; a keyword narrows them, or finds none, even while the search before is still answering. */
    @Test
    public void keywordSearchPagesTwentyAtATime() {
        SearchItemActivity search = open(home(), "searchButtonPress", SearchItemActivity.class);
        ListView list = firstPage(search);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("Espresso Beans 1kg", rowText(list, 0, R.id.itemCellNameText));
        assertEquals("3-12", rowText(list, 13, R.id.itemCellStockText));
        assertEquals(search.getString(R.string.item_list_adapter_multiple_skus), rowText(list, 13, R.id.itemCellSKUText));
        // Selecting position 20, the footer, triggers the next page. The remaining 5 items arrive
        // and the footer is removed, giving 20 + 5 = 26 rows.
        list.setSelection(20);
        waitFor(() -> list.getCount() == 26);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("Cold Brew Coffee 250ml", rowText(list, 20, R.id.itemCellNameText));
        assertEquals("Mineral Water 1.5L", rowText(list, 25, R.id.itemCellNameText));

        type(search, R.id.searchItemKeywordEdit, "coffee");
        press(search, "searchButtonPress");
        waitFor(() -> list.getCount() == 4);
        assertEquals("Drip Coffee Filter Papers;Coffee Mug;Cold Brew Coffee 250ml;Instant Coffee Sticks 30pcs;", names(list));

        // This press searches "coffee" again, and the "zzz" search is sent before that search
        // answers. The checks below require that the later search's empty result is what remains.
        press(search, "searchButtonPress");
        type(search, R.id.searchItemKeywordEdit, "zzz");
        press(search, "searchButtonPress");
        // The expected message is the no-result string, a space, and the keyword in curly quotes.
        waitFor(() -> loadingMessage(search).equals(search.getString(R.string.search_item_no_result_for) + " “zzz”"));
        assertEquals(0, list.getCount());
    }

    /** A category chosen in SelectItemCategoryActivity (in the app's language) limits the search; uncategorized, all. */
    @Test
    public void categoryChosenLimitsTheSearch() {
        SearchItemActivity search = open(home(), "searchButtonPress", SearchItemActivity.class);
        ListView list = firstPage(search);
        // Row 0 is all categories, row 3 is Tea and row 7 is uncategorized. Each choice replaces
        // the previous filter, so uncategorized after Tea lists only the three items without a
        // category.
        assertEquals("Tea", pickCategory(search, 3));
        waitFor(() -> list.getCount() == 3);
        assertEquals("Green Tea Leaves 250g;Oolong Tea 500g;Jasmine Tea Bags 20pcs;", names(list));

        assertEquals(search.getString(R.string.search_item_uncategorized), pickCategory(search, 7));
        waitFor(() -> list.getCount() == 3);
        assertEquals("Coffee Mug;Reusable Shopping Bag;Gift Card 100;", names(list));

        assertEquals(search.getString(R.string.search_item_all_categories), pickCategory(search, 0));
        // Back at all categories, the list fills its first page of 21 rows again.
        firstPage(search);
    }

    /** A typed SKU finds its item (any case, variation SKUs too); none typed or none found says so. */
    @Test
    public void typedSkuFindsItems() {
        ScanItemActivity scan = open(home(), "scanButtonPress", ScanItemActivity.class);
        ListView list = scan.findViewById(R.id.scanItemListView);
        // An empty keyword is refused with a toast before any lookup starts.
        press(scan, "searchButtonPress");
        assertEquals(scan.getString(R.string.scan_item_please_scan_enter_item_sku), ShadowToast.getTextOfLatestToast());

        // A lower-case variation SKU matches, and the row shows the parent item's name.
        type(scan, R.id.scanItemKeywordEdit, "ts-wht-m");
        press(scan, "searchButtonPress");
        waitFor(() -> list.getCount() == 1);
        assertEquals("Cotton T-Shirt", rowText(list, 0, R.id.itemCellNameText));

        type(scan, R.id.scanItemKeywordEdit, "NOPE");
        press(scan, "searchButtonPress");
        waitFor(() -> loadingMessage(scan).equals(scan.getString(R.string.scan_item_no_result_for) + " “NOPE”"));
        // With no result, the list is hidden, not only emptied.
        assertEquals(View.GONE, list.getVisibility());
    }

    /** The camera reads a barcode in ScannerActivity and its code finds the item. */
    @Test
    public void scannedSkuFindsItem() throws Exception {
        ScanItemActivity scan = open(home(), "scanButtonPress", ScanItemActivity.class);
        press(scan, "scanButtonPress");
        Intent intent = nextStarted(scan);
        // The scanner returns the EAN-13 code unchanged as scan_result. The scan screen copies it
        // into the keyword field and searches, which yields the single row below.
        ScannerActivity scanner = scan(intent, "6901234500011", false);
        assertEquals("6901234500011", shadowOf(scanner).getResultIntent().getStringExtra("scan_result"));
        assertEquals(Activity.RESULT_OK, returnResult(scan, scanner));
        ListView list = scan.findViewById(R.id.scanItemListView);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Espresso Beans 1kg", rowText(list, 0, R.id.itemCellNameText));
        assertEquals("6901234500011", text(scan, R.id.scanItemKeywordEdit));
    }

    /** A found item's row opens its details with the image downloaded from the service. */
    @Test
    public void itemDetailsShowDownloadedImage() {
        SearchItemActivity search = open(home(), "searchButtonPress", SearchItemActivity.class);
        // Tapping row 0 starts ItemActivity for item 1001, while the list has already begun
        // caching that row's image as item_1001_1.png.
        clickRow(firstPage(search), 0);
        Intent intent = nextStarted(search);
        assertEquals("1001", intent.getStringExtra("itemId"));
        File cached = new File(search.getCacheDir(), "item_1001_1.png");
        waitFor(cached::exists);
        settle();
        // The list's download has finished and its cached file is removed before the details open,
        // so the image the details show has to be fetched again.
        assertTrue(cached.delete());
        ItemActivity item = start(ItemActivity.class, parcelled(intent));
        ImageView image = item.findViewById(R.id.itemImageView);
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertEquals("Espresso Beans 1kg", text(item, R.id.itemNameText));
        assertEquals("6901234500011", text(item, R.id.itemSKUText));
        assertEquals("24", text(item, R.id.itemStockText));
        assertEquals(View.GONE, item.findViewById(R.id.itemLoadingImageText).getVisibility());
        assertEquals(224, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** An item with variations shows their stock range and "multiple SKUs", no image section; an unknown item fails. */
    @Test
    public void itemWithVariationsAndUnknownItem() {
        // Item 1015 has variations, so there is no single SKU and the stock shown is the range
        // across them.
        ItemActivity item = openItem("1015");
        assertEquals(item.getString(R.string.item_multiple_skus), text(item, R.id.itemSKUText));
        assertEquals("5-7", text(item, R.id.itemStockText));
        assertEquals(View.GONE, item.findViewById(R.id.itemImageSection).getVisibility());

        // This is started without showItem's wait, because an unknown item's name never fills in.
        ItemActivity unknown = start(ItemActivity.class, new Intent(item, ItemActivity.class).putExtra("itemId", "9999"));
        assertMessage(unknown, R.string.failed_to_load);
        assertEquals(View.GONE, unknown.findViewById(R.id.itemContentScroll).getVisibility());
    }
}
