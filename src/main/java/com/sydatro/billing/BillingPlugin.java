/*
 * Bridges native code to the Play in-app billing service (API version 3): it binds the service
 * when the activity is created, takes four string commands through OnCommand, and reports outcomes
 * back as NativeBridge.PluginNotify events. Purchases, restores, price lookups and consumes run on
 * new background threads that call the bound IInAppBillingService. The purchase screen is launched
 * with startIntentSenderForResult, and its answer comes back through OnChildActivityResult, which
 * matches it by one of two request IDs reserved at creation. Consumable purchases first consume
 * any earlier copy of the same product, then consume the new purchase after reporting success, so
 * the product can be bought again. m_Service is shared state set by the connection callbacks;
 * while it is null, purchases fail at once, restores report completion with no items, and one
 * price request is held until the service connects.
 */
package com.sydatro.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The class is its own ServiceConnection, so the binding callbacks below set and clear m_Service.
 */
public class BillingPlugin extends BasePlugin implements ServiceConnection 
{         
	/**
	 * Null before the connection and after a disconnect; each command path checks it before
	 * calling the service.
	 */
	private IInAppBillingService m_Service;   
	/**
	 * Request codes from reserveRequestID, 0 until OnActivityCreate runs; the purchase flows pass
	 * them to startIntentSenderForResult and OnChildActivityResult compares against them to route
	 * the answer.
	 */
	private int		m_ConsumableRequestID			= 0;
	private int		m_EntitlementRequestID			= 0;
	
	/**
	 * Holds at most one price request made while disconnected; a second request before connection
	 * replaces the first, and onServiceConnected replays it.
	 */
	private BaseActivity m_RequestOnConnectActivity	= null;
	private String 		 m_RequestOnConnectJSON		= null;
	
    /**
     * Billing API version passed to every service call.
     */
    private static final int 	IAP_VERSION 						= 3;
    /**
     * Product type for getPurchases, getBuyIntent and getSkuDetails; only managed in-app items are
     * queried here, never subscriptions.
     */
    private static final String IAP_PURCHASE_TYPE 					= "inapp";
    /**
     * Bundle keys used by the billing service in requests and replies.
     */
    private static final String INAPP_CONTINUATION_TOKEN 			= "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_INAPP_PURCHASE_DATA		= "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST 	= "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_ITEM_LIST         	= "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST 		= "DETAILS_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST 			= "ITEM_ID_LIST";
    private static final String RESPONSE_BUY_INTENT      			= "BUY_INTENT";
    private static final String RESPONSE_CODE 						= "RESPONSE_CODE";

    /**
     * Event names sent to native code through PluginNotify; the string payload is a product ID, a
     * JSON price map, or empty.
     */
    private static final String IAP_SUCCESS_NOTIFY					= "billing_iap_success";
    private static final String IAP_FAILED_NOTIFY					= "billing_iap_failed";
    private static final String IAP_PRICES_NOTIFY					= "billing_iap_prices";
    private static final String IAP_RESTORED_NOTIFY					= "billing_iap_restored";
    private static final String RESTORING_OVER_NOTIFY				= "billing_restoring_over";

    /**
     * Command names native code sends; the constructor registers them and OnCommand dispatches on
     * exact string equality.
     */
    private static final String PURCHASE_CONSUMABLE_COMMAND		= "billing_purchase_consumable";
    private static final String PURCHASE_ENTITTLEMENT_COMMAND	= "billing_purchase_entitlement";
    private static final String RESTORE_PURCHASES_COMMAND		= "billing_restore_purchases";
    private static final String REQUEST_PRICES_COMMAND			= "billing_request_prices";
	
	
	
    /**
     * Service response codes compared against; ERROR is also the value the consume helpers return
     * for their own failures.
     */
    private static final int BILLING_RESPONSE_RESULT_OK 				= 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR 				= 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;    
	
    public BillingPlugin()
    {
		super();
	   	registerCommand(PURCHASE_CONSUMABLE_COMMAND);
	   	registerCommand(PURCHASE_ENTITTLEMENT_COMMAND);
	   	registerCommand(RESTORE_PURCHASES_COMMAND);
	   	registerCommand(REQUEST_PRICES_COMMAND);
    }
	

