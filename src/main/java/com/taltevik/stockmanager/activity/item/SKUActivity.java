/*
 * Edits one SKU in one of three modes given by the "update" extra: the item's own SKU, one
 * variation's SKU, or one SKU written to every variation. The field is prefilled in the item and
 * variation modes and can be filled from ScannerActivity. On save, an item with id "0" gets the
 * value set locally and handed back at once. Otherwise the value is posted to "sku/update_sku" or
 * "sku/bulk_update_sku", and the updated object is returned with RESULT_OK only after the response
 * reports SUCCESS. While a request is pending, the field and button are disabled, and the callback
 * restores them whatever the outcome.
 */
package com.taltevik.stockmanager.activity.item;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.activity.ScannerActivity;
import com.taltevik.stockmanager.data.ItemItem;
import com.taltevik.stockmanager.data.ItemVariationItem;

import org.json.JSONObject;

public class SKUActivity extends BasicActivity {

    /**
     * These are mode tags compared with the "update" extra, and they are echoed back under
     * "update" in the result bundle.
     */
    public static final int				UPDATE_VARIATION = 583;
    public static final int				UPDATE_ITEM = 861;
    public static final int             UPDATE_BULK = 18;

    private ItemItem                    itemItem;
    private ItemVariationItem           variationItem;
    /**
     * A value matching none of the three modes leaves the field empty and makes save do nothing.
     */
    private int		                    updateMethod;

    private EditText                    valueEdit;
    private Button                      saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_k_u);

        // This is overwritten at once; Bundle.getInt yields 0 when "update" is absent, which
        // matches no mode.
        updateMethod = 0;

        Bundle bundle = getIntent().getExtras();
        updateMethod = bundle.getInt("update");

        itemItem = (ItemItem)bundle.getSerializable("itemItem");
        // A variation is needed only in UPDATE_VARIATION mode, which prefills from it and saves
        // it.
        if (bundle.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem)bundle.getSerializable("variationItem");
        }

        valueEdit = (EditText)findViewById(R.id.skuEdit);
        saveButton = (Button)findViewById(R.id.skuSaveButton);

        // Set default text for different update methods
        if (updateMethod == UPDATE_ITEM) {
            // UPDATE_BULK has no single current SKU, so the field starts empty.
            valueEdit.setText(itemItem.getSku());
        }
        else if (updateMethod == UPDATE_VARIATION) {
            valueEdit.setText(variationItem.getSku());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanner is the only activity started for a result, so the request code is not
        // checked. Any OK result's "scan_result" replaces the field text.
        if (resultCode == RESULT_OK) {
            String sku = data.getStringExtra("scan_result");
            valueEdit.setText(sku);
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void scanButtonPress(View view) {
        Intent intent = new Intent(this, ScannerActivity.class);
        // Request code 90 is not inspected when the result comes back.
        startActivityForResult(intent, 90);
    }

    public void saveButtonPress(View view) {
        if (updateMethod == UPDATE_ITEM) {

            // Just pass back data to previous activity
            if (itemItem.getItemId().equals("0")) {
                itemItem.setSku(valueEdit.getText().toString());

                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
            else {
                // The field and button are locked while the request is pending, so the value
                // cannot change and save cannot be sent twice.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText(getString(R.string.saving));

                ServiceAdapter serviceAdapter = new ServiceAdapter("sku/update_sku", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject result) {
                        if (status.equals("SUCCESS")) {
                            try {
                                // return_data must be the string "SUCCESS". Any other value shows
                                // the failure toast and keeps the screen open for another try.
                                String returnVal = result.getString("return_data");

                                if (returnVal.equals("SUCCESS")) {
                                    // The field is still locked here, so it holds the same value
                                    // that was sent.
                                    itemItem.setSku(valueEdit.getText().toString());

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    bundle.putSerializable("itemItem", itemItem);

                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }

                        // This restore runs on every outcome, so after a failure the user can edit
                        // and save again.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText(getString(R.string.save));
                    }
                });

                // An empty item_variation targets the item-level SKU; variation mode sends the
                // variation value instead.
                serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("item_id", itemItem.getItemId()),
                        new Pair<String, String>("item_variation", ""),
                        new Pair<String, String>("sku", valueEdit.getText().toString()));
            }
        }
        else if (updateMethod == UPDATE_VARIATION) {
            if (itemItem.getItemId().equals("0")) {
                variationItem.setSku(valueEdit.getText().toString());

                // Variation mode returns the edited variation under "variationItem" rather than
                // the whole item.
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("variationItem", variationItem);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
            else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText(getString(R.string.saving));

                ServiceAdapter serviceAdapter = new ServiceAdapter("sku/update_sku", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject result) {
                        if (status.equals("SUCCESS")) {
                            try {
                                String returnVal = result.getString("return_data");

                                if (returnVal.equals("SUCCESS")) {
                                    variationItem.setSku(valueEdit.getText().toString());

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    bundle.putSerializable("variationItem", variationItem);

                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }

                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText(getString(R.string.save));
                    }
                });

                serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("item_id", itemItem.getItemId()),
                        new Pair<String, String>("item_variation", variationItem.getVariationValue()),
                        new Pair<String, String>("sku", valueEdit.getText().toString()));
            }
        }
        else if (updateMethod == UPDATE_BULK) {
            // Bulk mode has no id "0" shortcut and always calls the server.
            valueEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText(getString(R.string.saving));

            ServiceAdapter serviceAdapter = new ServiceAdapter("sku/bulk_update_sku", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject result) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnVal = result.getString("return_data");

                            if (returnVal.equals("SUCCESS")) {
                                // update all variations
                                for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                    itemVariationItem.setSku(valueEdit.getText().toString());
                                }

                                Bundle bundle = new Bundle();
                                bundle.putInt("update", updateMethod);
                                bundle.putSerializable("itemItem", itemItem);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                    }

                    valueEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText(getString(R.string.save));
                }
            });

            // The bulk request carries no item_variation, so it covers the item as a whole.
            serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("item_id", itemItem.getItemId()),
                    new Pair<String, String>("sku", valueEdit.getText().toString()));
        }
    }
}
