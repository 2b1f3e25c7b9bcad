/*
 * Shows one purchase order received through the intent. A header shows its id, status and creation
 * time, and below it the order's line items are fetched from
 * "purchase_order_details/get_purchase_order". The status button opens a context menu, and the
 * chosen title maps back to a status code in markStatus. updateOrderStatus sends that code and, on
 * success, writes it into purchaseOrderItem. Both back paths return that order with RESULT_OK so
 * the caller can swap in the updated copy. Tapping an item row opens that item by its item id, and
 * a separate button opens the received-items screen with the whole order.
 */
package com.taltevik.stockmanager.activity.purchaseorder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.stockmanager.AppGlobal;
import com.taltevik.stockmanager.LoadingIndicatorHelper;
import com.taltevik.stockmanager.R;
import com.taltevik.stockmanager.ServiceAdapter;
import com.taltevik.stockmanager.activity.BasicActivity;
import com.taltevik.stockmanager.data.PurchaseOrderItem;
import com.taltevik.stockmanager.data.PurchaseOrderItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderDetailsActivity extends BasicActivity {
	
	/**
	 * Taken from the launching intent. Its status is changed only after a successful update, and
	 * it is what is sent back on exit.
	 */
	private PurchaseOrderItem purchaseOrderItem;
	
	private ArrayList<PurchaseOrderItemItem> purchaseOrderItemList = new ArrayList<PurchaseOrderItemItem>();
	
	private ListView purchaseOrderDetailsListView;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	
	private TextView idText;
	private TextView statusText;
	private TextView orderTimeText;
	private Button markButton;
	private LinearLayout viewReceivedItemsView;
	
	/**
	 * Status code picked in the menu. It is read both when the request is built and again in the
	 * success callback, where it is written into the order.
	 */
	private String markStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_order_details);
		
		Bundle bundle = getIntent().getExtras();
		purchaseOrderItem = (PurchaseOrderItem) bundle.getSerializable("purchaseOrderItem");
		
		purchaseOrderDetailsListView = (ListView) findViewById(R.id.purchaseOrderDetailsListView);
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.purchaseOrderDetailsContentContainer), getLayoutInflater());
		
		View headerView = getLayoutInflater().inflate(R.layout.listview_purchase_order_details_header, null);
		// The header takes list position 0, which shifts every line item down by one position.
		purchaseOrderDetailsListView.addHeaderView(headerView);
		
		idText = (TextView) headerView.findViewById(R.id.purchaseOrderDetailsOrderIDText);
		statusText = (TextView) headerView.findViewById(R.id.purchaseOrderDetailsOrderStatusText);
		orderTimeText = (TextView) headerView.findViewById(R.id.purchaseOrderDetailsOrderTimeText);
		markButton = (Button) headerView.findViewById(R.id.purchaseOrderDetailsMarkOrderButton);
		viewReceivedItemsView = (LinearLayout) headerView.findViewById(R.id.purchaseOrderDetailsViewReceivedItemsView);
		
		idText.setText(purchaseOrderItem.getPurchaseOrderId());
		statusText.setText(getPurchaseOrderStatusText());
		orderTimeText.setText(purchaseOrderItem.getCreateTime());
		
		// The button is registered for a context menu, and markOrderButtonPress opens that menu on
		// a plain click.
		registerForContextMenu(markButton);
		
		purchaseOrderDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Because the header is position 0, item index = position − 1: tapping position 3
				// opens purchaseOrderItemList index 2. Position 0 and any position past the last
				// item are ignored.
				if (position > 0 && position <= purchaseOrderItemList.size()) {
					PurchaseOrderItemItem item = purchaseOrderItemList.get(position - 1);
					
					Intent intent = new Intent(PurchaseOrderDetailsActivity.this, PurchaseOrderDetailsItemActivity.class);
					
					Bundle bundle = new Bundle();
					bundle.putString("itemId", item.getItemId());
					intent.putExtras(bundle);
					
					startActivity(intent);
				}
			}
		});
		
		loadingIndicatorHelper.showLoadingIndicator();
		
		ServiceAdapter serviceAdapter = new ServiceAdapter("purchase_order_details/get_purchase_order", true, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String status, JSONObject responseData) {
				if (status.equals("SUCCESS")) {
					try {
						JSONObject returnData = responseData.getJSONObject("return_data");
						
						// received_item_count is optional. If it is missing or zero, the link to
						// received items is hidden.
						if (returnData.has("received_item_count") && returnData.getInt("received_item_count") > 0) {
							viewReceivedItemsView.setVisibility(View.VISIBLE);
						} else {
							viewReceivedItemsView.setVisibility(View.GONE);
						}
						
						// Items are appended to the field list, and that list is then handed to a
						// new adapter.
						JSONArray itemArray = returnData.getJSONArray("items");
						for (int index = 0; index < itemArray.length(); index++) {
							PurchaseOrderItemItem purchaseOrderItemItem = new PurchaseOrderItemItem(itemArray.getJSONObject(index));
							
							purchaseOrderItemList.add(purchaseOrderItemItem);
						}
						
						PurchaseOrderItemListAdapter adapter = new PurchaseOrderItemListAdapter(purchaseOrderItemList);
						purchaseOrderDetailsListView.setAdapter(adapter);
						
						// An order with no line items gets the same message as a failed load.
						if (purchaseOrderItemList.size() > 0) {
							loadingIndicatorHelper.hideLoadingIndicator();
						} else {
							loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
						}
					} catch (Exception e) {
						loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
					}
				} else {
					loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
				}
			}
		});
		
		serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("purchase_order_id", purchaseOrderItem.getPurchaseOrderId()));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.purchase_order_details_update_status));
		// Every entry shares group 0, the button's id and order 0, so entries can only be told
		// apart by their titles, and onContextItemSelected compares titles.
		menu.add(0, v.getId(), 0, getString(R.string.purchase_order_status_active));
		menu.add(0, v.getId(), 0, getString(R.string.purchase_order_status_sent));
		menu.add(0, v.getId(), 0, getString(R.string.purchase_order_status_partially_received));
		menu.add(0, v.getId(), 0, getString(R.string.purchase_order_status_completed));
		menu.add(0, v.getId(), 0, getString(R.string.purchase_order_status_canceled));
		menu.add(0, v.getId(), 0, getString(R.string.back));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Titles are compared with the same localized strings used to build the menu, so the two
		// must use matching resources.
		if (item.getTitle().equals(getString(R.string.purchase_order_status_active))) {
			markStatus = "ACTIVE";
		} else if (item.getTitle().equals(getString(R.string.purchase_order_status_sent))) {
			markStatus = "SENT";
		} else if (item.getTitle().equals(getString(R.string.purchase_order_status_partially_received))) {
			markStatus = "PARTIALLY_RECEIVED";
		} else if (item.getTitle().equals(getString(R.string.purchase_order_status_completed))) {
			markStatus = "COMPLETED";
		} else if (item.getTitle().equals(getString(R.string.purchase_order_status_canceled))) {
			markStatus = "CANCELED";
		} else {
			// The "back" entry, and any other title, returns false without changing markStatus or
			// sending a request.
			return false;
		}
		
		if (!TextUtils.isEmpty(markStatus)) {
			// The button is disabled and relabeled until the callback below restores it.
			markButton.setEnabled(false);
			markButton.setText(getString(R.string.updating));
			
			updateOrderStatus();
		}
		
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_OK is returned even if nothing changed. The list screen then replaces its entry
		// with this order, matched by id.
		Bundle returnBundle = new Bundle();
		returnBundle.putSerializable("purchaseOrderItem", purchaseOrderItem);
		Intent returnIntent = new Intent();
		returnIntent.putExtras(returnBundle);
		setResult(RESULT_OK, returnIntent);
		
		finish();
	}
	
	/**
	 * Maps the order's current status code to a label, using the same five codes as the list
	 * screen. Any other code shows "unknown".
	 */
	private String getPurchaseOrderStatusText() {
		String statusString = getString(R.string.unknown);
		
		if (purchaseOrderItem.getStatus().equals("ACTIVE")) {
			statusString = getString(R.string.purchase_order_status_active);
		} else if (purchaseOrderItem.getStatus().equals("SENT")) {
			statusString = getString(R.string.purchase_order_status_sent);
		} else if (purchaseOrderItem.getStatus().equals("PARTIALLY_RECEIVED")) {
			statusString = getString(R.string.purchase_order_status_partially_received);
		} else if (purchaseOrderItem.getStatus().equals("COMPLETED")) {
			statusString = getString(R.string.purchase_order_status_completed);
		} else if (purchaseOrderItem.getStatus().equals("CANCELED")) {
			statusString = getString(R.string.purchase_order_status_canceled);
		}
		
		return statusString;
	}
	
	private void updateOrderStatus() {
		ServiceAdapter serviceAdapter = new ServiceAdapter("purchase_order_details/update_status", true, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String status, JSONObject responseData) {
				if (status.equals("SUCCESS")) {
					try {
						// For this service return_data is a plain string, and only the exact value
						// "SUCCESS" counts as applied.
						String returnData = responseData.getString("return_data");
						if (returnData.equals("SUCCESS")) {
							// The local order is updated only after the server confirms, so the
							// header and the returned order never show a status the server
							// rejected.
							purchaseOrderItem.setStatus(markStatus);
							
							statusText.setText(getPurchaseOrderStatusText());
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
				}
				
				// The button is restored on every outcome, so the user can try again after a
				// failure.
				markButton.setEnabled(true);
				markButton.setText(getString(R.string.purchase_order_details_update_status));
			}
		});
		
		// Sends the status code chosen in the menu, not its localized label.
		serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("purchase_order_id", purchaseOrderItem.getPurchaseOrderId()),
							   new Pair("status", markStatus));
	}
	
	/**
	 * Same as onBackPressed, so the on-screen back button also hands the current order back to the
	 * list.
	 */
	public void backButtonPress(View v) {
		Bundle returnBundle = new Bundle();
		returnBundle.putSerializable("purchaseOrderItem", purchaseOrderItem);
		Intent returnIntent = new Intent();
		returnIntent.putExtras(returnBundle);
		setResult(RESULT_OK, returnIntent);
		
		finish();
	}
	
	public void markOrderButtonPress(View v) {
		openContextMenu(v);
	}
	
	public void receiveItemButtonPress(View v) {
		// The received-items screen gets the whole serialized order, not just its id.
		Intent intent = new Intent(PurchaseOrderDetailsActivity.this, PurchaseOrderDetailsReceivedItemsActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("purchaseOrderItem", purchaseOrderItem);
		intent.putExtras(bundle);
		
		startActivity(intent);
	}
	
	public class PurchaseOrderItemListAdapter extends BaseAdapter {
		private ArrayList<PurchaseOrderItemItem> mList;
		
		public PurchaseOrderItemListAdapter (ArrayList<PurchaseOrderItemItem> data) {
			mList = data;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns null for every position. The row click handler reads purchaseOrderItemList
			// directly instead of calling getItemAtPosition.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Adapter positions here start at 0 for the first item; the header offset applies only
			// to ListView positions.
			View v = getLayoutInflater().inflate(R.layout.listview_purchase_order_detail_item_cell, parent, false);
			
			TextView nameText = (TextView) v.findViewById(R.id.purchaseOrderDetailItemCellNameText);
			TextView variationText = (TextView) v.findViewById(R.id.purchaseOrderDetailItemCellVariationText);
			TextView SKUText = (TextView) v.findViewById(R.id.purchaseOrderDetailItemCellSKUText);
			TextView quantityText = (TextView) v.findViewById(R.id.purchaseOrderDetailItemCellQuantityText);
			
			PurchaseOrderItemItem item = mList.get(position);
			
			nameText.setText(item.getItemName());
			
			// An empty or null variation hides its line. Visibility is set in both branches, so
			// each row's state is explicit.
			if (TextUtils.isEmpty(item.getItemVariation())) {
				variationText.setVisibility(View.GONE);
			} else {
				variationText.setVisibility(View.VISIBLE);
				variationText.setText(item.getItemVariation());
			}
			
			if (TextUtils.isEmpty(item.getSku())) {
				SKUText.setVisibility(View.GONE);
			} else {
				SKUText.setVisibility(View.VISIBLE);
				SKUText.setText(item.getSku());
			}
			
			// The quantity is joined after the localized "qty" label and a space.
			quantityText.setText(getString(R.string.qty) + " " + item.getQuantity());
			
			return v;
		}
	}
}
