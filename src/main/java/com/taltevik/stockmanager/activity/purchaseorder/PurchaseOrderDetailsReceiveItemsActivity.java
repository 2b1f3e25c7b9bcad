/*
 * Lets the user enter received quantities for the lines of a purchase order and sends them to the
 * server. onCreate reads the order and its line items from the extras. It inflates one row per
 * line and keeps each row's quantity field paired with its line in purchaseOrderReceiveItemsData.
 * saveButtonPress sends only the lines with a positive quantity, as parallel id and quantity
 * arrays. It then reads the returned records into receivedItems. Whether the result is success,
 * limit or error, the dialog's OK button returns receivedItems with RESULT_OK and closes the
 * screen.
 */
package com.taltevik.stockmanager.activity.purchaseorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.PurchaseOrderItem;
import com.taltevik.stockmanager.data.PurchaseOrderItemItem;
import com.taltevik.stockmanager.data.PurchaseOrderReceivedItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderDetailsReceiveItemsActivity extends BasicActivity {

    /**
     * Pairs one purchase order line with the quantity field of its row. onCreate sets editText in
     * its second loop, and saveButtonPress reads it, so each entry must have been rendered before
     * saving.
     */
    public class ReceiveItemDataItem {
        PurchaseOrderItemItem purchaseOrderItem;
        EditText editText;
    }

    // variables
    private PurchaseOrderItem purchaseOrderItem;

    /**
     * Keeps the same order as the line items passed in, which is also the order the rows appear on
     * screen.
     */
    private ArrayList<ReceiveItemDataItem> purchaseOrderReceiveItemsData = new ArrayList<>();

    /**
     * Filled from the server's response records and returned to the caller under "receivedItems"
     * by every result dialog.
     */
    private ArrayList<PurchaseOrderReceivedItemItem> receivedItems = new ArrayList<>();

    // views
    private Button saveButton;

    private LinearLayout itemsListContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_order_details_receive_items);

        Bundle bundle = getIntent().getExtras();
        // Both extras are required: the order supplies purchase_order_id, and the serialized list
        // supplies the rows.
        purchaseOrderItem = (PurchaseOrderItem) bundle.getSerializable("purchaseOrderItem");
        ArrayList<PurchaseOrderItemItem> purchaseOrderItemItems = (ArrayList<PurchaseOrderItemItem>) bundle.getSerializable("purchaseOrderItemItems");

        saveButton = findViewById(R.id.purchaseOrderDetailsReceiveItemsSaveButton);
        itemsListContainer = findViewById(R.id.purchaseOrderDetailsReceiveItemsContentList);

        for (PurchaseOrderItemItem item : purchaseOrderItemItems) {
            ReceiveItemDataItem dataItem = new ReceiveItemDataItem();
            dataItem.purchaseOrderItem = item;
            purchaseOrderReceiveItemsData.add(dataItem);
        }

        for (ReceiveItemDataItem item : purchaseOrderReceiveItemsData) {
            // Inflated without attaching, so the layout params come from the container; the row is
            // added explicitly at the end of the loop.
            View view = getLayoutInflater().inflate(R.layout.view_purchase_order_detail_add_receive_item_view, itemsListContainer, false);
            TextView nameText = view.findViewById(R.id.purchaseOrderDetailAddReceiveItemNameText);
            TextView variationText = view.findViewById(R.id.purchaseOrderDetailAddReceiveItemVariationText);
            TextView skuText = view.findViewById(R.id.purchaseOrderDetailAddReceiveItemSKUText);
            item.editText = view.findViewById(R.id.purchaseOrderDetailAddReceiveItemQtyEdit);

            nameText.setText(item.purchaseOrderItem.getItemName());

            // An empty variation or SKU hides its label rather than showing a blank line.
            if (TextUtils.isEmpty(item.purchaseOrderItem.getItemVariation())) {
                variationText.setVisibility(View.GONE);
            } else {
                variationText.setText(item.purchaseOrderItem.getItemVariation());
                variationText.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(item.purchaseOrderItem.getSku())) {
                skuText.setVisibility(View.GONE);
            } else {
                skuText.setText(item.purchaseOrderItem.getSku());
                skuText.setVisibility(View.VISIBLE);
            }

            itemsListContainer.addView(view);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        ArrayList<String> purchaseOrderItemIds = new ArrayList<>();
        ArrayList<String> qtys = new ArrayList<>();

        for (ReceiveItemDataItem item : purchaseOrderReceiveItemsData) {
            // Empty fields are skipped and only quantities above zero are sent. For example,
            // fields "", "0" and "3" send only the third line, with quantity "3".
            if (!item.editText.getText().toString().equals("") && Integer.valueOf(item.editText.getText().toString()) > 0) {
                purchaseOrderItemIds.add(item.purchaseOrderItem.getPurchaseOrderItemId());
                qtys.add(item.editText.getText().toString());
            }
        }

        // If nothing is entered, the screen closes without setting a result and no request is
        // made.
        if (purchaseOrderItemIds.size() == 0) {
            finish();
        } else {
            // Disabling the button blocks a second submit while the request is pending. The button
            // is restored after the callback runs, whatever the outcome.
            saveButton.setText(getString(R.string.saving));
            saveButton.setEnabled(false);

            new ServiceAdapter("purchase_order_details_receive_items/receive_items", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject result) {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONArray jsonArray = result.getJSONArray("return_data");
                            String receiveStatus = "SUCCESS";
                            // Each record is checked in turn, and the last "-2" or "-1" seen
                            // decides the status. For example, ids 5, -2 and 7 give LIMIT, with 5
                            // and 7 kept in receivedItems.
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                PurchaseOrderReceivedItemItem item = new PurchaseOrderReceivedItemItem(jsonArray.getJSONObject(i));
                                if (item.getPurchaseOrderReceivedItemId().equals("-2")) {
                                    receiveStatus = "LIMIT";
                                } else if (item.getPurchaseOrderReceivedItemId().equals("-1")) {
                                    receiveStatus = "ERROR";
                                } else {
                                    // Ids that are not positive are ignored. A non-numeric id
                                    // throws, which the catch turns into the failed_to_save toast.
                                    if (Integer.valueOf(item.getPurchaseOrderReceivedItemId()) > 0) {
                                        receivedItems.add(item);
                                    }
                                }
                            }
                            if (receiveStatus.equals("SUCCESS")) {
                                // The dialog cannot be cancelled, so OK is the only way out and
                                // the result is always set before finish.
                                new AlertDialog.Builder(PurchaseOrderDetailsReceiveItemsActivity.this)
                                        .setTitle(getString(R.string.information))
                                        .setMessage(getString(R.string.saved_successfully))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // creates an bundle and sends to previous activity
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("receivedItems", receivedItems);
                                                Intent output = new Intent();
                                                output.putExtras(bundle);
                                                setResult(Activity.RESULT_OK, output);

                                                finish();
                                            }
                                        })
                                        .show();
                            } else if (receiveStatus.equals("LIMIT")) {
                                // Even when the limit is reached, the records saved so far are
                                // still returned with RESULT_OK.
                                new AlertDialog.Builder(PurchaseOrderDetailsReceiveItemsActivity.this)
                                        .setTitle(getString(R.string.warning))
                                        .setMessage(getString(R.string.purchase_order_details_receive_items_reach_limit))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // creates an bundle and sends to previous activity
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("receivedItems", receivedItems);
                                                Intent output = new Intent();
                                                output.putExtras(bundle);
                                                setResult(Activity.RESULT_OK, output);
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                // The error case also returns the successfully received records
                                // with RESULT_OK, so the caller can update the lines that were
                                // saved.
                                new AlertDialog.Builder(PurchaseOrderDetailsReceiveItemsActivity.this)
                                        .setTitle(getString(R.string.warning))
                                        .setMessage(getString(R.string.purchase_order_details_receive_items_failed_receive))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // creates an bundle and sends to previous activity
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("receivedItems", receivedItems);
                                                Intent output = new Intent();
                                                output.putExtras(bundle);
                                                setResult(Activity.RESULT_OK, output);
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        } catch (Exception e) {
                            // On a parse failure the user stays on this screen with their entries
                            // intact and can retry.
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                    }
                    // Also runs right after a dialog is shown, so the button text is reset while
                    // the dialog waits for OK.
                    saveButton.setText(getString(R.string.save));
                    saveButton.setEnabled(true);
                }
            }).execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("purchase_order_id", purchaseOrderItem.getPurchaseOrderId()),
                    new Pair("purchase_order_item_ids", purchaseOrderItemIds.toArray()),
                    new Pair("purchase_order_item_qtys", qtys.toArray()));
        }
    }
}
