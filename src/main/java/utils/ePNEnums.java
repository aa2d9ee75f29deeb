/*
 * Groups the library's enums: card-entry mode, processing path, controller errors, gateway task
 * kind and transaction type. Transaction defaults to SALE and MSR, and only EMV sends a finished
 * post back to the reader.
 */
package utils;

public class ePNEnums {
    public enum CheckCardMode{
        SWIPE,
        INSERT,
        SWIPE_AND_INSERT
    }

    public enum ProcessType{
        MSR,
        EMV,
        NFC
    }

    public enum DeviceControllerError{
        NO_AMOUNT_ERROR,
        CARD_REMOVED,
        CARD_READER_ERROR,
        USE_MAG_STRIPE,
        INSERT_SWIPE_TRY_ANOTHER_CARD,
        TRY_AGAIN,
        TRANSACTION_CANCELLED,
        BT_START_FAILURE
    }

    public enum ProcessXactType{
        PROCESS_ENTRY_ONLY,
        PROCESS_REVERSAL,
        PROCESS_XACT,
        PROCESS_AUTH_ONLY,
        PROCESS_AUTH_2_SALE,
        PROCESS_RETURN_WITH_TRANSID,
        PROCESS_VOID
    }

    public enum TransactionType{
        SALE,
        RETURN,
        REVERSAL,
        VOID,
        AUTH_ONLY,
        AUTH_2_SALE
    }
}