    @Override public void OnActivityCreate(BaseActivity activity) 
	{
		if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin preparing..");
		
		try 
		{
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        // Setting the package makes the intent explicit and limits the binding to the Play
	        // Store app's billing service.
	        serviceIntent.setPackage("com.android.vending");
	        // Binding is asynchronous: m_Service is set later in onServiceConnected, so commands
	        // arriving right after creation can still see null.
	        activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		} 
		catch (Exception e) 
		{
			NativeBridge.LogMessage("egBilling::prepareBilling( ) failed, error = " + e);
		}
		
		// Reserved even when the bind attempt threw, so purchase results can still be routed.
		m_ConsumableRequestID		= activity.reserveRequestID();
		m_EntitlementRequestID		= activity.reserveRequestID();
	}

    @Override public void OnActivityResume(BaseActivity activity) 	{}
    @Override public void OnActivityStart(BaseActivity activity)  	{}
    @Override public void OnActivityStop(BaseActivity activity)   	{}
    @Override public void OnActivityPause(BaseActivity activity) 	{}

    @Override public void OnActivityDestroy(BaseActivity activity) 
    {
		if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::OnActivityDestroy( )");
		
		try 
		{
			// Unbinding a connection that was never bound throws; the catch logs it instead of
			// letting it escape.
			activity.unbindService(this);
		} 
		catch (Exception e) 
		{
			NativeBridge.LogMessage("BillingPlugin::OnActivityDestroy( ) failed, error = " + e);
		}
	}
    
    
    @Override public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus) {}


    /**
     * Returns false for any other request code, leaving that result unhandled here.
     */
    @Override public boolean OnChildActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) 
	{
        if (requestCode == m_ConsumableRequestID) 
        {
        	onBuyConsumableResult(activity, resultCode, data);
        	return true;
        }        
        else if (requestCode == m_EntitlementRequestID) 
        {
        	onBuyEntitlementResult(resultCode, data);
        	return true;
        }
        else
        {
        	return false;
        }        
	}

    
    /**
     * Each known command returns true at once while the work runs asynchronously, with outcomes
     * arriving later as notifications; parameter is a product ID for purchases and a JSON item
     * list for price requests.
     */
    @Override public boolean OnCommand(BaseActivity activity, String command, String parameter, int parameter2) 
	{
    	if (command.equals(PURCHASE_CONSUMABLE_COMMAND))
    	{
    		purchaseConsumable(activity, parameter);
    		return true;
    	}
    	else if (command.equals(PURCHASE_ENTITTLEMENT_COMMAND))
    	{
    		purchaseEntitlement(activity, parameter);
    		return true;
    	}
    	else if (command.equals(RESTORE_PURCHASES_COMMAND))
    	{
    		restorePurchases(activity);
    		return true;
    	}
    	else if (command.equals(REQUEST_PRICES_COMMAND))
    	{
    		requestPrices(activity, parameter);
    		return true;
    	}
    	else
    	{
    		return false;
    	}
	}
    

	@Override public void onServiceConnected(ComponentName name, IBinder service) 
	{
		if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::onServiceConnected( )");
		
		// Wraps the raw binder in the AIDL proxy used by all later service calls.
		m_Service = IInAppBillingService.Stub.asInterface(service);

		// A price request that arrived before the billing service was connected is processed now
		if (m_RequestOnConnectActivity != null && m_RequestOnConnectJSON != null)
		{
			requestPrices(m_RequestOnConnectActivity, m_RequestOnConnectJSON);
			// Cleared after the replay so a later reconnect does not send the same request again.
			m_RequestOnConnectActivity	= null;
			m_RequestOnConnectJSON		= null;
		}
	}
	

    @Override public void onServiceDisconnected(ComponentName name) 
	{
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::onServiceDisconnected( )");
    	// Later commands then take their disconnected paths until the service reconnects.
    	m_Service = null;
	}

    /**
     * Retrieves the response code from an intent.
     *
     * @param intent intent to retrieve response code from
     * @return response code
     */
    private int GetResponseCodeFromIntent(Intent intent) 
    {
        return GetResponseCodeFromBundle(intent.getExtras());
    }

	
    /**
     * Returns -1 when the key is missing or not numeric, and narrows a Long code to int; for
     * example a Long 7 gives 7, a String "7" gives -1.
     */
    private int GetResponseCodeFromBundle(Bundle bundle) 
    {
        Object responseCodeObj = bundle.get(RESPONSE_CODE);
        if (null == responseCodeObj) 
        {
            NativeBridge.LogMessage("BillingPlugin::GetResponseCodeFromBundle( ). Intent with no response code");
            return -1;
        }
        
        if (responseCodeObj instanceof Integer) 
        {
            return ((Integer)responseCodeObj).intValue();
        } 
        else if (responseCodeObj instanceof Long) 
        {
            return (int)((Long)responseCodeObj).longValue();
        } 
        else 
        {
            NativeBridge.LogMessage("BillingPlugin::GetResponseCodeFromBundle( ). Unexpected type for intent response code: " + responseCodeObj.getClass().getName());
            return -1;
        }
    }
    
    /**
     * Reports one restored product ID; called once per owned item during a restore.
     */
    private void onItemRestored(String itemID) 
    {
    	NativeBridge.LogMessage("BillingPlugin::onItemRestored( " + itemID + ")");
    	NativeBridge.PluginNotify(IAP_RESTORED_NOTIFY, itemID , 0);
    }
    
    
    /**
     * Sent at the end of every restore request, whether it succeeded, failed, or ran without a
     * service.
     */
    private void onRestoreOver() 
    {
    	NativeBridge.LogMessage("BillingPlugin::onRestoreOver( )");
    	NativeBridge.PluginNotify(RESTORING_OVER_NOTIFY, "" , 0);
    }

    /**
     * Purchase succeeded / item already owned.
     *
     * @param itemID item ID
     * @return always true
     */
    private boolean onItemBought(String itemID) 
    {
    	NativeBridge.LogMessage("BillingPlugin::onItemBuySuccess( " + itemID + ")");
    	NativeBridge.PluginNotify(IAP_SUCCESS_NOTIFY, itemID , 0);
    	return true;
    }

    /**
     * Purchase failed
     *
     * @return always false
     */
    private boolean OnPurchaseFailed() 
    {
    	NativeBridge.LogMessage("BillingPlugin::OnPurchaseFailed( )");
    	NativeBridge.PluginNotify(IAP_FAILED_NOTIFY, "" , 0);
    	return false;
    }
    
    
    /**
     * Returns immediately; with no service it reports completion with no items, otherwise the
     * paging query runs on a new thread.
     */
    private void restorePurchases(final BaseActivity activity) 
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::restorePurchases( )");       
        if (null == m_Service) 
        {
        	onRestoreOver();
        	return;
        }
        
		new Thread() 
		{
			  public void run() 
			  {
			  	try
				{
			    	doRestorePurchases(activity);
			   		onRestoreOver();
			  	}
				catch (Exception e)
				{
					// Completion is still reported after an error, so native code is not left
					// waiting; items already reported stay reported.
					onRestoreOver();
					NativeBridge.LogMessage("BillingPlugin::restorePurchases( ) error:" + e);
					e.printStackTrace();					
				}				
			  }
		}.start();
    }

    
    /**
     * Pages through owned in-app items with the continuation token until the service returns none.
     * A non-OK reply ends the walk without an error event, keeping items reported from earlier
     * pages. Only product IDs are reported; purchase data and signatures are not read.
     */
    private void doRestorePurchases(BaseActivity activity) throws RemoteException 
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::doRestorePurchases( )");
        String continuationToken = null;
        do 
        {
            // A null token asks for the first page.
            Bundle ownedItems = m_Service.getPurchases(IAP_VERSION, activity.getPackageName(), IAP_PURCHASE_TYPE, continuationToken);
            
            int response = ownedItems.getInt(RESPONSE_CODE);
            
            if (response != BILLING_RESPONSE_RESULT_OK) return;
            
            ArrayList<String> itemList		= ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            if (null != itemList) 
            {
            	for (int i = 0 ; i < itemList.size() ; i++) 
            	{
                    onItemRestored( itemList.get(i) );
            	}
            }
            
            continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        }
        while (continuationToken != null);            
    }
    
    
    
    /**
     * Returns false after notifying failure when disconnected, otherwise true as soon as the
     * worker thread starts, before the purchase outcome is known.
     */
    private boolean purchaseEntitlement(final BaseActivity activity, final String product_id) 
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::purchaseEntitlement(" + product_id + ")");    	
        if (m_Service == null) return OnPurchaseFailed();
        
		new Thread() 
		{
			  public void run() 
			  {
			  	try
				{
			    	doPurchaseEntitlement(activity, product_id);
				}
				catch (Exception e)
				{
					OnPurchaseFailed();	    	
			    	NativeBridge.LogMessage("BillingPlugin::purchaseEntitlement(" + product_id + ") failed, exception=" + e);					
					e.printStackTrace();					
				}				
			  }
		}.start();
		
		return true;      
    }

    
    /**
     * Asks for a buy intent, passing the product ID also as the developer payload, then launches
     * the purchase screen. OK with a pending intent starts the flow; ITEM_ALREADY_OWNED counts as
     * success; any other code, or OK without a pending intent, ends in OnPurchaseFailed.
     */
    private boolean doPurchaseEntitlement(BaseActivity activity, String productId) throws RemoteException, IntentSender.SendIntentException 
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::doPurchaseEntitlement( " + productId + ")");
    	
    	Bundle buyIntentBundle	= m_Service.getBuyIntent(IAP_VERSION, activity.getPackageName(), productId, IAP_PURCHASE_TYPE, productId);

    	if (DEBUG_MODE)  NativeBridge.LogMessage("getBuyIntent RESPONSE_CODE="+ buyIntentBundle.getInt(RESPONSE_CODE));
    	
    	int response			= buyIntentBundle.getInt(RESPONSE_CODE);
        
        switch( response )
        {
        	case BILLING_RESPONSE_RESULT_OK:
            {
            	Intent futureIntent	= new Intent();
            	PendingIntent pending_intent = (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    
                if (pending_intent != null) 
                {
                	IntentSender intent_sender = pending_intent.getIntentSender();
	                	
                	// The answer returns through OnChildActivityResult under
                	// m_EntitlementRequestID and is handled by onBuyEntitlementResult.
                	activity.startIntentSenderForResult(intent_sender, m_EntitlementRequestID, futureIntent, 0, 0, 0);
	                return true;
                }
                // Leaves the switch and falls through to the failure notification.
                break;
            }            
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
            {
            	return onItemBought(productId);
            }
        }
        
        return OnPurchaseFailed();
    }

    
    
    
    /**
     * Same contract as purchaseEntitlement: false when disconnected, otherwise true once the
     * worker thread starts.
     */
    private boolean purchaseConsumable(final BaseActivity activity, final String product_id) 
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::purchaseConsumable(" + product_id + ")");    	
        if (m_Service == null) return OnPurchaseFailed();
        
		new Thread() 
		{
			  public void run() 
			  {
			  	try
				{
			    	doPurchaseConsumable(activity, product_id);
				}
				catch (Exception e)
				{
					OnPurchaseFailed();
					NativeBridge.LogMessage("BillingPlugin::purchaseConsumable(" + product_id + ") failed, exception=" + e);					
					e.printStackTrace();					
				}				
			  }
		}.start();
		
		return true;        
    }

    
    
    /**
     * Consumes any existing purchase of the product first, so the store will sell it again; that
     * result x is only logged. Then follows the entitlement buy-intent flow, but tagged with
     * m_ConsumableRequestID so onBuyConsumableResult handles the answer.
     */
    private boolean doPurchaseConsumable(BaseActivity activity, String productId) throws RemoteException, IntentSender.SendIntentException 
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::doPurchaseConsumable( " + productId + ")");

    	NativeBridge.LogMessage("BillingPlugin::trying to consume first .. ");
    	int x = doConsumePurchaseBySKU(activity, productId);
    	NativeBridge.LogMessage("BillingPlugin::trying to consume, resulted in " + x );
    	
    	
    	Bundle buyIntentBundle	= m_Service.getBuyIntent(IAP_VERSION, activity.getPackageName(), productId, IAP_PURCHASE_TYPE, productId);
    	
    	if (DEBUG_MODE)  NativeBridge.LogMessage("getBuyIntent RESPONSE_CODE="+ buyIntentBundle.getInt(RESPONSE_CODE));
    	        
    	int response			= buyIntentBundle.getInt(RESPONSE_CODE);
        
        switch( response )
        {
        	case BILLING_RESPONSE_RESULT_OK:
            {
            	Intent futureIntent	= new Intent();
            	PendingIntent pending_intent = (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    
                if (pending_intent != null) 
                {
                	IntentSender intent_sender = pending_intent.getIntentSender();
	                	
                	activity.startIntentSenderForResult(intent_sender, m_ConsumableRequestID, futureIntent, 0, 0, 0);
	                return true;
                }
                break;
            }            
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
            {
            	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::doPurchaseConsumable( " + productId + " ) -- BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, consuming .. ");
            	// Still owned after the first consume: consumes again and reports success without
            	// showing a purchase screen, ignoring the consume result.
            	doConsumePurchaseBySKU(activity, productId);
            	return onItemBought(productId);
            }
        }
        
        return OnPurchaseFailed();
    }

    
    
    /**
     * Walks every page of owned purchases, pairing the item and data lists by index, and consumes
     * the first entry whose SKU matches. Returns the consumePurchase response code, or ERROR (6)
     * when a page reply is not OK or no matching entry is found.
     */
    private int doConsumePurchaseBySKU(BaseActivity activity, String sku) throws RemoteException 
    {
    	if (DEBUG_MODE) NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + sku + " )");
    	
        String continuationToken = null;
        
        do 
        {
            Bundle ownedItems = m_Service.getPurchases(IAP_VERSION, activity.getPackageName(), IAP_PURCHASE_TYPE, continuationToken);
            
            int response = ownedItems.getInt(RESPONSE_CODE);
            
            if (response!=BILLING_RESPONSE_RESULT_OK) 
            	break;
            
            ArrayList<String> skuList		= ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> dataList 		= ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            
            if (null != dataList && null != skuList)
            {
                // Only indexes present in both lists are checked; for example 3 data entries and 2
                // SKUs scan indexes 0 and 1.
                int updatedSize = dataList.size();
                if( updatedSize > skuList.size() ) updatedSize = skuList.size();
                
                
                if( DEBUG_MODE ) 
                	NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + sku + " ) -- dataList.size = " + dataList.size() + " skuList.size = " + skuList.size());
                
                for (int i = 0 ; i < updatedSize; i++) 
                {
                	if( DEBUG_MODE ) NativeBridge.LogMessage(String.format( Locale.US,"BillingPlugin::doConsumePurchaseBySKU( %s ) / %d / SKU=%s , DATA=%s", sku, i, skuList.get(i), dataList.get(i)) );
                	
                	if( sku.equals( skuList.get(i)) )
                    {
                		// Stops at the first match; later entries with the same SKU are left
                		// unconsumed.
                		return doConsume( activity.getPackageName(), dataList.get(i) );
                    }
                }
            }

            continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } 
        while (null != continuationToken);
        
    	if (DEBUG_MODE) NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + sku + " ) failed, item not found in purchases list?!");
    	return BILLING_RESPONSE_RESULT_ERROR;
    }
    
    

    
    /**
     * Reads purchaseToken from the purchase JSON and asks the service to consume it; malformed
     * JSON, a missing token or a remote error all return ERROR instead of throwing.
     */
    private int doConsume( String packageName, String purchaseData ) 
    {
    	if (DEBUG_MODE) NativeBridge.LogMessage("BillingPlugin::doConsume( " + packageName + " , " + purchaseData + " )");    	
    	try
    	{
	        JSONObject o 		= new JSONObject(purchaseData); 
	        String purchaseToken 	= o.getString("purchaseToken");
	        
            if (DEBUG_MODE) NativeBridge.LogMessage("Calling consume(" + IAP_VERSION + " , " + packageName + "," + purchaseToken + ")");
	        
	        int response 		= m_Service.consumePurchase(IAP_VERSION, packageName, purchaseToken);                
	        return response;
    	}
		catch (Exception e)
		{
	    	NativeBridge.LogMessage("purchaseConsumableItem failed, exception=" + e);	    	
	    	e.printStackTrace();
	    	return BILLING_RESPONSE_RESULT_ERROR;
		}    	
    }    
    
    
    /**
     * Success needs both RESULT_OK from the activity and OK in the bundle; the reported product ID
     * comes from the returned purchase JSON, not from the request. A cancelled flow fails without
     * logging a code, and any exception, including a null data intent, also ends in
     * OnPurchaseFailed.
     */
    private void onBuyEntitlementResult(int resultCode, Intent data)
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( )");    	
    	try
    	{
    		int responseCode 		= GetResponseCodeFromIntent(data);
    		
    		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
    		{
    	        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
    	        if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( ) -- INAPP_PURCHASE_DATA = " + purchaseData);
	
    	        JSONObject o 		= new JSONObject(purchaseData); 
    	        String product_id 	= o.getString("productId");
    	        
    	        onItemBought(product_id);
    		}
    		else
    		{
    			if (resultCode == Activity.RESULT_OK )
    				NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( ): billing response is not ok: " + responseCode);
    			OnPurchaseFailed();
    		}
    		
    	}    	
    	catch (Exception e)
    	{
    		NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult error:" + e);
    		e.printStackTrace();
    		OnPurchaseFailed();
    	}
    }
   
    
    /**
     * Here success rests on resultCode alone and the bundle's response code is not read. Success
     * is reported first; consumption follows on its own thread.
     */
    private void onBuyConsumableResult(BaseActivity activity, int resultCode, Intent data)
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult( )");
    	try
    	{
    		if (resultCode == Activity.RESULT_OK)
    		{
    	        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
    	        if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult( ) -- INAPP_PURCHASE_DATA = " + purchaseData);
	
    	        JSONObject o 		= new JSONObject(purchaseData); 
    	        String product_id 	= o.getString("productId");
    	        String purchaseToken = o.getString("purchaseToken");
    	        
    	        onItemBought(product_id);
    	        // Consuming releases the product so it can be bought again; the consume result
    	        // never reaches native code.
    	        doConsumeProduct(activity, purchaseToken, product_id);
    		}
    		else
    		{
    			OnPurchaseFailed();
    		}
    	}
		catch (Exception e)
		{
			NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult error:" + e);
			e.printStackTrace();
			OnPurchaseFailed();
		}
    }
    
    
    /**
     * Does nothing when disconnected, and errors on the worker thread are only logged.
     */
    private void doConsumeProduct(final BaseActivity activity, final String purchaseToken, final String product_id) 
    {
    	if (DEBUG_MODE) NativeBridge.LogMessage("BillingPlugin::doConsumeProduct( " + purchaseToken + " , " + product_id + " )");
        if (m_Service == null) return;  
        
		new Thread() 
		{
			  public void run() 
			  {
			  	try
				{					
				    m_Service.consumePurchase(IAP_VERSION, activity.getPackageName(), purchaseToken);
				}
				catch (Exception e)
				{
					NativeBridge.LogMessage("BillingPlugin::doConsumeProduct( " + purchaseToken + " , " + product_id + " ) error:" + e);
					e.printStackTrace();					
				}				
			  }
		}.start();
		
    }
    
    
    /**
     * While disconnected the request is held instead of failing; otherwise the lookup runs on a
     * worker thread, so this catch only sees errors raised while starting it.
     */
    private void requestPrices(BaseActivity activity, String items_json) 
    {
    	if (DEBUG_MODE)  NativeBridge.LogMessage("BillingPlugin::requestPrices( " + items_json + " )");
        if (m_Service == null) 
        {
        	m_RequestOnConnectActivity	= activity;
        	m_RequestOnConnectJSON		= items_json;
        	return;        	
        }
        try 
        {
        	doRequestPrices(activity, items_json);
        } 
        catch (Exception e) 
        {
        	NativeBridge.LogError("BillingPlugin::requestPrices(" + items_json + " ) failed, error=" + e);
        }
    }    
    
    
    private void doRequestPrices(final BaseActivity activity, final String itemsJson) throws JSONException 
    {
    	// Parsing, the service query and sending all happen on the new thread; any failure there,
    	// such as malformed JSON or a reply without a detail list, is logged and no prices
    	// notification is sent.
    	new Thread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					NativeBridge.LogMessage("Request prices thread started.");
					ArrayList<String> detailedList = GetSkuDetails(activity, itemsJson);
					SendPrices( detailedList );
				}
				catch (Exception e) 
				{
					NativeBridge.LogError("BillingPlugin::doRequestPrices( ) failed, error=" + e);
				}				
			}
		}).start();
    }
    
    /**
     * Expects input like {"items":["coins_100","no_ads"]} and sends all IDs in one getSkuDetails
     * query. Returns the DETAILS_LIST strings, or null when the reply has none, after logging why.
     */
    private ArrayList<String> GetSkuDetails(BaseActivity activity, String itemJSON) throws JSONException, RemoteException 
    {
		NativeBridge.LogMessage("Request prices :: 1 .");

    	// A top-level value that is not a JSON object fails the cast and throws.
    	JSONObject json 		= (JSONObject) new JSONTokener(itemJSON).nextValue(); 
    	
    	ArrayList<String> items	= new ArrayList<String>();
        
        JSONArray item_list		= json.getJSONArray("items");
        for(int i=0; i<item_list.length();i++ )
        {
        	items.add(item_list.getString(i));
        }
        
		NativeBridge.LogMessage("Request prices :: 2 .");
		
	    Bundle querySkus 		= new  Bundle();
	    querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, items);

	    Bundle skuDetails 		= m_Service.getSkuDetails(IAP_VERSION, activity.getPackageName(), IAP_PURCHASE_TYPE, querySkus);
		
		NativeBridge.LogMessage("Request prices :: 3 .");
	    
	    if(!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
        {
            int response 		= GetResponseCodeFromBundle(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) 
            {
            	NativeBridge.LogMessage("BillingPlugin::doRequestPrices( ) :getSkuDetails( ) failed");        
            }
            else
            {
                NativeBridge.LogMessage("BillingPlugin::doRequestPrices( ) getSkuDetails() returned a bundle with neither an error nor a detail list.");        
            }            
        }

	    return skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
    }
    
    
    /**
     * Builds one JSON object mapping each productId to a US-formatted price in its own currency
     * and sends it in a single notification; a later entry with the same productId replaces an
     * earlier one.
     */
    private void SendPrices( ArrayList<String> responseDetailList ) throws JSONException
    {
    	JSONObject dependenciesJSON 	= new JSONObject();
    	for( String thisResponse : responseDetailList) 
        {
    	    JSONObject object 			= (JSONObject) new JSONTokener(thisResponse).nextValue();
    	    
    	    
    	    String currency_code		= object.getString("price_currency_code");
    	    // Micros are millionths of the currency unit: 990000 with USD becomes 0.99 and formats
    	    // as $0.99.
    	    double currency_amount 		= object.getDouble("price_amount_micros");
    	    
    	    // The US locale fixes separators and symbol placement whatever the device locale,
    	    // while setCurrency picks the symbol; an unknown currency code throws and aborts the
    	    // whole notification.
    	    NumberFormat part_format 	= NumberFormat.getCurrencyInstance(Locale.US);
    	    part_format.setCurrency( Currency.getInstance( currency_code ) );
    	    String formattedPrice = part_format.format( (double)(currency_amount / 1000000.0));
    	    
    		dependenciesJSON.put(object.getString("productId"), formattedPrice);
        }
        
    	NativeBridge.PluginNotify(IAP_PRICES_NOTIFY, dependenciesJSON.toString(), 0);
    }
    

	
}
