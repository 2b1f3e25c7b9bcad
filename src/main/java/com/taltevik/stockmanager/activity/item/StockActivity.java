/*
 * Lets the user set a stock value for an item, for one of its variations, or for all of its
 * variations at once, chosen by the "update" extra matching UPDATE_ITEM, UPDATE_VARIATION or
 * UPDATE_BULK. onCreate reads the item, plus the variation if one is passed, picks integer or
 * decimal input from the item's sell-by-weight flag "1", sets the title and prefills the field.
 * The plus and minus buttons step the field by one. saveButtonPress validates the field and posts
 * it through ServiceAdapter. On a SUCCESS reply it writes the value into the local objects and
 * returns them to the caller with RESULT_OK. The field and save button are locked while a request
 * runs and unlocked when its callback fires.
 */
package com.taltevik.stockmanager.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.ItemItem;
import com.taltevik.stockmanager.data.ItemVariationItem;

import org.json.JSONObject;

public class StockActivity extends BasicActivity {
    // variables
    public static final int UPDATE_VARIATION = 583;
    /**
     * These are values of the "update" extra. saveButtonPress picks the endpoint and payload by
     * them, and the chosen value is put back into the result so the caller knows whether
     * "itemItem" or "variationItem" came back.
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_BULK = 18;

    /**
     * Stays 0 when no "update" extra is given, because Bundle.getInt defaults to 0. In that case
     * no mode matches, the field starts empty and pressing save sends nothing.
     */
    private int updateMethod = 0;
    private ItemItem itemItem;
    /**
     * Set only when the caller passes a "variationItem" extra. The UPDATE_VARIATION paths read it
     * without a check, so that mode depends on the extra being present.
     */
    private ItemVariationItem variationItem;


    private TextView titleText;
    private EditText valueEdit;
    private Button saveButton;

    // override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);

        // get argument
        Bundle extras = getIntent().getExtras();
        // The extras bundle is used without a null check, and itemItem is dereferenced right
        // after. This screen must therefore be started with extras that hold "itemItem".
        updateMethod = extras.getInt("update");
        itemItem = (ItemItem)extras.getSerializable("itemItem");
        if(extras.getSerializable("variationItem") != null)
        variationItem = (ItemVariationItem)extras.getSerializable("variationItem");

        // UI initialization
        titleText = (TextView)findViewById(R.id.stockTitleText);
        valueEdit = (EditText)findViewById(R.id.stockEdit);
        saveButton = (Button)findViewById(R.id.stockSaveButton);

