/*
 * Gives an app one entry point. It forwards reader commands, turns the public post methods into
 * gateway tasks over the shared Transaction, and relays reader and task callbacks to the app's
 * listener. A card flow calls startTransaction on the reader, which calls back onOnlineEMVProcess;
 * that posts the transaction, and onProcessXactFinished either hands an EMV reply back to the
 * reader through sendResponse or reports the full response to the app. Reversal and
 * offline-decline callbacks post follow-up tasks whose completions report the stored response.
 * setMyDeviceListener must run before any callback or failed post, because every relay calls the
 * listener without a null check.
 */
package utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import asynctasks.ProcessXactTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import devices.BBPOS;

import interfaces.ProcessXactListener;
import interfaces.ePNDevice;
import interfaces.ePNDeviceControllerListener;

import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ePNDeviceController implements ePNDeviceControllerListener,ProcessXactListener {

    private final String TAG = "ePNDeviceController";

    private Context mContext;
    /**
     * Same object as Transaction.getTransaction(), so changes made through the controller are
     * visible to any other code using that instance.
     */
    private Transaction myXact;
    private ePNDevice myReader;
    private ePNDeviceControllerListener myDeviceListener;

    /**
     * Account and restrict key go, in that order, as the two string parameters of every gateway
     * task.
     */
    private String ePNAccount;
    private String RestrictKey;



    /**
     * Attaches fresh card data to the shared transaction, replacing any card data a previous
     * controller attached, and builds the reader with this controller as two of its arguments.
     */
    public ePNDeviceController(String Account, String restrictKey, Context context){

        ePNAccount = Account;
        RestrictKey = restrictKey;
        mContext = context;
        myXact = Transaction.getTransaction();
        myXact.setCardData(new SerialCardData());
        myReader = new BBPOS(mContext,this,this);

    }

    public void startTransaction(ePNEnums.CheckCardMode checkCardMode)
    {
        myReader.startTransaction(checkCardMode);
    }

    /**
     * Resets the shared transaction, which any other holder of it also sees, and attaches new empty
     * card data for the next card.
     */
    public void clearTransaction()
    {
        myXact.reset();
        myXact.setCardData(new SerialCardData());
    }

    /**
     * Posts whatever type the shared transaction holds: SALE after reset unless setTrantype
     * changed it. A null or empty amount is reported as NO_AMOUNT_ERROR, and no task starts.
     */
    public void postTransaction(){

        if(StringUtils.isEmpty(myXact.getAmount()))
        {
            myDeviceListener.onError(ePNEnums.DeviceControllerError.NO_AMOUNT_ERROR,"Amount not set");
            return;
        }

        ProcessXactTask myTask = new ProcessXactTask();
        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_XACT);
        String[] params = new String[2];
        params[0] = ePNAccount;
        params[1] = RestrictKey;

        AsyncTaskInstrumentation.execute(myTask, params);

    }

    /**
     * Overwrites type, transaction id and amount on the shared transaction before posting,
     * replacing earlier values; unlike postTransaction, it does no amount check.
     */
    public void returnWithTransID(String TransID, String amount){

        ProcessXactTask myTask = new ProcessXactTask();
        myXact.setTranType(ePNEnums.TransactionType.RETURN);
        myXact.setXactID(TransID);
        myXact.setAmount(amount);

        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_RETURN_WITH_TRANSID);
        String[] params = new String[2];
        params[0] = ePNAccount;
        params[1] = RestrictKey;

        AsyncTaskInstrumentation.execute(myTask, params);
    }

    /**
     * Only the type changes here; the amount and other fields come from earlier setters, with no
     * check that an amount is set.
     */
    public void postAuthOnlyTransaction(){
        ProcessXactTask myTask = new ProcessXactTask();
        myXact.setTranType(ePNEnums.TransactionType.AUTH_ONLY);

        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_AUTH_ONLY);
        String[] params = new String[2];
        params[0] = ePNAccount;
        params[1] = RestrictKey;

        AsyncTaskInstrumentation.execute(myTask, params);
    }

    /**
     * The argument order is amount first, then transaction id, the reverse of returnWithTransID
     * and voidTransaction.
     */
    public void postAuth2SaleTransaction(String amount, String TransID){
        ProcessXactTask myTask = new ProcessXactTask();
        myXact.setTranType(ePNEnums.TransactionType.AUTH_2_SALE);
        myXact.setXactID(TransID);
        myXact.setAmount(amount);

        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_AUTH_2_SALE);
        String[] params = new String[2];
        params[0] = ePNAccount;
        params[1] = RestrictKey;

        AsyncTaskInstrumentation.execute(myTask, params);
    }

    public void voidTransaction(String TransID, String amount){
        ProcessXactTask myTask = new ProcessXactTask();
        myXact.setTranType(ePNEnums.TransactionType.VOID);
        myXact.setXactID(TransID);
        myXact.setAmount(amount);

        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_VOID);
        String[] params = new String[2];
        params[0] = ePNAccount;
        params[1] = RestrictKey;

        AsyncTaskInstrumentation.execute(myTask, params);
    }

    // For processing EMV reversal and entry-only transactions
    private void postEMVTransaction(ePNEnums.ProcessXactType xactType){
        // No transaction field is changed before posting, so the follow-up task uses whatever the
        // shared transaction holds at that moment.
        ProcessXactTask myTask = new ProcessXactTask();
        myTask.setXactListener(this);
        myTask.setProcessXactType(xactType);
        String[] params = new String[2];
        params[0] = ePNAccount;
        params[1] = RestrictKey;

        AsyncTaskInstrumentation.execute(myTask, params);
    }

    public void setAmount(String amount)
    {
        Log.i(TAG,"Amount Set: "+amount);
        myXact.setAmount(amount);
    }

    public void connect(BluetoothDevice device){
        myReader.connect(device);
    }

    public void disconnect()
    {
        myReader.disconnect();
    }

    public void startBTScan()
    {
        Log.i(TAG,"startBTScan");
        myReader.startBTScan();
    }

    public void stopBTScan()
    {
        Log.i(TAG,"stopBTScan");
        myReader.stopBTScan();
    }

    public void setMyDeviceListener(ePNDeviceControllerListener myDeviceListener)
    {
        Log.i(TAG,"setMyDeviceListener");
        this.myDeviceListener = myDeviceListener;
    }

    public ePNDevice getePNDevice()
    {
        return myReader;
    }

    /*
    FUNCTIONS TO IMPLEMENT DEVICE CONTROLLER LISTENER
     */

    @Override
    public void onReturnBTScanResults(List<BluetoothDevice> scanResults) {
        Log.i(TAG,"onReturnBTScanResults");
        myDeviceListener.onReturnBTScanResults(scanResults);
    }

    @Override
    public void onBTStopped() {
        myDeviceListener.onBTStopped();
    }

    @Override
    public void onBTScanTimeout() {
        myDeviceListener.onBTScanTimeout();
    }

    @Override
    public void onDeviceConnected() {
        myDeviceListener.onDeviceConnected();
    }

    @Override
    public void onDeviceDisconnected() {
        myDeviceListener.onDeviceDisconnected();
    }

    @Override
    public void onError(ePNEnums.DeviceControllerError error, String message) {
        myDeviceListener.onError(error,message);
    }

    @Override
    public void onBadSwipe() {
        myDeviceListener.onBadSwipe();
    }

    @Override
    public void onReceivedCardData(Hashtable<String, String> decodeData) {
        myDeviceListener.onReceivedCardData(decodeData);
    }

    /**
     * Both completion relays report the stored full response, not a value handed in by the caller.
     */
    @Override
    public void onEntryOnlyFinished() {
        Log.i(TAG,"OnEntryOnlyFinished");
        myDeviceListener.onFinishedProcessingTransaction(myXact.getFullResponse());
    }

    @Override
    public void onReversalFinsihed() {
        Log.i(TAG,"OnReversalFinished");
        myDeviceListener.onFinishedProcessingTransaction(myXact.getFullResponse());
    }

    /**
     * Notifies the app first, then posts; an empty amount reaches the app as NO_AMOUNT_ERROR right
     * after the online notice.
     */
    @Override
    public void onOnlineEMVProcess() {
        Log.i(TAG,"OnOnlineEMVProcess");
        myDeviceListener.onOnlineEMVProcess();
        this.postTransaction();
    }

    /*
    FUNCTIONS TO IMPLEMENT FUNCTIONS OF PROCESS XACT LISTENER
     */

    @Override
    public void onProcessXactFinished() {
        // EMV replies go back to the reader to finish the card session instead of going straight
        // to the app; MSR, NFC or any other type reports the stored full response at once.
        Log.i(TAG,"OnProcessXactFinished");
        if(myXact.getProcessAs() == ePNEnums.ProcessType.EMV)
        {
            myReader.sendResponse();
        }
        else
        {
            myDeviceListener.onFinishedProcessingTransaction(myXact.getFullResponse());
        }
    }

    /**
     * Starts the follow-up reversal post; onOfflineDecline does the same with the entry-only type.
     */
    @Override
    public void onReversal() {
        Log.i(TAG,"onReversal");
        postEMVTransaction(ePNEnums.ProcessXactType.PROCESS_REVERSAL);
    }

    @Override
    public void onOfflineDecline() {
        Log.i(TAG,"onReversal");
        postEMVTransaction(ePNEnums.ProcessXactType.PROCESS_ENTRY_ONLY);
    }

    /**
     * Passes the given result straight through, unlike the other completion relays, which read the
     * stored response.
     */
    @Override
    public void onEMVTransactionResult(String result) {
        Log.i(TAG,"OnEMVTransaction");
        myDeviceListener.onFinishedProcessingTransaction(result);
    }

    @Override
    public void onFinishedProcessingTransaction(String response) {

    }

    /*
    FUNCTIONS TO HANDLE SETTING DATA FIELDS ON XACT
     */

    public void setCardNo(String cardNo)
    {
        // Card setters write into the shared transaction's card data, which clearTransaction
        // replaces with empty card data.
        myXact.getCardData().SetPan(cardNo);
    }

    /**
     * @param month This is the card's expiration month
     * @param year  This is the card's expiration year
     */
    public void setExpirationDate(String month, String year)
    {
        // Requires attached card data, which the constructor and clearTransaction provide; after a
        // bare Transaction.reset there is none, and this call would fail.
        myXact.getCardData().SetExpire(month,year);
    }

    public void setCVV2(String CVV2)
    {
        myXact.getCardData().setCVV2(CVV2);
    }

    /**
     * These setters write into the shared transaction with no validation, and reset returns them
     * to empty strings.
     */
    public void setAddress(String address)
    {
        myXact.setAddress(address);
    }
    
    public void setCity(String city)
    {
        myXact.setCity(city);
    }
    
    public void setState(String state)
    {
        myXact.setState(state);
    }
    
    public void setZipCode(String zipCode)
    {
        myXact.setZip(zipCode);
    }
    
    public void setCompany(String company)
    {
        myXact.setCompany(company);
    }
    
    public void setFirstName(String firstname)
    {
        myXact.setFirstName(firstname);
    }
    
    public void setLastName(String lastname)
    {
        myXact.setLastName(lastname);
    }
    
    public void setEmail(String email)
    {
        myXact.setEmail(email);
    }
    
    public void setPhone(String phone)
    {
        myXact.setPhone(phone);
    }
    
    public void setInv(String inv)
    {
        myXact.setInv(inv);
    }
    
    public void setDescription(String desc)
    {
        myXact.setDescription(desc);
    }
    
    /**
     * Sets the type used by postTransaction; the return, void, auth-only and auth-to-sale posts
     * set their own type and overwrite this one.
     */
    public void setTrantype(ePNEnums.TransactionType trantype)
    {
        myXact.setTranType(trantype);
    }
    
}
