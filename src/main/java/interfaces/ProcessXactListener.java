package interfaces;

/**
 * Told when a gateway post is back, and by the reader when an EMV transaction ends.
 */
public interface ProcessXactListener {
    public void onProcessXactFinished();
    public void onReversal();
    public void onOfflineDecline();
    public void onEMVTransactionResult(String result);
}