        // Weight items take digits plus the decimal separator supplied by AppGlobal. Other items
        // get integer number input only.
        if(itemItem.getSellByWeight().equals("1")) {
            valueEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" +  AppGlobal.getInstance().getDecimalPoint()));
        } else {
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Titles vary on two axes, bulk versus single and weight versus count, giving four
        // strings. After this the field is prefilled with the current stock to three decimals in
        // item or variation mode, or with 1 in bulk mode, since bulk has no single current value
        // to show.
        if(updateMethod == UPDATE_BULK) {

            if(itemItem.getSellByWeight().equals("1")) {
                titleText.setText(getString(R.string.stock_bulk_update_stock_weight));
            } else {
                titleText.setText(getString(R.string.stock_bulk_update_stock_value));
            }
        } else {
            if(itemItem.getSellByWeight().equals("1")) {
                titleText.setText(getString(R.string.stock_update_stock_weight));
            } else {
                titleText.setText(getString(R.string.stock_update_stock_value));
            }
        }
        // show current stock
        if(updateMethod == UPDATE_ITEM) {
            // update item stock
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getStock(), 3));
        } else if (updateMethod == UPDATE_VARIATION) {
            // update item variation stock
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getStock(), 3));
        } else if (updateMethod == UPDATE_BULK) {
            // bulk update
            valueEdit.setText("1");
        }
    }

    // button handler
    public void backButtonPress(View v) {
        // Leaves without calling setResult, so the caller receives RESULT_CANCELED and no extras.
        // RESULT_OK is set only after a SUCCESS reply in saveButtonPress.
        finish();
    }

    /**
     * Does nothing unless AppGlobal.isDouble accepts the current text. Weight items add 1 to the
     * parsed value. Count items are first rounded to the nearest whole number, so "4.6" becomes 5
     * and then 6. Both branches write the result back with three-decimal formatting.
     */
    public void increaseButtonPress(View v) {
        if(AppGlobal.isDouble(valueEdit.getText().toString())) {
            if(itemItem.getSellByWeight().equals("1")) {
                double valueNum = AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3);
                valueNum += 1;
                valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(valueNum, 3));
            } else {
                int valueNum = (int)Math.round(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                valueNum += 1;
                valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(valueNum, 3));
            }
        }
    }

    /**
     * Mirror of increaseButtonPress that subtracts 1. The value is not clamped, so 0 becomes -1,
     * and the content is only checked again on save.
     */
    public void decreaseButtonPress(View v) {
        if(AppGlobal.isDouble(valueEdit.getText().toString())) {
            if(itemItem.getSellByWeight().equals("1")) {
                double valueNum = AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3);
                valueNum -= 1;
                valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(valueNum, 3));
            } else {
                // Rounding before the step keeps count items whole even if a fraction was typed:
                // "2.4" rounds to 2, and the step gives 1.
                int valueNum = (int)Math.round(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                valueNum -= 1;
                valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(valueNum, 3));
            }
        }
    }

    public void saveButtonPress(View v) {
        // Validation depends on the item kind. Count items must pass AppGlobal.isInteger and
        // weight items must pass AppGlobal.isDouble, each with its own message, and no request is
        // sent until the check passes.
        if (!(itemItem.getSellByWeight().equals("1") || AppGlobal.isInteger(valueEdit.getText().toString()))) {
            Toast.makeText(getApplicationContext(), getString(R.string.stock_please_enter_valid_stock_value), Toast.LENGTH_LONG).show();
        } else if (itemItem.getSellByWeight().equals("1") && !AppGlobal.isDouble(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.stock_please_enter_valid_stock_weight), Toast.LENGTH_LONG).show();
        } else {
            // The three modes share one sequence: lock, request, reply handling and unlock. They
            // differ only in endpoint, payload, and which object is updated and returned.
            if(updateMethod == UPDATE_ITEM) {
                // Disabling the field also freezes its text until the reply arrives. That way the
                // value re-read on success is the same value that was sent in the request.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText(getString(R.string.saving));
                // Item mode sends shop id, item id, an empty item_variation string, and the stock
                // parsed from the field to three decimals.
                new ServiceAdapter("stock/update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject response) {
                        // status is ServiceAdapter's result for the call itself; the server's
                        // verdict is the "return_data" string. SUCCESS saves, WAIT shows the
                        // too-many-requests message, and any other value shows the generic save
                        // failure. A missing key throws, and the catch shows that same failure.
                        if(status.equals("SUCCESS")) {
                            try {
                                String returnStatus = response.getString("return_data");
                                if(returnStatus.equals("SUCCESS")) {
                                    // The object is updated in place and serialized into the
                                    // result under "itemItem". "update" is echoed alongside it so
                                    // the caller can tell which mode finished.
                                    itemItem.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                                    // back to parent activity
                                    Bundle extras = new Bundle();
                                    extras.putInt("update", updateMethod);
                                    extras.putSerializable("itemItem", itemItem);

                                    Intent intent = new Intent();
                                    intent.putExtras(extras);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else if(returnStatus.equals("WAIT")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.stock_too_many_request_try_again_later), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }
                        // Runs for every outcome, so after a failed or WAIT reply the user can
                        // edit the value and retry. On success it runs after finish() and has no
                        // visible effect.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText(getString(R.string.save));
                    }
                }).execute(
                        new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair("item_id", itemItem.getItemId()),
                        new Pair("item_variation", ""),
                        new Pair("stock", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3))
                );
            } else if (updateMethod == UPDATE_VARIATION) {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText(getString(R.string.saving));
                // Same flow against the same endpoint, but item_variation carries the variation's
                // getVariationValue. Only variationItem is updated and returned, under the
                // "variationItem" key.
                new ServiceAdapter("stock/update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject response) {
                        if(status.equals("SUCCESS")) {
                            try {
                                String returnStatus = response.getString("return_data");
                                if(returnStatus.equals("SUCCESS")) {
                                    variationItem.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));

                                    // back to parent activity
                                    Bundle extras = new Bundle();
                                    extras.putInt("update", updateMethod);
                                    extras.putSerializable("variationItem", variationItem);

                                    Intent intent = new Intent();
                                    intent.putExtras(extras);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else if(returnStatus.equals("WAIT")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.stock_too_many_request_try_again_later), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText(getString(R.string.save));
                    }
                }).execute(
                        new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair("item_id", itemItem.getItemId()),
                        new Pair("item_variation", variationItem.getVariationValue()),
                        new Pair("stock", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3))
                );
            } else if (updateMethod == UPDATE_BULK){
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText(getString(R.string.saving));
                // Bulk mode posts to a separate endpoint with no item_variation field, sending one
                // stock value against the item's id.
                new ServiceAdapter("stock/bulk_update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject response) {
                        if(status.equals("SUCCESS")) {
                            try {
                                String returnStatus = response.getString("return_data");
                                if(returnStatus.equals("SUCCESS")) {
                                    // update all variations
                                    for(ItemVariationItem itemVariationItem:itemItem.getItemVariations()) {
                                        // Applies the single saved value to every variation held
                                        // in itemItem. The whole itemItem is then returned so the
                                        // caller sees each variation's new stock.
                                        itemVariationItem.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                                    }


                                    // back to parent activity
                                    Bundle extras = new Bundle();
                                    extras.putInt("update", updateMethod);
                                    extras.putSerializable("itemItem", itemItem);

                                    Intent intent = new Intent();
                                    intent.putExtras(extras);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else if(returnStatus.equals("WAIT")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.stock_too_many_request_try_again_later), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText(getString(R.string.save));
                    }
                }).execute(
                        new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair("item_id", itemItem.getItemId()),
                        new Pair("stock", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3))
                );
            }
        }
    }
}
