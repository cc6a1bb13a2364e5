// Stand-in for the AWS Android SDK's TransferObserver: one upload of TransferUtility's stand-in.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public int getId() {
        return id;
    }
}
