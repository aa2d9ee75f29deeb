/*
 * Holds one payment's request fields, card data and gateway reply, and shares them through a
 * lazily created static instance. Callers fill the customer and amount fields. A gateway post
 * stores its raw reply with setFullResponse, and parseJSONResponse or parseResponse then splits
 * that reply into ResponseChar, Auth, AuthCode, XactID and EMV data. isApproved reads only
 * ResponseChar. reset restores request defaults between payments, and the prepare methods write a
 * local decline outcome without any reply.
 */
package utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

    private String Description;
    private String FirstName;
    private String LastName;
    private String Email;
    private String Phone;
    private String Company;
    private String City;
    private String State;
    private String Inv;
    private String Address;
    private String Zip;
    private String Amount;
    private ePNEnums.TransactionType TranType;
    private ePNEnums.ProcessType ProcessAs;

    private String XactID;
    private String FullResponse;
    private String ResponseChar;
    private String Auth;
    private String AuthCode;
    private String EMVResponseData;
    private String ePNAccount;

    /**
     * Shared instance; objects made with the public constructor are separate from it.
     */
    protected static Transaction _xactInstance;

    /**
     * Creates the instance on the first call only and returns that same object after that, so
     * every holder sees the others' changes.
     */
    public static Transaction getTransaction() {
        if(_xactInstance == null) {
            _xactInstance = new Transaction();
        }
        return _xactInstance;
    }

    /**
     * Runs reset, so request fields start as empty strings with SALE and MSR; Inv and all response
     * fields stay null until something sets them.
     */
    public Transaction() {
        reset();
    }

    private String SDKResponse;
    private String ResrictKey;
    private SerialCardData CardData;

    /**
     * Clears the request fields and drops the card data. Inv, the response fields, ePNAccount and
     * ResrictKey keep their previous values, so a new reply has to overwrite them.
     */
    public void reset() {
        this.Description = "";
        this.FirstName = "";
        this.LastName ="";
        this.Email = "";
        this.Phone = "";
        this.Company = "";
        this.City = "";
        this.State = "";
        this.Address ="";
        this.Zip = "";
        this.Amount = "";
        this.TranType = ePNEnums.TransactionType.SALE;
        this.ProcessAs = ePNEnums.ProcessType.MSR;
        // Card data is null after this, so callers that write card fields need setCardData first,
        // as the controller's clearTransaction does.
        this.CardData = null;
    }

    /**
     * Maps the transaction type to the gateway's TranType text; for example AUTH_2_SALE gives
     * Auth2Sale, and any type not listed gives Sale.
     */
    public String getTranTypePostValue()
    {
        switch (this.TranType)
        {
            case SALE:
                return "Sale";
            case AUTH_2_SALE:
                return "Auth2Sale";
            case AUTH_ONLY:
                return "AuthOnly";
            case RETURN:
                return "Return";
            case VOID:
                return "Void";
            case  REVERSAL:
                return "Reversal";
            default:
                return "Sale";
        }
    }

    /**
     * Parses a comma-separated reply. For "Y","OK","123","987" it strips every double quote and
     * sets ResponseChar Y, Auth OK, AuthCode 123 and XactID 987. With fewer than two fields
     * nothing changes, a two-field reply leaves AuthCode and XactID as they were, and fields past
     * the fourth are ignored.
     */
    public void parseResponse()
    {
        String response = this.getFullResponse();
        if(response.length() > 0)
        {
            String [] respArray = this.getFullResponse().split(",");
            if(respArray.length >= 2)
            {
                String[] tempArray = new String[respArray.length];

                for(int i =0; i<respArray.length; i++)
                {
                    tempArray[i] = respArray[i].replaceAll(String.valueOf('"'), "");
                }

                this.setResponseChar(tempArray[0]);
                this.setAuth(tempArray[1]);
                if(tempArray.length >= 3) this.setAuthCode(tempArray[2]);
                if(tempArray.length >= 4) this.setXactID(tempArray[3]);
            }
        }
    }

    /**
     * Tries the reply as JSON first and fills the result fields from TransactionResponse and then
     * from the SDK array. An empty reply sets ResponseChar to U, which isApproved treats as not
     * approved.
     */
    public void parseJSONResponse()
    {
        String response = this.getFullResponse();
        if(response.length() > 0)
        {
            try
            {
                JSONObject jobj = new JSONObject(response);
                TransactionResponse tResp = new TransactionResponse(jobj);

                this.ResponseChar = tResp.getRespChar();
                this.Auth = tResp.getResponseText();
                this.XactID = tResp.getXactID();
                this.AuthCode = tResp.getAuth();
                // EMV data is written only when present, so a reply without it keeps the earlier
                // value.
                if(tResp.getEmvData() != null) this.EMVResponseData = tResp.getEmvData();
                // If the reply has no such array, JSONException is thrown after the fields above
                // are already set, and control goes to the comma-separated fallback.
                JSONArray sdk_resp = jobj.getJSONArray(ePNStrings.json_array);
                parseSDKResponse(sdk_resp);
            }
            catch (JSONException e)
            {
                // Non-JSON replies come here; the fallback overwrites fields only when the text
                // splits into at least two parts.
                this.parseResponse();
            }

        }
        else
        {
            ResponseChar = "U";
        }
    }

    /**
     * Stores the array's JSON text with every square bracket removed, nested ones included; for
     * example ["a","b"] becomes "a","b", with the quotes kept.
     */
    private void parseSDKResponse(JSONArray sdk_response)
    {
        String tempString = sdk_response.toString();
        tempString = tempString.replace("[","");
        tempString = tempString.replace("]","");
        this.SDKResponse = tempString;
    }

    /**
     * Approval depends only on ResponseChar equalling Y in either case; N, U or any other text
     * counts as not approved.
     */
    public boolean isApproved()
    {
        if(this.getResponseChar().equalsIgnoreCase("Y")) return true;
        return false;
    }

    /**
     * Writes a local decline outcome and switches the type to REVERSAL, so getTranTypePostValue
     * then yields Reversal.
     */
    public void prepareForReversal()
    {
        setTranType(ePNEnums.TransactionType.REVERSAL);
        setResponseChar("N");
        setAuth("Offline Decline");
        setAuthCode("");
    }

    /**
     * Same decline outcome as prepareForReversal, but the transaction type is left unchanged.
     */
    public void prepareOfflineDecline()
    {
        setResponseChar("N");
        setAuth("Offline Decline");
        setAuthCode("");
    }

    public String getePNAccount() {
        return ePNAccount;
    }

    public void setePNAccount(String ePNAccount) {
        this.ePNAccount = ePNAccount;
    }

    public String getResrictKey() {
        return ResrictKey;
    }

    public void setResrictKey(String resrictKey) {
        ResrictKey = resrictKey;
    }

    /**
     * Card data is held by reference; the controller's card setters write into whatever object is
     * attached here.
     */
    public void setCardData(SerialCardData cardData)
    {
        this.CardData = cardData;
    }

    public SerialCardData getCardData() {
        return CardData;
    }

    public void setProcessAs (ePNEnums.ProcessType value){
        ProcessAs = value;
    }

    public ePNEnums.ProcessType getProcessAs() {
        return ProcessAs;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getCompany() {
        return Company;
    }

    public void setCompany(String company) {
        Company = company;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getInv() {
        return Inv;
    }

    public void setInv(String inv) {
        Inv = inv;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getZip() {
        return Zip;
    }

    public void setZip(String zip) {
        Zip = zip;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public ePNEnums.TransactionType getTranType() {
        return TranType;
    }

    public void setTranType(ePNEnums.TransactionType tranType) {
        TranType = tranType;
    }

    public String getXactID() {
        return XactID;
    }

    public void setXactID(String xactID) {
        XactID = xactID;
    }

    public String getFullResponse() {
        return FullResponse;
    }

    public void setFullResponse(String fullResponse) {
        FullResponse = fullResponse;
    }

    public String getResponseChar() {
        return ResponseChar;
    }

    public void setResponseChar(String responseChar) {
        ResponseChar = responseChar;
    }

    public String getAuth() {
        return Auth;
    }

    public void setAuth(String auth) {
        Auth = auth;
    }

    public String getAuthCode() {
        return AuthCode;
    }

    public void setAuthCode(String authCode) {
        AuthCode = authCode;
    }

    public String getEMVResponseData() {
        return EMVResponseData;
    }

    public void setEMVResponseData(String EMVResponseData) {
        this.EMVResponseData = EMVResponseData;
    }

    public String getSDKResponse() {
        return SDKResponse;
    }

    public void setSDKResponse(String SDKResponse) {
        this.SDKResponse = SDKResponse;
    }
}
